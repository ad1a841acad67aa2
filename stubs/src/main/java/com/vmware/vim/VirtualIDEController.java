/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * a virtual IDE controller.
 */
package com.vmware.vim;

public class VirtualIDEController extends VirtualDevice {
    VirtualIDEController(String label) {
        super(label);
    }
}
