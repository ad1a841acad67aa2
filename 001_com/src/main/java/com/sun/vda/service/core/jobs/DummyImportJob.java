/*
 * Runs a pool job whose only work is to sleep for a set time, and only once its persisted "canrun"
 * property is true. That flag is written at construction and can be changed later through
 * setCanRun, which commits it with persistence retry; isReadyToRun reads it back.
 */
package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentJob;

class DummyImportJob extends PoolJob {

    private static final String CAN_RUN_CONDITION = "canrun";
    /**
     * This is a plain field and not a job property, so a job rebuilt from a PersistentJob always
     * sleeps for the 1000 ms default.
     */
    private long mExecTimeMs = 1 * 1000;

    public DummyImportJob(Pool pool) throws ServiceException {
        this(pool, false, 1000);
    }

    public DummyImportJob(Pool pool, boolean canRun, long timeMs) 
                                                throws ServiceException {
        super(PersistentJob.JobType.DUMMY, "UI", pool);
        setProperty(CAN_RUN_CONDITION, canRun);
        mExecTimeMs = timeMs;
    }

    public DummyImportJob(Desktop desktop) throws ServiceException {
        this(desktop.getPool());
        // lock the desktop to avoid concurrent operations
        setLock(PersistentJob.LockType.DESKTOP_UUID, desktop.getId());
    }


    public DummyImportJob(PersistentJob persistentJob) throws ServiceException {
        super(persistentJob);
    }

    @Override
    public void runJob() throws ServiceException {
        try {
            // The sleep is the job's whole work; an exception thrown while sleeping just ends the
            // job early.
            Thread.sleep(mExecTimeMs);
        } catch (Exception e) {}
    }

    /**
     * Retry logic for changing the flag: doAction writes and commits it, and refresh reloads the
     * job's stored state before the next attempt.
     */
    private class SetCanRun implements PersistenceRetryLogic {
        boolean mCanRun;

        SetCanRun(boolean canRun) {
            mCanRun = canRun;
        }

        public void doAction() throws ServiceException {
           setProperty(CAN_RUN_CONDITION, mCanRun);
           commit();
        }

        public void refresh() throws ServiceException {
            update();
        }
    }

    public void setCanRun(boolean canRun) throws Exception {
        PersistenceManager.retry(new SetCanRun(canRun),
                                 "Could not set variable 'canRun'.");   
    }

    @Override
    public boolean supportsCancel() {
        return false;
    }

    @Override
    public void cleanup() throws ServiceException {}

    @Override
    public boolean isReadyToRun(){
        // The stored Boolean is unboxed here, so the property must have been set by a constructor
        // or by setCanRun.
        boolean canRun = (Boolean)getProperty(CAN_RUN_CONDITION);
        return canRun;
    }
}
