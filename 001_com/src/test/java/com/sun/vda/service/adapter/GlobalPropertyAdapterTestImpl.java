/*
 * Tests GlobalPropertyAdapter end to end against the persistence layer. A
 * PersistenceTestPreparation is created and PersistenceManager initialized in the constructor, and
 * the database is prepared before each test. Each test writes a property through setProperties and
 * reads it back through the list form of getProperties.
 */
package com.sun.vda.service.adapter;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceTestPreparation;

import java.util.Hashtable;
import java.util.LinkedList;

import junit.framework.Assert;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GlobalPropertyAdapterTestImpl
{
    private PersistenceTestPreparation mTestPrep;

    /**
     * JUnit 4 creates a new instance for every test method, so this constructor runs, and
     * PersistenceManager.initialize is called, once per test.
     */
    public GlobalPropertyAdapterTestImpl() throws Exception
    {
        mTestPrep = new PersistenceTestPreparation();
        PersistenceManager.initialize();
    }

    @BeforeClass
    public static void setUpClass() throws Exception
    {
    }

    @AfterClass
    public static void tearDownClass() throws Exception
    {
    }

    @Before
    public void setUp()
    {
        mTestPrep.prepareDatabase();
    }

    @After
    public void tearDown()
    {
    }

    @Test
    public void test_GlobalPropertyAdapter_setGetProperties()
            throws ServiceException{
        GlobalPropertyAdapter inUnderTest = new GlobalPropertyAdapter();
        Hashtable<String, String> inSet = new Hashtable<String, String>();
        // "ServiceCloneInterval" does not start with "ldap", so these writes never trigger the
        // user directory connection reset in setProperties.
        inSet.put("ServiceCloneInterval", "10");

        inUnderTest.setProperties(inSet);

        LinkedList<String> inList = new LinkedList<String>();
        inList.add("ServiceCloneInterval");
        Assert.assertEquals(inUnderTest.getProperties(inList).get("ServiceCloneInterval"), "10");
    }

    @Test
    public void test_GlobalPropertyAdapter_propertyAlreadyExists()
            throws ServiceException{
        GlobalPropertyAdapter inUnderTest = new GlobalPropertyAdapter();
        Hashtable<String, String> inSet = new Hashtable<String, String>();
        inSet.put("ServiceCloneInterval", "10");
        
        inUnderTest.setProperties(inSet);

        inSet = new Hashtable<String, String>();
        inSet.put("ServiceCloneInterval", "20");

        // The second write finds the property already stored, so its key is kept and only the
        // value changes from "10" to "20".
        inUnderTest.setProperties(inSet);

        LinkedList<String> inList = new LinkedList<String>();
        inList.add("ServiceCloneInterval");
        Assert.assertEquals(inUnderTest.getProperties(inList).get("ServiceCloneInterval"), "20");
    }

    @Test
    public void test_GlobalPropertyAdapter_propertySetToNull()
            throws ServiceException{
        GlobalPropertyAdapter inUnderTest = new GlobalPropertyAdapter();
        Hashtable<String, String> inSet = new Hashtable<String, String>();
        inSet.put("ServiceCloneInterval", "10");
        
        inUnderTest.setProperties(inSet);

        inSet = new Hashtable<String, String>();
        inSet.put("ServiceCloneInterval", "");

        inUnderTest.setProperties(inSet);

        LinkedList<String> inList = new LinkedList<String>();
        inList.add("ServiceCloneInterval");
        // getProperties also returns "" when no value is stored at all. This assertion therefore
        // holds whether the empty string was persisted or the value came back as null.
        Assert.assertEquals(inUnderTest.getProperties(inList).get("ServiceCloneInterval"), "");
    }


}
