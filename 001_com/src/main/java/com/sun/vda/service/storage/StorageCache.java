/*
 * Keeps a process-wide table of each storage's total size and free space, keyed by "host:pool", so
 * callers don't have to query the storage themselves. A background Retriever thread, started by
 * start() and ended by stop(), reads all persisted storages and refreshes the table. The static
 * getters wait until the retriever has written an entry for the requested key, then return its
 * value or throw if the entry is marked as an error. The key is built the same way in the getters
 * and in the retriever, so the two must stay in step.
 */
package com.sun.vda.service.storage;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.GlobalProperty;
import com.sun.vda.service.core.MaintenanceState;
import com.sun.vda.service.persistence.PersistentStorage;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Responsible for caching storage - currently for size and disk space available.
 *
 */
public class StorageCache {

    private final Logger mLogger = Logger.getLogger(StorageCache.class.getName());
    private Retriever mRetriever;
    /**
     * Static and shared by all callers; Hashtable makes each get/put synchronized between the
     * retriever thread and reader threads.
     */
    private static Hashtable<String, Storage.DiskSpace> mCacheData = new Hashtable();
    
    private static final StorageCache STORAGE_CACHE = new StorageCache();
    
    private StorageCache() {
        super();
    }
    
    public static StorageCache getInstance() {
        return STORAGE_CACHE;
    }
    
    /**
     * Start caching.
     */
    public synchronized void start() {
        // Only one retriever runs at a time; a second start() while one exists does nothing.
        if(mRetriever == null) {
            mRetriever = new Retriever();
            mRetriever.start();
        }
    }
    
    /**
     * Stop current caching.
     */
    public synchronized void stop() {
        try {
            if(mRetriever != null) {
                mRetriever.shutdown();
                // Clearing the field lets a later start() create a fresh thread, since a stopped
                // Thread cannot be started again.
                mRetriever = null;
            }
        } catch(Exception ex) {
            mLogger.warning(ex.getMessage());
        }
    }
    
    public static long getStorageSize(Storage storage) throws ServiceException {
        String key = storage.getIpOrDnsName() + ":" + storage.getZfsPoolname();
        // Polls until the retriever has stored this key, with no upper bound on the wait, so it
        // blocks for as long as the retriever is not running or never writes this host and pool.
        while (!mCacheData.containsKey(key)) {
            Storage.sleep(1);
        }
        Storage.DiskSpace mapValue = mCacheData.get(key);
        // An entry whose state is -1 is reported as an error rather than returning its size.
        if (mapValue.mnState == -1) {
            throw new ServiceException("cache error");
        } else {
            return mCacheData.get(key).mnSize;
        }
    }
    
    public static long getStorageAvailable(Storage storage) throws ServiceException {
        String key = storage.getIpOrDnsName() + ":" + storage.getZfsPoolname();
        while (!mCacheData.containsKey(key)) {
            Storage.sleep(1);
        }
        Storage.DiskSpace mapValue = mCacheData.get(key);
        if (mapValue.mnState == -1) {
            throw new ServiceException("cache error");
        } else {
            return mCacheData.get(key).mnAvailable;
        }
    }
    
    /**
     * retrives the storage size and available free disk space
     * default interval is 3 mins with 20% fudge factor
     */
    class Retriever extends Thread {
        private Random mRandom = new Random();
        private boolean mbDoRun = true;
        
        @Override
        public void run() {
            int nLast = 0;
            long nLastTimeRan = 0;

            mLogger.finest("Storage Cache start");

            while(mbDoRun) {

                //TODO: optimise so it wont update unnecessarily
                Collection<PersistentStorage> colStorages = PersistentStorage.getAllStorages();
                
                // The interval is in seconds and gets up to 20% random jitter, then is turned into
                // milliseconds; for 180 it becomes 180 + nextInt(36), between 180 and 215 seconds.
                // The Math.max keeps the nextInt bound at least 1 for intervals under 5, where the
                // 20% would truncate to 0.
                int nMults = getInterval();
                int nDos = nMults + mRandom.nextInt(Math.max(1, (int)(nMults*.2)));
                nDos = nDos * 1000;
                
                //only query if the time since last query is longer than our calculated but
                //randomly interval or number of storage has changed
                if (nLast != colStorages.size() || (nLastTimeRan + nDos) <= System.currentTimeMillis()) {
                    // Recording the count and time means the next pass waits a full jittered
                    // interval unless storages are added or removed.
                    nLast = colStorages.size();
                    nLastTimeRan = System.currentTimeMillis();
                    
                    for (PersistentStorage rawStorage : colStorages) {
                        Storage.DiskSpace diskSpace = null;
                        String key = rawStorage.getIpOrDnsName() + ":" + rawStorage.getZfsPoolName();
                        
                        try {
                            Storage storage = StorageFactory.getStorage(rawStorage);

                            // A storage in maintenance is not queried and gets a new, unfilled
                            // DiskSpace.
                            diskSpace = new Storage.DiskSpace();
                            if (storage.getMaintenanceState() == null || !storage.getMaintenanceState().equals(MaintenanceState.maintenance)) {
                                diskSpace = storage.getStorageDiskSpace();

                                mLogger.finest("Cached size:" + diskSpace.mnSize  + " available:" + diskSpace.mnAvailable + " for storage "+ key);
                            }
                        } catch (Exception e) {
                            diskSpace = new Storage.DiskSpace();
                            mLogger.log(Level.FINEST, "Exception during cache data retrieval",e);
                        } finally {
                            // The entry is written even after an exception, so threads waiting in
                            // the getters are released.
                            mCacheData.put(key, diskSpace);
                        }
                        
                        // Checked after each storage so shutdown need not wait for a whole pass.
                        if(!mbDoRun) {
                            break;
                        }
                    }
                }
                Storage.sleep(3);
            }
            
            mLogger.finest("Storage Cache stop");
        }
        
        /**
         * Reads the interval in seconds from a global property; empty, missing or unparsable
         * values give the default of 180.
         */
        private int getInterval() {
            String value = new GlobalProperty("storage.query.size.interval").getValue();
            if (value == null || value.length() == 0){
                return 3 * 60;
            } else {
                try {
                    return Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    mLogger.warning("Invalid storage.query.size.interval value: " + value);
                    return 3 * 60;
                }
            }
        }

        /**
         * Clears the flag tested at the top of the loop and after each storage, then interrupts
         * the thread.
         */
        void shutdown() {
            mbDoRun = false;
            interrupt();
        }
    }
}
