/*
 * Tests the base building blocks by what they do: XML parsing and writing, URL, header and
 * chunked-body parsing, the multi-connection HTTP client, the HTTP server's client limit, UUID and
 * time formatting, and the activity wrapper's toasts and dialogs. The client tests share one
 * pattern. serveOnce starts a thread that answers a single request on a free local port. get
 * queues a GET through a MultipleHttpClientManager whose handler puts "status body" or "error"
 * into a blocking queue. fetch polls that queue and checks how long the answer took.
 */
package com.tj.app.diallauncher.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.tj.app.diallauncher.base.common.ActivityWrapper;
import com.tj.app.diallauncher.base.common.http.HttpDecoder;
import com.tj.app.diallauncher.base.common.http.HttpHeader;
import com.tj.app.diallauncher.base.common.http.HttpParseException;
import com.tj.app.diallauncher.base.common.http.HttpServer;
import com.tj.app.diallauncher.base.common.http.HttpUrl;
import com.tj.app.diallauncher.base.common.http.MultipleHttpClientManager;
import com.tj.app.diallauncher.base.common.io.IOUtil;
import com.tj.app.diallauncher.base.common.text.StringUtil;
import com.tj.app.diallauncher.base.common.xml.Node;
import com.tj.app.diallauncher.base.common.xml.XmlDocument;
import com.tj.app.diallauncher.base.dialog.AlertDialogFragment;
import com.tj.app.diallauncher.text.TimeStringer;
import com.tj.app.diallauncher.text.XmlDocumentStringer;
import com.tj.app.diallauncher.uuid.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric supplies Looper, Toast and the fragment classes, so the Android-facing tests run in
 * a plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class BuildingBlocksTest {

    @Test
    public void xmlParseKeepsTheDeclarationAndSearchesByNamespaceAndDepth() throws Exception {
        // The input packs the parser's edge cases into one document: a declaration, prefixed tags,
        // a single-quoted attribute that holds a space, a self-closing tag and an attribute with
        // no value.
        XmlDocument xml = new XmlDocument("<?xml version=\"1.0\"?>\n<s:Envelope xmlns:s=\"urn:s\">"
                + "<s:Body><u:Act xmlns:u='urn:u 1'><a>1</a><empty/><b flag>2</b></u:Act></s:Body></s:Envelope>\n");
        Node root = xml.getRootNode();
        // Text outside the root is dropped.
        assertEquals("1", xml.findNodeByTagName("a", false).getFirstContent());
        // The declaration is not an element: the root is the first tag after it.
        assertEquals("s:Envelope", root.getFullTagName());
        // An unprefixed name matches a prefixed tag, and getNamespacePart gives back the prefix it
        // skipped.
        assertEquals("s", xml.findNodeByTagName("Body", false).getNamespacePart());
        assertEquals("s:Body", xml.findNodeByTagName("s:Body", false).getFullTagName());
        // A different prefix does not match, and with false the match is case-sensitive, so "body"
        // finds nothing.
        assertNull(xml.findNodeByTagName("x:Body", false));
        assertNull(xml.findNodeByTagName("body", false));
        // With true, lower-case "act" finds u:Act, and getAttribute("u") reads the value of
        // xmlns:u.
        assertEquals("urn:u 1", xml.findNodeByTagName("act", true).getAttribute("u"));

        // a is three levels below the root.
        assertNull(xml.findNodeByTagName("a", false, 2));
        // A depth of 3 reaches a, so the depth counts levels below the root: Body is 1, Act is 2,
        // a is 3.
        assertEquals("a", xml.findNodeByTagName("a", false, 3).getFullTagName());
        // Act's three children are a, empty and b, so the self-closing tag did not swallow b.
        assertEquals(3, xml.findNodesByTagName("Act", false).get(0).getChildrenCount());
        // A self-closing tag closes itself: b is its sibling, not its child.
        Node empty = xml.findNodeByTagName("empty", false);
        assertEquals(0, empty.getChildrenCount());
        // getProperty returns the text of the named child, here b's "2".
        assertEquals("2", root.findNodeByTagName("Act", false).getProperty("b"));
        // An attribute written with no value is not kept as an attribute.
        assertNull(xml.findNodeByTagName("b", false).getAttribute("flag"));

        // Line breaks in a tag separate its name and attributes, as spaces do.
        Node spread = new XmlDocument("<a\r\n\tx=\"1\"\n/>").getRootNode();
        assertEquals("a", spread.getFullTagName());
        assertEquals("1", spread.getAttribute("x"));
    }

    @Test
    public void stringerWritesTagsAttributesAndTheDeclaration() throws Exception {
        // createRootNode takes the root's attributes as a map, and addNode(name, text) adds a
        // child with that text.
        XmlDocument xml = new XmlDocument();
        xml.createRootNode("a", StringUtil.map("x", "1")).addNode("b", "t");
        xml.getRootNode().addNode("c");
        // The static toString writes compact XML with no declaration, and an empty node is written
        // as an open and a close tag.
        assertEquals("<a x=\"1\"><b>t</b><c></c></a>", XmlDocumentStringer.toString(xml.getRootNode()));
        // Setting an existing tag replaces its text in place.
        xml.getRootNode().setProperty("b", "u");
        assertEquals("<a x=\"1\"><b>u</b><c></c></a>", XmlDocumentStringer.toString(xml.getRootNode()));
        xml.getRootNode().setProperty("b", "t");
        // toString(false) adds the declaration and puts every tag and text run on its own line.
        assertEquals("<?xml version=\"1.0\"?>\n<a x=\"1\">\n<b>\nt\n</b>\n<c>\n</c>\n</a>\n",
                new XmlDocumentStringer(xml).toString(false));
        XmlDocument parsed = new XmlDocument("<v sendEvents=\"no\">x</v>");
        // A parsed attribute is written back with the same name and value.
        assertEquals("<v sendEvents=\"no\">x</v>", XmlDocumentStringer.toString(parsed.getRootNode()));
    }

    @Test
    public void httpUrlTakesDefaultPortsAndQueriesAndRejectsBadOnes() throws Exception {
        // The query holds a slash, yet the filename stays "apps/x", so the path ends at the "?".
        HttpUrl url = new HttpUrl("http://tv/apps/x?a=1/b");
        assertEquals("80", url.getPort());
        assertEquals("apps/x", url.getFilename());
        assertEquals("/apps/x?a=1/b", url.getPathWithQuery());
        // toString always writes the port, the default 80 included.
        assertEquals("http://tv:80/apps/x?a=1/b", url.toString());
        assertEquals("443", new HttpUrl("https://tv").getPort());
        // A URL with no path gets "/" as its path.
        assertEquals("/", new HttpUrl("http://tv:8080").getPathWithQuery());

        // The five inputs cover null, no scheme, an unsupported scheme, an empty port and a
        // non-numeric port. Each one must throw and leave isValid false.
        for (String bad : new String[] {null, "tv/apps", "ftp://tv/", "http://tv:/", "http://tv:8o/"}) {
            HttpUrl u = new HttpUrl();
            try {
                u.parse(bad);
                fail(bad);
            } catch (HttpParseException expected) {
                assertFalse(u.isValid());
            }
        }
    }

    @Test
    public void requestPacketPutsCallerHeadersAfterTheDefaults() throws Exception {
        // Content-Length is 6, not 5, because "é" takes two bytes in UTF-8. The defaults Host,
        // User-Agent and Content-Length come first, then the caller's headers in map order.
        byte[] packet = HttpUrl.generateRequestPacket(new HttpUrl("http://tv:8080/x"), "POST", "/x", "HTTP/1.1",
                StringUtil.map("Connection", "keep-alive", "SID", "s"), "héllo".getBytes("UTF-8"));
        assertEquals("POST /x HTTP/1.1\r\nHost: tv:8080\r\nUser-Agent: " + HttpUrl.USER_AGENT
                + "\r\nContent-Length: 6\r\nConnection: keep-alive\r\nSID: s\r\n\r\nhéllo", new String(packet, "UTF-8"));
    }

    @Test
    public void httpHeaderParsesFieldsAndRejectsMalformedOnes() throws Exception {
        HttpHeader header = new HttpHeader();
        // parse returns what follows the blank line as the body. Field lookup ignores case and the
        // first duplicate wins ("a"). A non-numeric Content-Length reads as -1.
        assertEquals("body", header.parse("HTTP/1.1 404 Not Found\r\nSet: a\r\nset: b\r\nContent-Length: x\r\n\r\nbody"));
        assertEquals(404, header.getStatus());
        assertEquals("Not Found", header.getThirdPart());
        assertEquals("a", header.getHeaderField("SET"));
        assertEquals(-1, header.getContentLength());

        // The bad inputs are null, no blank line after the headers, no status code, no reason
        // phrase, and a header line without a colon.
        for (String bad : new String[] {null, "HTTP/1.1 200 OK\r\n", "HTTP/1.1\r\n\r\n", "HTTP/1.1 200\r\n\r\n",
                "HTTP/1.1 200 OK\r\nno colon\r\n\r\n"}) {
            try {
                new HttpHeader(bad);
                fail(bad);
            } catch (HttpParseException expected) {
            }
        }
    }

    @Test
    public void chunkedBodiesAreDecodedAndBadChunksRejected() throws Exception {
        // Sizes are hex: 5 and then 6 bytes, joined into the body. A lone zero chunk gives an
        // empty string.
        assertEquals("hello world", HttpDecoder.decodeChunked("5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n"));
        assertEquals("", HttpDecoder.decodeChunked("0\r\n\r\n"));
        // These cover a size with no CRLF after it, a size that is not hex, and a negative size.
        for (String bad : new String[] {"5hello", "zz\r\nhello\r\n", "-1\r\n"}) {
            try {
                HttpDecoder.decodeChunked(bad);
                fail(bad);
            } catch (HttpParseException expected) {
            }
        }
    }

    /** Answers one request with the given response, then keeps or closes the connection. */
    private static int serveOnce(final String response, final boolean keepOpen) throws IOException {
        // Port 0 lets the system pick a free port, and the socket is listening before the port is
        // returned, so the client can connect before accept runs.
        final ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            // The resources close the client and the server together, so each port answers exactly
            // one connection.
            try (ServerSocket s = server; Socket client = s.accept()) {
                InputStream in = client.getInputStream();
                StringBuilder request = new StringBuilder();
                // The request is read a byte at a time until the blank line that ends its headers.
                // The char cast is enough for the ASCII that get sends.
                while (request.indexOf("\r\n\r\n") < 0) {
                    request.append((char) in.read());
                }
                client.getOutputStream().write(response.getBytes("UTF-8"));
                // Holding the connection for 3 seconds means the client cannot use the close to
                // find the end of the body.
                if (keepOpen) {
                    Thread.sleep(3000);
                }
            } catch (Exception ignored) {
            }
        }).start();
        return server.getLocalPort();
    }

    private static String fetch(int port) throws Exception {
        final BlockingQueue<String> result = new LinkedBlockingQueue<>();
        // The first argument is the connection limit, as
        // clientsOpenNoMoreConnectionsThanTheirLimit shows. startWork has to run before request.
        MultipleHttpClientManager clients = new MultipleHttpClientManager(2, 2000, 2000);
        clients.startWork();
        get(clients, port, result);
        long start = System.currentTimeMillis();
        // poll gives null if nothing arrives within 10 seconds, and that null then fails the
        // caller's assertEquals.
        String r = result.poll(10, TimeUnit.SECONDS);
        clients.release();
        // A Content-Length body must not wait for the connection to close.
        assertTrue(System.currentTimeMillis() - start < 2500);
        return r;
    }

    /** Queues a GET of / on this machine's port; its status and body, or "error", go to result. */
    private static void get(MultipleHttpClientManager clients, int port, final BlockingQueue<String> result) throws Exception {
        // Null headers and a null body give a bare GET packet with just the default headers.
        clients.request(new InetSocketAddress("127.0.0.1", port),
                HttpUrl.generateRequestPacket(new HttpUrl("http://127.0.0.1:" + port + "/"), "GET", "/", "HTTP/1.1", null, null),
                new MultipleHttpClientManager.HttpResponseHandler<Object>(null) {
                    public void onResponse(SocketAddress target, HttpHeader header, String content) {
                        result.add(header.getStatus() + " " + content);
                    }

                    public void onError(SocketAddress target, Throwable e) {
                        result.add("error");
                    }
                });
    }

    @Test
    public void clientsReadLengthBodiesClosedBodiesAndReportUnreachableTargets() throws Exception {
        // Content-Length 5 cuts "hello and more" down to "hello", even though the server keeps the
        // socket open.
        assertEquals("200 hello", fetch(serveOnce("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello and more", true)));
        // With no length and no chunking, the body runs until the server closes the connection.
        assertEquals("200 until close", fetch(serveOnce("HTTP/1.1 200 OK\r\n\r\nuntil close", false)));
        assertEquals("200 chunked", fetch(serveOnce("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n7\r\nchunked\r\n0\r\n\r\n", false)));
        // Chunk sizes count bytes: "caf\u00e9" is five in UTF-8.
        assertEquals("200 caf\u00e9!", fetch(serveOnce("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\ncaf\u00e9\r\n1\r\n!\r\n0\r\n\r\n", false)));
        // Binding and then closing the socket yields a port where nothing listens, so the
        // connection is refused and onError yields "error".
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        assertEquals("error", fetch(port));
    }

    @Test
    public void clientsOpenNoMoreConnectionsThanTheirLimit() throws Exception {
        BlockingQueue<String> result = new LinkedBlockingQueue<>();
        // A limit of 1, and a response timeout (5000) longer than the 500 ms check below.
        MultipleHttpClientManager clients = new MultipleHttpClientManager(1, 2000, 5000);
        clients.startWork();
        try (ServerSocket server = new ServerSocket(0)) {
            get(clients, server.getLocalPort(), result);
            get(clients, server.getLocalPort(), result);
            for (int i = 0; i < 2; i++) {
                // Each accept waits up to 10 seconds. The wait is set again on every pass because
                // the first pass lowers it to 500 ms.
                server.setSoTimeout(10000);
                try (Socket client = server.accept()) {
                    if (i == 0) {
                        // The second request connects only after the first one's connection ends.
                        server.setSoTimeout(500);
                        try {
                            server.accept();
                            fail("two connections at once");
                        } catch (SocketTimeoutException expected) {
                        }
                    }
                    // The reply is written, then the try closes the client. That ends the first
                    // connection and frees the slot for the second request.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
                }
            }
        }
        // Both requests get answered, so the second one was queued and not dropped.
        assertEquals("200 ok", result.poll(10, TimeUnit.SECONDS));
        assertEquals("200 ok", result.poll(10, TimeUnit.SECONDS));
        clients.release();
    }

    @Test
    public void aServerAtItsClientLimitRefusesTheNextAndKeepsServing() throws Exception {
        final List<Socket> refused = new CopyOnWriteArrayList<>();
        // No ServerHandler is given, so the test learns nothing of start or stop.
        HttpServer server = new HttpServer(null);
        server.start(8098, new HttpServer.HttpRequestHandler() {
            public void onRequest(HttpServer.HttpRequest request, HttpServer.HttpResponse response) throws IOException {
                response.sendResponse("HTTP/1.1", 200, "OK", null, null);
            }

            public void onError(Socket client, int error) throws IOException {
                refused.add(client);
                // Writing the error reply to a client that has gone fails.
                throw new IOException("Broken pipe");
            }
        });
        List<Socket> idle = new ArrayList<>();
        try {
            // Idle connections are opened until the server refuses one through onError, or until
            // 300 are open.
            while (refused.isEmpty() && idle.size() < 300) {
                try {
                    idle.add(new Socket("127.0.0.1", 8098));
                } catch (ConnectException notListeningYet) {
                    Thread.sleep(20);
                }
            }
            // More than 200 clients must have been accepted before the first refusal.
            assertTrue(idle.size() > 200);
            for (Socket socket : idle) {
                socket.close();
            }
            // Answered once the closed clients' threads have ended.
            String status = "";
            // Up to 100 tries 50 ms apart give the closed clients' threads about 5 seconds to end.
            for (int i = 0; i < 100 && !status.startsWith("HTTP/1.1 200 OK"); i++) {
                Thread.sleep(50);
                try (Socket socket = new Socket("127.0.0.1", 8098)) {
                    socket.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".getBytes());
                    // A limit of -1 reads until the server closes the connection.
                    status = IOUtil.dumpInputStream(socket.getInputStream(), -1);
                }
            }
            assertTrue(status, status.startsWith("HTTP/1.1 200 OK"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void uuidAndTimeAreFormatted() {
        // The text after "uuid:" up to "::" is returned, and the prefix may stand after other
        // text. With no "uuid:" at all, or null, the result is null.
        assertEquals("abc", UUID.getUuid("uuid:abc::upnp:rootdevice"));
        assertEquals("abc", UUID.getUuid("x uuid:abc"));
        assertNull(UUID.getUuid("abc"));
        assertNull(UUID.getUuid(null));
        // 1234567 is written as 1234 before the point, padded to six digits, and 567 after it.
        assertEquals("001234.567", TimeStringer.toString(1234567));
    }

    /**
     * openDialog has to pass at least one argument, because args[0] goes into the title.
     */
    public static class Wrapped extends ActivityWrapper {
        @Override
        public DialogFragment onCreateDialog(int id, Object... args) {
            AlertDialogFragment f = AlertDialogFragment.newInstance(this);
            f.setTitle("Dialog " + id + " " + args[0]);
            return f;
        }
    }

    @Test
    public void activityWrapperShowsToastsAndDialogsFromAnyThread() throws Exception {
        // setup drives the activity through create, start and resume, so its fragment manager can
        // show dialogs.
        final Wrapped activity = Robolectric.buildActivity(Wrapped.class).setup().get();
        // Both toasts are requested from a worker thread, not from the main thread.
        Thread worker = new Thread(() -> {
            activity.toast("plain", Toast.LENGTH_LONG);
            activity.showSingleToast("single", Toast.LENGTH_SHORT);
        });
        worker.start();
        worker.join();
        // The toasts were posted to the main looper. Nothing is shown until idle runs the posted
        // tasks.
        shadowOf(Looper.getMainLooper()).idle();
        // Both toasts are shown, and the latest one is the single toast with its short duration.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("single", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

        // The dialog is added under the tag "dlg", and its title is built by
        // Wrapped.onCreateDialog from 7 and "x".
        activity.openDialog(7, "x");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dlg") instanceof AlertDialogFragment);
        assertEquals("Dialog 7 x", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
