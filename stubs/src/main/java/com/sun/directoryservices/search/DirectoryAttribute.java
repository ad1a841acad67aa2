/*
 * Stand-in for the directory client library (com.sun.directoryservices), which no package
 * registry serves: one attribute of a looked-up entry.
 */
package com.sun.directoryservices.search;

import javax.naming.directory.BasicAttribute;

/**
 * An attribute of an entry read by DirectoryService.lookup.
 */
public class DirectoryAttribute extends BasicAttribute {

    private static final long serialVersionUID = 1L;

    public DirectoryAttribute(String id) {
        super(id);
    }
}
