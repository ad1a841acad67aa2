/*
 * Smoke tests that only call both DatabaseStatusAdapter methods with no assertions, so each test
 * passes when the vda-db-status command runs at its fixed path and parses without an exception.
 */
package com.sun.vda.service.adapter;

import com.sun.vda.service.api.ServiceException;

import java.util.Hashtable;
import java.util.LinkedList;

import org.junit.Test;

public class DatabaseStatusAdapterTestImpl {

    public DatabaseStatusAdapterTestImpl() {
    }

    @Test
    public void test_ServiceStatusAdapter_getConfigurationInfo() throws ServiceException {
        DatabaseStatusAdapter dbsa = new DatabaseStatusAdapter();
        Hashtable<String, String> config = dbsa.getConfigurationInfo();
    }

    @Test
    public void test_ServiceStatusAdapter_getStatus() throws ServiceException {
        DatabaseStatusAdapter dbsa = new DatabaseStatusAdapter();
        LinkedList<Hashtable<String, String>> status = dbsa.getStatus();
    }
}
