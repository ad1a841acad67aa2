/*
 * Produces a shuffled permutation of 0..count-1 using one reused array. Each getArray call
 * rebuilds the identity sequence and reshuffles it in place, then returns the same array object.
 * An array obtained earlier therefore changes on the next call.
 */
package com.sun.vda.service.util;

import java.util.Random;

/**
 * This class creates random sequence of integers to be used in other 
 * classes to randomise things. This isn't intended to be very efficient
 * or used for any cryptographic purpose.
 * 
 */

public class RandomSequence {
    private Random  mRandGen = new Random();
    private int[]   mRandInts = null;
    
    /**
     * Constructs the randomizer to handle a sequence of integers of length
     * count.
     * 
     * @param count the length of the random sequence
     */
    public RandomSequence(int count) {
        // A negative count throws NegativeArraySizeException here, while zero gives an empty
        // sequence.
        mRandInts = new int[count];
    }
    
    /**
     * Returns the random sequence array.
     * 
     * @return the array
     */
    public int[] getArray() {
        init();
        return mRandInts;
    }

    /**
     * Swaps elements in the random sequence array.
     * 
     * @param i location 1
     * @param j location 2
     */
    private void swapArrayElements(int i, int j) {
        assert (i <= j && i >= 0 && j < mRandInts.length) : "Index out of bounds.";
        int temp = mRandInts[i];
        mRandInts[i] = mRandInts[j];
        mRandInts[j] = temp;
    }
    
    /**
     * Generates a random integer between min and max.
     * 
     * @param min the minimum possible value of the random int
     * @param max  the maximum possible value of the random int
     * @return randomly generated value
     */
    private int randInt(int min, int max) {
        assert (min <= max) : "Precondition violated";
        // The raw draw lies in 0..length-1 and is reduced modulo the range size. For example, with
        // length 5, min 3 and max 4 the range size is 2, so a draw of 3 gives 3 + 1 = 4. The range
        // size never exceeds length, because min is at least 0 and max at most length-1.
        int randNum = min + mRandGen.nextInt(mRandInts.length) % (max - min + 1);
        assert(randNum >= min && randNum <= max) : "Post condition violated";
        return randNum;
    }
    
    /**
     * Initialises the array to contain all numbers between 0 and 
     * length-1, that is placed in a random order.
     */
    private void init() {
        int length = mRandInts.length;
        for (int i = 0; i < length; i ++) {
            mRandInts[i] = i;
        }
        // Position i swaps with a random position from i to the end, so each position is final
        // once passed. The last step always swaps an element with itself.
        for (int i = 0; i < length; i ++) {
            int j = randInt(i, length - 1);
            swapArrayElements(i, j);
        }
    }
}
