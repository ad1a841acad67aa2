/*
 * Stand-in for the WS-Management client library (com.sun.ws.management), which no package
 * registry serves: one item of a pulled enumeration, holding the item's XML content.
 */
package com.sun.ws.management.server;

public class EnumerationItem {

    private Object mItem;

    public EnumerationItem(Object item) {
        mItem = item;
    }

    /**
     * The item, a JAXBElement wrapping the schema type of the content.
     */
    public Object getItem() {
        return mItem;
    }
}
