/*
 * Turns an XML tree back into text by recursion: a document writes an XML declaration and then its
 * root node, and each node writes its open tag with quoted attributes, then each child element,
 * then its closing tag. A child that is not a node writes its raw content. The oneLine flag
 * decides whether a newline follows each tag and text piece; the forms without it pass true.
 * Static methods take the tree directly, while an instance holds one document and formats it
 * through toString.
 */
package com.tj.app.diallauncher.text;

import android.text.TextUtils;

import com.tj.app.diallauncher.base.common.xml.Attribute;
import com.tj.app.diallauncher.base.common.xml.Element;
import com.tj.app.diallauncher.base.common.xml.Node;
import com.tj.app.diallauncher.base.common.xml.XmlDocument;

import java.util.ArrayList;
import java.util.List;

public class XmlDocumentStringer {
	private XmlDocument xmlDocument;
	
	public XmlDocumentStringer(XmlDocument xmlDocument){
		this.xmlDocument = xmlDocument;
	}

	public XmlDocument getXmlDocument() {
		return xmlDocument;
	}

	public void setXmlDocument(XmlDocument xmlDocument) {
		this.xmlDocument = xmlDocument;
	}
	
	public static String toString(Element element) {
		return toString(element, true);
	}
	
	public static String toString(Element element, boolean oneLine) {
		StringBuffer sb = new StringBuffer();
		// In multi-line mode each tag and text piece ends with a newline, but no indentation is
		// added, so nested tags all start at column zero.
		String endOfLine = (oneLine ? "" : "\n");
		if (element.isNode()) {
			sb.append(toString(element.getNode(), oneLine));
		} else {
			sb.append(element.getContent() + endOfLine);
		}
		return sb.toString();
	}
	
	public static String toString(Node node) {
		return toString(node, true);
	}
		
	public static String toString(Node node, boolean oneLine) {
		StringBuffer sb = new StringBuffer();
		String endOfLine = (oneLine ? "" : "\n");
		
		List<Attribute> attributes = node.getAttributes();
		// Attributes are joined by single spaces as name="value"; the space before them is added
		// below only when this joined text is non-empty, so a node without attributes prints as
		// <tag>.
		String atParts = ListStringer.toString(attributes, new ListStringer.Stringifier<Attribute>() {
			@Override
			public String stringify(Attribute item) {
				return String.format("%s=\"%s\"", item.getName(), item.getValue());
			}
		}, " ");
		sb.append(String.format("<%s%s>%s", node.getFullTagName(), 
				(!TextUtils.isEmpty(atParts) ? " "+atParts : ""), endOfLine));
		
		List<Element> children = new ArrayList<Element>();
		// getChildren fills the list and returns the count the loop uses; with zero children the
		// open tag is directly followed by the close tag, as in <a></a>.
		int count = node.getChildren(children);
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				Element element = children.get(i);
				sb.append(toString(element, oneLine));
			}
		}
		
		sb.append(String.format("</%s>%s", node.getFullTagName(), endOfLine));
		return sb.toString();
	}
	
	/**
	 * The instance form writes a declaration without an encoding and ends it with \n, while the
	 * static form below adds encoding="utf-8" and ends the declaration with \r\n.
	 */
	public String toString(boolean oneLine) {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\"?>\n");
		sb.append(toString(xmlDocument.getRootNode(), oneLine));
		return sb.toString();
	}
	
	@Override
	public String toString() {
		return toString(true);
	}
	
	public static String toString(XmlDocument xmlDocument) {
		return toString(xmlDocument, true);
	}

	public static String toString(XmlDocument xmlDocument, boolean oneLine) {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
		sb.append(toString(xmlDocument.getRootNode(), oneLine));
		return sb.toString();
	}
}
