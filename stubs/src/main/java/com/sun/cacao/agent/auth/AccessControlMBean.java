// Stand-in for the agent container (com.sun.cacao), which no package registry serves:
// the interface of the container's access control MBean, as its JMX clients call it.
package com.sun.cacao.agent.auth;

import javax.management.ObjectName;

/**
 * Tells a JMX client whether it may access an MBean.
 */
public interface AccessControlMBean {
    boolean isAuthorized(ObjectName objectName, String memberName, AccessControlActionEnum action);
}
