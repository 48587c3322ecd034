/*
 * Evaluates XPath expressions against DOM nodes and returns either every match or the first one.
 */
package jp.co.evrovel.openstaging.common;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOMノードをXPathで検索する。
 */
public class XMLConverter {

	/**
	 * Each converter has one XPath object, and an XPath object must not be used by several threads
	 * at the same time.
	 */
	private final XPath xpath = XPathFactory.newInstance().newXPath();

	public NodeList selectNodes(Node context, String expression) throws XPathExpressionException {
		return (NodeList) xpath.evaluate(expression, context, XPathConstants.NODESET);
	}

	public Node selectSingleNode(Node context, String expression) throws XPathExpressionException {
		// Returns null when nothing matches, whereas selectNodes returns an empty list.
		return (Node) xpath.evaluate(expression, context, XPathConstants.NODE);
	}
}
