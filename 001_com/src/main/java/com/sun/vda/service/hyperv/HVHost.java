package com.sun.vda.service.hyperv;

import com.sun.vda.service.api.ConnectionException;
import com.sun.vda.service.api.NetworkAdapter;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.Host;
import com.sun.vda.service.hyperv.wsman.WSManConnection;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentHVHost;
import com.sun.vda.service.util.CustomTrustManager;
import com.sun.vda.service.vbox.HostMetrics;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.LinkedList;
import java.util.logging.Logger;

/**
 * Wraps a Hyper-V host reached over WS-Man; all remote work goes through an HVConnection obtained
 * from HVConnectionMgr for this host.
 */
public class HVHost extends Host
{
    private Logger    mLogger = Logger.getLogger(HVHost.class.getName());

    private HVConnection mConnection;

    /**
     * Called to check whether the specified host is accessible.  If the host
     * is not accessible this call will throw an exception.
     * @param ipOrDnsName  IP or DNS name of HyperV host
     * @param sslPort      SSL port to connect to on HyperV host
     * @param account      User account to use on HyperV host
     * @param password     Password required to access HyperV host
     * @param cert         SSL certificate for the HyperV host
     */
    public static void checkHostIsAccessible(String ipOrDnsName, int sslPort, String account, String password, X509Certificate cert)
        throws ServiceException
    {
        // The certificate is removed in the finally block even when connection setup or the check
        // throws, so a failed check leaves no temporary certificate behind.
        try {
            // The certificate is added to the temporary certificates of the
            // TrustManager for the duration of the check and removed afterwards.
            CustomTrustManager.addTemporaryCertificate(cert);

            // The connection is created only after the certificate is registered, so the check
            // runs while it is present.
            WSManConnection conn = new WSManConnection(ipOrDnsName, sslPort, account, password);
            if (!conn.checkConnection()) {
                throw new ServiceException("Error connecting to Hyper-V", new Object[]{"checkConnectionFailed"});
            }
        } finally {
            CustomTrustManager.removeTemporaryCertificate(cert);
        }
    }

    /**
     * The manager is handed this host only after address, port, credentials and certificate are
     * set. setEnabled(true) also runs the resume check below.
     */
    public HVHost(String ipOrDnsName, int sslPort, String account, String password, Certificate cert)
    {
        super(new PersistentHVHost());

        setIpOrDnsName(ipOrDnsName);
        setSslPort(sslPort);
        setUserName(account);
        setPassword(password);
        setSslCertificate(cert);
        setEnabled(true);

        mConnection = HVConnectionMgr.getInstance().getConnection(this);
    }   

    /**
     * Loads the persistent record by name and delegates to the persistence-based constructor.
     */
    public HVHost(String name)
    {
        this(PersistentHVHost.getFromDB(name));
    }

    public HVHost(PersistentHVHost pHost)
    {
        super(pHost);
        mConnection = HVConnectionMgr.getInstance().getConnection(this);
    }

    public PersistentHVHost getPersistentHVHost() {
        return (PersistentHVHost)getPersistentHost();
    }        

    @Override
    protected void closeAllConnections()
    {
        HVConnectionMgr.getInstance().closeAllConnections(this);
    }

    @Override
    public int getCoreCount() throws ServiceException
    {
        return 1;
    }

    @Override
    public int getCoreSpeed() throws ServiceException
    {
        return 1;
    }
    
    @Override
    public HostMetrics getMetrics() throws ServiceException
    {
        return getConnection().getMetrics();
    }
    
    public HostMetrics getMemoryMetrics() throws ServiceException
    {
        return getConnection().getMemoryMetrics();
    }
    
    public HostMetrics getVMLoad() throws ServiceException {
        return getConnection().getVMLoad();
    }
        

    /**
     * Checks whether the host is reachable.
     */
    @Override
    public void checkIsHostAccessible() throws ServiceException
    {
        if (!HVConnectionMgr.getInstance().checkConnection(this)) {
            throw new ServiceException("Error connecting to Hyper-V", new Object[]{"checkConnectionFailed"});
        }
    }

    /**
     * Reconnect to the host.  Typically called when
     * an existing connection is not responding.
     */
    @Override
    public void reconnect() throws ConnectionException
    {
        // All connections for this host are closed before a new one is obtained and stored in
        // mConnection.
        closeAllConnections();
        mConnection = HVConnectionMgr.getInstance().getConnection(this);
    }

    /**
     * Gets the machine instances of all of the desktops on this host.
     */
    public Collection<HVDesktop> getAllDesktops() throws ServiceException
    {
        Collection<HVDesktop> desktops = getConnection().getAllDesktops();

        // Desktops from the connection are bound to this host before being returned; an empty
        // collection is returned unchanged.
        for (HVDesktop desktop : desktops) {
            desktop.setHost(this);
        }
        return desktops;
    }

    /**
     * Returns the network adapters available on this host.  This allows
     * the caller to choose which network adapter they would like to use
     * for a particular desktop.
     * @param includeBridged        include physical network adapters
     * @return A list of NetworkAdapter objects
     */
    @Override
    public LinkedList<NetworkAdapter> getNetworkAdapters(boolean includeBridged) throws ServiceException
    {
        return getConnection().getNetworkAdapters(includeBridged);
    }

    public void createVM(final HVDesktop desktop) throws ServiceException
    {
        final HVHost host = this;
        // The VM is created on Hyper-V first. Its external id and host are then committed with
        // retry, and refresh re-reads the host before another attempt.
        final String id = getConnection().createVM(desktop);
        PersistenceManager.retry(new PersistenceRetryLogic() {
            public void doAction() throws ServiceException {
                desktop.setExternalId(id);
                desktop.setHost(host);
                desktop.commit();
            }
            public void refresh() throws ServiceException {
                host.update();
            }
        }, "Could not set host for desktop: "+desktop);

        long mem = desktop.getMemorySize();
        // A memory size of 0 leaves the VM's memory untouched. A failure to set it is only logged
        // and creation continues.
        if (mem != 0) {
            try {
                getConnection().setMemorySize(desktop, mem);
            } catch (ServiceException e) {
                mLogger.finest("Error creating VM: " + e.getMessage());
            }
        }

        // Network, disk and DVD controller are attached in this order. Any failure here propagates
        // after the desktop is already committed with its id and host.
        getConnection().assignNetwork(desktop);

        getConnection().assignDisk(desktop);

        getConnection().assignDVDController(desktop);
    }

    public void destroyVM(final HVDesktop desktop) throws ServiceException
    {
        // Without an external id nothing is destroyed and the host stays attached.
        if (desktop.getExternalId() == null) {
            return;
        }

       try {
           getConnection().destroyVM(desktop);
       } catch (ConnectionException e) {
           // If the error is a connection error, we need to add
           // the desktop as an orphan.  This way if the host
           // comes back we can delete the orphan
           addOrphan(desktop.getExternalId());
       } catch (ServiceException e) {
           // The return still runs the finally block, so the host is detached after any failure.
           mLogger.finest("Error destroying Hyper-V VM: " + e.getMessage());
           return;
       } finally {
           // Detach the host from the desktop in every case
           PersistenceManager.retry(new PersistenceRetryLogic() {
               public void doAction() throws ServiceException {
                   desktop.setHost(null);
                   desktop.commit();
               }
               public void refresh() throws ServiceException {
                   desktop.update();
               }
           }, "Could not unset host for desktop: "+desktop);
       }
    }

    public HVConnection getConnection() throws ServiceException
    {
        // Every remote call goes through this check; an unreachable host fails with its address
        // and port.
        if (!mConnection.isReachable()) {
            Object[] args = { getIpOrDnsName(), getSslPort() };
            throw new ConnectionException("error_host_unreachable", args);
        }
        return mConnection;
    }

    public void addOrphan(String name)
    {
        // Uses mConnection directly without the reachability check, so orphans can be recorded
        // while the host is down.
        mConnection.addOrphan(name);
    }
    
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // Desktops are resumed only when a suspended host is enabled, not when it is disabled.
        if (enabled && isSuspended()) {
            resumeDesktops();
        }
    }

    public String getHyperVVersion() {
        try {
            return getConnection().getHyperVVersion();
        } catch (ServiceException e) {
            return "";
        }
    }

    public LinkedList<String> getISOImages(String path, String type) throws ServiceException {
        return getConnection().getISOImages(path, type);
    }
    
}
