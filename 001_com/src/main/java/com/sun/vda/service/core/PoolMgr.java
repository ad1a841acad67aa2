package com.sun.vda.service.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.logging.Logger;

/**
 * This class manages a subset of the VDI <li>pools</li> over their lifecycle.
 * The VDI administrator manages the creation of pools using the VDI webUI.
 * This manager creates a thread which watches over these VDI constructs at
 * an interval of 1 minute, making sure to create <li>desktops</li> as they
 * are needed.  It is designed to be a singleton in it's use.
 */
public class PoolMgr extends Thread
{
    /**
     * Created eagerly. The private constructor keeps this the only instance.
     */
    private static final PoolMgr POOL_MANAGER_SINGLETON = new PoolMgr();
    private static final DesktopFactory DESKTOP_FACTORY_SINGLETON = new DesktopFactory();
    
    private final Logger mLogger = Logger.getLogger( this.getClass().getName() );
    /**
     * Keyed by pool id. In the code shown, it is read and changed only from the refresh thread.
     */
    private final HashMap<String,Pool> mPools = new HashMap<String,Pool>();
    private PoolMgrThread mPoolMgrThread;

    private PoolMgr() { super(); /** ensure singleton */ }

    /**
     * Get the singleton instance provided by/for the VDI

     * @return VDI.PoolMgr
     */
    public static PoolMgr getInstance() { return POOL_MANAGER_SINGLETON; }

    /** stops and "unmanages" all pools */
    public synchronized void shutdown() {
        // Dropping the reference lets a later start() create a fresh thread. Failures are logged
        // and not rethrown.
        try {
            if (this.mPoolMgrThread != null)
            {
                this.mPoolMgrThread.shutdown();
                this.mPoolMgrThread = null;
            }
        } catch(Exception e) { mLogger.warning(e.getMessage()); }
    }

    /** starts a thread that maintains a grid state periodically, if not started */
    @Override public synchronized void start() { 
        // This overrides Thread.start without calling super, so PoolMgr itself never runs. Only
        // the inner thread is started, and repeated calls do nothing while it exists.
        if (this.mPoolMgrThread == null)
        {
            this.mPoolMgrThread = new PoolMgrThread();
            this.mPoolMgrThread.start();
        }
     }

    /** Ask this PoolMgr to start managing a pool
     * and it's resources.
     * @param pool to manage
     */
    private void managePool(Pool pool)
    {
        // A failure while building the log message must not stop the registration.
        try { mLogger.finest("Registering observer for pool '"+pool.getName()+"'"); } catch (Exception e) {}
        pool.registerObserver(DESKTOP_FACTORY_SINGLETON);
        this.mPools.put(pool.getId(), pool);
    }

    /** discover the grid state, start managing new pools,
     * stop managing old pools
     */
    @SuppressWarnings("unchecked") private void refresh()
    {
        mLogger.finest("Refreshing managed pool list");
        String lPoolId;
        try
        {
            // copy managed pool keys
            Set<String> poolIdSet = ((HashMap<String,Pool>)this.mPools.clone()).keySet();
            // poolIdSet comes from a clone, so removing ids does not touch mPools. Ids still in it
            // after the loop belong to pools that are no longer returned, and those get unmanaged.
            for (Pool pool : CoreFactory.getAllPools(true))
            {
                if (!poolIdSet.contains(lPoolId=pool.getId()))
                    this.managePool(pool);

                poolIdSet.remove(lPoolId);
            }
            this.unmanagePools(poolIdSet);
        } catch (Exception excp) {
            // Any failure ends only this round. The loop tries again after the next wait.
            mLogger.warning("The Pool Manager encountered an exception. " + excp.toString());
            mLogger.throwing("PoolMgr", "refresh", excp);
        }
    }

    /** stop managing all pools */
    private void unmanageAllPools()
    {
        // Copied so that unmanagePools can remove entries from mPools while it iterates.
        this.unmanagePools(new HashSet<String>(this.mPools.keySet()));
    }

    /** ask this PoolMgr to stop managing a set of pools
     * @param unmanagedPoolIds
     */
    @SuppressWarnings("unchecked") private void unmanagePools(Set<String> unmanagedPoolIds)
    {
        for (String id : unmanagedPoolIds)
        {
            // The ids always come from mPools' keys, so the removed pool is never null here.
            Pool pool = this.mPools.remove(id);
            // Iterates over a clone because unregistering changes the list. Every observer is
            // removed, not only the desktop factory.
            for (PoolObserver observer : (LinkedList<PoolObserver>)pool.getRegisteredObservers().clone())
            {
                try { mLogger.finest("Deregistering observer for pool '"+pool.getName()+"'"); } catch (Exception e) {}
                pool.unregisterObserver(observer);
            }
        }
    }

    /**
     * The Thread that periodically refreshes the managed pools.
     * <ul>
     * <li>
     * Singleton per PoolMgr's lifetime
     * </li>
     * </ul>
     */
    class PoolMgrThread extends Thread
    {
        /** waiting period between refreshes in milliseconds */
        private static final int REFRESH_WAITING_PERIOD = 60 * 1000;
        private boolean mShouldRun = true;

        PoolMgrThread()
        {
            super("PollMgrThread");
        }

        @Override public void run()
        {
            PoolMgr.this.mLogger.finest("Pool Manager starting");

            while (this.shouldRun())
            {
                // refresh the grid
                PoolMgr.this.refresh();

                // The interrupt from shutdown() cuts this wait short, so the loop exits without
                // waiting out the full minute.
                try { this.sleep( REFRESH_WAITING_PERIOD ); }
                catch (InterruptedException ignored) {}
            }

            // Runs on this thread after the loop ends, so shutdown() returns before the pools are
            // released.
            PoolMgr.this.unmanageAllPools();
            PoolMgr.this.mLogger.finest("Pool Manager stopping");
        }

        void shutdown()
        {
            // The flag is cleared before the interrupt so that the woken loop sees it on its next
            // check.
            this.mShouldRun = false;
            this.interrupt();
        }
        private synchronized boolean shouldRun()
        {
            return this.mShouldRun;
        }
    }
}
