// Stand-in for the agent container (com.sun.cacao), which no package registry serves:
// holds the access controllers that modules register, per principal type, and asks them
// about the calls of JMX clients.
package com.sun.cacao.agent.auth;

import java.security.Principal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.security.auth.Subject;

/**
 * The access controllers per principal type, and the kinds of access.
 */
public class AccessControlDispatcher {
    private static final Map<Class<?>, List<AccessController>> sPrincipalMap = new HashMap<>();

    static {
        sPrincipalMap.put(UserPrincipal.class, new CopyOnWriteArrayList<>());
    }

    private AccessControlDispatcher() {
    }

    /**
     * Returns the map from principal type to its list of access controllers; modules add to and
     * remove from the lists.
     */
    public static Map<Class<?>, List<AccessController>> getPrincipalMap() {
        return sPrincipalMap;
    }

    public static boolean isReadAction(AccessControlActionEnum action) {
        return action.mReadAction;
    }

    /**
     * The caller of the current JMX request: the user principal of the subject the connector
     * runs the request as, or null outside a JMX request.
     */
    @SuppressWarnings("removal")
    public static Principal getCaller() {
        Subject subject = Subject.getSubject(java.security.AccessController.getContext());
        if (subject == null) {
            return null;
        }
        for (Principal principal : subject.getPrincipals(UserPrincipal.class)) {
            return principal;
        }
        return null;
    }

    /**
     * Whether one of the access controllers of the principal's type permits the access; none
     * registered, no principal or no MBean name permits nothing.
     */
    public static boolean isPermitted(Principal principal, MBeanServer mbs, ObjectName objectName,
            String memberName, AccessControlActionEnum action) {
        if (principal == null || objectName == null) {
            return false;
        }
        List<AccessController> controllers = sPrincipalMap.get(principal.getClass());
        if (controllers == null) {
            return false;
        }
        ClassLoader classLoader = null;
        String className = null;
        if (mbs.isRegistered(objectName)) {
            try {
                classLoader = mbs.getClassLoaderFor(objectName);
                className = mbs.getObjectInstance(objectName).getClassName();
            } catch (InstanceNotFoundException e) {
                // Unregistered meanwhile: the controllers decide on the name alone.
            }
        }
        for (AccessController controller : controllers) {
            if (controller.checkMBeanPermission(principal, classLoader, className, memberName,
                    objectName, action)) {
                return true;
            }
        }
        return false;
    }
}
