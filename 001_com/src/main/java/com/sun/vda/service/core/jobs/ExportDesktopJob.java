/*
 * Exports a VirtualBox desktop, or the sysprep master of a revision, to a path under /net on a
 * remote host. The constructor stores the desktop's identity and the export settings as job
 * properties and locks on the desktop's id. runJob resolves the desktop lazily, rejects running or
 * paused ones, re-hosts it onto a newly chosen compatible host with a free RDP port, persists that
 * move through RegisterDesktop with retry, and then calls export. A ServiceException marks the job
 * FAILED, adds its message as progress detail and is rethrown.
 */
package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.Copyable;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.core.Revision;
import com.sun.vda.service.core.VirtualMachine;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentJob;
import com.sun.vda.service.vbox.VBDesktop;
import com.sun.vda.service.vbox.VBDesktopProvider;
import com.sun.vda.service.vbox.VBHost;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.logging.Logger;

/**
 * Job able to export packaged Desktops to a remote host.
 *
 */
public class ExportDesktopJob extends PoolJob {

    /**
     * These two keys are public so other code can read the name and type from the job's
     * properties; the other keys stay private.
     */
    public static final String DESKTOP_NAME = "DesktopName";
    public static final String DESKTOP_TYPE = "DesktopType";

    private static final String DESKTOP_EXTERNAL_ID = "DesktopExternalId";
    private static final String DESKTOP_PROVIDER_ID = "DesktopProviderId";
    private static final String EXPORT_HOST= "ExportHost";
    private static final String EXPORT_PATH = "ExportPath";
    private static final String EXPORT_NAME = "ExportName";
    private static final String EXPORT_OVERWRITE = "ExportOverWrite";
    private final Logger mLogger = Logger.getLogger(getClass().getName());
    /**
     * Cache filled by getDesktop and not persisted, so a job rebuilt from storage resolves the
     * desktop again on first use.
     */
    private VBDesktop mDesktop;

    /**
     * Creates Export Desktop job for a given desktop to run on
     * a given pool.
     *
     * @param copyable The desktop to be exported
     * @param type The type of desktop (Vbox, ..) 
     * @param hostName The host to be exported to
     * @param hostPath The host path to export to
     * @param exportName The export name
     * @param overwrite Whether an existing export with the same name should be overwritten
     * @param pool The pool that the job will run on
     * @throws ServiceException
     */
    public ExportDesktopJob(Copyable copyable, String type, String hostName,
                            String hostPath, String exportName, boolean overwrite,
                            Pool pool) throws ServiceException {

        super(PersistentJob.JobType.EXPORT_DESKTOP, "UI", pool);
        setProperty(DESKTOP_EXTERNAL_ID, copyable.getExternalId());
        setProperty(DESKTOP_NAME, copyable.getName());
        setProperty(DESKTOP_TYPE, type);
        setProperty(DESKTOP_PROVIDER_ID, copyable.getDesktopProvider().getId());
        setProperty(EXPORT_HOST, hostName);
        setProperty(EXPORT_PATH, hostPath);
        setProperty(EXPORT_NAME, exportName);
        setProperty(EXPORT_OVERWRITE, overwrite);
        // The lock uses getId(), while the stored DESKTOP_EXTERNAL_ID property uses
        // getExternalId(); these two ids are not interchangeable.
        setLock(PersistentJob.LockType.DESKTOP_UUID, copyable.getId());
    }

    /**
     * Creates ExportDesktop job with a given persistence this
     * job should replicate.
     *
     * @param id The id identifying the persistence object this job must replicate.
     * @throws ServiceException
     */
    public ExportDesktopJob(String id) throws ServiceException {
        super(id);
    }

    /**
     * Creates ExportDesktop job with a given persistence this
     * job should replicate.
     *
     * @param persistence The object this job must replicate.
     * @throws ServiceException
     */
    public ExportDesktopJob(PersistentJob persistence)
            throws ServiceException {
        super(persistence);
    }

    @Override
    public void runJob() throws ServiceException {
        try {
            VBDesktop copyable = getDesktop();

            // Precondition: the desktop must be stopped, since a running or paused desktop can't
            // be exported.
            if(copyable.isRunning() || copyable.isPaused()) {
                throw new ServiceException("error_desktop_export_running", new String[]{copyable.getName()});
            }

            // Re-host the desktop before exporting it
            findHost(copyable);
            // Export runs only after findHost has committed the new host, so it is done from the
            // freshly chosen host.
            copyable.export(buildFullExportPath(), getExportName(), shouldOverwrite());

            // COMPLETED is set only when export returns; every ServiceException before this point
            // is caught below.
            setStatus(Status.COMPLETED);
        } catch (ServiceException ex) {
            setStatus(Status.FAILED);
            addProgressDetail(ex.getMessage());
            throw ex;
        }
    }

    /**
     * Resolves the desktop from the stored external id and provider id. A Revision is accepted
     * only when it has a sysprep cloning master and sysprep cloning is enabled, and its master
     * delegate is used. Any other copyable must delegate to a VBDesktop. The result is cached in
     * mDesktop.
     */
    private VBDesktop getDesktop() throws ServiceException {
        if(mDesktop != null){
            return mDesktop;
        }
        String desktopId = (String) getProperty(DESKTOP_EXTERNAL_ID);
        String desktopName = (String) getProperty(DESKTOP_NAME);
        String desktopProviderId = (String) getProperty(DESKTOP_PROVIDER_ID);
        final Copyable copyable = CoreFactory.newCopyable(desktopId, desktopProviderId);
        if(copyable == null){
            throw new ServiceException("Cannot find desktop " + desktopName);
        }
        if(copyable instanceof Revision){
            Revision revision = (Revision)copyable;

            if(!revision.hasSysprepCloningMaster() || !revision.isSysprepCloningEnabled()){
                throw new ServiceException("Only Sysprepped Revisions can be exported.");
            }
            mDesktop = (VBDesktop) revision.getSysprepMasterDelegate();
        }else{
            VirtualMachine delegate = copyable.getDelegate();
            if(!(delegate instanceof VBDesktop)){
                throw new ServiceException("Export is only supported by VirtualBox.");
            }
            mDesktop = (VBDesktop) delegate;
        }
        return mDesktop;
    }

    /**
     * Example: host "nas1" with stored path "exports/vm" gives "/net/nas1/exports/vm/".
     */
    private String buildFullExportPath(){
        StringBuilder full = new StringBuilder();
        full.append("/net/");
        full.append(getExportHost());
        full.append(getExportPath());       
        
        return full.toString();
    }

    private String getExportHost(){
        return (String) getProperty(EXPORT_HOST);
    }

    private boolean shouldOverwrite(){
        return (Boolean)getProperty(EXPORT_OVERWRITE);
    }

    /**
     * Normalizes the stored path so it has exactly one leading and one trailing slash added where
     * missing: "a/b" becomes "/a/b/" and "/a/b/" stays as it is.
     */
    private String getExportPath(){
        String path = (String) getProperty(EXPORT_PATH);
        StringBuilder parsedPath = new StringBuilder();
        if(!path.startsWith("/")){
            parsedPath.append("/");
        }
        parsedPath.append(path);
        if(!path.endsWith("/")){
            parsedPath.append("/");
        }

        return parsedPath.toString();
    }

    private String getExportName(){
        return (String) getProperty(EXPORT_NAME);
    }

    /**
     * Finds host for a given desktop and sets it into the
     * persistent store.
     *
     * @param desktop The desktop for which host has to be found
     * @throws ServiceException
     */
    private void findHost (VBDesktop desktop) throws ServiceException{
        // re-host desktop
        if (desktop.isRegistered()) {
            // The desktop is unregistered from its current host before a new host is picked.
            desktop.getHost().unregisterDesktop(desktop);
        }
        // Host, address and port are only set in memory here; RegisterDesktop then persists them.
        VBHost host = selectNewHost();
        desktop.setHost(host);
        desktop.setIpOrDns(host.getIpOrDnsName());
        desktop.setPort(getRDPPort(host));

        RegisterDesktop logic = new RegisterDesktop(desktop);
        PersistenceManager.retry(logic, "Error setting desktop host.");        
    }

    /**
     * Builds the host candidates: compatible hosts of the desktop's provider on the pool's enabled
     * networks. For a suspended desktop it also requires the CPU manufacturer and VirtualBox
     * version it was suspended on; otherwise both filters are null.
     */
    private VBHost selectNewHost() throws ServiceException{
        VBDesktop desktop = getDesktop();

        String providerId = desktop.getPersistenceObject().getDesktopProvider().getId();
        VBDesktopProvider provider = new VBDesktopProvider(providerId);
        List<VBHost> disabledHosts = new ArrayList<VBHost>();

        Collection enabledNetworks = desktop.getPool().getEnabledNetworks();
        VBHost.CpuManufacturer manufacturer = null;
        String suspendVBVersion = null;
        if (desktop.isSuspended()){
            manufacturer = desktop.getSuspendCpu();
            suspendVBVersion = desktop.getSuspendVBVersion();
        }
        Collection hosts = provider.getCompatibleHosts(manufacturer,
                                                                suspendVBVersion, enabledNetworks);

        // No compatible host is an error that names the provider.
        if (hosts.size() == 0) {
            throw new ServiceException("error_vbprovider_no_suitable_hosts",
                                        new Object[]{provider.getName()}, null);
        }
        // The requested memory is RAM plus video memory, for example 2048 + 128 = 2176.
        VBHost host = provider.selectHost(desktop.getMemorySize() + desktop.getVideoMemorySize(),
                                          hosts.iterator());
        return host;
    }

    /**
     * Picks a random RDP port on the host within a range set by system properties, 49152 to 50152
     * by default. It probes each candidate with a connect that has a 500 ms timeout. A port that
     * refuses or times out is taken as free; a port that accepts a connection is taken as in use,
     * and the loop tries again with no bound on attempts.
     */
    private int getRDPPort (VBHost host) {
        String propName = "com.sun.vda.service.vbox.RDPStartPort";
        int startScanPort = Integer.valueOf(System.getProperty(propName, "49152"));

        propName = "com.sun.vda.service.vbox.RDPEndPort";
        int endScanPort = Integer.valueOf(System.getProperty(propName, "50152"));

        String ipOrDns = host.getIpOrDnsName();
        Random random = new Random();
        while ( true ) {
            int range = endScanPort - startScanPort;
            // nextInt excludes its bound, so with the defaults the range is 1000 and ports 49152
            // to 50151 can be chosen; the end port itself never is, and the end must be greater
            // than the start.
            int newPort = startScanPort + random.nextInt(range);

            // Make a connection and if we connect,
            // someone else is using it...
            InetSocketAddress address = new InetSocketAddress(ipOrDns, newPort);
            Socket socket = new Socket();
            try {
                socket.connect(address, 500);
            }
            catch (Exception e) {
                // Returning from the catch still runs the finally block, so the probe socket is
                // closed in either case.
                return newPort;
            }
            finally {
                try {
                    socket.close();
                }
                catch (IOException io) {}
            }
        }
    }

    @Override
    public void cleanup() throws ServiceException {
        //nothing to do
    }

    @Override
    public boolean supportsCancel() {
        return true;
    }

    /**
     * Snapshots the host, address and port set by findHost. doAction commits the desktop. refresh
     * reloads the desktop and host from the store and then reapplies the snapshot, so a retried
     * commit still writes the new placement.
     */
    class RegisterDesktop implements PersistenceRetryLogic {
        private VBDesktop mDesktop;
        private VBHost mHost;
        private String mIpOrDns;
        private int mPort;

        public RegisterDesktop(VBDesktop desktop) throws ServiceException {
            mDesktop = desktop;
            mHost = desktop.getHost();
            mIpOrDns = desktop.getIpOrDns();
            mPort = desktop.getPort();
        }

        public void doAction() throws ServiceException {
            mDesktop.commit();
        }

        public void refresh() throws ServiceException {
            mDesktop.update();
            mHost.update();
            mDesktop.setHost(mHost);
            mDesktop.setIpOrDns(mIpOrDns);
            mDesktop.setPort(mPort);
        }
    }
}
