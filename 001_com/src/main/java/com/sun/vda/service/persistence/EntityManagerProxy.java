package com.sun.vda.service.persistence;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.Query;

/** An entity manager proxy. Every operation done through an entity 
 * manager proxy just delegates every operation into a wrapped instance and
 * adds translation to all exceptions thrown by that proxy.
 *
 */

class EntityManagerProxy implements EntityManager {
    
    private EntityManager mEm;
    
    /** Class constructor.
     *
     *  @param pEm Entity manager to be wrapped. Shall not be null. 
     */

    EntityManagerProxy( EntityManager pEm) {
        // The assert runs only when assertions are enabled. Otherwise a null is accepted and fails
        // with NullPointerException on first use.
        assert pEm != null : "Invalid parameter";
        mEm = pEm;
    }
    
    /** Extracts the wrapped manager instance
     *
     *  @return wrapped manager instance
     */

    EntityManager getWrappedInstance() {
        // Calls made on the returned instance bypass exception translation.
        return mEm;
    }
    
    /** Persists an object
     *
     *  @param pObject Instance to persist
     */
    
    public void persist( Object pObject) {
        try {
            mEm.persist( pObject);
        } catch ( RuntimeException re) {
            // translateException always throws, so control never falls through the catch; the
            // method exits with the translated exception. NoResultException, and runtime
            // exceptions that are not persistence exceptions, come out unchanged.
            DBExceptionHandler.translateException( re);            
        }
    }

    /** Merges an object
     *
     *  @param pEntity Instance to merge
     */
    
    public <T> T merge( T pEntity) {
        // The null start value is returned only if the call succeeds and returns null.
        // translateException always throws, so a failure never returns it. The same holds for
        // every default value below.
        Object res = null;
        
        try {
            res = mEm.merge( pEntity);
        } catch ( RuntimeException re) {
            DBExceptionHandler.translateException( re);            
        }

        // The cast is unchecked, so no runtime type check happens here.
        return (T) res;
    }

    /** Removes an object
     *
     *  @param pObject Instance to remove
     */
    
    public void remove( Object pObject) {
        try {
            mEm.remove( pObject);
        } catch ( RuntimeException re) {
            DBExceptionHandler.translateException( re);            
        }
    }
    
    /** Finds an object
     *
     *  @param pObjectClass Instance class of the entities that this method will look for
     *  @param pId Object identifier
     *
     *  @return Object instance. Null if no object has been found
     */
    
    public <T> T find( Class<T> pObjectClass, Object pId) {
        Object object = null;
        
        try {
            object = mEm.find( pObjectClass, pId);
        } catch ( RuntimeException re) {
            DBExceptionHandler.translateException( re);            
        }

        // When no entity matches, the null result passes through unchanged.
        return (T) object;
    }

    
    /**
     * Gets an instance, whose state may be lazily fetched. 
     * If the requested instance does not exist in the database, 
     * the EntityNotFoundException is thrown when the instance state 
     * is first accessed. (The persistence provider runtime is permitted 
     * to throw the EntityNotFoundException when getReference is called.) 
     * The application should not expect that the instance state will be 
     * available upon detachment, unless it was accessed while the 
     * entity manager was still open.
     * 
     * @param pObjectClass Instance class of the entities that this method will look for
     * @param pId Primary key
     *
     * @return Object instance
     */

    public <T> T getReference( Class<T> pObjectClass, Object pId) {
        Object object = null;
        
        try {
            object = mEm.getReference( pObjectClass, pId);
        } catch ( RuntimeException re) {
            DBExceptionHandler.translateException( re);            
        }

        return (T) object;
    }

   
    /** Synchronizes the persistence context to the database
     */
    
    public void flush() {
        try {
            mEm.flush();
        } catch ( RuntimeException re) {
            DBExceptionHandler.translateException( re);            
        }
    }
    
    /** Sets the flush mode 
     *
     *  @param pFlushMode Flush mode
     */
    
    public void setFlushMode( FlushModeType pFlushMode) {
        try {
            mEm.setFlushMode( pFlushMode);
        } catch ( RuntimeException re) {
            DBExceptionHandler.translateException( re);            
        }
    }
    
    
    /** Gets the flush mode 
     *
     *  @return flush mode
     */
    
    public FlushModeType getFlushMode() {
        // AUTO is a placeholder; the result always comes from the wrapped manager, because any
        // failure throws.
        FlushModeType res = FlushModeType.AUTO;
        
        try {
            res = mEm.getFlushMode();
        } catch ( RuntimeException re) {
            DBExceptionHandler.translateException( re);            
        }

        return res;
    }

    
    /**
     * Obtains the specified lock level upon the instance.
     *     
     * @param entity Instance to lock
     * @param lockMode Lock mode
     */
    
    public void lock( Object entity,
                      LockModeType lockMode) {
        try {
            mEm.lock( entity, lockMode);
        } catch ( RuntimeException re) {
            DBExceptionHandler.translateException( re);            
        }
    }

    
    /** Refreshes the in-memory representation of an instance
     *
     *  @param pInstance Instance to refresh     
     */
    
    public void refresh( Object pInstance) {
        try {
            mEm.refresh( pInstance);
        } catch ( RuntimeException re) {
            DBExceptionHandler.translateException( re);            
        }
    }
    
    /** Clears the persistence context
     */
    
    public void clear() {
        try {
            mEm.clear();
        } catch ( RuntimeException re) {
            DBExceptionHandler.translateException( re);            
        }
    }
    
    /** Checks if an object instance is handled by the em
     *
     *  @param pObject Instance to check
     *
     *  @return true if the instance is managed
     */
    
    public boolean contains( Object pObject) {
        boolean res = false;
        try {
            res = mEm.contains( pObject) ;
        } catch ( RuntimeException re) {
            DBExceptionHandler.translateException( re);            
        }

        return res;
    }
    
    /** Creates a query
     *
     *  @param pSql query sentence
     *
     *  @return Query instance
     */
    
    public Query createQuery( String pSql) {
        QueryProxy res = null;
        
        try {
            // Queries are returned wrapped in QueryProxy, never as the raw query from the wrapped
            // manager. The same applies to every query factory below.
            res = new QueryProxy( mEm.createQuery( pSql));
        } catch ( RuntimeException re) {
            DBExceptionHandler.translateException( re);            
        }

        return res;
    }
    
    /** Creates a named query
     *
     *  @param pName Name of the query
     *
     *  @return Query instance
     */
    
    public Query createNamedQuery( String pName) {
        QueryProxy res = null;
        
        try {
            res = new QueryProxy( mEm.createNamedQuery( pName));
        } catch ( RuntimeException re) {
            DBExceptionHandler.translateException( re);            
        }

        return res;
    }

    /** Creates a native query
     *
     *  @param pSqlString SQL query
     *
     *  @return Query instance
     */
    
    @SuppressWarnings("unchecked")
    public Query createNativeQuery( String pSqlString) {
        QueryProxy res = null;
        
        try {
            res = new QueryProxy( mEm.createNativeQuery( pSqlString));
        } catch ( RuntimeException re) {
            DBExceptionHandler.translateException( re);            
        }

        return res;
    }

    /** Creates a native query
     *
     *  @param pSqlString SQL query
     *  @param pClass class of the resulting instances
     *
     *  @return Query instance
     */
    
    public Query createNativeQuery( String pSqlString, Class pClass) {
        QueryProxy res = null;
        
        try {
            res = new QueryProxy( mEm.createNativeQuery( pSqlString, pClass));
        } catch ( RuntimeException re) {
            DBExceptionHandler.translateException( re);            
        }

        return res;
    }
    
    /** Creates a native query
     *
     *  @param pSqlString SQL query
     *  @param pResultSetMapping name of the result set mapping
     *
     *  @return Query instance
     */
    
    public Query createNativeQuery( String pSqlString, String pResultSetMapping)  {
        QueryProxy res = null;
        
        try {
            res = new QueryProxy( mEm.createNativeQuery( pSqlString, pResultSetMapping));
        } catch ( RuntimeException re) {
            DBExceptionHandler.translateException( re);            
        }

        return res;
    }

    /** This method causes the EntityManager to be a participant in the current
     *  transaction.
     */
    
    public void joinTransaction() {
        try {
            mEm.joinTransaction();
        } catch ( RuntimeException re) {
            DBExceptionHandler.translateException( re);            
        }

    }

    /** Returns the underlying provider object for the EntityManager, if
     *  available. The result of this method is implementation-specific.
     *
     *  @return provider object
     */
    
    public Object getDelegate() {
        Object res = null;
        
        try {
            // Returns the provider's raw object; calls made on it are not translated.
            res = mEm.getDelegate();
        } catch ( RuntimeException re) {
            DBExceptionHandler.translateException( re);            
        }

        return res;
    }
    
    /** This method closes the entity manager
     *
     */
    
    public void close() {
        try {
            // A failure on close is translated like any other, so the caller sees a persistence
            // exception instead of the provider's own.
            mEm.close();
        } catch ( RuntimeException re) {
            DBExceptionHandler.translateException( re);            
        }
        
    }
    
    /** Checks if the entity manager is open
     *
     *  @return true if the entity manager is open
     */
    
    public boolean isOpen() {
        boolean res = false;
        
        try {
            res = mEm.isOpen();
        } catch ( RuntimeException re) {
            DBExceptionHandler.translateException( re);            
        }

        return res;
    }

    /** Gets the manager entity transaction
     *
     *  @return transaction
     */
    
    public EntityTransaction getTransaction() {
        EntityTransactionProxy res = null;
        
        try {
            // Each call builds a new EntityTransactionProxy around the current transaction, so two
            // calls return distinct objects even for the same transaction.
            res =  new EntityTransactionProxy( mEm.getTransaction());
        } catch ( RuntimeException re) {
            DBExceptionHandler.translateException( re);            
        }

        return res;
    }
}
