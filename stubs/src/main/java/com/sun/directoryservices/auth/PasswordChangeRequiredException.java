/*
 * Stand-in for the directory client library (com.sun.directoryservices), which no package
 * registry serves: the error of a login whose password has expired or must be changed.
 */
package com.sun.directoryservices.auth;

import com.sun.directoryservices.service.DirectoryResponse;

/**
 * The directory reports that the user's password has expired or must be changed first.
 */
public class PasswordChangeRequiredException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    public PasswordChangeRequiredException(String message, DirectoryResponse response) {
        super(message, response);
    }
}
