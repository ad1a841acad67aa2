/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * a virtual video card.
 */
package com.vmware.vim;

public class VirtualMachineVideoCard extends VirtualDevice {
    private Long mVideoRamSizeInKB;

    VirtualMachineVideoCard(String label, Long videoRamSizeInKB) {
        super(label);
        mVideoRamSizeInKB = videoRamSizeInKB;
    }

    public Long getVideoRamSizeInKB() {
        return mVideoRamSizeInKB;
    }
}
