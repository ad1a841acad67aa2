/*
 * Unit tests for RandomSequence. One test checks that no value reaches the sequence length.
 * Another compares two independent shuffles and requires that fewer than a quarter of positions
 * match, or a fifth for 1000 elements. The last checks that a zero-length sequence yields an empty
 * array. The comparison test is statistical, so it can fail on rare random draws.
 */
package com.sun.vda.service.util;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class RandomSequenceTest {
    
    @BeforeClass
    public static void setUpClass() throws Exception {
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
    }

    @Test
    public void randomSequenceMaxElementLessThan() {
        int[] rand = new RandomSequence(20).getArray();
        int max = 0;
        for (int value : rand) {
            if (value > max) {
                max = value;
            }
        }
        Assert.assertTrue(max < 20);
    }

    /**
     * Counts indices where both arrays hold the same value; arrays of different length fail the
     * test immediately.
     */
    private int numberOfEqualPositions(int[] first, int[] second) {
        Assert.assertEquals(first.length, second.length);
                
        int result = 0;
        for (int i = 0; i < first.length; i++) {
            if (first[i] == second[i]) {
                result++;
            }
        }
        return result;
    }

    @Test
    public void randomSequenceIsReasonableRandomized() {
        Assert.assertTrue(numberOfEqualPositions(new RandomSequence(20).getArray(),
                           new RandomSequence(20).getArray()) < (20.0 * 0.25));

        Assert.assertTrue(numberOfEqualPositions(new RandomSequence(50).getArray(),
                           new RandomSequence(50).getArray()) < (50.0 * 0.25));

        Assert.assertTrue(numberOfEqualPositions(new RandomSequence(100).getArray(),
                           new RandomSequence(100).getArray()) < (100.0 * 0.25));

        Assert.assertTrue(numberOfEqualPositions(new RandomSequence(1000).getArray(),
                           new RandomSequence(1000).getArray()) < (1000.0 * 0.20));

    }

    @Test
    public void generateEmptyRandomSequence() {
        // Runs both loops in init with zero iterations.
        Assert.assertTrue(new RandomSequence(0).getArray().length == 0);
    }
}
