package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.jobs.CloneJob;
import com.sun.vda.service.core.jobs.Job;
import com.sun.vda.service.core.jobs.JobMgr;
import com.sun.vda.service.core.jobs.PoolJob;
import com.sun.vda.service.core.jobs.RecycleJob;
import com.sun.vda.service.persistence.PersistentJob;
import com.sun.vda.service.persistence.PersistentPool;
import com.sun.vda.service.persistence.PersistentVM;

import java.util.logging.Logger;

/**
 * Pool observer that reacts to pool events by submitting recycle and clone jobs to JobMgr.
 */
public class DesktopFactory implements PoolObserver {


    private static final Logger LOGGER =
            Logger.getLogger(DesktopFactory.class.getName());

    /**
     * Schedules the desktop to be recycled using its pool's recycle
     * policy and desktop power state. The desktop is put into the
     * system-use state and a recycle job is submitted to the job manager.
     * @param desktop the desktop to be recycled.
     * @throws ServiceException if desktop cannot be found in DB
     */
    public static void scheduleRecycling(Desktop desktop)
            throws ServiceException {

        Pool pool = desktop.getPool();

        // The power state and policy are read from the pool before the desktop's state changes.
        PersistentPool.DesktopPowerState desktopState = pool.getDesktopPowerState();
        PersistentPool.RecyclePolicy policy = pool.getRecyclePolicy();
        
        // The desktop must be in system_use before its recycle job runs, because recycle rejects
        // other states except defective with the destroy policy. The returned desktop is used from
        // here on.
        desktop = DesktopHelper.setDesktopState(desktop, PersistentVM.State.system_use);

        scheduleRecycling( desktop, policy, desktopState );
    }

    /**
     * Schedules the recycling of the desktop
     * @param desktop the desktop to be recycled
     * @param policy the recycle policy
     * @param state the desktop power state
     * @throws ServiceException if desktop cannot be found in DB
     */
    static void scheduleRecycling(Desktop desktop, 
                                  PersistentPool.RecyclePolicy policy,
                                  PersistentPool.DesktopPowerState state)
            throws ServiceException {

        // The client is unassigned before the job is submitted, so the job always works on an
        // unassigned desktop.
        desktop = DesktopHelper.unassignDesktopClient(desktop);
        RecycleJob pjob = new RecycleJob(desktop, policy, state);
        JobMgr.getInstance().submitJob(pjob);
    }

    /**
     * Called when a desktop needs to be recycled.
     * @param desktop the desktop to be recycled
     * @param policy the recycling policy
     * @param state the desktop power state
     * @throws ServiceException if desktop cannot be found in DB
     */
    public void desktopNeedsRecycling(Desktop desktop,
                                       PersistentPool.RecyclePolicy policy,
                                       PersistentPool.DesktopPowerState state)
            throws ServiceException {

        scheduleRecycling(desktop, policy, state);
    }

    /**
      * Called when a pool needs more desktops; submits clone jobs for them.
      * @param pool the pool that needs more desktops
      * @param diff the number of desktops needed
      * @throws ServiceException on failure
      */ 
    public void desktopsNeeded(Pool pool, long diff)
            throws ServiceException {

        // the maximum number of clone jobs for the pool
        long maxClones = pool.getMaxCloneJobs();

        // get the current clone job count
        long count = getCurrentCloneJobCount(pool);

        // we take diff desktops, or as many jobs that don't exceed the max
        long toTake = diff > maxClones ? maxClones - count : diff - count;

        // can be negative

        for (long i = 0; i < toTake; i++) {

            // The loop runs toTake times, and zero or a negative value submits nothing. For
            // example, with a maximum of 5 and 2 active jobs, a diff of 10 gives 3 jobs and a diff
            // of 4 gives 2. Each clone takes its name at submission.
            String name = pool.getNextCloneName();

            CloneJob cjob = new CloneJob(pool, name);
            JobMgr.getInstance().submitJob(cjob);
        }
    }

    /**
     * Returns the number of current RecycleJobs in queue or running
     * for this pool
     */
    private int getCurrentRecycleJobCount(Pool pool)
            throws ServiceException {

        return getCurrentJobCount(PersistentJob.JobType.RECYCLE, pool);
    }

    /**
     * Returns the number of current CloneJobs in queue or running
     * for this pool
     */
    private int getCurrentCloneJobCount(Pool pool)
            throws ServiceException {

        return getCurrentJobCount(PersistentJob.JobType.CLONE, pool);
    }

    /**
     * Returns the number of current jobs (by type) in queue or running
     * for this pool
     */
    private int getCurrentJobCount(
        PersistentJob.JobType type, Pool pool)
            throws ServiceException {

        String pid = pool.getId();

        int count = 0;

        for (Job job : JobMgr.getInstance().getJobs(type)) {

            // Only a PoolJob can be attributed to a pool, so other jobs are never counted.
            if (!(job instanceof PoolJob)) {
                continue;
            }

            PoolJob pjob = (PoolJob) job;

            // skip jobs whose pool can no longer be resolved

            String spid;

            // A job whose pool lookup throws is not counted.
            try {
                spid = pjob.getPool().getId();
            } catch (Exception ex) {
                continue;
            }

            if (!spid.equals(pid)) {
                continue;
            }

            Job.Status status = pjob.getStatus();

            // Only queued and running jobs count toward the limit.
            if (status != Job.Status.QUEUED &&
                status != Job.Status.RUNNING) {
                continue;
            }

            count++;
        }

        return count;

    }

}
