/*
 * Stand-in for the WS-Management client library (com.sun.ws.management), which no package
 * registry serves: the context of one enumeration, the instances it selected and how far they
 * have been pulled.
 */
package com.sun.ws.management.client;

import java.util.List;

public class EnumerationCtx {

    final List<WmiObject> mItems;

    /**
     * Property names a WQL select named, or null for all properties.
     */
    final List<String> mFields;

    int mPosition;

    EnumerationCtx(List<WmiObject> items, List<String> fields) {
        mItems = items;
        mFields = fields;
    }
}
