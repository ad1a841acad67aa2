/*
 * Checks the proxy that ThreadClassloaderProxy.newInstance builds around an object. A call through
 * it runs the target with the target's class loader as the thread's context loader, and the
 * caller's loader is put back afterwards. Exceptions from the target pass out as they were thrown.
 * Both tests reach the target through a Callable cast of the returned proxy.
 */
package com.sun.vda.service.core;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.Callable;

import org.junit.Assert;
import org.junit.Test;

/**
 * Unit test for {@link ThreadClassloaderProxy}.
 */
public class ThreadClassloaderProxyTest {

    /**
     * A call through the proxy runs with the class loader of the wrapped object as context
     * class loader; the caller's one is back afterwards.
     */
    @Test
    public void callRunsWithTheClassLoaderOfTheTarget() throws Exception {
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        // A loader with no URLs and no parent is distinct from the test class's loader, so the
        // assertSame on the call's result passes only if the proxy swapped it.
        ClassLoader callerLoader = new URLClassLoader(new URL[0], null);
        Thread.currentThread().setContextClassLoader(callerLoader);
        try {
            Callable<?> proxy = (Callable<?>) ThreadClassloaderProxy.newInstance(
                new Callable<ClassLoader>() {
                    public ClassLoader call() {
                        return Thread.currentThread().getContextClassLoader();
                    }
                });

            Assert.assertSame(ThreadClassloaderProxyTest.class.getClassLoader(), proxy.call());
            Assert.assertSame(callerLoader, Thread.currentThread().getContextClassLoader());
        } finally {
            // The context loader belongs to the thread, so it is restored even when an assertion
            // fails, keeping it out of later tests on the same thread.
            Thread.currentThread().setContextClassLoader(original);
        }
    }

    /**
     * An exception of the wrapped object reaches the caller as it was thrown.
     */
    @Test(expected = IllegalStateException.class)
    public void exceptionOfTheTargetIsThrownUnwrapped() throws Exception {
        Callable<?> proxy = (Callable<?>) ThreadClassloaderProxy.newInstance(
            new Callable<Object>() {
                public Object call() {
                    throw new IllegalStateException();
                }
            });
        proxy.call();
    }
}
