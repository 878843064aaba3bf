/*
 * Represents one action from a service description, backed by its XML action node, which all
 * property reads and writes go straight to. Building an action parses the node's argument entries
 * into argument objects, each linked to a state variable looked up by name in the owning service.
 * The service should already hold its state variables when an action is built, because a name that
 * finds no variable leaves that argument with a null variable.
 */
package com.tj.app.diallauncher.upnp;

import com.tj.app.diallauncher.base.common.text.StringMap;
import com.tj.app.diallauncher.base.common.xml.Node;
import com.tj.app.diallauncher.base.props.Props;

import java.util.ArrayList;
import java.util.List;

public class UPnPAction extends Props {
	private UPnPService service;
	private Node actionNode;
	private List<UPnPActionArgument> argumentList = new ArrayList<UPnPActionArgument>();
	
	public UPnPAction(UPnPService service, Node actionNode) {
		this.service = service;
		this.actionNode = actionNode;
		// Parsing runs inside the constructor, so the argument list is complete as soon as the
		// action exists.
		parseArgumentList(argumentList);
	}
	
	public void setProperty(String name, String value) {
		actionNode.setProperty(name, value);
	}
	
	public String getProperty(String name) {
		return actionNode.getProperty(name);
	}
	
	public StringMap getProperties() {
		return actionNode.getProperties();
	}
	
	/**
	 * Appends one argument per argument tag to the list passed in without clearing it; a missing
	 * argumentList or argument tag leaves the list unchanged.
	 */
	public void parseArgumentList(List<UPnPActionArgument> argumentList) {
		Node argumentListNode = actionNode.findNodeByTagName("argumentList", true);
		if (argumentListNode != null) {
			List<Node> argumentNodeList = argumentListNode.findNodesByTagName("argument");
			if (argumentNodeList != null) {
				for (Node argumentNode : argumentNodeList) {
					// A missing or unknown relatedStateVariable name gives a null state variable
					// on the argument rather than an error.
					String relatedStateVariable = argumentNode.getProperty("relatedStateVariable");
					UPnPStateVariable stateVariable = service.getStateVariable(relatedStateVariable);
					argumentList.add(new UPnPActionArgument(this, argumentNode, stateVariable));
				}
			}
		}
	}

	public UPnPService getService() {
		return service;
	}

	public void setService(UPnPService service) {
		this.service = service;
	}

	public int getArgumentCount() {
		return argumentList.size();
	}
	
	/**
	 * Copies references into the caller's list and returns this action's own count, which differs
	 * from the caller list's size when that list was not empty.
	 */
	public int getArgumentList(List<UPnPActionArgument> argumentList) {
		argumentList.addAll(this.argumentList);
		return this.argumentList.size();
	}

	public void setArgumentList(List<UPnPActionArgument> argumentList) {
		this.argumentList = argumentList;
	}
}
