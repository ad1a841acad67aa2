package com.sun.vda.service.api;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Management interface of the job manager. Clients reach it through a JMX proxy, so every argument
 * and result crosses the connection and must be serializable; HashMap and LinkedList are. Job info
 * maps use the keys in JobMgrConstants. The status strings returned by waitForCompletion and
 * cancelJob are documented only as "job status" and "current status", so this interface does not
 * tie them to the JOB_STATUS_* values. The timeout overload takes milliseconds.
 */
public interface JobMgrMBean {
    public static final String TYPE = "JobMgr";

    /**
     * Start service.
     *
     * @throws ServiceException for service errors.
     */
    public void start()
        throws ServiceException;

    /**
     * Shutdown service.
     *
     * @throws ServiceException for service errors.
     */
    public void shutdown()
        throws ServiceException;

    /**
     * Wait for a job to complete.
     * 
     * @param jobID the id of the job to wait for.
     * @return Job status
     * @throws ServiceException for service errors.
     */
    public String waitForCompletion(String jobID)
        throws ServiceException;

    /**
     * Wait for a job to complete.
     * 
     * @param jobID The ID of job to wait for.
     * @param timeout The time (ms) to wait for job.
     * @return String containing job status.
     * @throws ServiceException for service errors.
     */
    public String waitForCompletion(String jobID, long timeout)
        throws ServiceException;

    /**
     * Get information on a particular job.
     *
     * Returns a HashMap containing job attributes such as:
     * <ul>
     * <li><code>jobID</code></li>
     * <li><code>jobType</code></li>
     * <li><code>jobSubmitter</code></li>
     * <li><code>jobOwner</code></li>
     * <li><code>jobSupportsCancel</code></li>
     * <li><code>jobStartTime</code></li>
     * <li><code>jobEndTime</code></li>
     * <li><code>jobData</code></li>
     * <li><code>status</code> Job status</li>
     * </ul>
     * @param jobID The ID of job to retrieve information for.
     * @return HashMap information hashed by attributes.
     * @throws ServiceException for service errors.
     */
    public HashMap<String, Object> getJobInfo(String jobID)
        throws ServiceException;

    /**
     * Get information on the set of all jobs in the job manager.
     *
     * @return LinkedList List of HashMaps containing job information.
     * @throws ServiceException for service errors.
     */
    public LinkedList<HashMap<String, Object>> getJobsInfo()
        throws ServiceException;

    /**
     * Get information on a particular set of jobs based on user provided 
     * filters.
     *
     * @param submitter The submitter of the jobs.
     * @param owner The owner of the jobs.
     * @param status The status of the jobs to be returned.
     * @return LinkedList List of HashMaps of information.
     * @throws ServiceException for service errors.
     */
    public LinkedList<HashMap<String, Object>> getJobsInfo(
        String submitter, String owner, String status)
        throws ServiceException;

    /**
     * Get the count of jobs based on user provided filters.
     * 
     * @return Returns count of all jobs matching filters.
     */
    public int getJobsCount(String submitter, String owner, String status)
        throws ServiceException;

    /**
     * Cancel a job or mark the job as waiting to be cancelled.
     * 
     * @param jobID The ID of the job to be cancelled.
     * @return String containing current status of Job.
     * @throws ServiceException for service errors.
     */
    public String cancelJob(String jobID)
        throws ServiceException;
}
