/*
 * Stand-in for the directory client library (com.sun.directoryservices), which no package
 * registry serves: the error of a directory operation, with the response that describes it.
 */
package com.sun.directoryservices.service;

import javax.naming.NamingException;

/**
 * A failed directory operation. The response carries the result code; the JNDI exception that
 * caused it, if any, is the root cause.
 */
public class DirectoryServiceException extends NamingException {

    private static final long serialVersionUID = 1L;

    private DirectoryResponse mDirectoryResponse;

    public DirectoryServiceException(String message, DirectoryResponse response) {
        super(message);
        mDirectoryResponse = response;
    }

    public DirectoryResponse getDirectoryResponse() {
        return mDirectoryResponse;
    }
}
