/*
 * Runs every call made through a dynamic proxy with the wrapped object's own class loader as the
 * thread context class loader, and restores the caller's loader afterwards. newInstance gathers
 * the interfaces of the object's whole class chain and binds the proxy to a handler that holds the
 * object; invoke swaps the loader around each reflective call.
 */
package com.sun.vda.service.core;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Wraps an object (an MBean of this module) in a proxy that runs each call with the class loader
 * of the object as the thread's context class loader. Calls from the MBean server arrive on
 * threads whose context class loader does not see the module's classes.
 */
public class ThreadClassloaderProxy implements InvocationHandler {

    // The wrapped object
    private Object mTarget;

    /**
     * Creates a proxy implementing all interfaces of the object, including those of its
     * superclasses.
     *
     * @param target the object to wrap
     * @return the proxy
     */
    public static Object newInstance(Object target) {

        Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
        // Walks up to Object. The LinkedHashSet drops an interface that a superclass declares
        // again, which Proxy would reject as a duplicate, and it keeps declaration order.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                interfaces.add(i);
            }
        }

        // The proxy class is defined in the target's loader, so every collected interface must be
        // visible from it.
        return Proxy.newProxyInstance(target.getClass().getClassLoader(),
            interfaces.toArray(new Class<?>[interfaces.size()]),
            new ThreadClassloaderProxy(target));

    } // newInstance

    private ThreadClassloaderProxy(Object target) {
        mTarget = target;
    } // constructor

    /**
     * Calls the method on the wrapped object with its class loader as context class loader,
     * then restores the previous one. An exception of the call is thrown as it is.
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // Object methods such as toString and equals also pass through this swap.
        thread.setContextClassLoader(mTarget.getClass().getClassLoader());
        try {
            return method.invoke(mTarget, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            // Runs after both success and failure, so the caller's thread never keeps the module's
            // loader after the call returns.
            thread.setContextClassLoader(previous);
        }

    } // invoke

} // class ThreadClassloaderProxy
