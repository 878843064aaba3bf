/*
 * Checked signal that a TraverseContext throws to end a walk early; the traversal entry points in
 * XmlDocument catch it.
 */
package com.tj.app.diallauncher.base.common.xml;

public class StopTraverseException extends Exception {
	public StopTraverseException() { super(); }
	public StopTraverseException(String message, Throwable cause) { super(message, cause); }
	public StopTraverseException(String message) { super(message); }
	public StopTraverseException(Throwable cause) { super(cause); }
}
