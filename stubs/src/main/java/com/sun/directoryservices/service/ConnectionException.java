/*
 * Stand-in for the directory client library (com.sun.directoryservices), which no package
 * registry serves: the error of a failed connection to the directory servers.
 */
package com.sun.directoryservices.service;

/**
 * No directory server could be reached (or, when all hosts are checked, one of them could not).
 * The response holds the outcome per host under "response.CONNCHECK".
 */
public class ConnectionException extends DirectoryServiceException {

    private static final long serialVersionUID = 1L;

    public ConnectionException(String message, DirectoryResponse response) {
        super(message, response);
    }
}
