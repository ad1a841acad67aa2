/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the fault for an operation the object does not support.
 */
package com.vmware.vim;

public class NotSupported extends MethodFault {
    NotSupported(String message) {
        super(message);
    }
}
