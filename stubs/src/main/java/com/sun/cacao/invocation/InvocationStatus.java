// Stand-in for the agent container (com.sun.cacao), which no package registry serves:
// the result of a program run by InvokeCommand.
package com.sun.cacao.invocation;

/**
 * Exit value and output of a finished program.
 */
public class InvocationStatus {
    private Integer mExitValue;
    private String mStdout;
    private String mStderr;

    InvocationStatus(int exitValue, String stdout, String stderr) {
        mExitValue = exitValue;
        mStdout = stdout;
        mStderr = stderr;
    }

    public Integer getExitValue() {
        return mExitValue;
    }

    public String getStdout() {
        return mStdout;
    }

    public String getStderr() {
        return mStderr;
    }
}
