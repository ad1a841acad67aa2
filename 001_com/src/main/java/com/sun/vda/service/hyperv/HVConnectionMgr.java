/*
 * Keeps one open HVConnection per host and address pair, created lazily and shared by all callers
 * until it is closed. getConnection is the only place connections are built and stored: start
 * walks every persisted host through it, while stop and closeAllConnections close entries and drop
 * them. Every access to the map goes through a synchronized method of the singleton, so two
 * threads never open the same host twice.
 */
package com.sun.vda.service.hyperv;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.persistence.PersistentHVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Singleton that makes and caches the WS-Man connections to all configured Hyper-V hosts. Each
 * connection is opened once, which starts its monitor thread, and is shared by every HVHost
 * object of that host until it is closed.
 *
 * @see HVConnection
 * @see HVHost
 */
public class HVConnectionMgr
{
    private static HVConnectionMgr mConnectionMgr;

    private Logger mLogger = Logger.getLogger(HVConnectionMgr.class.getName());

    // key = connection id (see getConnectionId), value = open connection
    private Map<String, HVConnection> mConnections = new HashMap<String, HVConnection>();

    private HVConnectionMgr()
    {
    }

    /**
     * Gets the singleton instance of this class.
     */
    public static synchronized HVConnectionMgr getInstance()
    {
        // Lazy creation is guarded by the class lock, so concurrent first calls still share one
        // instance.
        if (mConnectionMgr == null) {
            mConnectionMgr = new HVConnectionMgr();
        }
        return mConnectionMgr;
    }

    /**
     * Opens the connections to all configured Hyper-V hosts.
     */
    public void start()
    {
        mLogger.fine("Starting Hyper-V connection manager.");
        for (PersistentHVHost pHost : PersistentHVHost.getAllHVHosts()) {
            // Going through getConnection reuses a connection that is already open instead of
            // replacing it.
            getConnection(new HVHost(pHost));
        }
    }

    /**
     * Closes all connections.
     */
    public synchronized void stop()
    {
        mLogger.fine("Stopping Hyper-V connection manager.");
        for (HVConnection connection : mConnections.values()) {
            // Connections are closed while still in the map, and the map is then emptied in one
            // step, so nothing is removed during the iteration.
            connection.close();
        }
        mConnections.clear();
    }

    /**
     * Gets the connection to a host, opening it on first use. Whether the host answers is
     * tracked by the connection itself (HVConnection.isReachable).
     */
    public synchronized HVConnection getConnection(HVHost host)
    {
        String connId = getConnectionId(host);
        HVConnection connection = mConnections.get(connId);
        if (connection == null) {
            mLogger.fine("Opening new connection to " + host.getIpOrDnsName());
            connection = new HVConnection(host.getIpOrDnsName(), host.getSslPort(),
                                          host.getUserName(), host.getPassword());
            // The connection is opened before it is stored, so the map holds only connections
            // whose open call has returned.
            connection.open();
            mConnections.put(connId, connection);
        }
        return connection;
    }

    /**
     * Checks whether the host answers on its connection.
     */
    public boolean checkConnection(HVHost host) throws ServiceException
    {
        // The lock is held only while the connection is looked up; the check itself runs outside
        // it.
        return getConnection(host).checkConnection();
    }

    /**
     * Closes every connection of the host, including those made for an earlier address.
     */
    public synchronized void closeAllConnections(HVHost host)
    {
        // The trailing @ keeps host h1 from matching entries of host h10: h1@srvA matches,
        // h10@srvA does not.
        String prefix = host.getId() + "@";
        Iterator<Map.Entry<String, HVConnection>> it = mConnections.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, HVConnection> entry = it.next();
            if (entry.getKey().startsWith(prefix)) {
                entry.getValue().close();
                // Entries must be removed through the iterator; removing them from the map
                // directly would break the iteration.
                it.remove();
            }
        }
    }

    /*
     * The id joins the host id and its address, so a host moved to a new address gets a new
     * connection.
     */
    private String getConnectionId(HVHost host)
    {
        // Example: host id h1 at srvA gives h1@srvA. After a move to srvB, getConnection makes
        // h1@srvB, and the old entry stays until closeAllConnections or stop.
        return host.getId() + "@" + host.getIpOrDnsName();
    }
}
