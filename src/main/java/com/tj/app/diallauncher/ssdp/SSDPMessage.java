/*
 * Wraps one SSDP message as a property source: its HTTP header, message type, sender address and a
 * Location URL parsed on demand. The constructors and setWithHttpHeader load a header into the
 * message's own HttpHeader through copyFrom and set the type from the header's first line. The
 * field, value and property getters then all read from that header. setProperty throws
 * IllegalArgumentException instead of storing anything.
 */
package com.tj.app.diallauncher.ssdp;

import com.tj.app.diallauncher.base.common.http.HttpHeader;
import com.tj.app.diallauncher.base.common.http.HttpParseException;
import com.tj.app.diallauncher.base.common.http.HttpUrl;
import com.tj.app.diallauncher.base.common.text.StringMap;
import com.tj.app.diallauncher.base.props.Props;

import java.net.SocketAddress;
import java.util.Map;

public class SSDPMessage extends Props {
	
	private HttpHeader httpHeader = new HttpHeader();
	
	/**
	 * SSDP message type
	 * @see SSDPMessageType
	 */
	private SSDPMessageType type;
	private SocketAddress clientAddress;
	private HttpUrl url = new HttpUrl();
	
	public SSDPMessage() {
		super();
	}

    public SSDPMessage(HttpHeader httpHeader) {
        super();
        setWithHttpHeader(httpHeader);
    }

    public SSDPMessage(SSDPPacket packet) {
        super();
        setClientAddress(packet.clientAddress);
        setWithHttpHeader(packet.httpHeader);
    }
    
    /**
     * Matches case-sensitive prefixes of the start line: "M-SEARCH * HTTP/1.1" gives MSEARCH,
     * "NOTIFY * HTTP/1.1" gives NOTIFY and "HTTP/1.1 200 OK" gives HTTP_RESPONSE; any other line
     * gives UNKNOWN, and a null line throws NullPointerException.
     */
    public static SSDPMessageType checkMessageType(String firstLine) {
        SSDPMessageType type = SSDPMessageType.UNKNOWN;
        if (firstLine.startsWith("M-SEARCH")) {
            type = SSDPMessageType.MSEARCH;
        } else if (firstLine.startsWith("NOTIFY")) {
            type = SSDPMessageType.NOTIFY;
        } else if (firstLine.startsWith("HTTP")) {
            type = SSDPMessageType.HTTP_RESPONSE;
        }
        return type;
    }
	
    /**
     * The type is taken from the argument's first line rather than from the copy, and a later
     * setType call can override it.
     */
    public void setWithHttpHeader(HttpHeader httpHeader) {
        this.httpHeader.copyFrom(httpHeader);
        this.type = checkMessageType(httpHeader.getFirstLine());
    }

	public Map<String, String[]> getFields() {
		return httpHeader.getFields();
	}
    
    public String getValue(String fieldName) {
        return httpHeader.getValue(fieldName);
    }
    
    public String getValueIgnoreCase(String fieldName) {
    	return httpHeader.getValueIgnoreCase(fieldName);
    }

	public HttpHeader getHttpHeader() {
		return httpHeader;
	}

	public void setType(SSDPMessageType type) {
		this.type = type;
	}

	public SSDPMessageType getType() {
		return type;
	}

	public SocketAddress getClientAddress() {
		return clientAddress;
	}

	public void setClientAddress(SocketAddress clientAddress) {
		this.clientAddress = clientAddress;
	}
	
	/**
	 * Parses the Location header into the single url field and returns that same object, so each
	 * call overwrites what earlier callers got back; getUrl returns the last parse result or
	 * whatever setUrl installed.
	 */
	public HttpUrl parseLocation() throws HttpParseException {
		url.parse(getValueIgnoreCase("Location"));
		return url;
	}

	public HttpUrl getUrl() {
		return url;
	}

	public void setUrl(HttpUrl httpUrl) {
		this.url = httpUrl;
	}

	@Override
	public void setProperty(String key, String value) {
		throw new IllegalArgumentException("not supported yet");
	}

	@Override
	public String getProperty(String key) {
		return httpHeader.getProperty(key);
	}

	@Override
	public StringMap getProperties() {
		return httpHeader.getProperties();
	}

}
