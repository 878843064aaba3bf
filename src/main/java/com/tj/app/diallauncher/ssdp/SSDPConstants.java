/*
 * String values from the SSDP protocol: the discovery token used by M-SEARCH requests, and the
 * alive, byebye and update notification subtypes.
 */
package com.tj.app.diallauncher.ssdp;

public class SSDPConstants {
	/**
	 * ssdp:discover
	 */
	public static final String SSDP_DISCOVERY = "ssdp:discover";
	/**
	 * ssdp:alive
	 */
	public static final String SSDP_NTS_ALIVE = "ssdp:alive";
	/**
	 * ssdp:byebye
	 */
	public static final String SSDP_NTS_BYEBYE = "ssdp:byebye";
	/**
	 * ssdp:update
	 */
	public static final String SSDP_NTS_UPDATE = "ssdp:update";
}
