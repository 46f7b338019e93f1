/*
 * Reads little-endian ints, shorts, bytes and byte runs in sequence from a window of a byte array,
 * advancing offset after each read; remain() reports how many of the size bytes are unread. Bounds
 * are not checked, so reading past the array throws.
 */
package com.galdalor.screenrecorder;

public class StreamParser {
	byte[] buffer;
	int offset;
	int offsetBackup;
	int size;
	int total;
	
	public StreamParser(byte[] buffer, int offset, int size, boolean haslen) {
		this.buffer = buffer;
		this.offset = offset;
		this.offsetBackup = offset;
		this.size = size;
	}
	
	public StreamParser(byte[] buffer, int offset, int size) {
		this(buffer, offset, size, false);
	}
	
	public int nextInt() {
		int value = toInt(buffer, offset);
		offset += 4;
		return value;
	}
	
	public short nextShort() {
		short value = toShort(buffer, offset);
		offset += 2;
		return value;
	}
	
	public void ignore(int len) {
		offset += len;
	}
	
	public int remain() {
		return size-(offset-offsetBackup);
	}
	
	public byte nextByte() {
		byte d = buffer[offset];
		offset += 1;
		return d;
	}
	
	public int getBytes(byte[] wbuffer, int woffset, int size) {
		System.arraycopy(buffer, offset, wbuffer, woffset, size);
		offset += size;
		return size;
	}
	
	static public short toShort(byte[] buffer, int offset) {
		return (short)((buffer[offset+1]<<8)&0xff00 | (buffer[offset+0])&0xff);
	}
	
	/**
	 * little-endian: lowest byte first.
	 */
	static public int toInt(byte[] buffer, int offset) {
		// The masks drop the sign bits that shifting a negative byte would spread, so bytes 78 56
		// 34 12 give 0x12345678.
		return buffer[offset+3]<<24&0xff000000 | buffer[offset+2]<<16&0xff0000 | 
				 buffer[offset+1]<<8&0xff00 | buffer[offset+0]&0xff;
	}
}
