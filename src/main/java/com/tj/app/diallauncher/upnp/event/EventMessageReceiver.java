/*
 * Receives UPnP event notifications over HTTP and passes each one to a listener. A caller
 * registers a service with assignCallback, which builds a URL path from the device UUID and
 * service type and stores it in a map. The HttpServer, started with start(port), sends each
 * request to onRequest. onRequest looks the request path up in that map and replies 404 for
 * unknown paths or 200 for known ones, then builds an EventMessage from the request body and the
 * registered service. Registration and request handling share the map, and every access to it
 * synchronizes on the map itself.
 */
package com.tj.app.diallauncher.upnp.event;

import android.os.SystemClock;

import com.tj.app.diallauncher.base.Base;
import com.tj.app.diallauncher.base.common.http.HttpDecoder;
import com.tj.app.diallauncher.base.common.http.HttpHeader;
import com.tj.app.diallauncher.base.common.http.HttpServer;
import com.tj.app.diallauncher.base.common.io.IOUtil;
import com.tj.app.diallauncher.base.log.Logger;
import com.tj.app.diallauncher.upnp.UPnPService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class EventMessageReceiver implements HttpServer.ServerHandler, HttpServer.HttpRequestHandler {
	
	/**
	 * Pairs a callback path with the service it belongs to; sid stays null until setSid is called.
	 */
	public class Callback {
		private String uri;
		private UPnPService service;
		private String sid;
		
		public Callback(String uri, UPnPService service) {
			this.uri = uri;
			this.service = service;
		}
		
		public String getUri() {
			return uri;
		}
		
		public void setUri(String uri) {
			this.uri = uri;
		}
		
		public UPnPService getService() {
			return service;
		}
		
		public void setService(UPnPService service) {
			this.service = service;
		}

		public String getSid() {
			return sid;
		}

		public void setSid(String sid) {
			this.sid = sid;
		}
	}
	
	/**
	 * One received notification. getTimestamp(base) subtracts a base on the same uptime clock: for
	 * example, a timestamp of 5000 and a base of 1200 give 3800 ms after that base.
	 */
	public class EventMessage {
		public long timestamp;
		public SocketAddress clientAddr;
		public HttpHeader header;
		public String content;
		public UPnPService service;
		
		public long getTimestamp(long sinceAppStart) {
			return timestamp - sinceAppStart;
		}
	}
	
	public interface EventingListener {
		public void onEvent(EventMessage e);
	}

	private static final String TAG = "EventMessageReceiver";
	private static Logger logger = Base.logger;
	
	private HttpServer server;
	private int port;
	private EventingListener eventingListener;
	
	/**
	 * Keyed by the path from makeUri; LinkedHashMap keeps registration order, and all access locks
	 * on this map.
	 */
	private Map<String, Callback> callbackList;
	
	public EventMessageReceiver(EventingListener eventingListener) {
		server = new HttpServer(this);
		callbackList = new LinkedHashMap<String, EventMessageReceiver.Callback>();
		this.eventingListener = eventingListener;
	}
	
	public EventingListener getEventingListener() {
		return eventingListener;
	}

	public void setEventingListener(EventingListener eventingListener) {
		this.eventingListener = eventingListener;
	}

	/**
	 * The port is recorded only when the server starts, so after a failed start getPort keeps its
	 * previous value, which is 0 before any successful start.
	 */
	public boolean start(int port) {
		if (server.start(port, this)) {
			this.port = port;
			return true;
		}
		
		return false;
	}
	
	public void stop() {
		server.stop();
	}
	
	public boolean isWorking() {
		return server.isWorking();
	}
	
	public int getPort() {
		return this.port;
	}
	
	/**
	 * URL-encodes each part so characters in the UUID or type cannot add path segments: UUID "abc"
	 * and type "urn:x:1" give "/abc/urn%3Ax%3A1". The same service always yields the same path,
	 * which lets assign, remove and lookup agree. If the encoding is refused, the raw values are
	 * used instead.
	 */
	private String makeUri(UPnPService service) {
		String deviceUUID = service.getDevice().getUuid();
		String serviceType = service.getProperty("serviceType");
		
		try {
			return String.format("/%s/%s", URLEncoder.encode(deviceUUID, "utf8"), URLEncoder.encode(serviceType, "utf8"));
		} catch (UnsupportedEncodingException e) {
			logger.e(TAG, "unsupported encoding", e);
			return String.format("/%s/%s", deviceUUID, serviceType);
		}
	}
	
	/**
	 * A repeat registration keeps the first Callback and its service, but the path is still
	 * returned so the caller gets the same address.
	 */
	public String assignCallback(UPnPService service) {
		String uri = makeUri(service);
		
		synchronized (callbackList) {
			if (!callbackList.containsKey(uri)) {
				logger.d(TAG, "callback assigned: {%s}", uri);
				callbackList.put(uri, new Callback(uri, service));
			} else {
				logger.d(TAG, "callback is not assigned[already exists]: {%s}", uri);
			}
			return uri;
		}
	}
	
	/**
	 * Removes by the derived path; a service that was never assigned only produces a log line.
	 */
	public void removeCallback(UPnPService service) {
		String uri = makeUri(service);
		
		synchronized (callbackList) {
			if (callbackList.containsKey(uri)) {
				logger.d(TAG, "callback removed: {%s}", uri);
				callbackList.remove(uri);
			} else {
				logger.d(TAG, "callback is not removed[not assigned]: {%s}", uri);
			}
		}
	}
	
	/**
	 * This is an exact string match, so the incoming request URI must equal the registered path
	 * character for character.
	 */
	public Callback getCallback(String uri) {
		synchronized(callbackList) {
			return callbackList.get(uri);
		}
	}
	
	public Callback getCallback(UPnPService service) {
		String uri = makeUri(service);
		
		synchronized(callbackList) {
			return callbackList.get(uri);
		}
	}

	@Override
	public void onStart(HttpServer server) {
	}

	@Override
	public void onStop(HttpServer server) {
	}

	@Override
	public void onRequest(HttpServer.HttpRequest request,
			HttpServer.HttpResponse response) throws IOException {
		String uri = request.getUri();
		Callback callback = getCallback(uri);
		
		if (callback == null) {
			logger.e(TAG, "404 : {%s}", uri);
			response.sendResponse(request.getProtocol(), 404, "Not found", null, null);
			return;
		}
		
		logger.d(TAG, "Handle URI: {%s}", uri);
		
		// The 200 is sent before the body is read or the listener runs, so the sender is
		// acknowledged even if decoding or the listener fails afterwards.
		response.sendResponse(request.getProtocol(), 200, "OK", null, null);
		
		// With no listener set, the request body is never read.
		if (eventingListener != null) {
			EventMessage eventMsg = new EventMessage();
			// SystemClock.uptimeMillis does not count time the device spends in deep sleep.
			eventMsg.timestamp = SystemClock.uptimeMillis();
			eventMsg.clientAddr = request.getRemoveSocketAddress();
			eventMsg.service = callback.getService();
			eventMsg.header = request.getHttpHeader();
			
			// Reads up to Content-Length, then removes chunk framing when the header says the body
			// is chunked, and decodes it as UTF-8.
			eventMsg.content = HttpDecoder.decodeBody(IOUtil.dumpInputStream(request.getInputStream(), 
					request.getHttpHeader().getContentLength(), "ISO-8859-1"),
					request.getHttpHeader().isChunked());
			
			// The listener runs inside onRequest, on whatever thread the server uses for this
			// request.
			eventingListener.onEvent(eventMsg);
		}
	}

	@Override
	public void onError(Socket client, int errorCode) throws IOException {
	}
}
