/*
 * Long-running listener that joins the UPnP multicast group on a given port and hands each parsed
 * datagram to the registered handlers. run opens the socket, then loops on blocking receives,
 * reusing one buffer, one DatagramPacket and one SSDPPacket. quit ends the loop by closing the
 * socket. While the socket is open, send lets other code transmit through it. When run exits,
 * whether through quit or any IOException, it clears the handler list and closes the socket.
 */
package com.tj.app.diallauncher.ssdp;

import com.tj.app.diallauncher.base.Base;
import com.tj.app.diallauncher.base.common.http.HttpParseException;
import com.tj.app.diallauncher.base.log.Logger;
import com.tj.app.diallauncher.upnp.UPnPConstants;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;

public class SSDPReceiverThread extends Thread {

	private static final String TAG = "SSDPServerThread";
	private static Logger logger = Base.logger;
	
	private int port;
	private boolean done;
	
	private List<OnSSDPPacketHandler> ssdpHandlers = new ArrayList<OnSSDPPacketHandler>();

	private MulticastSocket sock;

	public SSDPReceiverThread(int port, OnSSDPPacketHandler ssdpHandler) {
		this.port = port;
		
		registerHandler(ssdpHandler);
	}
	
	public SSDPReceiverThread(int port, List<OnSSDPPacketHandler> ssdpHandlers) {
		this.port = port;
		
		registerHandlers(ssdpHandlers);
	}
	
	/**
	 * Closing the socket is what wakes a receive blocked in run: the receive throws a
	 * SocketException, which ends the loop through the IOException handler.
	 */
	public void quit() {
		done = true;
		interrupt();
		if (sock != null) {
			sock.close();
		}
	}
	
	/**
	 * Does nothing until run has created the socket.
	 */
	public void send(DatagramPacket dp) throws IOException {
	    if (sock != null) {
	        sock.send(dp);
	    }
	}
	
	@Override
	public void run() {
		try {
			logger.d(TAG, "consuming...");
			sock = new MulticastSocket(port);
			sock.setReuseAddress(true);
			sock.joinGroup(InetAddress.getByName(UPnPConstants.UPNP_BROADCAST_GROUP));
			// The TTL of 64 applies to datagrams sent through send.
			sock.setTimeToLive(64);
			
			// Datagrams longer than 4096 bytes are truncated to the buffer size.
			byte[] buf = new byte[4096]; // receive buffer
	        DatagramPacket dp = new DatagramPacket(buf, buf.length);
			SSDPPacket ssdpPacket = new SSDPPacket();
			
			while (!done && !interrupted()) {
				// receive shrinks the packet length to the size of the last datagram. Without this
				// reset, after a 200-byte datagram the next receive would keep only 200 bytes.
				dp.setLength(buf.length);
                sock.receive(dp);
                if (dp.getLength() <= 0) {
                    logger.e(TAG, "Received wrong length: %d", dp.getLength());
                    continue;
                }
                try {
                    // SSDPPacket.data points at buf, which the next receive overwrites, so
                    // handlers must copy anything they keep beyond the callback.
                    ssdpPacket.apply(dp);
                    logger.d(TAG, "SSDP: {%s}", ssdpPacket.rawPacket);
                    
                    for (OnSSDPPacketHandler handler : ssdpHandlers) {
                        handler.onSSDPReceived(ssdpPacket);
                    }
                } catch (HttpParseException e) {
                    logger.e(TAG, "parse error", e);
                }
			}
		} catch (IOException e) {
			logger.e(TAG, "error", e);
		} finally {
			ssdpHandlers.clear();
			if (sock != null) {
				sock.close();
			}
		}
	}
	
	public void registerHandler(OnSSDPPacketHandler handler) {
		if ((handler != null) && !ssdpHandlers.contains(handler)) {
			ssdpHandlers.add(handler);
		}
	}
	
	public void registerHandlers(List<OnSSDPPacketHandler> handlers) {
	    for (OnSSDPPacketHandler e : handlers) {
	        if (!ssdpHandlers.contains(e)) {
	            ssdpHandlers.add(e);
	        }
	    }
	}
	
	public void unregisterHandler(OnSSDPPacketHandler handler) {
        if ((handler != null) && ssdpHandlers.contains(handler)) {
            ssdpHandlers.remove(handler);
        }
    }
    
    public void unregisterHandlers(List<OnSSDPPacketHandler> handlers) {
        for (OnSSDPPacketHandler e : handlers) {
            if (ssdpHandlers.contains(e)) {
                ssdpHandlers.remove(e);
            }
        }
    }
	
}
