/*
 * Stand-in for the WS-Management client library (com.sun.ws.management), which no package
 * registry serves: makes the DOM documents that request bodies are written into.
 */
package com.sun.ws.management;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class Management {

    /**
     * Returns a new empty namespace-aware document.
     */
    public static Document newDocument() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }
}
