package com.sun.vda.service.vbox.ws;

import com.sun.vda.service.api.ConnectionException;

/**
 * Used to indicate a connection exception that specifically indicates the
 * web service is not avaialble.  In some cases this may also indicate the VirtualBox host is down.
 *
 */
public class WebServiceDownException extends ConnectionException {

    /**
     * Constructor for application specific exception
     *
     * @param msg        The exception message
     * @param parameters message parameters for localisation
     * @param cause      Exeption cause
     */
    public WebServiceDownException(String msg, Object[] parameters, Throwable cause) {
        // VBConnection throws this for an unsupported media response, using key
        // "error_ws_unreachable" with host and port parameters. As a ConnectionException, it is
        // also what disableConnection records before reconnect attempts start.
        super(msg, parameters, cause);
    }

    /**
     * Constructor for application specific exception
     *
     * @param msg        The exception message
     * @param parameters message parameters for localisation
     */
    public WebServiceDownException(String msg, Object[] parameters) {
        super(msg, parameters);
    }
}
