package com.sun.vda.service.persistence;

import javax.persistence.EntityTransaction;

/** A proxy for EntityTransaction instances. Every operation done through an
 *  entity transaction proxy just delegates the operation into a wrapped
 *  instance and adds translation of all exceptions thrown by that proxy.
 *
 */

class EntityTransactionProxy implements EntityTransaction {
    
    private EntityTransaction mTransaction;

    /** Class constructor
     *
     *  @param pTransaction Entity transaction to be wrapped. Shall not be null.
     */

    EntityTransactionProxy( EntityTransaction pTransaction) {
        // This is checked only when assertions are enabled. Otherwise a null fails with
        // NullPointerException on the first call.
        assert pTransaction != null : "Invalid parameter";
        mTransaction = pTransaction;
    }
    
    /** Begins an entity transaction.
     */
    public void begin() {
        try {
            mTransaction.begin();
        } catch ( RuntimeException re) {
            // translateException always throws, so a failed call never returns normally. The cause
            // chain decides whether the caller gets a retryable, an optimistic-lock or a generic
            // persistence exception.
            DBExceptionHandler.translateException( re);
        }
    }
    
    /** Commits the current resource transaction, writing any unflushed changes
     *  to the database.
     */
    public void commit() {
        try {
            mTransaction.commit();
        } catch ( RuntimeException re) {
            DBExceptionHandler.translateException( re);
        }
    }
    
    /** Rolls back the current resource transaction.
     */
    public void rollback() {
        try {
            mTransaction.rollback();
        } catch ( RuntimeException re) {
            DBExceptionHandler.translateException( re);
        }
    }
    
    /** Marks the current resource transaction so that the only possible
     *  outcome of the transaction is for the transaction to be rolled back.
     */
    
    public void setRollbackOnly() {
        try {
            mTransaction.setRollbackOnly();
        } catch ( RuntimeException re) {
            DBExceptionHandler.translateException( re);
        }
    }
    
    /** Checks if marking the current resource transaction for rollback has been set.
     *
     *  @return Boolean indicating whether the transaction has been marked for
     *  rollback
     */
    
    public boolean getRollbackOnly() {
        // false is never returned after a failure, because the catch always ends in a throw.
        boolean res = false;
        
        try {
            res = mTransaction.getRollbackOnly();
        } catch ( RuntimeException re) {
            DBExceptionHandler.translateException( re);
        }

        return res;
    }
    
    /** Checks if a resource transaction is in place.
     *
     *  @return boolean indicating whether a transaction is active on this
     *  entity transaction
     */
    public boolean isActive() {
        boolean res = false;
        
        try {
            res = mTransaction.isActive();
        } catch ( RuntimeException re) {
            DBExceptionHandler.translateException( re);
        }

        return res;
    }
}
