package com.galdalor.screenrecorder;

import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * This class design for post specified length data before push data or before filling data.
 * 
 * It internal use a byte array as base, in push operation, this class will automatically
 * use more bytes for expand this buffer.
 * 
 * This design usually for network send, the network protocol need before set data-length.
 * Data length is determined after add all of data.
 * 
 *  Note:
 *  This class can't deal with big data len. the reason is first malloc a very small buffer(64 bytes by default)
 *  then extend and extend will cost a lots of time.
 *  
 *  For the purpose, use this class at first must determined data length.
 * 
 */

public class PacketBuffer {
	private byte[] data;
	private int size;
	private static LinkedList<byte[]> cache = new LinkedList<byte[]>();
	
	private byte[] alloc(int len) {
		if (len < 200*1024) {
			return new byte[len];
		}

		byte[] buffer = null;
		synchronized (cache) {
			if (cache.size() == 0 || cache.peek().length < len) {
				buffer = new byte[Math.max(len, 1024*1024)];
			}
			else {
				buffer = cache.remove();
			}
		}
		
		return buffer;
	}
	
	public void recycle() {
		synchronized (cache) {
			// less than 2
			if (cache.size() < 2 && data.length > 200*1024) {
				cache.add(data);
			}
		}		
	}
	
	public PacketBuffer(int hint) {
		data = alloc(hint);
		// reserve room for the length header
		size = 4;
	}
	
	public PacketBuffer() {
		this(64);
	}
	
	private void resizeBuffer(int len) {
		if (size+len > data.length) {
			byte[] newdata = alloc(size+len + 64);
			System.arraycopy(data, 0, newdata, 0, size);
			data = newdata;
		}
	}
	
	public void push(byte b) {
		resizeBuffer(1);
		data[size+0] = b;
		size += 1;
	}
	
	public void push(short v) {
		resizeBuffer(2);
		data[size+0] = (byte)(v&0xff);
		data[size+1] = (byte)(v>>8&0xff);
		size += 2;
	}
	
	public void push(int v) {
		resizeBuffer(4);
		data[size+0] = (byte)(v&0xff);
		data[size+1] = (byte)(v>>8&0xff);
		data[size+2] = (byte)(v>>16&0xff);
		data[size+3] = (byte)(v>>24&0xff);
		size += 4;
	}
	
	public void push(byte[] content) {
		push(content, 0, content.length);
	}
	
	public void push(byte[] buffer, int offset, int length) {
		resizeBuffer(length);
		System.arraycopy(buffer, offset, data, size, length);
		size += length;
	}
	
	public int allocBlock(int size) {
		int offset = this.size;
		resizeBuffer(size);
		this.size += size;
		return offset;
	}
	
	public byte[] array() {
		byte[] s = Common.toByteArray(size);
		System.arraycopy(s, 0, data, 0, s.length);
		return data;
	}
	
	public void push(PacketBuffer packet) {
		push(packet.data, 0, packet.size);
	}
	
	public void push(ByteBuffer buffer) {
		int len = buffer.remaining();
		resizeBuffer(len);
		buffer.get(data, size, len);
		size += len;
	}
	
	public byte[] dataBase() {
		return data;
	}
	
	public int size() {
		return size;
	}
}
