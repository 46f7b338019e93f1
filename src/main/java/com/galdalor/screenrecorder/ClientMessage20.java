/*
 * Encodes and decodes the channel messages of a binary protocol. Each frame carries a four-byte
 * channel tag at offset + 4, then a magic int and a value int, then fields that depend on the
 * channel. The static factory reads the tag and uses ChannelType to create the matching subclass.
 * It then calls that subclass's parse, which first runs the base parse to set up the shared parser
 * and then reads its own fields from it. toPacket goes the other way: subclasses take the base
 * buffer and append their fields in the same order their parse reads them.
 */
package com.galdalor.screenrecorder;

import java.io.UnsupportedEncodingException;
import java.util.Random;

public class ClientMessage20 {
	  /**
	   * Random high 16 bits shared by every message in the process; the low half is masked off so
	   * each instance can fill it in.
	   */
	  public static int SSID = new Random().nextInt() & 0xffff0000;
	  /**
	   * The default magic keeps SSID in the high half and adds random low bits, e.g. SSID
	   * 0x12340000 with low bits 0xABCD gives 0x1234ABCD; parse overwrites it with the received
	   * value.
	   */
	  public int magic = SSID | (new Random().nextInt() & 0x0000ffff);
	  public ChannelType channelType;
	  public int value;
	/**
	 * Set by parse and left positioned after magic and value, so subclass parse methods must call
	 * super.parse before reading their own fields.
	 */
	protected StreamParser parser = null;
	protected ByteStream byteStream = null;
	@SuppressWarnings("deprecation")
	public void parse(byte data[], int offset, int length){
		// The tag sits four bytes into the frame; the parser starts just after it at offset + 8,
		// reading magic first and value second.
		channelType = ClientMessage20.ChannelType.valueOf(data, offset + 4);
		parser = new StreamParser(data, offset + 8, length - 4);
		magic = parser.nextInt();
		value = parser.nextInt();
	}

	/**
	 * channelType must be non-null here; Unknown and TouchChannel get it only through parse, while
	 * the other subclasses set it in their constructors.
	 */
	public PacketBuffer toPacket(){
		PacketBuffer buffer = new PacketBuffer();
		buffer.push(channelType.toArray());
		buffer.push(magic);
		buffer.push(value);
		return buffer;
	}

	/**
	 * Fallback type: TYPE_UNKNOWN maps to it, and the factory returns a fresh, unparsed instance
	 * of it on any failure.
	 */
	public static class Unknown extends ClientMessage20{
		
	}

	/**
	 * Guards lengths read off the wire before they size an array: a negative value or one past the
	 * parser's remaining bytes throws, which the factory catches and turns into an Unknown.
	 */
	private static int checkedLength(int len, StreamParser parser){
		if(len < 0 || len > parser.remain()){
			throw new IllegalArgumentException("invalid data length: " + len);
		}
		return len;
	}

	
	/**
	 * Any exception, from a failed reflective instantiation or a bad length, is logged with a dump
	 * of 32 bytes from offset and answered with a new Unknown, so callers never get null.
	 */
	public static ClientMessage20 factory(byte[] data, int offset, int length){
		try {
			ChannelType channel = ChannelType.valueOf(data, offset + 4);
			// newInstance runs the subclass's no-argument constructor; parse then sets channelType
			// from the data in every case.
			ClientMessage20 msg = (ClientMessage20)(channel.cls.newInstance());
			msg.parse(data, offset, length);
			return msg;
		} catch (Exception e) {
			SGLog.msg("parse message failure.");
			SGLog.dump(data, offset, 32);
			SGLog.exception(e);
		}
		return new Unknown();
	}


	/**
	 * Touch event: after the base fields come an int that is read and discarded, x and y as
	 * shorts, and one byte that packs a 7-bit id with a status flag in its top bit.
	 */
	public static class TouchChannel extends ClientMessage20{
		public short x;
		public short y;
		public byte id;
		public boolean status;

		@Override
		public void parse(byte[] data, int offset, int length) {
			super.parse(data, offset, length);
			int utc = parser.nextInt();
			x = parser.nextShort();
			y = parser.nextShort();
			// Example: byte 0x85 gives id 5 and status true, and 0x05 gives id 5 and status false.
			// The shift works on the sign-extended byte, so masking to one bit is what keeps the
			// result at 0 or 1.
			byte st_id = parser.nextByte();
			id = (byte) (st_id & 0x7f);
			st_id = (byte) ((st_id >> 7) & 0x01);
			status = (st_id == 1);
		}
	}

	public static class APPChannel extends ClientMessage20{
		byte[] data = null;
	    APPChannel(){
	      channelType = ClientMessage20.ChannelType.TYPE_APP;
	    }
	    
	    APPChannel(byte[] data){
	      channelType = ClientMessage20.ChannelType.TYPE_APP;
	      this.data = data;
	    }
	    
	    @Override
	    public void parse(byte[] data, int offset, int length) {
	      super.parse(data, offset, length);
	      // A length of zero yields an empty array; the check stops a corrupt length from
	      // allocating past the frame.
	      int datalen = checkedLength(parser.nextInt(), parser);
	      this.data = new byte[datalen];
	      parser.getBytes(this.data, 0, datalen);
	    }
	    
	    /**
	     * data must be non-null here; the no-argument constructor leaves it null until parse fills
	     * it.
	     */
	    public PacketBuffer toPacket(){
	      PacketBuffer pb = super.toPacket();
	      pb.push(this.data.length);
	      pb.push(this.data);
	      return pb;
	    }
	  }
	
	/**
	 * Tunnels TCP traffic: a command byte (data, open or close), three padding bytes, the local
	 * and remote ids, then a length-prefixed payload.
	 */
	public static class TcpChannel extends ClientMessage20{
    byte cmd;
    public static final byte CMD_DATA = 0;
    public static final byte CMD_OPEN = 1;
    public static final byte CMD_CLOSE = 2;
    public int localid;
    public int remoteid;
    byte[] data = null;
    public TcpChannel(){
      channelType = ClientMessage20.ChannelType.TYPE_TCP;
    }
     
    /**
     * When data is non-null and size is positive, size bytes are copied from offset, so the caller
     * may reuse its buffer afterwards.
     */
    public TcpChannel(byte cmd, int localid, int remoteid, byte[] data, int offset, int size){
      this.cmd = cmd;
      channelType = ClientMessage20.ChannelType.TYPE_TCP;
      this.data = new byte[size];
      this.localid = localid;
      this.remoteid = remoteid;
      if(data != null && size > 0){
        this.data = new byte[size];
        System.arraycopy(data, offset, this.data, 0, size);
      }
    }
    
    @Override
    public PacketBuffer toPacket() {
      PacketBuffer buffer = super.toPacket();
      buffer.push(cmd);
      buffer.push((byte)0);
      buffer.push((byte)0);
      buffer.push((byte)0);
      buffer.push(localid);
      buffer.push(remoteid);
      // A null payload is sent as length 0, which the parse below reads as no payload.
      if(data != null){
        buffer.push(data.length);
        buffer.push(data,0,data.length);
      }else{
        buffer.push(0);
      }
      return buffer;
    }
     
    public void parse(byte data[], int offset, int length){
      super.parse(data, offset, length);
      cmd = parser.nextByte();
      byte reserv1 = parser.nextByte();
      byte reserv2 = parser.nextByte();
      byte reserv3 = parser.nextByte();
      localid = parser.nextInt();
      remoteid = parser.nextInt();
      // A size of zero or less means no payload and leaves data unchanged; only a positive size is
      // checked against the remaining bytes and copied.
      int size = parser.nextInt();
      if(size > 0){
        checkedLength(size, parser);
        this.data = new byte[size];
        parser.getBytes(this.data, 0, size);
      }
    }
	  
  }
	public static class LiveChannel extends ClientMessage20 {
	    /**
	     * Chosen once when the class loads, so every LiveChannel built in this process sends the
	     * same ssid until parse replaces it with the received one.
	     */
	    private static int MYSSID = new Random().nextInt();
	    int ssid;
	    public LiveChannel(){
	      channelType = ClientMessage20.ChannelType.TYPE_LIVE;
	      ssid = MYSSID;
	    }
	    
	    /**
	     * Looks only at the tag, without parsing, so a caller can tell a live frame apart cheaply.
	     */
	    public static boolean isLiveMessage(byte[] data, int offset){
	      ChannelType type = ClientMessage20.ChannelType.valueOf(data, offset + 4);
	      return type == ClientMessage20.ChannelType.TYPE_LIVE;
	    }

	    public PacketBuffer toPacket() {
	      PacketBuffer buffer = super.toPacket();
	      buffer.push(ssid);
	      return buffer;
	    }

	    @Override
	    public void parse(byte[] data, int offset, int length) {
	      super.parse(data, offset, length);
	      ssid = parser.nextInt();
	    }
	  }
	/**
	 * Same wire shape as APPChannel, a length then that many bytes, but toPacket is inherited, so
	 * encoding sends only the base fields.
	 */
	public static class LogChannel extends ClientMessage20{
		byte[] data = null;
		LogChannel(){
			channelType = ChannelType.TYPE_LOG;
		}
		
		 @Override
		    public void parse(byte[] data, int offset, int length) {
		      super.parse(data, offset, length);
		      int datalen = checkedLength(parser.nextInt(), parser);
		      this.data = new byte[datalen];
		      parser.getBytes(this.data, 0, datalen);
		    }
	}
	public static class SyncChannel extends ClientMessage20{	
	    /**
	     * Defaults to 2, so frames encoded here pass isProtocol20 on the receiving side.
	     */
	    public short version = 2;
	    public short vid = 0;
	    public short pid = 0;
	    public short softVer;
	    public short metaLen = 0;

	    
	    public SyncChannel(){
	      channelType = ClientMessage20.ChannelType.TYPE_SYNC;
	    }
	    
	    public SyncChannel(short softVer,short pid, short vid){
	      this();
	      this.pid = pid;
	      this.vid = vid;
	      this.softVer = softVer;
	    }
	    
	    /**
	     * Reads the version straight from raw bytes: with the tag at + 4, magic at + 8 and value
	     * at + 12, version is the little-endian short at + 16. For example, bytes 02 00 there give
	     * true.
	     */
	    public static boolean isProtocol20(byte[] data, int offset, int length){
	      short ver = Common.toShort(data, offset + 4 + 12);
	      return ver == 2;
	    }

	    @Override
	    public void parse(byte[] data, int offset, int length) {
	      super.parse(data, offset, length);
	      version = parser.nextShort();
	      softVer = parser.nextShort();
	      vid = parser.nextShort();
	      pid = parser.nextShort();
	      metaLen = parser.nextByte();
	    }
	    public PacketBuffer toPacket(){
	      PacketBuffer pb = super.toPacket();
	      pb.push(version);
	      pb.push(softVer);
	      pb.push(vid);
	      pb.push(pid);
	      pb.push(0);
	      return pb;
	    }
	  }
	public  static class MirrorChannel extends ClientMessage20 {
	    public MirrorCommand mirrorCommand = null;

	    MirrorChannel(){
	      channelType = ClientMessage20.ChannelType.TYPE_MIRROR;
	    }
	    
	    MirrorChannel(MirrorCommand command){
	      this();
	      mirrorCommand = command;
	    }
	    
	    public void parse(byte[] data, int offset, int length) {
	      super.parse(data, offset, length);
	      // Passes the original array with the parser's current position and remaining count, so
	      // the command is read in place from the first byte after value.
	      mirrorCommand = MirrorCommand.factory(data, parser.offset, parser.remain());
	    }

	    public PacketBuffer toPacket() {
	      PacketBuffer buffer = super.toPacket();
	      // mirrorCommand must be set, by the one-argument constructor or by parse, before
	      // encoding; it appends its own fields after the base ones.
	      mirrorCommand.addBuffer(buffer);
	      return buffer;
	    }
	  }
	
   /**
    * Maps each four-character ASCII tag to the class that decodes it; valueOf checks the tags in
    * declaration order.
    */
   public enum ChannelType {
   	TYPE_UNKNOWN("????", Unknown.class),
   	TYPE_SYNC("SYNC", SyncChannel.class),
   	TYPE_LIVE("LIVE", LiveChannel.class),
   	TYPE_LOG("LOG_", LogChannel.class),
   	TYPE_TCP("TCP_", TcpChannel.class),
   	TYPE_MIRROR("MIRR", MirrorChannel.class),
   	TYPE_TOUCH("ADB_", TouchChannel.class),
   	TYPE_APP("APP_", APPChannel.class),
   	  TYPE_FILE("FILE", FILEChannel.class),;


   	private String val;
   	private Class cls;

   	/**
   	 * Tag bytes in wire order, which is the text reversed: "SYNC" is stored as 'C','N','Y','S'.
   	 */
   	private byte[] valToken = new byte[4];

   	public byte[] toArray(){
   		return valToken;
   	}

   	/**
   	 * Reverses the four bytes at offset back into text and compares it with each tag, e.g. wire
   	 * bytes 'C','N','Y','S' give "SYNC" and TYPE_SYNC. An unmatched tag or an out-of-range index
   	 * returns TYPE_UNKNOWN instead of throwing.
   	 */
   	public static ChannelType valueOf(byte[] data, int offset){
   		try {
			byte[] val = new byte[4];
			val[0] = data[offset + 3];
			val[1] = data[offset + 2];
			val[2] = data[offset + 1];
			val[3] = data[offset + 0];
			String token = new String(val, 0, 4);
			for(ChannelType type : values()){
				if(token.equals(type.val)){
					return type;
				}
			}
		} catch (Exception e) {
			SGLog.exception(e);
		}
			return TYPE_UNKNOWN;
   	}

   	/**
   	 * Every tag above has exactly four characters, which the fixed indexes 0 to 3 rely on.
   	 */
   	ChannelType(String type, Class cls){
		try {
			byte[] value = type.getBytes("ascii");
			this.valToken[0] = value[3];
			this.valToken[1] = value[2];
			this.valToken[2] = value[1];
			this.valToken[3] = value[0];
		} catch (UnsupportedEncodingException e) {
		}
   		this.val = type;
   		this.cls = cls;
   	}
   }
   /**
    * File transfer message: a length, then seq and type shorts, then data, where the length counts
    * the four bytes of seq and type as well as the data.
    */
   public static class FILEChannel extends ClientMessage20{
	   public static short SUBMSG_FILE_OPEN = 1;
	   public static short SUBMSG_FILE_INFO = 2;
	   public static short SUBMSG_FILE_READ = 3;
	   public static short SUBMSG_FILE_CLOSE = 4;
	   short type;
	   short seq;
	   byte[] data = null;
	   FILEChannel(){
		      channelType = ClientMessage20.ChannelType.TYPE_FILE;
	   }
	  FILEChannel(short seq, short type, byte[] data){
	      channelType = ClientMessage20.ChannelType.TYPE_FILE; 
		      this.data = data;
		      this.seq = seq;
		      this.type = type;
	   }
	  public void parse(byte[] data, int offset, int length){
	      super.parse(data, offset, length);
	      // Subtracting 4 removes seq and type from the count, so a length of 14 leaves 10 data
	      // bytes. A length under 4 gives a negative array size, which throws and makes the
	      // factory return an Unknown.
	      int datalen = checkedLength(parser.nextInt(), parser) - 4;
	      this.seq = parser.nextShort();
	      this.type = parser.nextShort();

	      this.data = new byte[datalen];
	      parser.getBytes(this.data, 0, datalen);

	    }
	  public PacketBuffer toPacket(){
	      PacketBuffer pb = super.toPacket();
	      // Adds back the 4 bytes of seq and type, matching the subtraction in parse; data must be
	      // non-null.
	      pb.push(this.data.length + 4);
	      pb.push(this.seq);
	      pb.push(this.type);
	      pb.push(data);
	      return pb;
	   }
   }
   /**
    * Prints 1 twice: fields are not virtual, so b1.aa reads Parent's field even though the object
    * is a Child with its own aa of 2. The checks then print instance A, B and C for a LeafC, and
    * not D, because LeafC and LeafD are siblings.
    */
   public static void main(String[] args) {
	   Parent b = new Parent();
	   System.out.println("AAAA aa:" + b.aa );
	   Parent b1 = new Parent.Child();
	   System.out.println("AAAA aa:" + b1.aa );
	   Parent.Child.LeafC b2 = new Parent.Child.LeafC();
	   Object b3 = b2;
     if(b2 instanceof Parent){
    	 System.out.println("instance A"); 
     }
     if(b2 instanceof Parent.Child){
    	 System.out.println("instance B"); 
     }
     if(b2 instanceof Parent.Child.LeafC){
    	 System.out.println("instance C"); 
     }
     if(b3 instanceof Parent.Child.LeafD){
    	 System.out.println("instance D"); 
     }
   }
   
   /**
    * Child declares its own aa, which hides Parent's field rather than replacing it.
    */
   static class Parent {
	    protected int  aa = 1;
	    public  void print(){
	    	System.out.println("######$$$$");
	    } 
	    
	    static class Child extends Parent{
	    	protected int  aa = 2;
		    static class LeafD extends Child{
		      public void  print(){
		        System.out.println("######");
		      }
		    }
		    static class LeafC extends Child{
		      public void  print(){
		        System.out.println("######");
		      }
		    }
	    }
	}
}
