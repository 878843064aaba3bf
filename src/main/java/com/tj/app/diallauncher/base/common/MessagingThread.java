/*
 * Worker thread that polls a queue of Msg objects and passes each one, in order, to every
 * registered MessageHandler on this thread. Callers enqueue with sendRequest from any thread. The
 * run loop checks the queue, sleeping 10 ms when it is empty, and dispatches while holding the
 * handler list lock, so register and unregister wait until a dispatch ends. quit stops the loop by
 * setting done and interrupting any sleep.
 */
package com.tj.app.diallauncher.base.common;

import com.tj.app.diallauncher.base.Base;
import com.tj.app.diallauncher.base.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class MessagingThread extends Thread {

	private static final String TAG = "MessagingThread";

	private static Logger logger = Base.logger;

	private boolean done;

	private LinkedBlockingQueue<Msg> messageQueue = new LinkedBlockingQueue<Msg>();
	private LinkedBlockingQueue<Msg> messageCacheQueue = new LinkedBlockingQueue<Msg>();

	private List<MessageHandler> handlers = new ArrayList<MessageHandler>();


	public MessagingThread() {
	}

	public MessagingThread(MessageHandler handler) {
		registerMessgeHandler(handler);
	}

	/**
	 * The interrupt wakes a sleeping loop; the resulting InterruptedException ends run through its
	 * catch and is logged.
	 */
	public void quit() {
		done = true;
		interrupt();
	}

	public void sendRequest(Msg msg) {
		messageQueue.add(msg);
	}

	public void sendEmptyRequest(int type) {
		sendRequest(obtainMessage(type, 0, 0));
	}

	public Msg obtainMessage(int type, int arg1, int arg2) {
		return obtainMessage(type, arg1, arg2, null);
	}

	public Msg obtainMessage(int type, int arg1, int arg2, Object obj) {
		Msg msg = null;

		synchronized (messageCacheQueue) {
			if(messageCacheQueue.size() > 0) {
				msg = messageCacheQueue.remove();
				msg.what = type;
			} else {
				msg = new Msg(type, arg1, arg2, obj);
			}
		}

		return msg;
	}

	public void registerMessgeHandler(MessageHandler handler) {
		synchronized (handlers) {
			handlers.add(handler);
		}
	}
	
	public void unregisterMessageHandler(MessageHandler handler) {
		synchronized (handlers) {
			handlers.remove(handler);
		}
	}
	

	@Override
	public void run() {
		try {
			while(!Thread.interrupted() && !done) {
				Msg msg = null;

				// fetch a message from queue if any
				if(messageQueue.size() > 0) {
					msg = messageQueue.remove();
				}

				if(msg != null) {
					// Every handler receives the same Msg object, so changes one handler makes to
					// it are seen by the handlers after it.
					synchronized (handlers) {
						// handle message
						Iterator<MessageHandler> iter = handlers.iterator();
						while(iter.hasNext()) {
							MessageHandler handler = iter.next();
							handler.handleMessage(msg);
						}
					}
				} else {
					Thread.sleep(10);
				}
			}
		} catch(Exception e) {
			// Any exception thrown by a handler, not only an interruption, ends the thread after
			// it is logged.
			logger.e(TAG, "", e);
		}
	}

	public static class Msg {
		public int what;
		public int arg1;
		public int arg2;
		public Object obj;
		/**
		 * Free-form string map, created empty for each newly built Msg.
		 */
		public Map<String, String> properties;

		public Msg(int type, int arg1, int arg2, Object obj) {
			this.properties = new HashMap<String, String>();
			this.what = type;
			this.arg1 = arg1;
			this.arg2 = arg2;
			this.obj = obj;
		}

		public Msg(int type) {
			this(type, 0, 0, null);
		}
	}

	/**
	 * 接收到消息的通知接口
	 *
	 */
	public interface MessageHandler {
		/**
		 * 消息处理
		 * @param msg
		 */
		public void handleMessage(Msg msg);
	}
}
