/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 3.0 API), which no package
 * registry serves: logs on to the web service of an endpoint URL and hands out
 * session objects.
 */
package com.sun.xml.ws.commons.virtualbox_3_0;

import java.util.Map;

import javax.xml.ws.WebServiceFeature;

import org.virtualbox.standin.HostModel;
import org.virtualbox.standin.Session;
import org.virtualbox_3_0.VboxPortType;

public class IWebsessionManager {

    private final VboxPortType port;

    /**
     * @param requestContext the JAX-WS request context; its user name and password keys serve a
     *        logon without credentials
     * @param features not used
     */
    public IWebsessionManager(String url, Map<String, Object> requestContext, WebServiceFeature[] features) {
        port = new VboxPortType(url, requestContext);
    }

    /** Logs on; a null user or password is taken from the request context. */
    public IVirtualBox logon(String username, String password) {
        return new IVirtualBox(port.logon(username, password), port);
    }

    public ISession getSessionObject(IVirtualBox refIVirtualBox) {
        return port.call(() -> {
            port.resolve(refIVirtualBox.getRef(), HostModel.class);
            Session session = port.getWebSession().newSession();
            return new ISession(port.ref(session), port);
        });
    }

    /** Logs off, which closes the session objects of the web session. */
    public void disconnect(IVirtualBox refIVirtualBox) {
        port.logoff();
    }
}
