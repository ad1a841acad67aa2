// Stand-in for the agent container (com.sun.cacao), which no package registry serves:
// a module's access controller, kept by AccessControlDispatcher per principal type.
package com.sun.cacao.agent.auth;

import java.security.Principal;

import javax.management.ObjectName;

/**
 * Decides whether a principal may access an MBean.
 */
public interface AccessController {
    boolean checkMBeanPermission(Principal subject, ClassLoader classLoader, String className,
        String memberName, ObjectName objectName, AccessControlActionEnum actionToCheck);
}
