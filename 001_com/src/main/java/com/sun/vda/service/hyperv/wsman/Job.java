/*
 * Tracks an asynchronous WMI job by its InstanceID. The constructor resolves the job resource
 * once, through a Query with an InstanceID selector under the virtualization namespace, using the
 * given type or Msvm_ConcreteJob. waitForComplete then polls getState once a second; each poll
 * re-reads the resource, records ErrorDescription and maps the numeric JobState onto the enum,
 * until a terminal state is seen or the timeout passes. getErrorDescription is meaningful only
 * after at least one poll.
 */
package com.sun.vda.service.hyperv.wsman;

import com.sun.vda.service.api.ServiceException;
import com.sun.ws.management.client.Resource;
import com.sun.ws.management.client.ResourceState;

import javax.xml.namespace.QName;

/**
 * Job looks like [0] <b:Job> [? <b:JobID> text </b:JobID> ] [?
 * <b:JobCreationTime> xs:dateTime </b:JobCreationTime> ] [? <b:InstructionID> text
 * </b:InstructionID> ] [? <b:Timeout> xs:duration </b:Timeout> ] <b:JobState> xs:string
 * </b:JobState> [? <b:ActualOperationStartTime> xs:dateTime </b:ActualOperationStartTime>
 * ] [? <b:TerminationTime> xs:dateTime>? </b:TerminationTime> ] [?
 * <b:ExpectedCompletionTime> xs:dateTime </b:ExpectedCompletionTime> ] [?
 * <b:PercentComplete> xs:int </b:ExpectedCompletionTime> ] [? <b:MinRemainingTime>
 * xs:int </b:MinRemainingTime> ] [? <b:MaxRemainingTime> xs:int?
 * </b:MinRemainingTime> ] any [? [? <b:JobError> SOAP-Envelope </b:JobError> ] [?
 * <b:IncidentReferenceXPath> XPath </b:IncidentReferenceXPath> ] any] </b:Job>
 *
 */
public class Job {

    /**
     * Job state
     */
    public enum JobState {

        New(2),
        Starting(3),
        Running(4),
        Suspended(5),
        ShuttingDown(6),
        Completed(7),
        Terminated(8),
        Killed(9),
        Exception(10),
        Service(11);
        private int mCode;

        JobState(int code) {
            mCode = code;
        }

        public int code() {
            return mCode;
        }

        /**
         * Maps a numeric job state onto its constant; any code outside 2 to 11 throws
         * IllegalArgumentException.
         */
        public static JobState valueOf(int code) {
            if (code == New.mCode) {
                return New;
            } else if (code == Starting.mCode) {
                return Starting;
            } else if (code == Running.mCode) {
                return Running;
            } else if (code == Suspended.mCode) {
                return Suspended;
            } else if (code == ShuttingDown.mCode) {
                return ShuttingDown;
            } else if (code == Completed.mCode) {
                return Completed;
            } else if (code == Terminated.mCode) {
                return Terminated;
            } else if (code == Killed.mCode) {
                return Killed;
            } else if (code == Exception.mCode) {
                return Exception;
            } else if (code == Service.mCode) {
                return Service;
            } else {
                throw new IllegalArgumentException("Invalid JobState");
            }
        }
    }
    // Default hyperv type (Msvm_) to query for job state
    private static final String CJ = "Msvm_ConcreteJob";
    /**
     * Stays empty until the first poll, then holds the text read by the most recent poll.
     */
    private String mErrorDescription = "";

    private WSManConnection mConnection;
    private Resource mJobResource;
    private String mType;
    private String mJobId;


    /**
     * @param type Msvm_<Type>
     */
    public Job(WSManConnection conn, String jobId, String type)  throws ServiceException {
        // The connection and id are checked before any remote call: null gives
        // NullPointerException and an empty id gives IllegalArgumentException.
        if (conn == null) {
            throw new NullPointerException();
        }
        if (jobId == null) {
            throw new NullPointerException();
        }
        if (jobId.equals("")) {
            throw new IllegalArgumentException("Job Id cannot be empty");
        }

        mConnection = conn;
        mJobId = jobId;
        // The object type of the job, default
        mType = type != null ? type : CJ;

        // The resource is looked up here, so constructing a Job can already throw ServiceException
        // when no matching job exists.
        mJobResource = getJobResource();
    }

    public Job(WSManConnection conn, String jobId)  throws ServiceException {
        this(conn, jobId, CJ); // ConcreteJob
    }

    /**
     * Returns the last state read, which can be a non-terminal one such as Running if time ran
     * out; any exception from a poll ends the wait. With timeout 300000, polls run about a second
     * apart for roughly five minutes.
     */
    public JobState waitForComplete(long timeout) throws Exception {

        long start = System.currentTimeMillis();
        JobState state;
        // The state is read before the first sleep, so a job that is already finished returns
        // without waiting.
        for (state = getState(); !isCompleted(state) && !hasTimeoutExpired(start, timeout); state = getState()) {
            sleep(1000);
        }
        return state;
    }

    private Resource getJobResource() throws ServiceException {

        Query query = new Query(mConnection, Aliases.VIRTUALIZATION, mType);
        query.addSelector("InstanceID", mJobId);
        return query.getResource();
    }

    private JobState getState() throws Exception {

        ResourceState state = mJobResource.get();

        // Get the error description
        {
            // Overwritten on every poll, so after waiting it describes the final state read.
            String content = state.getWrappedValueText(new QName(Aliases.VIRTUALIZATION + mType, "ErrorDescription", ""));
            mErrorDescription = content;
        }

        // Get the job state
        {
            String content = state.getWrappedValueText(new QName(Aliases.VIRTUALIZATION + mType, "JobState", ""));
            // Non-numeric text throws NumberFormatException here, which ends waitForComplete.
            int code = Integer.valueOf(content);
            return JobState.valueOf(code);
        }
    }

    public String getErrorDescription() {
        return mErrorDescription;
    }

    private void sleep(long duration) {
        try {
            // An interrupt is swallowed, so polling carries on until a terminal state or the
            // timeout.
            Thread.sleep(duration);
        } catch (InterruptedException ex) {
        }
    }

    private boolean hasTimeoutExpired(long start, long timeout) {
        // The comparison is strict: with start 1000, timeout 300000 and now 301000, 300000 is not
        // greater, so one more poll runs.
        return (System.currentTimeMillis() - start) > timeout;
    }

    private boolean isCompleted(JobState state) {
        // Completed, Terminated, Killed and Exception end the wait; every other state keeps
        // polling.
        switch (state) {

            case Completed:
                return true;
            case Terminated:
                return true;
            case Killed:
                return true;
            case Exception:
                return true;
            default:
                return false;
        }
    }
}
