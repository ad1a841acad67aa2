// Stand-in for the agent container (com.sun.cacao), which no package registry serves:
// the type of the factories that name a module's MBeans.
package com.sun.cacao;

import javax.management.ObjectName;

/**
 * Names MBeans as domain:type=interface[,instancekey=instance].
 */
public interface ObjectNameFactoryInterface {
    ObjectName getObjectName(Class mbeanInterface, String instanceName);
}
