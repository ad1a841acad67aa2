package com.sun.vda.service.vmware;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Test suite for the VMware desktop provider.
 *
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ 
		// Only the desktop provider tests run in this suite.
		VCDesktopProviderTestImpl.class
	})
public class SuiteVMwareTest {
	
}
