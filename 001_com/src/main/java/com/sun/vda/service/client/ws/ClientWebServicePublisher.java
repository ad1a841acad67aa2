/*
 * Publishes one shared VDIClientWebServiceImpl instance as a JAX-WS endpoint on localhost through
 * a lazily created singleton. start builds the address and a cached thread pool that serves the
 * calls, and stop tears both down, so stop only has an effect after start.
 */
package com.sun.vda.service.client.ws;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.xml.ws.Endpoint;

/**
 * Publishes the client web service on this machine, at
 * http://localhost:&lt;port&gt;/VDICenterClientService. The port is read from the system
 * property com.sun.vda.service.client.ws.Port.
 */
public class ClientWebServicePublisher
{
    public final static String PORT_PROPERTY = "com.sun.vda.service.client.ws.Port";
    public final static String DEFAULT_PORT = "18080";
    public final static String PATH = "/VDICenterClientService";
    
    private Logger mLogger = Logger.getLogger(getClass().getName());
    private Endpoint mEndpoint;
    private ExecutorService mThreadPool;
    
    private ClientWebServicePublisher()
    {
    }
    
    public void start()
    {
        // An unset property gives port 18080, with the fixed service path appended.
        String address = "http://localhost:" + System.getProperty(PORT_PROPERTY, DEFAULT_PORT) + PATH;
        mThreadPool = Executors.newCachedThreadPool();
        mEndpoint = Endpoint.create(new VDIClientWebServiceImpl());
        // The executor is set before publish so that incoming requests run on this pool.
        mEndpoint.setExecutor(mThreadPool);
        mEndpoint.publish(address);
        mLogger.info("Published the client web service at: " + address);
    }
    
    public void stop()
    {
        // A null endpoint means the service was never started or is already stopped, so repeated
        // calls do nothing.
        if (mEndpoint != null) {
            mEndpoint.stop();
            mThreadPool.shutdown();
            mEndpoint = null;
            mLogger.fine("Stopped the client web service.");
        }
    }
    
    ////////////////////////////////////////////////////////////////////////
    // Singleton
    ////////////////////////////////////////////////////////////////////////
    
    private static ClientWebServicePublisher mPublisherInstance;
    
    /**
     * Synchronized so that concurrent first callers share one instance rather than each creating
     * their own.
     */
    public static synchronized ClientWebServicePublisher getInstance()
    {
        if (mPublisherInstance == null) {
            mPublisherInstance = new ClientWebServicePublisher();
        }
        return mPublisherInstance;
    }
}
