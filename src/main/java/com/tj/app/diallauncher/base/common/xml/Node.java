/*
 * Represents one XML element: a full tag name that may carry a prefix, a list of attributes, and
 * ordered children that are text or nested elements. Each add or remove of a child recomputes a
 * kind from the child count (none, one, several), and getProperties uses that kind to pick
 * key/value leaves. Searches delegate to the depth-first walk in XmlDocument, which visits this
 * node first and then its descendants in order. Through the Props overrides, direct child elements
 * act as a property store keyed by tag name, ignoring case.
 */
package com.tj.app.diallauncher.base.common.xml;

import com.tj.app.diallauncher.base.common.text.StringMap;
import com.tj.app.diallauncher.base.props.Props;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Node extends Props {

	/**
	 * Set purely from the child count; UNKNOWN stays until the first child change or updateType
	 * call.
	 */
	private enum NODE_TYPE {
		UNKNOWN,
		ATOM,
		SINGLE,
		COMPLEX
	}

	private NODE_TYPE type = NODE_TYPE.UNKNOWN;
	private List<Attribute> attributes = new ArrayList<Attribute>();
	private List<Element> children = new ArrayList<Element>();
	/**
	 * Only set by the constructor or setParent; addChild does not link a child back, and
	 * XmlDocument.parse follows this link to close elements.
	 */
	private Node parent ;

	/**
	 * Searches this node and its direct children (max level 1) ignoring case, so a key equal to
	 * this node's own tag name rewrites this node. An existing match loses all its children before
	 * the new text is added, which leaves it exactly one text child.
	 */
	@Override
	public void setProperty(String key,String value){
		Node node = this.findNodeByTagName(key,true,1);
		if(node != null){
			node.clearChildren();
		}else{
			node = new Node(key);
			addChild(node);
		}
		node.addChild(value);
	}

	@Override
	public String getProperty(String key) {
		return getProperty(key,true);
	}

	/**
	 * Only direct children that have exactly one child of their own become entries, keyed by the
	 * part after any prefix. With "<p><k>v</k></p>" on p, k maps to "v". Whitespace text around a
	 * nested element counts as a child, so such a child is left out, and a lone nested element
	 * gives a null value. A repeated tag keeps its first position but takes the later value.
	 */
	@Override
	public StringMap getProperties() {

		StringMap map = new StringMap();

		List<Element> children = new ArrayList<Element>();
		this.getChildren(children);
		for(Element e:children){
			if(e.isNode()){
				Node node = e.getNode();
				String tag = node.getTagNamePart() ;
				if(node.isSingleType()){
					map.put(tag,node.getFirstContent());
				}
			}
		}
		return map;
	}

	/**
	 * Uses the same depth-one search as setProperty and returns the first text child trimmed. It
	 * gives null when no node matches or the match has no text child.
	 */
	public String getProperty(String key,boolean ignoreCase) {
		String value=null;
		Node node = this.findNodeByTagName(key,ignoreCase,1) ;
		if(node != null){
			value = node.getFirstContent() ;
			if(value != null) {
				value = value.trim();
			}
		}
		return value;
	}

	private String fullTagName ;

	public Node(){
	}
	/**
	 * The parser uses this constructor. The type stays UNKNOWN until a child is added, so an empty
	 * parsed element such as "<a/>" never becomes ATOM.
	 */
	public Node(Node parent){
		this.parent = parent ;
	}
	public Node(String nodeName){
		this.fullTagName = nodeName ;
		this.updateType()  ;
	}
	/**
	 * addChild already sets the type, here SINGLE.
	 */
	public Node(String nodeName, String value){
		this.fullTagName = nodeName ;
		this.addChild(value) ;
	}
	public Node(String nodeName, List<Attribute> attributes){
		this.fullTagName = nodeName ;
		if(attributes != null) {
			this.attributes.addAll(attributes);
		}
		this.updateType()  ;
	}
	public Node(String nodeName, Map<String,String> attributes){
		this.fullTagName = nodeName ;
		if(attributes != null){
			this.attributes.addAll(toPairList(attributes));
		}
		this.updateType()  ;
	}

	/**
	 * Attribute order follows the map's key iteration order.
	 */
	public List<Attribute> toPairList(Map<String,String> map){
		Iterator<String> iter = map.keySet().iterator();
		List<Attribute> list =  new ArrayList<Attribute>();
		while(iter.hasNext()){
			String key = iter.next();
			String value = map.get(key);
			list.add(new Attribute(key,value));
		}
		return list ;
	}

	public String getFullTagName() {return fullTagName;}
	public void setFullTagName(String fullTagName) {this.fullTagName = fullTagName;}

	public NODE_TYPE getType() {return type;}
	public void setType(NODE_TYPE type) {this.type = type;}

	public boolean isAtomType(){
		return this.type == NODE_TYPE.ATOM ;
	}
	public boolean isSingleType(){
		return this.type == NODE_TYPE.SINGLE ;
	}
	public boolean isComplexType(){
		return this.type == NODE_TYPE.COMPLEX ;
	}
	public boolean isUnknownType(){
		return this.type == NODE_TYPE.UNKNOWN ;
	}

	public List<Attribute> getAttributes() {return attributes;}
	/**
	 * Copies into the existing list, so references from getAttributes stay valid; null just clears
	 * it.
	 */
	public void setAttributes(List<Attribute> attributes) { this.attributes.clear() ; if(attributes != null) { this.attributes.addAll(attributes) ; } }

	public int getChildrenCount(){
		return children.size() ;
	}
	/**
	 * Appends a snapshot of the children to outList and returns how many this node has, not how
	 * many outList holds.
	 */
	public int getChildren(List<Element> outList){
		outList.addAll(children) ;
		return children.size();
	}
	/**
	 * Returns the live list; changing it directly does not update the type.
	 */
	public List<Element> getChildren() { return children; }
	public void clearChildren(){
		children.clear();
	}

	public void addChild(String contentChild) {addChild(new Element(contentChild));}
	public void addChild(Node nodeChild) {addChild(new Element(nodeChild));}
	public void addChild(Element child){
		children.add(child);
		updateType() ;
	}
	public void removeChild(Element child){
		children.remove(child);
		updateType() ;
	}
	/**
	 * An index past the end yields null rather than an exception.
	 */
	public Element getChild(int index){
		return children == null
				|| children.size()-1 < index ? null:children.get(index);
	}

	/**
	 * Keeps the given list itself, so later outside changes show up here without a type update.
	 */
	public void setChildren(List<Element> children){ this.children = children ; updateType() ; }

	/**
	 * Example: one text child gives SINGLE, and text plus a nested element gives COMPLEX.
	 */
	public void updateType(){
		int size = children.size() ;
		if(size == 0){
			this.type = NODE_TYPE.ATOM ;
		}else if(size == 1){
			this.type = NODE_TYPE.SINGLE ;
		}else {
			this.type = NODE_TYPE.COMPLEX ;
		}
	}

	public Node getParent() { return parent; }
	public void setParent(Node parent) { this.parent = parent; }

	/**
	 * Appends only nested-element children, in order, and returns the number appended.
	 */
	public int getNodeChildren(List<Node> outList){
		int count=0 ;
		for(Element child:children){
			if(child.isNode()){
				outList.add(child.getNode()) ;
				count++ ;
			}
		}
		return count ;
	}

	public int getContentChildren(List<String> outList){
		int count=0 ;
		for(Element child:children){
			if(child.isContent()){
				outList.add(child.getContent()) ;
				count++ ;
			}
		}
		return count ;
	}

	public String getAttribute(String nameWithoutNS){
		return getAttribute(nameWithoutNS,false) ;
	}
	/**
	 * Returns the value of the first attribute whose name matches via equalsName, or null; a
	 * matching attribute with no value also gives null.
	 */
	public String getAttribute(String nameWithoutNS,boolean ignoreCase){
		for(Attribute attr:attributes){
			if(attr.equalsName(nameWithoutNS,ignoreCase)){
				return attr.getValue() ;
			}
		}
		return null ;
	}
	public List<String> getAttributes(String nameWithoutNS){
		return getAttributes(nameWithoutNS,false) ;
	}
	/**
	 * Collects every matching value in attribute order; an empty list means no match.
	 */
	public List<String> getAttributes(String nameWithoutNS,boolean ignoreCase){
		List<String> values = new ArrayList<String>() ;
		for(Attribute attr:attributes){
			if(attr.equalsName(nameWithoutNS,ignoreCase)){
				values.add(attr.getValue()) ;
			}
		}
		return values ;
	}

	/**
	 * Skips nested elements and returns the first text child, or null if there is none.
	 */
	public String getFirstContent(){
		for(Element e:children){
			if(e.isContent()){
				return e.getContent() ;
			}
		}
		return null ;
	}

	public Node getFirstNode(){
		for(Element e:children){
			if(e.isNode()){
				return e.getNode() ;
			}
		}
		return null ;
	}

	/**
	 * A maxLevel of -1 means no depth limit. The search includes this node itself, so a matching
	 * own tag returns this.
	 */
	public Node findNodeByTagName(String tagName){
		return XmlDocument.findNodeByTagName(this,tagName,false,-1) ;
	}
	public Node findNodeByTagName(String tagName, int maxLevel){
		return XmlDocument.findNodeByTagName(this,tagName,false,maxLevel) ;
	}
	public Node findNodeByTagName(String tagName, boolean ignoreCase){
		return XmlDocument.findNodeByTagName(this,tagName,ignoreCase,-1) ;
	}
	public Node findNodeByTagName(String tagName, boolean ignoreCase,int maxLevel){
		return XmlDocument.findNodeByTagName(this, tagName, ignoreCase, maxLevel);
	}

	public List<Node> findNodesByTagName(String tagName){
		return XmlDocument.findNodesByTagName(this,tagName,false,-1) ;
	}
	public List<Node> findNodesByTagName(String tagName, int maxLevel){
		return XmlDocument.findNodesByTagName(this,tagName,false,maxLevel) ;
	}
	public List<Node> findNodesByTagName(String tagName, boolean ignoreCase){
		return XmlDocument.findNodesByTagName(this,tagName,ignoreCase,-1) ;
	}
	public List<Node> findNodesByTagName(String tagName, boolean ignoreCase,int maxLevel){
		return XmlDocument.findNodesByTagName(this, tagName, ignoreCase, maxLevel);
	}

	/**
	 * Renders as {tag: ...}; text is trimmed and quoted, whitespace-only text is skipped, and
	 * nested nodes recurse. Element a holding text " hi " and a child b with "x" prints {a:
	 * "hi"{b: "x"}}.
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder() ;
		sb.append(String.format("{%s: ",fullTagName)) ;
		for(Element e:children){
			if(e.isContent()) {
				String content = e.toString();
				if(!content.matches("[\\s]*")) {
					sb.append(String.format("\"%s\"", content.trim()));
				}
			}else{
				sb.append(e.toString()) ;
			}
		}
		sb.append("}") ;
		return sb.toString() ;
	}

	/**
	 * Returns this node so calls can chain, unlike addNode, which returns the new child.
	 */
	public Node addContent(String content){
		this.addChild(content) ;
		return this ;
	}

	/**
	 * The child's parent is not set here.
	 */
	public Node addNode(String name){
		Node child = new Node(name);
		this.addChild(child);
		return child ;
	}

	public Node addNode(String name, String value){
		Node child = new Node(name,value);
		this.addChild(child);
		return child ;
	}

	public Node addNode(String name, Map<String,String> attributes){
		Node child = new Node(name,attributes);
		this.addChild(child) ;
		return child ;
	}

	public void addAttribute(Attribute attr){
		attributes.add(attr) ;
	}

	/**
	 * Splits at the first colon: "soap:Body" gives "soap", and a name with no colon gives null.
	 */
	public String getNamespacePart(){
		int idx = fullTagName.indexOf(':');
		return idx < 0 ? null : fullTagName.substring(0,idx) ;
	}
	public String getTagNamePart(){
		int idx = fullTagName.indexOf(':');
		return idx < 0 ? fullTagName : fullTagName.substring(idx+1) ;
	}

	/**
	 * A query with a colon must match the whole name, while one without matches the local part
	 * only, so "Body" finds "soap:Body" but "x:Body" does not.
	 */
	public boolean equalsTagName(String tagName,boolean ignoreCase){
		int idx = tagName.indexOf(':');
		return idx < 0 ? equalsTagNamePartOnly(tagName,ignoreCase) : equalsFullTagName(tagName,ignoreCase)  ;
	}

	public boolean equalsFullTagName(String tagName,boolean ignoreCase){
		return ignoreCase ? fullTagName.equalsIgnoreCase(tagName) : fullTagName.equals(tagName) ;
	}

	public boolean equalsTagNamePartOnly(String tagName,boolean ignoreCase) {
		String v = getTagNamePart();
		return ignoreCase ? v.equalsIgnoreCase(tagName) : v.equals(tagName) ;
	}

}
