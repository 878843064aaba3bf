/*
 * Tests UPnPBlackHole from the caller's side: discovery, description and SCPD parsing, SOAP
 * actions, event subscription, event delivery, M-SEARCH replies and logging. Peer is a local
 * HttpServer on port 8099. It serves FakeDevice's asset files for GET and answers every other
 * request with the next reply in its queue. So a test queues its replies, triggers a request, then
 * reads the recorded header with next(). Each test starts upnp in startUpnp and stops it, and the
 * peer, in stopUpnp. Recorder collects response statuses, with -1 for errors.
 */
package com.tj.app.diallauncher.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tj.app.diallauncher.AppTestBase;
import com.tj.app.diallauncher.base.common.http.HttpHeader;
import com.tj.app.diallauncher.base.common.http.HttpServer;
import com.tj.app.diallauncher.base.common.http.MultipleHttpClientManager;
import com.tj.app.diallauncher.base.common.io.IOUtil;
import com.tj.app.diallauncher.base.common.network.NetworkUtil;
import com.tj.app.diallauncher.base.common.text.StringMap;
import com.tj.app.diallauncher.base.common.text.StringUtil;
import com.tj.app.diallauncher.base.common.xml.Node;
import com.tj.app.diallauncher.ssdp.SSDPMsearchSender;
import com.tj.app.diallauncher.upnp.event.EventMessageReceiver;
import com.tj.app.diallauncher.upnp.logging.UPnPLogging;
import com.tj.app.diallauncher.upnp.test.FakeDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** What UPnPBlackHole offers its callers, against FakeDevice or a recording peer on this machine. */
public class UPnPLayerTest extends AppTestBase {
    /**
     * This service type shows up in SOAPACTION and as the u: namespace of the action envelope.
     */
    private static final String WAN_IP = "urn:schemas-upnp-org:service:WANIPConnection:1";
    private final UPnPBlackHole upnp = new UPnPBlackHole();
    /**
     * Filled by the device handler as devices are added, and read by the waitFor polls while that
     * happens.
     */
    private final List<UPnPDevice> added = new CopyOnWriteArrayList<>();
    /**
     * Every log entry the logging handler is told of, in the order it was told.
     */
    private final List<UPnPLogging.UPnPLog> told = new CopyOnWriteArrayList<>();
    private final Peer peer = new Peer();

    /**
     * Serves FakeDevice's asset files for GET; records every other request and answers it with the
     * next queued reply, "CODE REASON" and then "|Name: value" headers.
     */
    private static class Peer implements HttpServer.HttpRequestHandler, HttpServer.ServerHandler {
        final HttpServer server = new HttpServer(this);
        /**
         * Released by onStart, so discoverPeer sends its announcement only once the peer is
         * listening.
         */
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * Headers of the non-GET requests, in the order they arrived.
         */
        final BlockingQueue<HttpHeader> requests = new LinkedBlockingQueue<>();
        final List<String> bodies = new CopyOnWriteArrayList<>();
        /**
         * One reply is taken per non-GET request. If none is queued, remove throws and that
         * request gets no reply.
         */
        final ConcurrentLinkedQueue<String> replies = new ConcurrentLinkedQueue<>();

        public void onRequest(HttpServer.HttpRequest request, HttpServer.HttpResponse response) throws IOException {
            StringMap headers = new StringMap();
            if (request.getMethod().equals("GET")) {
                // The request URI is read as a path under the "device" asset folder, for example
                // device/etc/linuxigd/gatedesc.xml.
                InputStream in = RuntimeEnvironment.getApplication().getAssets().open("device" + request.getUri());
                byte[] file = IOUtil.dumpInputStream(in, -1).getBytes();
                headers.put("Content-Length", Integer.toString(file.length));
                response.sendResponse("HTTP/1.1", 200, "OK", headers, file);
                return;
            }
            int length = request.getHttpHeader().getContentLength();
            // Exactly Content-Length bytes are read, or none when the header is missing (-1), so a
            // body without a length is not waited for.
            bodies.add(new String(request.getInputStream().readNBytes(Math.max(length, 0))));
            // The body is stored before the header, so once next() returns, bodies already holds
            // that request's body.
            requests.add(request.getHttpHeader());
            // For "200 OK|SID: uuid:sub-1", part 0 gives status 200 and reason "OK", and the later
            // parts are headers, here SID: uuid:sub-1.
            String[] reply = replies.remove().split("\\|");
            for (int i = 1; i < reply.length; i++) {
                headers.put(reply[i].split(": ")[0], reply[i].split(": ")[1]);
            }
            // A zero length lets the client finish reading without waiting for the connection to
            // close.
            headers.put("Content-Length", "0");
            response.sendResponse("HTTP/1.1", Integer.parseInt(reply[0].substring(0, 3)), reply[0].substring(4), headers, null);
        }

        public void onError(Socket client, int error) {
        }

        public void onStart(HttpServer server) {
            started.countDown();
        }

        public void onStop(HttpServer server) {
        }

        /**
         * Gives null if no request arrives within 10 seconds.
         */
        HttpHeader next() throws InterruptedException {
            return requests.poll(10, TimeUnit.SECONDS);
        }
    }

    @Before
    public void startUpnp() throws Exception {
        // The handler is registered before start, so no device added after start can be missed.
        upnp.registerOnDeviceEventHandler(new UPnPBlackHole.OnDeviceEventHandler() {
            public void onDeviceAdded(UPnPDevice device) { added.add(device); }
            public void onDeviceRemoved(UPnPDevice device) { }
            public void onDeviceUpdated(UPnPDevice device) { }
        });
        upnp.getUpnpLogging().setLoggingEventHandler((logging, log) -> told.add(log));
        upnp.start();
        waitUntilListening(upnp);
    }

    @After
    public void stopUpnp() {
        upnp.stop();
        peer.server.stop();
    }

    /** Announces the peer with FakeDevice's description and waits for its embedded service's SCPD. */
    private UPnPService discoverPeer() throws Exception {
        // The port matches the LOCATION below, so the description fetch reaches this peer.
        peer.server.start(8099, peer);
        assertTrue(peer.started.await(5, TimeUnit.SECONDS));
        // The announcement sends upnp to the peer for the same gatedesc.xml that FakeDevice uses,
        // under a fixed USN.
        byte[] notify = ("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNT: upnp:rootdevice\r\nNTS: ssdp:alive\r\n"
                + "USN: uuid:75802409-bccb-40e7-8e6c-fa095ecce13e::upnp:rootdevice\r\nLOCATION: http://"
                + NetworkUtil.getIPAddress(true) + ":8099/etc/linuxigd/gatedesc.xml\r\n\r\n").getBytes();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(notify, notify.length, UPnPConstants.getBroadcastAddress()));
        }
        // The device is added after its description has been fetched and parsed.
        waitFor(() -> added.size() == 1);
        UPnPService service = serviceOf(added.get(0));
        // isAvailable turns true before the SCPD's actions are added; the last of them ends it.
        waitFor(() -> service.getActionCount() == 2);
        return service;
    }

    /**
     * The root device lists no services of its own, so the service is found in its embedded
     * device.
     */
    private static UPnPService serviceOf(UPnPDevice root) {
        List<UPnPService> services = new ArrayList<>();
        root.getServicesRecursive(services);
        return services.get(0);
    }

    /**
     * Keeps the status of each response in arrival order, with -1 for a failure, so a test can
     * match replies to calls.
     */
    private static class Recorder extends MultipleHttpClientManager.HttpResponseHandler<Object> {
        final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();

        Recorder() {
            super(null);
        }

        public void onResponse(SocketAddress target, HttpHeader header, String content) {
            statuses.add(header.getStatus());
        }

        public void onError(SocketAddress target, Throwable e) {
            statuses.add(-1);
        }

        int next() throws InterruptedException {
            return statuses.poll(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void everyServiceOfAnAddedDeviceGetsItsScpdParsed() throws Exception {
        FakeDevice fake = new FakeDevice(RuntimeEnvironment.getApplication(), "/etc/linuxigd/gatedesc.xml");
        try {
            fake.start();
            waitFor(() -> added.size() == 1);
            UPnPDevice root = added.get(0);
            // The root itself has no services: the WANIPConnection service sits in its one
            // embedded device.
            assertEquals(0, root.getServiceCount());
            UPnPService service = serviceOf(root);
            assertEquals(1, root.getEmbeddedDeviceCount());
            assertSame(root.getEmbeddedDevice(0), service.getDevice());
            // isAvailable turns true before the SCPD's actions are added; the last of them ends it.
            waitFor(() -> service.getActionCount() == 2);
            assertTrue(service.isAvailable());
            // The lower-case name still finds SetConnectionType, so action lookup ignores case.
            UPnPAction set = service.getAction("setconnectiontype");
            List<UPnPActionArgument> arguments = new ArrayList<>();
            // getArgumentList adds the arguments to the list and returns how many it added.
            assertEquals(1, set.getArgumentList(arguments));
            assertTrue(arguments.get(0).isIn());
            // The argument's related state variable is the very object the service holds, not a
            // copy.
            assertSame(service.getStateVariable("ConnectionType"), arguments.get(0).getStateVariable());
            arguments.clear();
            service.getAction("GetExternalIPAddress").getArgumentList(arguments);
            assertTrue(arguments.get(0).isOut());
            assertNull(service.getAction("NoSuchAction"));

            UPnPStateVariable type = service.getStateVariable("ConnectionType");
            UPnPStateVariable status = service.getStateVariable("ConnectionStatus");
            UPnPStateVariable address = service.getStateVariable("ExternalIPAddress");
            assertFalse(type.isSendEvents());
            assertTrue(status.isSendEvents());
            assertFalse(status.isMulticast());
            assertTrue(address.isMulticast());
            List<String> allowed = new ArrayList<>();
            // The allowed values come back in document order, and the return value is the count.
            assertEquals(2, status.getAllowedValues(allowed));
            assertEquals("[Connected, Disconnected]", allowed.toString());
            // The list still holds two entries, yet the result is 0, so the count is only of what
            // this call added.
            assertEquals(0, type.getAllowedValues(allowed));
        } finally {
            fake.stop();
        }
    }

    @Test
    public void invokeActionPostsTheEnvelopeAndHandsOnAnyResponse() throws Exception {
        UPnPService service = discoverPeer();
        Recorder recorder = new Recorder();
        // One reply for each of the two invocations, used in order.
        peer.replies.add("200 OK");
        peer.replies.add("500 Internal Server Error");
        // The map's order becomes the order of the argument elements in the envelope.
        upnp.invokeAction(service.getAction("SetConnectionType"), StringUtil.map("NewConnectionType", "IP_Routed", "Second", "2"), recorder);

        HttpHeader request = peer.next();
        // The action is posted to the service's control URL.
        assertEquals("POST /etc/linuxigd/gateconnSCPD.ctl HTTP/1.1", request.getFirstLine());
        // SOAPACTION is the quoted service type, "#", then the action name.
        assertEquals("\"" + WAN_IP + "#SetConnectionType\"", request.getValue("SOAPACTION"));
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:SetConnectionType xmlns:u=\"" + WAN_IP + "\">"
                + "<NewConnectionType>IP_Routed</NewConnectionType><Second>2</Second>"
                + "</u:SetConnectionType></s:Body></s:Envelope>", peer.bodies.get(0));
        assertEquals(200, recorder.next());

        // An empty argument map still posts, and the 500 reaches onResponse rather than onError.
        upnp.invokeAction(service.getAction("SetConnectionType"), new StringMap(), recorder);
        assertEquals(500, recorder.next());
    }

    @Test
    public void subscribeKeepsTheSidAndNotifiesReachTheListeners() throws Exception {
        UPnPService service = discoverPeer();
        List<EventMessageReceiver.EventMessage> events = new CopyOnWriteArrayList<>();
        upnp.registerEventingListener(events::add);
        // The SID header in this reply is what the service should keep.
        peer.replies.add("200 OK|SID: uuid:sub-1");
        upnp.subscribe(service, 1800, new Recorder());

        HttpHeader request = peer.next();
        assertEquals("SUBSCRIBE /etc/linuxigd/gateconnSCPD.evt HTTP/1.1", request.getFirstLine());
        assertEquals("upnp:event", request.getValue("NT"));
        // The duration goes out as "Second-" and the number of seconds, here 1800.
        assertEquals("Second-1800", request.getValue("TIMEOUT"));
        // The callback path is a device id followed by the URL-encoded service type. The event
        // receiver listens on port 8081.
        String path = "/75802409-bccb-40e7-8e6c-fa095ecce13f/urn%3Aschemas-upnp-org%3Aservice%3AWANIPConnection%3A1";
        assertEquals("<http://" + NetworkUtil.getIPAddress(true) + ":8081" + path + ">", request.getValue("CALLBACK"));
        // The SID is stored asynchronously, after the response has been handled.
        waitFor(() -> "uuid:sub-1".equals(service.getSid()));

        // Two 8-byte chunks, "<e:prope" and "rtyset/>", join into "<e:propertyset/>".
        String chunked = "TRANSFER-ENCODING: chunked\r\n\r\n8\r\n<e:prope\r\n8\r\nrtyset/>\r\n0\r\n\r\n";
        assertEquals("HTTP/1.1 200 OK", sendNotify(path, chunked));
        waitFor(() -> !events.isEmpty());
        // The path in the NOTIFY decides which service the event belongs to.
        assertSame(service, events.get(0).service);
        assertEquals("<e:propertyset/>", events.get(0).content);

        // Content-Length counts bytes: the listener is told while the sender keeps the connection.
        try (Socket open = notify(path, "CONTENT-LENGTH: 12\r\n\r\n<e>caf\u00e9</e>")) {
            waitFor(() -> events.size() == 2);
            assertEquals("<e>caf\u00e9</e>", events.get(1).content);
        }

        // Chunk sizes count bytes too: 5-byte chunks, one split inside the three bytes of U+65E5.
        byte[] text = "<e>caf\u00e9 \u65e5\u672c</e>".getBytes(StandardCharsets.UTF_8);
        try (Socket open = notify(path, "TRANSFER-ENCODING: chunked\r\n\r\n")) {
            for (int at = 0; at < text.length; at += 5) {
                // The last chunk is the 4 bytes of "</e>", since 19 - 15 = 4.
                int size = Math.min(5, text.length - at);
                open.getOutputStream().write((Integer.toHexString(size) + "\r\n").getBytes());
                open.getOutputStream().write(text, at, size);
                open.getOutputStream().write("\r\n".getBytes());
            }
            open.getOutputStream().write("0\r\n\r\n".getBytes());
            // Shutting down output marks the end of the request while the socket stays open for
            // reading.
            open.shutdownOutput();
            waitFor(() -> events.size() == 3);
            assertEquals("<e>caf\u00e9 \u65e5\u672c</e>", events.get(2).content);
        }

        // An unknown path is answered only after it was turned away.
        assertTrue(sendNotify("/unknown/path", chunked).startsWith("HTTP/1.1 4"));
        // The turned-away NOTIFY added no event, so the count stays at 3.
        assertEquals(3, events.size());
    }

    /** Sends a NOTIFY to the event receiver, once it listens; the socket stays open. */
    private static Socket notify(String path, String headersAndBody) throws Exception {
        // A one-element array lets the lambda hand the connected socket back out.
        Socket[] socket = new Socket[1];
        waitFor(() -> {
            try {
                socket[0] = new Socket(NetworkUtil.getIPAddress(true), 8081);
                return true;
            } catch (ConnectException notYet) {
                return false;
            }
        });
        // Only the request line and the event headers are written here. The caller adds the
        // framing headers and the body.
        socket[0].getOutputStream().write(("NOTIFY " + path + " HTTP/1.1\r\nNT: upnp:event\r\nNTS: upnp:propchange\r\n"
                + "SID: uuid:sub-1\r\n" + headersAndBody).getBytes(StandardCharsets.UTF_8));
        return socket[0];
    }

    /** Sends a whole NOTIFY; returns the status line. */
    private static String sendNotify(String path, String headersAndBody) throws Exception {
        try (Socket socket = notify(path, headersAndBody)) {
            // Ending output completes the request, so the receiver replies and closes, and the
            // read below can return.
            socket.shutdownOutput();
            String response = IOUtil.dumpInputStream(socket.getInputStream(), -1);
            // Keeps only the status line, up to the first CRLF.
            return response.substring(0, response.indexOf("\r\n"));
        }
    }

    /** How many SUBSCRIBE requests have gone out: each is logged as it is sent. */
    private int subscribesSent() {
        int sent = 0;
        for (UPnPLogging.UPnPLog log : told) {
            // The count comes from the log entries told to the handler, not from the peer, so it
            // includes SUBSCRIBEs the peer never answered.
            sent += "Subscribe".equals(log.getDescription()) ? 1 : 0;
        }
        return sent;
    }

    /** Subscribes until one SUBSCRIBE goes out: a callback still assigned refuses the others. */
    private void subscribeOnce(UPnPService service, Recorder recorder) throws Exception {
        int sent = subscribesSent();
        waitFor(() -> {
            // Each attempt may be refused without sending anything. waitFor keeps calling until
            // the log shows a new SUBSCRIBE.
            upnp.subscribe(service, 300, recorder);
            return subscribesSent() > sent;
        });
    }

    @Test
    public void noEventUrlSendsNothingAndARefusedOrSidlessSubscribeDropsTheCallback() throws Exception {
        UPnPService service = discoverPeer();
        // Removing the eventSubURL text leaves the service with no event URL, so subscribe sends
        // nothing. The URL is put back afterwards.
        Node eventSubUrl = service.getServiceNode().findNodeByTagName("eventSubURL", true, 1);
        String url = eventSubUrl.getFirstContent();
        eventSubUrl.clearChildren();
        upnp.subscribe(service, 300, null);
        assertEquals(0, subscribesSent());
        eventSubUrl.addChild(url);

        // A refusal, then a 200 without a SID, then a 200 with one. The first two each drop the
        // callback, which lets the next SUBSCRIBE go out.
        peer.replies.add("412 Precondition Failed");
        peer.replies.add("200 OK");
        peer.replies.add("200 OK|SID: uuid:sub-2");
        for (int i = 0; i < 3; i++) {
            subscribeOnce(service, null);
            assertEquals("SUBSCRIBE /etc/linuxigd/gateconnSCPD.evt HTTP/1.1", peer.next().getFirstLine());
        }
        waitFor(() -> "uuid:sub-2".equals(service.getSid()));

        // Now subscribed: another subscribe sends nothing.
        upnp.subscribe(service, 300, null);
        assertEquals(3, subscribesSent());
        peer.replies.add("200 OK");
        // A renewal sends the stored SID and the new timeout but no NT or CALLBACK.
        upnp.renewSubscribtion(service, 600, new Recorder());
        HttpHeader renew = peer.next();
        assertEquals("uuid:sub-2", renew.getValue("SID"));
        assertEquals("Second-600", renew.getValue("TIMEOUT"));
        assertNull(renew.getValue("NT"));
        assertNull(renew.getValue("CALLBACK"));
    }

    @Test
    public void unsubscribeClearsSidAndCallbackOnlyOn200AndAFailedSubscribeDropsItsCallback() throws Exception {
        UPnPService service = discoverPeer();
        peer.replies.add("200 OK|SID: uuid:sub-3");
        upnp.subscribe(service, 300, null);
        peer.next();
        waitFor(() -> service.getSid() != null);

        // A non-200 answer to UNSUBSCRIBE leaves the SID in place.
        peer.replies.add("412 Precondition Failed");
        Recorder recorder = new Recorder();
        upnp.unsubscribe(service, recorder);
        HttpHeader request = peer.next();
        assertEquals("UNSUBSCRIBE /etc/linuxigd/gateconnSCPD.evt HTTP/1.1", request.getFirstLine());
        assertEquals("uuid:sub-3", request.getValue("SID"));
        assertEquals(412, recorder.next());
        assertEquals("uuid:sub-3", service.getSid());

        peer.replies.add("200 OK");
        upnp.unsubscribe(service, recorder);
        peer.next();
        assertEquals(200, recorder.next());
        // Only the 200 clears the SID, and it does so asynchronously.
        waitFor(() -> service.getSid() == null);

        // The callback is gone too: subscribing again is allowed. The device can't be reached
        // now: the caller is told, and that failure drops the callback again.
        peer.server.stop();
        subscribeOnce(service, recorder);
        assertEquals(-1, recorder.next());
        subscribeOnce(service, null);
    }

    @Test
    public void aSearchOverTheChannelHandsOnEveryReply() throws Exception {
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        // A loopback socket plays the device and answers the search directly.
        try (DatagramSocket device = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The search goes to the device socket's address, and the listener hands on each
            // reply's USN.
            SSDPMsearchSender sender = new SSDPMsearchSender("M-SEARCH * HTTP/1.1\r\nST: ssdp:all\r\n\r\n", 10000,
                    device.getLocalSocketAddress(), packet -> heard.add(packet.httpHeader.getValue("USN")));
            // dgramWay runs on its own thread until quit, so the test can answer from this thread.
            Thread search = new Thread(sender::dgramWay);
            search.start();
            DatagramPacket request = new DatagramPacket(new byte[1024], 1024);
            device.receive(request);
            for (String usn : new String[] {"uuid:a", "uuid:b"}) {
                byte[] reply = ("HTTP/1.1 200 OK\r\nST: upnp:rootdevice\r\nUSN: " + usn + "\r\n\r\n").getBytes();
                // The replies go to the address the M-SEARCH came from.
                device.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            }
            assertEquals("uuid:a", heard.poll(10, TimeUnit.SECONDS));
            assertEquals("uuid:b", heard.poll(10, TimeUnit.SECONDS));
            // quit ends dgramWay so that join returns.
            sender.quit();
            search.join();
        }
    }

    @Test
    public void trafficIsLoggedWithItsLevelAndTheHandlerIsTold() throws Exception {
        UPnPService service = discoverPeer();
        // The 412 makes the subscribe fail, which leads to an error entry under Eventing.
        peer.replies.add("412 Precondition Failed");
        upnp.subscribe(service, 300, null);
        // The refusal is logged after the response is handed on.
        waitFor(() -> told.stream().anyMatch(log -> log.getLevel() == UPnPLogging.LOG_LEVEL_ERROR && "Eventing".equals(log.getSubTag())));

        List<UPnPLogging.UPnPLog> logs = new ArrayList<>();
        upnp.getUpnpLog(logs);
        // getUpnpLog returns the same entries, in the same order, as the handler was told.
        assertEquals(told, logs);
        List<String> seen = new ArrayList<>();
        for (UPnPLogging.UPnPLog log : logs) {
            seen.add(log.getLevel() + " " + log.getTag() + " " + log.getSubTag());
        }
        // The refused subscribe is the only level 0 entry expected. Announcement, description,
        // SCPD and eventing traffic are expected at level 3.
        assertTrue(seen.toString(), seen.containsAll(java.util.Arrays.asList(
                "3 SSDP Notify", "3 UPnP Description", "3 UPnP SCPD", "3 UPnP Eventing", "0 UPnP Eventing")));
    }

    @Test
    public void logDropsTheOldestEntryAtItsMaximum() {
        // Keeps at most two entries.
        UPnPLogging logging = new UPnPLogging(2);
        List<String> told = new ArrayList<>();
        logging.setLoggingEventHandler((l, log) -> told.add(log.getMessage()));
        logging.logd(null, "t", "s", "one", null);
        logging.loge(null, "t", "s", "two", null);
        logging.logi(null, "t", "s", "three", null);
        List<UPnPLogging.UPnPLog> logs = new ArrayList<>();
        logging.getLogs(logs);
        // At the maximum, adding "three" dropped "one", the oldest.
        assertEquals(2, logs.size());
        assertEquals("two", logs.get(0).getMessage());
        assertEquals(UPnPLogging.LOG_LEVEL_ERROR, logs.get(0).getLevel());
        // The handler is told of every entry, the dropped one included.
        assertEquals("[one, two, three]", told.toString());
    }
}
