/*
 * Callback run on the receiving thread for each parsed SSDP datagram; the packet object is reused
 * afterwards.
 */
package com.tj.app.diallauncher.ssdp;

public interface OnSSDPPacketHandler {
	
	public void onSSDPReceived(SSDPPacket ssdpPacket);
}
