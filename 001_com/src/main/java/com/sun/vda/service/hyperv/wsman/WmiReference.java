package com.sun.vda.service.hyperv.wsman;

import java.util.Map;

/**
 * A WMI instance that can be handed to a method as a reference parameter: the URI of its class and
 * the selectors that pick it out.
 */
public interface WmiReference {

    /**
     * @return class URI, e.g. ".../wmi/root/virtualization/Msvm_ComputerSystem"
     */
    public String getResourceURI();

    /**
     * @return selector name to value, e.g. CreationClassName and Name
     */
    public Map<String, String> getSelectors();
}
