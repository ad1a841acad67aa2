/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS types of the 2.0 API), which no package
 * registry serves: the detail of a runtime fault.
 */
package org.virtualbox;

public class RuntimeFault {

    protected int resultCode;
    protected String interfaceID;
    protected String component;
    protected String text;

    public RuntimeFault(int resultCode, String interfaceID, String component, String text) {
        this.resultCode = resultCode;
        this.interfaceID = interfaceID;
        this.component = component;
        this.text = text;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getInterfaceID() {
        return interfaceID;
    }

    public String getComponent() {
        return component;
    }

    public String getText() {
        return text;
    }
}
