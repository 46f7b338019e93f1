/*
 * Forwards TCP connections to local ports over a packet channel supplied through setIo. An
 * incoming CMD_OPEN starts a SocketClient thread that connects to localhost at the requested port,
 * joins clients, and replies with its own CMD_OPEN carrying a random remoteid. The thread then
 * wraps each chunk read from the socket in CMD_DATA. Incoming CMD_DATA is written to the client
 * found by localid, and CMD_CLOSE tears it down. Packets use ClientMessage.TcpForward below
 * protocol version 2 and ClientMessage20.TcpChannel otherwise.
 */
package com.galdalor.screenrecorder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Random;

public class TcpProxy {
	static public final byte CMD_DATA = 0x00;
	static public final byte CMD_OPEN = 0x01;
	static public final byte CMD_CLOSE = 0x02;
	
	LinkedList<SocketClient> clients = new LinkedList<SocketClient>();
	SendData io = null;
	Random random = new Random();
	
	/**
	 * Echo server on loopback port 51234, started by the constructor: each accepted connection
	 * gets back what it sends until a read or write throws.
	 */
	class Test extends Thread {
		byte[] buffer = new byte[1024];
		
		@Override
		public void run() {
			try {
				ServerSocket ss = new ServerSocket(51234, 50, InetAddress.getLoopbackAddress());
				Socket socket;
				
				while ((socket = ss.accept()) != null) {
					SGLog.msg("TEST got connect....");
					
					while (socket != null) {
						try {
							int size = socket.getInputStream().read(buffer, 0, buffer.length);
							socket.getOutputStream().write(buffer, 0, size);
						}
						catch (Exception e) {
							break;
						}
					}
					
					socket.close();
				}							
			} catch (IOException e) {
			}			
		}
	}
	
	class SocketClient extends Thread {
		byte[] buffer = new byte[1024 * 4];
		boolean fQuit = false, waitQuit = true;
		Socket socket;
		int remoteid = -1;
		int localid;		
		int targetPort;
		
		SocketClient(int localid, int targetPort) {
			this.localid = localid;
			this.targetPort = targetPort;
		}
		
		public void sendToTarget(byte[] data, int offset, int size) {
			try {
				socket.getOutputStream().write(data, offset, size);
			} catch (IOException e) {
				SGLog.msg("tcp proxy send failure.");
				interrupt();
			}
		}
		
		@Override
		public void interrupt() {
			fQuit = true;
			synchronized (this) {
				try {
					if (socket != null) socket.close();
				} catch (IOException e) {
				}
				socket = null;
			}

			sendClose(localid, -1);
			super.interrupt();			
			
			waitQuit();
		}
		
		public void waitQuit() {
			while (waitQuit) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
			}
		}
		
		@Override
		public void run() {
			try {
				this.socket = new Socket("localhost", targetPort);
			} catch (IOException e) {
				SGLog.exception(e);
			}
			// A failed connect leaves socket null; the peer gets CMD_CLOSE and the client is never
			// added to clients.
			if (socket == null) {
				sendClose(localid, -1);
				SGLog.msg("tcp proxy connect failure, send close.");
				return;
			}
			
			byte[] send;
			// Registration comes before the CMD_OPEN reply, so CMD_DATA the peer sends in response
			// can already be found through getClient.
			remoteid = random.nextInt();
			synchronized (clients) {
				clients.add(this);
			}
			if (CtrlCenter.getInstance().getProtocolVersion() < 2) 
				send = new ClientMessage.TcpForward(CMD_OPEN, localid, remoteid, null, 0, 0).toBuffer().array();
			else
				send = new ClientMessage20.TcpChannel(CMD_OPEN, localid, remoteid, null, 0, 0).toPacket().array();
			SGLog.dump("open", send, 0, send.length);
			io.send(send, 0, send.length);
			SGLog.msg("tcp proxy connect success.");
			
			while (!fQuit) {
				try {
					int size = socket.getInputStream().read(this.buffer, 0, buffer.length);
					// End of stream from the local socket closes the channel with this client's
					// remoteid.
					if (size <= 0) {
						SGLog.msg("tcp proxy read data from socket failure.");
						sendClose(localid, remoteid);
						break;
					} else {
						if (CtrlCenter.getInstance().getProtocolVersion() < 2)
							send = new ClientMessage.TcpForward(CMD_DATA, localid, remoteid, buffer, 0, size).toBuffer().array();
						else
							send = new ClientMessage20.TcpChannel(CMD_DATA, localid, remoteid, buffer, 0, size).toPacket().array();
						
						if (io.send(send, 0, send.length) <= 0) {
							SGLog.msg("tcp proxy send data to device failure.");
							break;
						}
					}
				} catch (Exception e) {
					break;
				}
			}
			
			synchronized (this) {
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
					}
				}
			}
			
			synchronized (clients) {
				clients.remove(this);
			}
			
			// Set only after the socket is closed and the client removed, releasing any thread in
			// waitQuit.
			waitQuit = false;
		}
	}
	
	interface SendData {
		int send(byte[] data, int offset, int length);
	}
	
	public TcpProxy() {
		new Test().start();
	}
	
	public void setIo(SendData ifc) {
		io = ifc;
	}
	
	/**
	 * Clearing io first makes the sendClose calls triggered by the interrupts below skip sending.
	 */
	public void unsetIo() {
		io = null;
		
		// iterate a copy: each client removes itself from the list while quitting
		LinkedList<SocketClient> copy;
		synchronized (clients) {
			copy = new LinkedList<SocketClient>(clients);
		}
		for (SocketClient client : copy) {
			client.interrupt();
		}
	}
	
	/**
	 * Returns the first client with this localid, or null, in which case callers ignore the
	 * command.
	 */
	SocketClient getClient(int localid) {
		synchronized (clients) {
			for (SocketClient client : clients) {
				if (client.localid == localid) {
					return client;
				}
			}
		}
		
		return null;
	}
	
	public void setCmdV2(ClientMessage20.TcpChannel tcp) {
		switch (tcp.cmd) {
		case CMD_DATA: {
			SocketClient client = getClient(tcp.localid);
			if (client != null) {
				client.sendToTarget(tcp.data, 0, tcp.data.length);
			}
			break;
		}
		
		case CMD_OPEN: {
			// In protocol 2 the target port is read from the first two data bytes and masked to
			// 0..65535.
			int targetPort = Common.toShort(tcp.data, 0) & 0xFFFF;
			new SocketClient(tcp.localid, targetPort).start();
			break;
		}
		
		case CMD_CLOSE: {
			SocketClient client = getClient(tcp.localid);
			if (client != null) {
				client.interrupt();
			}
			break;
		}
		}
	}

	public void setCmd(ClientMessage.TcpForward tcp) {
		switch (tcp.cmd) {
		case CMD_DATA: {
			SocketClient client = getClient(tcp.localid);
			if (client != null) {
				client.sendToTarget(tcp.data, 0, tcp.data.length);
			}
			break;
		}
		
		case CMD_OPEN: {
			// In protocol 1 the port travels in tcp.value.
			new SocketClient(tcp.localid, tcp.value).start();
			break;
		}
		
		case CMD_CLOSE: {
			SocketClient client = getClient(tcp.localid);
			if (client != null) {
				client.interrupt();
			}
			break;
		}
		}
	}
	
	private void sendClose(int localid, int remoteid) {
		if (io != null) {
			byte[] send;
			if (CtrlCenter.getInstance().getProtocolVersion() < 2)
				send = new ClientMessage.TcpForward(CMD_CLOSE, localid, remoteid, null, 0, 0).toBuffer().array();
			else
				send = new ClientMessage20.TcpChannel(CMD_CLOSE, localid, remoteid, null, 0, 0).toPacket().array();
			
			io.send(send, 0, send.length);
		}
	}
}
