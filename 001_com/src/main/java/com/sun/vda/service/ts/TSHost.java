/*
 * Represents one terminal server as a Host whose settings live in a PersistentTSHost and whose
 * remote calls go through a WSManTSConnection built from those settings. The two static methods
 * work without a TSHost instance: each trusts the supplied certificate only while its call runs,
 * then removes it in a finally block even when the call throws. Session counts, session lists,
 * metrics and the accessibility check are delegated to the connection; desktop, network-adapter
 * and core figures are fixed or empty.
 */
package com.sun.vda.service.ts;

import com.sun.vda.service.api.ConnectionException;
import com.sun.vda.service.api.NetworkAdapter;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.core.Host;
import com.sun.vda.service.hyperv.wsman.WSManConnection;
import com.sun.vda.service.persistence.PersistentTSHost;
import com.sun.vda.service.util.CustomTrustManager;
import com.sun.vda.service.vbox.HostMetrics;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;

public class TSHost extends Host {
    private WSManTSConnection mConnection;
    
    /**
     * Uses a plain WSManConnection outside the shared cache and checks only that it answers,
     * unlike checkIsHostAccessible, which also requires the TermService service to be running.
     */
    public static void checkHostIsAccessible(String ipOrDns, int sslPort, String username, String password, X509Certificate certificate) throws ServiceException {
        // Check connection to host is ok
        try {
            CustomTrustManager.addTemporaryCertificate(certificate);
            WSManConnection connection = new WSManConnection(ipOrDns, sslPort, username, password);
            if (!connection.checkConnection()) {
                throw new ServiceException("error_ts_host_unreachable", new Object[]{"checkConnectionFailed"});
            }
        } finally {
            CustomTrustManager.removeTemporaryCertificate(certificate);
        }
    }
    
    /**
     * The connection made here is taken from, or added to, the shared cache in WSManTSConnection
     * and stays there after the certificate is removed; a null cluster answer falls back to the
     * host's own address.
     */
    public static String queryClusterIpOrDns(String ipOrDns, int sslPort, String username, String password, X509Certificate certificate) throws ServiceException {
        String clusterIpOrDns = null;
        try {
            CustomTrustManager.addTemporaryCertificate(certificate);
            WSManTSConnection connection = new WSManTSConnection(ipOrDns, sslPort, username, password);
            clusterIpOrDns = connection.getClusterIpOrDns();
        } finally {
            CustomTrustManager.removeTemporaryCertificate(certificate);
        }
        return clusterIpOrDns == null ? ipOrDns : clusterIpOrDns;
    }

    /**
     * Fills a fresh persistent record, marks the host enabled and records the designated cluster;
     * the connection uses the same four values, so it is shared with any other object built for
     * them.
     */
    public TSHost(String ipOrDns, int sslPort, String username, String password, Certificate certificate, String designatedClusterIpDns) {
        super(new PersistentTSHost());
        // Set the parameters
        this.setIpOrDnsName(ipOrDns);
        this.setSslPort(sslPort);
        this.setUserName(username);
        this.setPassword(password);
        this.setSslCertificate(certificate);
        this.setEnabled(true);
        this.setClusterIpOrDns(designatedClusterIpDns);
        // Create an administration connection for this host
        mConnection = new WSManTSConnection(ipOrDns, sslPort, username, password);
    }

    public TSHost(String ipOrDns) {
        this(PersistentTSHost.getFromDB(ipOrDns));
    }

    /**
     * Rebuilds the connection from the persisted address, port and account, which is how a host
     * loaded from the database by address gets one.
     */
    public TSHost(PersistentTSHost persistent) {
        super(persistent);
        mConnection = new WSManTSConnection(getIpOrDnsName(), getSslPort(), getUserName(), getPassword());
    }
    
    public PersistentTSHost getPersistentTSHost() {
        return (PersistentTSHost) getPersistentHost();
    }
    
    public Hashtable<String, Integer> getSessionCounts() throws ServiceException {
        return mConnection.getSessionCounts();
    }
    
    public Collection<TSSession> getSessions(String filter, int maxSessions) throws ServiceException {
        return mConnection.getSessions(filter, maxSessions);
    }
    
    //
    // protected methods
    //
    @Override
    protected void closeAllConnections() {
        // Drops only this object's reference; the underlying WSManConnection stays in the shared
        // cache of WSManTSConnection.
        mConnection = null;
    }
    
    //
    // public methods
    //
    @Override
    public int getCoreCount() throws ServiceException {
        return 1;
    }

    @Override
    public int getCoreSpeed() throws ServiceException {
        return 1;
    }

    @Override
    public HostMetrics getMetrics() throws ServiceException {
        return mConnection.getMetrics();
    }

    @Override
    public void checkIsHostAccessible() throws ServiceException {
        if (!mConnection.checkConnection()) {
            throw new ServiceException("error_ts_host_unreachable", new Object[]{"checkConnectionFailed"});
        }
    }

    @Override
    public Collection<Desktop> getManagedDesktops() throws ServiceException {
        return new LinkedList<>();
    }

    @Override
    public void reconnect() throws ConnectionException {
    }
    
    public WSManTSConnection getConnection() {
        return mConnection;
    }

    @Override
    public LinkedList<NetworkAdapter> getNetworkAdapters(boolean enabledOnly) throws ServiceException {
        return new LinkedList<>();
    }
}
