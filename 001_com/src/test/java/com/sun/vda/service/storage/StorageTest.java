/*
 * Pins the size strings parseZfsNumber accepts. A number with a K, M, G or T suffix is scaled by
 * powers of 1024, a plain number is taken as is, and a dash gives 0; for example, 1.5G gives 1.5 ×
 * 1073741824 = 1610612736.
 */
package com.sun.vda.service.storage;

import org.junit.Assert;
import org.junit.Test;

/**
 * Unit test for the size parsing of {@link Storage}.
 */
public class StorageTest {

    @Test
    public void parseZfsNumberReadsTheFormsZfsPrints() {
        Assert.assertEquals(1610612736L, Storage.parseZfsNumber("1.5G"));
        Assert.assertEquals(512L * 1024 * 1024, Storage.parseZfsNumber("512M"));
        Assert.assertEquals(100L * 1024, Storage.parseZfsNumber("100K"));
        Assert.assertEquals(20L * 1024 * 1024 * 1024 * 1024, Storage.parseZfsNumber("20T"));
        Assert.assertEquals(123456789L, Storage.parseZfsNumber("123456789"));
        Assert.assertEquals(0L, Storage.parseZfsNumber("-"));
    }
}
