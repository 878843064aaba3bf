/*
 * Runs raw HTTP exchanges over plain sockets and caps how many run at once. request puts a target,
 * packet bytes and a callback on a queue. The worker started by startWork hands each queued
 * request to a new RequestThread whenever a slot token is free. Each RequestThread sends the
 * packet, reads the header and body one byte at a time, decodes the body and reports to its
 * handler, then gives its slot back and unregisters itself. The threads list is shared by the
 * worker, the request threads and release, and each of them locks it before use.
 */
package com.tj.app.diallauncher.base.common.http;

import com.tj.app.diallauncher.base.Base;
import com.tj.app.diallauncher.base.common.ThreadUtil;
import com.tj.app.diallauncher.base.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queues raw HTTP requests and sends each one on its own thread, at most maxConcurrentConnection at
 * a time. A single worker thread polls the queue. Results go to HttpResponseHandler callbacks,
 * which run on the request thread.
 */
public class MultipleHttpClientManager {

    private final static String TAG = "MultipleHttpClientManager";

    private static Logger logger = Base.logger;

    private WorkerThread workerThread;
    /**
     * Pending requests in arrival order; only the worker removes them.
     */
    private LinkedBlockingQueue<RequestHandler> waitingRequestQueue = new LinkedBlockingQueue<RequestHandler>();
    /**
     * Slot tokens: the size of this queue is the number of free connection slots. A finished
     * thread gives back its own request object as the token, which keeps the count the same.
     */
    private LinkedBlockingQueue<RequestHandler> freeRequestQueue = new LinkedBlockingQueue<RequestHandler>();
    /**
     * Running request threads, kept so that release can quit them.
     */
    private List<RequestThread> threads = new ArrayList<RequestThread>();

    /**
     * Milliseconds, as Socket expects. The values are copied into each RequestThread when it is
     * created, so the setters affect only requests started later.
     */
    private int connectionTimeout;
    private int soTimeout;

    /**
     * One token per allowed connection; with 0 no request ever starts.
     */
    public MultipleHttpClientManager(int maxConcurrentConnection, int connectionTimeout, int soTimeout) {
        for (int i=0; i<maxConcurrentConnection; i++) {
            freeRequestQueue.add(new RequestHandler());
        }
        this.connectionTimeout = connectionTimeout;
        this.soTimeout = soTimeout;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getSoTimeout() {
        return soTimeout;
    }

    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    /**
     * Only queues the request, and nothing is sent until the worker runs. The size returned is
     * read just after the add, so other threads may already have changed it.
     */
    public int request(SocketAddress target, byte[] packet, HttpResponseHandler<?> responseHandler) {
        RequestHandler requestHandler = new RequestHandler(target, packet, responseHandler);
        waitingRequestQueue.add(requestHandler);
        return waitingRequestQueue.size();
    }

    /**
     * Drops only requests not yet started; running threads carry on and still call their handlers.
     */
    public void clearRequest() {
        waitingRequestQueue.clear();
    }

    /**
     * A new worker is made only when none is alive, so this also restarts a worker after stopWork.
     */
    public void startWork() {
        if (! ThreadUtil.isAlive(workerThread)) {
            workerThread = new WorkerThread();
            workerThread.start();
        }
    }

    /**
     * The interrupt wakes the worker from its 10 ms sleep, and run then ends through the
     * InterruptedException path.
     */
    public void stopWork() {
        if (ThreadUtil.isAlive(workerThread)) {
            workerThread.quit();
        }
    }

    public boolean isWorking() {
        return ThreadUtil.isAlive(workerThread);
    }

    public void addRequestThread(RequestThread rt) {
        synchronized (threads) {
            threads.add(rt);
        }
    }

    public void removeRequestThread(RequestThread rt) {
        synchronized (threads) {
            threads.remove(rt);
        }
    }

    /**
     * Stops the worker first so that no new threads start, then quits each registered thread.
     * Because the lock is held during the loop, threads that finish meanwhile wait in
     * removeRequestThread until it ends.
     */
    public void release() {
        stopWork();
        synchronized (threads) {
            for (RequestThread rt : threads) {
                rt.quit();
            }
        }
    }

    private class RequestHandler {
        public SocketAddress target;
        public byte[] packet;
        public HttpResponseHandler<?> responseHandler;
        public RequestHandler() {
        }
        public RequestHandler(SocketAddress target, byte[] packet, HttpResponseHandler<?> responseHandler) {
            this.target = target;
            this.packet = packet;
            this.responseHandler = responseHandler;
        }
    }

    /**
     * Callback base that carries a context object of type T chosen by the caller; subclasses
     * supply onResponse and onError.
     */
    public static abstract class HttpResponseHandler<T> {
        private HttpResponseHandler<?> nestedHandler;
        private T context;
        public HttpResponseHandler(T context) {
            this.context = context;
        }
        public T getContext() {
            return context;
        }
        /**
         * The nested handler is called only when a subclass calls callNestedHandler, or
         * callNestedErrorHandler for an error.
         */
        public void wrap(HttpResponseHandler<?> nestedHandler) {
            this.nestedHandler = nestedHandler;
        }
        public void callNestedHandler(SocketAddress target, HttpHeader header, String content) {
            if (nestedHandler != null) {
                nestedHandler.onResponse(target, header, content);
            }
        }
        public void callNestedErrorHandler(SocketAddress target, Throwable e) {
            if (nestedHandler != null) {
                nestedHandler.onError(target, e);
            }
        }
        public abstract void onResponse(SocketAddress target, HttpHeader header, String content);
        public abstract void onError(SocketAddress target, Throwable e);
    }

    private class WorkerThread extends Thread {
        private boolean done;
        public WorkerThread() {
        }
        /**
         * The flag ends the loop at its next check, and the interrupt cuts the sleep short.
         */
        public void quit() {
            done = true;
            interrupt();
        }
        @Override
        public void run() {
            try {
                RequestHandler requestHandler;
                while (! done && ! Thread.interrupted()) {
                    // A request is taken only with a free connection slot, which its thread gives
                    // back when it ends.
                    if (waitingRequestQueue.size() > 0 && freeRequestQueue.poll() != null) {
                        requestHandler = waitingRequestQueue.remove();
                    } else {
                        requestHandler = null;
                    }
                    if (requestHandler != null) {
                        RequestThread rt = new RequestThread(requestHandler, connectionTimeout, soTimeout);
                        // Registered before start, so the removeRequestThread call in the thread's
                        // finally block always comes after this add.
                        addRequestThread(rt);
                        rt.start();
                    } else {
                        // Nothing can start, so the worker waits 10 ms instead of blocking on
                        // either queue; a new request and a freed slot are both seen on the next
                        // pass.
                        Thread.sleep(10);
                    }
                }
            } catch (InterruptedException e) {
                logger.e(TAG, "", e);
            }
        }
    }

    private class RequestThread extends Thread {
        private boolean done;
        private Socket socket;
        private RequestHandler handler;
        private int connectionTimeout;
        private int soTimeout;
        public RequestThread(RequestHandler handler, int connectionTimeout, int soTimeout) {
            this.handler = handler;
            this.connectionTimeout = connectionTimeout;
            this.soTimeout = soTimeout;
        }
        /**
         * Closing the socket ends a thread blocked in connect or read: the call throws, so the
         * handler still gets onError.
         */
        public void quit() {
            done = true;
            interrupt();
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        @Override
        public void run() {
            try {
                socket = new Socket();
                // soTimeout limits each single read, so a silent peer raises
                // SocketTimeoutException into the outer catch.
                socket.setSoTimeout(soTimeout);
                socket.connect(handler.target, connectionTimeout);
                OutputStream os = socket.getOutputStream();
                InputStream is = socket.getInputStream();
                os.write(handler.packet);
                HttpHeader header = new HttpHeader();
                HttpHeaderBuffer headerBuffer = new HttpHeaderBuffer();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                String content;
                int data;
                char chr;
                int contentLength;
                // The loop ends at end of stream, at a complete header whose content length is 0,
                // when the body reaches the content length, or on quit.
                while (! done && ! Thread.interrupted()) {
                    data = is.read();
                    if (data < 0) {
                        break;
                    }
                    chr = (char) data;
                    // While fillIfNeed accepts characters they go to the header buffer; once it
                    // returns false, the byte is written to the body.
                    if (headerBuffer.fillIfNeed(chr)) {
                        if (headerBuffer.isBufferComplete()) {
                            // The parsed flag stops the header from being parsed twice.
                            if (! header.isParsed()) {
                                header.parse(headerBuffer.toString());
                            }
                            contentLength = header.getContentLength();
                            // No body follows, so the exchange ends without waiting for the peer
                            // to close.
                            if (contentLength == 0) {
                                break;
                            }
                        }
                    } else {
                        baos.write(data);
                        // Parses the header on the first body byte if it was not parsed when the
                        // buffer completed.
                        if (! header.isParsed()) {
                            header.parse(headerBuffer.toString());
                        }
                        contentLength = header.getContentLength();
                        // When the length is not positive, the body is read until the stream ends.
                        if (contentLength > 0) {
                            if (baos.size() >= contentLength) {
                                break;
                            }
                        }
                    }
                }
                try {
                	// ISO-8859-1 maps each byte to exactly one char, so the body bytes reach the
                	// decoder unchanged, together with the chunked flag from the header.
                	content = HttpDecoder.decodeBody(new String(baos.toByteArray(), "ISO-8859-1"),
                			header.isChunked());
                	handler.responseHandler.onResponse(
                			socket.getRemoteSocketAddress()
                			, new HttpHeader(header)
                			, content
                			);
                } catch (HttpParseException e) {
                    logger.e(TAG, "", e);
                	// Rethrown after logging so that the outer catch also calls onError.
                	throw e;
                }
            } catch (Exception e) {
                logger.e(TAG, String.format("target:{%s}/packet:{%s}", handler.target, new String(handler.packet)), e);
                // Any other failure also comes here, including a timeout, a socket closed by quit,
                // or an exception thrown from onResponse.
                handler.responseHandler.onError(socket.getRemoteSocketAddress(), e);
            } finally {
                // Runs on every outcome, so a thread that ends always gives back its slot,
                // unregisters itself and closes its socket.
                freeRequestQueue.add(handler);
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        logger.e(TAG, "", e);
                    }
                }
                removeRequestThread(this);
            }
        }
    }

}
