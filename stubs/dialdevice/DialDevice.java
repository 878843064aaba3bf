/*
 * Stand-in for a DIAL device (a TV), which is a device and is not rebuilt here: a small working
 * replacement that lets the app discover and control it on this machine. It answers SSDP M-SEARCH
 * for upnp:rootdevice and ssdp:all, announces itself with NOTIFY, serves its UPnP description
 * (with the Application-URL header), an icon and an SCPD, and runs DIAL's REST calls under /apps/
 * for the app names it is given, keeping each app's state and launch parameter. For tests it can
 * hold a path's answers until released, give its icon as an absolute URL, and tells which
 * requests it has seen.
 * In-process: new DialDevice(address, port, friendlyName, apps...).start(); as a command:
 *   java -cp target/classes dialdevice.DialDevice PORT FRIENDLY_NAME APP...
 * which serves on this machine's first non-loopback IPv4 address until it is stopped.
 */
package dialdevice;

import com.tj.app.diallauncher.base.common.http.HttpUtil;
import com.tj.app.diallauncher.base.common.network.NetworkUtil;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

/**
 * Two daemon threads share the sockets that start() opens: serveSsdp answers multicast searches,
 * and serveHttp gives each connection its own handling thread. respond is synchronized with status
 * and the icon setters, so changes to the app map and the icon never interleave with a reply.
 * start() must run before announce(), which sends on the multicast socket that start() creates.
 * stop() ends both loops by closing their sockets.
 */
public class DialDevice {
    public static final String SERVICE_TYPE = "urn:dial-multiscreen-org:service:dial:1";
    private static final InetSocketAddress GROUP = new InetSocketAddress("239.255.255.250", 1900);

    private final String host;
    private final int port;
    private final String friendlyName;
    private final String uuid = UUID.randomUUID().toString();
    /** App name to its launch parameter; null while the app is stopped. */
    private final Map<String, String> apps = new LinkedHashMap<>();
    private byte[] icon;
    private boolean absoluteIconUrl;
    /** Path prefixes whose answers wait until release(). */
    private final Set<String> held = ConcurrentHashMap.newKeySet();
    private final CountDownLatch released = new CountDownLatch(1);
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private ServerSocket server;
    private MulticastSocket ssdp;

    public DialDevice(String host, int port, String friendlyName, String... appNames) throws IOException {
        this.host = host;
        this.port = port;
        this.friendlyName = friendlyName;
        for (String name : appNames) {
            apps.put(name, null);
        }
        BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(0xE65100));
        g.fillRect(0, 0, 120, 40);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        icon = png.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        String[] appNames = new String[args.length - 2];
        System.arraycopy(args, 2, appNames, 0, appNames.length);
        DialDevice device = new DialDevice(NetworkUtil.getIPAddress(true), Integer.parseInt(args[0]), args[1], appNames);
        device.start();
        System.out.println("DIAL device stand-in at " + device.getLocation());
        Runtime.getRuntime().addShutdownHook(new Thread(device::stop));
        Thread.currentThread().join();
    }

    public String getLocation() {
        return "http://" + host + ":" + port + "/dd.xml";
    }

    public String getApplicationUrl() {
        return "http://" + host + ":" + port + "/apps/";
    }

    public String getUuid() {
        return uuid;
    }

    /** Leaves the icon out of the description, for a device that has none. */
    public synchronized void removeIcon() {
        icon = null;
    }

    /** Gives the icon's URL in the description as an absolute one. */
    public synchronized void useAbsoluteIconUrl() {
        absoluteIconUrl = true;
    }

    /** Holds the answers to requests whose path starts with pathPrefix until release(). */
    public void hold(String pathPrefix) {
        held.add(pathPrefix);
    }

    public void release() {
        released.countDown();
    }

    /** The request lines seen so far, "METHOD PATH". */
    public List<String> requests() {
        return requests;
    }

    public void start() throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName(host));
        ssdp = new MulticastSocket(GROUP.getPort());
        ssdp.joinGroup(GROUP.getAddress());
        daemon(this::serveHttp);
        daemon(this::serveSsdp);
        announce("ssdp:alive");
    }

    public void stop() {
        try {
            announce("ssdp:byebye");
        } catch (IOException ignored) {
        }
        close(server);
        if (ssdp != null) {
            ssdp.close();
        }
    }

    /** Sends a NOTIFY for the root device: ssdp:alive, ssdp:update or ssdp:byebye. */
    public void announce(String nts) throws IOException {
        // Only the root-device NOTIFY is sent here, whereas a device under the UPnP Device
        // Architecture also announces its uuid and its device and service types.
        String msg = "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNT: upnp:rootdevice\r\nNTS: " + nts
                + "\r\nUSN: uuid:" + uuid + "::upnp:rootdevice\r\n"
                + (nts.equals("ssdp:byebye") ? "" : "LOCATION: " + getLocation() + "\r\nCACHE-CONTROL: max-age=1800\r\n")
                + "\r\n";
        byte[] data = msg.getBytes(StandardCharsets.US_ASCII);
        ssdp.send(new DatagramPacket(data, data.length, GROUP));
    }

    /** The DIAL status document of an app, or null for an unknown app. */
    public synchronized String status(String app) {
        if (!apps.containsKey(app)) {
            return null;
        }
        String parameter = apps.get(app);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<service xmlns=\"urn:dial-multiscreen-org:schemas:dial\" dialVer=\"1.7\">\n"
                + "  <name>" + HttpUtil.escapeXml(app) + "</name>\n"
                + "  <options allowStop=\"true\"/>\n"
                + "  <state>" + (parameter == null ? "stopped" : "running") + "</state>\n"
                + (parameter == null ? "" : "  <link rel=\"run\" href=\"run\"/>\n"
                        + "  <additionalData><parameter>" + HttpUtil.escapeXml(parameter) + "</parameter></additionalData>\n")
                + "</service>\n";
    }

    private void serveSsdp() {
        byte[] buf = new byte[4096];
        while (!ssdp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                ssdp.receive(packet);
                String msg = new String(buf, 0, packet.getLength(), StandardCharsets.US_ASCII);
                String st = header(msg, "ST");
                // Only these two search targets get an answer, always with ST upnp:rootdevice and
                // without waiting up to MX. A DIAL server as the DIAL specification describes it
                // also answers a search for the DIAL service type, with that type as ST.
                if (msg.startsWith("M-SEARCH") && ("upnp:rootdevice".equals(st) || "ssdp:all".equals(st))) {
                    byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + getLocation()
                            + "\r\nST: upnp:rootdevice\r\nUSN: uuid:" + uuid + "::upnp:rootdevice\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII);
                    ssdp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stop(), or a reply that could not be sent
            }
        }
    }

    private void serveHttp() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                daemon(() -> handle(client));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void handle(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            String request = head.toString(StandardCharsets.US_ASCII);
            String length = header(request, "Content-Length");
            byte[] body = in.readNBytes(length == null ? 0 : Integer.parseInt(length));
            String[] line = request.substring(0, request.indexOf("\r\n")).split(" ");
            requests.add(line[0] + " " + line[1]);
            if (held.stream().anyMatch(line[1]::startsWith)) {
                released.await();
            }
            respond(c.getOutputStream(), line[0], line[1], new String(body, StandardCharsets.UTF_8));
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private synchronized void respond(OutputStream out, String method, String path, String body) throws IOException {
        String[] parts = path.split("/");
        String app = parts.length > 2 && parts[1].equals("apps") ? parts[2] : null;
        if (method.equals("GET") && path.equals("/dd.xml")) {
            send(out, "200 OK", "Application-URL: " + getApplicationUrl() + "\r\nContent-Type: text/xml\r\n", description());
        } else if (method.equals("GET") && path.equals("/icon.png") && icon != null) {
            send(out, "200 OK", "Content-Type: image/png\r\n", icon);
        } else if (method.equals("GET") && path.equals("/dial.xml")) {
            send(out, "200 OK", "Content-Type: text/xml\r\n", ("<?xml version=\"1.0\"?>\n<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
                    + "<specVersion><major>1</major><minor>0</minor></specVersion>"
                    + "<actionList/><serviceStateTable/></scpd>\n").getBytes(StandardCharsets.UTF_8));
        } else if (app == null || !apps.containsKey(app)) {
            send(out, "404 Not Found", "", new byte[0]);
        } else if (method.equals("GET") && parts.length == 3) {
            send(out, "200 OK", "Content-Type: text/xml; charset=\"utf-8\"\r\n", status(app).getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("POST") && parts.length == 3) {
            boolean wasRunning = apps.get(app) != null;
            apps.put(app, body);
            send(out, wasRunning ? "200 OK" : "201 Created", "LOCATION: " + getApplicationUrl() + app + "/run\r\n", new byte[0]);
        } else if (method.equals("DELETE") && parts.length == 4 && parts[3].equals("run") && apps.get(app) != null) {
            apps.put(app, null);
            send(out, "200 OK", "", new byte[0]);
        } else {
            send(out, "404 Not Found", "", new byte[0]);
        }
    }

    private String description() {
        return "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "  <specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "  <device>\n"
                + "    <deviceType>urn:dial-multiscreen-org:device:dial:1</deviceType>\n"
                + "    <friendlyName>" + HttpUtil.escapeXml(friendlyName) + "</friendlyName>\n"
                + "    <manufacturer>Stand-in</manufacturer>\n"
                + "    <modelName>DIAL device stand-in</modelName>\n"
                + "    <UDN>uuid:" + uuid + "</UDN>\n"
                + (icon == null ? "" : "    <iconList><icon><mimetype>image/png</mimetype><width>120</width>"
                        + "<height>40</height><depth>24</depth><url>"
                        + (absoluteIconUrl ? "http://" + host + ":" + port : "") + "/icon.png</url></icon></iconList>\n")
                + "    <serviceList><service>\n"
                + "      <serviceType>" + SERVICE_TYPE + "</serviceType>\n"
                + "      <serviceId>urn:dial-multiscreen-org:serviceId:dial</serviceId>\n"
                + "      <SCPDURL>/dial.xml</SCPDURL><controlURL>/control</controlURL><eventSubURL>/event</eventSubURL>\n"
                + "    </service></serviceList>\n"
                + "  </device>\n</root>\n";
    }

    private static void send(OutputStream out, String status, String headers, String body) throws IOException {
        send(out, status, headers, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(OutputStream out, String status, String headers, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static void close(ServerSocket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable task) {
        Thread t = new Thread(task);
        t.setDaemon(true);
        t.start();
    }
}
