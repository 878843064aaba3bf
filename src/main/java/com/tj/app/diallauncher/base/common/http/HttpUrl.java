/*
 * Splits an absolute URL string into protocol, host, port, path and query, and builds raw HTTP
 * message bytes from a start line, a header map and a body. parse fills the fields and sets valid
 * only once every step has succeeded. The getters, toString, getPathWithQuery, getFullAddress and
 * getInetSocketAddress read those fields, so they give sensible results only after a successful
 * parse.
 */
package com.tj.app.diallauncher.base.common.http;

import com.tj.app.diallauncher.base.common.text.StringMap;

import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Map;

public class HttpUrl {

    /**
     * Sent as User-Agent by generateRequestPacket; it is public, static and not final, so a change
     * here applies to every request built afterwards.
     */
    public static String USER_AGENT = "Android UPnP Tool";

    private String protocol;

    private String hostname;

    private String port;

    private String filename;

    private String query;

    private boolean valid;

    public HttpUrl() {
        // Do nothing
    }

    public HttpUrl(String url) throws HttpParseException {
        parse(url);
    }

    public void parse(String url) throws HttpParseException {
        // Cleared first so that any exception below leaves isValid() false, and no part of an
        // earlier URL is kept.
        valid = false;
        port = filename = query = null;

        if (url == null) {
            throw new HttpParseException("url string is null");
        }

        int index;

        // protocol
        index = url.indexOf("://");
        if (index < 0) {
            throw new HttpParseException("no protocol part found");
        }
        protocol = url.substring(0, index);

        // [hostname[:port]]
        String s = url.substring(index + 3);
        index = s.indexOf('/');
        String apart;
        String rest = null;
        if (index < 0) {
            apart = s;
        } else {
            apart = s.substring(0, index);
            rest = s.substring(index + 1);
        }

        // Only http and https get a default port (80 and 443, ignoring case); any other protocol
        // without a port leaves port null and fails the check below.
        index = apart.indexOf(':');
        if (index < 0) {
            hostname = apart;
            if (protocol.equalsIgnoreCase("http")) {
                port = "80";
            } else if (protocol.equalsIgnoreCase("https")) {
                port = "443";
            }
        } else {
            hostname = apart.substring(0, index);
            port = apart.substring(index + 1);
        }
        if (port == null || ! port.matches("[0-9]+")) {
            throw new HttpParseException("port number is not normal");
        }

        // [filename]
        if (rest != null && rest.length() > 0) {
            index = rest.indexOf('?');
            if (index < 0) {
                filename = rest;
            } else {
                filename = rest.substring(0, index);
                query = rest.substring(index + 1);
            }
        }

        valid = true;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHostname() {
        return hostname;
    }

    public String getPort() {
        return port;
    }

    public String getFilename() {
        return filename;
    }

    public String getQuery() {
        return query;
    }

    public String getFullAddress() {
        return String.format("%s:%s", hostname, port);
    }

    private String literal(String s) {
        return literal(s, "");
    }

    private String literal(String s, String defaultString) {
        return (s != null)? s : defaultString;
    }

    @Override
    public String toString() {
        return String.format("%s://%s%s/%s%s"
                , protocol
                , hostname, (port != null)? ":"+port : ""
                , literal(filename)
                , (query != null)? ("?"+query) : "");
    }

    public String getPathWithQuery() {
        return String.format("/%s%s"
                , literal(filename)
                , (query != null)? ("?"+query) : "");
    }


    /**
     * Writes the start line, then Host, User-Agent, Content-Length and Connection: close, then the
     * caller's headers through putAll, each as "key: value" CRLF, and finally a blank line.
     * Content-Length is content.length in bytes, or 0 for null content.
     */
    public static byte[] generateRequestPacket(HttpUrl httpUrl, String method, String path, String version, Map<String, String> headers, byte[] content) {
        StringBuffer sb = new StringBuffer();
        StringMap headerMap = new StringMap();
        String key;
        sb.append(String.format("%s %s %s\r\n", method, path, version));
        headerMap.put("Host", httpUrl.getFullAddress());
        headerMap.put("User-Agent", USER_AGENT);
        headerMap.put("Content-Length", Integer.toString((content != null)? content.length : 0));
        headerMap.put("Connection", "close");
        if (headers != null) {
            headerMap.putAll(headers);
        }
        for (Iterator<String> iterator = headerMap.keySet().iterator(); iterator.hasNext(); ) {
            key = iterator.next();
            sb.append(String.format("%s: %s\r\n", key, headerMap.get(key)));
        }
        sb.append("\r\n");
        // The header text uses the platform default charset; the body bytes are appended after it
        // unchanged.
        byte[] header = sb.toString().getBytes();
        byte[] packet = new byte[header.length + ((content != null)? content.length : 0)];
        System.arraycopy(header, 0, packet, 0, header.length);
        if (content != null) {
            System.arraycopy(content, 0, packet, header.length, content.length);
        }
        return packet;
    }

    /**
     * Same layout as generateRequestPacket but with a status line and only the caller's headers,
     * so no Content-Length is added here.
     */
    public static byte[] generateResponsePacket(String version, int statusCode, String statusMessage, Map<String, String> headers, byte[] content) {
        StringBuffer sb = new StringBuffer();
        StringMap headerMap = new StringMap();
        String key;
        sb.append(String.format("%s %d %s\r\n", version, statusCode, statusMessage));
        if (headers != null) {
            headerMap.putAll(headers);
        }
        for (Iterator<String> iterator = headerMap.keySet().iterator(); iterator.hasNext(); ) {
            key = iterator.next();
            sb.append(String.format("%s: %s\r\n", key, headerMap.get(key)));
        }
        sb.append("\r\n");
        byte[] header = sb.toString().getBytes();
        byte[] packet = new byte[header.length + ((content != null)? content.length : 0)];
        System.arraycopy(header, 0, packet, 0, header.length);
        if (content != null) {
            System.arraycopy(content, 0, packet, header.length, content.length);
        }
        return packet;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Needs a successful parse: a null port makes parseInt throw NumberFormatException.
     */
    public InetSocketAddress getInetSocketAddress() {
        return new InetSocketAddress(getHostname(), Integer.parseInt(getPort()));
    }

}
