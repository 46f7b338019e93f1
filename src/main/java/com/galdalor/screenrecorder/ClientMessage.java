package com.galdalor.screenrecorder;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Random;

public class ClientMessage {
	public static enum Type{
		TYPE_UNKNOWN("????",Unknown.class),
		TYPE_SYNC("SYNC",Sync.class),
		TYPE_REPLY("RPLY",Reply.class),
		TYPE_START_MIRROR("STAR",StartMirror.class),
		TYPE_STOP_MIRROR("STOP",StopMirror.class),
		TYPE_STREAM_DATA("SDAT",StreamData.class),
		TYPE_TEST("TEST",Test.class),
		TYPE_VIDEO_INFO("VIFO",VideoInfo.class),
		TYPE_UPGRADE("UGRD",UpgradeRequest.class),
		TYPE_UPGRADE_PATCH("UGRP",UpgradePatchRequest.class),
		TYPE_REQ_DEVICEINFO("QINF",RequestDeviceInfo.class),
		TYPE_RET_DEVICEINFO("TINF",ReplyDeviceInfo.class),
		TYPE_SET_ROTATION("SROT",SetRotation.class),
		TYPE_SET_ENABLE_AOA("EAOA",EnableAoa.class),
		TYPE_TCP_FORWARD("TCPF",TcpForward.class),
		TYPE_MOBILE_SCREEN_SIZE("MBSS",MobileScreenSize.class);
		private String val;
		private byte[] valToken = new byte[4];
		public byte[] toArray(){return this.valToken;}
		private Class cls;	
		Type(String token, Class msgClass){
			try{
				System.arraycopy(token.getBytes("ascii"), 0, valToken, 0, 4);
			}catch(UnsupportedEncodingException e){}
			this.val = token;
			cls  = msgClass;
		}
		static public Type valueOf(byte[] data, int offset){
			try{
				String tmp = new String(data,offset,4);
				Type[] ts = Type.values();
				for(Type t:ts){
					if(tmp.equals(t.val)){
						return t;
					}
				}
			}catch (Exception e){
				SGLog.exception(e);
			}
			return TYPE_UNKNOWN;
		}
	}
	public int magic = new Random().nextInt();
	public Type type;
	public int value;
	protected StreamParser sp = null;	
	protected ByteStream bs = null;
	
	public void parse(byte[] data, int offset, int len){
		type = Type.valueOf(data, offset+4);
		sp = new StreamParser(data, offset+8, len-4);
		magic = sp.nextInt();
		value = sp.nextInt();
	}
	public PacketBuffer toBuffer(){
		PacketBuffer sb = new PacketBuffer();
		sb.push(type.toArray());
		sb.push(magic);
		sb.push(value);
		return sb;
	}
	
	/**
	 * 通过数据流，自动转换对应的消息对象
	 */
	public static ClientMessage factory(byte[] dataBuffer, int offet, int len){		
		Type msgType = null;
		try {
			msgType = Type.valueOf(dataBuffer, offet+4);
			Class cls = msgType.cls;
			ClientMessage msg = (ClientMessage) cls.newInstance();
			msg.parse(dataBuffer,offet,len);
			return msg;
		} catch (Exception e) {
			SGLog.msg("parse message failure.");
			SGLog.dump(dataBuffer, offet, 32);
			SGLog.exception(e);
		}
		return new Unknown();
	}
	
static public class StartMirror extends ClientMessage{
	int w,h,bitrate;
	public void parse(byte[] data, int offset, int len){
		super.parse(data,offset,len);
		w = sp.nextInt();
		h = sp.nextInt();
		bitrate = sp.nextInt();
	}
}


	/**
	 * 测试
	 */
	static public class Test extends ClientMessage{
		int id;
		byte[] data = null;
		public Test(){}
		public Test(int id, byte[] buf){
			this.id = id;
			this.type = Type.TYPE_TEST;
			this.data = buf;
		}
		public PacketBuffer toBuffer(){
			PacketBuffer bs = super.toBuffer();
			bs.push(id); bs.push(data.length);
			bs.push(data, 0, data.length);
			return bs;
		}
		public void parse(byte[] data, int offset, int len){
			super.parse(data, offset, len);
			id = sp.nextInt();
			int size = sp.nextInt();
			if(size < 0 || size > len){
				throw new IndexOutOfBoundsException("invalid data size: " + size);
			}
			this.data = new byte[size];
			sp.getBytes(this.data, 0, size);
		}
	}

	/**
	 * 应答消息
	 */
static public class Reply extends ClientMessage{
	public Reply(){}
	public Reply(int value){
		this.type = Type.TYPE_REPLY;
		this.value = value;
	}
	public void parse(byte[] data, int offset, int len){
		super.parse(data,offset,len);
	}
}
static public class StopMirror extends ClientMessage{
}
static public class SetRotation extends ClientMessage{
	public int angle;
	public SetRotation(int angle){
		this.angle = angle;
		this.type = Type.TYPE_SET_ROTATION;
	}
	public PacketBuffer toBuffer(){
		PacketBuffer bs = super.toBuffer();
		bs.push(angle);
		return bs;
	}
}
static public class EnableAoa extends ClientMessage{
	public boolean enableAoa = false;
	public EnableAoa(boolean yes){
		this.type = Type.TYPE_SET_ENABLE_AOA;
		this.enableAoa = yes;
	}
	public PacketBuffer toBuffer(){
		PacketBuffer bs = super.toBuffer();
		bs.push(enableAoa?(byte)1:(byte)0);
		return bs;
	}
}

static public class MobileScreenSize extends ClientMessage{
	public int width,height;
	public MobileScreenSize(){}
	public MobileScreenSize(int width, int height){
		this.type = Type.TYPE_MOBILE_SCREEN_SIZE;
		this.width = width; this.height = height;
	}
	public PacketBuffer toBuffer(){
		PacketBuffer bs = super.toBuffer();
		bs.push(width);
		bs.push(height);
		return bs;
	}
	public void parse(byte[] data, int offset, int len){
		throw new RuntimeException("not parse here.");
	}
}
static public class Unknown extends ClientMessage{
}
static public class TcpForward extends ClientMessage{
	public int localid,remoteid;
	public static final byte CMD_DATA = 0;
	public static final byte CMD_OPEN = 1;
	public static final byte CMD_CLOSE = 2;
	byte cmd;
	byte[] data = null;
	public TcpForward(){}
	public TcpForward(byte cmd, int localid, int remoteid, byte[] data, int offset, int len){
		this.cmd = cmd;
		this.type = Type.TYPE_TCP_FORWARD;
		this.data = new byte[len];
		this.localid = localid; this.remoteid = remoteid;
		if(data == null){
			return;
		}
		if(len>0){
			this.data = new byte[len];
			System.arraycopy(data, offset, this.data, 0, len);
		}
	}
	public PacketBuffer toBuffer(){
		PacketBuffer bs = super.toBuffer();
		bs.push(cmd);
		bs.push(localid); bs.push(remoteid);
		if(data != null){
			bs.push(data.length);
			bs.push(data, 0, data.length);
		}else{
			bs.push(0);
		}
		return bs;
	}
	public void parse(byte[] data, int offset, int len){
		super.parse(data,offset,len);
		cmd = sp.nextByte();
		localid = sp.nextInt();
		remoteid = sp.nextInt();
		int size = sp.nextInt();
		if(size < 0 || size > len){
			throw new IndexOutOfBoundsException("invalid data size: " + size);
		}
		this.data = new byte[size];
		sp.getBytes(this.data, 0, size);
	}
}
static public class UpgradePatchRequest extends ClientMessage{
	String addr;	
	public UpgradePatchRequest(String addr){
		this.type = Type.TYPE_UPGRADE_PATCH;
		this.addr = addr;
	}
	public PacketBuffer toBuffer(){
		PacketBuffer bs = super.toBuffer();
		try{
			byte[] data = addr.getBytes("ascii");
			byte[] bdata = new byte[128];
			System.arraycopy(data, 0, bdata, 0, data.length);
			bs.push(bdata);
		}catch(UnsupportedEncodingException e){
			SGLog.exception(e);
			return null;
		}
		return bs;
	}
}
static public class UpgradeRequest extends ClientMessage{
	String addr;	
	public UpgradeRequest(String addr){
		this.type = Type.TYPE_UPGRADE;
		this.addr = addr;
	}
	public PacketBuffer toBuffer(){
		PacketBuffer bs = super.toBuffer();
		try{
			byte[] data = addr.getBytes("ascii");
			byte[] bdata = new byte[128];
			System.arraycopy(data, 0, bdata, 0, data.length);
			bs.push(bdata);
		}catch(UnsupportedEncodingException e){
			SGLog.exception(e);
			return null;
		}
		return bs;
	}
}
static public class RequestDeviceInfo extends ClientMessage{
	public RequestDeviceInfo(){
		this.type = Type.TYPE_REQ_DEVICEINFO;
	}
	public PacketBuffer toBuffer(){
		return super.toBuffer();
	}
}
static public class ReplyDeviceInfo extends ClientMessage{
	public int resolutionIndex;
	public String devId;
	public String mobileIp;
	public String devVer;
	public String language;
	public boolean isEnableAoa = false;
	public void parse(byte[] data, int offset, int len){
		super.parse(data,offset,len);
		resolutionIndex = sp.nextInt();
		byte[] buf = new byte[16];
		sp.getBytes(buf, 0, buf.length);
		this.devId = new String(buf).trim();
		buf = new byte[20];
		sp.getBytes(buf, 0, buf.length);
		this.mobileIp = new String(buf).trim();
		buf = new byte[32];
		sp.getBytes(buf, 0, buf.length);
		this.devVer = new String(buf).trim();
		buf = new byte[32];
		sp.getBytes(buf, 0, buf.length);
		this.language = new String(buf).trim();
		int i = sp.nextByte();
		if(i == 1) this.isEnableAoa = true;
	}
}
static public class VideoInfo extends ClientMessage{
	int width,height,fps,isBframe;
	public VideoInfo(int width,int height,int fps,int isBframe){
		this.type = Type.TYPE_VIDEO_INFO;
		this.width = width;
		this.height = height;
		this.fps = fps;
		this.isBframe = isBframe;
	}
	public PacketBuffer toBuffer(){
		PacketBuffer bs = super.toBuffer();
		bs.push(width); bs.push(height);
		bs.push(fps); bs.push(isBframe);
		return bs;
	}
}
/**
 * 视频数据
 */
static public class StreamData extends ClientMessage{
	int width,height,fps;
	byte[] data = null;
	int dataSize = 0;
	static private LinkedList<byte[]> cache = new LinkedList<byte[]>();
	final static private int headSize = 32;
	public StreamData(byte[] data, int offset, int len, int width, int height, int fps){
		this.type = Type.TYPE_STREAM_DATA;
		this.width = width;
		this.height = height;
		this.fps = fps;
		PacketBuffer bs = getHeadBuffer(len);
		bs.push(data, offset, len);
		this.data = bs.array();
		dataSize = bs.size();
	}
	public StreamData(ByteBuffer bb, int width, int height, int fps){
		this.type = Type.TYPE_STREAM_DATA;
		this.width = width;
		this.height = height;
		this.fps = fps;
		getVideoBuffer(bb);
	}
	private PacketBuffer getHeadBuffer(int videoLen){
		PacketBuffer bs = super.toBuffer();
		bs.push(width); bs.push(height);
		bs.push(fps);
		bs.push(videoLen);
		return bs;
	}
	private void getVideoBuffer(ByteBuffer bb){
		final int len = bb.remaining();
		synchronized(cache) {
			if (cache.size() == 0) {
				data = new byte[1 * 1024 * 1024];
				System.arraycopy(getHeadBuffer(0).array(), 0, data, 0, headSize);
				cache.add(data);
			}
			synchronized(cache){
				data = cache.remove();
			}
		}

		// 在包头中写入视频长度和包总长度
		dataSize = len+headSize;
		data[headSize-4] = (byte)(len&0xFF);
		data[headSize-3] = (byte)((len>>8)&0xFF);
		data[headSize-2] = (byte)((len>>16)&0xFF);
		data[headSize-1] = (byte)((len>>24)&0xFF);
		data[0] = (byte)(dataSize&0xFF);
		data[1] = (byte)((dataSize>>8)&0xFF);
		data[2] = (byte)((dataSize>>16)&0xFF);
		data[3] = (byte)((dataSize>>24)&0xFF);
		bb.get(data, headSize, bb.remaining());
	}
	public static void recycle(byte[] buf){
		synchronized(cache) {
			if (cache.size() < 2) {
				cache.add(buf);
			} else {
				SGLog.msg("FIXME!!!too much cache, release some.");
			}
		}
	}
	int getPacketSize(){
		return dataSize;
	}
	byte[] getPacketArray(){
		return data;
	}
}
/**
 * 握手同步数据
 */
static public class Sync extends ClientMessage{
	public short pid,vid,version;
	public static boolean isSync(byte[] data, int offset, int len){
		if(len!=22) return false;	
		boolean rc = false;
		try{
			rc = Type.valueOf(data, offset+4) == Type.TYPE_SYNC;
		}catch(Exception r){
		}
		return rc;
	}
	public void parse(byte[] data, int offset, int len){
		super.parse(data,offset,len);
		version = sp.nextShort();
		vid = sp.nextShort();
		pid = sp.nextShort();
	}
	public PacketBuffer toBuffer(){
		PacketBuffer bs = super.toBuffer();
		bs.push(version);
		bs.push(vid);
		bs.push(pid);
		return bs;
	}
}
}
