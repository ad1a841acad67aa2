package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.persistence.PersistentPool;

/**
 * PoolMgr registers the shared DesktopFactory as an observer of each managed pool. When it stops
 * managing a pool, it removes all of that pool's observers.
 */
public interface PoolObserver
{
    /**
     * Called when the pool needs more desktops.
     * @param pool that needs more desktops.
     * @param numberNeeded number of desktops needed.
     * @throws ServiceException if anything went wrong.
     */
    public void desktopsNeeded(Pool pool, long numberNeeded) throws ServiceException;

    /**
     * Called when the desktop needs recycling.
     * @param desktop that needs recycling.
     * @param recyclePolicy to use when recycling desktop.
     * @param powerState the desired power state of the desktop.
     * @throws ServiceException if anything went wrong.
     */
    public void desktopNeedsRecycling(Desktop desktop,
                                      PersistentPool.RecyclePolicy recyclePolicy,
                                      PersistentPool.DesktopPowerState powerState) throws ServiceException;
}
