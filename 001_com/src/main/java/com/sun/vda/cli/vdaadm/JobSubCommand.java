package com.sun.vda.cli.vdaadm;

import com.sun.vda.cli.framework.SubCommand;
import com.sun.vda.cli.framework.output.Message;
import com.sun.vda.cli.framework.output.OutputPropList;
import com.sun.vda.cli.framework.output.OutputTable;
import com.sun.vda.cli.framework.output.ParseableOutputFormatter;
import com.sun.vda.cli.framework.output.ReadableOutputFormatter;
import com.sun.vda.service.api.Constants;
import com.sun.vda.service.api.JobMgrConstants;
import com.sun.vda.service.api.MBeanProxyFactory;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.persistence.PersistentJob;

import java.io.InputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/*
 * Subcommands dealing with jobs.  Handles getting information
 * on jobs from the core service and formatting for readable or parseable output.
 *
 */
public class JobSubCommand extends SubCommand {

    /**
     * All user-visible text, including status labels, comes from this bundle.
     */
    private Message mMsgs;

    /*
     * Keys for the hashtable of job strings returned from getJobStrings
     */
    private String JOB_TITLE = "title";  // job title for UI display
    private String JOB_TARGET = "target";  // target of job (e.g., pool name) 
  
    /**
     * Option name for the wait timeout; its value is given in seconds.
     */
    private String TIMEOUT_OPT = "t";  // option to specify timeout for wait command
    /**
     * This is the marker shown in the last list column and also the text inserted into the legend
     * note.
     */
    private String JOB_CANCELABLE = "C";  // label to display for cancelable jobs in job list

    /**
     * Written into the cancelable column for jobs that cannot be canceled.
     */
    private String EMPTY_STRING = "";

    public JobSubCommand() {
        mMsgs = new Message("com.sun.vda.cli.CLIMessages");
    }


    /*
     * Processes a hashtable returned from JobMgr.getJobsInfo or JobMgr.getJobInfo
     * and returns a job hashtable of job strings used for display
     * @param jobHashMap hashtable from JobMgr.getJobsInfo or JobMgr.getJobInfo
     * @return Hashtable of job strings
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, String> getJobStrings(
        HashMap<String, Object> jobHashMap) {

        /*
         * Job data is specific to a job type and returned as a hashtable in jobData
         */
        String titleString = "";
        
        PersistentJob.JobType type = (PersistentJob.JobType) jobHashMap.get("jobType");
        Hashtable<String, Object> jobData = (Hashtable<String, Object>) jobHashMap.get("jobData");
        // jobData must be present for every job type, since it is read before the type is checked.
        // poolName may be missing and is replaced with "" below.
        String poolName = (String) jobData.get("poolName");

        // type must be non-null. A type that matches no branch leaves the title as "" without
        // raising an error.
        if (type.equals(PersistentJob.JobType.CLONE)) {
            String cloneName = (String) jobData.get("cloneName");
            Object[] args = { cloneName };
            titleString = mMsgs.get("jobs_title_cloning", args);
        }
        else if (type.equals(PersistentJob.JobType.COPY_DESKTOP)) {
            String source = (String) jobData.get("sourceDesktopName");
            String target = (String) jobData.get("targetDesktopName");
            Object[] args = { source, target };
            titleString = mMsgs.get("jobs_title_copying_desktop", args);
        }
        else if (type.equals(PersistentJob.JobType.COPY)) {
            String rev = (String) jobData.get("revisionName");
            String dest = (String) jobData.get("destinationStorageAddr");
            Object[] args = { rev, dest };
            titleString = mMsgs.get("jobs_title_copying", args);
        }
        else if (type.equals(PersistentJob.JobType.DESKTOP_ACTION)) {
            String desktop = (String) jobData.get("desktopName");
            String action = (String) jobData.get("action");
            Object[] args = { desktop };
            
            // action must be non-null. An action not listed here leaves the title as "".
            if (action.equals(JobMgrConstants.DESKTOP_ACTION_JOB_START_ACTION)) {
                titleString = mMsgs.get("jobs_title_starting_desktop", args);
            }
            else if (action.equals(JobMgrConstants.DESKTOP_ACTION_JOB_STOP_ACTION)) {
                titleString = mMsgs.get("jobs_title_stopping_desktop", args);
            }
            else if (action.equals(JobMgrConstants.DESKTOP_ACTION_JOB_SHUTDOWN_ACTION)) {
                titleString = mMsgs.get("jobs_title_shutting_down_desktop", args);
            }
            else if (action.equals(JobMgrConstants.DESKTOP_ACTION_JOB_RESET_ACTION)) {
                titleString = mMsgs.get("jobs_title_resetting_desktop", args);
            }
            else if (action.equals(JobMgrConstants.DESKTOP_ACTION_JOB_SUSPEND_ACTION)) {
                titleString = mMsgs.get("jobs_title_suspending_desktop", args);                
            }
        }
        else if (type.equals(PersistentJob.JobType.DESTROY_POOL)) {
            // Unboxing throws NullPointerException if "deleteDesktops" is missing. The same
            // applies to "asTemplate" under IMPORT.
            boolean destroyDesktops = (Boolean) jobData.get("deleteDesktops");
            Object[] args = { poolName };
            if (destroyDesktops) {
                titleString = mMsgs.get("jobs_title_deleting_pool_plus_desktops", args);
            }
            else {
                titleString = mMsgs.get("jobs_title_deleting_pool", args);
            }
        }
        else if (type.equals(PersistentJob.JobType.IMPORT)) {
            boolean isTemplate = (Boolean) jobData.get("asTemplate");
            String title_key = "jobs_title_importing_desktop";
            if (isTemplate) {
                title_key = "jobs_title_importing_template";
            }
            titleString = mMsgs.get(title_key);                
        }
        else if (type.equals(PersistentJob.JobType.EXPORT_DESKTOP)) {
            String desktopType = "desktop";
            // Export jobs use capitalised keys ("DesktopType", "DesktopName"), unlike the other
            // job types. The type defaults to "desktop" when absent, and any value other than
            // "template" or "revision" gets the desktop title.
            if (jobData.containsKey("DesktopType")) {
                desktopType = (String) jobData.get("DesktopType");
            }
            String desktopName = (String) jobData.get("DesktopName");
            Object[] args = { desktopName };
            String title_key = "jobs_title_exporting_desktop";
            if (desktopType.equals("template")) {
                title_key = "jobs_title_exporting_template";
            }
            else if (desktopType.equals("revision")) {
                title_key = "jobs_title_exporting_revision";
            }
            titleString = mMsgs.get(title_key, args);                
        }
        else if (type.equals(PersistentJob.JobType.RECYCLE)) {
            String desktopName = (String) jobData.get("desktopName");
            Object[] args = { desktopName };
            titleString = mMsgs.get("jobs_title_recycling", args);
        }
        else if (type.equals(PersistentJob.JobType.RESUME_HOST)) {
            String hostName = (String) jobData.get("hostname");
            Object[] args = { hostName };
            titleString = mMsgs.get("jobs_title_resuming_host", args);
        }
        else if (type.equals(PersistentJob.JobType.RESUME_STORAGE)) {
            String storageName = (String) jobData.get("storageName");
            Object[] args = { storageName };
            titleString = mMsgs.get("jobs_title_resuming_storage", args);
        }
        else if (type.equals(PersistentJob.JobType.HOST_MAINTENANCE_MODE)) {
            String hostName = (String) jobData.get("hostname");
            Object[] args = { hostName };
            // Host and storage maintenance share one message key and differ only in the name
            // passed in.
            titleString = mMsgs.get("jobs_title_maintenance", args);
        }
        else if (type.equals(PersistentJob.JobType.STORAGE_MAINTENANCE_MODE)) {
            String storageName = (String) jobData.get("storageName");
            Object[] args = { storageName };
            titleString = mMsgs.get("jobs_title_maintenance", args);
        }
        else if (type.equals(PersistentJob.JobType.REPLACE_STORAGE)) {
            titleString = mMsgs.get("jobs_title_replacing_storage");
        }
        else if (type.equals(PersistentJob.JobType.DESTROY_DESKTOP)) {
            String name = (String) jobData.get("name");
            String desktopType = (String) jobData.get("desktopType");
            // The argument order (desktopType, then name) must match the placeholders in the
            // message.
            titleString = mMsgs.get("jobs_title_destroy_desktop", desktopType, name);                
        }
        else if (type.equals(PersistentJob.JobType.CONVERT_TO_TEMPLATE)) {
            String name = (String) jobData.get("name");
            titleString = mMsgs.get("jobs_title_convert_to_template", name);                
        }
        else if (type.equals(PersistentJob.JobType.REVERT_TEMPLATE)) {
            String name = (String) jobData.get("name");
            titleString = mMsgs.get("jobs_title_revert_template", name);                
        }
        else if (type.equals(PersistentJob.JobType.SYSPREP)) {
            String name = (String) jobData.get("name");
            Object[] args = { name };
            titleString = mMsgs.get("jobs_title_prepare_sysprep", args);                
        }
        else if (type.equals(PersistentJob.JobType.CREATE_REVISION)) {
            String name = (String) jobData.get("name");
            titleString = mMsgs.get("jobs_title_create_revision", name);                
        }

        if (poolName == null) {
            poolName = "";
        }

        Hashtable<String, String> returnHash = new Hashtable<String, String>();
        returnHash.put(JOB_TITLE, titleString);
        // The target is the pool name, or "" when the job has none, so both keys always hold
        // non-null values.
        returnHash.put(JOB_TARGET, poolName);

        return returnHash;
    }

    /*
     * Handles cancelJob subcommand (CANCEL_JOB)
     * 
     * @param in stdin stream
     * @param out stdout stream
     * @param err stderr stream
     * @param mbf factory for getting management proxies
     * @return 0 if success, 1 if error, 2 if could not find or cancel job
     */
    public int doCancelJob(
        InputStream in,
        Writer out,
        Writer err,
        MBeanProxyFactory mbf) throws Exception {
        
        // exit status for CLI
        int status = 0;
        
        // A ServiceException partway through the loop leaves any cancellations already made in
        // place and returns 1. With no operands nothing is printed and 0 is returned.
        try {
            // grab all non-option arguments as job IDs
            List<String> operands = getOperand().getValues();
         
            // job IDs that cannot be canceled
            LinkedList<String> jobsNotCancellable = new LinkedList<String>();
            
            // job IDs that were canceled
            LinkedList<String> jobsCancelled = new LinkedList<String>();

            // cancel jobs that are running and cancelable
            for (String jobID : operands) {

                HashMap<String, Object> jobHashMap = 
                    mbf.getJobMgr().getJobInfo(jobID);
                    
                /*
                 * Go through list of job IDs.  If a job ID
                 * is valid and we are allowed to cancel it, proceed.
                 * If the job ID is incorrect, warn and set status to 2.
                 * If we are not allowed to cancel the job, add the job ID
                 * to a list and continue. 
                 */

                String jobStatus = jobHashMap == null ? null : (String) jobHashMap.get("status");

                // An unknown ID sets status 2 but does not stop the loop, so the remaining IDs are
                // still processed and a success message can still follow.
                if (jobHashMap == null) {  // invalid job ID
                    writeMsg(err, mMsgs.get("job_not_found", jobID));
                    status = 2;
                }
                else if ((Boolean) jobHashMap.get("jobSupportsCancel") &&
                         (jobStatus.equals(Constants.JOB_STATUS_RUNNING) ||
                          jobStatus.equals(Constants.JOB_STATUS_QUEUED))) {
                       // cancelable
                    mbf.getJobMgr().cancelJob(jobID);
                    jobsCancelled.add(jobID);
                }
                    else {  // not canceled
                    jobsNotCancellable.add(jobID);
                }
            }

            /*
             * Go through list of job IDs that could not be canceled and
             * output info.  If a job could not be canceled, return 2
             * without reporting the canceled jobs.
             */
            if (jobsNotCancellable.size() > 0) {
                writeMsg(err, mMsgs.get("jobs_cancel_error", 
                                        jobsNotCancellable.toString()) );
                // Jobs that were canceled earlier in the loop stay canceled, but once any job is
                // not cancelable they are not reported and the exit status is 2.
                return 2;
            }

            if (jobsCancelled.size() > 0) {
                //Success!
                writeMsg(out, mMsgs.get("jobs_cancel_success", 
                                        jobsCancelled.toString()) );
            }
            
        } catch (ServiceException e) {
            writeMsg(err, mMsgs.get("jobs_readdata_error"));
            writeEndOfLine(err);
            writeMsg(err, e.getMessage());
            status = 1;
        }
        
        return status;
    }

    /*
     * Handles listJobs subcommand (LIST_JOBS)
     * 
     * @param in stdin stream
     * @param out stdout stream
     * @param err stderr stream
     * @param mbf factory for getting management proxies
     * @return 0 if success, 1 if error
     */
    @SuppressWarnings("unchecked")
    public int doListJobs(
        InputStream in,
        Writer out,
        Writer err,
        MBeanProxyFactory mbf) throws Exception {
        
        // exit status for CLI
        int status = 0;
        
        try {
            /*
             * Create the output table for final display and output formatting
             */
            OutputTable ot = new OutputTable(false);
            // The widths and the column order here must match the order of values in addRow below.
            ot.addColumn(mMsgs.get("table_job_header"), 38, true);
			ot.addColumn(mMsgs.get("table_target_header"), 20, false);
			ot.addColumn(mMsgs.get("table_status_header"), 11, false);
			ot.addColumn(mMsgs.get("table_id_header"), 10, false);
            ot.addColumn("", 2, false);
           
            // The list is sorted in place by job ID before rows are added, so output order does
            // not depend on the order the service returns.
            LinkedList<HashMap<String, Object>> jobsList = mbf.getJobMgr().getJobsInfo();

        	//sort the jobs list by job ID
            sortJobs(jobsList);

            /*
             * Variables for columns of output table
             */
            String jobTitle, jobTarget, jobStatus, jobID;
            Hashtable<String,String> jobStrings;
            
            // token to indicate if a job is cancelable
            String cancelable;
            for (HashMap<String, Object> jobHashMap : jobsList) {
                jobStrings = getJobStrings(jobHashMap);
                jobTitle = (String) jobStrings.get(JOB_TITLE);
                jobTarget = (String) jobStrings.get(JOB_TARGET);
                jobID = (String) jobHashMap.get("jobID");
                jobStatus = (String) jobHashMap.get("status");
                cancelable = EMPTY_STRING;
                // A job counts as cancelable only if it supports cancel and is running or queued.
                // The status is read only after the first test passes, and this same rule is used
                // by cancel and show.
                if ( ((Boolean) jobHashMap.get("jobSupportsCancel")) &&
                     ( (jobStatus.equals(Constants.JOB_STATUS_RUNNING)) ||
                       (jobStatus.equals(Constants.JOB_STATUS_QUEUED)) ) ) {
                    cancelable = JOB_CANCELABLE;
                }
                ot.addRow( new String[] 
                    { jobTitle, jobTarget, JobStatus.getOutputValueFromCore(jobStatus, mMsgs), jobID, cancelable });
            }
        	/*
        	 * Print out jobs.  Output depends on if parseable mode
        	 * has been turned on.
        	 */
        	if (parseableOption()) {
            	ParseableOutputFormatter pof = new ParseableOutputFormatter(ot);
           		out.write(pof.getOutput());
           	} else {
            	ReadableOutputFormatter rof = new ReadableOutputFormatter(ot);
            	out.write(rof.getOutput());
            	writeEndOfLine(out);
            	// The legend is built from JOB_CANCELABLE so it always matches the marker in the
            	// last column. Parseable output leaves the legend out.
            	writeMsg(out, mMsgs.get("job_cancelable_note", JOB_CANCELABLE));
        	}
        } catch (ServiceException e) {
            writeMsg(err, mMsgs.get("jobs_readdata_error"));
            writeEndOfLine(err);
            writeMsg(err, e.getMessage());
            status = 1;
        }
       
        return status;
    }
    
    /**
     * This is an utility method used to sort a given list 
     * based on a string attribute
     * 
     * @param jobsList - a <code>LinkedList</code> of <code>HashMap</code> 
     */
    private void sortJobs( LinkedList<HashMap<String, Object>> jobsList ) {
    		
    	// give the logic on how to sort the given data structure
    	class Sort implements Comparator<HashMap<String, Object>>
    	{
	        public int compare( HashMap<String, Object> o1, HashMap<String, Object> o2 )
	        {        
		        String attrDeskID1 = (String)o1.get("jobID");
		        String attrDeskID2 = (String)o2.get("jobID");
		        
		        // This is a plain string comparison, so IDs sort lexically: "10" comes before "9".
		        // Every job must have a non-null "jobID", or the sort throws NullPointerException.
		        return attrDeskID1.compareTo(attrDeskID2);
	        }     
	    }
	    
    	//Lets sort the list
	    Collections.sort(jobsList, new Sort());	 
    }

  
    /*
     * Handles showJob subcommand (SHOW_JOB)
     * 
     * @param in stdin stream
     * @param out stdout stream
     * @param err stderr stream
     * @param mbf factory for getting management proxies
     * @return 0 if success, 1 if error, 2 if could not find job
     */
    public int doShowJob(
        InputStream in,
        Writer out,
        Writer err,
        MBeanProxyFactory mbf) throws Exception {
        
        
        // exit status for CLI
        int status = 0;
        
        try {
            // grab all non-option arguments as job IDs
            List<String> operands = getOperand().getValues();
            // At least one operand is required; any operands after the first are ignored.
            String jobID = operands.get(0);
                
            HashMap<String, Object> jobHashMap = 
                mbf.getJobMgr().getJobInfo(jobID);
                
            /*
             * If the JobID is wrong, stop and warn user.
             * Otherwise, extract relevant job info.
             */

            String jobStatus;
            if (jobHashMap == null) {  // invalid job ID
                writeMsg(err, mMsgs.get("job_not_found", jobID));
                status = 2;
            }
            else {

                // Extract job data from hashtable
                Hashtable<String,String> jobStrings;
                String jobTitle, jobTarget, jobStartTime, jobEndTime, jobDetails, jobCancelable;
                String boolLabel; // used to customize indication for "True" or "False"

                jobStrings = getJobStrings(jobHashMap);
                jobTitle = (String) jobStrings.get(JOB_TITLE);
                jobTarget = (String) jobStrings.get(JOB_TARGET);
                jobStatus = (String) jobHashMap.get("status");
                Long startTime = (Long) jobHashMap.get("jobStartTime");
                Long endTime = (Long) jobHashMap.get("jobEndTime");
                // Unboxing throws NullPointerException if either time is missing. -1 is the
                // sentinel for "not set" and is shown as an empty field.
                Date startDate = new Date(startTime);
                Date endDate = new Date(endTime);
                // Only the time of day is shown, in 24-hour form and the default time zone. For
                // example, 3,723,000 ms prints as 01:02:03 when that zone is UTC.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss"); 

                if (startTime == -1) {
                    jobStartTime = "";
                }
                else {
                    jobStartTime = sdf.format(startDate);
                }
                if (endTime == -1) {
                    jobEndTime = "";
                }
                else {
                    jobEndTime = sdf.format(endDate);
                }
                jobDetails = (String) jobHashMap.get("jobProgressDetail");
                if (jobDetails == null) {
                    jobDetails = "";
                }
                boolLabel = mMsgs.get("false_label");
                if ((Boolean) jobHashMap.get("jobSupportsCancel")) {
                    if ( (jobStatus.equals(Constants.JOB_STATUS_RUNNING)) ||
                         (jobStatus.equals(Constants.JOB_STATUS_QUEUED)) ) {
                        boolLabel = mMsgs.get("true_label");
                    }
                }
                jobCancelable = boolLabel;
                    
            /*
             * Create and print out prop list
             */
            
                OutputPropList opl = new OutputPropList();
            
                opl.addProperty(mMsgs.get("name_label"), jobTitle);
                opl.addProperty(mMsgs.get("target_label"), jobTarget);
                opl.addProperty(mMsgs.get("status_label"), JobStatus.getOutputValueFromCore(jobStatus, mMsgs));
                opl.addProperty(mMsgs.get("start_time_label"), jobStartTime);
                opl.addProperty(mMsgs.get("end_time_label"), jobEndTime);
                opl.addProperty(mMsgs.get("details_label"), jobDetails);
                opl.addProperty(mMsgs.get("cancelable_label"), jobCancelable);
                
                // Format output and print
                out.write((parseableOption() ? new ParseableOutputFormatter(opl)
                                             : new ReadableOutputFormatter(opl)).getOutput());
            }

        } catch (ServiceException e) {
            writeMsg(err, mMsgs.get("jobs_readdata_error"));
            writeEndOfLine(err);
            writeMsg(err, e.getMessage());
            status = 1;
        }
         
        return status;
    }

    /*
     * Handles waitJob subcommand (WAIT_JOB)
     * 
     * @param in stdin stream
     * @param out stdout stream
     * @param err stderr stream
     * @param mbf factory for getting management proxies
     * @return 0 if success, 1 if error
     */
    public int doWaitJob(
        InputStream in,
        Writer out,
        Writer err,
        MBeanProxyFactory mbf) throws Exception {
        
        // exit status for CLI
        int status = 0;
        
        try {
            // grab all non-option arguments as job IDs
            List<String> operands = getOperand().getValues();
            String jobID = operands.get(0);
                
            Long timeout = new Long(-1); // default when no timeout option is given

            // A null value list means the option was not given. Only the first value is used, and
            // it must already be a Long.
            if (getOption(TIMEOUT_OPT).getValues() != null) {
                timeout = (Long) getOption(TIMEOUT_OPT).getValues().get(0);
                timeout = timeout * 1000;  // Convert to milliseconds
            }

            // -1 is passed through unchanged when no timeout is given. A value of 30 seconds is
            // sent as 30000 ms.
            String returnVal = mbf.getJobMgr().waitForCompletion(jobID, timeout);

            // The exit status stays 0 whatever state the job ends in; only a ServiceException
            // gives 1.
            writeMsg(out, mMsgs.get("jobs_wait_message", jobID, 
                                    JobStatus.getOutputValueFromCore(returnVal, mMsgs)) );
         
        } catch (ServiceException e) {
            writeMsg(err, mMsgs.get("jobs_wait_error"));
            writeEndOfLine(err);
            writeMsg(err, e.getMessage());
            status = 1;
        }
        
        return status;
    }
 
    /**
     * Maps each core job status string to the message key used to display it.
     */
    protected enum JobStatus {
        QUEUED(Constants.JOB_STATUS_QUEUED, "job_status_queued"),
        RUNNING(Constants.JOB_STATUS_RUNNING, "job_status_running"),
        COMPLETED(Constants.JOB_STATUS_COMPLETED, "job_status_completed"),
        FAILED(Constants.JOB_STATUS_FAILED, "job_status_failed"),
        CANCELLED(Constants.JOB_STATUS_CANCELLED, "job_status_cancelled"),
        CANCELLING(Constants.JOB_STATUS_CANCELLING, "job_status_cancelling"),
        /**
         * UNKNOWN matches only an empty core status string.
         */
        UNKNOWN("", "job_status_unknown");
        
        private String mCoreValue;
        private String mOutputLabel;
        
        private JobStatus(String coreValue, String label) {
            mCoreValue = coreValue;
            mOutputLabel = label;
        }
        
        public String getCoreValue() {
            return mCoreValue;
        }
        
        public String getOutputValue(Message msg) {
            return msg.get(mOutputLabel);
        }
        
        /**
         * The match is against localised labels, so it depends on the bundle behind msg. It
         * returns null when nothing matches, and value must be non-null.
         */
        public static JobStatus valueFromOutput(String value, Message msg) {
            for (JobStatus status : JobStatus.values()) {
                if (value.equals(status.getOutputValue(msg))) {
                    return status;
                }
            }
            
            return null;
        }
        
        /**
         * valueFromCore returns null for any value that matches no core value, including null, so
         * this call then throws NullPointerException. The value passed in must be one of the core
         * status constants, or "" to get the UNKNOWN label.
         */
        public static String getOutputValueFromCore(String value, Message msg) {
        	return valueFromCore(value).getOutputValue(msg);
        }

        /**
         * The loop compares against each constant's core value, so a null argument never matches
         * and null is returned.
         */
        public static JobStatus valueFromCore(String value) {
            for (JobStatus status : JobStatus.values()) {
                if (status.getCoreValue().equals(value)) {
                    return status;
                }
            }
            
            return null;
        }
    }
}
