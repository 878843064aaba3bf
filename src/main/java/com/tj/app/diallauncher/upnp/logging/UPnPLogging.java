/*
 * Keeps a bounded, in-memory history of UPnP log entries and reports each new entry to one
 * handler. Each log call, made directly or through the four level shortcuts, stamps an entry with
 * the uptime clock. If the cap is reached it drops the oldest entry, then appends the new one and
 * calls the handler, all while holding the queue's lock. getLogs copies a snapshot into a caller's
 * list and clearLogs empties the history, and both take the same lock as log.
 */
package com.tj.app.diallauncher.upnp.logging;

import android.os.SystemClock;

import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class UPnPLogging {
	
	/**
	 * A lower number means a more severe level; the level is stored on each entry, but this class
	 * does no filtering by level.
	 */
	public static final int LOG_LEVEL_ERROR = 0;
	public static final int LOG_LEVEL_WARNING = 1;
	public static final int LOG_LEVEL_INFO = 2;
	public static final int LOG_LEVEL_DEBUG = 3;

	/**
	 * One log entry, with a reference back to the UPnPLogging instance that created it.
	 */
	public static class UPnPLog {
		private long timestamp;
		private SocketAddress from;
		private int level = LOG_LEVEL_DEBUG;
		private String tag;
		private String subTag;
		private String message;
		private String description;
		private UPnPLogging logging;
		
		public UPnPLog(UPnPLogging logging, int level, long timestamp, SocketAddress from,
				String tag, String subTag, String message, String description) {
			this.logging = logging;
			this.level = level;
			
			this.timestamp = timestamp;
			this.tag = tag;
			this.subTag = subTag;
			this.from = from;
			this.message = message;
			this.description = description;
		}
		
		/**
		 * Stamps the entry with the current uptime at creation.
		 */
		public UPnPLog(UPnPLogging logging, int level, SocketAddress from, 
				String tag, String subTag, String message, String description) {
			this(logging, level, SystemClock.uptimeMillis(), from, tag, subTag, message, description);
		}

		public String getTag() {
			return tag;
		}

		public void setTag(String tag) {
			this.tag = tag;
		}

		public String getSubTag() {
			return this.subTag;
		}
		
		public void setSubTag(String subTag) {
			this.subTag = subTag;
		}
		
		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public long getTimestamp() {
			return timestamp;
		}

		/**
		 * Same subtraction as EventMessage: a timestamp of 9000 with a base of 4000 gives 5000.
		 */
		public long getTimestamp(long sinceAppStart) {
			return timestamp - sinceAppStart;
		}
		
		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}

		public SocketAddress getFrom() {
			return from;
		}

		public void setFrom(SocketAddress from) {
			this.from = from;
		}

		public UPnPLogging getLogging() {
			return logging;
		}

		public void setLogging(UPnPLogging logging) {
			this.logging = logging;
		}

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}
		
		@Override
		public String toString() {
			// CR and LF are replaced with spaces so each entry prints on one line; message must be
			// non-null or replaceAll throws NullPointerException.
			return String.format("UPnPLog[%d : %s - %s]", timestamp, from, message.replaceAll("[\r\n]", " "));
		}
	}
	
	public static interface UPnPLogEventHandler {
		public void updated(UPnPLogging logging, UPnPLog log);
	}
	
	/**
	 * Maximum number of entries kept; zero or a negative value means no limit.
	 */
	private int max;
	private LinkedBlockingQueue<UPnPLog> queue;
	private UPnPLogEventHandler loggingEventHandler;
	
	public UPnPLogging(int max) {
		queue = new LinkedBlockingQueue<UPnPLog>();
		this.max = max;
	}
	
	public void loge(SocketAddress from, String tag, String subTag, String message, String description) {
		log(LOG_LEVEL_ERROR, from, tag, subTag, message, description);
	}
	
	public void logw(SocketAddress from, String tag, String subTag, String message, String description) {
		log(LOG_LEVEL_WARNING, from, tag, subTag, message, description);
	}
	
	public void logi(SocketAddress from, String tag, String subTag, String message, String description) {
		log(LOG_LEVEL_INFO, from, tag, subTag, message, description);
	}
	
	public void logd(SocketAddress from, String tag, String subTag, String message, String description) {
		log(LOG_LEVEL_DEBUG, from, tag, subTag, message, description);
	}
	
	/**
	 * For example, with max 3 and three entries queued, the oldest is removed and the new one is
	 * appended, so the size stays 3. The handler is called under the lock, so calls reach it in
	 * queue order, and other threads calling log wait until it returns.
	 */
	public void log(int level, SocketAddress from, String tag, String subTag, String message, String description) {
		synchronized (queue) {
			if (max > 0 && queue.size() >= max) {
				queue.remove();
			}
			
			UPnPLog log = new UPnPLog(this, level, from, tag, subTag, message, description);
			
			queue.add(log);
			
			if (this.loggingEventHandler != null) {
				this.loggingEventHandler.updated(this, log);
			}
		}
	}
	
	/**
	 * Appends oldest-first to the given list without clearing it first.
	 */
	public void getLogs(List<UPnPLog> list) {
		synchronized (queue) {
			list.addAll(queue);
		}
	}
	
	public void clearLogs() {
		synchronized(queue) {
			queue.clear();
		}
	}

	public UPnPLogEventHandler getLoggingEventHandler() {
		return loggingEventHandler;
	}

	public void setLoggingEventHandler(UPnPLogEventHandler loggingEventHandler) {
		this.loggingEventHandler = loggingEventHandler;
	}
}
