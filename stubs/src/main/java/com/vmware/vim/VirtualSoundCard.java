/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * a virtual sound card.
 */
package com.vmware.vim;

public class VirtualSoundCard extends VirtualDevice {
    VirtualSoundCard(String label) {
        super(label);
    }
}
