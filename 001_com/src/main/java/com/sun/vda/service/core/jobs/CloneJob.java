/*
 * Runs a persisted job that clones one desktop into a pool through the pool's desktop provider,
 * and cleans up after a failed clone. The main constructor stores the clone name, the provider
 * class name and an optional source cloneable id as job properties, and locks the job on the clone
 * name. runJob calls createClone and maps its outcome onto the job status. cleanup chooses its
 * strategy from the provider class name recorded at creation, not from the pool's current
 * provider.
 */
package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.persistence.PersistentJob;
import com.sun.vda.service.vmware.VCDesktopProvider;

import java.util.Collection;
import java.util.logging.Logger;

public class CloneJob extends CreateDesktopJobBaseImpl {
    /**
     * Property keys under which the job keeps its parameters, so they can be read back after the
     * job is reloaded by id or from a PersistentJob.
     */
    public static final String CLONE_NAME = "cloneName";
    public static final String PROVIDER_TYPE = "providerType";
    public static final String CLONEABLE_ID = "cloneableId";

    private final Logger mLogger = Logger.getLogger(getClass().getName());

    public CloneJob(Pool pool, String cloneName) throws ServiceException {
        this(pool, cloneName, null);
    }

    public CloneJob(Pool pool, String cloneName,
        com.sun.vda.service.core.Cloneable parent)
        throws ServiceException
    {
        super(PersistentJob.JobType.CLONE, "Service", pool);
        setProperty(CLONE_NAME, cloneName);
        // Only the class name is recorded, for usingVirtualCenterProvider to compare against
        // later.
        setProperty(PROVIDER_TYPE, pool.getDesktopProvider().getClass().getName());
        // This lock value also serves as the stored clone name that getCloneName returns.
        setLock(PersistentJob.LockType.DESKTOP_NAME, cloneName);

        if (parent != null) {
            setProperty(CLONEABLE_ID, parent.getId());
        }
    }

    public CloneJob(String id) throws ServiceException {
        super(id);
    }

    public CloneJob(PersistentJob persistentJob) throws ServiceException {
        super(persistentJob);
    }

    public void runJob() throws ServiceException {
        try {
            Desktop clone = createClone();
            // A null desktop from the provider counts as failure without any exception, so no
            // progress detail is added.
            if (clone == null) {
                setStatus(Status.FAILED);
                return;
            }

            setStatus(Status.COMPLETED);
        } catch (InterruptedException interrupted) {
            setStatus(Status.CANCELLED);
            String msg = "Cloning desktop '" + getCloneName() + "' cancelled.";
            addProgressDetail(msg);
            mLogger.warning(msg);
        } catch (Exception e) {
            setStatus(Status.FAILED);
            String msg = "Error cloning: " + e.getMessage();
            addProgressDetail(msg);
            mLogger.warning(msg);
            mLogger.throwing(getClass().getName(), "runJob", e);
        }
    }

    private Desktop createClone() throws ServiceException, InterruptedException {
        mLogger.finest("Creating clone for pool '" + getPool().getName() + "'.");
        String parentId = (String)getProperty(CLONEABLE_ID);
        // With a recorded parent id the cloneable is loaded and passed to the provider; otherwise
        // the two-argument cloneDesktop overload is used.
        if (parentId != null) {
            com.sun.vda.service.core.Cloneable cloneable =
                CoreFactory.newCloneable(parentId);
            return getPool().getDesktopProvider().cloneDesktop(getPool(),
                getCloneName(), cloneable);
        } else {
            return getPool().getDesktopProvider().cloneDesktop(getPool(),
                getCloneName());
        }
    }

    public boolean supportsCancel() {
        return true;
    }

    public String getCloneName() {
        return getLockValue();
    }

    public void cleanup() throws ServiceException {
        // VirtualCenter providers clean up their own pool VMs
        if (usingVirtualCenterProvider()) {
            Pool pool = getPool();
            ((VCDesktopProvider)pool.getDesktopProvider()).
                cleanupPoolVms(pool.getName(), getCloneName());
        } else {
            cleanupMultiHostFailures();
        }
    }

    private void cleanupMultiHostFailures() throws ServiceException {
        // Base job cleanup runs first, before the failed clone is looked up by name.
        super.cleanup();

        Pool pool = getPool();
        String cloneName = getCloneName();
        Collection<Desktop> desktops = pool.getDesktopsByFilterString(cloneName);

        // Deletion happens only when zero or one desktop matches; with two or more matches none is
        // destroyed, since the failed clone cannot be told apart.
        if (desktops.size() > 1) {
            mLogger.info("Found more than one desktop matching name " + cloneName);
            return;
        }

        for (Desktop desktop : desktops) {
            mLogger.fine("Cleaning up failed clone " + cloneName);
            desktop.destroy();
        }
    }

    /**
     * Compares exact class names, so a subclass of VCDesktopProvider takes the multi-host cleanup
     * path.
     */
    private boolean usingVirtualCenterProvider() {
        String providerType = (String)getProperty(PROVIDER_TYPE);
        return VCDesktopProvider.class.getName().equals(providerType);
    }
}
