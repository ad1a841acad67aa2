// Stand-in for the agent container (com.sun.cacao), which no package registry serves:
// the container's access control MBean, registered as
// com.sun.cacao:type=com.sun.cacao.agent.auth.AccessControlMBean.
package com.sun.cacao.agent.auth;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Answers for the connected user whether the registered access controllers permit an access.
 */
public class AccessControl implements AccessControlMBean {
    private final MBeanServer mMbs;

    public AccessControl(MBeanServer mbs) {
        mMbs = mbs;
    }

    @Override
    public boolean isAuthorized(ObjectName objectName, String memberName,
            AccessControlActionEnum action) {
        return AccessControlDispatcher.isPermitted(AccessControlDispatcher.getCaller(), mMbs,
            objectName, memberName, action);
    }
}
