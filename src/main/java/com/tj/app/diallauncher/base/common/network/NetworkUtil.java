package com.tj.app.diallauncher.base.common.network;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtil {

	/**
	 * This machine's first non-loopback address as text, IPv4 or IPv6 as asked; null if there is
	 * none.
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) == useIPv4) {
						String s = addr.getHostAddress();
						int scope = s.indexOf('%');
						return scope < 0 ? s : s.substring(0, scope);
					}
				}
			}
		} catch (SocketException e) {
			return null;
		}
		return null;
	}
}
