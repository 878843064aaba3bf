/*
 * Holds one child of an XML node, either a run of text or a nested Node, and the type field tells
 * which of the two is live.
 */
package com.tj.app.diallauncher.base.common.xml;

public class Element {

	public enum ELEMENT_TYPE {
		NONE,
		CONTENT,
		NODE
	}

	private String content ;
	private Node node ;
	private ELEMENT_TYPE type ;

	public Element(){}
	public Element(Node node){
		setNode(node) ;
	}
	public Element(String content){
		setContent(content);
	}

	public boolean isContent(){
		return type == ELEMENT_TYPE.CONTENT ;
	}
	public boolean isNode(){
		return type == ELEMENT_TYPE.NODE ;
	}

	/**
	 * The node field is left as it was, so readers must check the type before calling getContent
	 * or getNode.
	 */
	public void setContent(String content){
		this.content = content ;
		type = ELEMENT_TYPE.CONTENT ;
	}
	/**
	 * The content field is left as it was; only the type switches.
	 */
	public void setNode(Node node){
		this.node = node;
		type = ELEMENT_TYPE.NODE ;
	}

	public String getContent() { return content; }
	public Node getNode() { return node; }
	public ELEMENT_TYPE getType() {	return type; }
	public void setType(ELEMENT_TYPE type) { this.type = type; }

	/**
	 * Text comes back unchanged, a node renders through Node.toString, and NONE yields null.
	 */
	public String toString(){
		String result = null ;
		switch(type){
		case CONTENT:
			result = content;
			break ;
		case NODE:
			result = node.toString();
			break ;
		default:
			break ;
		}

		return result ;
	}
}
