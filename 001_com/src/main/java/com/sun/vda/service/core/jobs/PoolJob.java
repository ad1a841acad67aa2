/*
 * Base for jobs tied to one pool. The creating constructor stores the pool on the persistent job
 * and records its name as the POOL_NAME property. Jobs reloaded by id or from a PersistentJob get
 * their Pool lazily in getPool instead.
 */
package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.persistence.PersistentJob;

import java.util.LinkedList;

/**
 * Base job for jobs that belong to a pool.
 *  
 */
public abstract class PoolJob extends Job {
    
    /** job property holding the name of the <b>Pool</b> the job belongs to **/
    public static final String POOL_NAME = "poolName";
    
    Pool mPool;
    
    public PoolJob(PersistentJob.JobType aJobType, String aOrigin, Pool aPool)
            throws ServiceException {
        super(aJobType, aOrigin);
        setPool(aPool);
    }
    
    public PoolJob(String aJobId) throws ServiceException {
        super(aJobId);
    }

    public PoolJob(PersistentJob aPersistentJob) throws ServiceException {
        super(aPersistentJob);
    }
    
    public Pool getPool() throws ServiceException {
        if (mPool == null) {
            // Reloaded jobs start with mPool unset, so the Pool is built once from the persistent
            // job's pool and then cached.
            mPool = new Pool(getPersistentJob().getPool());
        }
        return mPool;
    }

    private void setPool(Pool aPool) throws ServiceException {
        // A fresh Pool is built from the id rather than keeping the caller's object.
        mPool = new Pool(aPool.getId());
        getPersistentJob().setPool(mPool.getPersistentPool());
        setProperty(POOL_NAME, mPool.getName());
    }
    
    public String toString() {
        LinkedList<String> params = new LinkedList<String>();
        params.add((String)getProperty(POOL_NAME));
        if (getLockValue() != null) {
            params.add(getLockType() + ": " + getLockValue());
        }
        // Gives, for example, Job[<id>]: <type> for [<pool name>, <lock type>: <lock value>], and
        // drops the lock entry when no lock value is set.
        return "Job[" + getId() + "]: " + getType() + " for " + params;        
    }
}
