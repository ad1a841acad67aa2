/*
 * Stand-in for the WS-Management client library (com.sun.ws.management), which no package
 * registry serves: one WMI instance of the in-memory stand-in host, or (as a value) a reference
 * to one.
 */
package com.sun.ws.management.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class WmiObject {

    final String mNamespace;
    final String mClassName;
    final List<String> mKeys;

    /**
     * Property name to values; a value is a String or, for a reference property, a Ref.
     */
    final Map<String, List<Object>> mProperties = new LinkedHashMap<String, List<Object>>();

    WmiObject(String namespace, String className, String... keys) {
        mNamespace = namespace;
        mClassName = className;
        mKeys = Arrays.asList(keys);
    }

    String uri() {
        return mNamespace + mClassName;
    }

    WmiObject set(String name, Object... values) {
        mProperties.put(name, new ArrayList<Object>(Arrays.asList(values)));
        return this;
    }

    /**
     * First value as text, or null when the property is not set.
     */
    String get(String name) {
        for (Map.Entry<String, List<Object>> e : mProperties.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                return String.valueOf(e.getValue().get(0));
            }
        }
        return null;
    }

    /**
     * True when every selector names a property with that value (compared as WMI compares
     * strings, ignoring case).
     */
    boolean matches(Map<String, String> selectors) {
        for (Map.Entry<String, String> s : selectors.entrySet()) {
            String value = get(s.getKey());
            if (value == null || !value.equalsIgnoreCase(s.getValue())) {
                return false;
            }
        }
        return true;
    }

    Map<String, String> keySelectors() {
        Map<String, String> selectors = new LinkedHashMap<String, String>();
        for (String key : mKeys) {
            if (get(key) != null) {
                selectors.put(key, get(key));
            }
        }
        return selectors;
    }

    Ref ref() {
        return new Ref(uri(), keySelectors());
    }

    /**
     * A reference (endpoint reference) to an instance: class URI and key selectors.
     */
    static final class Ref {
        final String mUri;
        final Map<String, String> mSelectors;

        Ref(String uri, Map<String, String> selectors) {
            mUri = uri;
            mSelectors = selectors;
        }

        @Override
        public String toString() {
            return mSelectors.toString();
        }
    }
}
