/*
 * Imitates a UPnP device on the local network. It loads a device description and each service's
 * SCPD from app assets under "device", serves asset files over HTTP on port 8088, and announces
 * itself with SSDP. The constructor reads and parses the description files. start() launches the
 * HttpServer, whose onStart callback sends an ssdp:alive NOTIFY pointing at a fixed description
 * path on this host, and its onStop callback sends ssdp:byebye. Each HTTP request path maps
 * straight to an asset file, so the asset tree must mirror the paths the description advertises.
 */
package com.tj.app.diallauncher.upnp.test;

import android.content.Context;

import com.tj.app.diallauncher.base.Base;
import com.tj.app.diallauncher.base.common.http.HttpServer;
import com.tj.app.diallauncher.base.common.io.IOUtil;
import com.tj.app.diallauncher.base.common.network.NetworkUtil;
import com.tj.app.diallauncher.base.common.xml.XmlDocument;
import com.tj.app.diallauncher.base.log.Logger;
import com.tj.app.diallauncher.upnp.UPnPConstants;
import com.tj.app.diallauncher.upnp.UPnPDevice;
import com.tj.app.diallauncher.upnp.UPnPService;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class FakeDevice {
	
	private static final String SERVER = "UPnPTool 1.xx UPnP/1.0";
	/**
	 * Placeholders in order are max-age, Location, Server, NT and USN; the line endings are CRLF,
	 * and a blank line ends the message.
	 */
	private static final String SSDP_ALIVE_FORMAT = "NOTIFY * HTTP/1.1\r\nHOST:239.255.255.250:1900\r\nCache-Control:max-age=%d\r\nLocation:%s\r\nServer:%s\r\nNT:%s\r\nUSN:%s\r\nNTS:ssdp:alive\r\n\r\n";
	private static final String SSDP_UPDATE_FORMAT = "NOTIFY * HTTP/1.1\r\nHOST:239.255.255.250:1900\r\nLocation:%s\r\nNT:%s\r\nUSN:%s\r\nNTS:ssdp:alive\r\n\r\n";
	private static final String SSDP_BYEBYE_FORMAT = "NOTIFY * HTTP/1.1\r\nHOST:239.255.255.250:1900\r\nNT:%s\r\nUSN:%s\r\nNTS:ssdp:byebye\r\n\r\n";
	private static final String SSDP_ST_FORMAT = "HTTP/1.1 200 OK\r\nCache-Control:max-age=%d\r\nLocation:%s\r\nServer:%s\r\nST:%s\r\nUSN:%s\r\n\r\n";
	
	private static final String TAG = "FakeDevice";
	private static Logger logger = Base.logger;
	
	private UPnPDevice device;
	private Context context;
	
	/**
	 * This one field sets both the listening port and the port written into the advertised
	 * Location URL.
	 */
	private int port = 8088;
	private String rootDir = "device";
	private HttpServer server;
	
	/**
	 * Maps a request path to an asset: "/etc/linuxigd/gatedesc.xml" opens
	 * "device/etc/linuxigd/gatedesc.xml". Any IOException, including a missing asset, becomes a
	 * 404.
	 */
	private HttpServer.HttpRequestHandler handler = new HttpServer.HttpRequestHandler() {
		@Override
		public void onError(Socket client, int errorCode) throws IOException {
		}
		
		@Override
		public void onRequest(HttpServer.HttpRequest request,
				HttpServer.HttpResponse response) throws IOException {
			String uri = request.getUri();
			
			logger.d(TAG, "URI: %s", uri);
			
			InputStream in = null;
			try {
				in = context.getAssets().open(rootDir + path(uri));
				// The asset is read as a String and then converted back to bytes with the platform
				// default charset.
				byte[] data = IOUtil.dumpInputStream(in, -1).getBytes();
				in.close();
				
				response.sendResponse(request.getProtocol(), 
						200, "OK", null, data);
			} catch (IOException e) {
				logger.e(TAG, "", e);
				response.sendResponse(request.getProtocol(),
						404, "Not found", null, null);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						logger.e(TAG, "", e);
					}
				}
			}
		}
	};
	
	private HttpServer.ServerHandler serverHandler = new HttpServer.ServerHandler() {
		
		@Override
		public void onStop(HttpServer server) {
			try {
				sendNotifyByeBye(UPnPConstants.UPNP_ROOT_DEVICE, 
						String.format("uuid:%s::%s", device.getUuid(), UPnPConstants.UPNP_ROOT_DEVICE));
			} catch (IOException e) {
				logger.e(TAG, "", e);
			}
		}
		
		@Override
		public void onStart(HttpServer server) {
			String ip = NetworkUtil.getIPAddress(true);
			String location = String.format("http://%s:%d%s", ip, port, "/etc/linuxigd/gatedesc.xml");
			
			try {
				// Announces a max-age of 120 seconds with a USN of the form "uuid:<uuid>::<root
				// device type>"; a send failure is logged and does not stop the server.
				sendNotifyAlive(120, location, 
						UPnPConstants.UPNP_ROOT_DEVICE, String.format("uuid:%s::%s", device.getUuid(), UPnPConstants.UPNP_ROOT_DEVICE));
			} catch (IOException e) {
				logger.e(TAG, "", e);
			}
		}
	};
	
	/**
	 * A failure to read the description propagates as IOException. A failure on one service's SCPD
	 * is only logged, so the device is still built, with that service lacking SCPD data.
	 */
	public FakeDevice(Context context, String description) throws IOException {
		device = new UPnPDevice();
		this.context = context;
		
		server = new HttpServer(serverHandler);
		
		InputStream in = context.getAssets().open(rootDir + path(description));
		String descriptionXml = IOUtil.dumpInputStream(in, -1);
		in.close();
		device.updateDeviceDescription(new XmlDocument(descriptionXml));
		
		List<UPnPService> services = new ArrayList<UPnPService>();
		device.getServicesRecursive(services);
		for (UPnPService service : services) {
			String scpd = service.getProperty("SCPDURL");
			if (scpd != null) {
				try {
					in = context.getAssets().open(rootDir + path(scpd));
					String scpdXml = IOUtil.dumpInputStream(in, -1);
					in.close();
					service.updateServiceScpd(new XmlDocument(scpdXml));
				} catch (IOException e) {
					logger.e(TAG, "", e);
				}
			}
		}
	}
	
	private void sendNotifyAlive(int cache_control, String location, String nt, String usn) throws IOException {
		String notify = String.format(SSDP_ALIVE_FORMAT, cache_control, location, SERVER, nt, usn);
		sendSSDPBroadcast(notify.getBytes());
	}
	
	private void sendNotifyByeBye(String nt, String usn) throws IOException {
		String notify = String.format(SSDP_BYEBYE_FORMAT, nt, usn);
		sendSSDPBroadcast(notify.getBytes());
	}
	
	/**
	 * Sends a single UDP datagram from a temporary socket to the broadcast address, closing the
	 * socket in finally even if send throws.
	 */
	private void sendSSDPBroadcast(byte[] data) throws IOException {
		DatagramSocket socket = null;
		
		try {
			socket = new DatagramSocket();
			DatagramPacket packet = new DatagramPacket(data, data.length, UPnPConstants.getBroadcastAddress());
			socket.send(packet);
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}
	
	/**
	 * Adds a leading slash if it is missing, so "desc.xml" becomes "/desc.xml" and the asset name
	 * becomes "device/desc.xml"; a null argument throws.
	 */
	private String path(String raw) {
		if (!raw.startsWith("/")) {
			return "/" + raw;
		}
		
		return raw;
	}
	
	/**
	 * The request handler is supplied here while the lifecycle handler was given at construction,
	 * and the result is whatever the server's start returns.
	 */
	public boolean start() {
		return server.start(port, handler);
	}
	
	public boolean isWorking() {
		return server.isWorking();
	}
	
	public void stop() {
		server.stop();
	}
}
