/*
 * Puts a host into maintenance mode once a scheduled start date has passed, by emptying it of
 * running desktops. For each managed desktop, an available-running desktop is reverted to its
 * pool's power state; any other running desktop is suspended or stopped through a DesktopActionJob
 * and, depending on the action, restarted or recorded as suspended on the host. The host's
 * maintenance state is persisted with retry at each stage: scheduled on creation, preparing (which
 * also disables the host) while working, maintenance on success, failed on error, and cleared on
 * cancel with the earlier enabled flag restored. The job waits while the provider reports that any
 * host is preparing maintenance mode. Ids and settings live in job properties; provider, host and
 * start date are loaded lazily and cached.
 */
package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.core.Host;
import com.sun.vda.service.core.LocallyManagedDesktop;
import com.sun.vda.service.core.MaintenanceState;
import com.sun.vda.service.core.MultiHostDesktopProviderBaseImpl;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentJob;
import com.sun.vda.service.persistence.PersistentPool;
import com.sun.vda.service.persistence.PersistentVM;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HostMaintenanceJob extends PoolJob {
    /**
     * COLD_MIGRATE suspends and then restarts, REBOOT_MIGRATE stops and then restarts, and SUSPEND
     * suspends and records the desktop on the host.
     */
    public static enum Action { COLD_MIGRATE, REBOOT_MIGRATE, SUSPEND; };

    private static final String START_DATE = "startDate";
    private static final String HOST_ID = "hostId";
    public static final String HOST_NAME = "hostname";
    private static final String PROVIDER_ID = "providerId";
    private static final String ACTION = "maintenanceAction";

    private final Logger mLogger = Logger.getLogger(getClass().getName());

    /**
     * The caches below are filled from job properties on first use and are not persisted.
     */
    private MultiHostDesktopProviderBaseImpl mProvider;
    private Host mHost;
    private Date mStartDate;

    public HostMaintenanceJob(MultiHostDesktopProviderBaseImpl provider,
            Host host,
            Pool pool, Action action, Date startDate)
            throws ServiceException {
        super(PersistentJob.JobType.HOST_MAINTENANCE_MODE, "UI", pool);

        setProperty(PROVIDER_ID, provider.getId());
        setProperty(HOST_ID, host.getId());
        setProperty(HOST_NAME, host.getIpOrDnsName());
        setProperty(ACTION, action.toString());
        // The date is stored as epoch milliseconds, and getStartDate reads it back as a Long.
        setProperty(START_DATE, startDate.getTime());

        // The host record is marked scheduled as soon as the job is constructed, before it ever
        // runs.
        setMaintenanceState(MaintenanceState.scheduled);
    }

    public HostMaintenanceJob(String id) throws ServiceException {
        super(id);
    }

    public HostMaintenanceJob(PersistentJob persistence)
            throws ServiceException {
        super(persistence);
    }

    @Override
    public void runJob() throws ServiceException {

        // This is read before maintenance starts, because the preparing state disables the host;
        // it is restored only on cancel.
        boolean hostEnabledState = getHost().getEnabled();

        try {
            enterMainenanceMode();
            setStatus(Status.COMPLETED);
            setMaintenanceState(MaintenanceState.maintenance);
        }
        catch (InterruptedException ie) {
            setStatus(Status.CANCELLED);
            setMaintenanceState(null);
            setEnabledState(hostEnabledState);
            String msg = "Desktop Migration cancelled. " + ie.getMessage();
            addProgressDetail(msg);
            mLogger.warning(msg);
        }
        catch (Exception ex) {
            setStatus(Status.FAILED);
            setMaintenanceState(MaintenanceState.failed);
            addProgressDetail("Error migrating host: " + ex.getMessage());
            mLogger.warning("Error migrating host: " + ex.getMessage());
            mLogger.throwing(getClass().getName(), "runJob", ex);
        }
    }

    private MultiHostDesktopProviderBaseImpl getProvider() throws ServiceException {
        if (mProvider == null) {
            mProvider = (MultiHostDesktopProviderBaseImpl)CoreFactory.newDesktopProvider((String)getProperty(PROVIDER_ID));
        }

        return mProvider;
    }

    private Host getHost() throws ServiceException {
        if (mHost == null) {
            mHost = CoreFactory.newHost((String)getProperty(HOST_ID));
        }

        return mHost;
    }

    private Date getStartDate() {
        if (mStartDate == null) {
            Long ms = (Long) getProperty(START_DATE);
            mStartDate = new Date(ms);
        }

        return mStartDate;
    }

    private Action getAction() throws ServiceException {
        // This round-trips the Action.toString() stored by the constructor; enum names and
        // toString agree for this enum.
        return Action.valueOf((String) getProperty(ACTION));
    }

    @Override
    public boolean supportsCancel() {
        return true;
    }

    @Override
    public void cleanup() throws ServiceException {
        // nothing to do
    }

    @Override
    public boolean isReadyToRun(){
        // If there is already a host in a Perparing_Maintenenace_Mode state, we wait
        if(isProviderPreparingMaintenenceMode()){
            return false;
        }

        // after() is strict, so the job becomes ready only after the stored instant, not at it.
        Date now = new Date();
        return now.after(getStartDate());
    }

    private void enterMainenanceMode() throws ServiceException, InterruptedException {
        Action action = getAction();

        // Preparing also disables the host, via CommitMaintenanceState.
        setMaintenanceState(MaintenanceState.preparing);

        List<String> failures = new LinkedList<String>();
        // Suspend or power down the host's desktops
        for (Desktop d : getHost().getManagedDesktops()) {
            LocallyManagedDesktop desktop = (LocallyManagedDesktop) d;
            try {
                boolean desktopShuttedDown = false;
                if (desktop.isRunning()) {
                    
                    PersistentPool.DesktopPowerState desktopPowerState =  desktop.getPool().getDesktopPowerState();
                    // Available running desktops are returned to the pool's desktop power state
                    if( desktop.isAvailableRunning() &&
                        desktop.getState().equals(PersistentVM.State.available) &&
                        !desktopPowerState.equals(PersistentPool.DesktopPowerState.running) ) {
                        
                        mLogger.fine("Reverting available running desktop " + desktop.getName() + "...");
                        revertAvailableRunning(desktop);
                    }
                    else{
                        // Both COLD_MIGRATE and SUSPEND suspend the desktop; REBOOT_MIGRATE stops
                        // it.
                        if(action==Action.COLD_MIGRATE || action==Action.SUSPEND){
                            mLogger.fine("Suspending desktop " + desktop.getName() + "...");
                            suspendDesktop(desktop);
                        }
                        else{
                            mLogger.fine("Stopping desktop " + desktop.getName() + "...");
                            stopDesktop(desktop);
                        }

                        desktopShuttedDown = true;
                    }
                }

                // A restart happens only for a migrate action on a desktop this job shut down.
                // Reverted desktops keep the pool's power state and are neither restarted nor
                // recorded.
                if ((action==Action.COLD_MIGRATE || action==Action.REBOOT_MIGRATE) && desktopShuttedDown) {
                    // Now start the desktop so it can be migrated
                    Thread.sleep(1000 * 15); // Wait before restarting the desktop
                    mLogger.fine("Starting desktop " + desktop.getName() + "...");
                    // the stop or suspend job changed the stored desktop (host, state)
                    desktop.update();
                    // The desktop has been reloaded just before this start, so it starts from the
                    // state the stop or suspend job stored.
                    desktop.start();
                }
                else if (action==Action.SUSPEND && desktopShuttedDown) {
                    // Record the suspended desktop on the host
                    desktop.update();
                    addSuspendedDesktop(desktop);
                }
            }
            catch(ServiceException ex){
                mLogger.log(Level.WARNING, "Failed to " + action.toString() + " desktop " + desktop.getName(), ex);
                failures.add(desktop.getName());
            }
        }

        // Any collected failure fails the whole job, and the message lists the names of the
        // desktops that failed.
        if(!failures.isEmpty()){
            setMaintenanceState(MaintenanceState.failed);
            String msg = "Migration failed for the following desktops: " + failures;
            throw new ServiceException(msg);
        }
    }

    /**
     * Matches the pool's power state: powered_off stops the desktop and suspended suspends it. Any
     * other state leaves it running, but the caller only enters this method when the state is not
     * running.
     */
    private void revertAvailableRunning(LocallyManagedDesktop desktop) throws ServiceException{
        Pool pool = desktop.getPool();
         if(pool.getDesktopPowerState().equals(PersistentPool.DesktopPowerState.powered_off)){
             stopDesktop(desktop);
         }else if(pool.getDesktopPowerState().equals(PersistentPool.DesktopPowerState.suspended)){
             suspendDesktop(desktop);
         }
     }

    /**
     * Submits a hidden suspend job and blocks until it finishes; any final status other than
     * COMPLETED becomes a ServiceException.
     */
    private void suspendDesktop(LocallyManagedDesktop desktop) throws ServiceException {
        Job job = new DesktopActionJob(desktop, DesktopActionJob.Action.SUSPEND);
        job.setVisibility(false);
        JobMgr.getInstance().submitJob(job);
        Status actionStatus = JobMgr.getInstance().waitForCompletion(job);
        if (actionStatus != Status.COMPLETED) {
            throw new ServiceException("error_desktop_suspend");
        }
    }

    private void stopDesktop(LocallyManagedDesktop desktop) throws ServiceException {
        // Unlike suspendDesktop, this leaves the job's visibility unchanged, then blocks on
        // completion in the same way.
        DesktopActionJob job = new DesktopActionJob(desktop, DesktopActionJob.Action.STOP);
        JobMgr.getInstance().submitJob(job);
        Status actionStatus = JobMgr.getInstance().waitForCompletion(job);
        if (actionStatus != Status.COMPLETED) {
            throw new ServiceException("error_desktop_start");
        }
    }

    /**
     * Retry logic for the maintenance state: doAction sets the state, disables the host only for
     * preparing, and commits; refresh reloads the host before each retry. A null state is passed
     * through as it is.
     */
    class CommitMaintenanceState implements PersistenceRetryLogic {
        private Host theHost;
        private MaintenanceState mMaintenanceState;

        public CommitMaintenanceState(Host host, MaintenanceState state) {
            theHost = host;
            mMaintenanceState = state;
        }

        public void doAction() throws ServiceException {
            theHost.setMaintenanceState(mMaintenanceState);
            if (mMaintenanceState == MaintenanceState.preparing) {
                theHost.setEnabled(false);
            }

            theHost.commit();
        }

        public void refresh() throws ServiceException {
            theHost.update();
        }
    }

    /**
     * Retry logic that sets and commits the host's enabled flag, reloading the host before each
     * retry.
     */
    class CommitEnabledState implements PersistenceRetryLogic {
        private Host theHost;
        private boolean mEnabled;

        public CommitEnabledState(Host host, boolean enabled) {
            theHost = host;
            mEnabled = enabled;
        }

        public void doAction() throws ServiceException {
            theHost.setEnabled(mEnabled);
            theHost.commit();
        }

        public void refresh() throws ServiceException {
            theHost.update();
        }
    }


    /**
     * Retry logic that adds the desktop to the host's suspended list and commits, reloading the
     * host before each retry.
     */
    class CommitSuspendedDesktop implements PersistenceRetryLogic {
        private Host theHost;
        private LocallyManagedDesktop mDesktop;

        public CommitSuspendedDesktop(Host host, LocallyManagedDesktop desktop) {
            theHost = host;
            mDesktop = desktop;
        }

        public void doAction() throws ServiceException {
            theHost.addSuspendedDesktop(mDesktop);
            theHost.commit();
        }

        public void refresh() throws ServiceException {
            theHost.update();
        }
    }
    
    /**
     * If the check throws, the job assumes a host is preparing, so isReadyToRun returns false and
     * the job waits rather than running.
     */
    private boolean isProviderPreparingMaintenenceMode() {
        boolean isEnteringMaintenenceMode;
        try{
            isEnteringMaintenenceMode = getProvider().isPreparingMaintenenceMode();
        }
        catch (ServiceException ex) {
            // if the state cannot be checked, assume a host is preparing maintenance mode
            isEnteringMaintenenceMode = true;
            mLogger.log(Level.WARNING, "Error checking hosts for maintenance mode", ex);
        }
        
        return isEnteringMaintenenceMode;
    }    

    /**
     * Each call builds fresh retry logic around the cached host, so later updates act on the same
     * Host object.
     */
    private void setMaintenanceState(MaintenanceState state) throws ServiceException {
        String hostName = getHost().getIpOrDnsName();
        CommitMaintenanceState commitLogic = new CommitMaintenanceState(getHost(), state);
        PersistenceManager.retry(commitLogic,
                "Error setting host " + hostName + " maintenance state.");
    }

    private void setEnabledState (boolean enabled) throws ServiceException {
        String entityName = getHost().getIpOrDnsName();
        CommitEnabledState logic = new CommitEnabledState(getHost(), enabled);
        PersistenceManager.retry(logic, "Error setting host " + entityName + " state.");
    }
    
    /**
     * Called only for the SUSPEND action, after the desktop has been reloaded from the store.
     */
    private void addSuspendedDesktop(LocallyManagedDesktop desktop)
        throws ServiceException {

        String hostName = getHost().getIpOrDnsName();
        CommitSuspendedDesktop commitLogic = new CommitSuspendedDesktop(getHost(), desktop);
        PersistenceManager.retry(commitLogic,
                    "Error adding suspended desktop  " + desktop.getId() + " to " + hostName);
    }
}
