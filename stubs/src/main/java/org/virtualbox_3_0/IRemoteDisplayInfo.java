/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS types of the 3.0 API), which no package
 * registry serves: the state of a machine's remote display server and its client.
 */
package org.virtualbox_3_0;

public class IRemoteDisplayInfo {

    protected boolean active;
    protected String clientName;
    protected String clientIP;
    protected long clientVersion;

    /**
     * The fields are set only here, where the JAXB bean has a no-argument constructor and setters.
     */
    public IRemoteDisplayInfo(boolean active, String clientName, String clientIP, long clientVersion) {
        this.active = active;
        this.clientName = clientName;
        this.clientIP = clientIP;
        this.clientVersion = clientVersion;
    }

    public boolean isActive() {
        return active;
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientIP() {
        return clientIP;
    }

    public long getClientVersion() {
        return clientVersion;
    }
}
