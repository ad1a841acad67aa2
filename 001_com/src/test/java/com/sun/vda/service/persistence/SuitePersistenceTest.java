/*
 * Groups the persistence test classes into one JUnit 4 suite so they run together under the Suite
 * runner.
 */
package com.sun.vda.service.persistence;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Classes run in the listed order; PersistenceImplTestImpl is listed twice, so the runner includes
 * it twice.
 */
@RunWith(org.junit.runners.Suite.class)
@Suite.SuiteClasses({PersistenceImplTestImpl.class, PersistenceManagerTestImpl.class, PersistentFilterTestImpl.class, PersistentGroupTestImpl.class, PersistentGlobalPropertyTestImpl.class, PersistentHVDesktopTestImpl.class, PersistentPoolClientTestImpl.class, PersistentResourceFilterTestImpl.class, PersistentStorageTestImpl.class, PersistentVBDesktopProviderTestImpl.class, PersistentVBHostTestImpl.class, PersistentVCDesktopProviderTestImpl.class, PersistentPoolTestImpl.class, PersistentDesktopTestImpl.class, PersistenceImplTestImpl.class, PersistentUserDirectoryTestImpl.class, PersistentUserTestImpl.class, PersistentTSDesktopProviderTestImpl.class, PersistentTSHostTestImpl.class, PersistentTokenTestImpl.class, PersistentVlanPropertyTestImpl.class, PersistentStorageVolumeTestImpl.class, PersistentStorageInitiatorTestImpl.class})
public class SuitePersistenceTest {

}
