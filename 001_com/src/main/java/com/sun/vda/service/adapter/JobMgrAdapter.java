/*
 * Exposes job control through the JobMgr singleton. Each call fetches JobMgr.getInstance(), looks
 * up a Job by id where needed, and forwards start, shutdown, wait, cancel and count requests. Job
 * details are flattened into HashMaps by getJobProperties. Both listing methods drop jobs whose
 * isVisible() returns false.
 */
package com.sun.vda.service.adapter;

import com.sun.vda.service.api.JobMgrMBean;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.jobs.Job;
import com.sun.vda.service.core.jobs.JobMgr;
import com.sun.vda.service.persistence.PersistentJob.JobStatus;
import com.sun.vda.service.persistence.PersistentJob.JobType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 *
 * This class implements the job manager adapter.
 *
 */
public class JobMgrAdapter implements JobMgrMBean
{
    public void start() throws ServiceException
    {
        JobMgr.getInstance().start();
    }

    public void shutdown() throws ServiceException
    {
        JobMgr.getInstance().shutdown();
    }

    public String waitForCompletion (String jobId) throws ServiceException
    {
        // Passes -1 as the timeout to the two-argument overload, which forwards it unchanged to
        // JobMgr.
        return waitForCompletion(jobId, -1);
    }

    public String waitForCompletion (String jobId, long timeoutMillis) throws ServiceException
    {
        Job job = JobMgr.getInstance().getJob(jobId);
        // The status the wait read from the database, reported by its enum constant name.
        return (JobMgr.getInstance().waitForCompletion(job, timeoutMillis).toString());
    }

    public String cancelJob(java.lang.String jobId) throws ServiceException
    {
        JobMgr jobMgr = JobMgr.getInstance();
        Job job = jobMgr.getJob(jobId);

        jobMgr.cancelJob(job);
        // The status is read after cancelJob returns, so the caller sees whatever state the job
        // holds once the cancel request has been processed.
        return (job.getStatus().toString());
    }

    public HashMap<String, Object> getJobInfo(String jobId) throws ServiceException
    {
        Job job = JobMgr.getInstance().getJob(jobId);
        return (getJobProperties (job));
    }

    public LinkedList<HashMap<String, Object>> getJobsInfo() throws ServiceException
    {
        LinkedList<HashMap<String, Object>> result = new LinkedList<HashMap<String, Object>>();
        Collection<Job> jobs = JobMgr.getInstance().getJobs();

        // When JobMgr returns null instead of a collection, an empty list is returned.
        if (jobs != null)
        {
            Iterator<Job> i = jobs.iterator();

            while (i.hasNext())
            {
                Job job = i.next();

                if (job.isVisible())
                    result.add(getJobProperties(job));
            }
        }

        return (result);
    }

    public LinkedList<HashMap<String, Object>> getJobsInfo(String type,
            String submitter,
            String status) throws ServiceException
    {
        // Each filter string must exactly match an enum constant name, otherwise valueOf throws
        // IllegalArgumentException. A null argument stays null and is passed on as-is.
        JobType convertedType = type == null ? null : JobType.valueOf(type);
        JobStatus convertedStatus = status == null ? null : JobStatus.valueOf(status);
        Collection<Job> jobs = JobMgr.getInstance().getJobs(convertedType, submitter, convertedStatus);
        Iterator<Job> i = jobs.iterator();
        LinkedList<HashMap<String, Object>> results = new LinkedList<HashMap<String, Object>>();

        while (i.hasNext())
        {

            Job job = i.next();

            if (job.isVisible())
                results.add(getJobProperties(job));
        }

        return results;
    }

    public int getJobsCount(String type, String submitter, String status) throws ServiceException
    {
        JobType convertedType = type == null ? null : JobType.valueOf(type);
        JobStatus convertedStatus = status == null ? null : JobStatus.valueOf(status);
        LinkedList<JobStatus> excludedStatus = new LinkedList<JobStatus>();

        // The single converted status is placed in the list that JobMgr takes as excludedStatus,
        // together with true. When status is null, the list holds one null element.
        excludedStatus.add(convertedStatus);
        return JobMgr.getInstance().getJobCount(convertedType, submitter, excludedStatus, true);
    }

    /**********************************************************************
     *
     * UTILITY METHODS
     *
     **********************************************************************/

    private HashMap<String, Object> getJobProperties(Job job) throws ServiceException
    {
        // The status is converted to its string name, while all other values are stored as the Job
        // returns them. The status must therefore be non-null for this call to succeed.
        HashMap<String, Object> map = new HashMap<String, Object>();

        map.put("jobID", job.getId());
        map.put("jobType", job.getType());
        map.put("jobData", job.getData());
        map.put("jobSubmitter", job.getSubmitter());
        map.put("jobOwner", job.getOwner());
        map.put("jobStartTime", job.getStartTime());
        map.put("jobEndTime", job.getEndTime());
        map.put("status", job.getStatus().toString());
        map.put("jobProgress", job.getProgress());
        map.put("jobProgressDetail", job.getProgressDetail());
        map.put("jobSupportsCancel", job.supportsCancel());
        return map;
    }
}
