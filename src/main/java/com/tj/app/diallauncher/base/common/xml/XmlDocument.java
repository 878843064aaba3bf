/*
 * Builds a Node tree from raw XML text with a single-pass character scanner and offers depth-first
 * searches over that tree. parse sorts each character into tag text or content, turns every
 * finished tag into a Node through checkTagType and createNodeWithTag, and tracks the open element
 * through parent links. The first element opened becomes root, and a leading declaration is kept
 * as firstLine. Searches run a pre-order walk that calls a TraverseContext for each element and
 * stop early when it throws StopTraverseException.
 */
package com.tj.app.diallauncher.base.common.xml;

import com.tj.app.diallauncher.base.Base;
import com.tj.app.diallauncher.base.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class XmlDocument {

	private static final String TAG = "XmlDocument" ;
	private static Logger logger = Base.logger;

	/**
	 * Text of a declaration seen before the first element, angle brackets included.
	 */
	private String firstLine ;
	private Node root ;
	/**
	 * Set only after parse finishes, so it stays null if parsing throws.
	 */
	private String rawXml ;

	private enum TAG_TYPE{
		UNKNOWN,
		DOCUMENT_TAG,
		START_TAG,
		END_TAG,
		AUTOMIC_TAG
	}
	private enum READ_STATE{
		READY,
		IN_TAG,
		OUT_TAG,
		IN_CONTENT
	}

	public XmlDocument(){

	}
	public XmlDocument(String rawXmlString) throws XmlParseException{
		this.parse(rawXmlString);
	}

	/**
	 * Checks run in order: "<?x?>" is a declaration before the others are tried, "</a>" is an end
	 * tag and "<a/>" is self-closing. Any other text in angle brackets, such as a comment, counts
	 * as a start tag.
	 */
	public TAG_TYPE checkTagType(String tag){
		String s = tag.trim() ;

		return !s.startsWith("<") || !s.endsWith(">") ? TAG_TYPE.UNKNOWN
				: s.startsWith("<?") && s.endsWith("?>") ? TAG_TYPE.DOCUMENT_TAG
				: s.startsWith("</") ? TAG_TYPE.END_TAG
				: s.endsWith("/>") ? TAG_TYPE.AUTOMIC_TAG
				: TAG_TYPE.START_TAG ;

	}

	/**
	 * Returns a node linked to parent but not added to it; end tags and unknown text give a node
	 * with no name.
	 */
	public Node createNodeWithTag(Node parent,String tag) {

		TAG_TYPE type = checkTagType(tag) ;
		Node node = new Node(parent) ;

		switch(type){
		case DOCUMENT_TAG:
			// Drops "<?" and "?>", so "<?xml a?>" gets the name "xml a".
			node.setFullTagName(tag.substring(2,tag.length()-2));
			break ;

		case START_TAG:
		case AUTOMIC_TAG:

			// Strips "<" and ">" (or "/>"), then splits on whitespace outside quotes, except around
			// an '='. "<a x = '1 2' y>" gives tag "a", attribute x with value "'1 2'", quotes kept,
			// and y with a null value.
			String s = tag.substring(1,tag.length() - (type == TAG_TYPE.AUTOMIC_TAG ? 2 : 1)).trim() ;

			boolean first = true ;
			StringBuffer sb = new StringBuffer() ;
			String tagName = null ;
			boolean inSingleQuote = false ;
			boolean inDoubleQuote = false ;

			// split on unquoted whitespace: first token is the tag name, the rest are attributes
			List<String> attrs = new ArrayList<String>() ;
			int length = s.length() ;
			for (int i = 0; i < length ; i ++) {
				char c = s.charAt(i) ;
				// False only for whitespace outside quotes, which acts as a token separator.
				boolean addChar = !((!inSingleQuote && !inDoubleQuote) && (c == ' ' || c == '\t' || c == '\r' || c == '\n'));
				// Whitespace just after an '=' or before the next '=' is dropped without ending
				// the token, so "x = 1" stays one token "x=1".
				if(!addChar && (sb.toString().endsWith("=") || s.substring(i).trim().startsWith("="))) {
					continue;
				}
				if(addChar) {
					if (!inSingleQuote && !inDoubleQuote) {
						if (c == '\'') {
							inSingleQuote = true;
						}
						if (c == '"') {
							inDoubleQuote = true;
						}
					} else {
						if (inSingleQuote) {
							if (c == '\'') {
								inSingleQuote = false;
							}
						}
						if (inDoubleQuote) {
							if (c == '"') {
								inDoubleQuote = false;
							}
						}
					}

					sb.append(c);
				}
				// A token ends at a separator or at the last character, after that character has
				// been appended.
				if(!addChar || i >= length-1)
				{
					if(sb.length() > 0) {
						if(first) {
							tagName = sb.toString() ;
							first = false;
						}else{
							attrs.add(sb.toString()) ;
						}
					}
					sb.setLength(0);
				}
			}
			// If no token was read, as in "<>", String.format turns the null into the name "null".
			node.setFullTagName(String.format("%s",  tagName));

			for(String attr:attrs){
				int eq = attr.indexOf('=');
				String name = null ;
				String value = null ;

				// Splits at the first '=' only, so "a=b=c" gives the value "b=c"; a leading '='
				// keeps the whole token as the name with a null value.
				if(eq > 0){
					name = attr.substring(0,eq);
					value = attr.substring(eq+1);
				}else{
					name = attr ;
				}
				node.addAttribute(new Attribute(name,value));
			}

			break ;

		default:
			break ;
		}
		return node;
	}
	/**
	 * Walks the text once: '<' starts tag reading, '>' ends it, and other characters count as
	 * content only outside a tag. Any end tag closes the current element, whatever its name. Once
	 * the root closes, the current node becomes null, so later top-level elements are created but
	 * attached nowhere and text between them is discarded.
	 */
	public void parse(String xml) throws XmlParseException {
		rawXml = null ;
		int length = xml.length() ;
		int level = 0 ;
		int count = 0 ;

		READ_STATE state = READ_STATE.READY ;

		StringBuffer tag = new StringBuffer() ;
		StringBuffer content = new StringBuffer() ;

		Node node = null ;
		TAG_TYPE type = TAG_TYPE.UNKNOWN ;

		for(int n = 0 ; n < length ; n ++) {
			char c = xml.charAt(n) ;

			if(c == '<'){
				state = READ_STATE.IN_TAG ;
			}
			else if(c == '>'){
				state = READ_STATE.OUT_TAG ;
			}
			else {
				if (state != READ_STATE.IN_TAG) {
					state = READ_STATE.IN_CONTENT;
				}
			}

			String tagText ;
			switch(state){
				case IN_TAG:
					tag.append(c);
					break ;
				case OUT_TAG :
					tag.append(c);

					tagText = tag.toString() ;

					type = checkTagType(tag.toString());
					tag.setLength(0);

					switch(type){
					case DOCUMENT_TAG:
						// Only a declaration that comes before any element is kept.
						if(count == 0) {
							firstLine = tagText;
						}
						break ;

					case START_TAG:
					case AUTOMIC_TAG:

						level ++ ;

						Node child = createNodeWithTag(node,tagText) ;

						if(node != null) {
							node.addChild(new Element(child));
						}
						node = child ;
						// count counts opened elements, so only the first one becomes root.
						if(count == 0) {
							root = node;
						}
						count ++ ;

						// A start tag stops here; a self-closing tag falls through into END_TAG,
						// so it is closed at once and node returns to its parent.
						if(type == TAG_TYPE.START_TAG){
							break ;
						}

					case END_TAG :

						// An end tag with nothing open, such as "</a>" before any element, fails
						// here.
						if(node == null) {
							throw new XmlParseException("no open element for " + tagText);
						}
						level -- ;

						node = node.getParent() ;

						break ;

					}
					break ;

				case IN_CONTENT:

					content.append(c) ;

					// Text is flushed as one child when the next character is '<' or the input
					// ends. Text outside the root element is dropped.
					if(node == null) {
						content.setLength(0) ;
					}else if(n < xml.length()-1 && xml.charAt(n+1) != '<') {
					}else{
						// Whitespace between tags is flushed the same way, so indented XML gives
						// nodes extra text children that change their type.
						String ct = content.toString() ;
						node.addChild(new Element(ct));
						content.setLength(0) ;
					}
			}
		}
		rawXml = xml ;
	}

	public void traverseNode(TraverseContext ctx, Node node){
		traverseNode(ctx, node, -1);
	}
	/**
	 * Stops are logged as errors here, unlike the three-argument traverseElement, which ends
	 * silently.
	 */
	public void traverseNode(TraverseContext ctx, Node node, int maxLevel){
		try{
			traverseElement(ctx, new Element(node), 0, maxLevel);
		} catch (StopTraverseException e) {
			logger.e(TAG, "", e);
		}
	}
	public static void traverseElement(TraverseContext ctx, Element element){
		try{
			traverseElement(ctx, element, 0, -1);
		} catch (StopTraverseException e) {
			logger.e(TAG, "", e);
		}
	}
	/**
	 * Swallows StopTraverseException without logging, because the searches use it as a normal
	 * early exit.
	 */
	public static void traverseElement(TraverseContext ctx, Element element, int maxLevel){
		try{
			traverseElement(ctx, element, 0, maxLevel);
		} catch (StopTraverseException e) {
		}
	}
	/**
	 * Pre-order: the callback sees an element before its children, and the depth check comes after
	 * the callback. With maxLevel 1, the root (level 0) and its direct children (level 1) are
	 * visited but nothing deeper; a negative maxLevel means no limit. Children are copied into a
	 * new list before recursion.
	 */
	private static void traverseElement(TraverseContext ctx, Element element, int level, int maxLevel) throws StopTraverseException {
		ctx.onElement(element) ;

		if(maxLevel >= 0) {
			if (level == maxLevel) {
				return;
			}
		}

		int i=level+1 ;
		if(element.isNode()) {
			List<Element> list = new ArrayList<Element>();
			element.getNode().getChildren(list);
			for (Element e : list) {
				traverseElement(ctx, e, i,maxLevel);
			}
		}
	}

	/**
	 * Called once for each visited element, text elements included.
	 */
	public interface TraverseContext {
		public void onElement(Element element) throws StopTraverseException;
	}

	public Node findNodeByTagName(String tagName,boolean ignoreCase){
		return findNodeByTagName(root,tagName, ignoreCase);
	}
	public Node findNodeByTagName(String tagName,boolean ignoreCase, int maxLevel){
		return findNodeByTagName(root,tagName, ignoreCase, maxLevel);
	}
	public static Node findNodeByTagName(Node root, String tagName,boolean ignoreCase){
		return findNodeByTagName(root, tagName, ignoreCase, -1);
	}
	/**
	 * Returns the first match in document order, which may be root itself; null when root is null
	 * or nothing matches.
	 */
	public static Node findNodeByTagName(Node root, String tagName,boolean ignoreCase, int maxLevel){
		if(root == null) return null ;
		class SearchTraverseContext implements TraverseContext {
			private Node searchedNode;
			private String tagName;
			private boolean ignoreCase;
			public SearchTraverseContext(String tagName,boolean ignoreCase){
				this.tagName = tagName;
				this.ignoreCase = ignoreCase ;
			}

			@Override
			public void onElement(Element element) throws StopTraverseException {
				if (element.isNode()) {
					Node node = element.getNode();
					if (node.equalsTagName(tagName, ignoreCase)) {
						searchedNode = node;
						// Throwing ends the whole walk at the first hit.
						throw new StopTraverseException();
					}
				}
			}
		}
		SearchTraverseContext ctx = new SearchTraverseContext(tagName,ignoreCase);
		traverseElement(ctx, new Element(root), maxLevel);
		return ctx.searchedNode;
	}

	public List<Node> findNodesByTagName(String tagName,boolean ignoreCase){
		return findNodesByTagName(root,tagName, ignoreCase);
	}
	public List<Node> findNodesByTagName(String tagName,boolean ignoreCase, int maxLevel){
		return findNodesByTagName(root,tagName, ignoreCase, maxLevel);
	}
	public static List<Node> findNodesByTagName(Node root, String tagName,boolean ignoreCase){
		return findNodesByTagName(root, tagName, ignoreCase, -1);
	}
	/**
	 * Collects every match in document order, including matches nested inside other matches; a
	 * null root gives null, and no match gives an empty list.
	 */
	public static List<Node> findNodesByTagName(Node root, String tagName,boolean ignoreCase, int maxLevel){
		if(root == null) return null ;
		class SearchTraverseContext implements TraverseContext {
			private List<Node> list = new ArrayList<Node>();
			private String tagName;
			private boolean ignoreCase;
			public SearchTraverseContext(String tagName,boolean ignoreCase){
				this.tagName = tagName;
				this.ignoreCase = ignoreCase;
			}

			@Override
			public void onElement(Element element) {
				if (element.isNode()) {
					Node node = element.getNode();
					if (node.equalsTagName(tagName, ignoreCase)) {
						list.add(node);
					}
				}
			}
		}
		SearchTraverseContext ctx = new SearchTraverseContext(tagName,ignoreCase);
		traverseElement(ctx, new Element(root), maxLevel);
		return ctx.list;
	}

	public String getRawXml() { return rawXml; }

	public Node getRootNode(){
		return root ;
	}
	/**
	 * Replaces the current root; firstLine and rawXml are left as they were.
	 */
	public Node createRootNode(String name,Map<String,String> attributes){
		root = new Node(name,attributes) ;
		return root ;
	}
}
