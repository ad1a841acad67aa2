/*
 * Stand-in for the WS-Management client library (com.sun.ws.management), which no package
 * registry serves: the XML of a reply; the "wrapped" fields are the child elements of its root
 * element (the properties of an instance, or the outputs of a method).
 */
package com.sun.ws.management.client;

import com.sun.ws.management.client.exceptions.NoMatchFoundException;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ResourceState {

    private Document mDocument;

    ResourceState(Document document) {
        mDocument = document;
    }

    public Document getDocument() {
        return mDocument;
    }

    /**
     * Names of the root element's child elements, each once, in document order.
     */
    public QName[] getWrappedFieldNames() {
        Set<QName> names = new LinkedHashSet<QName>();
        Element root = mDocument.getDocumentElement();
        if (root != null) {
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    names.add(new QName(n.getNamespaceURI(), n.getLocalName()));
                }
            }
        }
        return names.toArray(new QName[0]);
    }

    /**
     * Text of the first child element of the root with this name.
     */
    public String getWrappedValueText(QName name) throws XPathExpressionException, NoMatchFoundException {
        Node node = (Node) XPathFactory.newInstance().newXPath().evaluate(path(name), mDocument, XPathConstants.NODE);
        if (node == null) {
            throw new NoMatchFoundException("No field " + name + " in the reply");
        }
        return node.getTextContent();
    }

    /**
     * Sets the text of the first child element of the root with this name, adding the element
     * when there is none.
     */
    public void setWrappedFieldValue(QName name, String value) {
        Node node;
        try {
            node = (Node) XPathFactory.newInstance().newXPath().evaluate(path(name), mDocument, XPathConstants.NODE);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException(e);
        }
        if (node == null) {
            node = mDocument.createElementNS(name.getNamespaceURI(), "p:" + name.getLocalPart());
            mDocument.getDocumentElement().appendChild(node);
        }
        node.setTextContent(value);
    }

    private static String path(QName name) {
        return "/*/*[local-name()='" + name.getLocalPart() + "' and namespace-uri()='"
            + name.getNamespaceURI() + "'][1]";
    }
}
