/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS types of the 2.0 API), which no package
 * registry serves: a hard disk attachment, as the web service returns it.
 */
package org.virtualbox;

/**
 * Has none of the setters of the SDK's class.
 */
public class IHardDiskAttachment {

    protected String hardDisk;
    protected StorageBus bus;
    protected int channel;
    protected int device;

    public String getHardDisk() {
        return hardDisk;
    }

    public StorageBus getBus() {
        return bus;
    }

    public int getChannel() {
        return channel;
    }

    public int getDevice() {
        return device;
    }
}
