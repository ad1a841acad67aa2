package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.persistence.Persistable;
import com.sun.vda.service.persistence.PersistenceException;
import com.sun.vda.service.persistence.PersistentDesktop;
import com.sun.vda.service.persistence.PersistentDesktopProvider;
import com.sun.vda.service.persistence.PersistentPool;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

/**
 * Subclasses supply the persistent desktops and pools. The base class turns them into core objects
 * and hides anything in a locked-down pool.
 */
public abstract class DesktopProvider implements Persistable, DesktopStatisticsQueryable
{

    /**
     * Clones a desktop.
     * 
     * @param pool The pool.
     * @param cloneName Name for the clone desktop.
     * @throws ServiceException Cloning the desktop failed.
     * @throws InterruptedException The operation completed unsuccessfully
     *     because it was interrupted by another thread.
     */
    public abstract Desktop cloneDesktop(Pool pool, String cloneName)
            throws ServiceException, InterruptedException;

    /**
     * Clones the specified desktop.
     * 
     * @param pool The pool.
     * @param cloneName Name for the clone desktop.
     * @param sourceDesktop The desktop to clone.
     * @throws ServiceException
     * @throws InterruptedException The operation completed unsuccessfully
     *     because it was interrupted by another thread.
     */
    public abstract Desktop cloneDesktop(Pool pool,
            String cloneName,
            Cloneable sourceDesktop)
            throws ServiceException, InterruptedException;

    /**
     * <p>
     * Returns a collection of desktops currently unmanaged by VDA.
     * <p>
     * A desktop is unmanaged in the following cases.
     * <ul>
     * <li> Desktop provider does not contain desktops.
     * <li> if the desktop does not belong to any of the pools in the VDI system.
     * <li> If the desktop is not registered with the desktop provider.
     * </ul>
     * <p>
     * The unmanaged desktops returned may be further restricted by the
     * specified {@code desktopInfoDepths}.
     * Refer to {@link com.sun.vda.service.api.Desktop}.
     * 
     * @param desktopInfoDepths A list of desktop depth constants specifying
     * what types of information should be returned in the results.  For
     * possible desktop info depth values, see the constans in Desktop.
     * 
     * 
     * @return A collection containing all the unmanaged desktops,
     * never null, but can be empty.
     * 
     * @throws com.sun.vda.service.api.ServiceException
     */
    public abstract Collection<Desktop> getUnmanagedDesktops(
            Collection<Object> desktopInfoDepths) throws ServiceException;

    /**
     * Creates the given desktops and adds them to the provider, 
     * waiting for the created desktops to be available.
     *
     * @return A LinkedList of the created desktops.
     * 
     */
    public abstract LinkedList<Desktop> createDesktops(
            LinkedList<Hashtable<String, Object>> desktopAttributes,
            Collection<Object> desktopInfoDepth)
            throws ServiceException;

    /**
     * Instantiates a new transient desktop instance based on the user
     * provided desktop attributes.
     * 
     * @return The new transient desktop instance.
     * 
     * @throws com.sun.vda.service.api.ServiceException
     */
    public abstract Desktop newDesktopInstance(
            Hashtable<String, Object> desktopAttributes)
            throws ServiceException;

    public abstract Desktop importDesktop(Pool pool,
            Hashtable<String, Object> pluginDesktopData)
            throws ServiceException;

    public abstract PersistentDesktopProvider getPersistentDesktopProvider();

    /**
     * @return The desktop provider name.
     */
    public abstract String getName();

    /**
     * Sets the desktop provider name.
     */
    public abstract void setName(String name);

    public abstract Collection<Template> getTemplates()
            throws ServiceException;

    /**
     * Gets the power states of all startables.
     *
     * @param startables
     *
     * @return a map of startable IDs to their power states
     *
     * @throws com.sun.vda.service.api.ServiceException
     */
    public abstract Map<String, Startable.PowerState> getPowerStates(
            Collection<? extends Startable> startables)
            throws ServiceException;

    /**
     * @return The managed desktops for this provider, skipping desktops
     * in locked down pools.
     */
    public Collection<Desktop> getManagedDesktops()
            throws ServiceException
    {
        // Desktops with no pool count as managed, and only those in a locked-down pool are
        // skipped. Order follows getPersistentDesktops, and an empty source gives an empty list.
        Collection<Desktop> managedDesktops =
                new LinkedList<Desktop>();
        for (PersistentDesktop persistentDesktop : getPersistentDesktops())
        {
            PersistentPool pool = persistentDesktop.getPool();
            // The null check must come first, since a desktop outside any pool has no lock-down
            // flag to read.
            if (pool == null || !pool.isLockedDown())
            {
                managedDesktops.add(CoreFactory.newDesktop(persistentDesktop));
            }
        }
        return managedDesktops;
    }

    /**
     * Returns true by default. Subclasses may override it.
     */
    public boolean isMultiPool()
    {
        return true;
    }

    /**
     * Source for getManagedDesktops, before locked-down pools are filtered out.
     */
    protected abstract Collection<PersistentDesktop> getPersistentDesktops();

    /**
     * @return The pools for this provider that are not locked down.
     */
    public Collection<Pool> getPools()
            throws ServiceException
    {
        // Each result is a new Pool loaded by id, not the persistent object itself.
        Collection<Pool> pools = new LinkedList<Pool>();

        for (PersistentPool persistentPool : getPersistentPools())
        {
            if (!persistentPool.isLockedDown())
            {
                pools.add(new Pool(persistentPool.getId()));
            }
        }
        return pools;
    }

    /**
     * Source for getPools, before locked-down pools are filtered out.
     */
    protected abstract Collection<PersistentPool> getPersistentPools();

    public abstract Collection<String> getUsedDesktopNames(Pool pool) throws ServiceException;

    /**
     * Updates the OS status of the given desktops.
     */
    public abstract void updateDesktopsOsStatus(Collection<Desktop> desktops)
            throws ServiceException;

    /**
     * Returns the IP address or DNS name of the cluster this desktop provider
     * is managing.
     */
    public abstract String getClusterIpOrDns()
            throws ServiceException;

    /**
     * Returns desktop statistics for this provider.
     *
     * @throws ServiceException
     */
    public DesktopStatistics getDesktopStatistics()
            throws ServiceException
    {
        // A PersistenceException is wrapped as error_internal, so callers only ever handle
        // ServiceException.
        try
        {
            return new DesktopStatistics(
                getPersistentDesktopProvider().getDesktopStatistics());
        }
        catch (PersistenceException ex)
        {
            throw new ServiceException("error_internal", ex);
        }
    }

    /**
     * Returns null by default, meaning no primary network is known.
     */
    public String getPrimaryNetwork()
    {
        return null;
    }
}
