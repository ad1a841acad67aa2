/*
 * Tests creating, destroying, updating and looking up by key the global properties stored in the
 * database. The entity manager factory is opened once for the class and closed after all tests,
 * while the database is prepared again before every test. Each test builds an unsaved property
 * with a key and value, commits it, and checks the object that commit returns rather than the
 * local one.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import junit.framework.Assert;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PersistentGlobalPropertyTestImpl {

	public PersistentGlobalPropertyTestImpl() {
	}

	@BeforeClass
	public static void setUpClass() throws Exception {
		// Runs once before any test in this class; tearDownClass closes the factory it sets up.
		PersistenceManager.initialize();
	}

	@AfterClass
	public static void tearDownClass() throws Exception {
		PersistenceManager.closeEntityManagerFactory();
	}

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each test starts from a freshly prepared database rather than
		// from rows an earlier test committed.
		new PersistenceTestPreparation().prepareDatabase();
	}

	@After
	public void tearDown() {
	}

	/**
	 * Test the creation of a global property
	 * 
	 * @throws PersistenceOLException
	 * @throws ServiceException
	 */
	@Test
	public void test_PersistentGlobalProperty_Create()
			throws PersistenceOLException, ServiceException {

		PersistentGlobalProperty mLocalPersObj = new PersistentGlobalProperty();
		mLocalPersObj.setKey("default.poolsize");
		mLocalPersObj.setValue("10");
		PersistentGlobalProperty mPersistentObject = (PersistentGlobalProperty) mLocalPersObj
				.commit();

		// The id comes from the table generator declared on the id field of
		// PersistentGlobalProperty, so a non-null id here shows that commit assigned one.
		Assert.assertNotNull(mPersistentObject.getId());
	}

	/**
	 * Test the destruction of a global property
	 * 
	 * @throws PersistenceOLException
	 * @throws ServiceException
	 */
	@Test
	public void test_PersistentGlobalProperty_Destroy()
			throws PersistenceOLException, ServiceException {

		PersistentGlobalProperty mLocalPersObj = new PersistentGlobalProperty();
		mLocalPersObj.setKey("min.poolsize");
		mLocalPersObj.setValue("20");
		PersistentGlobalProperty mPersistentObject = (PersistentGlobalProperty) mLocalPersObj
				.commit();
		String lPersistentObjId = mPersistentObject.getId();

		Assert.assertNotNull(lPersistentObjId);

		// destroy the object
		PersistentGlobalProperty mLocalPersObjDb = PersistentGlobalProperty
				.getFromDB(lPersistentObjId);
		// The property is reloaded by id before it is destroyed, so destroy acts on the instance
		// read from the database.
		mLocalPersObjDb.destroy();

		PersistentGlobalProperty mPersistentObjectDb = PersistentGlobalProperty
				.getFromDB(lPersistentObjId);

		// getFromDB is documented to return null when no row has the id, so null here means the
		// destroy removed the row.
		Assert.assertNull(mPersistentObjectDb);
	}

	/**
	 * Test the update of a global property
	 * 
	 * @throws ServiceException
	 * @throws PersistenceOLException
	 */
	@Test
	public void test_PersistentGlobalProperty_Update() throws ServiceException,
			PersistenceOLException {

		PersistentGlobalProperty mLocalPersObj = new PersistentGlobalProperty();
		mLocalPersObj.setKey("max.poolsize");
		mLocalPersObj.setValue("20");

		PersistentGlobalProperty lPersistentObject = (PersistentGlobalProperty) mLocalPersObj
				.commit();
		String lPersistentObjectId = lPersistentObject.getId();

		Assert.assertNotNull(lPersistentObjectId);

		// change the value of the key
		PersistentGlobalProperty mPrefDb = PersistentGlobalProperty
				.getFromDB(lPersistentObjectId);
		// The new value is read back through the object that commit returns and then through
		// update(), not from mPrefDb itself.
		mPrefDb.setValue("30");
		Assert.assertEquals(
				"30",
				((PersistentGlobalProperty) ((PersistentGlobalProperty) mPrefDb
						.commit()).update()).getValue());

	}

	@Test
	public void test_PersistentGlobalProperty_GetPropertyByKey()
			throws ServiceException, PersistenceOLException {

		PersistentGlobalProperty mLocalPersObj = new PersistentGlobalProperty();
		mLocalPersObj.setKey("dummy.property");
		mLocalPersObj.setValue("20");

		PersistentGlobalProperty lPersistentObject = (PersistentGlobalProperty) mLocalPersObj
				.commit();
		// The key is taken from the committed object, so the lookup below uses exactly what was
		// stored.
		String lPersistentObjectKey = lPersistentObject.getKey();

		Assert.assertNotNull(lPersistentObjectKey);

		PersistentGlobalProperty mPrefDb = PersistentGlobalProperty
				.getPropertyByKey(lPersistentObjectKey);

		// getPropertyByKey catches NoResultException and returns null when no row matches the key,
		// so a non-null result shows that the committed key was found.
		Assert.assertNotNull(mPrefDb);
	}
}
