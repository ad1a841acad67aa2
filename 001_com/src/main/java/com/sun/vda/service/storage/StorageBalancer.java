package com.sun.vda.service.storage;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.Copyable;
import com.sun.vda.service.core.MultiHostDesktopProviderBaseImpl;
import com.sun.vda.service.core.Revision;
import com.sun.vda.service.core.jobs.CopyRevisionJob;
import com.sun.vda.service.core.jobs.Job;
import com.sun.vda.service.core.jobs.JobMgr;
import com.sun.vda.service.persistence.PersistentStorage;

import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  This class is a load balancer: it selects the storage back-end for a volume,
 *  preferring lesser used storages so the load is more distributed.
 */
public class StorageBalancer {

    private static final int ONE_MB = 1024 * 1024;
    private static final int ONE_GB = ONE_MB * 1024;
    private static final long DEFAULT_DISK_SIZE = 2L * ONE_GB;
    private static final int STORAGE_USAGE_LIMIT = 80;
    private static final Object SELECT_STORAGE_LOCK = new Object();

    private MultiHostDesktopProviderBaseImpl mProvider;

    //==========================================================

    private Logger mLogger = Logger.getLogger(StorageBalancer.class.getName());
    // simple cache of template disk sizes, keyed by template
    protected static Hashtable<String, Long> mTemplateDiskSize = new Hashtable<String, Long>();

    //==========================================================

    public StorageBalancer(MultiHostDesktopProviderBaseImpl provider) {
        mProvider = provider;
    }

    //==========================================================

    /**
     * Find the desktop's storage or copy the revision to it if it doesn't exist there.
     * @param cloneable the revision to place
     * @return the selected storage
     * @throws com.sun.vda.service.api.ServiceException
     */
    public Storage findStorage(com.sun.vda.service.core.Cloneable cloneable) throws ServiceException {
        // Callers must pass a Revision, or the cast fails.
        Revision revision = (Revision)cloneable;
        Volume volume = revision.getVolume();
        Storage source = volume.getStorage();
        Storage destination = selectStorage(volume.getSize(), mProvider.getAllStorages());

        // copy the revision to the destination.
        if (destination.getVolume(volume.getName()) == null) {
            copyRevision(revision, source, destination);
        }

        // wait for an existing copy job, if any.
        else {
            CopyRevisionJob job = null;
            // The volume exists but may still be written by another copy job, so that job is
            // awaited before the storage is handed out.
            job = getUnfinishedCopyJob(revision, destination);

            if(job != null) {
                mLogger.finest("Waiting for other job to complete: " + job.getId());
                Job.Status status = JobMgr.getInstance().waitForCompletion(job);
                mLogger.finest("Job finished: " + job.getId());

                if (status == Job.Status.FAILED || status == Job.Status.CANCELLED)
                    throw new ServiceException("error_zfs_copy");
            }
        }

        return destination;
    }

    /**
     * Copies a revision to destination storage.
     * @param revision
     * @param source
     * @param destination
     * @throws com.sun.vda.service.api.ServiceException
     */
    public void copyRevision(Revision revision, Storage source, Storage destination) throws ServiceException {
        CopyRevisionJob jobCopyRevision = new CopyRevisionJob(revision, source, destination);
        JobMgr jobMgr = JobMgr.getInstance();
        Job.Status jobStatus = null;

        try {
            jobMgr.submitJobAndIndicateLockViolation(jobCopyRevision);
            jobStatus = jobMgr.waitForCompletion(jobCopyRevision);
        } catch (ServiceException ex) {
            mLogger.finest("Failed to submit CopyRevisionJob...");
            CopyRevisionJob otherJob = getUnfinishedCopyJob(revision, destination);

            if(otherJob != null) {
                mLogger.finest("Waiting for other job to complete: " + otherJob.getId());
                jobStatus = jobMgr.waitForCompletion(otherJob);
                mLogger.finest("Job finished: " + otherJob.getId());
            }
        }

        // Any final status other than FAILED or CANCELLED counts as success.
        if (jobStatus != null && jobStatus != Job.Status.FAILED && jobStatus != Job.Status.CANCELLED) {
            return;
        }
        throw new ServiceException("error_zfs_copy");
    }

    //==========================================================

    /**
     *  Select a storage for creating a Volume
     *  @param diskSizeNeeded size of the future Volume
     *  @param iterator set of storages available (normally all storages)
     *  @return the selected storage
     *  @throws ServiceException if no storage can be selected
     */
    public Storage selectStorage(long diskSizeNeeded, Iterator<Storage> iterator) throws ServiceException {
        // A null or exhausted iterator falls back to all storages of the provider.
        if (iterator == null || !iterator.hasNext())
            iterator = mProvider.getAllStorages();

        // 1. list of available storage: those that are enabled and have enough free space

        long fewerDesktops = Long.MAX_VALUE;
        // (how much diskspace these vDisk are using - for fine grained space accounting)
        long fewerDiskSpace = Long.MAX_VALUE;

        Storage fewerDesktopsStorage = null;
        Storage fewerDiskSpaceStorage = null;
        double usedPercent;

        // loaded lazily, at most once
        HashMap<String, HashMap<String,Long>> storageStatistics = null;
        //TODO Make this actually return a bottom heap
        TreeMap<Double, Storage> scrap_heap = new TreeMap<Double, Storage>();

        while (iterator.hasNext()) {
            Storage storage = iterator.next();
            if (storage.isEnabled() == false) {
                mLogger.finest(storage.getIpOrDnsName() + " dropped because disabled");
                continue;
            }
            Long desktopsCount;

            try {

                long free =  storage.getStorageAvailable();
                long size = storage.getStorageSize();

                // If less than threshold storage left then use it as last resort
                usedPercent = ((100.0 * (double) (size - free)) / (double) size);
                // Storages above 80% used are kept apart as a last resort and skip the free-space
                // test. The map is keyed by percentage, so of two storages with the same figure
                // only the later one is kept.
                if (usedPercent > STORAGE_USAGE_LIMIT){
                    scrap_heap.put(usedPercent, storage);
                    continue;
                }

                // The test is strictly greater, so a storage whose free space only equals the
                // request is dropped.
                if ( free > diskSizeNeeded ) {
                    // Statistics are read at most once per call, and only if some storage passes
                    // the usage and space checks.
                    if (storageStatistics == null) {
                        storageStatistics = PersistentStorage.getStorageStatistics();
                    }

                    HashMap<String,Long> platforms = storageStatistics.get(storage.getId());

                    // count desktops and their virtual disk space
                    desktopsCount = 0L;
                    Long totalDiskSize = 0L;

                    if(platforms != null){
                        for (String platform : platforms.keySet()){
                            Long platformCount = platforms.get(platform);
                            if(platformCount != null && platformCount>0){
                                // Platforms with a null or empty key, and templates still missing
                                // after a reload, count at DEFAULT_DISK_SIZE (2 GB) per desktop.
                                Long diskSize = DEFAULT_DISK_SIZE;
                                if(platform != null && platform.length() !=0){
                                    // The lock makes the read, reload and reread of the shared
                                    // template cache one step, so a clear() in loadCache from
                                    // another thread is never seen half-way.
                                    synchronized(SELECT_STORAGE_LOCK){
                                        diskSize = mTemplateDiskSize.get(platform);
                                        if(diskSize==null){
                                            loadCache();
                                            // should cache miss still exist then use default size
                                            diskSize = mTemplateDiskSize.get(platform);
                                            if (diskSize == null) {
                                                diskSize = DEFAULT_DISK_SIZE;
                                            }
                                        }
                                    }
                                }
                                desktopsCount = desktopsCount + platformCount;
                                totalDiskSize = totalDiskSize + platformCount * diskSize;
                            }
                        }
                    }

                    if(desktopsCount < fewerDesktops){
                        fewerDesktops = desktopsCount;
                        fewerDesktopsStorage = storage;
                    }

                    if(totalDiskSize < fewerDiskSpace){
                        fewerDiskSpace = totalDiskSize;
                        fewerDiskSpaceStorage = storage;
                    }

                    if (mLogger.isLoggable(Level.FINEST)) {
                        mLogger.finest("Storage: " + storage.getIpOrDnsName() +
                                " size:" + (size/ONE_GB) +
                                "GB free:" + (free/ONE_GB) + "GB use:"+ usedPercent +
                                "% desktops:" + desktopsCount +
                                " virtual disk space:"+ (totalDiskSize/ONE_GB) +"GB");
                    }
                }

                else {
                    mLogger.finest(storage.getIpOrDnsName() + " dropped because not enough disk space free (" + free + " < " + diskSizeNeeded + ")");
                }

            } catch (ServiceException ex) {
                mLogger.log(Level.WARNING, "Storage " + storage.getIpOrDnsName() + " skipped, an error has occured!", ex);
            }
        }

        Storage storage = null;
        // Any storage that passed the filters sets both minima, because its counts are below
        // Long.MAX_VALUE, so both candidates are non-null here.
        if (fewerDesktops < Long.MAX_VALUE) {
            // A storage holding both minima, or one with no desktops at all, is chosen outright.
            if (fewerDesktopsStorage.equals(fewerDiskSpaceStorage) || fewerDesktops == 0){
                storage = fewerDesktopsStorage;
            }

            else {
                if (fewerDiskSpace == 0) {
                    storage = fewerDiskSpaceStorage;
                }

                else if ((100F / fewerDesktops) >= ((100F * diskSizeNeeded) / fewerDiskSpace)) {
                    storage = fewerDesktopsStorage;
                }

                else {
                    storage = fewerDiskSpaceStorage;
                }
            }
        }
        // The least-used over-limit storage is taken only when no storage under the limit has
        // room, and its free space is not checked.
        if (storage == null && scrap_heap.size()>0){
            storage = scrap_heap.get(scrap_heap.firstKey());
        }
        if (storage == null)
            throw new ServiceException ("error_vbprovider_storageFull", new Object[]{(diskSizeNeeded/ONE_GB)}, null);
        return storage;
    }
    //==========================================================

    private void loadCache(){
        // Replaces the whole cache with fresh template data; the caller holds SELECT_STORAGE_LOCK.
        mTemplateDiskSize.clear();
        mTemplateDiskSize.putAll(PersistentStorage.getTemplatesData());
    }

    /**
     * Returns CopyRevisionJob which is either in-complete (PENDING) or
     * in progress (PROCESSING).
     *
     * @param copyable
     * @param destination
     * @return the unfinished copy job, null if none
     */
    private CopyRevisionJob getUnfinishedCopyJob(Copyable copyable, Storage destination){
        CopyRevisionJob copyJob = null;

        try {
            Collection<Job> mgmtJobList = JobMgr.getInstance().getUnfinishedJobs();

            for(Job prevJob : mgmtJobList) {
                if(prevJob instanceof CopyRevisionJob) {
                    // Jobs are matched by a lock string built from revision and destination, so a
                    // copy of the same revision to the same storage is found whoever submitted it.
                    CopyRevisionJob.LockString lock = new CopyRevisionJob.LockString((Revision)copyable, destination);
                    if (lock.getLock().equals(((CopyRevisionJob)prevJob).getLock())) {
                        copyJob = (CopyRevisionJob)prevJob;
                        break;
                    }
                }
            }
        } catch (ServiceException ex) {
            mLogger.warning("Error retrieving jobs! " + ex.getMessage());
        }

        return copyJob;
    }
}
