/*
 * Carries a message code and parameters, which getMessage resolves through I18N only when the
 * message is read, plus an exit code. The code-based constructors keep the default ERROR exit
 * code. The exit-code constructor picks the message code from the exit code; Connection throws it
 * when the service reply is not SUCCESS.
 */
package com.sun.vda.client.model;

import com.sun.vda.client.ui.I18N;
import com.sun.vda.service.api.ClientExitCode;

/**
 * Should be thrown by the client model classes.
 */
public class ClientException extends Exception {

    public static final String DEFAULT_MESSAGE_CODE = "error_internal";

    private String mMessageCode;
    private Object[] mMessageParams;
    private ClientExitCode mExitCode = ClientExitCode.ERROR;


    /**
     * All the code-based constructors end up here, and the cause is attached only when it is
     * non-null.
     */
    public ClientException(String messageCode, Object[] messageParams, Throwable cause) {
        mMessageCode = messageCode;
        mMessageParams = messageParams;

        if (cause != null) {
            initCause(cause);
        }
    }

    public ClientException(ClientExitCode exitCode) {
        mExitCode = exitCode;

        // Reads the shared Context so the user name becomes the single message parameter; for a
        // null or empty name the parameters stay null.
        Context ctx = Context.getCurrent();
        String userName = ctx.getUserName();

        if ((userName != null) && (userName.length() > 0)) {
            mMessageParams = new String[1];
            mMessageParams[0] = userName;
        }

        switch (mExitCode) {
            case SERVICE_UNAVAILABLE:
                mMessageCode = "error_service_unreachable";
                break;
            case AUTHENTICATION_FAILED:
                mMessageCode = "error_login";
                break;
            case NO_DESKTOPS_ASSIGNED:
                mMessageCode =  "error_no_desktop";
                break;
            case PASSWORD_EXPIRED:
                mMessageCode = "pwdchange_expired";
                break;
            default:
                mMessageCode = "An internal error occured.";
        }
    }

    public ClientException(String messageCode, Object[] messageParams) {
        this(messageCode, messageParams, null);
    }

    public ClientException(String messageCode, Throwable cause) {
        this(messageCode, null, cause);
    }

    public ClientException(String messageCode) {
        this(messageCode, null, null);
    }

    public ClientException() {
        this(DEFAULT_MESSAGE_CODE, null, null);
    }

    public ClientExitCode getExitCode() {
        return mExitCode;
    }

    public String getMessageCode() {
        return mMessageCode;
    }

    public Object[] getMessageParams() {
        return mMessageParams;
    }

    @Override
    public String getMessage() {
        return I18N.get(mMessageCode, mMessageParams);
    }
}
