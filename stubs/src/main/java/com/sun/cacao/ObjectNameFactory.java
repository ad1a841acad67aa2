// Stand-in for the agent container (com.sun.cacao), which no package registry serves:
// names MBeans as domain:type=<interface name>[,<instance key>=<instance name>].
package com.sun.cacao;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Builds ObjectNames from an MBean interface and an optional instance name.
 */
public class ObjectNameFactory implements ObjectNameFactoryInterface {
    private static final String TYPE_KEY = "type";

    private String mDomain;

    private String mInstanceKey = "name";

    public ObjectNameFactory(String domain) {
        mDomain = domain;
    }

    /**
     * Uses the package of the interface as the domain.
     */
    public ObjectNameFactory(Class mbeanInterface) {
        mDomain = mbeanInterface.getPackage().getName();
    }

    public void setInstanceKey(String instanceKey) {
        mInstanceKey = instanceKey;
    }

    public String getDomain() {
        return mDomain;
    }

    public String getInstanceName(ObjectName on) {
        return on.getKeyProperty(mInstanceKey);
    }

    public ObjectName getObjectNamePattern(Class mbeanInterface) {
        return newObjectName(mDomain + ":" + TYPE_KEY + "=" + getTypeName(mbeanInterface) + ",*");
    }

    public ObjectName getObjectName(Class mbeanInterface, String instanceName) {
        String name = mDomain + ":" + TYPE_KEY + "=" + getTypeName(mbeanInterface);
        if (instanceName != null) {
            name = name + "," + mInstanceKey + "=" + instanceName;
        }
        return newObjectName(name);
    }

    public String getTypeName(Class mbeanInterface) {
        return mbeanInterface.getName();
    }

    public String getTypeName(ObjectName on) {
        return on.getKeyProperty(TYPE_KEY);
    }

    private static ObjectName newObjectName(String name) {
        try {
            return new ObjectName(name);
        } catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
