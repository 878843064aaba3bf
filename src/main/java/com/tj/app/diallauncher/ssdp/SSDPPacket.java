/*
 * Holds one received SSDP datagram: its bytes, decoded text, sender, parsed header and message
 * type. apply fills these fields from a datagram. The receivers reuse one instance for many
 * datagrams, so each apply replaces the previous contents.
 */
package com.tj.app.diallauncher.ssdp;

import com.tj.app.diallauncher.base.common.http.HttpHeader;
import com.tj.app.diallauncher.base.common.http.HttpParseException;

import java.net.DatagramPacket;
import java.net.SocketAddress;

public class SSDPPacket {

	public byte[] data;
	public int offset;
	public int length;
	public String rawPacket;
	public SocketAddress clientAddress;
    public SSDPMessageType messageType;
	
	public HttpHeader httpHeader = new HttpHeader();
	
    public HttpHeader parseHttpHeader() throws HttpParseException {
        httpHeader.parse(rawPacket);
        return httpHeader;
    }
    
	public void apply(DatagramPacket dp) throws HttpParseException {
	    apply(dp.getData(), dp.getLength(), dp.getSocketAddress());
	}
	
	/**
	 * clientAddress is set before parsing, so if parse throws, it names the new sender while
	 * rawPacket and data still hold the previous datagram. The bytes are decoded with the platform
	 * default charset.
	 */
	public void apply(byte[] data, int len, SocketAddress sa) throws HttpParseException {
	    String rawPacket = new String(data, 0, len);
	    this.clientAddress = sa;
        httpHeader.parse(rawPacket);
        messageType = SSDPMessage.checkMessageType(httpHeader.getFirstLine());
        this.data = data;
        this.offset = 0;
        this.length = len;
        this.rawPacket = rawPacket;
	}
	
}
