/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * a virtual SCSI controller.
 */
package com.vmware.vim;

public class VirtualSCSIController extends VirtualDevice {
    VirtualSCSIController(String label) {
        super(label);
    }
}
