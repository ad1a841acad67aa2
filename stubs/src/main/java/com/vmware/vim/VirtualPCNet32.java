/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * a virtual network adapter.
 */
package com.vmware.vim;

public class VirtualPCNet32 extends VirtualDevice {
    VirtualPCNet32(String label) {
        super(label);
    }
}
