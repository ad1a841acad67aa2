/*
 * Stand-in for the directory client library (com.sun.directoryservices), which no package
 * registry serves: the error for an entry that does not exist.
 */
package com.sun.directoryservices.service;

/**
 * The named entry, or the base of a search, does not exist in the directory.
 */
public class NameNotFoundException extends DirectoryServiceException {

    private static final long serialVersionUID = 1L;

    public NameNotFoundException(String message, DirectoryResponse response) {
        super(message, response);
    }
}
