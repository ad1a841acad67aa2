/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the base type of the faults the server reports, checked RemoteExceptions.
 */
package com.vmware.vim;

import java.rmi.RemoteException;

/**
 * Extends RemoteException directly, whereas the real SDK's faults extend Axis's AxisFault, so a
 * handler that catches AxisFault never sees these.
 */
public class MethodFault extends RemoteException {
    MethodFault(String message) {
        super(message);
    }
}
