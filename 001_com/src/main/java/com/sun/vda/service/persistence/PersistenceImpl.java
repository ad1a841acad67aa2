package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import org.eclipse.persistence.jpa.JpaHelper;

/**
 * Represents a VDA object that supports persistence. 
 */
@MappedSuperclass
public abstract class PersistenceImpl 
                                implements Serializable, Persistable {
	
	/** Serialization ID. */
	private static final long serialVersionUID = 1L;
	
	/** Retrieves the unique identifier for a VDA object. */
	public abstract String getId();

    /**
     * Sequence table settings. The test preparation skips SEQUENCE_TABLE_NAME when it empties the
     * database, so the rows of this table survive between test runs.
     */
    protected final static int INITIAL_VALUE = 0;
    protected final static int ALLOCATION_SIZE = 10;
    protected final static String SEQUENCE_TABLE_NAME = "t_sequence";
    protected final static String SEQUENCE_KEY = "seq_name";
    protected final static String SEQUENCE_VALUE = "seq_count";

    @Transient
	private static final Logger mLogger = Logger.getLogger(PersistenceImpl.class.getName());
    
    /**
     * Objects merged in the same transaction as this one, before it, by commit and destroy. The
     * list is cleared when either call ends, on success or failure.
     */
    @Transient
	private Collection<PersistenceImpl> mDirtyObjectContext = new LinkedList<PersistenceImpl>();
    /**
     * Maps a key to {sql, message}. Entries are not cleared after a commit, so they run on every
     * later commit until they are removed.
     */
    @Transient
	private HashMap<String, String[]> mQueryMap = new HashMap<String, String[]>();
	
	/** VDA Object dirty flag. True if the object is dirty; false if not. */
    @Transient
    private boolean mDirtyFlag = false;
    
    /** 
     * Checks dirty flag. If false, the object has been refreshed. If true, 
     * this object is stale. 
     * 
     */
    void ensureNotDirty() {
        
        // Objects without an id have never been committed and are never reported as stale.
        if (this.getId() == null) {
            return;
        }
        if (mDirtyFlag) {
            throw new IllegalStateException("Accessing a stale object");
        }
    }
    
    /**
     * Sets the dirty flag to true.
     */
    void setDirty() {
        
        mDirtyFlag = true;
    }
    
    /**
     * Sets the dirty flag to false.
     */
    void clearDirty() {
        
        mDirtyFlag = false;
    }
    
    /**
     * Returns the dirty flag.
     */
    boolean isDirty() {
    	
        return mDirtyFlag;
    }
    
    private void enforceOptimisticLocking (EntityManager em) {
    	
        // em must be an EntityManagerProxy. Any other type throws ClassCastException here, outside
        // the try.
        EntityManager wrappedEM = ((EntityManagerProxy)em).getWrappedInstance();
        try {
	        // Forces the version field to be incremented even when no mapped field changed, so a
	        // concurrent writer of the same row fails optimistic locking.
	        JpaHelper.getEntityManager (wrappedEM).
	            getUnitOfWork().forceUpdateToVersionField (this, true);       
        } catch (RuntimeException ex) {
        	DBExceptionHandler.translateException(ex);
        }
    }
    
    private void executeAdditionalQueries (EntityManager em) {

    	// HashMap order is unspecified, so no query may depend on another one running first.
    	for (String [] sqlAndMessage : mQueryMap.values()) {

    		int result = em.createNativeQuery(sqlAndMessage[0]).executeUpdate();
    		
    		// A query that changes no rows throws the exception type that commit retries. After
    		// the last attempt it is rethrown to the caller.
    		if(result == 0){
    			throw new PersistenceOperationNotExecutedException
				(sqlAndMessage.length <2?"internal_error":sqlAndMessage[1]);
    		}
    	}
    }
    /**
     * Commit operation. Persists a new VDA object into the database or updates
     * a database record.
     * 
     * @return Returns the persisted object or the update record, depending on
     * whether the operation is a save or an update.
     */
    public synchronized <T> T commit() throws ServiceException {
    	mLogger.finest("Committing object " + this.toString());
        Object committedObj = null;
        EntityManager  em = null;
        int errCount = 0; 
        int maxRetry =
			PersistenceManager.getMaxNoOfDbOperationRetries(false); 
        try {
	            
	            em = PersistenceManager.getEntityManager();
	            
	            // Runs at most maxRetry + 1 attempts. For example, with maxRetry 2 the first two
	            // failures retry and the third throws. Only
	            // PersistenceOperationNotExecutedException is retried; any other exception leaves
	            // the loop after rollback.
	            do {
	                EntityTransaction txn = null;
	                try {
	                    
	                    txn = em.getTransaction();
	                    txn.begin();
	                    
	                    // Only existing rows get the forced version bump; new objects have no id
	                    // yet.
	                    if (this.getId() != null){
	                        enforceOptimisticLocking (em);
	                    }
	                    // Dependent objects are merged before this object, in the same
	                    // transaction.
	                    for(PersistenceImpl obj : mDirtyObjectContext){
	        			em.merge(obj);
	        	    	}
	                    // merge returns the managed copy, and commit returns that copy, not this
	                    // instance.
	                    committedObj = em.merge(this);

	                    executeAdditionalQueries (em);
	                    
	                    txn.commit();
	                    
	                    //Check if the object is stale.
	                    if (isDirty()){
	                        //refresh the object from the underlying data store
	                        em.refresh(committedObj);
	                        clearDirty();
	                    }
	                    
	                    // The loop is left only after a successful commit.
	                    break;
	                    
	                } catch (PersistenceOperationNotExecutedException txOnEx) {
	                    if (errCount++ < maxRetry){
	                       
	                        mLogger.finest(
	                        "Commiting object " + this.toString() + " " 
	                        + errCount + ". attempt failed. Database operation "
	                        + "could not be executed either due to a transaction "
	                        + "wait timeout or a broken database connection. "
	                        + "Trying again...");
	                        
	                    } else {
							// maxRetry number of operations could not be
							// executed,
							// nothing we can do more
	                    	throw txOnEx;
	                    }
	                } finally {
	                    // Rolls back whatever a failed attempt left open before the next attempt
	                    // starts or the exception escapes.
	                    if (txn.isActive()) {
	                        txn.rollback();
	                    }
	                }
	            } while (errCount <= maxRetry);
                
                // Unchecked cast. The caller's target type must match the entity class, or the
                // assignment at the call site throws ClassCastException.
                return (T) committedObj;

        } finally {
        	 
        	 // Runs on every exit path. Objects must be added again before the next commit.
        	 // Queries in mQueryMap are kept.
        	 mDirtyObjectContext.clear();
            
            // em is null when getEntityManager threw.
            if(em != null){
                em.close();
            }
        }
    }

    /**
     * Deletes the object from the database.
     */
    public synchronized void destroy() throws ServiceException {
    	mLogger.finest("Destroying object " + this.toString());
        EntityManager  em = null;
        int errCount = 0; 
        int maxRetry =
			PersistenceManager.getMaxNoOfDbOperationRetries(false); 
        try {
	            
	            em = PersistenceManager.getEntityManager();
	            
	            do {
	                EntityTransaction txn = null;
	                try {
	                    
	                    txn = em.getTransaction();
	                    txn.begin();
	                    
	                    for(PersistenceImpl obj : mDirtyObjectContext){
	        			em.merge(obj);
	        	    	}
	                    // remove needs a managed instance, so this object is merged first.
	                    // Additional queries and forced version updates are not applied on
	                    // destroy.
	                    PersistenceImpl obj = em.merge(this);
	                    em.remove(obj);
	                    
	                    txn.commit();
	                    break;
	                } catch (PersistenceOperationNotExecutedException txOnEx){
	                    if (errCount++ < maxRetry){
	                        
	                        mLogger.finest(
	                        "Destroying object " + this.toString() + " " 
	                        + errCount + ". attempt failed. Database operation "
	                        + "could not be executed either due to a transaction "
	                        + "wait timeout or a broken database connection. "
	                        + "Trying again...");
	                    } else{
							// maxRetry number of operations could not be
							// executed,
							// nothing we can do more
	                        throw txOnEx;
	                    }
	                } finally {
	                    if (txn.isActive()) {
	                        txn.rollback();
	                    }
	                }
	            } while (errCount <= maxRetry);

        } finally {
            mDirtyObjectContext.clear();
            
            if(em != null){
                em.close();
            }
        }
    }

    /**
     * Retry logic bound to the enclosing instance. refresh replaces obj with a freshly read copy.
     */
    class Destroy implements PersistenceRetryLogic {

        PersistenceImpl obj = null;
        
        public Destroy(){
            obj = PersistenceImpl.this;
        }
        
        public void doAction() throws ServiceException {
            // Does nothing when refresh left no object.
            if (obj != null) {
                obj.destroy();
            }
        }

        @SuppressWarnings("unchecked")
		public void refresh() {
            // update throws IllegalStateException when the object has no id.
            obj = obj.update();
        }
    }
    
    public void retryDestroy(String desc) throws ServiceException {
        PersistenceManager.retry(new Destroy(), desc, null);
    }
    
    /**
     * Refreshes the object thus making it down-to-date.    
     * 
     * @return the refreshed object 
     */
    public <T> T update(){
        if (this.getId() == null) {
            throw new IllegalStateException("Illegal to call update on an uncommitted instance");
        }
        mLogger.finest("Updating object " + this.toString());   
        // Fresh state is in the returned object. This instance only has its dirty flag cleared.
        T obj = (T) PersistenceManager.getPersistentObject(this.getClass(), this.getId());
        clearDirty();
        return obj;
    }

    /**
     * Returns the hash code for the object. For objects without an
     * identifier, returns the default hash code.
     * 
     * @return the hash code for this entity 
     */
    @Override
    public int hashCode() {
        // The hash code changes once an id is assigned. Do not keep an uncommitted object in a
        // hash-based collection across a commit.
        return (this.getId() != null ? this.getId().hashCode() 
                                      : super.hashCode());
    }

    /**
     * An object equals another object if they have the same identifier.
     * 
     * @return true if the two objects are equal
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        // Compares class names, so a subclass never equals its superclass. Equal non-null ids mean
        // equal; otherwise equality falls back to identity.
        if (this.getClass().getName().
			equals(other.getClass().getName())){
	        PersistenceImpl obj = (PersistenceImpl)other;
	        if (this.getId() != null && 
	        	obj.getId() != null &&
	            this.getId().equals(obj.getId())) {
	            return true;
	        }
        }
        return super.equals(other);
    }

    /**
     * Prints out the database identifier of this object, if any.
     * 
     * @return printout of the text representation of this object
     */
    @Override
    public String toString() {
        return "[id=" + this.getId() + "] " + this.getClass().toString();
    }
    
    /**
     * This method is used to add objects that would be merged along with this
     * object to the database.
     * 
     * @param object
     */
    protected void addObjectToDirtyContext(PersistenceImpl object){
    	// LinkedList allows duplicates, so an object added twice is merged twice.
    	mDirtyObjectContext.add(object);
    }
    
    protected void removeObjectFromDirtyContext(PersistenceImpl object){
    	// Removes only the first matching occurrence, matched by equals.
    	mDirtyObjectContext.remove(object);
    }
    
    /**
     * This method is used to add additional queries that should be executed
     * during commit operation. Please note that queries added by this method
     * will not be executed during update, destroy or retryDestroy operations.
     * They will be executed only during {@link #commit()}
     * 
     * @param key
     * @param sql
     * @param message
     */
    protected void addQueryString(String key, String sql, String message){
    	// A later call with the same key replaces this pair.
    	String [] sqlAndId = new String[] {sql, message};
    	mQueryMap.put(key, sqlAndId);
    }
    
    protected void removeQueryString(String key){
    	// Removing an unknown key does nothing.
    	mQueryMap.remove(key);
    }
} //end of PersistenceImpl
