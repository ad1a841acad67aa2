package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.persistence.PersistenceException;
import com.sun.vda.service.persistence.PersistenceJobCommitRefusedException;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentJob;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * The <code>JobMgr</code> is responsible for queueing and tracking
 * <code>Job</code>s run in the VDA service.
 * <p/>
 * Jobs are persisted and owned by a VDA service. Timer tasks periodically
 * remove old finished jobs, refresh the keep-alive timestamps of the jobs
 * owned by this service, and claim jobs which are unassigned or whose
 * owner has timed out.
 */

public class JobMgr {

    // Constants for timing.
    private static final long SEC = 1000L;
    private static final long MIN = 60000L;
    private static final long ONE_HOUR = 3600000L;
    private static final long ONE_DAY = 86400000L;

    // Thread pool to run jobs.
    private static ThreadPoolExecutor mThreadPool;

    // Map from job ID to Future (for thread pool jobs).
    // Synchronize when writing.
    private static Map<String, Future> mFutures;

    // Cache of unfinished jobs. Synchronize when writing.
    private static Collection<Job> mJobCache;

    // Map from thread ID to job ID
    private static Map<Long, String> mThreadIdToJobId;

    // Timer to schedule cleanup, timestamp update and job grabber tasks
    private static Timer timer;

    /**
     * The maximum age in millis of finished jobs kept by the cleanup task.
     * @see JobMgr#timer
     */
    // TODO: make this value configurable
    private static final long MAX_AGE = ONE_HOUR;

    /**
     * The frequency of cleanup in millis.
     * @see JobMgr#timer
     */
    // TODO: make this value configurable
    private static final long CLEANUP_INTERVAL = 15 * MIN;

    /**
     * The frequency at which this instance should check for new jobs
     * in the network (unassigned jobs, dead jobs, etc.).
     * @see JobMgr#timer
     */
    // TODO: make this value configurable
    private static final long JOB_GRABBER_INTERVAL = MIN;

    /**
     * The frequency at which a job's keep alive timestamp is to be updated.
     * @see JobMgr#timer
     */
    // TODO: make this value configurable
    private static final long KEEP_ALIVE_INTERVAL = MIN;

    /**
     * The duration of time at which we consider a job to have timed out.
     * @see JobMgr#timer
     */
    // TODO: make this value configurable
    private static final long KEEP_ALIVE_TIMEOUT = 5 * MIN;

    /**
     * The amount of time to wait between each check for whether a job is
     * finished when waiting.
     */
    // TODO: make this value configurable
    private static final long JOB_WAIT_PERIOD = 2 * SEC;

    /**
     * The instance holds no state. Every field is static and is created in doStart, so the other
     * methods rely on start() having run first.
     */
    private static final JobMgr JOB_MGR = new JobMgr();

    private static String mId; 

    private static Logger mLogger =
            Logger.getLogger(JobMgr.class.getName());

    // Don't allow construction
    private JobMgr() {
    }

    /**
     * Start the JobMgr with default timings
     * @throws ServiceException
     */
    public void start() throws ServiceException {
        doStart(CLEANUP_INTERVAL, MAX_AGE, KEEP_ALIVE_INTERVAL, KEEP_ALIVE_TIMEOUT, JOB_GRABBER_INTERVAL);
    }

    /**
     * Start the JobMgr with tuned timing parameters
     * @param cleanupInterval frequency of cleanup of old jobs, in seconds
     * @param maxAge maximum age of jobs to be kept/deleted, in seconds
     * @param updateInterval frequency at which to update keep-alive timestamp on running jobs, in seconds
     * @param keepAliveTimeout time past which a job gets reassigned, in seconds
     * @param jobGrabberInterval frequency at which to check the DB for new jobs, in seconds
     * @throws ServiceException
     */
    public void start(long cleanupInterval, long maxAge, long updateInterval, long keepAliveTimeout, long jobGrabberInterval) throws ServiceException {
        // Seconds are converted to milliseconds here, for example a keepAliveTimeout of 300
        // becomes 300000. Zero or negative intervals are rejected by Timer.schedule.
        doStart(cleanupInterval * SEC, maxAge * SEC, updateInterval * SEC, keepAliveTimeout * SEC, jobGrabberInterval * SEC);
    }

    private void doStart(long cleanupInterval, long maxAge, long updateInterval, long keepAliveTimeout, long jobGrabberInterval) throws ServiceException {
        mLogger.info("Starting job manager");

        try {
            // The id is the "hostname/address" text of InetAddress. Ownership is decided by exact
            // string equality, so jobs stored under a different host name or address are not
            // recognised as ours after a restart.
            mId = InetAddress.getLocalHost().toString();
        } catch (UnknownHostException e) {
            throw new ServiceException(e);
        }
        
        // The futures map and the thread-to-job map are written from job threads and timer threads
        // alike, so both are synchronized maps.
        mFutures = Collections.synchronizedMap(new HashMap<String, Future>());

        mJobCache = new LinkedList<Job>();

        mThreadIdToJobId = Collections.synchronizedMap(new HashMap<Long, String>());

        // Allow lots of threads
        mThreadPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                60, TimeUnit.SECONDS,
                // Hand each job directly to a thread.
                new SynchronousQueue());

        // java.util.Timer runs all three tasks on one thread, so they never overlap, but a slow
        // task delays the others. UpdateTask uses fixed-rate scheduling and catches up after a
        // delay; the other two use fixed delay. A non-positive interval makes Timer throw
        // IllegalArgumentException.
        timer = new Timer();

        // Clean up old jobs
        timer.schedule(new CleanupTask(maxAge), cleanupInterval, cleanupInterval);

        // Update job times
        timer.scheduleAtFixedRate(new UpdateTask(), updateInterval, updateInterval);

        // Grab new jobs
        timer.schedule(new JobGrabber(keepAliveTimeout), jobGrabberInterval, jobGrabberInterval);

        // Restarting our own unfinished jobs runs before any timer task fires, because every task
        // is first delayed by its full interval.
        runExistingJobs();
    }

    /**
     * Upon restart, runExistingJobs is called. Any job that is not finished
     * and assigned to us may be restarted.
     */
    private void runExistingJobs() {
        try {
            updateJobCache();

            // Only cached, unfinished jobs are considered, and only those already owned by this
            // service. An exception stops the remaining restarts but does not fail start().
            Collection<Job> myJobs = getMyJobs(getCachedJobs());

            for (Job job : myJobs) {
                if (!job.isFinished()) {
                    mLogger.fine("Attempting to restart Job " + job.toString());

                    if (claimJobAndMarkCleanup(job)) {
                        tryToStartJob(job);
                    }
                }
            }
        } catch (Exception e) {
            mLogger.warning(e.getMessage());
        }
    }

    /**
     * Claims the job and marks that it needs to be cleaned up if the job
     * should have been running
     * 
     * @param job
     * @return false if we could not claim the job. true if we claimed the job.
     * @throws ServiceException
     */
    private boolean claimJobAndMarkCleanup(Job job) throws ServiceException {
        boolean claimed = true;
        try {
            Job.Status status = job.getStatus();
            // A job left RUNNING or CANCELLING by this owner was interrupted part way, so it is
            // flagged for cleanup. The status itself is left unchanged, and tryToStartJob acts on
            // it next.
            if (status == Job.Status.RUNNING || status == Job.Status.CANCELLING) {
                job.setProperty("jobNeedsCleanUp", true);
            } 
            job.updateTimestamp();
            // Committing with the new timestamp is the claim. A PersistenceOLException means
            // another service committed this job first, so it is not started here.
            job.commit();
        } catch (PersistenceOLException e) {
            // We know this happens because a task in another VDA service
            // is running the task at the same time as this code.
            claimed = false;
        }
        return claimed;
    }

    public void shutdown() throws ServiceException {
        try {
            // A null timer means start() never ran, so shutdown does nothing. Our unfinished jobs
            // are marked CANCELLING before the timer and the pool stop.
            if (timer != null) {
                mLogger.info("Stopping job manager");
    
                Collection<Job> myJobs = getMyJobs(getJobs());

                for (Job job : myJobs) {
                    if (!job.isFinished()) {
                        // Cancel the job
                        cancelJob(job);
                    } 
                }
    
                timer.cancel();
    
                // Stop running tasks without waiting for them
                mThreadPool.shutdownNow();
    
                mJobCache.clear();
                mFutures.clear();
                mThreadIdToJobId.clear();
            }
        } catch (Exception e) {
            mLogger.warning(e.getMessage());
        }
    }

    /**
     * Submit a job for execution. If the job is unable to be submitted due to 
     * locking concerns, it is assumed that another VDA service will pick up
     * the slack and execute the request.
     * 
     * @return false when the job was not submitted otherwise, true is returned
     * @throws ServiceException
     */
    public boolean submitJob(Job job) throws ServiceException {
        boolean submitted = true;
        if (job == null) {
            throw new IllegalArgumentException("Job cannot be null");
        }
        try {
            /* specifically ignore the thrown exception and wait for another
             * service to pick up the job, but allow this code to not jam
             * up the quick clusters by waiting for jobs that are taking
             * a long time.
             */
            submitJobAndIndicateLockViolation(job);
        } catch (PersistenceJobCommitRefusedException e) {
            submitted = false;
            mLogger.finest(e.getMessage());
        }
        return submitted;
    }

    /**
     * Submit a job for execution. If the job is unable to be submitted due to 
     * locking concerns, an exception is thrown.
     * 
     * @param job
     * @throws ServiceException
     */
    public void submitJobAndIndicateLockViolation(Job job) throws ServiceException {
        if (job == null) {
            throw new IllegalArgumentException("Job cannot be null");
        }

        try {
            job.setStatus(Job.Status.QUEUED);
            job.updateTimestamp();
            // make sure the job queued has the current service owning the 
            // job (in the commit below)
            job.setOwner(getId());
            // The commit here might be refused and the user can wait
            // for the commit or just refresh the job list to see
            // the task running.
            retryCommitJob(job);
            tryToStartJob(job);
        } catch (PersistenceException e) {
            throw new ServiceException("error_internal", e);
        }

    }

    /**
     * Try to start the job if it is not running.
     * @param job
     * @throws ServiceException 
     */
    private void tryToStartJob(Job job) throws ServiceException {
        // verify the job's status as it might have changed.
        if (job.getStatus().equals(Job.Status.CANCELLING) &&
                !job.getType().equals(PersistentJob.JobType.DESTROY_POOL)) {
            job.setStatus(Job.Status.CANCELLED);
            retryCommitJob(job);
        } else if (job.isReadyToRun()) {
            addToThreadPool(job);
        }
    }

    /**
     * Waits for a Job to complete, either successfully or unsuccessfully.
     * In other words, wait until job.isFinished() is true.
     *
     * The polling interval is the value given to the JOB_WAIT_PERIOD variable.
     * 
     * @param job
     * @return Status
     * 
     * @see com.sun.vda.service.core.jobs.JobMgr#waitForCompletion(Job, long)
     * @see com.sun.vda.service.core.jobs.JobMgr#JOB_WAIT_PERIOD
     *
     * @throws ServiceException
     */
    public Job.Status waitForCompletion(Job job) throws ServiceException {
        return waitForCompletion(job , -1);
    }

    /**
     * Waits for a Job to complete, either successfully or unsuccessfully.
     * In other words, wait until job.isFinished() is true or the timeout period
     * is reached, whichever comes first.  If the timeout period is reached,
     * <code>ServiceException</code> is thrown with the error code
     * <code>"error_job_timeout"</code>.
     *
     * If the timeoutPeriod is -1, then the timeout period is infinite.
     *
     * The polling interval is the value given to JOB_WAIT_PERIOD variable.
     * 
     * @param job
     *
     * @param timeoutPeriod represents the amount of time after which this
     * method will be done waiting in milliseconds.
     * 
     * @throws ServiceException 
     *
     * @return Status
     * 
     * @see com.sun.vda.service.core.jobs.JobMgr#JOB_WAIT_PERIOD
     *
     */
    public Job.Status waitForCompletion(Job job, long timeoutPeriod)
            throws ServiceException {

        long startTime = System.currentTimeMillis();

        // The status is read from the database on every poll rather than from the passed job
        // object, so changes committed by the thread running the job or by other services are
        // seen.
        Job.Status status = Job.getStatusFromDB(job);
        while (!job.isFinished(status)) {
            long now = System.currentTimeMillis();
            // -1 is the only value meaning "wait forever". A timeout of 0, or any other negative
            // value, throws on the first pass, but only when the job is not already finished,
            // because the status is read before this check.
            if (timeoutPeriod != -1 && ((now - startTime) >= timeoutPeriod)) {
                throw new ServiceException("error_job_timeout",
                        new String[] { job.getId() });
            }

            try {
                // Sleep for 2s between completion checks
                Thread.sleep(JOB_WAIT_PERIOD);
            } catch (InterruptedException e) {
                throw new ServiceException("Interrupted", e);
            }
            status = Job.getStatusFromDB(job);
        }
        return status;
    }


    /**
     * Gets the job persisted into the database with the provided job id.
     * 
     * @param jobId
     * @return
     * 
     * @throws ServiceException
     */
    public Job getJob(String jobId) throws ServiceException {
        if (jobId == null) {
            throw new IllegalArgumentException("Job ID cannot be null.");
        }

        PersistentJob pJob = PersistentJob.getFromDB(jobId);
        if (pJob == null) {
            throw new ServiceException("error_job_missing", new Object[] {jobId});
        }
        return Job.createJob(pJob);
    }

    /**
     * Restarts a Job under this service's id
     * @param job
     * @throws ServiceException 
     */
    private void restartJob(Job job) throws ServiceException {
        if (job == null) {
            throw new IllegalArgumentException();
        }

        mLogger.info("Restarting " + job);
        // Mark jobs that were running or cancelling when restarted, as having needed cleanup
        if (job.getStatus() == Job.Status.RUNNING || job.getStatus() == Job.Status.CANCELLING) {
            job.setProperty("jobNeedsCleanUp", true);
        }

        // Save job under our id and add to thread pool
        submitJob(job);
    }

    /**
     * Cancels a Job. This implementation requires polling (which means the job 
     * may not cancel if the polling service is unavailable. 
     * 
     * @return <code>true</code> if a job has been marked for cancellation or
     * is already finished.
     * <code>false</code> if the cancellation failed for whatever reason.
     *
     * @throws ServiceException
     */
    public boolean cancelJob(Job job) throws ServiceException {
        
        if (!job.supportsCancel()) {
            mLogger.warning("Cannot cancel " + job + ", it does not support the operation.");
            return false;
        }
        
        if (job.isFinished()) {
            mLogger.finest("Cannot cancel " + job + ", it is already finished.");
            return true;
        }

        // A second cancel request while one is pending returns false and commits nothing.
        if (job.getStatus().equals(Job.Status.CANCELLING)) {
            mLogger.info("Cannot cancel " + job + ", cancel request has already been sent.");
            return false;
        } else {
            job.setStatus(Job.Status.CANCELLING);    
        }
        

        mLogger.finest("Sending cancel request for " + job + " running on server " + getId());
        
        // This goes through retryCommitJob so a concurrent change is reloaded and the cancel is
        // reapplied. A job that finishes meanwhile ends in the catch below.
        try {
            retryCommitJob(job);
            return true;
        } catch (ServiceException e) {
            job.update();

            /*
                the job may have finished while the cancel request was
                being committed.
             */

            if (job.isFinished()) {
                return true;
            } else {
                // if the job was not finished, this is truly an exception
                throw e;
            }
        }
    }    
    
    /**
     * Checks if the job with the specified thread id has been cancelled.
     * 
     * Note: A job is considered cancelled if a job is registered for the
     * thread id and its status is CANCELLING.
     * 
     * @param threadId.
     *          
     * @return true if job is cancelled.
     * @throws ServiceException 
     *      
     */
    public boolean isJobCancelled(long threadId) throws ServiceException {
        // Throws ServiceException    
        String jobId = mThreadIdToJobId.get(threadId);
        if (jobId == null) {
            return false;
        }
        // getJob throws when the job row is gone, so a job deleted while its thread still runs
        // surfaces here as a ServiceException rather than as false.
        Job job = getJob(jobId);
        if (job == null) {
            return false;
        }
        return job.getStatus().equals(Job.Status.CANCELLING);
    }

    /**
     * Checks if the running job has been cancelled.
     * 
     * Note: It checks jobs running on the current thread.
     * The check is primarily used by adapters that need to 
     * be able to abort long running jobs.
     *          
     * @exception InterruptedException if job has been cancelled.
     */
    public void interruptIfJobCancelled()
        throws ServiceException, InterruptedException {
            
        if (isJobCancelled(Thread.currentThread().getId()))
        {
            // InterruptedException is the signal adapters use to abort a long-running job that has
            // been cancelled.
            throw new InterruptedException("Task cancelled");
        }
    }
    
    
    /**
    * Sets Job progress (%)
    * 
    * @param threadId - the thread id for retrieving the job in question
    * @param progress - percentage completed

    * @throws ServiceException 
    *
    */
    public void setJobProgress(long threadId, int progress) throws ServiceException {
        String jobId = mThreadIdToJobId.get(threadId);
        if (jobId == null) {
            return;
        }
        
        Job job = getJob(jobId);
        if (job == null) {
            return;
        }
        
        // Progress is advisory, so a failed commit after retries is dropped. The thread is
        // unregistered and does nothing when no job is mapped to it.
        try {
            job.setProgress(progress);
            // Throws ServiceException
            PersistenceManager.retry(
                new UpdateProgress(job),
                "Error updating progress for job: " + job);
        }
        catch (ServiceException e) {
            // Ignore since this is not a critical operation
        }
    }

    /**
     * Gets the current Job running on the calling thread.
     * 
     * @param threadId
     *  the thread id used to look up the job id through a hash map. 
     * 
     *  @return
     *      Current job associated with the specified thread or null if none.
     *          
     */
    public Job getCurrentJob(long threadId)
        throws ServiceException {
            
        String jobId = mThreadIdToJobId.get(threadId);
        if (jobId == null) {
            return null;
        }
        else {
            return getJob(jobId);
        }
    }

    public static JobMgr getInstance() {
        return JOB_MGR;
    }

    /**
     * @return the VDA id of this service, taken from the local host address
     * when the <code>JobMgr</code> was started.
     * @throws ServiceException
     */
    protected String getId() throws ServiceException {
        return mId;
    }

    /**
     * Removes finished jobs for an owner that are older then a given time.
     * Use this to periodically remove completed jobs.
     * 
     * @param owner The VDA id for which jobs are to be deleted
     * @param olderThan The minimum age in minutes of jobs to be deleted
     * @return the number deleted
     */
    public int deleteFinishedJobs(String owner, long olderThan) {
        return PersistentJob.deleteFinishedJobs(owner, olderThan);
    }

    /**
     * Get all unfinished jobs.
     * @return all jobs which have not been completed.
     * @throws ServiceException
     */
    public Collection<Job> getUnfinishedJobs() throws ServiceException {
        Collection<PersistentJob> jobs = PersistentJob.getUnfinishedJobs();
        Collection<Job> collection = new LinkedList<Job>();
        for (PersistentJob job : jobs) {
            collection.add(Job.createJob(job));
        }
        return collection;
    }

    
    /**
     * @return All jobs
     * @throws ServiceException
     */
    public Collection<Job> getJobs() throws ServiceException {
        Collection<PersistentJob> jobs = PersistentJob.getAllJobs();
        Collection<Job> collection = new LinkedList<Job>();
        for (PersistentJob job : jobs)
            collection.add(Job.createJob(job));
        return collection;
    }

    /**
     * @param type
     * @return the collection of jobs of the specified <code>type</code>
     * @throws ServiceException
     */
    public Collection<Job> getJobs(PersistentJob.JobType type)
        throws ServiceException
    {
        Collection<PersistentJob> jobs = PersistentJob.getJobsByType(type);
        Collection<Job> collection = new LinkedList<Job>();
        for (PersistentJob job : jobs)
            collection.add(Job.createJob(job));
        return collection;
    }

    /**
     * see <code>JobMgr#getJobs(PersistentJob.JobType type, String owner, LinkedList<PersistentJob.JobStatus> statuses, boolean ignore)</code>
     *
     * Note: the ignore parameter will be false
     */
    public Collection<Job> getJobs(PersistentJob.JobType type, String owner, PersistentJob.JobStatus status)
        throws ServiceException
    {
        LinkedList<PersistentJob.JobStatus> statuses = new LinkedList<PersistentJob.JobStatus>();
        statuses.add(status);
        return getJobs(type, owner, statuses, false);
    }
    
    /**
     * The main <code>getJobs</code> call that is used through out this class.
     *
     * @param type The type of job to limit the jobs by.  If null, then no limits
     * will be placed on the type of job to return.
     * 
     * @param owner filters the results to a specific owner if not null, <code>null</code>
     * returns all owners
     * @param statuses is a list of criteria to filter results by, <code>null</code>
     * returns all statuses. Also note that the both null allows all status/type jobs
     * to be returned.
     * @param ignore flag passed on to the persistence query
     * @return the collection of jobs of the specified <code>type</code> and
     * <code>status</code> limited by the <code>owner</code> if non <code>null</code>
     * and <code>statuses</code>.
     * @throws ServiceException
     */
    public Collection<Job> getJobs(PersistentJob.JobType type, String owner,
                                          LinkedList<PersistentJob.JobStatus> statuses,
                                          boolean ignore)
        throws ServiceException
    {
        LinkedList<String> statusNames = new LinkedList<String>();
        if (statuses != null) {
            for (PersistentJob.JobStatus status : statuses) {
                if (status != null) {
                    statusNames.add(status.name());
                }
            }
        }
        // A null type or null statuses (and any null entry in the list) put no limit on the query.
        // A null status becomes an empty name list.
        String typeStr = type == null ? null : type.toString();
        Collection<PersistentJob> jobs =
                    PersistentJob.getJobs(typeStr, owner, statusNames, ignore);
        Collection<Job> collection = new LinkedList<Job>();
        for (PersistentJob job : jobs) {
            collection.add(Job.createJob(job));
        }
        return collection;
    }

    /**
     * see <code>JobMgr#getJobs(PersistentJob.JobType type, String owner,
    LinkedList<PersistentJob.JobStatus> statuses, boolean ignore)</code>
    * @return the number of matching jobs
    */ 
    public int getJobCount(PersistentJob.JobType type, String owner,
                                          LinkedList<PersistentJob.JobStatus> statuses)
        throws ServiceException
    {
        // Note: the ignore parameter will be false
        Collection<Job> jobs = getJobs(type, owner, statuses, false);
        return jobs.size();
    }

    public int getJobCount(PersistentJob.JobType type, String owner,
                                          LinkedList<PersistentJob.JobStatus> statuses, boolean ignore)
        throws ServiceException
    {
        Collection<Job> jobs = getJobs(type, owner, statuses, ignore);
        return jobs.size();
    }

    /**
     * @return The jobs that are my responsibility
     */
    private Collection<Job> getMyJobs() throws ServiceException {
        Collection<PersistentJob> pjobs = PersistentJob.getJobsByOwner(getId());
        Collection<Job> myJobs = new LinkedList<Job>();
        for (PersistentJob job : pjobs) {
            myJobs.add(Job.createJob(job));
        }
        return myJobs;
    }

    /**
     * @param p_jobs The jobs from which to get my jobs
     * @return The jobs in p_jobs that are my responsibility
     */
    private Collection<Job> getMyJobs(Collection<Job> p_jobs) {
        Collection<Job> myJobs = new LinkedList<Job>();
        for (Job job : p_jobs) {
            if (isAssignedToThisService(job)) {
                myJobs.add(job);
            }
        }
        return myJobs;
    }

    /**
     * Reloads the job cache with all unfinished jobs.
     */
    private synchronized void updateJobCache() {
        try {
            mLogger.finest("Updating job cache");
           
            // The cache is cleared first, so if loading fails it stays empty until the next
            // successful refresh. The JobGrabber then finds nothing to claim.
            mJobCache.clear();
            mJobCache.addAll(getUnfinishedJobs());
        } catch (Exception e) {
            mLogger.warning("Error updating job cache: " + e.toString());
            // print stack, in case cache is inaccurate or compromised.
            mLogger.throwing(this.getClass().toString(), "updateJobCache", e);
        }
    }

    /**
     * @return A copy of the current cache
     */
    private synchronized Collection<Job> getCachedJobs() {
        // A copy is returned so the timer tasks can iterate without holding the monitor while
        // unregisterJob removes entries concurrently.
        return new LinkedList<Job>(mJobCache);
    }

    protected void registerJob(Job job, long threadId) {
        mThreadIdToJobId.put(threadId, job.getId());
    }

    protected synchronized void unregisterJob(Job job, long threadId) {
        mFutures.remove(job.getId());
        mJobCache.remove(job);
        mThreadIdToJobId.remove(threadId);
    }

    /**
     * Does job.update() without throwing any exceptions.
     * @return boolean true if job updated, false if not
     */
    private boolean jobUpdateNonthrow(Job job) {
        boolean retval = true;
        try {
            job.update();
        } catch (Exception e) {
            retval = false;
            mLogger.warning("Error updating job from database." + e);
            // Print stack just in case we are running on an
            // out-of-date copy of the job (or something weird like that).
            mLogger.throwing(this.getClass().toString(), "jobUpdateNonthrow", e);
        }

        return retval;
    }

    private void addToThreadPool(Job job) {
        if (job == null) {
            throw new IllegalArgumentException("Job cannot be null");
        }
        // A second submit of the same job id replaces the stored Future, and only the latest one
        // is tracked.
        mFutures.put(job.getId(), mThreadPool.submit(job));
    }

    private Future getFuture(Job job) {
        if (job == null) {
            throw new IllegalArgumentException("Job cannot be null");
        }
        return mFutures.get(job.getId());
    }

    private boolean isInThreadPool(Job job) {
        if (job == null) {
            throw new IllegalArgumentException("Job cannot be null");
        }
        return (mFutures.get(job.getId()) != null);
    }

    private boolean isAssignedToThisService(Job job) {
        if (job == null) {
            throw new IllegalArgumentException("Job cannot be null");
        }
        // A job with a null owner never counts as assigned to this service.
        return (mId.equals(job.getOwner()));
    }

    private void retryCommitJob(Job job) throws ServiceException {
        PersistenceManager.retry(new JobMgrJobCommit(job),
                "Error committing job: " + job);
    }

    private static class JobMgrJobCommit implements PersistenceRetryLogic {
        Job.Status status;
        String owner;
        Job job;
        
        /**
         * Status and owner are captured now, before any retry, because refresh() reloads the job
         * from the database and would otherwise drop the values the caller meant to commit. Each
         * retry reapplies them on top of the fresh copy.
         */
        public JobMgrJobCommit(Job job) {
            this.status = job.getStatus();
            this.owner = job.getOwner();
            this.job = job;
        }
        
        public void doAction()
            throws ServiceException {
            job.commit();
        }

        public void refresh()
            throws ServiceException {
            job.update();
            /* a cancel request cannot be applied to a job which has
                finished meanwhile */
            if (status.equals(Job.Status.CANCELLING) && (job.isFinished())) {
                // TODO: flesh out the exception
                throw new ServiceException("error_internal");
            }
            job.setStatus(status);
            job.setOwner(owner);
            job.updateTimestamp();
        }
    }
    
    private class CleanupTask extends TimerTask {
        private long maxAge;
        
        public CleanupTask(long maxAge) {
            this.maxAge = maxAge;
        }

        public void run() {
            try {
                mLogger.info("Running job manager cleanup");
                // deleteFinishedJobs takes its age in minutes, so the millisecond maxAge is
                // divided by MIN with integer division. With the default MAX_AGE, 3600000 / 60000
                // = 60 minutes; a start(...) maxAge of 90 seconds becomes 90000 / 60000 = 1
                // minute, and anything under 60 seconds becomes 0.
                JobMgr.this.deleteFinishedJobs(getId(), maxAge / MIN);
            } catch (Exception e) {
                mLogger.warning("Error removing old jobs: " + e);
                // print stack; if the cleanup is failing, that's important!
                mLogger.throwing(this.getClass().toString(), "CleanupTask", e);
            }
        }
    }

    private class UpdateTask extends TimerTask {
        public void run() {

            mLogger.finest("Updating job timestamps");

            // Refresh the job cache before updating timestamps
            updateJobCache();

            Collection<Job> myJobs = getMyJobs(getCachedJobs());

            for (Job job : myJobs) {
                try {
                    // Update the timestamp of queued jobs and of unfinished
                    // jobs in the thread pool.
                    if ((job.getStatus() == Job.Status.QUEUED)
                            || (!job.isFinished() && isInThreadPool(job))) {
                        // update the timestamp on the job
                        PersistenceManager.retry(new UpdateTimestamp(job),
                            "Error updating timestamp for job: " + job);
                    }
                } catch (ServiceException e) {
                    // Say you are running this job and the TaskCleanup
                    // comes in to clean up your job if it has finished 
                    // before you commit but you commit because of an outdated
                    // cached version.  Well, whatever, we failed and it
                    // might have been because the cleanup has caught us
                    // in the process of cleaning up.  But we did our work.
                    if (jobUpdateNonthrow(job)) {
                        if (job.isFinished()) {
                            mLogger.finest("Skipping job timestamp update for " + job + ". Job has finished meanwhile.");
                        } else {
                            // Other issues might be something
                            // bad like the persistance manager couldn't get ahold of the db.
                            mLogger.warning("Error updating job timestamps: " + e.toString());
                            // print stack
                            mLogger.throwing(this.getClass().toString(), "UpdateTask", e);
                        }
                    }
                }
            }
        }
    }

    private class JobGrabber extends TimerTask {

        private long keepAliveTimeout;

        public JobGrabber(long keepAliveTimeout) {
            this.keepAliveTimeout = keepAliveTimeout;
        }

        public void run() {
            mLogger.finest("Checking for available jobs");

            Collection<Job> jobs;
            try {

                // Get cached jobs
                jobs = getCachedJobs();

                for (Job job : jobs) {
                    if (!job.isFinished()) {
                        // An unowned job is claimed, then submitted, which commits a second time
                        // with status QUEUED. If another service wins the claim, the job is
                        // skipped on this pass.
                        if (job.getOwner() == null) {
                            // Claim the job if it is not assigned
                            if (claimJob(job)) {
                                mLogger.fine(job + " starting on VDA service "
                                        + getId());
                                submitJob(job);
                            }
                        } else {
                            if (waitingToStart(job)) {
                                tryToStartJob(job);
                            } else {
                                // The && short-circuits, so claimJob commits only for jobs whose
                                // keep-alive has expired. A live owner's job is never touched
                                // here.
                                if (timedOut(job) && claimJob(job)) {
                                    mLogger.info(job + " reassigned to VDA service " + getId());
                                    restartJob(job);
                                } 
                            }
                        }
                    }
                }
            } catch (Exception e) {
                /*
                 * Including in this task a ServiceException. If this task just dies, the cache will be
                 * out of date reguardless of how much memory, thought, or fanciness is put into the
                 * error recover routine. So instead of trying to be extremely robust about removing the
                 * elements, just let the next run fill up the cache again. It will come on soon enough.
                 */
                mLogger.throwing(this.getClass().getName(), "JobGrabber", e);
            }
        }

        /**
         * Updates the job with this VDA service and attempts to commit to 
         * its owner field.
         * 
         * @param job
         * @return true if the owner was changed else false.
         * @throws ServiceException
         */
        boolean claimJob(Job job) throws ServiceException {
            // The owner is set on the in-memory copy even when the commit fails. The next cache
            // refresh replaces that copy.
            job.setOwner(getId());
            try {
                // its owner is changed initially, next the job should been restarted
                // by a restart job call some where which is outside the scope of
                // this method.
                job.commit();
                return true;
            } catch (PersistenceOLException e) {
                // this means that a task in another VDA service is running the
                // task at the same time as this code.
                return false;
            }
        }

        /**
         * Determines if a task was saved as assigned to this service and it does not
         * exist in the thread pool and has not started.  Effectively, this method
         * verifies that a job was actually put in the thread pool and if
         * not it should be started.
         * 
         * @param job to verify that it was put into the thread pool and it is not
         * @return true is the job has not started, otherwise false.
         */
        boolean waitingToStart(Job job) {
            // CANCELLING is included so that a cancel request on one of our jobs that never
            // reached the pool is still finished off by tryToStartJob.
            return isAssignedToThisService(job) &&
                    (job.getStatus() == Job.Status.QUEUED || 
                    job.getStatus() == Job.Status.CANCELLING) &&
                    !isInThreadPool(job);
        }

        boolean timedOut(Job job) {
            long now = System.currentTimeMillis();
            // return true if the last time stamp on the job has taken
            // too long to assume that it is still running.
            return (now - job.getTimestamp().getTime()) > keepAliveTimeout;
        }
    }

    private class UpdateTimestamp implements PersistenceRetryLogic {

        Job mJob;

        UpdateTimestamp(Job job) {
            mJob = job;
        }

        public void doAction() throws ServiceException {
            mLogger.finest("Updating keepalive time stamp for " + mJob);
            // The timestamp is set again on each try, so a retry after refresh() still commits a
            // current keep-alive time.
            mJob.updateTimestamp();
            mJob.commit();
        }

        public void refresh() throws ServiceException {
            // This picks up if someone put this job's progress to finished
            // which could occur within the condition check of the UpdateTask.
            mJob.update();
        }
    }

    private class UpdateProgress implements PersistenceRetryLogic {

        Job mJob;
        int mnProgress;

        UpdateProgress(Job job) {
            mJob = job;
            // The progress is read once here so that refresh(), which reloads the job and
            // overwrites its progress with the stored value, cannot lose it. doAction sets it
            // again before each commit.
            mnProgress = job.getProgress();
        }

        public void doAction() throws ServiceException {
            mLogger.finest("Updating progress for " + mJob);
            mJob.setProgress(mnProgress);
            mJob.commit();
        }

        public void refresh() throws ServiceException {
            // Reload the job; the progress is set again on the next try.
            mJob.update();
        }
    }


}
