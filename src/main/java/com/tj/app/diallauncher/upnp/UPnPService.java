/*
 * Represents one service of a device, known at first only by its entry in the device description
 * and filled in once its service description document is passed to updateServiceScpd. That call
 * builds the state variables and actions from the document. URL getters read SCPDURL, controlURL
 * and eventSubURL from the service entry and either turn them into a rooted path or, for the
 * description URL, join them to the root device's host and port. Actions and state variables are
 * found by name without regard to case; sid only holds a value that callers set and read.
 */
package com.tj.app.diallauncher.upnp;

import com.tj.app.diallauncher.base.common.http.HttpUrl;
import com.tj.app.diallauncher.base.common.text.StringMap;
import com.tj.app.diallauncher.base.common.xml.Node;
import com.tj.app.diallauncher.base.common.xml.XmlDocument;
import com.tj.app.diallauncher.base.props.Props;
import com.tj.app.diallauncher.ssdp.SSDPMessage;

import java.util.ArrayList;
import java.util.List;

public class UPnPService extends Props {
	private UPnPDevice device;
	private Node serviceNode;
	private List<UPnPStateVariable> stateVariableList = new ArrayList<UPnPStateVariable>();
	private List<UPnPAction> actionList = new ArrayList<UPnPAction>();
	private String sid;

	private XmlDocument scpd;
	private Node actionListNode;
	private Node serviceStateTableNode;

	public UPnPService(UPnPDevice device, Node serviceNode) {
		this.device = device;
		this.serviceNode = serviceNode;
	}

	public void setDevice(UPnPDevice device) {
		this.device = device;
	}
	
	public UPnPDevice getDevice() {
		return device;
	}
	
	public void setServiceNode(Node serviceNode) {
		this.serviceNode = serviceNode;
	}
	
	public Node getServiceNode() {
		return serviceNode;
	}
	
	/**
	 * Appends without clearing, so a second call adds each variable and action again; before the
	 * first call, isAvailable is false and both lists are empty.
	 */
	public void updateServiceScpd(XmlDocument scpd) {
		// state variables are parsed first so that action arguments can resolve them
		this.scpd = scpd;
		this.actionListNode = scpd.findNodeByTagName("actionList", true, 1);
		serviceStateTableNode = scpd.findNodeByTagName("serviceStateTable", true, 1);
		
		if (serviceStateTableNode != null) {
			List<Node> stateVariableList = serviceStateTableNode.findNodesByTagName("stateVariable", true, 1);
			for (Node stateVariableNode : stateVariableList) {
				this.stateVariableList.add(new UPnPStateVariable(this, stateVariableNode));
			}
		}
		
		if (actionListNode != null) {
			List<Node> actionList = actionListNode.findNodesByTagName("action", true, 1);
			for (Node actionNode : actionList) {
				this.actionList.add(new UPnPAction(this, actionNode));
			}
		}
	}
	
	public XmlDocument getScpd() {
		return scpd;
	}

	public void setProperty(String name, String value) {
		if (serviceNode != null) {
			serviceNode.setProperty(name, value);
		}
	}

	public String getProperty(String name) {
		return (serviceNode == null ? null : serviceNode.getProperty(name, true));
	}
	
	public StringMap getProperties() {
		return (serviceNode == null ? new StringMap() : serviceNode.getProperties());
	}
	
	/**
	 * Looks up the root device's discovery message address, as UPnPDevice.getUrl does; null when
	 * no device is set or the root has no message.
	 */
	public HttpUrl getRepresentiveUrl() {
		HttpUrl url = null;
		if (device != null) {
			UPnPDevice rootDevice = device.getRootDevice();
			SSDPMessage ssdp = rootDevice.getSsdpMessage();
			if (ssdp != null) {
				url = ssdp.getUrl();
			}
		}
		return url;
	}
	
	/**
	 * Null becomes an empty string; text starting with "http" is kept, and other text gets a
	 * leading slash, so "ctl" gives "/ctl" while "/ctl" stays as it is.
	 */
	public String polishUri(String uri) {
		String result = uri;
		if (result == null) {
			result = "";
		} else if (!result.startsWith("http") && !result.startsWith("/")) {
			result = "/" + result;
		}
		return result;
	}
	
	public String getScpdUrl() {
		return polishUri(getProperty("SCPDURL"));
	}
	
	public String getControlUrl() {
		return polishUri(getProperty("controlURL"));
	}
	
	public String getEventSubUrl() {
		return polishUri(getProperty("eventSubURL"));
	}
	
	public String getScpdUrlFullpath() {
		String result = null;
		HttpUrl url = getRepresentiveUrl();
		if (url != null) {
			String path = getProperty("SCPDURL");
			if (path == null) {
				path = "";
			} else if (path.startsWith("http://") || path.startsWith("https://")) {
				// an absolute address stays as it is
				return path;
			} else if (!path.startsWith("/")) {
				path = "/" + path;
			}
			result = String.format("http://%s:%s%s", url.getHostname(), url.getPort(), path);
		}
		return result;
	}

	public boolean isAvailable() {
		return scpd != null;
	}
	
	public int getActionList(List<UPnPAction> actionList) {
		actionList.addAll(this.actionList);
		return this.actionList.size();
	}
	
	/**
	 * Returns the first action whose name matches without regard to case, or null; actions without
	 * a name are skipped.
	 */
	public UPnPAction getAction(String actionName) {
		for (UPnPAction action : actionList) {
			String foundActionName = action.getProperty("name");
			if (foundActionName != null && foundActionName.equalsIgnoreCase(actionName)) {
				return action;
			}
		}
		return null;
	}
	
	public void getStateVariableList(List<UPnPStateVariable> stateVariableList) {
		stateVariableList.addAll(this.stateVariableList);
	}
	
	/**
	 * Actions call this while they are being built to resolve argument variables; a null name
	 * never matches, so it gives null.
	 */
	public UPnPStateVariable getStateVariable(String name) {
		for (UPnPStateVariable stateVariable : stateVariableList) {
			String foundName = stateVariable.getProperty("name");
			if (foundName != null && foundName.equalsIgnoreCase(name)) {
				return stateVariable;
			}
		}
		return null;
	}
	
	public int getActionCount() {
		return actionList.size();
	}
	
	public int getStateVariableCount() {
		return stateVariableList.size();
	}
	
	/**
	 * True only when getProperty gives a non-null eventSubURL; the value itself is not checked.
	 */
	public boolean isSubscriptionAvailable() {
		return getProperty("eventSubURL") != null;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}
}
