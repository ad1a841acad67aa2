// Stand-in for the agent container (com.sun.cacao), which no package registry serves:
// stands between the JMX connector and the MBean server and hands each MBean call of a client
// to the access controllers (AccessControlDispatcher).
package com.sun.cacao.agent.auth;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.Principal;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.MBeanServerForwarder;

/**
 * Checks getAttribute(s) (READ), setAttribute(s), createMBean and unregisterMBean (WRITE) and
 * invoke (READ for a getter, get... or is..., else INVOKE) for the caller, and throws a
 * SecurityException where no controller permits it. Queries and MBean information pass
 * unchecked, and so do calls on the container's own access control MBean.
 */
public final class AccessControlForwarder implements InvocationHandler {
    private final ObjectName mAccessControlName;

    private MBeanServer mMbs;

    private AccessControlForwarder(ObjectName accessControlName) {
        mAccessControlName = accessControlName;
    }

    /**
     * A forwarder to set on the connector server; calls on accessControlName are not checked.
     */
    public static MBeanServerForwarder newForwarder(ObjectName accessControlName) {
        return (MBeanServerForwarder) Proxy.newProxyInstance(
            MBeanServerForwarder.class.getClassLoader(),
            new Class<?>[] {MBeanServerForwarder.class},
            new AccessControlForwarder(accessControlName));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (name.equals("getMBeanServer")) {
            return mMbs;
        }
        if (name.equals("setMBeanServer")) {
            mMbs = (MBeanServer) args[0];
            return null;
        }
        switch (name) {
            case "getAttribute":
                check((ObjectName) args[0], (String) args[1], AccessControlActionEnum.READ);
                break;
            case "getAttributes":
                for (String attribute : (String[]) args[1]) {
                    check((ObjectName) args[0], attribute, AccessControlActionEnum.READ);
                }
                break;
            case "setAttribute":
                check((ObjectName) args[0], ((Attribute) args[1]).getName(),
                    AccessControlActionEnum.WRITE);
                break;
            case "setAttributes":
                for (Attribute attribute : ((AttributeList) args[1]).asList()) {
                    check((ObjectName) args[0], attribute.getName(), AccessControlActionEnum.WRITE);
                }
                break;
            case "createMBean":
                check((ObjectName) args[1], null, AccessControlActionEnum.WRITE);
                break;
            case "unregisterMBean":
                check((ObjectName) args[0], null, AccessControlActionEnum.WRITE);
                break;
            case "invoke":
                String operation = (String) args[1];
                check((ObjectName) args[0], operation,
                    operation.startsWith("get") || operation.startsWith("is")
                        ? AccessControlActionEnum.READ : AccessControlActionEnum.INVOKE);
                break;
            default:
                break;
        }
        try {
            return method.invoke(mMbs, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private void check(ObjectName objectName, String memberName, AccessControlActionEnum action) {
        if (mAccessControlName.equals(objectName)) {
            return;
        }
        Principal caller = AccessControlDispatcher.getCaller();
        if (!AccessControlDispatcher.isPermitted(caller, mMbs, objectName, memberName, action)) {
            throw new SecurityException("Access denied: " + action + " " + memberName + " on "
                + objectName + " for " + (caller == null ? "an unknown caller" : caller.getName()));
        }
    }
}
