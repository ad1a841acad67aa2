package com.sun.vda.service.vbox;

import com.sun.vda.service.api.ConnectionException;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.Host;
import com.sun.vda.service.persistence.PersistentVBHost;
import com.sun.vda.service.vbox.ws.VBConnection;
import com.sun.vda.service.vbox.ws.VBConnectionFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton class for making and caching VirtualBox WS Connections to all
 * configured VirtualBox hosts.
 *
 * @see VBConnection
 * @see VBHost
 *
 */
public class VBConnectionMgr {

    private Logger mLogger = Logger.getLogger(getClass().getName());

    private static VBConnectionMgr mConnectionMgr;

    // lock for each connection
    private static final Hashtable<String, Object> LOCKS = new Hashtable<String, Object>();

    // key = connection id, value = connection
    private Hashtable<String, VBConnection> mConnections;

    // keeps track of stale connections that are available to be dropped
    // key = [time the connection became stale, connection id], value = connection
    private HashMap<LinkedList, VBConnection> mStaleConnections;

    private ConnectionReaper mConnectionReaper;
    private UnresponsiveHostPoller mUnresponsiveHostPoller;
    private ArrayList<String> mUnresponsiveHostIds;

    // the amount of time to keep a dropped connection around before it's
    // assumed it won't be reused
    private static final long DROPPED_CONNECTION_TIMEOUT = 1 * 60000;

    // the amount of time to wait for all stale connections to be reaped
    private static final long CONNECTION_REAPER_INTERVAL = 1 * 60000;

    // the amount of time to wait for all unresponsive hosts to be polled
    private static final long UNRESPONSIVE_REAPER_INTERVAL = 20 * 1000;

    /**
     * Gets singleton instance of this class.
     * @return VBConnection mgr
     */
    public static synchronized VBConnectionMgr getInstance() {
        if (mConnectionMgr == null) {
            mConnectionMgr = new VBConnectionMgr();
        }
        return mConnectionMgr;
    }

    /**
     * Creates a connection mgr.
     * Sets up internal members and starts the background threads.
     */
    public VBConnectionMgr() {
        mConnections = new Hashtable<String, VBConnection>();
        mStaleConnections = new HashMap<LinkedList, VBConnection>();
        mConnectionReaper = new ConnectionReaper();
        // The background threads start as soon as the manager is built, before start() opens any
        // connections.
        mConnectionReaper.start();
        mUnresponsiveHostIds = new ArrayList<String>();
        mUnresponsiveHostPoller = new UnresponsiveHostPoller();
        mUnresponsiveHostPoller.start();
    }

    /**
     * Initializes all connections.
     *
     */
    public void start() {
        mLogger.finest("Starting VirtualBox Connection Manager.");
        openAllConnections();
    }

    /**
     * Shuts down all connections.
     *
     */
    public void stop() {
        try {
            if (mConnectionReaper != null) {
                mLogger.finest("Stopping VirtualBox Connection Manager.");
                closeAllConnections();
            }
        } catch (Exception exc) {
        	mLogger.warning(exc.getMessage());
        }
    }

    /*
     * Gets the singleton lock object associated with the connection id.
     * @param hostId ID of the connection we're accessing
     * @return Object representing a lock for the connection.
     */
    private synchronized Object getLock(String hostId) {
        Object lock = LOCKS.get(hostId);
        if (lock == null) {
            lock = new Object();
            LOCKS.put(hostId, lock);
        }
        return lock;
    }

    /**
     * Gets a connection to a host.
     * @param host host whose connection we need.
     * @return a connection to host
     * @throws ConnectionException If an error occurs while making the connection
     */
    public VBConnection getConnection(VBHost host) throws ConnectionException {
        String connId = getConnectionId(host);
        Object lock = null;
        VBConnection conn = null;
        // Every caller for the same connection id shares one lock object, so a check, create or
        // replace of that id's entry in mConnections happens one thread at a time.
        synchronized(getLock(connId)) {
            conn = mConnections.get(connId);
            if (conn == null) {
                // A host in the unresponsive list is not retried here; the caller gets a
                // ConnectionException, and only UnresponsiveHostPoller tries that host again.
                if (!isHostUnresponsive(host)) {
                    mLogger.fine("Opening New Connection to " +
                                              host.getIpOrDnsName());
                    conn = createConnection(host);
                    host.updateHostCompatibility(conn.getVersion());
                } else {
                    throw new ConnectionException("The host " + host.getIpOrDnsName() +
                                                  " is unresponsive.", null);
                }
            } else if (conn.hasExpired()) {
                mLogger.fine("Dropping stale connection to " +
                             host.getIpOrDnsName());
                // The expired connection is not closed here; it is parked with a timestamp, and
                // ConnectionReaper closes it once it has been stale for
                // DROPPED_CONNECTION_TIMEOUT.
                addStaleConnection(connId, mConnections.remove(connId));
                conn = createConnection(host);
            } else {
                conn.checkConnectionAndReconnect();
            }
        }
        return conn;
    }

    private boolean isHostUnresponsive(VBHost host) {
        synchronized (mUnresponsiveHostIds) {
            return mUnresponsiveHostIds.contains(host.getId());
        }
    }

    private VBConnection createConnection(VBHost host) throws ConnectionException {
        VBConnection conn = null;
        try {
            conn = VBConnectionFactory.getConnection(host.getIpOrDnsName(),
                                                     host.getSslPort(),
                                                     host.getUserName(),
                                                     host.getPassword());
            // The connection is stored under the host's id before open() runs.
            mConnections.put(getConnectionId(host), conn);
            conn.open();
            // A successful open clears the host from the unresponsive list, so getConnection will
            // try it directly again.
            synchronized (mUnresponsiveHostIds) {
                if (isHostUnresponsive(host)) {
                    mUnresponsiveHostIds.remove(host.getId());
                }
            }
        } catch (ConnectionException exc) {
            // The contains check keeps each host id in the list at most once, however often its
            // opens fail.
            synchronized (mUnresponsiveHostIds) {
                if (!isHostUnresponsive(host)) {
                    mUnresponsiveHostIds.add(host.getId());
                }
            }
            throw exc;
        }
        return conn;
    }

    private void addStaleConnection(String connectionUuid, VBConnection staleConn) {
        // The key order is fixed: index 0 holds the Long timestamp and index 1 the connection id,
        // and getExpiredConnections casts in that order. Because of the timestamp, one id that
        // goes stale twice gets two separate entries.
        LinkedList key = new LinkedList();
        key.add(System.currentTimeMillis());
        key.add(connectionUuid);
        mStaleConnections.put(key, staleConn);
    }

    /**
     * Closes the connection associated with the host.
     * @param host host whose connection is to be closed
     */
    public void closeConnection(VBHost host) {
        String connId = getConnectionId(host);
        synchronized (getLock(connId)) {
            VBConnection conn = mConnections.remove(connId);
            if (conn != null) {
                conn.close();
            }
            // The lock is kept, so every later getLock for this id returns this same lock object.
        }
    }

    /**
     * Closes existing connection and opens a new one using possibly updated
     * host connection information.
     *
     * @param host The host whose connection we need to reestablish
     * @throws ConnectionException If an error occurs while reconnecting.
     */
    public void reconnect(VBHost host) throws ConnectionException {
        String connId = getConnectionId(host);
        synchronized (getLock(connId)) {
            // The calling thread already holds this lock, so the synchronized block in
            // closeConnection re-enters it without blocking.
            closeConnection(host);
            VBConnection conn =
                VBConnectionFactory.getConnection(host.getIpOrDnsName(),
                                                  host.getSslPort(),
                                                  host.getUserName(),
                                                  host.getPassword());
            conn.open();
            // The new connection is stored only after open() succeeds, so if open() fails the host
            // is left with no entry.
            mConnections.put(connId, conn);
        }
    }

    /*
     * Opens a connection to all configured VirtualBox hosts.
     */
    private void openAllConnections() {
        // Each host opens on its own pooled thread, so one slow or unreachable host does not hold
        // up the rest. Failures are logged by ConnectionOpener, and createConnection adds the host
        // to the unresponsive list.
        ExecutorService threads = Executors.newCachedThreadPool();
        Collection<PersistentVBHost> pVbHostList = PersistentVBHost.getAllVBHosts();
        for (PersistentVBHost pVbHost : pVbHostList) {
            VBHost vbHost = new VBHost(pVbHost);
            threads.execute(new ConnectionOpener(vbHost));
        }
    }

    /*
     * Closes all connections.
     */
    private void closeAllConnections() {
        // Both background threads are cancelled before the connections are closed.
        mConnectionReaper.cancel();
        mUnresponsiveHostPoller.cancel();
        while (!mConnections.isEmpty()) {
            // Each pass takes the first remaining key and removes it, rather than removing entries
            // from inside a loop over the key set, which would throw
            // ConcurrentModificationException.
            String connId = mConnections.keySet().iterator().next();
            synchronized(getLock(connId)) {
                VBConnection conn = mConnections.remove(connId);
                conn.close();
                LOCKS.remove(connId);
            }
        }
    }

    /*
     * Creates the internal connection ID for the host.
     * @param host Host whose connection id needs to be created.
     * @return connection id for host
     */
    private String getConnectionId(VBHost host) {
        // The id joins the host id and its address, so the same host at a new address gets a
        // separate connection entry and lock.
        return host.getId() + host.getIpOrDnsName();
    }

    /*
     * Internal thread to manage the disconnection of stale connections.
     */
    class ConnectionReaper extends Thread {
        private boolean shouldRun = true;
        public void run() {
            while (shouldRun) {
                List<LinkedList> expiredConnKeys = getExpiredConnections();
                for (LinkedList key : expiredConnKeys) {
                    VBConnection conn = (VBConnection)mStaleConnections.remove(key);
                    disconnectConnection(conn);
                }
                sleep();
            }
        }

        private List<LinkedList> getExpiredConnections() {
            List<LinkedList> list = new ArrayList<LinkedList>();
            Set<LinkedList> keys = mStaleConnections.keySet();
            for (LinkedList key : keys) {
                Long keyTime = (Long)key.get(0);
                String connectionUuid = (String)key.get(1);
                long diff = System.currentTimeMillis() - keyTime;
                mLogger.fine("Connection " + connectionUuid + " has " +
                                      "been stale for " + diff + "ms.");
                // The reaper checks once every CONNECTION_REAPER_INTERVAL, so the actual wait can
                // run longer than the timeout. For example, a connection made stale 10 s after one
                // pass has been stale only 50 s at the next pass and is closed at the pass after
                // that, about 110 s after it went stale.
                if (diff >= DROPPED_CONNECTION_TIMEOUT) {
                    list.add(key);
                }
            }
            return list;
        }

        private void disconnectConnection(VBConnection conn) {
            try {
                mLogger.fine("Disconnecting stale connection " +
                             conn.getHostname());
                // Any exception from close is dropped here, so one failed close does not stop the
                // reaper loop.
                conn.close();
            } catch (Exception exc) {

            }
        }

        private void sleep() {
            try {
                Thread.sleep(CONNECTION_REAPER_INTERVAL);
            } catch (InterruptedException exc) {

            }
        }

        public void cancel() {
            shouldRun = false;
            // The interrupt cuts the current sleep short; with shouldRun now false, the loop ends
            // instead of waiting out the interval.
            interrupt();
        }
    }

    /*
     * Internal thread responsible for polling all of the unresponsive hosts.
     */
    class UnresponsiveHostPoller extends Thread {
        private boolean shouldRun = true;
        public void run() {
            ExecutorService threads = Executors.newCachedThreadPool();
            while (shouldRun) {
                // The loop runs over a copy because the list changes while it runs: below, and in
                // createConnection on opener threads.
                ArrayList<String> ids;
                synchronized (mUnresponsiveHostIds) {
                    ids = new ArrayList<String>(mUnresponsiveHostIds);
                }
                for (String hostId : ids) {
                    Host host;
                    try {
                        // see if the host still exists in our core configuration or not.
                        host = CoreFactory.newHost(hostId);

                        // Hosts that are no longer configured are dropped from the list and never
                        // polled again.
                        if ((host == null) || (host.getPersistentHost() == null)) {
                            synchronized (mUnresponsiveHostIds) {
                                mUnresponsiveHostIds.remove(hostId);
                            }
                        } else {
                            // fire off a connection opener for this unresponsive host.
                            threads.execute(new UnresponsiveConnectionOpener((VBHost)host));
                        }
                    } catch (ServiceException exc) {
                        // couldn't get the host, keep it in the list and
                        // retry on the next poll.
                        mLogger.log(Level.WARNING, "An error occured getting host " + hostId, exc);
                    }
                }
                sleep();
            }
        }

        private void sleep() {
            try {
                Thread.sleep(UNRESPONSIVE_REAPER_INTERVAL);
            } catch (InterruptedException exc) {

            }
        }

        public void cancel() {
            shouldRun = false;
            interrupt();
        }
    }

    /*
     * Class that tries to get a connection for the given host.
     */
    class ConnectionOpener implements Runnable {

        VBHost mHost;

        ConnectionOpener(VBHost host) {
            mHost = host;
        }

        public void run() {
            try {
                VBConnectionMgr.this.getConnection(mHost);
            } catch (ServiceException exc) {
                mLogger.warning(exc.getMessage());
                mLogger.log(Level.WARNING, "Error opening connection to "
                                                  + mHost.getIpOrDnsName(), exc);
            }
        }
    }

    /*
     * Class that tries to get a connection for the given host.
     */
    class UnresponsiveConnectionOpener implements Runnable {

        VBHost mHost;

        UnresponsiveConnectionOpener(VBHost host) {
            mHost = host;
        }

        public void run() {
            String hostAddress = null;
            try {
                // attempt to get a connection for this unresponsive host
                synchronized(getLock(getConnectionId(mHost))) {
                    // first, try to connect to this host
                    VBConnection conn = null;
                    hostAddress = mHost.getIpOrDnsName();
                    // This runs under the same per-connection lock as getConnection. It opens a
                    // fresh connection even if one is already stored, and on success
                    // createConnection removes the host from the unresponsive list.
                    conn = createConnection(mHost);
                    mHost.updateHostCompatibility(conn.getVersion());
                }
            } catch (ServiceException exc) {
                // keep on polling.
                mLogger.warning("VirtualBox host " + hostAddress +
                                " is still unresponsive: " + exc.getMessage());
            }
        }
    }
}
