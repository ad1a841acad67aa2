/*
 * Stand-in for the directory client library (com.sun.directoryservices), which no package
 * registry serves: the error of a failed user login.
 */
package com.sun.directoryservices.auth;

import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;

/**
 * The user was not found, was ambiguous, or the directory refused the password.
 */
public class AuthenticationException extends DirectoryServiceException {

    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message, DirectoryResponse response) {
        super(message, response);
    }
}
