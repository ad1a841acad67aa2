/*
 * Checks that PoolClient.sortPools moves permanent pools to the front and keeps the others in
 * their input order, using pools built in memory that are never committed.
 */
package com.sun.vda.service.core;

import java.util.Arrays;
import java.util.Iterator;

import org.junit.Assert;
import org.junit.Test;

/**
 * Unit test for the pool order of {@link PoolClient}; needs no database.
 */
public class PoolClientTest {

    /**
     * Permanent pools come first, the others keep their order behind them.
     */
    @Test
    public void sortPoolsPutsPermanentPoolsFirst() {
        Pool temporary1 = new Pool("temporary1", null);
        temporary1.setAssignmentType("temporary");
        Pool permanent = new Pool("permanent", null);
        permanent.setAssignmentType("permanent");
        Pool temporary2 = new Pool("temporary2", null);
        temporary2.setAssignmentType("temporary");

        // Input order is temporary1, permanent, temporary2; a sort that did not keep equal pools
        // in order could put temporary2 before temporary1.
        Iterator<Pool> sorted = PoolClient.sortPools(
            Arrays.asList(temporary1, permanent, temporary2)).iterator();

        // assertSame checks identity, so the same Pool objects must come back, not copies.
        Assert.assertSame(permanent, sorted.next());
        Assert.assertSame(temporary1, sorted.next());
        Assert.assertSame(temporary2, sorted.next());
    }
}
