/*
 * Stand-in for the WS-Management client library (com.sun.ws.management), which no package
 * registry serves: looks up resources at a WS-Management destination. The destinations are the
 * in-memory stand-in hosts of HostModel, not remote machines.
 */
package com.sun.ws.management.client;

import java.util.HashMap;
import java.util.Map;

public class ResourceFactory {

    /**
     * Without selectors a handle for the whole class is returned, which can be enumerated,
     * invoked, or read when the class has a single instance; nothing is sent for it. With
     * selectors the destination is asked for every instance whose properties match all of them.
     *
     * @param destination URL of the WS-Management service
     * @param resourceUri class URI, namespace followed by the class name
     * @param timeout message timeout in milliseconds
     * @param selectors property values the instances must have, or null
     * @return the matching resources, empty when none matches
     */
    public static Resource[] find(String destination, String resourceUri, long timeout,
                                  Map<String, String> selectors) throws Exception {
        HostModel host = HostModel.forDestination(destination);
        if (selectors == null || selectors.isEmpty()) {
            Resource resource = new EnumerableResource(host, destination, resourceUri,
                                                       new HashMap<String, String>(), null);
            resource.setMessageTimeout(timeout);
            return new Resource[] {resource};
        }
        Resource[] resources = host.find(destination, resourceUri, selectors);
        for (Resource resource : resources) {
            resource.setMessageTimeout(timeout);
        }
        return resources;
    }
}
