/*
 * Announces this device on the local network by broadcasting a UTF-8 text datagram to a fixed port
 * on each suitable subnet. The datagram carries a UUID chosen once per instance. A lazily created
 * singleton keeps one socket across calls.
 */
package com.galdalor.screenrecorder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

public class Discovery {
    private static Discovery instance = null;
    private DatagramSocket socket = null;
    private UUID uuid = UUID.randomUUID();
    private static int port = 56662;
    
    private Discovery(){
    }
    
    public static Discovery getInstance(){
    	if(instance == null){
    		instance = new Discovery();
    		SGLog.msg("Start discovery service.");
    	}
    	return instance;
    }
    
    public void sendBroadCast(){
    	try {
			if(socket == null){
				socket = new DatagramSocket();
			}
			Enumeration<NetworkInterface> infs = NetworkInterface.getNetworkInterfaces();
			while(infs.hasMoreElements()){
				NetworkInterface inf = infs.nextElement();
				List<InterfaceAddress> addresses = inf.getInterfaceAddresses();
				for(InterfaceAddress addr : addresses){
					// Only site-local addresses with a prefix of 25 bits or fewer are used, and
					// each datagram goes to that subnet's broadcast address.
					if(addr.getAddress().isSiteLocalAddress() && addr.getNetworkPrefixLength() <= 25){
						@SuppressWarnings("unused")
						int width = 24 - addr.getNetworkPrefixLength();
						InetAddress broadCast = addr.getBroadcast();
						String msg = "mt=br,ver=1,id=" + uuid.toString() +",attach={\"devicetype\":\"android-mirroring-capture\"}";
						byte[] data = msg.getBytes("utf-8");
						DatagramPacket pkt = new DatagramPacket(data, 0, data.length, broadCast, port);
						// A failed send closes and drops the socket, so the next send creates a
						// new one.
						try {
							if(socket == null){
								socket = new DatagramSocket();
							}
							socket.send(pkt);
						} catch (Exception e) {
							SGLog.exception(e);
							if(socket != null){
								socket.close();
								socket = null;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			SGLog.exception(e);
		}
    }
}
