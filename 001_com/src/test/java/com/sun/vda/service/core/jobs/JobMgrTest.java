package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceTestPreparation;
import com.sun.vda.service.persistence.PersistentJob;
import com.sun.vda.service.persistence.PersistentStorage;
import com.sun.vda.service.persistence.PersistentStorageVolume;
import com.sun.vda.service.persistence.PersistentVBDesktop;
import com.sun.vda.service.persistence.PersistentVBDesktopProvider;
import com.sun.vda.service.vbox.VBDesktopProvider;

import etc.UniqueNameFactory;

import java.util.LinkedList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * All tests share one JobMgr and one database for the class's lifetime. Each test therefore uses
 * its own pool name and desktop external id, so jobs from different tests never compete for the
 * same resource.
 */
public class JobMgrTest {

    private UniqueNameFactory mNameFactory = new UniqueNameFactory();

    private static final String POOL_1 = "Pool1";
    private static final String POOL_2 = "Pool2";
    private static final String POOL_3 = "Pool3";
    private static final String POOL_4 = "Pool4";
    private static final String POOL_5 = "Pool5";
    private static final String POOL_6 = "Pool6";
    private static final String POOL_7 = "Pool7";

    private static final String POOL_DESCRIPTION = "Test Pool";
    private static final String TEMPORARY_DESKTOP = "DesktopJobMgrTest";

    /**
     * Each test gets a different external id. JobMgr synchronizes on the external id as well as
     * the id, so a shared value would let one test's jobs block or reject another's.
     */
    private static final String UUID_1 = "1111111111";
    private static final String UUID_2 = "2222222222";
    private static final String UUID_3 = "3333333333";
    private static final String UUID_4 = "4444444444";
    private static final String UUID_5 = "5555555555";
    private static final String UUID_6 = "6666666666";
    private static final String UUID_7 = "7777777777";

    private static final String DESKTOP_PROVIDER_NAME = "VBDesktopProvider";
    private static PersistentVBDesktopProvider sPersistentVBDesktopProvider = null;

    /**
     * Passed to JobMgr.start in this order. All values are in seconds.
     */
    private static final long CLEANUP_INTERVAL_IN_SEC = 600;
    private static final long MAX_AGE_IN_SEC = 600;
    private static final long KEEP_ALIVE_INTERVAL_IN_SEC = 10;
    private static final long KEEP_ALIVE_TIMEOUT_IN_SEC = 30;
    private static final long JOB_GRABBER_INTERVAL_IN_SEC = 10;

    @BeforeClass
    public static void setUpClass() throws Exception {
        // Initialize persistence before using

        // remove existing database and create a blank copy appropriate for the
        // exact version of the code you're testing
        PersistenceTestPreparation prep = new PersistenceTestPreparation();
        // The database must exist before persistence initializes, and JobMgr starts only after
        // that because it persists its jobs.
        prep.prepareDatabase();
        PersistenceManager.initialize();
        JobMgr.getInstance().start(CLEANUP_INTERVAL_IN_SEC,
                                   MAX_AGE_IN_SEC,
                                   KEEP_ALIVE_INTERVAL_IN_SEC,
                                   KEEP_ALIVE_TIMEOUT_IN_SEC,
                                   JOB_GRABBER_INTERVAL_IN_SEC);

        // Load a desktop provider to work with
        sPersistentVBDesktopProvider = new PersistentVBDesktopProvider();
        sPersistentVBDesktopProvider.setName(DESKTOP_PROVIDER_NAME);
        // commit returns the stored instance. Keeping it gives the provider the id that
        // createPoolWithDesktop later passes to VBDesktopProvider.
        sPersistentVBDesktopProvider = (PersistentVBDesktopProvider)sPersistentVBDesktopProvider.commit();
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        // Shutdown runs in reverse order of startup, so JobMgr stops before persistence goes away.
        JobMgr.getInstance().shutdown();
        PersistenceManager.uninitialize();
    }

    @Before
    public void setUp() throws Exception {
        // Each test starts with an empty name prefix. A test that needs generated names sets its
        // own prefix.
        mNameFactory.setPrefix("");
    }

    @After
    public void tearDown() throws Exception {
    }

    /**
     * Creates a test pool with one desktop.
     *
     * @param aPoolName The name of the pool.
     * @param aExternalId The external id of the pool's desktop.
     * @return the pool
     */
     private Pool createPoolWithDesktop(String aPoolName,
                                        String aExternalId) throws Exception {
        
        Pool pool = new Pool(aPoolName, POOL_DESCRIPTION);

        // Fresh pool doesn't have an id until we commit the pool to save
        // it to the cache.
        pool.setAssignmentType("temporary");
        // commit returns the committed instance, so the result must replace the local reference.
        pool = (Pool) pool.commit();
        assertNotNull(pool.getId());

        // Set up the desktop provider
        pool.setDesktopProvider(
                new VBDesktopProvider(sPersistentVBDesktopProvider.getId()));
        pool = (Pool) pool.commit();

        // Create desktop
        PersistentVBDesktop persistentDesktop = new PersistentVBDesktop();
        persistentDesktop.setName(TEMPORARY_DESKTOP);
        // The VB desktop has no concept of a secondary id.  however, the JobMgr
        // synchronizes on both the id as well as the external id.  So
        // lets set one here.
        persistentDesktop.setExternalId(aExternalId);
        persistentDesktop.setPool(pool.getPersistentPool());
        persistentDesktop = (PersistentVBDesktop)persistentDesktop.commit();

        // Create the storage volume for the desktop
        PersistentStorage persistentStorage = new PersistentStorage();
        persistentStorage.setIpOrDnsName(
                "storage - " + aPoolName);
        persistentStorage.setType("AMBER"); // Arbitrary Choice            
        persistentStorage = (PersistentStorage)persistentStorage.commit();
                
        PersistentStorageVolume pVolume = new PersistentStorageVolume();
        pVolume.setName("volume - " + aPoolName);
        pVolume.registerStorage(persistentStorage);
        pVolume.setLun(-1L);
        persistentDesktop.addPersistentStorageVolume(
                (PersistentStorageVolume)pVolume.commit());

        // The desktop is committed again so that the attached volume is saved with it.
        persistentDesktop = (PersistentVBDesktop)persistentDesktop.commit();

        // Refresh the pool to include the desktop
        pool = (Pool) pool.update();
        return pool;
    }

    /*
     * Testcase #1: Submit pool destroy job and fetch the attached
     * pool information
     */
    @Test(expected = ServiceException.class)
    public void test_JobMgr_destroyPool() throws Exception {
        // The expected ServiceException should come from the final new Pool call once the pool is
        // gone. Any earlier ServiceException would also make this test pass.
        Pool pool = createPoolWithDesktop(POOL_1, UUID_1);
        // Submit pool destroy job.
        DestroyPoolJob job = new DestroyPoolJob(pool, true);
        JobMgr.getInstance().submitJob(job);        
        // Lockdown happens only after submission, and before waiting on the job.
        job.lockDownPool();
        
        assertTrue(JobMgr.getInstance().waitForCompletion(job) ==
                Job.Status.COMPLETED);

        // Throws because the destroy job has removed the pool.
        new Pool(pool.getId());
    }

    /*
     * Testcase #2: Submit 2 jobs in a pool. One job must be destroy pool
     * job, which is being blocked until the current job is executed.
     */
    @Test(expected = ServiceException.class)
    public void test_JobMgr_insertDestroyPoolJobDespiteOtherPoolJobsRunning()
            throws Exception {
        Pool pool = createPoolWithDesktop(POOL_2, UUID_2);
        // Submit DummyImportJob to the pool object. This job goes into
        // Queued state.
        DummyImportJob importjob = new DummyImportJob(pool);
        JobMgr.getInstance().submitJob(importjob);

        // Get the job count in the pool and confirm that it's 1 only.
        LinkedList<PersistentJob.JobStatus> statusList = new LinkedList<PersistentJob.JobStatus>();
        // Only QUEUED jobs are counted. The import job stays queued until setCanRun(true).
        statusList.add(PersistentJob.JobStatus.QUEUED);

        assertEquals(JobMgr.getInstance().getJobCount(null, pool.getId(),
                statusList), 1L);

        // Submit pool destroy job.
        DestroyPoolJob pj =  new DestroyPoolJob(pool, true);
        JobMgr.getInstance().submitJob(pj);

        // Confirm job count in the pool. The number should be 2. The status
        // of the destroy pool job should be QUEUED.
        assertEquals(JobMgr.getInstance().getJobCount(null, pool.getId(),
                statusList), 2L);
        // The destroy job stays QUEUED while the import job for the same pool is pending.
        assertTrue(JobMgr.getInstance().getJob(pj.getId()).getStatus() ==
                Job.Status.QUEUED);

        // Allow the dummyimport job to run.
        pj.lockDownPool();
        // The import job is released first. The destroy job is waited on only after the import job
        // completes.
        importjob.setCanRun(true);
        assertTrue(
                JobMgr.getInstance().waitForCompletion(importjob) ==
                Job.Status.COMPLETED);

        assertTrue(
                JobMgr.getInstance().waitForCompletion(pj) ==
                Job.Status.COMPLETED);

        new Pool(pool.getId());
    }

    /**
     * 
     * Testcase #3: Submit destroy pool job, then try to add another job
     * to the same pool. The new job must not be queued.
     * 
     * @throws Exception 
     */
    @Test(expected = ServiceException.class)
    public void test_JobMgr_failToAddNewPoolJobsAfterDestroyPoolJobSubmission()
        throws Exception {
        Pool pool = createPoolWithDesktop(POOL_3, UUID_3);

        // Submit pool destroy job.        
        DestroyPoolJob pj = new DestroyPoolJob(pool, true);
        JobMgr.getInstance().submitJob(pj);        

        // Get the job count in the pool and confirm that it's 1 only.
        LinkedList<PersistentJob.JobStatus> statusList = new LinkedList<PersistentJob.JobStatus>();
        statusList.add(PersistentJob.JobStatus.QUEUED);

        assertEquals(JobMgr.getInstance().getJobCount(null, pool.getId(),
                statusList), 1L);

        // Try to submit DummyImportJob object. The submission is expected
        // to be rejected.
        DummyImportJob dj = new DummyImportJob(pool);
        // The return value of submitJob is not checked here. The unchanged count of 1 is what
        // shows the job was rejected.
        JobMgr.getInstance().submitJob(dj);

        // Validate that the job is not added to-be-executed list.
        assertEquals(JobMgr.getInstance().getJobCount(null,
                                                      pool.getId(),
                                                      statusList), 1L);

        // Allow destroypool job to proceed.
        pj.lockDownPool();
        assertTrue(JobMgr.getInstance().waitForCompletion(pj) ==
                Job.Status.COMPLETED);

        // Since pool is deleted at this point, getpool must throw exception
        new Pool(pool.getId());
    }

     /**
     * Testcase #4: Test toString method of PoolJob object
     *
     * @throws Exception
     */
    @Test
    public void test_JobMgr_poolJobToString() throws Exception {
        Pool pool = createPoolWithDesktop(POOL_4, UUID_4);
        DestroyPoolJob destroyPoolJob = new DestroyPoolJob(pool, true);
         
        // toString works before submission. PoolJob.toString leaves out the lock part when no lock
        // value is set.
        assertNotNull(destroyPoolJob.toString());

        // Submit destroy pool job
        JobMgr.getInstance().submitJob(destroyPoolJob);
        destroyPoolJob.lockDownPool();
        Job j = JobMgr.getInstance().getJob(destroyPoolJob.getId());
        assertNotNull(j.toString());        

        assertTrue(
                JobMgr.getInstance().waitForCompletion(destroyPoolJob) ==
                Job.Status.COMPLETED);
        
        // Still works after the pool is destroyed, because the pool name comes from the stored
        // POOL_NAME property.
        assertNotNull(destroyPoolJob.toString());
        j = JobMgr.getInstance().getJob(destroyPoolJob.getId());
        assertNotNull(j.toString());
    }
   
    /**
     * Test waitForCompletion
     * 
     * @throws Exception
     */
    @Test
    public void test_JobMgr_waitForCompletion() throws Exception
    {
        // create a pool so we can create a job
        Pool pool = createPoolWithDesktop(POOL_5, UUID_5);
        // The job runs for 2000 ms, well inside the 5000 ms wait, so completion is expected.
        DummyImportJob djob = new DummyImportJob(pool, true, 2000);
                
        // submit the job so that it can run. 
        JobMgr.getInstance().submitJob(djob);

        Job.Status status;
        
        // waitForCompletion should wait until the job status is Completed or Failed.
        // The default timeout should be greater than the job running time (2000ms).
        status = JobMgr.getInstance().waitForCompletion(djob, 5000);                
        assertTrue(status == Job.Status.COMPLETED);        
    }
    
    /**
     * Test waitForCompletion with a timeout value less than the time the job takes to complete
     * 
     * @throws Exception
     */
    @Test(expected = ServiceException.class)
    public void test_JobMgr_waitForCompletionWithTimeout() throws Exception
    {
        // create a pool so we can create a job
        Pool pool = createPoolWithDesktop(POOL_6, UUID_6);
        // The job runs 5000 ms, but the wait gives up after 1000 ms. The test passes only if
        // waitForCompletion throws ServiceException.
        DummyImportJob djob = new DummyImportJob(pool, true, 5000);
                
        // submit the job so that it can run
        JobMgr.getInstance().submitJob(djob);

        Job.Status status;
        
        // waitForCompletion should wait until the job status is Completed or Failed
        status = JobMgr.getInstance().waitForCompletion(djob, 1000);                
        // the expected result is an exception or the job status would be Running
    }
    
    /**
     * Test whether the job object being watched keeps the same persistent
     * job object after waiting for it. The persistent job must not be
     * replaced by another instance in a database update.
     * 
     * @throws Exception
     */
    @Test
    public void test_JobMgr_waitForCompletionDoesntModifyJob() throws Exception {
        // create a pool so we can create a job
        Pool pool = createPoolWithDesktop(POOL_7, UUID_7);
        // The job takes 10000 ms, longer than the 6000 ms wait, so the wait ends by timing out.
        DummyImportJob djob = new DummyImportJob(pool, true, 10000);

        // keep a reference for future comparisons
        PersistentJob persistentJob = djob.getPersistentJob();

        // wait for the job, a ServiceException is expected since the job
        // will not complete within the required time
        try {
            // times out after 6 seconds
            Job.Status status = JobMgr.getInstance().
                    waitForCompletion(djob, 6000);

        } catch (ServiceException se) {
            // no op
        }

        // check whether the references match
        assertTrue(persistentJob == djob.getPersistentJob());
    }
    
    /**
     * Make sure that submitJob() rejects a second job on the same
     * lock resource.
     */
    @Test
    public void test_JobMgr_submitTwoJobsOnSameLockResourceFails() throws Exception{
        // The prefix makes the generated names distinct from the fixed Pool1 to Pool7 names.
        mNameFactory.setPrefix("test_JobMgr_submitJobThrows");

        // create a pool so we can create a job
        Pool pool = createPoolWithDesktop(mNameFactory.newPoolName(),
                                          mNameFactory.newUUID());
        // get pool desktop
        Desktop desktop = (Desktop) pool.getDesktops().iterator().next();

        // create dummy job
        DummyImportJob djob = new DummyImportJob(desktop);

        // create another dummy job
        DummyImportJob djob2 = new DummyImportJob(desktop);

        // Both jobs target the same desktop. The first submit holds the lock resource, so the
        // second must return false.
        assertTrue(JobMgr.getInstance().submitJob(djob));

        // Make sure submitJob rejects the second job
        assertFalse(JobMgr.getInstance().submitJob(djob2));
    }

}
