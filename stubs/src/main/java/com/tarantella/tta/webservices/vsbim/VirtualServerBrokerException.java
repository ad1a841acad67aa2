/*
 * Stand-in for the remote-access gateway host's broker interface
 * (com.tarantella.tta.webservices.vsbim), which no package registry serves: the error a broker
 * hands back to the host.
 */
package com.tarantella.tta.webservices.vsbim;

/**
 * A broker could not list or start a virtual server.
 */
public class VirtualServerBrokerException extends Exception
{
    private static final long serialVersionUID = 1L;

    public VirtualServerBrokerException(final String message)
    {
        super(message);
    }

    public VirtualServerBrokerException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
