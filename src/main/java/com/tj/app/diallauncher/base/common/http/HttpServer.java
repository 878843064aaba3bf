/*
 * Small threaded HTTP server. start spawns a ServerThread that binds the port, calls
 * ServerHandler.onStart, then accepts connections and gives each one its own ClientHandlerThread,
 * refusing with onError(client, 500) once MAX_CLIENT handlers are live. A client thread reads only
 * the header, wraps the socket as HttpRequest and HttpResponse, calls HttpRequestHandler.onRequest
 * and closes the socket, so handlers must read any body and write the whole reply inside
 * onRequest. stop closes the listening socket, which ends the accept loop and quits every client
 * thread before onStop is called.
 */
package com.tj.app.diallauncher.base.common.http;

import com.tj.app.diallauncher.base.Base;
import com.tj.app.diallauncher.base.common.ThreadUtil;
import com.tj.app.diallauncher.base.common.text.StringMap;
import com.tj.app.diallauncher.base.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpServer {

	private static final String TAG = "HttpServer";

	private static Logger logger = Base.logger;

	/** 最大支持的客户端数 **/
	private int MAX_CLIENT = 200;

	/** 服务 **/
	private ServerThread serverThread;
	private ServerHandler serverHandler;

	public HttpServer(ServerHandler handler) {
		this.serverHandler = handler;
	}

	/**
	 * 开始http服务
	 * @param port 端口
	 * @param handler
	 * @return
	 */
	public boolean start(int port, HttpRequestHandler handler) {
		// Returns true as soon as the thread is started, before the port is bound, so a bind
		// failure shows only in the log and in onStop; returns false while an earlier server
		// thread is still alive.
		boolean started = false;
		
		if(ThreadUtil.isAlive(serverThread)) {
			started = false;
		} else {
			serverThread = new ServerThread(this, port, serverHandler, handler);
			serverThread.start();
			
			started = true;
		}
		
		return started;
	}

	public boolean isWorking() {
		return ThreadUtil.isAlive(serverThread);
	}

	/**
	 * 停止服务 
	 */
	public void stop() {
		if(ThreadUtil.isAlive(serverThread)) {
			serverThread.quit();
		}
	}

	/**
	 * 取得服务的端口，如果没有启动返回-1
	 * @return
	 */
	public int getPort() {
		// Reports the requested port whenever the thread is alive, even before binding has
		// finished.
		if(!ThreadUtil.isAlive(serverThread)) 
			return -1;
		else
			return serverThread.port;
	}

	/**
	 * 服务监听线程
	 *
	 */
	private class ServerThread extends Thread {

		private boolean done;
		private List<ClientHandlerThread> list;
		private ServerSocket socket;

		private HttpServer server;
		private int port;
		private ServerHandler serverHandler;
		private HttpRequestHandler handler;

		public ServerThread(HttpServer server, int port, ServerHandler serverHandler, HttpRequestHandler handler) {
			this.list = new ArrayList<ClientHandlerThread>();
			this.server = server;
			this.port = port;
			this.serverHandler = serverHandler;
			this.handler = handler;
		}

		/**
		 * Closing the socket is what unblocks a pending accept, which does not respond to
		 * interrupt; the resulting exception sends run to its finally block.
		 */
		public void quit() {
			done = true;

			if(socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					logger.e(TAG, "", e);
				}
			}

			interrupt();
			logger.d(TAG, "trying to quit");
		}

		@Override
		public void run() {
			super.run();

			try {
				// If binding throws, onStart is skipped but the finally block still calls onStop.
				socket = new ServerSocket(port);
				socket.setReuseAddress(true);

				if(serverHandler != null) {
					serverHandler.onStart(server);
				}

				logger.d(TAG, "starting : %d", port);

				while(!done && !Thread.interrupted()) {
					Socket client = socket.accept();
					
					logger.d(TAG, "Accept:%s", client);

					// The count check and the add happen under the same list lock that finishing
					// clients take to remove themselves, so the list never holds more than
					// MAX_CLIENT entries.
					if(client != null) {
						// 创建一个线程处理请求
						synchronized (list) {
							// 如果超出支持客户端的最大数，直接返回错误
							if(list.size() >= MAX_CLIENT) {
								// 调用处理接口，通知发生错误，同时关闭连接
								try {
									handler.onError(client, 500);
								} catch (IOException e) {
									logger.e(TAG, "", e);
								}
								// The refused socket is closed even if onError throws.
								client.close();
							} else {
								ClientHandlerThread clientHandlerThread = new ClientHandlerThread(this, client, handler);
								list.add(clientHandlerThread);
								clientHandlerThread.start();
							}
						}
					}
				}
			} catch(Exception e) {
				logger.e(TAG, "", e);
			} finally {
				// 关闭所有相关线程
				synchronized (list) {
					// While this lock is held, clients that are exiting wait in
					// removeClientHandlerThread until every quit call has been made.
					for(ClientHandlerThread clientHandlerThread : list) {
						clientHandlerThread.quit();
					}
				}
				if(socket != null)
					try {
						socket.close();
					} catch (IOException e) {
						logger.e(TAG, "", e);
					}
				if(serverHandler != null) {
					serverHandler.onStop(server);
				}

				logger.d(TAG, "stopped");
			}
		}

		public void removeClientHandlerThread(ClientHandlerThread clientHandlerThread) {
			synchronized (list) {
				list.remove(clientHandlerThread);
			}
		}
	}

	/**
	 * 客户端的处理线程，在监听到有客户端连接时，创建此线程
	 *
	 */
	private class ClientHandlerThread extends Thread {
		private boolean done;
		private ServerThread serverThread;
		private Socket client;
		private HttpRequestHandler handler;

		public ClientHandlerThread(ServerThread serverThread, Socket client, HttpRequestHandler handler) {
			this.serverThread = serverThread;
			this.client = client;
			this.handler = handler;
		}

		public void quit() {
			done = true;
			if(client != null) {
				try {
					client.close();
				} catch (IOException e) {
					logger.e(TAG, "", e);
				}
			}
			interrupt();
		}

		@Override
		public void run() {
			try {
				InputStream in = client.getInputStream();

				HttpHeaderBuffer headerBuffer = new HttpHeaderBuffer();

				// 读取请求内容
				do {
					// Reads byte by byte so nothing past the blank line is consumed; any body
					// stays in the stream for the request handler.
					int c = in.read();
					if(c < 0) {
						break;
					}
					
					if(done || Thread.interrupted())
						break;
					
					// Each int from 0 to 255 becomes one char, so header bytes map to chars as
					// ISO-8859-1.
					headerBuffer.fillIfNeed((char)c);
				} while(!headerBuffer.isBufferComplete());

				// If the stream ended before a blank line, parsing throws and the request is only
				// logged; the empty bodies instantiate the abstract classes.
				HttpRequest request = new HttpRequest(client, headerBuffer.toString()) {};
				HttpResponse response = new HttpResponse(client) {};

				handler.onRequest(request, response);
				// Closing the socket's input stream also closes the socket, so onRequest must
				// finish writing before it returns.
				in.close();
			} catch(Exception e) {
				logger.e(TAG, "", e);
			} finally {
				if(client != null) {
					try {
						client.close();
					} catch (IOException e) {
						logger.e(TAG, "", e);
					}
				}

				// Frees this client's slot in the server's list whatever happened above.
				serverThread.removeClientHandlerThread(this);
			}
		}
	}
	
	public interface ServerHandler {
		public void onStart(HttpServer server);
		public void onStop(HttpServer server);
	}

	public interface HttpRequestHandler {
		public void onRequest(HttpRequest request, HttpResponse response) throws IOException;
		public void onError(Socket client, int error) throws IOException;
	}

	/**
	 * http请求对应类
	 *
	 */
	public static abstract class HttpRequest {
		private HttpHeader httpHeader;
		private Socket client;

		/**
		 * Parses the header text immediately, throwing HttpParseException if it is malformed.
		 */
		public HttpRequest(Socket socket, String httpHeader) throws HttpParseException {
			this.httpHeader = new HttpHeader();
			client = socket;
			this.httpHeader.parse(httpHeader);
		}

		public Map<String, String[]> getHeaderFileds() {
			return httpHeader.getFields();
		}

		public OutputStream getOutputStream() throws IOException {
			return client.getOutputStream();
		}

		public InputStream getInputStream() throws IOException {
			return client.getInputStream();
		}

		public String getMethod() {
			return httpHeader.getFirstPart();
		}

		public String getUri() {
			return httpHeader.getSecondPart();
		}

		public String getProtocol() {
			return httpHeader.getThirdPart();
		}

		public HttpHeader getHttpHeader() {
			return httpHeader;
		}
		
		public SocketAddress getRemoveSocketAddress() {
			return client.getRemoteSocketAddress();
		}
	}

	/**
	 * http响应对应类
	 *
	 */
	public static abstract class HttpResponse {
		private Socket client;

		public HttpResponse(Socket client) {
			this.client = client;
		}

		public OutputStream getOutputStream() throws IOException {
			return client.getOutputStream();
		}

		/**
		 * Writes the packet built by HttpUrl.generateResponsePacket in one call; the client thread
		 * closes the socket after onRequest returns.
		 */
		public void sendResponse(String protocol, int code, String reason, StringMap headerFields,
				byte[] body) throws IOException {
			OutputStream out = client.getOutputStream();
			out.write(HttpUrl.generateResponsePacket(protocol, code, reason, headerFields, body));
		}
	}
}
