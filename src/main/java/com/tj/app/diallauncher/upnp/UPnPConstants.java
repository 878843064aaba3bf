/*
 * Holds the SSDP multicast group and port used for discovery, the notification type strings for
 * root devices and events, and the argument direction values.
 */
package com.tj.app.diallauncher.upnp;

import java.net.InetSocketAddress;

public class UPnPConstants {
	public static final int UPNP_PORT = 1900;
	public static final String UPNP_BROADCAST_GROUP = "239.255.255.250";
	/**
	 * Returns a new socket address for the group on port 1900 on each call.
	 */
	public static final InetSocketAddress getBroadcastAddress() {
		 return new InetSocketAddress(UPNP_BROADCAST_GROUP, UPNP_PORT);
	}
	
	public static final String UPNP_ROOT_DEVICE = "upnp:rootdevice";
	public static final String UPNP_NT_EVENT = "upnp:event";
	public static final String UPNP_NTS_PROPCHANGE = "upnp:propchange";
	
	public enum ArgumentDirection {
		UNKNOWN,
		IN,
		OUT,
	}
}
