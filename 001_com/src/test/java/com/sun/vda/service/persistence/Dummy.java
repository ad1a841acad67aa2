package com.sun.vda.service.persistence;

/**
 * Dummy class.
 *
 */

class Dummy {

    /**
     * The annotation keeps the compiler from warning that this field is never read.
     */
    @SuppressWarnings("unused")
    private int dummy;
    
    /**
     * Class constructor 
     */
    public Dummy() {
        // Do nothing -- Dummy constructor
    }
}
