/*
 * Encodes and decodes mirror protocol messages, each led by a 4-byte type token that holds the
 * ASCII name in reverse byte order. factory reads that token with Type.valueOf, creates the
 * subclass registered for it by reflection, and calls parse. parse puts a StreamParser in the
 * shared field sp, and subclasses read their own fields from it after super.parse has used up the
 * token. For sending, addBuffer pushes the token and then the subclass fields into a PacketBuffer.
 * If creating or parsing a message fails, factory logs it and returns Unknown.
 */
package com.galdalor.screenrecorder;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class MirrorCommand {

	

	/**
	 * Precondition: data holds at least four bytes from index. The token is copied out and looked
	 * up again, so sp is left just past it, ready for subclass reads.
	 */
	public void parse(byte[] data, int index, int length)
	{
		sp = new StreamParser(data,index,length);
		byte[] token = new byte[4];
		sp.getBytes(token, 0, 4);
		
		cmd = Type.valueOf(token, 0);
	}
	
	public void addBuffer(PacketBuffer m_msgSend) {
		m_msgSend.push(cmd.toArray());
	}
	
	/**
	 * A token with no match gives MCMD_UNKNOWN and an Unknown instance. If newInstance or parse
	 * throws, factory dumps 32 bytes from index and still returns an Unknown, never null.
	 */
	public static MirrorCommand factory(byte[] data, int index, int length)
	{
		MirrorCommand resCmd = null;
		Type type = Type.valueOf(data, index);
		try {
			resCmd = (MirrorCommand) type.cls.newInstance();
			resCmd.parse(data, index, length);
		} catch (Exception e) {
			SGLog.msg("parse message failure.");
			SGLog.dump(data, index, 32);
			SGLog.exception(e);
			resCmd = new Unknown();
		}
		return resCmd;
	}
	
	/**
	 * Set by parse and shared with subclasses, which read the remaining fields from it in wire
	 * order.
	 */
	protected StreamParser sp = null; 
	
	
	public static class Unknown extends MirrorCommand
	{
		
	}
	
	public static class RspStartMirror extends MirrorCommand
	{
		int videoWidth;
		int videoHeight;
		int videoBitrate;
		int screenWidth;
		int screenHeight;
		boolean haveBframe;
		int phoneType;

		RspStartMirror()
		{
		}

		/**
		 * Only this constructor sets cmd, so the no-argument form leaves it unset.
		 */
		RspStartMirror(int screenWidth, int screenHeight, int width, int height, int iVideoBitrate,boolean bHaveBframe,int iPhoneType)
		{
			cmd = Type.MCMD_START_MIRROR;
			this.screenWidth = screenWidth;
			this.screenHeight = screenHeight;
			this.videoWidth = width;
			this.videoHeight = height;
			this.videoBitrate = iVideoBitrate;
			this.haveBframe = bHaveBframe;
			this.phoneType = iPhoneType;
		}
		
		@Override
		public void addBuffer(PacketBuffer m_msgSend) {
			super.addBuffer(m_msgSend);
			// The short casts keep only the low 16 bits, so a width of 40000 is sent as -25536.
			m_msgSend.push((short)videoWidth);
			m_msgSend.push((short)videoHeight);
			m_msgSend.push(videoBitrate);
			m_msgSend.push((short)screenWidth);
			m_msgSend.push((short)screenHeight);
			m_msgSend.push(phoneType);
			// The flag goes out as the number 1 or 0, placed after phoneType.
			if(haveBframe)
			{
				m_msgSend.push(1);
			}else 
			{
				m_msgSend.push(0);
			}
			
		}
	}
	
	public static class StartMirror extends MirrorCommand
	{
		int w;
		int h;
		int bitrate;
		int fps;
		
		@Override
		public void parse(byte[] data, int index, int length) {
			super.parse(data, index, length);
			// The body is read after the token in a fixed order: two shorts, then two ints, 12
			// bytes in all.
			w = sp.nextShort();
			h = sp.nextShort();
			bitrate = sp.nextInt();
			fps = sp.nextInt();
			
		}
	}
	
	public static class StreamData extends MirrorCommand
	{
		StreamData(){
			this.cmd = Type.MCMD_VIDEO_DATA;
		}
		byte[] data = null;
		ByteBuffer bytes;
		int angle;
		int timeStamp;
		int dataSize = 0;

		private void getHeadBuffer(PacketBuffer m_msgSend,int dataSize)
		{
			m_msgSend.push(timeStamp);
			m_msgSend.push(angle);
			m_msgSend.push(dataSize);
		}
		// no header array is set here, so reading its length throws
		private void addHeader(PacketBuffer m_msgSend,ByteBuffer buffer)
		{
			int s = buffer.remaining();
			dataSize = ((Object[]) null).length+s;
			byte[] tmp = data;
			tmp[0+((Object[]) null).length] = (byte) (s & 0x00ff);
			tmp[1+((Object[]) null).length] = (byte) ((s>>8) & 0x00ff);
			tmp[2+((Object[]) null).length] = (byte) ((s>>16) & 0x00ff);
			tmp[3 + ((Object[]) null).length] = (byte) ((s>>24) & 0x00ff);
			tmp[0]= (byte)(dataSize & 0x00ff);
			tmp[1]= (byte)((dataSize >> 8) & 0x00ff);
			tmp[2]=(byte)((dataSize >> 16) & 0x00ff);
			tmp[3]=(byte)((dataSize >> 24) & 0x00ff);
			buffer.get(data, 4+((Object[]) null).length, buffer.remaining());
		}
		public StreamData(ByteBuffer buf,int angle)
		{
			this();
			this.angle = angle;
			// The cast keeps only the low 32 bits of the millisecond clock, so the stamp wraps and
			// can be negative.
			this.timeStamp = (int)System.currentTimeMillis();
			this.bytes = buf;
			data = null;
		}
		
		public StreamData(byte[] buf,int offset,int size,int angle)
		{
			this();
			this.angle = angle;
			this.timeStamp = (int)System.currentTimeMillis();
			// The array constructor copies size bytes starting at offset. The ByteBuffer
			// constructor keeps a reference, and pushing it later sends whatever remains in it
			// then.
			data = new byte[size];
			bytes = null;
			System.arraycopy(buf, offset, data, 0, size);
		}
		
		@Override
		public void addBuffer(PacketBuffer m_msgSend) {
		
			super.addBuffer(m_msgSend);
			
			m_msgSend.push(timeStamp);
			m_msgSend.push(angle);
			// Each public constructor sets exactly one of data or bytes. The no-argument
			// constructor leaves both null, and this method then throws.
			if(data!=null)
			{
				m_msgSend.push(data.length);
				m_msgSend.push(data, 0, data.length);
			}else if(bytes!=null)
			{
				m_msgSend.push(bytes.remaining());
				m_msgSend.push(bytes);
			}else 
			{
				throw new RuntimeException("Both data and bytes is null");
			}
		}
	}
	
	public static enum Type
	{
		MCMD_UNKNOWN("????",Unknown.class),
		MCMD_START_MIRROR("STAR",StartMirror.class),
		MCMD_VIDEO_DATA("VDAT",StreamData.class);
		
		private String val;
		private Class cls;
		private byte[] valToken = new byte[4];
		
		public byte[] toArray()
		{
			return valToken;
		}
		
		/**
		 * The token is read in reverse to undo the stored order: bytes R,A,T,S at index..index+3
		 * give "STAR". An index past the end is caught and gives MCMD_UNKNOWN.
		 */
		public static Type valueOf(byte[] data,int index)
		{
			try {
				byte[] rd = new byte[4];
				rd[0] = data[index+3];
				rd[1] = data[index+2];
				rd[2] = data[index+1];
				rd[3] = data[index+0];
				String token = new String(rd,0,4);
				for(Type type:values())
				{
					if(token.equals(type.val))
					{
						return type;
					}
				}

			} catch (Exception e) {
				SGLog.exception(e);
			}
			return MCMD_UNKNOWN;
			
		}
		
		/**
		 * Each token must be four ASCII characters, because bytes 0 to 3 are copied in reverse
		 * into valToken.
		 */
		private Type(String token,Class cmdClass)
		{
			try {
				byte[] bytes = token.getBytes("ascii");
				valToken[0] = bytes[3];
				valToken[1] = bytes[2];
				valToken[2] = bytes[1];
				valToken[3] = bytes[0];
			} catch (UnsupportedEncodingException e) {
			}
			
			val = token;
			cls = cmdClass;
		}
	}
	
	
	/**
	 * The message type. It is set by parse or by a subclass constructor, and addBuffer writes its
	 * token first.
	 */
	Type cmd;
	

}
