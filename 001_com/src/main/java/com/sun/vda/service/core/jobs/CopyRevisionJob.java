/*
 * Copies one revision's volume from its source storage to a target storage as a persistent pool
 * job. The constructor records the revision, both storages, a temporary UUID and a
 * TEMPLATE_AND_TARGET lock keyed by revision and target storage. runJob calls copyToStorage, which
 * creates a same-named volume on the target, imports snapshot 1 of the revision volume into it,
 * snapshots the copy and commits the revision through PersistenceManager.retry. On cancel or
 * failure removeFailedDataset deletes the temporary snapshot and, only if a volume was created,
 * the copy on the target. Jobs order among themselves by start time.
 */
package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.Revision;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentJob;
import com.sun.vda.service.storage.Snapshot;
import com.sun.vda.service.storage.Storage;
import com.sun.vda.service.storage.StorageFactory;
import com.sun.vda.service.storage.Volume;

import java.util.UUID;
import java.util.logging.Logger;

public class CopyRevisionJob extends PoolJob implements Comparable {

    private final Logger mLogger = Logger.getLogger( getClass().getName() );
    private static final String REVISION_ID = "revisionId";
    public static final String REVISION_NAME = "revisionName";
    private static final String SOURCE_STORAGE_ID = "sourceStorageId";
    public static final String SOURCE_STORAGE_ADDR = "sourceStorageAddr";
    private static final String TARGET_STORAGE_ID = "destinationStorageId";
    public static final String TARGET_STORAGE_ADDR = "destinationStorageAddr";
    private static final String TMP_UUID = "tmpUuid";
    private static final String LOCK_STRING = "lockString";
    /**
     * Set to "true" right after the target volume is created; removeFailedDataset deletes a target
     * volume only when the flag is set, since the copy shares its name with the revision volume.
     */
    private static final String VOLUME_CREATED = "volumeCreated";
    /**
     * Storages are resolved from the stored ids on first use and kept for the life of this
     * instance; these fields are not persisted.
     */
    private Storage mSourceStorage;
    private Storage mTargetStorage;

    public CopyRevisionJob( final Revision targetRevision,
	    final Storage sourceStorage,
	    final Storage targetStorage ) throws ServiceException {
	super( PersistentJob.JobType.COPY, "Service", targetRevision.getPool() );
	setRevision( targetRevision );
	setSourceStorage( sourceStorage );
	setTargetStorage( targetStorage );
	setTmpUuid( UUID.randomUUID().toString() );
	setLock( new LockString( targetRevision, targetStorage ) );
    }

    public CopyRevisionJob( final PersistentJob inPersistentJob ) throws ServiceException {
	super( inPersistentJob );
    }

    @Override
    public void runJob() throws ServiceException {
	try {
	    final Revision revision = getRevision();
	    final Storage sourceStorage = getSourceStorage();
	    final Storage targetStorage = getTargetStorage();
	    // Log message which includes source and destination storage
	    final String logMessage = String.format( "Copying revision %s from storage %s:%s to storage %s:%s",
		    revision.getName(),
		    sourceStorage.getIpOrDnsName(),
		    sourceStorage.getZfsPoolname(),
		    targetStorage.getIpOrDnsName(),
		    targetStorage.getZfsPoolname() );
	    mLogger.fine( logMessage );
	    copyToStorage( revision );
	    setStatus( Job.Status.COMPLETED );
	    mLogger.finest( "Finished copying revision '" + revision.getName() + "' to storage '" + targetStorage.getIpOrDnsName() + "'." );
	}
	catch ( final InterruptedException irte ) {
	    setStatus( Job.Status.CANCELLED );
	    removeFailedDataset();
	    mLogger.throwing( "CopyRevisionJob", "runJob", irte );
	    addProgressDetail( "Cancelled revision copy." );
	}
	catch ( final Exception ex ) {
	    setStatus( Job.Status.FAILED );
	    removeFailedDataset();
	    mLogger.throwing( "CopyRevisionJob", "runJob", ex );
	    addProgressDetail( "Error copying revision to new storage: " + ex.getMessage() );
	}
    }

    private void copyToStorage( final Revision Rev )
	    throws ServiceException,
	    InterruptedException {
	final Storage targetStorage = getTargetStorage();
	mLogger.fine( "Copying revision " + Rev.getName() + " to storage " + targetStorage.getIpOrDnsName() + ":" + targetStorage.getZfsPoolname() );
	// Create a volume on the target storage.
	final Volume newVol = targetStorage.createVolume( Rev.getVolume().getName(), Rev.getVolume().getSize() );
	// The flag is set before the import, so cleanup after a failed import deletes this volume; if
	// createVolume itself throws, the flag stays unset and nothing on the target is removed.
	setProperty( VOLUME_CREATED, "true" );
	// Import data from snapshot 1 of the revision volume
	newVol.importFromSnapshot( Rev.getVolume().getSnapshot( 1 ), getTmpUuid() );
	// Snapshot the new volume
	newVol.createSnapshot( 1 );
	// The revision record is committed only after the data is in place and snapshotted.
	PersistenceManager.retry(
		new AddSecondaryStorage( Rev, targetStorage ),
		"Error updating storage for revision: " + Rev );
	mLogger.fine( "Finished copying revision " + Rev.getName() + " to storage " + targetStorage.getIpOrDnsName() + ":" + targetStorage.getZfsPoolname() );
    }

    private void removeFailedDataset() {
	try {
	    final Storage sourceStorage = getSourceStorage();
	    final Storage targetStorage = getTargetStorage();

	    final String tmpVolumeName = getTmpUuid();

	    // The temporary snapshot is looked up on the revision volume by the job's tmpUuid.
	    final Snapshot snapshot = getRevision().getVolume().getSnapshot( tmpVolumeName );
	    if ( snapshot != null ) {
		mLogger.finest( "Removing failed dataset '" + snapshot.getName() + "' on storage '" + sourceStorage.getIpOrDnsName() + "'." );
		snapshot.delete( true );
	    }
	    // Volumes named like the revision volume may live on several storages; only the one on the
	    // target storage is deleted, and only once this job has created it.
	    for ( final Volume aVol : Volume.searchVolumes( getRevision().getVolume().getName() ) ) {
		if ( "true".equals( getProperty( VOLUME_CREATED ) ) && aVol.getStorage().equals( targetStorage ) ) {
		    mLogger.finest( "Removing failed dataset '" + aVol.getName() + "' on storage '" + targetStorage.getIpOrDnsName() + "'." );
		    aVol.delete( true );
		}
	    }
	}
	catch ( final Exception ex ) {
	    // do nothing... this is best effort anyway.
	    mLogger.finest( "An error occured removing the failed data set." );
	}
    }

    @Override
    public void cleanup() throws ServiceException {
	removeFailedDataset();
    }

    @Override
    public boolean supportsCancel() {
	return true;
    }

    private void setRevision( final Revision Rev ) {
	setProperty( REVISION_ID, Rev.getId() );
	setProperty( REVISION_NAME, Rev.getName() );
    }

    private Revision getRevision() throws ServiceException {
	return CoreFactory.newRevision( ( String ) getProperty( REVISION_ID ) );
    }

    private void setSourceStorage( final Storage sourceStorage ) {
	setProperty( SOURCE_STORAGE_ID, sourceStorage.getId() );
	setProperty( SOURCE_STORAGE_ADDR, sourceStorage.getIpOrDnsName() );
    }

    private Storage getSourceStorage() throws ServiceException {
	if ( mSourceStorage == null ) {
	    mSourceStorage = StorageFactory.getStorage( ( String ) getProperty( SOURCE_STORAGE_ID ) );
	}
	return mSourceStorage;
    }

    private void setTargetStorage( final Storage targetStorage ) {
	setProperty( TARGET_STORAGE_ID, targetStorage.getId() );
	setProperty( TARGET_STORAGE_ADDR, targetStorage.getIpOrDnsName() );
    }

    private Storage getTargetStorage() throws ServiceException {
	if ( mTargetStorage == null ) {
	    mTargetStorage = StorageFactory.getStorage( ( String ) getProperty( TARGET_STORAGE_ID ) );
	}
	return mTargetStorage;
    }

    private void setTmpUuid( final String inTmpUuid ) {
	setProperty( TMP_UUID, inTmpUuid );
    }

    private String getTmpUuid() {
	return ( String ) getProperty( TMP_UUID );
    }

    /**
     * Registers the job lock and also stores the lock text as a property, so getLock returns it
     * from the job properties.
     */
    private void setLock( final LockString inLockString ) throws ServiceException {
	setLock( PersistentJob.LockType.TEMPLATE_AND_TARGET, inLockString.getLock() );
	setProperty( LOCK_STRING, inLockString.getLock() );
    }

    public String getLock() {
	return ( String ) getProperty( LOCK_STRING );
    }

    @Override
    public int compareTo( Object compare ) {
	if ( !( compare instanceof CopyRevisionJob ) ) {
	    return 1;
	}
	// Order copy jobs by their start time.
	final long startTime1 = getStartTime();
	final long startTime2 = ( ( CopyRevisionJob ) compare ).getStartTime();
	if ( startTime1 > startTime2 ) {
	    return 1;
	}
	if ( startTime2 > startTime1 ) {
	    return -1;
	}
	return 0;
    }

    /**
     * Lock key built as revisionId:storageId; revision r1 and storage s2 give "r1:s2".
     */
    public static class LockString {

	private String mLock;

	public LockString( final Revision targetRevision, final Storage destinationStorage ) {
	    mLock = targetRevision.getId() + ":" + destinationStorage.getId();
	}

	public String getLock() {
	    return mLock;
	}
    }

    /**
     * Commits the revision record under retry, reloading it with update() before each further
     * attempt.
     */
    private class AddSecondaryStorage implements PersistenceRetryLogic {

	Revision mRevision;
	Storage mStorage;

	AddSecondaryStorage( final Revision Rev, final Storage newSecondaryStorage ) {
	    mRevision = Rev;
	    mStorage = newSecondaryStorage;
	}

	public void doAction() throws ServiceException {
	    mLogger.finest( "Adding secondary storage for " + mRevision );
	    mRevision.commit();
	}

	public void refresh()
		throws ServiceException {
	    mRevision.update();
	}
    }
}
