/*
 * Stand-in for the WS-Management client library (com.sun.ws.management), which no package
 * registry serves: one resource (a class, an instance or a shell) at a destination, with the
 * WS-Transfer get and put and custom actions sent to the in-memory stand-in host.
 */
package com.sun.ws.management.client;

import java.util.Map;

import org.w3c.dom.Document;

public class Resource {

    final HostModel mHost;
    final String mDestination;
    final String mResourceUri;
    final Map<String, String> mSelectors;

    /**
     * The instance as pulled from an enumeration, or null when get asks the host again.
     */
    final WmiObject mPulled;

    long mMessageTimeout;

    Resource(HostModel host, String destination, String resourceUri, Map<String, String> selectors,
             WmiObject pulled) {
        mHost = host;
        mDestination = destination;
        mResourceUri = resourceUri;
        mSelectors = selectors;
        mPulled = pulled;
    }

    public ResourceState get() throws Exception {
        return mHost.get(this);
    }

    public void put(ResourceState state) throws Exception {
        mHost.put(this, state);
    }

    /**
     * Sends a custom action (a method of the class, or a shell action) with the given body.
     *
     * @param action the action URI, e.g. the resource URI, "/" and the method name
     * @param body the body document, or null for an action without a body
     * @return the reply
     */
    public ResourceState invoke(String action, Document body) throws Exception {
        return mHost.invoke(this, action, body);
    }

    public String getResourceUri() {
        return mResourceUri;
    }

    /**
     * The timeout is only stored in this stub, and nothing here reads it; the library applies it
     * to the requests it sends.
     */
    public void setMessageTimeout(long timeout) {
        mMessageTimeout = timeout;
    }
}
