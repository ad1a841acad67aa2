/*
 * A ServiceException subtype with no fields or logic of its own; each of its five constructors
 * passes its arguments unchanged to the matching ServiceException constructor.
 */
package com.sun.vda.service.api;

public class AutomaticShutdownException extends ServiceException {

    public AutomaticShutdownException(String format, Object[] args,
            Throwable cause) {
        super(format, args, cause);
    }

    public AutomaticShutdownException(String format, Object[] args) {
        super(format, args);
    }

    public AutomaticShutdownException(String msg) {
        super(msg);
    }

    public AutomaticShutdownException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public AutomaticShutdownException(Throwable cause) {
        super(cause);
    }
}
