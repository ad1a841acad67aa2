package com.sun.vda.service.vbox.ws;

import com.sun.vda.service.api.ServiceException;

/**
 * Error indicating the settings file to create already exists.
 *
 */
public class SettingsExistException extends ServiceException {

    /**
     * Constructor for application specific exception
     *
     * @param msg        The exception message
     * @param parameters message parameters for localisation
     * @param cause      Exeption cause
     */
    public SettingsExistException(String msg, Object[] parameters, Throwable cause) {
        // Thrown when a runtime fault's detail matches isSettingsExistException. The parameters
        // are the VM name, which may be null, and the host name.
        super(msg, parameters, cause);
    }

    /**
     * Constructor for application specific exception
     *
     * @param msg        The exception message
     * @param parameters message parameters for localisation
     */
    public SettingsExistException(String msg, Object[] parameters) {
        super(msg, parameters);
    }
}
