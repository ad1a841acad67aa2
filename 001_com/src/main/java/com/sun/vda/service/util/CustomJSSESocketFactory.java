/*
 * Axis JSSE socket factory whose sslFactory is replaced after the superclass constructor runs, so
 * its SSL connections go through CustomSSLSocketFactory and its trust decisions.
 */
package com.sun.vda.service.util;

import java.util.Hashtable;

import org.apache.axis.components.net.JSSESocketFactory;

/**
 * Axis JSSE socket factory that creates its SSL sockets through
 * CustomSSLSocketFactory.
 * 
 */
public class CustomJSSESocketFactory extends JSSESocketFactory
{
    /**
     * Creates a CustomJSSESocketFactory with the given attributes.
     * 
     * @param attributes
     */
    public CustomJSSESocketFactory(Hashtable attributes)
    {
        super(attributes);
        sslFactory = CustomSSLSocketFactory.getDefault();
    }
}
