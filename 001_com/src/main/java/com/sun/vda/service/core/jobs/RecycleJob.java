/*
 * Recycles one desktop of a pool with a given recycle policy and power state. It stores only
 * strings as job properties, so a job reloaded from a PersistentJob can rebuild them. The job is
 * locked on the desktop id. isReadyToRun holds it back until fewer than sMaxRecycleJobs recycle
 * jobs are running. runJob then reloads the desktop from the database, recycles it and checks the
 * resulting state.
 */
package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.persistence.PersistentDesktop;
import com.sun.vda.service.persistence.PersistentJob;
import com.sun.vda.service.persistence.PersistentPool;
import com.sun.vda.service.persistence.PersistentVM;

import java.util.LinkedList;
import java.util.logging.Logger;

public class RecycleJob extends PoolJob {

    /**
     * Property keys; the creating constructor writes the values, and getDesktop, getRecyclePolicy
     * and getPowerState parse them back.
     */
    private static final String DESKTOP_ID = "desktopId";
    /** The Name of the desktop that is being recycled **/
    public static final String DESKTOP_NAME = "desktopName";
    private static final String RECYCLE_POLICY = "recyclePolicy";
    private static final String POWER_STATE = "powerState";
    
    private final Logger mLogger = 
    Logger.getLogger(getClass().getName());
    
    /**
     * Limit on RUNNING recycle jobs across every pool, checked in isReadyToRun.
     */
    private static int sMaxRecycleJobs = 5;

    public RecycleJob(com.sun.vda.service.core.Desktop aDesktop,
                      PersistentPool.RecyclePolicy aRecyclePolicy,
                      PersistentPool.DesktopPowerState aPowerState) 
                      throws ServiceException {
        
        
        super(PersistentJob.JobType.RECYCLE, "Service", aDesktop.getPool());
        setDesktop(aDesktop);
        // Enums are stored through toString and read back with valueOf in the getters, so the two
        // conversions must stay in step.
        setProperty(RECYCLE_POLICY, aRecyclePolicy.toString());
        setProperty(POWER_STATE, aPowerState.toString());
        // setup a resource lock on the desktop
        setLock(PersistentJob.LockType.DESKTOP_UUID, aDesktop.getId());
    }
    
    public RecycleJob(PersistentJob aPersistentJob) throws ServiceException {
        super(aPersistentJob);
    }

    public boolean isReadyToRun() {
        boolean ready = false;
        try {
            JobMgr mgr = JobMgr.getInstance();
            // count the recycle jobs that are currently running
            LinkedList<PersistentJob.JobStatus> statusList = new LinkedList<PersistentJob.JobStatus>();
            statusList.add(PersistentJob.JobStatus.RUNNING);
            // A null pool id counts recycle jobs in all pools; with the limit of 5, four running
            // jobs let this one start and five hold it back.
            long numJobs = mgr.getJobCount(PersistentJob.JobType.RECYCLE, null, statusList);
            if ( numJobs < sMaxRecycleJobs )
                ready = true;
            else
                ready = false;
        } catch (ServiceException e) {
            // When the count can't be read, the job is reported as not ready instead of starting
            // without knowing the count.
            ready = false;
        }
        return ready;
    }
    
    public void runJob() throws ServiceException {
        // Loaded before the try, so a failure to fetch the desktop propagates out of runJob
        // instead of marking the job FAILED here.
        com.sun.vda.service.core.Desktop desktop = getDesktop();
        try {
            PersistentPool.RecyclePolicy recyclePolicy = getRecyclePolicy();
            desktop.recycle(recyclePolicy, getPowerState());
            
            // Every policy except destroy must leave the desktop in the available state; otherwise
            // the throw below lands in the catch and the job ends FAILED with a progress detail.
            if(recyclePolicy != PersistentPool.RecyclePolicy.destroy &&
               desktop.getState() != PersistentVM.State.available) {
                throw new ServiceException(
                        "Recycling failed for desktop '" +
                        desktop.getName() + "'.");
            }
            setStatus(Status.COMPLETED);
        } catch (Exception e) {
            setStatus(Status.FAILED);
            mLogger.throwing("RecycleJob", "call", e);
            addProgressDetail("Recycling failed: " + e);
        }
    }

    public boolean supportsCancel() {
        return false;
    }
    
    public void cleanup() throws ServiceException {
    }

    private void setDesktop(com.sun.vda.service.core.Desktop aDesktop) throws ServiceException {
        setProperty(DESKTOP_ID, aDesktop.getId());
        setProperty(DESKTOP_NAME, aDesktop.getName());
    }

    public com.sun.vda.service.core.Desktop getDesktop() throws ServiceException {
        // Reloads the desktop by its stored id on every call rather than caching it.
        return CoreFactory.newDesktop(PersistentDesktop.getFromDB((String)getProperty(DESKTOP_ID)));
    }

    public PersistentPool.RecyclePolicy getRecyclePolicy() {
        return PersistentPool.RecyclePolicy.valueOf(
                (String)getProperty(RECYCLE_POLICY));
    }
    
    public PersistentPool.DesktopPowerState getPowerState() {
        return PersistentPool.DesktopPowerState.valueOf(
                (String)getProperty(POWER_STATE));
    }
    
}
