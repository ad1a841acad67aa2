/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 2.0 API), which no package
 * registry serves: connects to the web service of an endpoint URL.
 * The host model speaks the 3.0 API, so through this generation only the version probe is
 * served (VirtualBox.connect, IVirtualBox.getVersion, VirtualBox.disconnect); every other
 * call is refused with a fault.
 */
package com.sun.xml.ws.commons.virtualbox;

import java.util.Map;

import javax.xml.ws.WebServiceFeature;

import org.virtualbox.VboxPortType;

public class VirtualBox {

    /**
     * Logs on to the web service.
     * @param username the user, or null for the one of the request context
     * @param password the password, or null for the one of the request context
     * @param requestContext the JAX-WS request context
     * @param features not used
     */
    public static IVirtualBox connect(String url, String username, String password,
            Map<String, Object> requestContext, WebServiceFeature[] features) {
        VboxPortType port = new VboxPortType(url, requestContext);
        return new IVirtualBox(port.logon(username, password), port);
    }

    /** Logs off. */
    public static void disconnect(IVirtualBox vbox) {
        vbox.getRemoteWSPort().logoff();
    }
}
