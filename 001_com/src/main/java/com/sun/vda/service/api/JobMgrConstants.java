package com.sun.vda.service.api;

import com.sun.vda.service.core.jobs.DesktopActionJob;
import com.sun.vda.service.core.jobs.Job;
import com.sun.vda.service.persistence.PersistentJob;

/**
 * Class containing public job entry constants related to various job types.
 * The constants that start with JOB_ are common to all job types.
 */
public interface JobMgrConstants {
    /**
     * These keys name the entries of the map returned by JobMgrMBean.getJobInfo. Keys are
     * case-sensitive, so the literal strings must match exactly.
     */
    public static final String JOB_ID = "jobID";
    public static final String JOB_TYPE = "jobType";
    public static final String JOB_SUBMITTER = "jobSubmitter";
    public static final String JOB_OWNER = "jobOwner";
    public static final String JOB_SUPPORTS_CANCEL = "jobSupportsCancel";
    public static final String JOB_START_TIME = "jobStartTime";
    public static final String JOB_END_TIME = "jobEndTime";
    public static final String JOB_DATA = "jobData";
    /**
     * The status entry is keyed "status", without the "job" prefix used by the other common keys.
     */
    public static final String JOB_STATUS = "status";
    /**
     * Status values are the toString() of the Job.Status constants, taken at class initialization.
     * Renaming an enum constant changes the string that clients compare against.
     */
    public static final String JOB_STATUS_QUEUED =
        Job.Status.QUEUED.toString();
    public static final String JOB_STATUS_RUNNING =
        Job.Status.RUNNING.toString();
    public static final String JOB_STATUS_COMPLETED =
        Job.Status.COMPLETED.toString();
    public static final String JOB_STATUS_FAILED =
        Job.Status.FAILED.toString();
    public static final String JOB_STATUS_CANCELLED =
        Job.Status.CANCELLED.toString();
    public static final String JOB_STATUS_CANCELLING =
        Job.Status.CANCELLING.toString();

    // Job types
    public static final String JOB_RECYCLE_TYPE =
        PersistentJob.JobType.RECYCLE.toString();
    /**
     * Job type values come from PersistentJob.JobType the same way, so they follow that enum's
     * names.
     */
    public static final String JOB_CLONE_TYPE =
        PersistentJob.JobType.CLONE.toString();
    public static final String JOB_DESTROY_POOL_TYPE =
        PersistentJob.JobType.DESTROY_POOL.toString();
    public static final String JOB_IMPORT_TYPE =
        PersistentJob.JobType.IMPORT.toString();
    public static final String JOB_DESKTOP_ACTION_TYPE =
        PersistentJob.JobType.DESKTOP_ACTION.toString();
    public static final String JOB_COPY_TYPE =
        PersistentJob.JobType.COPY.toString();
    public static final String JOB_COPY_DESKTOP_TYPE =
        PersistentJob.JobType.COPY_DESKTOP.toString();
    public static final String JOB_START_VB_DESKTOP_TYPE =
        PersistentJob.JobType.START_VB_DESKTOP.toString();

    // internal job progress for all jobs
    public static final String JOB_PROGRESS = "jobProgress";
    public static final String JOB_PROGRESS_DETAIL = "jobProgressDetail";

    // internal job data for the CloneJob
    public static final String JOB_POOL_NAME = "poolName";
    public static final String CLONE_JOB_CLONE_NAME = "cloneName";

    // required job data for the DesktopActionJob
    public static final String DESKTOP_ACTION_JOB_DESKTOP_NAME = "desktopName";
    /**
     * Under this key the job data holds one of the DESKTOP_ACTION_JOB_*_ACTION strings that
     * follow.
     */
    public static final String DESKTOP_ACTION_JOB_METHOD = "action";
    public static final String DESKTOP_ACTION_JOB_START_ACTION =
        DesktopActionJob.Action.START.toString();
    public static final String DESKTOP_ACTION_JOB_STOP_ACTION =
        DesktopActionJob.Action.STOP.toString();
    public static final String DESKTOP_ACTION_JOB_SHUTDOWN_ACTION =
        DesktopActionJob.Action.SHUTDOWN.toString();
    public static final String DESKTOP_ACTION_JOB_SUSPEND_ACTION =
        DesktopActionJob.Action.SUSPEND.toString();
    public static final String DESKTOP_ACTION_JOB_RESET_ACTION =
        DesktopActionJob.Action.RESET.toString();

    // required job data for the DestroyDesktopJob
    public static final String DESTROY_DESKTOP_JOB_DESKTOP_TYPE = 
        "desktopType";
    /**
     * Several job types use the same key string: "name" here and for the convert, revert, sysprep
     * and create-revision jobs, "desktopName", "hostname" and "storageName" elsewhere. Each is a
     * separate constant, so changing one value does not change the others.
     */
    public static final String DESTROY_DESKTOP_JOB_DESKTOP_NAME = "name";

    // required job data for the DestroyPoolJob
    public static final String DESTROY_POOL_JOB_DELETE_DESKTOPS = 
        "deleteDesktops";

    // required job data for the RecycleJob
    public static final String RECYCLE_JOB_DESKTOP_NAME = "desktopName";

    // required job data for the CopyJob
    public static final String COPY_JOB_TEMPLATE_NAME = "revisionName";
    public static final String COPY_JOB_SOURCE_STORAGE_IP_OR_DNS =
        "sourceStorageAddr";
    public static final String COPY_JOB_TARGET_STORAGE_IP_OR_DNS =
        "destinationStorageAddr";

    // required job data for the CopyDesktopJob
    public static final String COPY_DESKTOP_JOB_SOURCE_NAME =
        "sourceDesktopName";
    public static final String COPY_DESKTOP_JOB_TARGET_NAME =
        "targetDesktopName";

    // required job data for the StartVBDesktopJob
    public static final String START_VB_DESKTOP_JOB_DESKTOP_NAME =
        "desktopName";

    // required job data for the HostMaintenanceJob
    public static final String HOST_MAINTENANCE_JOB_HOST_NAME =
        "hostname";

    // required job data for the ResumeHostJob
    public static final String RESUME_HOST_JOB_HOST_NAME =
        "hostname";

    // required job data for the StorageMaintenanceJob
    public static final String STORAGE_MAINTENANCE_JOB_STORAGE_NAME =
        "storageName";

    // required job data for the ResumeStorageJob
    public static final String RESUME_STORAGE_JOB_STORAGE_NAME =
        "storageName";

    // required job data for the storage upgrade job
    public static final String UPGRADE_STORAGE_JOB_STORAGE_NAME =
        "sourceStorageIp";
        
    // required job data for the ImportJob

    public static final String IMPORT_JOB_AS_TEMPLATE = "asTemplate";
    
    /**
     * Same "name" key as DESTROY_DESKTOP_JOB_DESKTOP_NAME.
     */
    public static final String CONVERT_JOB_DESKTOP_NAME = "name";
    
    public static final String REVERT_TEMPLATE_JOB_NAME = "name";
    
    public static final String SYSPREP_JOB_NAME = "name";
    
    public static final String CREATE_REVISION_JOB_TEMPLATE_NAME = "name";
    
    // required job data for the ExportJob
    
    public static final String EXPORT_DESKTOP_JOB_NAME = "DesktopName";
    
    /**
     * These two keys start with a capital letter, unlike the rest. "DesktopName" is a different
     * key from "desktopName".
     */
    public static final String EXPORT_DESKTOP_JOB_TYPE = "DesktopType";    
}
