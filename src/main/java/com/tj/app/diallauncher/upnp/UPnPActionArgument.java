/*
 * Wraps one argument entry of an action: its properties are read from and written to the
 * argument's XML node, and it keeps links to the owning action and to the state variable resolved
 * when the action was parsed. Direction is worked out again on each call from the node's direction
 * property.
 */
package com.tj.app.diallauncher.upnp;

import com.tj.app.diallauncher.base.common.text.StringMap;
import com.tj.app.diallauncher.base.common.xml.Node;
import com.tj.app.diallauncher.base.props.Props;
import com.tj.app.diallauncher.upnp.UPnPConstants.ArgumentDirection;

public class UPnPActionArgument extends Props {
	private UPnPAction action;
	private Node argumentNode;
	private UPnPStateVariable stateVariable;
	
	public UPnPActionArgument(UPnPAction action, Node argumentNode, UPnPStateVariable stateVariable) {
		this.action = action;
		this.argumentNode = argumentNode;
		this.stateVariable = stateVariable;
	}

	public void setProperty(String name, String value) {
		argumentNode.setProperty(name, value);
	}
	
	public String getProperty(String name) {
		return argumentNode.getProperty(name);
	}
	
	public StringMap getProperties() {
		return argumentNode.getProperties();
	}
	
	public UPnPAction getAction() {
		return action;
	}

	public void setAction(UPnPAction action) {
		this.action = action;
	}

	public UPnPStateVariable getStateVariable() {
		return stateVariable;
	}

	public void setStateVariable(UPnPStateVariable stateVariable) {
		this.stateVariable = stateVariable;
	}
	
	/**
	 * Compares the direction text without regard to case, so "in", "In" and "IN" all give IN; any
	 * text other than in or out gives UNKNOWN.
	 */
	public ArgumentDirection getDirection() {
		ArgumentDirection ret = ArgumentDirection.UNKNOWN;
		String directionStr = getProperty("direction");
		if (directionStr.equalsIgnoreCase(ArgumentDirection.IN.toString())) {
			ret = ArgumentDirection.IN;
		} else if (directionStr.equalsIgnoreCase(ArgumentDirection.OUT.toString())) {
			ret = ArgumentDirection.OUT;
		}
		return ret;
	}
	
	/**
	 * isIn and isOut re-read the property each time, so a later setProperty("direction", ...)
	 * shows up at once; both are false for UNKNOWN.
	 */
	public boolean isIn() {
		return getDirection() == ArgumentDirection.IN;
	}
	
	public boolean isOut() {
		return getDirection() == ArgumentDirection.OUT;
	}
}
