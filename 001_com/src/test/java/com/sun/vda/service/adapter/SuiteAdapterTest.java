package com.sun.vda.service.adapter;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Test suite for adapter test classes.
 *
 */
@RunWith(value = Suite.class)

@Suite.SuiteClasses(value = { PoolMgrAdapterTestImpl.class
		, VCDesktopProviderAdapterTestImpl.class
		, PoolAdapterTestImpl.class 
		, UserDirMgrAdapterTestImpl.class
		, UserDirAdapterTestImpl.class
		, PoolDesktopClientAdapterTestImpl.class
		, DesktopAdapterTestImpl.class
		, VBDesktopProviderAdapterTestImpl.class
		, GlobalPropertyAdapterTestImpl.class
	})
public class SuiteAdapterTest {
}
