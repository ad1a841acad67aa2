/*
 * Runs a long job on a worker thread and keeps its state in a wrapped PersistentJob, which every
 * getter and setter reads or writes. createJob rebuilds the right subclass from a stored record by
 * reflection, using the job type. run registers the job, reloads it from the database, marks it
 * RUNNING, commits, runs cleanup after a restart and then runJob. It always records an end time,
 * commits and unregisters. Commits go through JobCommit, which snapshots the progress fields so
 * they can be reapplied after a reload when a commit is retried.
 */
package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentJob;

import java.lang.reflect.Constructor;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a long running process. This class represents the API for a job.
 * It allows a running process to propagate its progress to the common interfaces.
 * If a job has a lock on a desktop or a pool then it is the creator's
 * responsibility to set the lock type and value.
 *
 */
public abstract class Job implements Runnable {

    //Private vars
    private final Logger mLogger = Logger.getLogger(this.getClass().getName());
    /**
     * Holds all the job's state; commit and update replace it with the object they return, so
     * callers must not keep their own reference to the old one.
     */
    private PersistentJob mPersistentJob;
    private static final String CLASS = "class";

    //Constants
    protected static final String NEEDS_CLEANUP = "jobNeedsCleanUp";

    //Package private constructors
    Job(PersistentJob.JobType type, String user) {
        // A new job starts QUEUED with progress -1, which getProgress defines as indeterminate; it
        // has no id or times until it is committed.
        mPersistentJob = new PersistentJob();
        setType(type);
        setSubmitter(user);
        setStatus(Status.QUEUED);
        setProgress( -1);
    }

    //Used to create the right type of job from persistent obj.
    Job(PersistentJob pJob) {
        // Called through reflection by createJob via the subclass constructor that takes a
        // PersistentJob, so the record is wrapped as is, with no database access.
        mPersistentJob = pJob;
    }

    //Used to create a Job object from id. DB access is needed to give a full Job object.
    Job(String id) throws ServiceException {
        // A null or empty id is a caller error and fails with an unchecked exception before any
        // database lookup.
        if (id == null || id.length() == 0) {
            throw new IllegalArgumentException("Job id cannot be null or empty");
        }
        PersistentJob persistentJob = PersistentJob.getFromDB(id);
        if(persistentJob == null) {
            // A lookup that finds nothing becomes a ServiceException keyed "error_job_missing",
            // with the id as its argument.
            throw new ServiceException("error_job_missing", new Object[] {id});
        }
        mPersistentJob = persistentJob;
    }

    /**
     * Builds the concrete subclass for a stored record, for example CLONE maps to CloneJob, whose
     * public CloneJob(PersistentJob) constructor is then invoked.
     */
    public static Job createJob(PersistentJob pJob) throws ServiceException {
        if(pJob == null) {
            throw new IllegalArgumentException();
        }
        String jobClassStr = getJobClass(pJob.getJobType());
        if(jobClassStr == null) {
            // getJobClass returns null for a null type or for a type it does not map, so an
            // unmapped job type ends here.
            throw new ServiceException("Error getting class of job[" + pJob.getId() + "].");
        }
        //Find the Class
        Class jobClass = null;
        try {
            // Loads by name through Job's own class loader, so the subclass must be visible to the
            // loader that loaded Job.
            jobClass = Job.class.getClassLoader().loadClass(jobClassStr);
        } catch(ClassNotFoundException e) {
            throw new ServiceException("Error loading class for job type '" + jobClassStr + "'", e);
        }
        //Get the constructor
        Constructor pJobConst = null;
        try {
            // Only a public constructor is found by getConstructor; a protected or package-private
            // one with the same signature still gives NoSuchMethodException.
            pJobConst = jobClass.getConstructor(PersistentJob.class);
        } catch(NoSuchMethodException e) {
            throw new ServiceException("Job type '" + jobClass + "' does not have a public constructor with a single parameter of type PersistentJob", e);
        } catch(SecurityException se) {
            throw new ServiceException(se);
        }
        //Invoke the constructor to get the job object
        Job toReturn = null;
        try {
            toReturn = (Job)pJobConst.newInstance(pJob);
        } catch (Exception e) {
            // Any failure while constructing, including an exception thrown inside the subclass
            // constructor, is wrapped as a ServiceException.
            throw new ServiceException(e);
        }
        return toReturn;
    }

    /**Naive implementation. Subclasses may override as necessary**/
    public boolean isReadyToRun() {
        return true;
    }

    /**
     * The main method that implements the job's task. Should not be called explicitly.
     */
    public abstract void runJob() throws ServiceException;

    /**
     * Clean up method to be called if the server restarts in the middle of a job.
     * Should be idempotent. Should not be called explicitly.
     */
    public abstract void cleanup() throws ServiceException;

    /**
     * Final so every job follows the same lifecycle; subclasses supply only runJob, cleanup and
     * the restart and cancel hooks.
     */
    public final void run() {
        mLogger.info("Starting " + this);
        try {
            //Register the job
            JobMgr.getInstance().registerJob(this, Thread.currentThread().getId());
            //Refresh from the DB
            update();
            // The reload above comes first so a CANCELLING status stored while the job was queued
            // is seen, and kept instead of being overwritten by RUNNING.
            this.setStartTime(System.currentTimeMillis());
            if(getStatus() != Status.CANCELLING) {
                setStatus(Job.Status.RUNNING);
            }
            // Persists the start time and status before any work begins, so the RUNNING state is
            // stored before runJob starts.
            this.retryCommit();
            //Check for server restart
            if(isRestarted()) {
                mLogger.info("Cleaning up " + this);
                this.cleanup();
            }
            //Check if job is re-startable on a re-start
            if(!isRestarted() || isRestartable()) {
                // A restarted job that is not restartable skips runJob after cleanup, and the
                // finally block then marks it COMPLETED.
                this.runJob();
            }
        } catch(Exception e) {
            String errStr = "Job :" + this.toString() + " failed with an exception: " + e.getClass() + ": " + e.getMessage();
            mLogger.warning(errStr);
            mLogger.throwing(this.getClass().getName(), "run", e);
            // A ServiceException's message is used as is, while other exceptions also record their
            // class so the detail still shows the failure kind.
            if(e instanceof ServiceException) {
                addProgressDetail("Error: " + e.getMessage());
            } else {
                addProgressDetail("Error: " + e.getClass() + ": " + e.getMessage());
            }
            // Only RUNNING and CANCELLING change here; an exception seen while cancelling ends as
            // CANCELLED, not FAILED.
            if(getStatus() == Status.RUNNING) {
                setStatus(Status.FAILED);
            } else if(getStatus() == Status.CANCELLING) {
                setStatus(Status.CANCELLED);
            }
        } finally {
            this.setEndTime(System.currentTimeMillis());
            // Any status that is not terminal becomes COMPLETED, including CANCELLING when runJob
            // returns normally.
            if(!isFinished()) {
                setStatus(Status.COMPLETED);
            }
            try {
                retryCommit();
                mLogger.fine(this + " finished.");
            } catch(ServiceException se) {
                // A failed final commit is logged and not rethrown, so unregistering below still
                // happens.
                Logger.getLogger(Job.class.getName()).log(Level.SEVERE, null, se);
            }
            // Paired with registerJob above, using the same thread id, and it runs on every path
            // through run.
            JobMgr.getInstance().unregisterJob(this, Thread.currentThread().getId());
        }
    }

    //Checks if server had restarted
    private boolean isRestarted() {
            // The stored value must be a Boolean; a missing key counts as not restarted.
            Boolean toReturn = (Boolean)this.getProperty(NEEDS_CLEANUP);
            return toReturn != null && toReturn;
    }

    /**
     * By default, a job is restart-able, but it is the implementations responsibility
     * to override this.
     */
    protected boolean isRestartable() {
        return true;
    }

    /**
     * Builds a new JobCommit on each call, so the snapshot reflects the fields as they are at the
     * moment of the call.
     */
    protected void retryCommit() throws ServiceException {
        PersistenceManager.retry(new Job.JobCommit(), "Committing " + this + " failed.");
    }

    public final boolean isFinished() {
        return isFinished(this.getStatus());
    }

    final boolean isFinished(Status status) {
        // CANCELLING and QUEUED are not terminal, only COMPLETED, FAILED and CANCELLED are.
        return (status == Status.COMPLETED || status == Status.FAILED || status == Status.CANCELLED);
    }

    /**
     * Specifies whether this job can be cancelled.
     */
    public abstract boolean supportsCancel();

    public Status getStatus() {
        return Status.getStatus(mPersistentJob.getStatus());
    }

    static Status getStatusFromDB(Job job) throws ServiceException {
        // Uses the persistent job's getStatusFromDB instead of the getStatus that getStatus relies
        // on, and converts the result through the same enum mapping.
        return Status.getStatus(job.getPersistentJob().getStatusFromDB());
    }

    protected void setStatus(Job.Status status) {
        // Converts to the persistent enum, so a null status is stored as null.
        mPersistentJob.setStatus(Status.getPersistentJobStatus(status));
    }

    public String getSubmitter() {
        return mPersistentJob.getSubmitter();
    }

    protected void setSubmitter(String submitter) {
        mPersistentJob.setSubmitter(submitter);
    }

    public void setStartTime(long time) {
        // The value -1 is stored as a null timestamp, which is how an unset time is kept.
        mPersistentJob.setStartTime(toTimestamp(time));
    }

    public long getStartTime() {
        return toTime(mPersistentJob.getStartTime());
    }

    private void setEndTime(long time) {
        mPersistentJob.setEndTime(toTimestamp(time));
    }

    public long getEndTime() {
        return toTime(mPersistentJob.getEndTime());
    }

    private static long toTime(Timestamp time) {
        // Null maps back to -1, so a time set to -1 reads back as -1 after a round trip through
        // null.
        return time == null ? -1 : time.getTime();
    }

    private static Timestamp toTimestamp(long time) {
        return (time == -1 ? null : new Timestamp(time));
    }

    public String getId() {
        return mPersistentJob.getId();
    }

    public PersistentJob.JobType getType() {
        return mPersistentJob.getJobType();
    }

    void setType(PersistentJob.JobType type) {
        mPersistentJob.setJobType(type);
    }

    public Hashtable<String, Object> getData() {
        return mPersistentJob.getJobdata();
    }

    protected void setData(Hashtable<String, Object> data) {
        mPersistentJob.setJobdata(data);
    }

    /**
     * Creates the table when the job has none, which is why setData is called even when an
     * existing table was changed in place; Hashtable.put throws NullPointerException for a null
     * key or value.
     */
    protected void setProperty(String key, Object val) {
        Hashtable<String, Object> data = getData();
        if(data == null) {
            data = new Hashtable<String, Object>();
        }
        data.put(key, val);
        setData(data);
    }

    /**
     * The cast is unchecked, so a stored value of the wrong type fails with a ClassCastException
     * at the caller's assignment, not here.
     */
    protected <T> T getProperty(String key) {
        Hashtable<String, Object> data = getData();
        if(data == null) {
            return null;
        }
        return (T)data.get(key);
    }

    protected void setLock(PersistentJob.LockType type, String value) throws ServiceException {
        mPersistentJob.setLockObject(type, value);
    }

    /**
     * Updates the keep alive timestamp with the current time.
     * Does not commit the timestamp. 
     */
    protected void updateTimestamp() {
        // Sets the keep-alive time only in memory; a later commit or retryCommit is needed to
        // store it.
        mPersistentJob.setKeepAliveTimestamp(new Timestamp(System.currentTimeMillis()));
    }

    protected Timestamp getTimestamp() {
        return mPersistentJob.getKeepAliveTimestamp();
    }

    public String getOwner() {
        return mPersistentJob.getJobOwner();
    }

    public void setOwner(String owner) {
        mPersistentJob.setJobOwner(owner);
    }

    /**
     * Use this method to poll for job progress. Progress is an integer
     * between 0 and 100. -1 means progress is indeterminate.
     * @return progress
     */
    public int getProgress() {
        return mPersistentJob.getProgress();
    }

    /**
     * Used by jobs to set their current progress.
     * @param perc Progress as a percentage.
     */
    public void setProgress(int perc) {
        mPersistentJob.setProgress(perc);
    }

    public String getProgressDetail() {
        return mPersistentJob.getProgressDetail();
    }

    public void setProgressDetail(String progressDetail) {
        mPersistentJob.setProgressDetail(progressDetail);
    }

    /**
     * Appends on a new line, for example "a" followed by "b" gives "a\nb"; the first detail is
     * stored without a leading newline.
     */
    public void addProgressDetail(String detail) {
        String currDetail = getProgressDetail();
        if(currDetail != null) {
            setProgressDetail(currDetail + "\n" + detail);
        } else {
            setProgressDetail(detail);
        }
    }

    public boolean isVisible() {
        return mPersistentJob.getVisibility();
    }

    public void setVisibility(Boolean visible) {
        mPersistentJob.setVisibility(visible);
    }

    public String getLockValue() {
        return mPersistentJob.getLockValue();
    }

    public PersistentJob.LockType getLockType() {
        return mPersistentJob.getLockType();
    }

    protected PersistentJob getPersistentJob() {
        return mPersistentJob;
    }

    /**
     * Convenience method to persist this job and update the internal data
     * if persistence is successful.
     * @return this
     */
    public <T> T commit() throws ServiceException {
        // Takes the object that commit returns as the new state; the cast of this lets callers
        // receive the job typed as the subclass they hold.
        mPersistentJob = (PersistentJob)mPersistentJob.commit();
        return (T)this;
    }
    
    public void destroy() throws ServiceException {
        mPersistentJob.destroy();
    }
    /**
     * Updates the persistent object by getting latest values from db.
     * @return This job.
     */
    public <T> T update() {
        // Replaces the wrapped object with the reloaded one, dropping any in-memory changes that
        // were not committed.
        mPersistentJob = (PersistentJob)mPersistentJob.update();
        return (T)this;
    }

    //Local Helper Class
    protected class JobCommit implements PersistenceRetryLogic {

        /**
         * The snapshot taken at construction covers data, status, start and end times, progress
         * and progress detail; owner, lock, visibility and keep-alive are not covered.
         */
        Hashtable<String, Object> data;
        Status status;
        long endTime;
        long startTime;
        int progress;
        String progressDetail;

        public JobCommit() {
            // Hashtable.clone is shallow: the table is copied but its values are shared with the
            // live job data.
            data = Job.this.getData() == null ? null : (Hashtable<String, Object>)Job.this.getData().clone();
            status = Job.this.getStatus();
            endTime = Job.this.getEndTime();
            progress = Job.this.getProgress();
            startTime = Job.this.getStartTime();
            progressDetail = Job.this.getProgressDetail();
        }

        public void doAction() throws ServiceException {
            Job.this.commit();
        }

        public void refresh() throws ServiceException {
            // The reload runs first because it overwrites the in-memory fields; the snapshot is
            // then reapplied on top of the fresh values, so the next doAction commits them.
            Job.this.update();
            Job.this.setData(data);
            Job.this.setStatus(status);
            // Times were saved as -1 when unset, and the setters convert -1 back to null, so an
            // unset end time stays unset.
            Job.this.setEndTime(endTime);
            Job.this.setProgress(progress);
            Job.this.setStartTime(startTime);
            Job.this.setProgressDetail(progressDetail);
        }

    }

    /**
     * Two jobs are equal if their internal persistent objects are equal.
     */
    @Override
    public final boolean equals(Object obj) {
        // With no persistent object the result is false in every case, since Object.equals(null)
        // is false and the instanceof branch also returns false.
        if(getPersistentJob() == null && obj == null) return super.equals(obj);
        if(obj instanceof Job) {
            PersistentJob pJob = getPersistentJob();
            return (pJob != null ? pJob.equals(((Job)obj).getPersistentJob()) : false);
        } else {
            return false;
        }
    }

    /**
     * The hash code is the hash code of the internal persistent object.
     */
    @Override
    public final int hashCode() {
        // Keeps hashCode consistent with equals by delegating to the same persistent object.
        if(getPersistentJob() == null) return super.hashCode();
        return getPersistentJob().hashCode();
    }

    @Override
    public String toString() {
        // For example a locked job gives "Job[id]: TYPE for [LOCKTYPE: value]", while a job with
        // no lock value gives only "Job[id]: TYPE".
        String representation = "Job[" + getId() + "]: " + getType();
        if(getLockValue() != null) {
            representation += " for [" + getLockType() + ": " + getLockValue() + "]";
        }
        return representation;
    }
    /**
     * Job status. Equivalent to PersistentJob.JobStatus.
     * To provide an easier state transition for job processing thread.
     */
    public static enum Status {
        QUEUED,
        RUNNING,
        COMPLETED,
        FAILED,
        CANCELLED,
        CANCELLING;

        /**
         * Maps DONE to COMPLETED and the single-L CANCELED and CANCELING to their double-L names;
         * a null or unmatched value yields null.
         */
        static Status getStatus(PersistentJob.JobStatus status) {
            Status toReturn = null;
            if(status != null) {
                switch(status) {
                    case DONE:
                        toReturn = COMPLETED;
                        break;
                    case RUNNING:
                        toReturn = RUNNING;
                        break;
                    case FAILED:
                        toReturn = FAILED;
                        break;
                    case CANCELED:
                        toReturn = CANCELLED;
                        break;
                    case CANCELING:
                        toReturn = CANCELLING;
                        break;
                    case QUEUED:
                        toReturn = QUEUED;
                        break;
                }
            }
            return toReturn;
        }

        /**
         * The inverse of getStatus, so each of the six constants round-trips to itself; null
         * yields null.
         */
        static PersistentJob.JobStatus getPersistentJobStatus(Status status) {
            PersistentJob.JobStatus toReturn = null;
            if(status != null) {
                switch(status) {
                    case COMPLETED:
                        toReturn = PersistentJob.JobStatus.DONE;
                        break;
                    case RUNNING:
                        toReturn = PersistentJob.JobStatus.RUNNING;
                        break;
                    case FAILED:
                        toReturn = PersistentJob.JobStatus.FAILED;
                        break;
                    case CANCELLED:
                        toReturn = PersistentJob.JobStatus.CANCELED;
                        break;
                    case CANCELLING:
                        toReturn = PersistentJob.JobStatus.CANCELING;
                        break;
                    case QUEUED:
                        toReturn = PersistentJob.JobStatus.QUEUED;
                        break;
                }
            }
            return toReturn;
        }

    }

    /**
     * Maps a persisted type to the class name that createJob instantiates; null and unlisted types
     * give null.
     */
    private static String getJobClass(PersistentJob.JobType type) {
        String toReturn = null;
        if(type != null) {
            switch(type) {
                case CLONE:
                    toReturn = CloneJob.class.getName();
                    break;
                case RECYCLE:
                    toReturn = RecycleJob.class.getName();
                    break;
                case IMPORT:
                    toReturn = ImportJob.class.getName();
                    break;
                case COPY:
                    toReturn = CopyRevisionJob.class.getName();
                    break;
                case COPY_DESKTOP:
                    toReturn = CopyDesktopJob.class.getName();
                    break;
                case DESTROY_DESKTOP:
                    toReturn = DestroyDesktopJob.class.getName();
                    break;
                case START:
                    // START, STOP, SUSPEND and DESKTOP_ACTION all map to DesktopActionJob, so that
                    // class must handle each of these types.
                    toReturn = DesktopActionJob.class.getName();
                    break;
                case STOP:
                    toReturn = DesktopActionJob.class.getName();
                    break;
                case SUSPEND:
                    toReturn = DesktopActionJob.class.getName();
                    break;

                case DESKTOP_ACTION:
                    toReturn = DesktopActionJob.class.getName();
                    break;
                case DESTROY_POOL:
                    toReturn = DestroyPoolJob.class.getName();
                    break;
                case START_VB_DESKTOP:
                    toReturn = StartVBDesktopJob.class.getName();
                    break;
                case CREATE_HV_SWITCH:
                    toReturn = CreateHVSwitchJob.class.getName();
                    break;
                case HOST_MAINTENANCE_MODE:
                    toReturn = HostMaintenanceJob.class.getName();
                    break;
                case STORAGE_MAINTENANCE_MODE:
                    toReturn = StorageMaintenanceJob.class.getName();
                    break;
                case REPLACE_STORAGE:
                    toReturn = ReplaceStorageJob.class.getName();
                    break;
                case UPGRADE_STORAGE:
                    toReturn = UpgradeStorageJob.class.getName();
                    break;
                case RESUME_HOST:
                    toReturn = ResumeHostJob.class.getName();
                    break;
                case RESUME_STORAGE:
                    toReturn = ResumeStorageJob.class.getName();
                    break;
                case DUMMY:
                    toReturn = DummyImportJob.class.getName();
                    break;
                case CONVERT_TO_TEMPLATE:
                    toReturn = ConvertToTemplateJob.class.getName();
                    break;
                case REVERT_TEMPLATE:
                    toReturn = RevertTemplateJob.class.getName();
                    break;
                case SYSPREP:
                    toReturn = SysprepJob.class.getName();
                    break;
                case CREATE_REVISION:
                    toReturn = CreateRevisionJob.class.getName();
                    break;
                case CREATE_MOUNT_POINT:
                    toReturn = CreateSuspendMountPointJob.class.getName();
                    break;
                case EXPORT_DESKTOP:
                    toReturn = ExportDesktopJob.class.getName();
                    break;
                case MSISCSI:
                    toReturn = MSiSCSIJob.class.getName();
                    break;
                case STORAGE_ACTION:
                	toReturn = StorageActionJob.class.getName();
                	break;
            }
        }
        return toReturn;
    }

}
