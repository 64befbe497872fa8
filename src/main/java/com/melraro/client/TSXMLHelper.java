/*
 * DOM helpers for building and reading XML. createElement starts a new document when it gets no
 * parent, and otherwise adds the element to the parent's own document. node2string serialises a
 * node without an XML declaration, and parseXML returns the root element of a string. The
 * first-child and sibling helpers skip text, comment and other non-element nodes, so whitespace
 * between tags does not break a walk over elements.
 */
package com.melraro.client;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TSXMLHelper {

	public static Element createElement(Element parent, String tag,
			Object... attrVals) throws ParserConfigurationException {
		// A null parent makes this element the root of a fresh document. Every later element must
		// be given a parent from that document so all nodes share one owner.
		Document doc = parent == null ? DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().newDocument() : parent.getOwnerDocument();
		Element ele = doc.createElement(tag);
		// Attributes come as name, value pairs. A trailing name with no value is ignored, and a
		// null value is written as an empty attribute. For example, ("id", 5, "x") sets only
		// id="5".
		for (int i = 0; i + 1 < attrVals.length; i += 2)
			ele.setAttribute(String.valueOf(attrVals[i]),
					attrVals[i + 1] == null ? "" : String.valueOf(attrVals[i + 1]));
		if (parent == null)
			doc.appendChild(ele);
		else
			parent.appendChild(ele);
		return ele;
	}

	public static void createText(Element ele, String text) {
		ele.appendChild(ele.getOwnerDocument().createTextNode(text));
	}

	public static String node2string(Node node) {
		try {
			Transformer tf = TransformerFactory.newInstance().newTransformer();
			tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter sw = new StringWriter();
			tf.transform(new DOMSource(node), new StreamResult(sw));
			return sw.toString();
		} catch (TransformerException e) {
			// A transform failure becomes an unchecked exception, so callers need not declare it.
			throw new IllegalStateException(e);
		}
	}

	public static Element parseXML(String xml)
			throws ParserConfigurationException, SAXException, IOException {
		// Parsing reads the whole string and throws SAXException on malformed XML; the document
		// element is returned and its owner document stays reachable from it.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)))
				.getDocumentElement();
	}

	public static Element getFirstChildElement(Element ele) {
		return nextElement(ele.getFirstChild());
	}

	public static Element getNextSibling(Element ele) {
		return nextElement(ele.getNextSibling());
	}

	/**
	 * Returns the node itself if it is an element, otherwise the next element among its following
	 * siblings, or null when none is left.
	 */
	private static Element nextElement(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
			node = node.getNextSibling();
		return (Element) node;
	}
}
