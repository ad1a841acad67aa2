/*
 * Brings one VirtualBox desktop up on a host, as a job. The constructor stores the desktop's ids,
 * an optional host id and an optional floppy image as job properties, and runJob reloads the
 * desktop from these. Unless the desktop is already running, registerAndStartDesktop picks a host
 * in this order: the stored host, then the host the desktop was suspended on, then one chosen by
 * selectNewHost. It then shares the desktop's volume with that host and registers the desktop with
 * an RDP port that getRDPPort has locked on this job. Finally, startDesktop restores, resumes or
 * boots the desktop. Any error leaves the job FAILED, with the error message as its progress
 * detail.
 */
package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.ConnectionException;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentJob;
import com.sun.vda.service.persistence.PersistentStorageInitiator;
import com.sun.vda.service.storage.Initiator;
import com.sun.vda.service.vbox.VBDesktop;
import com.sun.vda.service.vbox.VBDesktopProvider;
import com.sun.vda.service.vbox.VBHost;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StartVBDesktopJob extends PoolJob {
    private final Logger mLogger =
        Logger.getLogger(this.getClass().getName());

    /**
     * Job property keys; getDesktop rebuilds the desktop from the external-id and provider-id
     * values, and DESKTOP_NAME is public so other code can read the name.
     */
    private static final String DESKTOP_ID = "desktopId";

    public static final String DESKTOP_NAME = "desktopName";

    private static final String DESKTOP_EXTERNAL_ID = "desktopExternalId";

    private static final String DESKTOP_PROVIDER_ID = "desktopProviderId";

    private static final String HOST_ID = "hostId";

    private static final String FLOPPY_IMAGE = "floppyImage";

    /** Copy constructor. */
    public StartVBDesktopJob(PersistentJob iPersistenceObject) throws ServiceException {
        super(iPersistenceObject);
    }

    public StartVBDesktopJob(Desktop iDesktop, VBHost iHost, Pool iPool,
        String iFloppyImage) throws ServiceException {
        super(PersistentJob.JobType.START_VB_DESKTOP, "Service", iPool);

        // Stores id, name, external id and provider id; getDesktop later reads back only the
        // external id and provider id.
        setDesktop(iDesktop);

        // A null host stores no HOST_ID, so getHost returns null and registerAndStartDesktop has
        // to find a host itself.
        setHost(iHost);

        setFloppyImage(iFloppyImage);

        //
        // Set default visibility to false
        //
        setVisibility(false);
    }

    @Override
    public void cleanup() throws ServiceException {
        // Marks the job FAILED through PersistenceManager.retry; here doAction only sets the
        // status, and the commit is made in refresh.
        PersistenceManager.retry(new PersistenceRetryLogic() {
                @Override
                public void doAction() throws com.sun.vda.service.api.ServiceException {
                    setStatus(Status.FAILED);
                }

                @Override
                public void refresh() throws com.sun.vda.service.api.ServiceException {
                    commit();
                }
            }, "Error setting Job state to FAILED.");
    }

    @Override
    public boolean supportsCancel() {
        return false;
    }

    @Override
    public void runJob() throws ServiceException {
        try {
            final VBDesktop desktop = getDesktop();

            Pool pool = getPool();

            // An already running desktop completes the job without touching hosts, ports or the
            // volume.
            if (desktop.isRunning()) {
                // desktop already running... done.
                setStatus(Status.COMPLETED);
                return;
            }

            // check if storage that contains desktop is enabled
            if (!isStorageEnabled(desktop)) {
                // Message arguments for the error key: the storage's IP or DNS name, then the
                // desktop name.
                Object[] args = new Object[] {
                    desktop.getVolume().getStorage().getIpOrDnsName(),
                    desktop.getName() };

                throw new ServiceException("error_desktop_storage_disabled", args);
            }

            try {
                registerAndStartDesktop(desktop, pool);
            } catch (PersistenceOLException ple) {
                mLogger.log(Level.WARNING,
                    "Could not start desktop '" + desktop.getName() + "'!",
                    ple);

                throw new ServiceException("error_internal", ple);
            } catch (ServiceException se) {
                mLogger.log(Level.WARNING,
                    "Could not start desktop '" + desktop.getName() + "'!",
                    se);

                throw se;
            }

            setStatus(Status.COMPLETED);
        } catch (Exception e) {
            // An unexpected error account: the job failed.
            //
            setStatus(Status.FAILED);

            mLogger.throwing("StartVBDesktopJob", "runJob", e);

            setProgressDetail(e.getMessage());
        }
    }

    @Override
    protected boolean isRestartable() {
        return false;
    }

    private void registerDesktop(VBDesktop iDesktop, VBHost iHost, Pool iPool)
        throws ServiceException {
        String floppyImage = getFloppyImage();

        // When the job has an id, the desktop is reloaded from persistence before its host is
        // changed, so the changes apply to current data.
        if (getId() != null) {
            // force a refresh of the desktop object.
            iDesktop.update();
        }

        /**
         * Host gets set here: set the host the desktop belongs to into the
         * persisted desktop object.
         **/
        iDesktop.setHost(iHost);

        /* Register the desktop with the host */
        if (!iHost.isDesktopRegistered(iDesktop)) {
            // getRDPPort both picks a free port and locks "host:port" on this job, so the port is
            // reserved before the host registers the desktop.
            iHost.registerDesktop(iDesktop, iPool, getRDPPort(iHost));
        }

        if (floppyImage != null) {
            iDesktop.mountFloppy(floppyImage);
        }

        // The host, address and ports set during registration are committed through retry, which
        // uses RegisterDesktop's refresh between attempts.
        PersistenceManager.retry(new RegisterDesktop(iDesktop),
            "Could not register desktop [id=" + iDesktop.getId() + "].");
    }

    /**
     * Captures the desktop's host, IP or DNS, port and VBox RDP port when it is built. On refresh
     * it reloads the desktop and host, then applies those captured values again, so a retried
     * commit does not lose them to the reload.
     */
    class RegisterDesktop implements PersistenceRetryLogic {
        private VBDesktop mDesktop;
        private VBHost mHost;
        private String mIpOrDns;
        private int mPort;
        private int mVBoxPort;

        public RegisterDesktop(VBDesktop iDesktop)
            throws ServiceException {
            mDesktop = iDesktop;
            mHost = iDesktop.getHost();
            mIpOrDns = iDesktop.getIpOrDns();
            mPort = iDesktop.getPort();
            mVBoxPort = iDesktop.getVboxRdpPort();
        }

        @Override
        public void doAction() throws ServiceException {
            mDesktop.commit();
        }

        @Override
        public void refresh() throws ServiceException {
            mDesktop.update();
            mHost.update();

            mDesktop.setHost(mHost);
            mDesktop.setIpOrDns(mIpOrDns);
            mDesktop.setPort(mPort);
            mDesktop.setVboxRdpPort(mVBoxPort);
        }
    }

    private void startDesktop(VBDesktop iDesktop) throws ServiceException {
        // Suspended desktops are restored, paused ones resumed, and all others started. A failed
        // restore is logged, the VBox log is dumped, and the exception is rethrown. enableCache
        // runs only when no exception escaped.
        if (iDesktop.isSuspended()) {
            try {
                iDesktop.restore();
            } catch (ServiceException ex) {
                mLogger.log(Level.WARNING, "Failed to restore Desktop " +
                    iDesktop.getName() + ", starting...", ex);
                iDesktop.dumpVBoxLogFile();
                throw ex;
            }

        } else if (iDesktop.isPaused()) {
            iDesktop.resumeDesktop();
        } else {
            iDesktop.startDesktop();
        }
        iDesktop.getVolume().enableCache();
    }

    /**
     * Picks random ports in [start, end) from system properties, which default to 49152 and 50152;
     * for example 49152 + nextInt(1000) gives 49152..50151. Non-numeric values make
     * Integer.valueOf throw, and end <= start makes nextInt throw. The loop has no attempt limit
     * and runs until a port both fails to answer and gets locked.
     */
    private int getRDPPort(VBHost host) {
        int startPort = Integer.valueOf(System.getProperty(
                    "com.sun.vda.service.vbox.RDPStartPort", "49152"));
        int endPort = Integer.valueOf(System.getProperty(
                    "com.sun.vda.service.vbox.RDPEndPort", "50152"));
        int port;
        String hostIp = host.getIpOrDnsName();
        Random r = new Random();
        while (true) {
            port = startPort + r.nextInt(endPort - startPort);
            InetSocketAddress rdpAddress = new InetSocketAddress(hostIp, port);
            Socket socket = new Socket();
            try {
                // A successful connect within 500 ms means the port is in use; control falls
                // through to finally and the loop tries another port.
                socket.connect(rdpAddress, 500);
                // Something answers on this port, so it is in use.
            } catch (Exception e) {
                // If the connect failed throwing exception, then the port is not
                // in use and we can use this port.
                // Reserve the port:ip to avoid multiple desktops being started
                // for this combo.
                StringBuffer buffer = new StringBuffer();
                try {
                    buffer.append(hostIp);
                    buffer.append(":");
                    buffer.append(port);
                    // The lock value is "host:port", for example "vbhost:49200". If SetLock cannot
                    // be applied through retry, the catch below treats it as a collision and the
                    // loop picks another port.
                    PersistenceManager.retry(
                        new SetLock(buffer.toString()),
                        "Failed to set host:ip lock! " + buffer.toString()
                        );

                    // Returns from inside the catch; the finally block still closes the probe
                    // socket.
                    return port;
                } catch (Exception e1) {
                    mLogger.finest("Port collision at '" + buffer.toString() + "'.");
                }
            } finally {
                try {
                    socket.close();
                } catch (IOException ex) {}
            }
        }
    }

    private void setDesktop(Desktop iDesktop) throws ServiceException {
        setProperty(DESKTOP_ID, iDesktop.getId());
        setProperty(DESKTOP_NAME, iDesktop.getName());
        setProperty(DESKTOP_EXTERNAL_ID, iDesktop.getExternalId());
        setProperty(DESKTOP_PROVIDER_ID, iDesktop.getDesktopProvider().getId());
    }

    private VBDesktop getDesktop() throws ServiceException {
        // The startable is looked up by external id and provider id, and its delegate is cast to
        // VBDesktop.
        return (VBDesktop) CoreFactory.newStartable((String)
                getProperty(DESKTOP_EXTERNAL_ID),
                (String) getProperty(DESKTOP_PROVIDER_ID)).getDelegate();
    }

    private void setHost(VBHost iHost) {
        if (iHost != null) {
            setProperty(HOST_ID, iHost.getId());
        }
    }

    private VBHost getHost() {
        final String hostId = (String) getProperty(HOST_ID);
        return ((hostId == null) ? null : new VBHost(hostId));
    }

    /**
     * Here we need to check if the desktop is already registered to a valid
     * host, thus the desktop is considered as already registered. If the desktop
     * is not registered, we need to find a new host to register the desktop.
     */
    private void registerAndStartDesktop(VBDesktop desktop, Pool pool)
        throws ServiceException {
        VBHost registeredHost = getHost();
        if (registeredHost == null) {
            // The persisted job object does not have the host stored. If the
            // desktop was suspended, use the host it was suspended on.
            if (desktop.isSuspended()) {
                // Used only when no host id was stored, so a suspended desktop is first tried on
                // the host that saved its state.
                registeredHost = (VBHost) CoreFactory.newHost(desktop.getSuspendHostId());
            }
        }

        VBHost newHost = null;
        if (registeredHost == null) {
            mLogger.fine("Desktop " + desktop.getName() + " has no host, " +
                "selecting new one...");
            newHost = selectNewHost();
        } else {
            try {
                // An enabled host must pass the memory check; a disabled host is replaced at once
                // by selectNewHost.
                if (registeredHost.getEnabled()) {
                    validateExistingHost(registeredHost, desktop);

                    newHost = registeredHost;
                } else {
                    // Re-register and try again.
                    newHost = selectNewHost();
                }
            } catch (ConnectionException ex) {

                // Failed to connect. Register the VBox on another host.
                mLogger.fine(ex.getClass().getName() + " for " +
                    registeredHost.getIpOrDnsName() + " trying " +
                    "to start desktop " + desktop.getName());
                // After a ConnectionException, if the VBox RDP port on the old host still answers,
                // the desktop is taken as already running there. The method then returns without
                // sharing, registering or starting it. If the pool has Windows RDP enabled, the
                // guest's own RDP port must also answer, or a ServiceException is thrown.
                if (isVBoxRdpOpen(desktop, registeredHost)) {
                    if (pool.getWindowsRdpEnabled()) {
                        if (isWindowsRdpOpen(desktop)) {
                            // Everything seems fine. If windows RDP is open
                            // then the desktop does not have any issue.
                            // so this apporach allows slow hosts to not
                            // bring down the system.
                            return;
                        } else {
                            // We could not get guest RDP.
                            throw new ServiceException("Failed to get Windows " +
                                "RDP for desktop " + desktop.getName() +
                                " using IP " +
                                desktop.getIpOrDns() + ":" + desktop.getPort());
                        }
                    } else {
                        // Windows RDP is not enabled. We have enough to proceed
                        return;
                    }
                } else {
                    newHost = selectNewHost();
                }
            } catch (ServiceException ex) {
                // Otherwise, service failed to respond for the given host so
                // reselect a different host.
                mLogger.fine("ServiceException for " + registeredHost.getIpOrDnsName() +
                    ", " + ex.getMessage());
                // Other ServiceExceptions, including "error_host_no_memory" from
                // validateExistingHost, unregister the desktop from the old host if needed before
                // a new host is chosen.
                if (desktop.isRegistered()) {
                    registeredHost.unregisterDesktop(desktop);
                }

                newHost = selectNewHost();
            }
        }

        // Share the flat file, and register the desktop.
        Initiator initiator = new Initiator(
            PersistentStorageInitiator.LunType.FLAT_SPACE,
            newHost.getInitiatorIqn());
        initiator.setHost(newHost);
        desktop.getVolume().share(initiator);

        // Register and finally start the desktop
        registerDesktop(desktop, newHost, pool);

        startDesktop(desktop);
    }

    private boolean isStorageEnabled(VBDesktop desktop)
        throws ServiceException {
        return desktop.getVolume().getStorage().isEnabled();
    }

    private void validateExistingHost(VBHost host, VBDesktop desktop)
        throws ServiceException {
        // The host needs the desktop's memory plus 20% on top of a flat
        // reserve in order for the VM to start.
        final long RESERVE = 512L*1024L*1024L;  // 512M
        // Desktop and video memory are multiplied by 1.2, truncated to a long, and the reserve is
        // added. For example 1073741824 + 0 gives 1288490188 + 536870912 = 1825361100, which must
        // not exceed getMemoryFree.
        boolean hasMem = host.getMetrics().getMemoryFree() >=
           (long)((desktop.getMemorySize() + desktop.getVideoMemorySize()) * 1.2) +
           RESERVE;

        if (!hasMem) {
            throw new ServiceException("error_host_no_memory");
        }
    }


    /**
     * Builds the provider from the desktop's persisted provider id and asks it for hosts on the
     * pool's enabled networks. An empty result throws "error_vbprovider_no_suitable_hosts";
     * otherwise provider.selectHost chooses among the compatible hosts using the desktop's memory
     * plus video memory.
     */
    private VBHost selectNewHost() throws ServiceException{
        VBDesktop desktop = getDesktop();
        String providerId =
            desktop.getPersistenceObject().getDesktopProvider().getId();
        VBDesktopProvider provider = new VBDesktopProvider(providerId);

        List<String> ips = new ArrayList<String>();

        Collection<String> networks = desktop.getPool().getEnabledNetworks();
        VBHost.CpuManufacturer cpuManufacturer = null;
        String vbVersion = null;
        // For a suspended desktop, the suspend CPU manufacturer and VirtualBox version narrow the
        // compatible hosts; otherwise both stay null.
        if(desktop.isSuspended()) {
            cpuManufacturer = desktop.getSuspendCpu();
            vbVersion = desktop.getSuspendVBVersion();
        }
        Collection<VBHost> compatibleHosts = provider.getCompatibleHosts(
                                                        cpuManufacturer,
                                                        vbVersion,
                                                        networks);

        if (compatibleHosts.size() == 0) {
            throw new ServiceException("error_vbprovider_no_suitable_hosts",
                new Object[] { provider.getName() }, null);
        }

        Iterator<VBHost> i = compatibleHosts.iterator();

        VBHost host = provider.selectHost(
            desktop.getMemorySize() + desktop.getVideoMemorySize(), i);

        return host;
    }

    private boolean isVBoxRdpOpen(VBDesktop desktop, VBHost host) {
        return isPortOpen(host.getIpOrDnsName(), desktop.getVboxRdpPort());
    }

    private boolean isWindowsRdpOpen (VBDesktop desktop) {
        return isPortOpen(desktop.getIpOrDns(), desktop.getPort());
    }

    /**
     * Returns true only if a TCP connect finishes within 500 ms; any exception, such as refusal,
     * timeout or an unresolved name, gives false, and the socket is closed in either case.
     */
    private boolean isPortOpen(String hostIp, int portToCheck) {
        mLogger.fine("Testing if RDP port is open@" + hostIp + ":" + portToCheck);
        boolean retval = false;
        InetSocketAddress rdpAddress = new InetSocketAddress(hostIp, portToCheck);
        Socket socket = new Socket();
        try {
            socket.connect(rdpAddress, 500);
            mLogger.fine("RDP is open for desktop/host " + hostIp + " on port " +
                portToCheck);
            retval = true;
        } catch (Exception e) {
            retval = false;
        } finally {
            try {
                socket.close();
            } catch (IOException ex) {}
        }
        return retval;
    }

    /**
     * Sets the IP_AND_PORT lock on this job and commits it; refresh reloads the job before another
     * attempt.
     */
    class SetLock implements PersistenceRetryLogic {
        private String mLock;
        public SetLock(String iLockValue) {
            mLock = iLockValue;
        }

        @Override
        public void doAction() throws ServiceException {
            setLock(PersistentJob.LockType.IP_AND_PORT, mLock);
            commit();
        }

        @Override
        public void refresh() throws ServiceException {
            update();
        }
    }

    private void setFloppyImage(String iFloppyImage) {
        // A null image leaves the property unset, so getFloppyImage returns null and
        // registerDesktop skips mountFloppy.
        if (iFloppyImage != null) {
            setProperty(FLOPPY_IMAGE, iFloppyImage);
        }
    }

    private String getFloppyImage() {
        return (String) getProperty(FLOPPY_IMAGE);
    }
}
