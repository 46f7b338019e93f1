/*
 * Runs a TCP server thread that serves one client session at a time. Each session is identified by
 * an 8-byte handshake, and the thread then registers itself with CtrlCenter as that session's
 * output channel. Incoming bytes are split into length-prefixed packets and passed to
 * CtrlCenter.dataDeliver. While a session is active the listener is closed; afterwards the next
 * accept() call reopens it and broadcasts discovery. The volatile fQuit flag stops both loops, and
 * ioSend, called from other threads, shares clientSocket with run().
 */
package com.galdalor.screenrecorder;

import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class NetHelper extends Thread implements CtrlCenter.IOTranslationIfc {
	private volatile boolean fQuit = false;
	private CtrlCenter.IOType sessionType = null; 
	private Socket clientSocket = null;
	private CtrlCenter ctrlCenter = null;
	private ServerSocket serverSocket;

	public NetHelper(CtrlCenter ctrlCenter) {
		this.ctrlCenter = ctrlCenter;
	}
	
	@Override
	public void interrupt() {
		super.interrupt();
		fQuit = true;
	}
	
	private void closeClientSocket() {
		try {
			clientSocket.close();
		}
		catch (Exception e) {}
		sessionType = null;
		clientSocket = null;
	}

	private void closeServerSocket() {
		try {
			serverSocket.close();
		} 
		catch(Exception e) {}
		serverSocket = null;
	}
	
	private boolean openServerSocket() {
		try {
			serverSocket = new ServerSocket(28329);
			serverSocket.setReuseAddress(true);
			// The 2 s accept timeout lets run() re-check fQuit and lets accept() rebroadcast
			// discovery while nobody is connected.
			serverSocket.setSoTimeout(2000);
			Discovery.getInstance().sendBroadCast();
			return true;
		}
		catch (IOException e) {
			SGLog.exception(e);
			return false;
		}
	}
	
	/**
	 * Returns null whenever no client was accepted: after reopening a missing listener (sleeping
	 * 200 ms if that fails), on timeout, or after an I/O error that closes the listener so the
	 * next call reopens it.
	 */
	private Socket accept() {
		try {
			if (serverSocket == null) {
				SGLog.msg("serversocket is null");
				if (!openServerSocket()) {
					Thread.sleep(200);
				}
				return null;
			}
			
			return serverSocket.accept();
		}
		catch (SocketTimeoutException e) {
			if (clientSocket == null) {
				Discovery.getInstance().sendBroadCast();
			}
		}		
		catch (IOException e) {
			SGLog.exception(e);
			closeServerSocket();
		}
		catch (InterruptedException e1) {
		}
		
		return null;
	}
	
	public synchronized String getLocalAddress() {
		if (clientSocket != null) {
			return clientSocket.getLocalAddress().getHostAddress();
		}
		
		return null;
	}
	
	private CtrlCenter.IOType getSessionType(Socket socket) {
		byte[] buf = new byte[8];
		
		try {
			int size = 0, n;
			// Reads until all 8 bytes arrive or the stream ends; with the 3.5 s socket timeout a
			// silent client makes read throw and the session is rejected.
			while (size < buf.length && (n = socket.getInputStream().read(buf, size, buf.length - size)) > 0) {
				size += n;
			}
			
			if (size > 0) {
				String type = new String (buf, 0, buf.length, "utf-8");
				// The received bytes are echoed back unchanged as the handshake reply; a name
				// valueOf does not know throws, is logged with a hex dump, and yields
				// TYPE_UNKNOWN.
				socket.getOutputStream().write(buf);
				socket.getOutputStream().flush();
				return CtrlCenter.IOType.valueOf(type);
			}
		} catch (Exception e) {
			SGLog.exception(e);
			SGLog.msg("error session type.");
			SGLog.dump("session type", buf, 0, buf.length);
		}
		
		return CtrlCenter.IOType.TYPE_UNKNOWN;
	}

	/**
	 * Whole packets are consumed while a 4-byte length header is present, and the length counts
	 * the header itself. For example, with offset 10 and a header of 6, bytes 0..5 are delivered
	 * and the remaining 4 move to the front of a fresh array.
	 */
	private void readLooper(Socket socket) {
		int offset = 0, ret;		
		byte[] buffer = new byte[1024 * 100]; 		

		try {			
			while (!fQuit) {
				ret = socket.getInputStream().read(buffer, offset, buffer.length - offset);
				SGLog.msg("##recv ret:" + ret);
				if (ret < 0) {
					SGLog.msg("CtrlCenter: client exit.");
					break; // client exit.
				}								

				offset += ret;
				
				while (offset >= Integer.SIZE/8) {
					int len = Common.toInt(buffer, 0);

					SGLog.msg("###offset:" + offset + ",len==" + len);
					// A zero length is a heartbeat: its 4 bytes are echoed and dropped, which also
					// keeps non-ADB sessions inside their 3.5 s read timeout.
					if (len == 0) { 
						// heart beat pkg
						socket.getOutputStream().write(buffer, 0, Integer.SIZE/8);
						offset -= Integer.SIZE/8;
						SGLog.msg("heartbeat package......");
						if (offset > 0) {
							System.arraycopy(buffer, Integer.SIZE/8, buffer, 0, offset);
						}
						continue;
					}

					if (offset >= len) {
						SGLog.msg("recv data len: " + len);
						
						ctrlCenter.dataDeliver(buffer, 0, len);
						
						// drop the delivered packet
						offset -= len;

						if (offset > 0) {							
							byte[] backup = new byte[buffer.length];
							System.arraycopy(buffer, len, backup, 0, offset);
							buffer = backup;
						}
						else if (offset < 0) {
							throw new RuntimeException("remain<0? remain:" + offset);
						}
					}
					else {
						// not finish.
						break;
					}
				} // while remain..
			}
		} 
		catch (Exception e) {
			SGLog.exception(e);
		}

		SGLog.msg("receiver task exit.");
	}
	
	@Override
	public void run() {		
		Looper.prepare();

		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		fQuit = false;
		while (!fQuit) {
			Socket socket = accept();
			if (socket == null) {
				continue;
			}

			try {
				SGLog.msg("got a socket.");
				// This timeout bounds the handshake; ADB sessions clear it below, so other types
				// end when nothing, heartbeats included, arrives for 3.5 s.
				socket.setSoTimeout(3500);
				CtrlCenter.IOType type = getSessionType(socket);
				if (type == CtrlCenter.IOType.TYPE_UNKNOWN) {
					socket.close();
					throw new Exception("unknown session type");
				}
				sessionType = type;
				clientSocket = socket;

				if (type == CtrlCenter.IOType.TYPE_ADB) {
					SGLog.msg("adb connection close timeout setting.");
					socket.setSoTimeout(0);
				}
				
				SGLog.msg("#setIO. type:" + sessionType);
				ctrlCenter.registerIOTranslationIfc(sessionType, this);
				serverSocket.close();
				serverSocket = null;
				
				readLooper(socket);
			} catch (Exception e) {
			}
		
			synchronized (this) {
				if (sessionType != null) {
					ctrlCenter.unregisterIOTranslationIfc();
				}
	
				if (clientSocket != null) {
					closeClientSocket();
				}
			}
		}
		
		synchronized (this) {
			closeServerSocket();
			closeClientSocket();
		}

		Looper.myLooper().quitSafely();
		Looper.loop();
	}

	/**
	 * Returns size after a full write, 0 when no session is connected, and -1 after a write
	 * failure. Closing the socket on failure makes the blocked read in readLooper throw, which
	 * ends the session.
	 */
	@Override
	public int ioSend(byte[] buffer, int offset, int size) {
		try {
			if (clientSocket != null) {
				clientSocket.getOutputStream().write(buffer, offset, size);
				return size;
			}
			else {
				SGLog.msg("can't send, io is not ready yet");
			}
		}
		catch (Exception e) {
			SGLog.exception(e);
			synchronized (this) {
				if (clientSocket != null) {
					try {
						clientSocket.close();
					} catch (IOException e1) {
					}
					clientSocket = null;
				}

				return -1;
			}			
		}
		
		return 0;
	}
}
