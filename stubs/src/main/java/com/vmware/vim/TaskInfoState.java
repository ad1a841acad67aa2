/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the state of a task.
 */
package com.vmware.vim;

/**
 * Only toString gives the name; there is no getValue or fromString as in the Axis enumeration
 * class.
 */
public class TaskInfoState {
    public static final TaskInfoState queued = new TaskInfoState("queued");
    public static final TaskInfoState running = new TaskInfoState("running");
    public static final TaskInfoState success = new TaskInfoState("success");
    public static final TaskInfoState error = new TaskInfoState("error");

    private final String mValue;

    private TaskInfoState(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
