/*
 * Stand-in for the remote-access gateway host's broker interface
 * (com.tarantella.tta.webservices.vsbim), which no package registry serves: what the host calls
 * on a broker plug-in.
 */
package com.tarantella.tta.webservices.vsbim;

import java.util.List;
import java.util.Map;

/**
 * A plug-in that hands out virtual servers. The host loads it by class name through its public
 * no-argument constructor and calls initialise once with the broker's parameters. For a user it
 * then lists the virtual servers the user may use and starts the one chosen. A virtual server is
 * handed over as a map of named properties, which the host passes on to its protocol runtimes.
 */
public interface VirtualServerBroker
{
    public void initialise(Map<String, String> parameters)
            throws VirtualServerBrokerException;

    public List<Map<String, String>> listVirtualServers(UserCredentials credentials)
            throws VirtualServerBrokerException;

    /**
     * Starts a virtual server for the user.
     * @param virtualServer One of the maps listVirtualServers returned, or null if the user
     *        chose none.
     * @return The properties of the started virtual server.
     */
    public Map<String, String> startVirtualServer(UserCredentials credentials,
            Map<String, String> virtualServer) throws VirtualServerBrokerException;
}
