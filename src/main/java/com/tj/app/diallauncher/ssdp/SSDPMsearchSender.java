/*
 * Worker thread that multicasts one search request and collects replies until a time limit passes
 * or quit is called. run uses mcastWay, which sends the request text once and passes each reply
 * that parses to every registered handler through one reused SSDPPacket. dgramWay does the same
 * job with a non-blocking DatagramChannel and a Selector. Both ways clear the handler list and
 * close their socket when they finish, so one sender instance delivers results for a single run.
 * Handlers are added through the constructors or the register methods.
 */
package com.tj.app.diallauncher.ssdp;

import android.os.SystemClock;

import com.tj.app.diallauncher.base.Base;
import com.tj.app.diallauncher.base.common.http.HttpParseException;
import com.tj.app.diallauncher.base.log.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.List;

public class SSDPMsearchSender extends Thread {
	
	private static final String TAG = "SSDPMsearchSender";
	private static Logger logger = Base.logger;

	/**
	 * Set by quit, and checked by both receive loops between reads.
	 */
	private boolean done;

	private List<OnSSDPPacketHandler> ssdpHandlers = new ArrayList<OnSSDPPacketHandler>();

	private long timeout;
	private String packet;
	private SocketAddress multicastAddr;
	private DatagramChannel channel;
	private Selector selector;
	private MulticastSocket sock;

	public SSDPMsearchSender(String packet, long timeout, SocketAddress addr, OnSSDPPacketHandler handler) {
		this.packet = packet;
		this.timeout = timeout;
		this.multicastAddr = addr;

		registerHandler(handler);
	}
	
	public SSDPMsearchSender(String packet, long timeout, SocketAddress addr, List<OnSSDPPacketHandler> ssdpHandlers) {
	    this.packet = packet;
	    this.timeout = timeout;
	    this.multicastAddr = addr;

        registerHandlers(ssdpHandlers);
    }
	
	/**
	 * An interrupt does not unblock a java.net socket receive, so mcastWay only notices done after
	 * its current one-second receive wait ends.
	 */
	public void quit() {
		done = true;
		interrupt();
	}
	
	public void mcastWay() {
		try {
			logger.d(TAG, "consuming... with mcast");
            // Binds to a port chosen by the system, and unicast replies sent back to that port
            // arrive on this socket.
            sock = new MulticastSocket();
            sock.setTimeToLive(64);
            // The 1000 ms receive timeout lets the loop recheck done and the time limit at least
            // once a second.
            sock.setSoTimeout(1000);
			
			SSDPPacket ssdpPacket = new SSDPPacket();
			
			// The start time is taken before sending. With timeout 3000, the loop stops once 3000
			// ms have passed, although a pending receive can delay that by up to one more second.
			long tick = SystemClock.uptimeMillis();

	        DatagramPacket request = new DatagramPacket(packet.getBytes(), packet.length(), multicastAddr);
	        sock.send(request);
			
			while (!done && !interrupted() && SystemClock.uptimeMillis() - tick < timeout) {
			    // A fresh 4 KiB buffer is used for each datagram, and longer datagrams are
			    // truncated to 4096 bytes.
			    byte[] rev = new byte[4 * 1024];
	            DatagramPacket revPack = new DatagramPacket(rev, rev.length);
	            try {
	                sock.receive(revPack);
	            } catch (SocketTimeoutException e) {
	                // A timeout only means no reply arrived this second, so loop back and recheck
	                // the exit conditions.
	                continue;
	            }
				
				try {
					// A parse failure skips only this datagram. Handlers all see the same
					// SSDPPacket object, which each later reply rewrites.
					ssdpPacket.apply(revPack);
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
			// Runs even after an error, so the handlers stop being referenced once the search
			// ends.
			ssdpHandlers.clear();
			if (sock != null) {
			    sock.close();
			}
			logger.d(TAG, "done... with mcast");
		}
	}
	
	/**
	 * Polls the channel every 100 ms through the selector instead of blocking on a socket timeout.
	 */
	public void dgramWay() {
		try {
			logger.d(TAG, "consuming...");
			channel = DatagramChannel.open();
			channel.configureBlocking(false);
			selector = Selector.open();
			channel.register(selector, SelectionKey.OP_READ);
			
			SSDPPacket ssdpPacket = new SSDPPacket();
			
			long tick = SystemClock.uptimeMillis();

			channel.send(ByteBuffer.wrap(packet.getBytes()), multicastAddr);
			
			while (!done && !interrupted() && SystemClock.uptimeMillis() - tick < timeout) {
				if (selector.select(100) > 0) {
					// A key stays selected until removed, and select counts only newly ready keys.
					selector.selectedKeys().clear();
					ByteBuffer bb = ByteBuffer.allocate(4 * 1024);
					// When no datagram is ready, receive returns null and leaves the buffer empty,
					// and the position check below skips that case.
					SocketAddress replyAddr = channel.receive(bb);
					
					if (bb.position() <= 0) {
						logger.e(TAG, "Received wrong length: %d", bb.position());
						continue;
					}
					
					try {
						// The position was 0 before receive, so after flip the array from index 0
						// holds exactly remaining bytes; for example, a 312-byte reply gives
						// remaining 312.
						bb.flip();
						
						ssdpPacket.apply(bb.array(), bb.remaining(), replyAddr);
						logger.d(TAG, "SSDP: {%s}", ssdpPacket.rawPacket);
						
						for (OnSSDPPacketHandler handler : ssdpHandlers) {
							handler.onSSDPReceived(ssdpPacket);
						}
					} catch (HttpParseException e) {
						logger.e(TAG, "parse error", e);
					}
				}
			}
		} catch (IOException e) {
			logger.e(TAG, "error", e);
		} finally {
			ssdpHandlers.clear();
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException e) {}
			}
			if (selector != null) {
				try {
					selector.close();
				} catch (IOException e) {}
			}
			logger.d(TAG, "done...");
		}
	}
	
	@Override
	public void run() {
	    mcastWay();
	}
	
	public void registerHandler(OnSSDPPacketHandler handler) {
		if ((handler != null) && !ssdpHandlers.contains(handler)) {
			ssdpHandlers.add(handler);
		}
	}
	
	/**
	 * Adds each handler that is not already present by equals, keeping the list order.
	 */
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
