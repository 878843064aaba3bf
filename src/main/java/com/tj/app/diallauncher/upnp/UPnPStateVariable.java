/*
 * Wraps one stateVariable entry of a service description, reading and writing properties on its
 * XML node and keeping a link to the owning service. It also reads the sendEvents and multicast
 * attributes and collects the allowed values listed under the entry's allowedValueList.
 */
package com.tj.app.diallauncher.upnp;

import com.tj.app.diallauncher.base.common.text.StringMap;
import com.tj.app.diallauncher.base.common.xml.Node;
import com.tj.app.diallauncher.base.props.Props;

import java.util.List;

public class UPnPStateVariable extends Props {
	private UPnPService service;
	private Node stateVariableNode;
	
	public UPnPStateVariable(UPnPService service, Node stateVariableNode) {
		this.service = service;
		this.stateVariableNode = stateVariableNode;
	}

	public void setProperty(String name, String value) {
		stateVariableNode.setProperty(name, value);
	}
	
	public String getProperty(String name) {
		return stateVariableNode.getProperty(name, true);
	}
	
	public StringMap getProperties() {
		return stateVariableNode.getProperties();
	}
	
	public UPnPService getService() {
		return service;
	}

	public void setService(UPnPService service) {
		this.service = service;
	}
	
	/**
	 * Defaults to true: only an attribute equal to "no", in any case, turns events off, so a
	 * missing attribute counts as sending events.
	 */
	public boolean isSendEvents() {
		String ret = stateVariableNode.getAttribute("sendEvents", true);
		return (ret == null || !ret.equalsIgnoreCase("no"));
	}
	
	/**
	 * Defaults to false: only an attribute equal to "yes", in any case, turns multicast on.
	 */
	public boolean isMulticast() {
		String ret = stateVariableNode.getAttribute("multicast", true);
		return (ret != null && ret.equalsIgnoreCase("yes"));
	}
	
	/**
	 * Appends the first content of each allowedValue to the caller's list and returns how many
	 * were found, or 0 when the list tag or its values are absent.
	 */
	public int getAllowedValues(List<String> allowedValues) {
		Node allowedValueListNode = stateVariableNode.findNodeByTagName("allowedValueList", true);
		if (allowedValueListNode != null) {
			List<Node> allowedValueNodeList = allowedValueListNode.findNodesByTagName("allowedValue", true);
			if (allowedValueNodeList != null) {
				for (Node allowedValueNode : allowedValueNodeList) {
					String allowedValue = allowedValueNode.getFirstContent(); 
					allowedValues.add(allowedValue);
				}
				return allowedValueNodeList.size();
			}
		}
		return 0;
	}
}
