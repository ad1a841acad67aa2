package com.sun.vda.service.api;

/**
 * Exceptions that occur when connecting to a virtualization host.
 */
public class ConnectionException extends ServiceException {

    /**
     * Only keyed forms are offered: an error key plus arguments. There is no plain-message or
     * cause-only constructor.
     */
    public ConnectionException(String errorKey, Object[] args, Throwable throwable) {
        super(errorKey, args, throwable);
    }

    public ConnectionException(String errorKey, Object[] args) {
        super(errorKey, args);
    }
}
