/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS types of the 3.0 API), which no package
 * registry serves: a hard disk attachment, as the web service returns it.
 */
package org.virtualbox_3_0;

public class IHardDiskAttachment {

    protected String hardDisk;
    protected String controller;
    protected int port;
    protected int device;

    /**
     * @param hardDisk the managed object reference of the hard disk
     */
    public IHardDiskAttachment(String hardDisk, String controller, int port, int device) {
        // The fields are set only here, where the JAXB bean has a no-argument constructor and
        // setters.
        this.hardDisk = hardDisk;
        this.controller = controller;
        this.port = port;
        this.device = device;
    }

    public String getHardDisk() {
        return hardDisk;
    }

    public String getController() {
        return controller;
    }

    public int getPort() {
        return port;
    }

    public int getDevice() {
        return device;
    }
}
