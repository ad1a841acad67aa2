/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the fault for a name that is already taken in the parent.
 */
package com.vmware.vim;

/**
 * Only a message; the SDK fault also has name and object.
 */
public class DuplicateName extends MethodFault {
    DuplicateName(String message) {
        super(message);
    }
}
