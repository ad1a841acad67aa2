package com.sun.vda.service.vmware;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.persistence.PersistentVCHost;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * Keeps track of all VirtualCenter connections. 
 * This is a singleton.
 */
public class VCConnectionMgr
{
    /**
     * The connection reaper thread wakes up after this interval
     * and closes all connections that are not alive.
     */
    public static final long KEEP_ALIVE_INTERVAL = 10*1000L;


    private static VCConnectionMgr mMgrInstance;
    private Logger logger;
    /**
     * Keyed by the list [URL, user name, password] in that order. LinkedList compares elements in
     * order, so a new list with the same three strings finds an existing entry. addConnection,
     * removeConnection and openConnection must build the key the same way.
     */
    private HashMap<LinkedList<String>, VCConnection> mConnections;
    private Thread mConnectionReaper;
    /**
     * Read by the reaper thread on every pass of its loop. Setting it false makes the reaper exit
     * after its current sleep or interrupt.
     */
    private boolean mKeepAlive;


    /**
     * Private so that getInstance() is the only way to obtain the manager.
     */
    private VCConnectionMgr()
    {
        logger = Logger.getLogger(getClass().getName());
        mConnections = new HashMap<LinkedList<String>, VCConnection>();
    }


    /**
     * @return the connection manager
     */
    public static synchronized VCConnectionMgr getInstance()
    {
        // Created lazily. The method is synchronized, so concurrent first calls still create only
        // one instance.
        if (mMgrInstance == null)
            mMgrInstance = new VCConnectionMgr();

        return mMgrInstance;
    }


    /**
     * Starts monitoring VirtualCenter connections.
     * @param aKeepConnectionsAlive whether connections to all configured
     * VirtualCenters should be opened right away.
     */
    public synchronized void start(boolean aKeepConnectionsAlive)
    {
        logger.fine("Started VirtualCenter connection manager.");
        // The reaper always starts, whatever the argument is. The argument only decides whether
        // connections are opened up front.
        setKeepConnectionsAlive(true);
        if (aKeepConnectionsAlive)
            openAllConnections();
    }


    /**
     * Opens a connection to each VirtualCenter Host specified in the database.
     */
    private void openAllConnections()
    {
        /* Open all connections. */
        Collection<PersistentVCHost> pvchs = PersistentVCHost.getAllVCHosts();
        ExecutorService executor;

        logger.finer("Opening connections to all configured VirtualCenters.");
        // Each host is opened on its own pool thread, so a slow or unreachable host does not hold
        // up the others. start() returns without waiting for any of them.
        executor = Executors.newCachedThreadPool();
        for (PersistentVCHost pvch : pvchs) {
            executor.execute(new ConnectionOpener(pvch.getIpOrDnsName(),
                                                  pvch.getPort(),
                                                  pvch.getUserName(),
                                                  pvch.getPassword()));
        } 
    }


    /**
     * Stops monitoring VirtualCenter connections and closes all connections.
     */
    public synchronized void stop()
    {
        try {
            // The reaper is stopped before closing, so it does not reap connections that are being
            // closed here.
            setKeepConnectionsAlive(false);
            closeAllConnections();
            logger.fine("Stopped VirtualCenter connection manager.");
        } catch (Exception e) {
            // Failures are only logged, so stop() never throws to its caller.
            logger.warning(e.getMessage());
        }
    }


    /**
     * Closes all connections to the VirtualCenter servers.
     */
    private void closeAllConnections()
    {
        logger.finer("Closing all connections to configured VirtualCenters.");
        for (VCConnection connection : mConnections.values()) {
            connection.close();
            logger.finest("Closed connection to " + connection.getURL());
        }
        // Cleared after the loop, so every connection in the table has had close() called, and the
        // next openConnection for any key creates a fresh connection.
        mConnections.clear();
    }


    /**
     * Returns an open connection.
     * @return an open connection to the corresponding VirtualCenter server.
     * @throws ServiceException if the connection can not be opened.
     */
    public static synchronized VCConnection getConnection(String ipOrDnsName,
                                                          int port,
                                                          String username,
                                                          String password)
        throws ServiceException
    {
        // This is a static synchronized method, so it holds the class lock. Callers going through
        // here open connections one at a time, even though openConnection itself does not hold the
        // instance lock while opening.
        return getInstance().openConnection(ipOrDnsName,
                                            port, username, password);
    }


    /**
     * Adds a connection to the cache table of open connections.
     * @param aConnection the connection to add.
     */
    public synchronized void addConnection(VCConnection aConnection)
    {
        LinkedList<String> key;
        
        key = new LinkedList<String>();
        key.add(aConnection.getURL());
        key.add(aConnection.getUsername());
        key.add(aConnection.getPassword());
        // An existing entry with the same URL, user and password is replaced.
        mConnections.put(key, aConnection);
    }


    /**
     * Removes a connection from the cache table of open connections.
     * @param aConnection the connection to remove.
     */
    public synchronized void removeConnection(VCConnection aConnection)
    {
        LinkedList<String> key;
        
        key = new LinkedList<String>();
        key.add(aConnection.getURL());
        key.add(aConnection.getUsername());
        key.add(aConnection.getPassword());
        // The key is rebuilt from the connection's own URL, user and password. Only an entry
        // stored under those exact three values is removed.
        mConnections.remove(key);
    }


    /** @return a copy of the map of open connections. */
    public synchronized Map<LinkedList<String>, VCConnection> getConnections()
    {
        // Callers get a snapshot, so iterating it is not affected by later adds or removes.
        return new HashMap<LinkedList<String>, VCConnection>(mConnections);
    }


    /** @return the number of open connections. */
    public synchronized int getNumberOfConnections()
    {
        return mConnections.size();
    }


    /**
     * Returns an open connection to the specified VirtualCenter server. 
     * @param ipOrDnsName ip address or dns name of the VirtualCenter server.
     * @param port the port of the VirtualCenter server.
     * @param username the user name used to connect to the VirtualCenter server.
     * @param password the password used to connect to the VirtualCenter server.
     * @return an open connection to the corresponding 
     * VirtualCenter server.
     * @throws ServiceException if the connection can not be opened.
     */
    public VCConnection openConnection(String ipOrDnsName, 
                                       int port, 
                                       String username, 
                                       String password)
        throws ServiceException
    {
        String url;
        LinkedList<String> key;
        VCConnection connection = null;
        
        // The key uses the URL built from host and port, so "host", 443 and the URL stored by
        // addConnection match.
        url = VCConnection.getURL(ipOrDnsName, port);
        // Only the lookup holds the lock. The network open below runs unlocked, so a slow server
        // does not block other synchronized calls on this manager.
        synchronized (this) {
            key = new LinkedList<String>();
            key.add(url);
            key.add(username);
            key.add(password);
            connection = mConnections.get(key);
        }
        if (connection == null) {
            /* Create the connection object and open it. */
            connection = new VCConnection(ipOrDnsName, port, 
                                          username, password);
            // If open() throws, the connection is not added to the table and the ServiceException
            // reaches the caller.
            connection.open();

            /* Add it to the connection pool. */
            addConnection(connection);
            logger.fine("Successfully opened connection to " + 
                        connection.getURL());
        }
        return connection;
    }


    /**
     * Closes all connections that are not alive.
     */
    public void reapConnections()
    {
        // This iterates a copy from getConnections(), so removeConnection can change the live
        // table inside the loop without a ConcurrentModificationException.
        for (VCConnection connection : getConnections().values()) {
            if (! connection.isAlive()) {
                connection.close();
                removeConnection(connection);
                logger.finer("Reaped connection to: " + connection.getURL());
            }
        }
    }


    /**
     * Determines whether VirtualCenter connections should be monitored.
     * @param aKeepAlive whether VirtualCenter connections should be monitored.
     *
     * If connections are supposed to be kept alive, then a dedicated thread 
     * will wake up periodically and close all connections that are
     * not alive.
     */
    public void setKeepConnectionsAlive(boolean aKeepAlive)
    {
        mKeepAlive = aKeepAlive;
        if (mConnectionReaper != null) {
            // Interrupting cuts short a sleeping reaper, so it rechecks mKeepAlive right away
            // instead of waiting up to KEEP_ALIVE_INTERVAL.
            if (mConnectionReaper.isAlive())
                mConnectionReaper.interrupt();
            mConnectionReaper = null;
        }
        if (aKeepAlive) {
            mConnectionReaper = new Thread(new ConnectionReaper());
            mConnectionReaper.start();
        } 
    }


    /**
     * Periodically wakes up and closes all connections that are not alive.
     */
    class ConnectionReaper implements Runnable
    {
        public void run()
        {
            logger.finest("Started connection reaper thread.");
            while (mKeepAlive) {
                try {
                    /* Close all connections that are not alive. */
                    Thread.currentThread().sleep(KEEP_ALIVE_INTERVAL);
                    // This runs every KEEP_ALIVE_INTERVAL (10,000 ms = 10 s) for as long as
                    // mKeepAlive is true.
                    reapConnections();
                } catch (InterruptedException e) {
                }
            }
            logger.finest("Stopped connection reaper thread.");
        }
    }


    /**
     * Opens a connection to a specified VirtualCenter host. 
     */
    class ConnectionOpener implements Runnable
    {
        private String mUserName;
        private String mPassword;
        private String mIpOrDns;
        private int mPort;


        ConnectionOpener(String aIpOrDns,
                         int aPort,
                         String aUserName, 
                         String aPassword)
        {
            mUserName = aUserName;
            mPassword = aPassword;
            mIpOrDns = aIpOrDns;
            mPort = aPort;
        }


        public void run()
        {
            try {
                // Opening through the manager caches the connection, so later openConnection calls
                // with the same credentials reuse it.
                openConnection(mIpOrDns, mPort, mUserName, mPassword);
            } catch (ServiceException e) {
                // Failures are logged per host. One bad host does not stop the other openers.
                logger.warning(e.getMessage());
            }
        }
    }


};
