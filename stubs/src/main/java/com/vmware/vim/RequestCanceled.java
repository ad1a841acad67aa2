/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the fault for a canceled task or canceled wait for updates.
 */
package com.vmware.vim;

public class RequestCanceled extends MethodFault {
    RequestCanceled() {
        super("The request was canceled.");
    }
}
