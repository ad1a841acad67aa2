/*
 * Tests creating, destroying and updating groups, which are identified only by a distinguished
 * name. The database is prepared once for the whole class, before PersistenceManager is
 * initialized, and the per-test hooks do nothing. All three tests therefore share one database
 * state, and each uses its own distinguished name, group_dn_1 to group_dn_3.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import junit.framework.Assert;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PersistentGroupTestImpl {

	public PersistentGroupTestImpl() {
	}

	@BeforeClass
	public static void setUpClass() throws Exception {
		// Runs once for the class and before initialize, unlike the global property tests, which
		// prepare the database before every test.
		new PersistenceTestPreparation().prepareDatabase();
		PersistenceManager.initialize();
	}

	@AfterClass
	public static void tearDownClass() throws Exception {
		PersistenceManager.closeEntityManagerFactory();
	}

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	/**
	 * Test the creation of a group.
	 * 
	 * @throws PersistenceOLException
	 * @throws ServiceException
	 */
	@Test
	public void test_PersistentGroup_Create() throws PersistenceOLException,
			ServiceException {

		PersistentGroup mLocalPersObj = new PersistentGroup();
		// The distinguished name is the only field set; getGroupByDN looks groups up by this
		// value.
		mLocalPersObj.setDistinguishedName("group_dn_1");

		PersistentGroup mPersistentObject = (PersistentGroup) mLocalPersObj
				.commit();

		Assert.assertNotNull(mPersistentObject.getId());
	}

	/**
	 * Verifies that the group is destroyed.
	 * 
	 * @throws PersistenceOLException
	 * @throws ServiceException
	 */
	@Test
	public void test_PersistentGroup_Destroy() throws PersistenceOLException,
			ServiceException {

		PersistentGroup mLocalPersObj = new PersistentGroup();
		mLocalPersObj.setDistinguishedName("group_dn_2");

		PersistentGroup mPersistentObject = (PersistentGroup) mLocalPersObj
				.commit();
		String lPersistentObjId = mPersistentObject.getId();

		Assert.assertNotNull(lPersistentObjId);

		// destroy the group
		PersistentGroup mLocalPersObjDb = (PersistentGroup) PersistenceManager
				.getPersistentObject(PersistentGroup.class, lPersistentObjId);
		// The group is loaded with PersistenceManager.getPersistentObject directly, the same call
		// that PersistentGroup.getFromDB wraps.
		mLocalPersObjDb.destroy();

		mPersistentObject = (PersistentGroup) PersistenceManager
				.getPersistentObject(PersistentGroup.class, lPersistentObjId);

		// A null lookup for the old id shows that destroy removed the group.
		Assert.assertNull(mPersistentObject);
	}

	/**
	 * Test updating a group.
	 * 
	 * @throws ServiceException
	 * @throws PersistenceOLException
	 */
	@Test
	public void test_PersistentGroup_Update() throws ServiceException,
			PersistenceOLException {

		PersistentGroup mLocalPersObj = new PersistentGroup();
		mLocalPersObj.setDistinguishedName("group_dn_3");

		PersistentGroup lPersistentObject = (PersistentGroup) mLocalPersObj
				.commit();
		String lPersistentObjectId = lPersistentObject.getId();

		Assert.assertNotNull(lPersistentObjectId);

		// change the name of the group
		PersistentGroup mPrefDb = (PersistentGroup) PersistentGroup.getFromDB(lPersistentObjectId);
		mPrefDb.setDistinguishedName("updated_group3");
		// The result of commit is discarded here, and update() is then called on mPrefDb itself to
		// read back the new name.
		mPrefDb.commit();

		Assert.assertEquals(
				"updated_group3",
				((PersistentGroup) mPrefDb.update()).getDistinguishedName());

	}
}
