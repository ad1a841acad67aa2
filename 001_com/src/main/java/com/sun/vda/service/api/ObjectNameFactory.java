package com.sun.vda.service.api;

import com.sun.cacao.ObjectNameFactoryInterface;

import javax.management.ObjectName;

/**
  * Generates Object Names for MBeans. The ObjectNameFactory is instantiated
  * with a domain and provides methods for getting an ObjectName for a given
  * Java interface (e.g., PoolMgrMBean).
  */
public class ObjectNameFactory implements ObjectNameFactoryInterface {
    // The property key used for naming instances of a type
    private static final String INSTANCE_KEY = "name";

    /**
     * Every method delegates to the cacao factory.
     */
    private com.sun.cacao.ObjectNameFactory mfactoryImpl = null;

    /**
     * Both constructors set the instance key to "name", so instance names appear as
     * name=<instance> in ObjectNames.
     */
    public ObjectNameFactory(String domain) {
        mfactoryImpl = new com.sun.cacao.ObjectNameFactory(domain);
        mfactoryImpl.setInstanceKey(INSTANCE_KEY);
    }

    public ObjectNameFactory(Class mbeanInterface) {
        mfactoryImpl = new com.sun.cacao.ObjectNameFactory(mbeanInterface);
        mfactoryImpl.setInstanceKey(INSTANCE_KEY);
    }

    public String getDomain() {
        return mfactoryImpl.getDomain();
    }

    public String getInstanceName(ObjectName on) {
        return mfactoryImpl.getInstanceName(on);
    }

    /**
      * Return an ObjectName pattern for all instances of the given Mbean class
      * in this domain.
      */
    public ObjectName getObjectNamePattern(Class mbeanInterface) {
        // Matches every instance of the type in this domain.
        return mfactoryImpl.getObjectNamePattern(mbeanInterface);
    }

    /**
      * Returns an ObjectName instance with the name property
      * specified by instanceName and the type property for the given
      * Java Mbean interface.
      */
    public ObjectName getObjectName(Class mbeanInterface, String instanceName) {
        return mfactoryImpl.getObjectName(mbeanInterface, instanceName);
    }

    /**
      * Returns an ObjectName instance with just the type property
      * for the given Java MBean interface.
      */
    public ObjectName getObjectName(Class mbeanInterface) {
        // A null instance name gives the type-only name that MBeanProxyFactory uses for its
        // singleton proxies.
        return mfactoryImpl.getObjectName(mbeanInterface, null);
    }

    public String getTypeName(Class mbeanInterface) {
        return mfactoryImpl.getTypeName(mbeanInterface);
    }

    public String getTypeName(ObjectName on) {
        return mfactoryImpl.getTypeName(on);
    }
}
