package com.sun.vda.service.vbox.ws;

import com.sun.vda.service.api.ConnectionException;

/**
 * Used to indicate a connection exception that specifically indicates the
 * target host is down.
 * 
 */
public class HostDownException extends ConnectionException {

    /**
     * Constructor for application specific exception
     * @param msg The exception message
     * @param parameters message parameters for localisation
     * @param cause Exeption cause
     */
    public HostDownException(String msg, Object[] parameters, Throwable cause) {
        // VBConnection throws this when a transport failure has no cause or a socket timed out. A
        // refused connection stays a plain ConnectionException instead.
        super(msg, parameters, cause);
    }
    
    /**
     * Constructor for application specific exception
     * @param msg The exception message
     * @param parameters message parameters for localisation
     */
    public HostDownException(String msg, Object[] parameters) {
        super(msg, parameters);
    }
}
