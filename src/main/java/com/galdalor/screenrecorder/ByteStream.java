package com.galdalor.screenrecorder;

import java.util.Arrays;

public class ByteStream{
	public static final byte STREAM_TYPE_NORMAL = 0;
	public static final byte STREAM_TYPE_CIRC = 1;   //循环缓存
	private final int DEFAULT_BUFFERSIZE = 200;
	private byte[] m_data = null;
	private int m_used = 0;
	private int m_readOffset = 0;
	private byte mStreamType = STREAM_TYPE_NORMAL;
	private boolean mIsUsing = false;
	
	public ByteStream(){
		m_data = new byte[DEFAULT_BUFFERSIZE];
	}
	
	public static ByteStream wrap(byte[] array, int size){
		ByteStream bs = new ByteStream(-1);
		bs.m_used = size;
		bs.m_data = array;
		
		return bs;
	}
	
	public ByteStream(int size){
		if(size > 0){
			m_data = new byte[size];
		}else{
			m_data = null;
		}
	}
	
	public ByteStream(ByteStream unused, int size) {
		this(size);
	}
	
	public ByteStream copy(){
		ByteStream bs = new ByteStream(m_data.length);
		bs.m_used = this.m_used;
		System.arraycopy(this.m_data, 0, bs.m_data, 0, this.m_used);
		
		return bs;
	}
	/**
	 * 移动m_data
	 */
	public void move(ByteStream bkg){
		bkg.m_used = this.m_used;
		bkg.m_data = this.m_data;
		m_used = 0;
		m_data = null;
	}
	
	
	public void push(byte b){
		if(m_used >= m_data.length){
			byte[] tmp = m_data;
			m_data = new byte[m_data.length*2];
			System.arraycopy(tmp, 0, m_data, 0, m_used);
		}
		m_data[m_used] = b;	
		m_used++;
	}
	public void push(byte[] bytes, int offset, int len){
		while((m_used + len) >= m_data.length){
			byte[] tmp = m_data;
			m_data = new byte[m_data.length*2];
			System.arraycopy(tmp, 0, m_data, 0, m_used);
		}
		System.arraycopy(bytes, offset, m_data, m_used, len);
		m_used += len;
	}
	public void push(short a){
		push((byte)(0xFF & a));
		push((byte)(0xFF & (a>>8)));
	}
	public void push(int a){
		push((byte)(0xFF & a));
		push((byte)(0xFF & (a>>8)));
		push((byte)(0xFF & (a>>16)));
		push((byte)(0xFF & (a>>24)));
	}
	public void push(int a, boolean isBigEdian){
		if(isBigEdian){
			push((byte)(0xFF & (a>>24)));
			push((byte)(0xFF & (a>>16)));
			push((byte)(0xFF & (a>>8)));
			push((byte)(0xFF & a));
		}else{
			push(a);
		}
	}
	public void push(short a, boolean isBigEdian){
		if(isBigEdian){
			push((byte)(0xFF & (a>>8)));
			push((byte)(0xFF & a));
		}else{
			push(a);
		}
	}
	public void pop(){
		if(m_used == 0) return;
		m_used--;
	}
	public byte[] array(){
		return m_data;
	}
	public byte at(int seq)throws IndexOutOfBoundsException{
		if(seq > m_used || seq <0) throw new IndexOutOfBoundsException();
		return m_data[seq];
	}
	public void set(int idx, byte a) throws IndexOutOfBoundsException{
		if(idx > m_used || idx <0) throw new IndexOutOfBoundsException();
		m_data[idx] = a;
	}
	public boolean isEmpty(){
		return m_used == 0;
	}
	public void clear(){
		Arrays.fill(m_data, (byte)0);	m_used = 0;
	}
	public int size(){
		return m_used;
	}
	public void setOffset(int off){
		m_readOffset = off;
	}
	public byte at(){
		byte b = at(m_readOffset);
		m_readOffset++;
		return b;
	}
	public boolean isUsing(){
		return mIsUsing;
	}
	public void setUsing(boolean use){
		this.mIsUsing = use;
	}
	public byte getStreamType(){
		return this.mStreamType;
	}
	public void setStreamType(byte type){
		this.mStreamType = type;
	}
	public static byte[] intToByteArray(int a){
		byte[] data = new byte[4];
		data[0] = (byte)(0xFF & (a>>24));
		data[1] = (byte)(0xFF & (a>>16));
		data[2] = (byte)(0xFF & (a>>8));
		data[3] = (byte)(0xFF & (a));
		return data;
	}
}
