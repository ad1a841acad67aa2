/*
 * Stand-in for the VirtualBox web service, which no package registry serves: a lengthy operation
 * of the host model (start, save state, clone), which completes when its time has passed.
 */
package org.virtualbox.standin;

/**
 * Completes through an operation scheduled on the model; until then the percentage grows with
 * the time passed.
 */
public class Progress {

    /**
     * An error of a failed operation; the next one is the cause.
     */
    public static class ErrorInfo {
        private final ModelFault mFault;
        private final ErrorInfo mNext;

        ErrorInfo(ModelFault fault, ErrorInfo next) {
            mFault = fault;
            mNext = next;
        }

        public String getComponent() {
            return mFault.getComponent();
        }

        public String getInterfaceId() {
            return mFault.getInterfaceId();
        }

        public int getResultCode() {
            return mFault.getResultCode();
        }

        public String getText() {
            return mFault.getMessage();
        }

        public ErrorInfo getNext() {
            return mNext;
        }
    }

    private final long mStart;
    private final long mEnd;
    private boolean mCompleted;
    private int mResultCode;
    private ErrorInfo mErrorInfo;

    Progress(HostModel model, long durationMillis, final Runnable work) {
        mStart = model.now();
        mEnd = mStart + durationMillis;
        model.schedule(durationMillis, new Runnable() {
            public void run() {
                try {
                    work.run();
                } catch (ModelFault fault) {
                    mResultCode = fault.getResultCode();
                    // Only the one fault is kept, and getNext is null, where VirtualBox can chain
                    // causes.
                    mErrorInfo = new ErrorInfo(fault, null);
                }
                mCompleted = true;
            }
        });
    }

    public boolean getCompleted() {
        return mCompleted;
    }

    long getRemainingMillis() {
        return Math.max(1, mEnd - System.currentTimeMillis());
    }

    public long getPercent() {
        if (mCompleted) {
            return 100;
        }
        // The percentage is elapsed time over the scheduled duration, capped at 99 until the work
        // runs, not the operation's own reports.
        long total = Math.max(1, mEnd - mStart);
        return Math.min(99, Math.max(0, (System.currentTimeMillis() - mStart) * 100 / total));
    }

    public int getResultCode() {
        return mResultCode;
    }

    public ErrorInfo getErrorInfo() {
        return mErrorInfo;
    }
}
