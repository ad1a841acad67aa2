package com.sun.vda.service.persistence;

/**
 * An Exceptions that shall be thrown when an error occurs during a
 * persistence operation
 *
 */
public class PersistenceException extends RuntimeException {
    
    /**
     * Stays null unless a constructor that takes arguments is used, so getArguments can return
     * null.
     */
    private String[] mArgs = null;

    private static final String DEFAULT_MESSAGE_CODE = "error_internal";
    /**
     * Class constructor. The message id will be "error_internal"
     * @param t cause
     */
    public PersistenceException( Throwable t) {
        // The message is a message id, not display text. initCause may be called only once, so any
        // later initCause on this exception throws IllegalStateException.
        super(DEFAULT_MESSAGE_CODE);
        initCause(t);
    }
    
    /**
     * Class constructor. The message id will be "error_internal"
     *
     *  @param arguments Message replacement args
     *  @param t cause
     */
    public PersistenceException(Throwable t, String[] arguments) {
        super( DEFAULT_MESSAGE_CODE);
        mArgs = arguments;
        initCause(t);
    }

    /**
     * Class constructor
     *
     *  @param pMessage message id
     */
    public PersistenceException( String pMessage) {
        super( pMessage);
    }
    
    /**
     * Class constructor
     *
     *  @param pMessage message id
     *  @param pArgs Message replacement args
     */
    public PersistenceException(String pMessage, String[] pArgs) {
        super( pMessage);
        mArgs = pArgs;
    }

    public String[] getArguments() { return mArgs; }
}
