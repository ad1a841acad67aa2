package com.sun.vda.service.adapter;

import com.sun.vda.service.api.PoolMgrMBean;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.DesktopProvider;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.core.jobs.DestroyPoolJob;
import com.sun.vda.service.core.jobs.JobMgr;
import com.sun.vda.service.persistence.PersistenceException;
import com.sun.vda.service.persistence.PersistenceOLException;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Implements PoolMgrMBean.
 *
 */
public class PoolMgrAdapter implements PoolMgrMBean {

    // ========== PoolMgrMBean ==========

    /**
     * Creates a new pool.
     *
     * @param  name              The name of the pool to create. Must be
     *                           unique and non-blank.
     * @param  description       The description of the pool to create.
     * @param  desktopProviderId The Id of the desktop provider for the pool.
     * @return The Id of the pool that was created.
     * @throws ServiceException if an error occurs.
     */
    public String createPool(String name, String description, String desktopProviderId) throws ServiceException {

        // Trivial arg checking
        if ((name == null) || (name.length() == 0)) {
            // Only null and zero-length names are rejected here. A duplicate name is not checked
            // before commit.
            throw new ServiceException("error_invalid_pool_name");
        }

        if ((desktopProviderId == null) || (desktopProviderId.length() == 0)) {
            throw new ServiceException("error_invalid_desktop_provider");
        }

        // A null result means the id did not resolve, and it is reported with the same error code
        // as a missing id.
        DesktopProvider dp = CoreFactory.newDesktopProvider(desktopProviderId);
        if (dp == null) {
            throw new ServiceException("error_invalid_desktop_provider");
        }

        // A provider that already has any pool accepts another only if it is multi-pool. Hosts
        // play no part in this check.
        if ((dp.getPools().size() > 0) && (dp.isMultiPool() == false)) {
            throw new ServiceException("error_pool_one_per_desktop_provider");
        }

        Pool newPool = null;
        try {
            Pool pool = new Pool();
            pool.setName(name);
            pool.setDescription(description);
            // Every new pool starts with assignment type "temporary".
            pool.setAssignmentType("temporary");
            pool.setDesktopProvider(dp);
            String primaryNetwork = dp.getPrimaryNetwork();
            // Without a primary network, neither the primary nor the enabled network list is set
            // on the pool.
            if (primaryNetwork != null) {
                pool.setPrimaryNetwork(primaryNetwork);
                pool.setEnabledNetworks(Arrays.asList(new String[]{primaryNetwork}));
            }

            // The committed instance is kept because its id is the return value.
            newPool = (Pool) pool.commit();
        } catch (PersistenceOLException ole) {
            // The optimistic-lock case is caught before the general persistence case, so it maps
            // to error_ole.
            throw new ServiceException("error_ole");
        } catch (PersistenceException e) {
            // Other persistence failures carry the pool name as the message replacement and keep
            // the cause.
            String[] replacements =  {name};
            throw new ServiceException("error_create_pool", replacements, e);
        }
        return newPool.getId();
    }

    /**
     * Destroys a pool by submitting a destroy job and locking down the pool.
     *
     * @param  poolId      The pool to destroy.
     * @param  destructive The destructive flag passed to the destroy job.
     * @throws ServiceException if an error occurs.
     */
    public void destroyPool(String poolId, boolean destructive) throws ServiceException {
        Pool pool = new Pool(poolId);
        DestroyPoolJob job = new DestroyPoolJob(pool, destructive);
        // The job is submitted before the pool is locked down, so it is already queued if
        // lockDownPool throws.
        JobMgr.getInstance().submitJob(job);
        job.lockDownPool();
    }

    /**
     * Get a list of all the pools.
     *
     * @return a list of hashtables where each hashtable has two entries:
     *         "name" --> pool name
     *         "id"   --> pool Id
     * @throws ServiceException if an error occurs.
     */
    public LinkedList<Hashtable<String, Object>> getPools() throws ServiceException {
        // With no pools this returns an empty list, never null. Each entry holds only "id" and
        // "name".
        LinkedList<Hashtable<String, Object>> poolList = new LinkedList();
        for (Pool pool : CoreFactory.getAllPools(true)) {
            Hashtable<String, Object> f = new Hashtable();
            f.put("id", pool.getId());
            f.put("name", pool.getName());
            poolList.add(f);
        }
        return poolList;
    }

}
