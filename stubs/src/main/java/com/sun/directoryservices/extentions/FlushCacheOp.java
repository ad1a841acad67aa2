/*
 * Stand-in for the directory client library (com.sun.directoryservices), which no package
 * registry serves: the extended operation that empties a cache of the directory service.
 */
package com.sun.directoryservices.extentions;

import com.sun.directoryservices.control.DirectoryControls;

/**
 * Empties one cache of a DirectoryService (see DirectoryService.extendedOperation).
 */
public class FlushCacheOp {

    public enum Cache {
        /** the cache of DirectoryService.lookup */
        LOOKUP
    }

    private Cache mCache;

    public FlushCacheOp(Cache cache, DirectoryControls controls) {
        mCache = cache;
    }

    public Cache getCache() {
        return mCache;
    }
}
