/*
 * Byte helpers for the little-endian wire format: int and short conversions, zero-terminated
 * string reads, and a binary dump.
 */
package com.galdalor.screenrecorder;

public class Common {
	public static int toInt(byte[] data, int offset){
		// Each byte is masked after shifting so sign extension cannot spill into higher bits;
		// bytes 01 02 03 04 give 0x04030201.
		int val = (data[offset + 3] << 24) & 0xff000000;
		val |= (data[offset + 2] << 16) & 0x00ff0000;
		val |= (data[offset + 1] << 8) & 0x0000ff00;
		val |= data[offset] & 0x000000ff;
		return val;
	}
	
	public static short toShort(byte[] data, int offset){
		short val = (short)(data[offset + 1] << 8 & 0xff00);
		val |= data[offset + 0] & 0x00ff;
		return val;
	}
	
	public static void toByteArray(int data, byte[] array, int offset){
		array[offset + 0] = (byte)(data & 0x000000ff);
		array[offset + 1] = (byte)((data >> 8) & 0x000000ff);
		array[offset + 2] = (byte)((data >> 16) & 0x000000ff);
		array[offset + 3] = (byte)((data >> 24) & 0x000000ff);
	}
	
	public static byte[] toByteArray(int data){
		byte[] array = new byte[4];
		toByteArray(data, array, 0);
		return array;
	}

	public static String getUnicodeString(byte[] data, int offset, int length){
		// Rounds the length down to whole two-byte units and prepends an FF FE byte-order mark, so
		// the units decode as little-endian UTF-16; copying stops at the first 00 00 unit.
		length = length & ~1;
		try {
			byte[] buffer = new byte[length + 2];
			buffer[0] = (byte)0xff;
			buffer[1] = (byte)0xfe;
			int i = 0;
			for(i = 0; i < length; i += 2){
				if(data[offset + i] == 0 && data[offset + i + 1] == 0){
					break;
				}
				buffer[i + 2] = data[offset + i];
				buffer[i + 3] = data[offset + i + 1];
			}
			return new String(buffer, 0, i + 2, "unicode");
		} catch (Exception e) {
		}
		// Null is returned on any exception, such as a read past the end of data.
		return null;
	}
	
	public static String getASCIIString(byte[] data, int offset, int length){
		try {
			byte[] buffer = new byte[length];
			int i = 0;
			for(i = 0; i < length; i++){
				if(data[offset + i] == 0){
					break;
				}
				buffer[i] = data[offset + i];
			}
			return new String(buffer, 0, i);
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Most significant bit first, with a space after every four bits; for example, 5 gives seven
	 * "0000 " groups, then "0101 ", trailing space included.
	 */
	public static String toBin(int val){
		String b = "";
		for(int i=0; i<32; i++){
			if((val & 0x80000000) != 0){
				b += "1";
			}
			else{
				b += "0";
			}
			if((i + 1)%4 == 0)b += " ";
			val = val << 1;
		}
		return b;
	}
	public static byte[] toByteArray(short h){
	    byte[] array = new byte[2];
	    array[0] = (byte)(h & 0xff);
	    array[1] = (byte)((h >> 8) & 0xff);
	    return array;
	  }
}
