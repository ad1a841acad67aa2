package com.sun.vda.service.core;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * JUnit runs the listed classes in order as one suite.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({
    PoolTestImpl.class,
    DesktopTestImpl.class,
    UserDirectoryTestImpl.class,
    UserTestImpl.class,
    PoolClientTestImpl.class
})
public class SuiteCoreTest {
    // The test suite is entirely defined
    // by the @SuiteClasses annotations.
}
