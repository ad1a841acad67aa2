/*
 * Maps rows of the t_job table to a JPA entity for background jobs and writes them with hand-built
 * SQL rather than the entity manager's own insert and update. Reads go through named or assembled
 * native queries, each wrapped in the same retry loop: a fresh EntityManager is opened per attempt
 * and closed afterwards, and a random wait follows each attempt that fails with
 * PersistenceOperationNotExecutedException, until PersistenceManager's retry limit is reached.
 * commit picks an INSERT ... SELECT or an UPDATE by job type (CLONE, DESTROY_POOL or any other)
 * and by whether an id exists. Their WHERE clauses make the database itself refuse the row when a
 * resource lock, a pool limit or a pool being destroyed conflicts, and a failure reported as
 * "no_rows_updated" is turned into PersistenceJobCommitRefusedException. The lock is kept as one
 * "TYPE=value" string, and job data as a serialized Hashtable that is read lazily and written on
 * update only after setJobdata.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.util.Utilities;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Id;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.Version;

/**
 * A PersistentJob is a job that possibly manipulates one or more
 * resource objects like machine, pool, template.
 */
@Entity
@Table(name = "t_job")
@NamedNativeQueries({
        // The four list queries select every mapped column except jobdata, so entities they return
        // carry a null mJobdata until getJobdata fetches it with getJobData. getUnfinishedJobs and
        // deleteFinishedJobsForOwner take the three finished statuses as their first three
        // parameters. The delete's last parameter is an age in minutes measured from endtime to
        // the database's current time.
        @NamedNativeQuery(
                name = "getJobData", 
                query = "SELECT jobdata FROM t_job where id = ?"
                ),
        @NamedNativeQuery(
                name = "getJobsByOwner",                 
                query = "SELECT id, " + 
                        "       type , " + 
                        "       resource_lock  , " + 
                        "       status , " + 
                        "       submitter , " + 
                        "       progress , " + 
                        "       progress_detail , " + 
                        "       owner , " +  
                        "       keepalive , " + 
                        "       starttime , " +
                        "       endtime , " +
                        "       visibility , " +
                        "       pool_id , " +
                        "       version " +
                        "FROM t_job " +
                        "WHERE owner = ?",
                resultClass = PersistentJob.class 
                ),
        @NamedNativeQuery(
                name = "getAllJobs",                 
                query = "SELECT id, " + 
                        "       type , " + 
                        "       resource_lock  , " + 
                        "       status , " + 
                        "       submitter , " + 
                        "       progress , " + 
                        "       progress_detail , " + 
                        "       owner , " +  
                        "       keepalive , " + 
                        "       starttime , " +
                        "       endtime , " +
                        "       visibility , " +
                        "       pool_id , " +
                        "       version " +
                        "FROM t_job ",
                resultClass = PersistentJob.class 
                ),
        @NamedNativeQuery(
                name = "getJobsByType",                 
                query = "SELECT id, " + 
                        "       type , " + 
                        "       resource_lock  , " + 
                        "       status , " + 
                        "       submitter , " + 
                        "       progress , " + 
                        "       progress_detail , " + 
                        "       owner , " +  
                        "       keepalive , " + 
                        "       starttime , " +
                        "       endtime , " +
                        "       visibility , " +
                        "       pool_id , " +
                        "       version " +
                        "FROM t_job " +
                        "WHERE type = ?",
                resultClass = PersistentJob.class 
                ),
        @NamedNativeQuery(
                name = "getUnfinishedJobs",                 
                query = "SELECT id, " + 
                        "       type , " + 
                        "       resource_lock  , " + 
                        "       status , " + 
                        "       submitter , " + 
                        "       progress , " + 
                        "       progress_detail , " + 
                        "       owner , " +  
                        "       keepalive , " + 
                        "       starttime , " +
                        "       endtime , " +
                        "       visibility , " +
                        "       pool_id , " +
                        "       version " +
                        "FROM t_job " +
                        "WHERE status NOT IN (?,?,?)",
                resultClass = PersistentJob.class 
                ),
        @NamedNativeQuery(
                name = "deleteFinishedJobsForOwner",
                query = "DELETE FROM t_job " +
                        "WHERE status IN (?,?,?) " + 
                        "  AND owner = ? " +
                        "  AND timestampdiff(minute,endtime,now()) > ?"
                ),
        @NamedNativeQuery(
                name = "getJobStatus", 
                query = "SELECT status FROM t_job where id = ?"
                )
        }
)
public class PersistentJob extends PersistenceImpl implements Serializable {

    // Null until the row has been inserted. A null id is what makes commit insert instead of
    // update, makes setPool allowed, and makes getJobdata skip the database.
    @Id
    @Column(name = "id", nullable = false)
    private Long id;
    
    @Transient
    private static final Logger LOGGER = Logger.getLogger(PersistentJob.class
            .getName());

    // Not mapped to a column. setJobdata sets it, and getBasicUpdate adds the jobdata column to
    // the UPDATE only when it is true. Without it, committing an entity loaded by a list query
    // (which leaves mJobdata null) would overwrite the stored job data with NULL.
    @Transient
    private boolean mJobDataCommit = false;

    private static final String ERROR_POOL_NOT_SET = "Could not insert job into the "
            + "database. The Pool is not set.";

    private static final String ERROR_INVALID_POOL_ID = "Could not insert job into the "
            + "database. The Pool doesn't have a valid id.";

    private static final String ERROR_JOB_TYPE_NULL = "Job type can not be NULL.";

    // Formatted in commit with the job type as %1$s and the list of involved objects (pool name,
    // lock) as %2$s.
    private static final String ERROR_CONDITIONS_NOT_MET = "Could not commit job, "
        + "type %1$s for %2$s. Some of the conditions were not met.";

    private static final String ERROR_KEEP_ALIVE_NULL = "Could not submit job."
        + " The keepalive timestamp must not be null.";

    private static final String ERROR_LOCK_NOT_SET = "Could not submit clone job."
            + " The lock object is not set.";

    // Used by both integrity checks when a job without id (a first insert) has any status other
    // than QUEUED.
    private static final String ERROR_JOB_STATUS = "Could not submit job."
            + " For an initial commit, the job fstatus must be set to "
            + JobStatus.QUEUED.name();
    
    // Separates the lock type name from the lock value inside mLockObject. For example, a
    // DESKTOP_NAME lock on "desk7" is stored as "DESKTOP_NAME=desk7".
    private static final char LOCK_DELIMITER = '=';
    
    // Holds a JobType name. commit rejects a null type before any SQL is built, because
    // getSQLQuery compares it by calling equals on it.
    @Column(name = "type")
    private String mType;

    // Combined "TYPE=value" string written by setLockObject. Statements compare it as a whole
    // against the resource_lock of other active jobs, so two jobs conflict only when both the type
    // and the value match.
    @Column(name = "resource_lock")
    private String mLockObject;

    // The Hashtable in serialized form, as produced by Utilities.serialize. It is left out of the
    // list queries and loaded on demand.
    @Column(name = "jobdata")
    private String mJobdata;

    // Pool id as a Long. It is concatenated unquoted into the generated SQL. jobIntegrityCheck
    // requires it on every commit.
    @Column(name = "pool_id")
    private Long mPool;

    // Starts as QUEUED, which is the only status both integrity checks accept for a job that has
    // no id yet.
    @Column(name = "status")
    private String mStatus = JobStatus.QUEUED.name();

    @Column(name = "submitter")
    private String mSubmitter;

    @Column(name = "progress")
    private int mProgress = 0;

    @Column(name = "progress_detail")
    private String mProgressDetail;
    
    @Column(name = "owner")
    private String mOwner;

    @Column(name = "keepalive")
    private Timestamp mKeepAliveTimestamp;

    @Column(name = "starttime")
    private Timestamp mStartTime;
    
    @Column(name = "endtime")
    private Timestamp mEndTime;

    /**
     * Users use this flag to find out if the job is visible for the UI or not.
     * false means job is not visible for a UI user, true counts as a normal
     * job.
     */
    @Column(name = "visibility")
    private Boolean mVisibility = true;
    
    // Version counter of the row. Inserts write the literal 1 and updates write mVersion + 1.
    // commitJob then advances this field to match, so a later commit of the same object sends the
    // version now stored.
    @Version
    @Basic(optional = false)
    @Column(name = "version")
    private long mVersion;

    
    // Delegates to PersistenceManager, which looks the job up by its id given as a string.
    public static PersistentJob getFromDB(String id) {
        return (PersistentJob) PersistenceManager
                .getPersistentObject(PersistentJob.class, id);
    }
    
    /**
     * Get the id of the job.
     * 
     * @return the job id
     */
    @Override
    public String getId() {
        // Converts the numeric key to the string form used in the generated SQL and in lookups; a
        // job that has not been inserted yet returns null.
        return id != null ? id.toString() : null;
    }

    /**
     * Returns the JobType.
     * 
     * @return The JobType
     * @see JobType
     */
    public JobType getJobType() {
        // Converted with Enum.valueOf, so a stored type that is not a JobType constant throws
        // IllegalArgumentException.
        return JobType.valueOf(mType);
    }

    /**
     * Sets the JobType.
     * 
     * @param type
     *            The JobType.
     * @see JobType
     */
    public void setJobType(JobType type) {
        // Only the enum name is stored, so the type column holds strings like "CLONE".
        mType = type.name();
    }

    /**
     * Returns the value of the object, which is locked by this job.
     * It returns any of the following:
     *  - desktop name
     *  - template id
     *  - etc.
     * 
     * For information about the type of the locked value see getLockType.
     * 
     * @return String value of the locked object.
     */
    public String getLockValue() {
        // Returns the text after the first '=' and leaves any later '=' in the value. For example,
        // "DESKTOP_NAME=a=b" yields "a=b".
        if (mLockObject != null) {
            return mLockObject.substring(mLockObject.indexOf(
                    LOCK_DELIMITER) + 1);
        }
        // Only reached when no lock is set, so the result is null.
        return mLockObject;
    }

    /**
     * Returns the LockType of the object, which is locked by this job.
     * 
     * For value of the locked object see getLockValue.
     * 
     * @return The Locktype of the value returned with getLockValue.
     */
    public LockType getLockType() {
        if (mLockObject != null) {
            // Takes the text before the first '=' and converts it back to the enum. For example,
            // "TEMPLATE_OR_REVISION_ID=42" yields TEMPLATE_OR_REVISION_ID.
            return LockType.valueOf(
                    mLockObject.substring(0, mLockObject.indexOf(LOCK_DELIMITER)));
        }
        return null;
    }

    /**
     * Store the object, which is locked by this job.
     * The value param is store into the database.
     * 
     * e.g. if the job locks a desktop by its name, the value is the name of the
     * desktop and the type is LockType.DESKTOP_NAME.
     * 
     * @param type LockType.
     * @param value The value of the object, which is locked.
     * @throws ServiceException Thrown if there was an internal service error.
     */
    public void setLockObject(LockType type, String value)
            throws ServiceException {
        // A null value clears the lock whatever type is passed, and type is only read when value
        // is non-null. For example, (DESKTOP_NAME, null) leaves no lock, while (DESKTOP_NAME,
        // "desk7") stores "DESKTOP_NAME=desk7".
        if (value == null) {
            mLockObject = value;
        } else {
            mLockObject = type.name() + LOCK_DELIMITER + value;
        }
    }

    // Clears the lock. The next commit then writes NULL into resource_lock and picks the statement
    // variant without lock checks.
    public void unsetLockObject() {
        mLockObject = null;
    }

    /**
     * Gets the job specific data.
     * Use setJobdata-method to store the data before committing the job.
     * 
     * @return A hashtable containing the previously stored job specific data.
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> getJobdata() {
        // Queries the database only when nothing is loaded yet and the job already has a row. A
        // job that has not been committed simply deserializes whatever is held in memory.
        if (mJobdata == null && getId() != null) {
            // Retry counting shared by all database loops here. With maxRetries = 2 the loop makes
            // at most three attempts: failures one and two raise retries to 1 and 2 and try again,
            // and the third failure finds 2 < 2 false and rethrows.
            int retries = 0;
            int maxRetries = PersistenceManager
                    .getMaxNoOfDbOperationRetries(true);
            do {
                EntityManager entityManager = PersistenceManager
                        .getEntityManager();
                try {
                    // Positional parameter 1 fills the single "?" of the named getJobData query
                    // with the job id.
                    Query query = entityManager.createNamedQuery("getJobData");
                    query.setParameter(1, getId());
                    mJobdata = (String)query.getSingleResult();
                    break;
                } catch (NoResultException nre) {
                    // no job data stored
                    break;
                } catch (PersistenceOperationNotExecutedException e) {
                    if (retries++ < maxRetries) {
                        LOGGER.finest("Database operation could not be executed either due "
                                + "to a transaction wait timeout or a broken database "
                                + "connection. Trying again...");
                    } else {
                        // The retry limit is exhausted, so the last database failure reaches the
                        // caller.
                        throw e;
                    }
                } finally {
                    // Runs on every path, including break and rethrow, so each attempt closes the
                    // EntityManager it opened.
                    entityManager.close();
                }
                 // Only reached after a failed attempt that will be retried, because a successful
                 // attempt leaves the loop through break first.
                 PersistenceManager.randomWait(500);
            } while (retries <= maxRetries);
        }
        // The unchecked cast relies on the stored string having been produced from a
        // Hashtable<String, Object> by setJobdata.
        return (Hashtable<String, Object>)Utilities.deserialize(mJobdata);
    }
    
    public void setJobdata(Hashtable<String, Object> jobdata) {
        // The string is replaced only when the serialized form differs. The commit flag is set in
        // both cases, so the next update writes the jobdata column even when the content is
        // unchanged.
        String serializeJobData = Utilities.serialize(jobdata);
        if (mJobdata == null || !mJobdata.equals(serializeJobData)) {
            mJobdata = serializeJobData;
        }
        mJobDataCommit = true;
    }

    public JobStatus getStatus() {
        // Reflects only this object's in-memory status; getStatusFromDB reads the current row.
        return JobStatus.valueOf(mStatus);
    }

    /**
     * If a thread in the service changed a status of a job 
     * this change is not visible in this thread unless the job object
     * is refreshed.
     * @return the job status as currently stored in the database
     * @throws ServiceException if the status could not be retrieved
     */
    public JobStatus getStatusFromDB() throws ServiceException {
        // Stays null when the row is missing or its status column is NULL. Both cases end in the
        // ServiceException below.
        String jobStatus = null;
        int retries = 0;
        int maxRetries = PersistenceManager
                .getMaxNoOfDbOperationRetries(true);
        do {
            EntityManager entityManager = PersistenceManager
                    .getEntityManager();
            try {
                Query query = entityManager.createNamedQuery("getJobStatus");
                // Bound as the string form of the id; the single "?" of getJobStatus is parameter
                // 1.
                query.setParameter(1, getId());
                String qreturn = (String)query.getSingleResult();
                if (qreturn != null) {
                    jobStatus = qreturn;
                }
                break;
            } catch (NoResultException nre) {
                // job not found
                break;
            } catch (PersistenceOperationNotExecutedException e) {
                if (retries++ < maxRetries) {
                    LOGGER.finest("Database operation could not be executed either due "
                            + "to a transaction wait timeout or a broken database "
                            + "connection. Trying again...");
                } else {
                    throw e;
                }
            } finally {
                entityManager.close();
            }
            PersistenceManager.randomWait(500);
        } while (retries <= maxRetries);
        if (jobStatus == null) {
            // Raised both when no job row exists and when its status is NULL, so callers cannot
            // tell the two apart.
            throw new ServiceException("Cannot retrieve job status from database");
        }
        return JobStatus.valueOf(jobStatus);
    }

    public void setStatus(JobStatus jobStatus) {
        // Changes only the in-memory value; commit writes it and applies the transition guards of
        // the chosen update statement.
        mStatus = jobStatus.name();
    }

    public String getJobOwner() {
        return mOwner;
    }
    
    public void setJobOwner(String jobOwner) {
        mOwner = jobOwner;
    }
    
    /**
     * @return The keepalive timestamp of the job.
     */
    public Timestamp getKeepAliveTimestamp() {
        return mKeepAliveTimestamp;
    }

    /**
     * Sets the keepalive timestamp of the job.
     * 
     * @param keepAliveTimestamp the new keepalive timestamp
     */
    public void setKeepAliveTimestamp(Timestamp keepAliveTimestamp) {
        mKeepAliveTimestamp = keepAliveTimestamp;
    }

    /**
     * Returns the job start time.
     */
    public Timestamp getStartTime() {
        return mStartTime;
    }
    
    public void setStartTime(Timestamp startTime) {
        mStartTime = startTime;
    }

    public Timestamp getEndTime() {
        return mEndTime;
    }
    
    public void setEndTime(Timestamp endTime) {
        mEndTime = endTime;
    }

    /**
     * Returns the involved pool.
     * A pool id of an existing pool must be set before the job can be committed.
     * 
     * @return the pool or null, if no pool is set.
     * @throws ServiceException
     */
    public PersistentPool getPool() throws ServiceException {
        // Each call loads the pool from the database again rather than caching it.
        if (mPool == null) {
            return null;
        }
        return PersistentPool.getFromDB(Long.toString(mPool));
    }

    // The pool can be set only before the first insert, because none of the UPDATE statements may
    // move a job to another pool after the lock and pool checks have passed at insert time.
    public void setPool(PersistentPool pool) throws ServiceException {
        /*
         * The pool cannot be updated after the job has been already inserted
         */
        if (getId() != null) {
            throw new ServiceException("The pool cannot be changed as the job has been "
                    + "already committed to the database.");
        }
        // The pool's string id must parse as a long, otherwise Long.parseLong throws
        // NumberFormatException. A null pool clears the id, which then fails the pool check on
        // commit.
        mPool = pool == null ? null : Long.parseLong(pool.getId());
    }

    public String getSubmitter() {
        return mSubmitter;
    }
    
    public void setSubmitter(String submitter) {
        mSubmitter = submitter;
    }
    
    public int getProgress() {
        return mProgress;
    }
    
    public void setProgress(int progress) {
        mProgress = progress;
    }
    
    public String getProgressDetail() {
        return mProgressDetail;
    }
    
    public void setProgressDetail(String progressDetail) {
        mProgressDetail = progressDetail;
    }
    
    public Boolean getVisibility() {
        return mVisibility;
    }
    
    public void setVisibility(Boolean state) {
        mVisibility = state;
    }

    // Used by commitJob to pass the version the object currently holds along with the UPDATE.
    private long getVersion() {
        return this.mVersion;
    }

    private void setVersion(long version) {
        this.mVersion = version;
    }
    
    // Deletes this owner's DONE, FAILED and CANCELED jobs whose endtime lies more than
    // cleaningThreshold minutes in the past, and returns the number of rows removed. For example,
    // with a threshold of 60, a job that ended 90 minutes ago is deleted and one that ended 30
    // minutes ago is kept. A NULL endtime makes the comparison unknown in SQL, so such rows stay.
    public static int deleteFinishedJobs(String owner, long cleaningThreshold) {
        int numberOfDeletedRows = 0;
        int retries = 0;
        int maxRetries = PersistenceManager
                .getMaxNoOfDbOperationRetries(true);
        do {
            EntityManager entityManager = PersistenceManager
                    .getEntityManager();
            try {
                Query query = entityManager.createNamedQuery("deleteFinishedJobsForOwner");
                // Parameter positions follow the "?" order of deleteFinishedJobsForOwner: three
                // finished statuses, then the owner, then the minute threshold.
                query.setParameter(1, JobStatus.DONE.name());
                query.setParameter(2, JobStatus.FAILED.name());
                query.setParameter(3, JobStatus.CANCELED.name());
                query.setParameter(4, owner);
                query.setParameter(5, cleaningThreshold);
                // JPA runs executeUpdate only inside an active transaction, so each attempt wraps
                // the delete in its own begin and commit.
                entityManager.getTransaction().begin();
                numberOfDeletedRows = query.executeUpdate();
                entityManager.getTransaction().commit();
                break;
            } catch (PersistenceOperationNotExecutedException e) {
                if (retries++ < maxRetries) {
                    LOGGER.finest("Database operation could not be executed either due "
                            + "to a transaction wait timeout or a broken database "
                            + "connection. Trying again...");
                } else {
                    throw e;
                }
            } finally {
                entityManager.close();
            }
            PersistenceManager.randomWait(500);
        } while (retries <= maxRetries);
        return numberOfDeletedRows;
    }
    
    // The initial empty list is replaced by the query result on success; every other way out of
    // the loop is a rethrown exception. The returned jobs have no job data loaded.
    public static Collection<PersistentJob> getJobsByType(JobType type) {
        List<PersistentJob> jobs = new LinkedList<PersistentJob>();
        int retries = 0;
        int maxRetries = PersistenceManager
                .getMaxNoOfDbOperationRetries(true);
        do {
            EntityManager entityManager = PersistenceManager
                    .getEntityManager();
            try {
                Query query = entityManager.createNamedQuery("getJobsByType");
                query.setParameter(1, type.name());
                // The native query declares PersistentJob as its result class, so the raw result
                // list holds entities of this type.
                jobs = query.getResultList();
                break;
            } catch (PersistenceOperationNotExecutedException e) {
                if (retries++ < maxRetries) {
                    LOGGER.finest("Database operation could not be executed either due "
                            + "to a transaction wait timeout or a broken database "
                            + "connection. Trying again...");
                } else {
                    throw e;
                }
            } finally {
                entityManager.close();
            }
            PersistenceManager.randomWait(500);
        } while (retries <= maxRetries);
        return jobs;
    }
    
    // Returns jobs in every status except DONE, FAILED and CANCELED, that is QUEUED, RUNNING and
    // CANCELING.
    public static Collection<PersistentJob> getUnfinishedJobs() {
        List<PersistentJob> jobs = new LinkedList<PersistentJob>();
        int retries = 0;
        int maxRetries = PersistenceManager
                .getMaxNoOfDbOperationRetries(true);
        do {
            EntityManager entityManager = PersistenceManager
                    .getEntityManager();
            try {
                Query query = entityManager.createNamedQuery("getUnfinishedJobs");
                // The three bound values fill the NOT IN (?,?,?) of getUnfinishedJobs in order.
                query.setParameter(1, JobStatus.DONE.name());
                query.setParameter(2, JobStatus.FAILED.name());
                query.setParameter(3, JobStatus.CANCELED.name());
                jobs = query.getResultList();
                break;
            } catch (PersistenceOperationNotExecutedException e) {
                if (retries++ < maxRetries) {
                    LOGGER.finest("Database operation could not be executed either due "
                            + "to a transaction wait timeout or a broken database "
                            + "connection. Trying again...");
                } else {
                    throw e;
                }
            } finally {
                entityManager.close();
            }
            PersistenceManager.randomWait(500);
        } while (retries <= maxRetries);
        return jobs;
    }

    // Filters on exact equality with the owner column.
    public static Collection<PersistentJob> getJobsByOwner(String owner) {
        List<PersistentJob> jobs = new LinkedList<PersistentJob>();
        int retries = 0;
        int maxRetries = PersistenceManager
                .getMaxNoOfDbOperationRetries(true);
        do {
            EntityManager entityManager = PersistenceManager
                    .getEntityManager();
            try {
                Query query = entityManager.createNamedQuery("getJobsByOwner");
                query.setParameter(1, owner);
                jobs = query.getResultList();
                break;
            } catch (PersistenceOperationNotExecutedException e) {
                if (retries++ < maxRetries) {
                    LOGGER.finest("Database operation could not be executed either due "
                            + "to a transaction wait timeout or a broken database "
                            + "connection. Trying again...");
                } else {
                    throw e;
                }
            } finally {
                entityManager.close();
            }
            PersistenceManager.randomWait(500);
        } while (retries <= maxRetries);
        return jobs;
    }

    // Loads every job row without its job data; there is no filter and no limit on the result
    // size.
    public static Collection<PersistentJob> getAllJobs() {
        List<PersistentJob> jobs = new LinkedList<PersistentJob>();
        int retries = 0;
        int maxRetries = PersistenceManager
                .getMaxNoOfDbOperationRetries(true);
        do {
            EntityManager entityManager = PersistenceManager
                    .getEntityManager();
            try {
                Query query = entityManager.createNamedQuery("getAllJobs");
                jobs = query.getResultList();
                break;
            } catch (PersistenceOperationNotExecutedException e) {
                if (retries++ < maxRetries) {
                    LOGGER.finest("Database operation could not be executed either due "
                            + "to a transaction wait timeout or a broken database "
                            + "connection. Trying again...");
                } else {
                    throw e;
                }
            } finally {
                entityManager.close();
            }
            PersistenceManager.randomWait(500);
        } while (retries <= maxRetries);
        return jobs;
    }

    // Assembles a native query from optional filters. A null type or poolId is bound as '%' so
    // LIKE accepts any non-null value. For example, type "CLONE", no pool and status [QUEUED,
    // RUNNING] produces "type LIKE ? AND pool_id LIKE ? AND (status LIKE ? OR status LIKE ?)" with
    // parameters CLONE, '%', QUEUED, RUNNING. In SQL, LIKE is never true for NULL, so rows whose
    // pool_id is NULL are never returned.
    public static Collection<PersistentJob> getJobs(String type,
            String poolId, LinkedList<String> status, boolean visible) {
        List<PersistentJob> jobs = new LinkedList<PersistentJob>();
        // A null status list is treated like an empty one, so the loops below do nothing and the
        // catch-all status condition is used.
        if (status == null) {
            status = new LinkedList<String>();
        }
        int retries = 0;
        int maxRetries = PersistenceManager
                .getMaxNoOfDbOperationRetries(true);
        do {
            EntityManager entityManager = PersistenceManager
                    .getEntityManager();
            try {
                String sql = "SELECT id, "
                        + "       type , "
                        + "       resource_lock  , "
                        + "       status , "
                        + "       submitter , "
                        + "       progress , "
                        + "       progress_detail , "
                        + "       owner , "
                        + "       keepalive , "
                        + "       starttime , "
                        + "       endtime , "
                        + "       visibility , "
                        + "       pool_id , "
                        + "       version "
                        + "FROM t_job "
                        + "WHERE type LIKE ? "
                        + "AND pool_id LIKE ?";
                String stmt = new String();
                // Adds one "status LIKE ?" placeholder per list entry, joined with OR; the values
                // themselves are bound further down in the same order.
                for (String state : status) {
                    if (stmt.length() > 0) {
                        stmt += " OR ";
                    }
                    stmt += "status LIKE ?";
                }
                if (stmt.length() > 0) {
                    sql = sql + " AND (" + stmt + ")";
                } else {
                    // With no status filter, LIKE '%' still excludes rows whose status is NULL.
                    sql = sql + " AND status LIKE '%'";
                }
                if (visible) {
                    // Only rows whose visibility column equals 1 pass; an unset flag does not
                    // count as visible.
                    sql += " AND visibility = 1";
                }
                Query query = entityManager.createNativeQuery(sql, PersistentJob.class);
                query.setParameter(1, (type == null) ? '%' : type);
                query.setParameter(2, (poolId == null) ? '%' : poolId);
                // the status values are bound after the type and pool id parameters
                int position = 3;
                for (String state : status) {
                    // Positions continue from 3, matching the placeholder order produced by the
                    // first loop over the same list.
                    query.setParameter(position++, state);
                }
                jobs = query.getResultList();
                break;
            } catch (NoResultException nre) {
                // no jobs found
                break;
            } catch (PersistenceOperationNotExecutedException e) {
                if (retries++ < maxRetries) {
                    LOGGER.finest("Retrieving jobs type: " + type + ", "
                        + "pool id: " + poolId + " " + retries + ". attempt failed. "
                        + "Database operation could not be executed either due "
                        + "to a transaction wait timeout or a broken database "
                        + "connection. Trying again...");
                } else {
                    // Same retry rule as the other loops; the log line above also records the
                    // filter and the attempt number.
                    throw e;
                }
            } finally {
                entityManager.close();
            }
            PersistenceManager.randomWait(500);
        } while (retries <= maxRetries);
        return jobs;
    }
    
//------------------------------------------------------------------------------
//----------- Provide job definitions, insert and update statements ------------
//------------------------------------------------------------------------------

    private String getBasicInsert() {
        // Produces "INSERT ... SELECT DISTINCT <literals>" with no FROM or WHERE clause of its
        // own. Each caller appends a FROM and a condition, so the row is inserted only when that
        // condition yields a row. All selected values are constants, so DISTINCT collapses any
        // number of source rows into one. id is left out so the database assigns it, and version
        // always starts at 1. A null mPool is concatenated as the text "null", which SQL reads as
        // NULL.
        return "INSERT INTO t_job " + 
               "           ( " +  
               "            type , " + 
               "            resource_lock  , " +
               "            jobdata , " + 
               "            status , " + 
               "            submitter , " + 
               "            progress , " + 
               "            progress_detail , " +
               "            owner , " +  
               "            keepalive , " + 
               "            starttime , " +
               "            endtime , " +
               "            visibility , " +
               "            pool_id , " +
               "            version " +
               "          " +
               ") " +
               "SELECT DISTINCT " + getSQLValue(mType) + " , " + 
                                    getSQLValue(mLockObject) + " , " +
                                    getSQLValue(mJobdata) + ", " + 
                                    getSQLValue(mStatus) + " , " + 
                                    getSQLValue(mSubmitter) + ", " + 
                                    mProgress + ", " +
                                    getSQLValue(mProgressDetail) + " , " + 
                                    getSQLValue(mOwner) + " , " +  
                                    getSQLValue(mKeepAliveTimestamp) + " , " + 
                                    getSQLValue(mStartTime) + " , " + 
                                    getSQLValue(mEndTime) + " , " + 
                                    getSQLValue(mVisibility) + " , " +
                                    mPool + " , " + 
                                    "1 ";
    }
    
    // Builds only "UPDATE t_job SET ..." ending in a space, with no WHERE clause; callers append
    // one that restricts the row by id plus their own guards. jobdata appears only after
    // setJobdata. version is written as the in-memory value plus one, for example 4 becomes 5.
    private String getBasicUpdate() {
        String jobdata = new String(); 
        if (mJobDataCommit) {
            jobdata = " jobdata = " + getSQLValue(mJobdata) + ", "; 
        }
        return "UPDATE t_job SET " + 
               "    type = " + getSQLValue(mType) + " , " +
               "    resource_lock = " + getSQLValue(mLockObject) + ", " +
               jobdata +
               "    status = " + getSQLValue(mStatus) + ", " + 
               "    submitter = " + getSQLValue(mSubmitter) + ", " + 
               "    progress = " + mProgress + ", " + 
               "    progress_detail = " + getSQLValue(mProgressDetail) + ", " + 
               "    owner = " + getSQLValue(mOwner) + ", " + 
               "    keepalive = " + getSQLValue(mKeepAliveTimestamp) + ", " + 
               "    starttime = " + getSQLValue(mStartTime) + ", " + 
               "    endtime = " + getSQLValue(mEndTime) + ", " + 
               "    visibility = " + getSQLValue(mVisibility) + ", " + 
               "    pool_id = " + mPool + ", " +
               "    version = " + (mVersion + 1) + " ";
    }

    // Extra rules for clone jobs on top of jobIntegrityCheck: a pool and a lock must be set, and a
    // first insert must be QUEUED. Both getCloneJobInsert and getCloneJobUpdate call it, so it
    // applies to clone updates as well.
    private void cloneDataIntegrityCheck()
            throws ServiceException {
        if (mPool == null) {
            throw new ServiceException(ERROR_POOL_NOT_SET);
        }
        if (mLockObject == null) {
            throw new ServiceException(ERROR_LOCK_NOT_SET);
        }
        if (getId() == null && ! JobStatus.QUEUED.name().equals(mStatus)) {
            throw new ServiceException(ERROR_JOB_STATUS);
        }
    }
    
    // Applied by commitJob on every commit, whatever the job type. Every job therefore needs a
    // pool and a keepalive timestamp, and a job that has not been inserted must still be QUEUED.
    private void jobIntegrityCheck()
            throws ServiceException {
        if (mPool == null) {
            throw new ServiceException(ERROR_POOL_NOT_SET);
        }
        if (mKeepAliveTimestamp == null) {
            throw new ServiceException(ERROR_KEEP_ALIVE_NULL);
        }
        if (getId() == null && ! JobStatus.QUEUED.name().equals(mStatus)) {
            throw new ServiceException(ERROR_JOB_STATUS);
        }
    }
    
    // When the job is already finished, only the pool-destruction check applies. Otherwise the
    // single pool row from t_pool is kept only when all of these hold. Fewer active clone jobs
    // than max_clone_jobs. Non-template desktops plus active clones below max_desktops. Either
    // that sum below preferred_desktops, or available desktops plus active clones below
    // min_desktops. The lock not held by another active job of this pool. The lock value not
    // already a desktop name in the pool. No active DESTROY_POOL job. For example, with
    // max_desktops 10, 7 desktops and 3 active clones give 10, which is not below 10, so no row is
    // inserted.
    private String getCloneJobInsert() throws ServiceException {
        // integrity check
        cloneDataIntegrityCheck();

        /*
         * non-concurrent safe clone job insert statement if initial job is already finished
         */
        if (JobStatus.CANCELED.equals(getStatus()) 
                || JobStatus.DONE.equals(getStatus()) 
                || JobStatus.FAILED.equals(getStatus())) {
            // Finished clone jobs skip the capacity and lock checks but still need the pool row to
            // exist and no active DESTROY_POOL job for it.
            return getBasicInsert() + 
                    "FROM t_pool " +
                    "WHERE id = " + mPool +
                    " AND " + getPoolCheckQuery();
        }
                
        //concurrent safe clone job insert statement 
        return getBasicInsert() + 
               "FROM t_pool " +
               "WHERE id = " + mPool + "  AND (" +
               "        /*************************************************\n" +
               "         * Checks the max count of concurrent clone jobs *\n" +
               "         *************************************************/\n" +
               "         SELECT COUNT(*) \n" +
               "         FROM t_job AS t0\n" +
               "         WHERE type = " + getSQLValue(JobType.CLONE) + "\n" +
               "           AND pool_id = " + mPool + "\n" +
               "           AND status IN (" + getSQLValue(JobStatus.RUNNING) + "," + 
               "                          " + getSQLValue(JobStatus.QUEUED) + "," +
               "                          " + getSQLValue(JobStatus.CANCELING) + 
               "                         )\n" +
               "      ) < max_clone_jobs " +
               "  AND (" +
               "        /*************************************************\n" +
               "         * Checks if the sum of desktops + clone jobs    *\n" +
               "         * exceeds the max desktops size of the pool     *\n" +
               "         *************************************************/\n" +
               "         SELECT SUM(max_desktop_count) \n" +
               "         FROM (\n" +
               "                 SELECT COUNT(*) AS max_desktop_count \n" +
               "                 FROM t_desktop \n" +
               "                 WHERE pool_id = " + mPool + 
                                  " AND is_template = 0\n" +
               "               UNION ALL \n" +
               "                 SELECT COUNT(*) AS max_desktop_count \n" + 
               "                 FROM t_job AS t1\n" +
               "                 WHERE type = " + getSQLValue(JobType.CLONE) + "\n" +
               "                   AND pool_id = " + mPool + "\n" +
               "                   AND status IN (" + getSQLValue(JobStatus.RUNNING) + "," + 
               "                                  " + getSQLValue(JobStatus.QUEUED) + "," +
               "                                  " + getSQLValue(JobStatus.CANCELING) + "\n" +
               "                                 )\n" + 
                        ") AS desktops" +
               "      ) < max_desktops " +
               "  AND (" +
               "        (" +
               "         SELECT SUM(pref_desktop_count) \n" +
               "         FROM (\n" +
               "                 SELECT COUNT(*) AS pref_desktop_count \n" +
               "                 FROM t_desktop \n" +
               "                 WHERE pool_id = " + mPool + 
                                    " AND is_template = 0\n" +
               "               UNION ALL \n" +
               "                 SELECT COUNT(*) AS pref_desktop_count \n" +
               "                 FROM t_job AS t1\n" +
               "                 WHERE type = " + getSQLValue(JobType.CLONE) + "\n" +
               "                   AND pool_id = " + mPool + "\n" +
               "                   AND status IN (" + getSQLValue(JobStatus.RUNNING) + "," + 
               "                                  " + getSQLValue(JobStatus.QUEUED) + "," +
               "                                  " + getSQLValue(JobStatus.CANCELING) + "\n" +
               "                                 )\n" + 
               "              ) AS desktops" +
               "        ) < preferred_desktops "+
               "       OR (" +
               "         SELECT SUM(free_desktop_count) \n" +
               "         FROM (\n" + 
               "                 SELECT COUNT(*) AS free_desktop_count \n" +
               "                 FROM t_desktop \n" +
               "                 WHERE pool_id = " + mPool + "\n" +
               "                   AND state = 'available' AND is_template = 0" +
               "               UNION ALL \n" +
               "                 SELECT COUNT(*) AS free_desktop_count \n" +
               "                 FROM t_job AS t1\n" +
               "                 WHERE type = " + getSQLValue(JobType.CLONE) + "\n" +
               "                   AND pool_id = " + mPool + "\n" +
               "                   AND status IN (" + getSQLValue(JobStatus.RUNNING) + "," + 
               "                                  " + getSQLValue(JobStatus.QUEUED) + "," +
               "                                  " + getSQLValue(JobStatus.CANCELING) + "\n" +
               "                                 )\n" + 
               "              ) AS desktops" +
               "        ) < min_desktops " + 
               "      )" +
               "  AND \n" +
               "        /*************************************************\n" +
               "         * Checks if there is already a job locking      *\n" +
               "         * a certain object                              *\n" +
               "         *************************************************/\n" +
               "     "  + getSQLValue(mLockObject) + " NOT IN (" +
               "         SELECT resource_lock \n" +
               "         FROM t_job AS t2\n" +
               "         WHERE resource_lock IS NOT NULL \n" + 
               "                    AND pool_id IS NOT NULL \n" +
               "                    AND pool_id = " + mPool + "\n" + 
               "                    AND status IN (" + getSQLValue(JobStatus.RUNNING) + "," + 
               "                                   " + getSQLValue(JobStatus.QUEUED) + "," +
               "                                   " + getSQLValue(JobStatus.CANCELING) + 
                                                   "\n" +
               "                                  )" +
               "         )" +
               "  AND \n" +
               "        /*************************************************\n" +
               "         * Checks if there is already a desktop using    *\n" +
               "         * the same name.                                *\n" +
               "         *************************************************/\n" +
               "     " + getSQLValue(getLockValue()) + " NOT IN (" +
               "         SELECT name \n" +
               "         FROM t_desktop \n" +
               "         WHERE pool_id=" + mPool + " AND is_template = 0" +
               "         )" +
               " AND " + getPoolCheckQuery();
    }
    
    private String getStatusChangeCheck() {
        // SQL condition that holds when the stored status differs from the new one, the stored
        // status is not active (RUNNING, QUEUED, CANCELING), and the new status is active. For
        // example, stored DONE with new RUNNING gives true, and stored RUNNING with new DONE gives
        // false.
        return "     status != " + getSQLValue(mStatus) +" AND " +
               "     status != " + getSQLValue(JobStatus.RUNNING) + " AND " +
               "     status != " + getSQLValue(JobStatus.QUEUED) + " AND " +
               "     status != " + getSQLValue(JobStatus.CANCELING) + " AND " +
               "     (   " + getSQLValue(mStatus) + " = " + 
                            getSQLValue(JobStatus.RUNNING) + "\n" +
               "      OR " + getSQLValue(mStatus) + " = " + 
                            getSQLValue(JobStatus.QUEUED) + "\n" +
               "      OR " + getSQLValue(mStatus) + " = " + 
                            getSQLValue(JobStatus.CANCELING) + "\n" +
               "     )";
    }
    
    private String getCloneJobUpdate() throws ServiceException {
        // integrity check
        cloneDataIntegrityCheck();
        String stmt = new String();

        // non-concurrent safe clone job update statement
        if (mLockObject == null) {
            // The guard status != 'DONE' means that once the row is DONE, no further update of it
            // matches.
            return getBasicUpdate() + "WHERE id = " + getId() + 
                    " AND status != " + getSQLValue(JobStatus.DONE);
        }        

        // concurrent safe update statement
        stmt =  getBasicUpdate() + "WHERE id = " + getId() + 
               " AND status != " + getSQLValue(JobStatus.DONE) +
               "  AND " + getSQLValue(mLockObject) + " NOT IN (" + 
               "       SELECT jobs1.resource_lock \n" + 
               "       FROM (" +
               "             SELECT id,resource_lock,pool_id,status \n" + 
               "             FROM t_job" +
               "            ) AS jobs1 \n" +
               "       WHERE jobs1.resource_lock IS NOT NULL \n" + 
               "         AND jobs1.id != " + getId() + 
                                           "\n" +
               "                  AND jobs1.pool_id IS NOT NULL \n" + 
               "                  AND jobs1.pool_id = " + 
                                    mPool + "\n" + 
               "         AND (" +
               "                 status = " + getSQLValue(JobStatus.RUNNING) + 
                                           "\n" +
               "              OR status = " + getSQLValue(JobStatus.QUEUED) + 
                                           "\n" +
               "              OR status = " + getSQLValue(JobStatus.CANCELING) + 
               "             )" + 
               "       ) ";
        return stmt;
    }

    private String getPoolCheckQuery() {
        // Condition that holds when this pool has no RUNNING, QUEUED or CANCELING DESTROY_POOL
        // job, or when this job is a STORAGE_ACTION, which is exempt. For example, while pool 5
        // has a queued DESTROY_POOL job, a new RECYCLE job for pool 5 is not inserted but a
        // STORAGE_ACTION job is.
        return "(" + mPool + " NOT IN (" + 
            "        SELECT pool_id \n" + 
            "        FROM t_job AS t3" +
            "        WHERE pool_id IS NOT NULL \n" +
            "          AND type = " + getSQLValue(JobType.DESTROY_POOL) +
                                   " AND (" +
            "                  status = " + getSQLValue(JobStatus.RUNNING) + 
                                      "\n" +
            "               OR status = " + getSQLValue(JobStatus.QUEUED) + 
                                      "\n" +
            "               OR status = " + getSQLValue(JobStatus.CANCELING) + 
            "              )" +
            "    )" +
          " OR " + getSQLValue(mType) + " IN (" + 
          getSQLValue(JobType.STORAGE_ACTION) + 
          ")" +
          ")" ;
    }
    
    private String getJobInsert() {
        // The lock guard is applied only to jobs inserted with a lock in an active status. Jobs
        // inserted already finished, or without a lock, need only the pool check.
        if (mLockObject != null && 
                !JobStatus.CANCELED.equals(getStatus()) 
                        && !JobStatus.DONE.equals(getStatus()) 
                        && !JobStatus.FAILED.equals(getStatus())) {
            // The derived table jobcount always yields exactly one row, even when t_job is empty,
            // so the WHERE clause alone decides whether the job is inserted. Unlike clone jobs,
            // this lock check spans active jobs of every pool.
            return getBasicInsert() + 
                   "FROM (SELECT COUNT(*) FROM t_job) AS jobcount " +
                   "WHERE " + getSQLValue(mLockObject) + " NOT IN (" +
                   "    SELECT resource_lock \n" +
                   "    FROM t_job \n" +
                   "    WHERE resource_lock IS NOT NULL \n" +
                   "    AND (" +
                   "            status = " + getSQLValue(JobStatus.RUNNING) + "\n" +
                   "         OR status = " + getSQLValue(JobStatus.QUEUED) + "\n" +
                   "         OR status = " + getSQLValue(JobStatus.CANCELING) + 
                                          "\n" +
                   "        )" +
                   "    ) " + " AND " + getPoolCheckQuery();
        }
        // Every job type other than CLONE and DESTROY_POOL that has no active lock check still
        // depends on the pool-destruction check.
        return getBasicInsert() + "FROM (SELECT COUNT(*) FROM t_job) AS jobcount " +
               "WHERE " + getPoolCheckQuery();
    }

    // Pool destruction inserts never add the pool-destruction check. Without a lock the row is
    // always inserted. With a lock it is inserted only when no RUNNING, QUEUED or CANCELING job
    // anywhere holds the same lock string.
    private String getPoolDeleteJobInsert() throws ServiceException {
        // integrity check
        jobIntegrityCheck();
        
        // concurrent safe pool delete job insert statement
        String stmt = " " + mPool + " NOT IN (" +
                "    SELECT pool_id \n" + 
                "    FROM t_job \n" +
                "    WHERE pool_id IS NOT NULL \n" +
                "    AND (" +
                "            status = " + getSQLValue(JobStatus.RUNNING) + "\n" +
                "         OR status = " + getSQLValue(JobStatus.QUEUED) + "\n" +
                "         OR status = " + getSQLValue(JobStatus.CANCELING) + 
                                       "\n" +
                "        )" +
                "    )";
        if (mLockObject == null) {
            return getBasicInsert() + 
                "FROM (SELECT COUNT(*) FROM t_job) AS jobcount";
        }
        return getBasicInsert() + 
               "FROM (SELECT COUNT(*) FROM t_job) AS jobcount " +
               "WHERE " + getSQLValue(mLockObject) + " NOT IN (" +
               "    SELECT resource_lock \n" +
               "    FROM t_job \n" +
               "    WHERE resource_lock IS NOT NULL \n" +
               "    AND (" +
               "            status = " + getSQLValue(JobStatus.RUNNING) + "\n" +
               "         OR status = " + getSQLValue(JobStatus.QUEUED) + "\n" +
               "         OR status = " + getSQLValue(JobStatus.CANCELING) + 
                                      "\n" +
               "        )" +
               "    )";
    }

    // The fragment stmt holds when no other active job, of any type, uses this pool. Finished
    // statuses are written by id alone, with no guard at all. Without a lock the row is updated
    // unless it is DONE. With a lock, the row must not be DONE, no other active job may hold the
    // lock, and stmt must hold. For example, a DESTROY_POOL job set back to RUNNING matches no row
    // while a clone job in the same pool is still QUEUED.
    private String getPoolDeleteJobUpdate() {
        // safe pool_id in where clause
        String stmt = " " + mPool + " NOT IN (" + 
                "    SELECT jobs1.pool_id \n" + 
                "    FROM (SELECT id,pool_id,status FROM t_job) AS jobs1 \n" +
                "    WHERE jobs1.pool_id IS NOT NULL \n" + 
                "    AND jobs1.status IN (" + getSQLValue(JobStatus.RUNNING) + "," +
                                              getSQLValue(JobStatus.QUEUED)  + "," +
                                              getSQLValue(JobStatus.CANCELING)  + ")" +
                "    AND jobs1.id != " + getId() + 
                ")";

        // non-concurrent safe update statement
        if (JobStatus.CANCELED.equals(getStatus()) 
                || JobStatus.DONE.equals(getStatus()) 
                || JobStatus.FAILED.equals(getStatus())) {
            return getBasicUpdate() + " WHERE id = " + getId();
        }
        if (mLockObject == null) {
            return getBasicUpdate() + " WHERE id = " + getId() + 
            " AND status != " + getSQLValue(JobStatus.DONE);
        }
        // concurrent safe update statement
        return getBasicUpdate() + "WHERE id = " + getId() + 
               " AND status != " + getSQLValue(JobStatus.DONE) + 
               "           AND " + getSQLValue(mLockObject) + " NOT IN (\n" +
               "                SELECT jobs2.resource_lock \n" +
               "                FROM (SELECT id,resource_lock,status FROM t_job) AS jobs2 \n" +
               "                WHERE jobs2.resource_lock IS NOT NULL \n" +
               "                AND jobs2.id != " + getId() + 
                                           "\n" +
               "                AND (" +
               "                        jobs2.status = " + getSQLValue(JobStatus.RUNNING) + 
                                           "\n" +
               "                     OR jobs2.status = " + getSQLValue(JobStatus.QUEUED) + 
                                           "\n" +
               "                     OR jobs2.status = " + getSQLValue(JobStatus.CANCELING) + 
                                           "\n" +
               "                    )" +
               "           ) AND " +
               stmt;
    }

    // Updates for job types other than CLONE and DESTROY_POOL. The row must not be DONE and, when
    // a lock is set, no other RUNNING, QUEUED or CANCELING job in any pool may hold the same lock
    // string. The derived table lets the subquery read t_job while it is being updated.
    private String getJobUpdate() {
        // non-concurrent safe update stetement
        if (mLockObject == null) {
            return getBasicUpdate() + " WHERE id = " + getId() + " AND status != " + getSQLValue(JobStatus.DONE);
        }
        // concurrent safe update statement
        return getBasicUpdate() + "WHERE id = " + getId() + 
               " AND status != " + getSQLValue(JobStatus.DONE) + 
               "           AND " + getSQLValue(mLockObject) + " NOT IN (\n" +
               "                SELECT jobs.resource_lock \n" +
               "                FROM (SELECT id,resource_lock,status FROM t_job) AS jobs \n" +
               "                WHERE jobs.resource_lock IS NOT NULL \n" +
               "                AND jobs.id != " + getId() + 
                                           "\n" +
               "                AND (" +
               "                        status = " + getSQLValue(JobStatus.RUNNING) + 
                                           "\n" +
               "                     OR status = " + getSQLValue(JobStatus.QUEUED) + 
                                           "\n" +
               "                     OR status = " + getSQLValue(JobStatus.CANCELING) + 
                                           "\n" +
               "                    )" +
               "           )";
    }

//---------------------------- Data type wrapper ------------------------------
//------- The wrapper ensures that the SQL queries are not getting corrupted ---
    
    private String getSQLValue(String value) {
        // NULL is returned as the bare keyword, not as a quoted string, so the column receives SQL
        // NULL.
        if (value == null) {
            return "NULL";
        }
        // backslashes and single quotes inside the value are escaped by doubling them
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    private String getSQLValue(Enum value) {
        // Enums are written by name as quoted strings; for example, JobStatus.RUNNING becomes
        // 'RUNNING'.
        return getSQLValue(value.name());
    }
    
    /**
     * Maps a Boolean to 1 or 0 for the SQL statements.
     */
    private int getSQLValue(Boolean value) {
        // The 1 or 0 is inserted unquoted; the visibility filter in getJobs compares against the
        // same 1.
        if (value) {
            return 1;
        }
        return 0;
    }
    
    private String getSQLValue(Timestamp value) {
        // A null timestamp becomes SQL NULL. Otherwise the Timestamp.toString text is quoted and
        // escaped like any other string.
        if (value == null) {
            return "NULL";
        }
        return getSQLValue(value.toString());
    }
    
//------------------------------------------------------------------------------
//-------------------------- Commit job with errorhandling ---------------------
//------------------------------------------------------------------------------

    protected static String getPreparedOLEStmt() {
        // Leaves the row unchanged and matches a row only when both the id and the stored version
        // equal the two bound values, so whether a row matches shows whether the row still has the
        // expected version.
        return "UPDATE t_job SET version = version WHERE id = ? AND version = ?";
    }
    
    /**
     * Stores a job into the database.
     * 
     * An insert is executed if the id of the job is null, otherwise an update.
     * The statements only change the database if the conditions of the job
     * type are met (e.g. the count of concurrent clone jobs, locked objects,
     * pools being destroyed).
     *
     * @return the saved object
     * @throws ServiceException Thrown if the job could not be stored; a
     *         PersistenceJobCommitRefusedException if the conditions were not met.
     */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> T commit() throws ServiceException {

        LOGGER.finest("Committing object [id=" + getId() + "] "
                + this.getClass().toString());

        // Checked before commitJob because getSQLQuery dispatches on mType and would otherwise
        // fail on a null type.
        if (mType == null) {
            throw new ServiceException(ERROR_JOB_TYPE_NULL);
        }

        T jpajob = null;
        try {
            jpajob = (T) commitJob();
        } catch (PersistenceOLException e) {
            throw e;
        } catch (PersistenceException e) {
            String message = e.getMessage();
            // This message marks a statement whose guarding WHERE clause matched nothing. The
            // refusal message lists the pool name and the lock as "TYPE: value". For example, a
            // clone for pool "p1" locking DESKTOP_NAME "d7" reports [p1, DESKTOP_NAME: d7].
            if ("no_rows_updated".equals(message)) {
                List<String> involvedObjects = new LinkedList<String>();
                // jobs does not contain a pool: null
                if (getPool() != null) {
                    // getPool loads the pool again here, so this branch reads the pool twice from
                    // the database.
                    involvedObjects.add(getPool().getName());
                }
                if (getLockValue() != null) {
                    involvedObjects.add(getLockType() + ": " + getLockValue());
                }
                throw new PersistenceJobCommitRefusedException(
                        String.format(ERROR_CONDITIONS_NOT_MET, 
                                getJobType(), involvedObjects));
            }
            // Any other persistence failure becomes a plain ServiceException that keeps only the
            // message text.
            throw new ServiceException(message);
        } 
        return jpajob;
    }
    
    // For an insert, the raw JDBC insert returns the generated id and a freshly loaded entity is
    // returned; this object keeps a null id, so callers must continue with the returned object.
    // For an update, the statement goes out together with the id and the current version, and this
    // object is returned.
    private <T> T commitJob() throws ServiceException {
        // integrity checks
        jobIntegrityCheck();
        if (getId() == null) { // job insert
            long id = PersistenceManager.executeRawJDBCInsert(getSQLQuery());
            return PersistenceManager.<T>getPersistentObject(
                    PersistentJob.class, Long.toString(id));
        } 
        PersistenceManager.executeRawJDBCUpdate(getSQLQuery(), getId(), getVersion());
        // Brings the in-memory version in line with the value the UPDATE just wrote (mVersion +
        // 1), so a second commit of this object sends the current version.
        setVersion(mVersion + 1);
        return (T) this;
    }
    
    private String getSQLQuery() throws ServiceException {
        // Chooses one of six statements, CLONE, DESTROY_POOL or any other type, times insert or
        // update. For example, a DESTROY_POOL job that already has an id uses
        // getPoolDeleteJobUpdate.
        if (getId() == null) { //insert
            if (mType.equals(JobType.CLONE.name())) {
                return getCloneJobInsert();
            } else if (mType.equals(JobType.DESTROY_POOL.name())) {
                return getPoolDeleteJobInsert();
            } else {
                return getJobInsert();
            }
        } else {
            if (mType.equals(JobType.CLONE.name())) {
                return getCloneJobUpdate();
            } else if (mType.equals(JobType.DESTROY_POOL.name())) {
                return getPoolDeleteJobUpdate();
            } else {
                return getJobUpdate();
            }
        }
    }
    
//---------------------------------- Inner Classes ----------------------------
//------------------- JobStatus, LockType and JobType types --------------------  
    /**
     * JobStatus describe the current status of a job.
     * QUEUED means that the job is waiting to be executed.
     * RUNNING means the job is currently executed.
     * DONE means the job is already executed without any errors.
     */
    public enum JobStatus {
        /**
         * The generated SQL treats RUNNING, QUEUED and CANCELING as active, which is what holds
         * locks and counts against pool limits. It treats DONE, FAILED and CANCELED as finished,
         * which is what getUnfinishedJobs excludes and deleteFinishedJobs removes. Names are
         * stored as strings in the status column.
         */
        QUEUED, RUNNING, FAILED, DONE,
        // indicates that a cancel request from the user
        // has been received but not processed
        CANCELING,
        // indicates that job has been cancelled
        // and the canceling request has been processed
        CANCELED
    }
    
    /**
     * Specifies which type of value will be used for the job lock.
     */
    public enum LockType {
        /**
         * Names are stored as the prefix before '=' in resource_lock, and getLockType converts
         * that prefix back with valueOf. A constant name therefore must not contain '='.
         */
        DESKTOP_NAME, DESKTOP_UUID, TEMPLATE_OR_REVISION_ID, 
        POOL_AND_DESKTOP_NAME,
        TEMPLATE_AND_TARGET,
        WSMAN_CONNECTION,
        STORAGE_ID,
        IP_AND_PORT,
        STORAGE_AND_ZFS_POOL,
        STORAGE_AND_ISCSI_RESSOURCE
    }

    /**
     * Types of jobs.
     */
    public enum JobType {
        /**
         * Names are stored in the type column and compared as strings. CLONE and DESTROY_POOL get
         * their own insert and update statements, and STORAGE_ACTION is exempt from the
         * pool-destruction check.
         */
        CLONE, RECYCLE, IMPORT, COPY, COPY_DESKTOP, DESTROY_DESKTOP, 
        CONVERT_TO_TEMPLATE, REVERT_TEMPLATE, CREATE_REVISION, START, STOP,
        SUSPEND, DESKTOP_ACTION, DESTROY_POOL, START_VB_DESKTOP,
        CREATE_HV_SWITCH, HOST_MAINTENANCE_MODE, STORAGE_MAINTENANCE_MODE, 
        REPLACE_STORAGE, UPGRADE_STORAGE, RESUME_HOST, RESUME_STORAGE,
        SYSPREP, CREATE_MOUNT_POINT, EXPORT_DESKTOP, MSISCSI,
        STORAGE_ACTION,
        DUMMY
    }
}
