/*
 * Copies a desktop, template or revision of a pool onto a selected storage as a new desktop or
 * template. It runs as a persistent pool job that keeps all its parameters in job properties, so a
 * restarted job can resume from them. The constructor records the source, the suggested name, a
 * temporary UUID and the source and target types. runJob then reserves a desktop source by setting
 * it to system_use, saves its former state, picks a target storage and commits the calculated
 * name, external id, storage and lock before copyDesktop builds the volume and the new record.
 * Each persistent change goes through PersistenceManager.retry with a small PersistenceRetryLogic
 * class. On cancel or failure removeFailedDataset deletes partial data, and the finally block of
 * runJob puts the source back into its saved state.
 */
package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.Copyable;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.DesktopProvider;
import com.sun.vda.service.core.LocallyManagedDesktop;
import com.sun.vda.service.core.LocallyManagedTemplate;
import com.sun.vda.service.core.MultiHostDesktopProviderBaseImpl;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.core.Revision;
import com.sun.vda.service.core.Template;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentJob;
import com.sun.vda.service.persistence.PersistentVM;
import com.sun.vda.service.storage.Snapshot;
import com.sun.vda.service.storage.Storage;
import com.sun.vda.service.storage.StorageFactory;
import com.sun.vda.service.storage.Volume;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CopyDesktopJob extends PoolJob {

    private final Logger mLogger = Logger.getLogger( getClass().getName() );

    /**
     * Property keys under which the job persists its parameters; every getter below reads them
     * back with getProperty, so a job rebuilt from a PersistentJob sees the same values as the one
     * that was constructed.
     */
    private static final String SOURCE_EXTERNAL_ID = "sourceExternalId";
    private static final String SOURCE_DESKTOP_PROVIDER_ID = "sourceDesktopProviderId";
    private static final String SOURCE_DESKTOP_STATE = "sourceDesktopState";
    private static final String TARGET_STORAGE_ID = "targetStorageId";
    private static final String TARGET_EXTERNAL_ID = "targetExternalId";
    public static final String SOURCE_DESKTOP_NAME = "sourceDesktopName";
    public static final String TARGET_DESKTOP_NAME = "targetDesktopName";
    private static final String SUGGESTED_TARGET_DESKTOP_NAME = "suggestedTargetDesktopName";
    private static final String TMP_UUID = "tmpUuid";
    private static final String SOURCE_TYPE = "sourceType";
    private static final String TARGET_TYPE = "targetType";

    public CopyDesktopJob( final Pool inPool, final Copyable copyable, String suggestedTargetDesktopName,
	    final TargetType targetType ) throws ServiceException {
	super( PersistentJob.JobType.COPY_DESKTOP, "UI", inPool );
	// A null or empty suggestion falls back to the source's own name; the final unique name is
	// only chosen in runJob, so the target name holds the placeholder "?" until then.
	if ( suggestedTargetDesktopName == null || suggestedTargetDesktopName.length() == 0 ) {
	    suggestedTargetDesktopName = copyable.getName();
	}
	setSuggestedTargetDesktopName( suggestedTargetDesktopName );
	setTargetDesktopName( "?" );
	setSourceDesktopName( copyable.getName() );
	// Only the source's external id and desktop provider id are stored; getSource rebuilds the
	// Copyable from them through CoreFactory on every call.
	setSource( copyable );
	// The temporary UUID is fixed for the life of the job and is passed to the import as its
	// dataset name, which lets removeFailedDataset find the leftover snapshot on the source volume
	// even after a restart.
	setTmpUuid( UUID.randomUUID().toString() );
	setTargetType( targetType );
	// The source type is derived from the runtime class of copyable rather than passed in by the
	// caller.
	setSourceType( copyable );
    }

    /**
     * Rebuilds a job from its persisted record; all parameters come back through the stored
     * properties.
     */
    public CopyDesktopJob( final PersistentJob inPersistentJob ) throws ServiceException {
	super( inPersistentJob );
    }

    @Override
    public void runJob() throws ServiceException {
	Copyable copyable = null;
	try {
	    mLogger.finest( "Copying '" + getSource().getName() + "'." );
	    copyable = getSource();
	    // Only desktop sources are checked and reserved; templates and revisions are copied
	    // without any state check.
	    if ( SourceType.DESKTOP.equals( getSourceType() ) ) {
		LocallyManagedDesktop sourceDesktop = ( LocallyManagedDesktop ) copyable;
		if ( sourceDesktop.isRunning() ) {
		    throw new ServiceException( "The source was not 'Powered Off'." );
		}
		final PersistentVM.State oldState = ( PersistentVM.State ) copyable.getState();
		// On a restart the source is already in system_use from the earlier run, so the Reserved
		// check applies only to a first run; isRestarted turns true once a target external id has
		// been committed.
		if ( !isRestarted()
			&& PersistentVM.State.system_use.equals( oldState ) ) {
		    throw new ServiceException( "The source was in the 'Reserved' state." );
		}
		// Setting system_use and committing reserves the source; an optimistic-lock conflict means
		// another client changed it, and the job fails at once instead of retrying.
		try {
		    sourceDesktop.setState( PersistentVM.State.system_use );
		    sourceDesktop.commit();
		}
		catch ( final PersistenceOLException opole ) {
		    mLogger.warning( "Copy action aborted because the source " + sourceDesktop.getId() + " was modified by another client." );
		    throw new ServiceException( "Copy action aborted because the sourc was modified by another client." );
		}
		// Store the old desktop state so it can be restored when the job ends.
		if ( getProperty( SOURCE_DESKTOP_STATE ) == null ) {
		    PersistenceManager.retry(
			    new CommitSourceDesktopOldState( oldState ),
			    "Could not add update job " + getId() + "." );
		}
	    }
	    // Storage is chosen by the size of the source volume; the cast requires the pool's
	    // provider to be a MultiHostDesktopProviderBaseImpl, and a ClassCastException here lands
	    // in the generic catch and fails the job.
	    final Storage storage = ( ( MultiHostDesktopProviderBaseImpl ) copyable.getPool().getDesktopProvider() ).selectStorage( copyable.getVolume().getSize(), null );
	    // Name, external id, target storage and lock are committed before any data is written, so
	    // a restarted job sees them and removeFailedDataset knows which target volume to look for.
	    PersistenceManager.retry(
		    new CommitCalculatedJobParameters( storage, copyable ),
		    "Could not add update job " + getId() + "." );
	    // The arguments are read back from the job properties just committed rather than from
	    // local variables.
	    final Copyable copy = copyDesktop( getSource(), getTargetStorage(), getTargetExternalId(), getTargetDesktopName() );
	    // A template target also needs an initial revision; if that fails, the new record is
	    // destroyed here, and the outer catch removes its volume through removeFailedDataset.
	    if ( TargetType.TEMPLATE.equals( getTargetType() ) ) {
		final LocallyManagedTemplate copyTemplate = ( LocallyManagedTemplate ) copy;
		try {
		    copyTemplate.createInitialRevision();
		}
		catch ( final ServiceException se ) {
		    // Remove the template record, as its volume is removed with the failed dataset
		    try {
			copy.retryDestroy( "Could not destroy failed template copy" );
		    } catch ( PersistenceOLException ex ) {
		    }
		    throw se;
		}
	    }
	    setStatus( Job.Status.COMPLETED );
	    mLogger.finest( "Finished copying '" + getSource().getName() + "' to storage '" + getTargetStorage().getIpOrDnsName() + "'." );
	}
	catch ( final InterruptedException oInterruptedException ) {
	    setStatus( Job.Status.CANCELLED );
	    removeFailedDataset();
	    mLogger.throwing( "CopyDesktopJob", "runJob", oInterruptedException );
	    addProgressDetail( "Cancelled copy." );
	}
	catch ( final Exception oException ) {
	    setStatus( Job.Status.FAILED );
	    removeFailedDataset();
	    mLogger.throwing( "CopyDesktopJob", "runJob", oException );
	    addProgressDetail( "Error copying: " + oException.getMessage() );
	}
	finally {
	    // If a former state of the source was stored, reset the copyable to that state
	    try {
		// Any error while restoring is swallowed, so it cannot replace the status already set by
		// the try or catch blocks.
		final PersistentVM.State currentState = getSourceDesktopOldState();
		if ( null != currentState ) {
		    PersistenceManager.retry(
			    new CommitSourceState( getSource(), currentState ),
			    "Could set copyable to former state." );
		}
	    }
	    catch ( final Exception e ) { }
	}

    }

    /**
     * Best-effort removal of partial results: the temporary snapshot named by tmpUuid on the
     * source volume, and any volume named after the target external id that lives on the target
     * storage; volumes with that name on other storages are left alone.
     */
    private void removeFailedDataset() {
	try {
	    final Copyable oDesktop = getSource();
	    final String sDesktopExternalId = getTargetExternalId();
	    Storage oSourceStorage = oDesktop.getVolume().getStorage();
	    Storage oDestinationStorage = getTargetStorage();

	    String sTemporaryDatasetName = getTmpUuid();

	    Snapshot oSnapshot = oDesktop.getVolume().getSnapshot( sTemporaryDatasetName );
	    if ( oSnapshot != null ) {
		mLogger.finest( "Removing failed dataset '" + oSnapshot.getName() + "' on storage '" + oSourceStorage.getIpOrDnsName() + "'." );
		oSnapshot.delete( true );
	    }

	    // The target volume is named after the target external id
	    if ( sDesktopExternalId != null ) {
		for ( final Volume oVolume : Volume.searchVolumes( sDesktopExternalId ) ) {
		    if ( oVolume.getStorage().equals( oDestinationStorage ) ) {
			mLogger.finest( "Removing failed dataset '" + sDesktopExternalId + "' on storage '" + oDestinationStorage.getIpOrDnsName() + "'." );
			oVolume.delete( true );
		    }
		}
	    }
	}
	catch ( final Exception oException ) {
	    mLogger.finest( "An error occured removing the failed data set." );
	    // do nothing... this is best effort anyway.
	}
    }

    @Override
    public void cleanup() throws ServiceException {
	// Cleanup only removes data; it does not restore the source desktop's state.
	removeFailedDataset();
    }

    @Override
    public boolean supportsCancel() {
	// Returning true lets the job be cancelled; runJob handles cancellation in its
	// InterruptedException branch.
	return true;
    }

    /**
     * Creates an unsaved desktop or template record for the provider; any other type value yields
     * null.
     */
    private Copyable newTarget( TargetType type, DesktopProvider desktopProvider ) throws ServiceException {
	if ( type.equals( TargetType.DESKTOP ) ) {
	    return ( Copyable ) CoreFactory.newDesktop( desktopProvider );
	}
	else if ( type.equals( TargetType.TEMPLATE ) ) {
	    return CoreFactory.newTemplate( desktopProvider );
	}
	return null;
    }

    /**
     * Builds a copy of the desktop on the destination storage with the provided
     * externalId and name.
     */
    public Copyable copyDesktop( Copyable sourceCopyable,
	    Storage destinationStorage, String externalId, String targetName ) throws ServiceException, InterruptedException {
	// Steps: create a volume named by externalId and sized like the source volume, fill it, take
	// snapshot 1, then build and persist the record. On a ServiceException the volume is deleted
	// and, if the record already has an id from a commit, the record is destroyed before the
	// exception is rethrown; an InterruptedException passes straight up to runJob.
	Copyable targetCopyable = null;
	final String tmpVolumeName = getTmpUuid();
	Volume destinationVolume = null;
	try {
	    // create the volume that the desktop will live on
	    destinationVolume = destinationStorage.createVolume( externalId, sourceCopyable.getVolume().getSize() );
	    doVolumeCopy( sourceCopyable, destinationVolume, tmpVolumeName );
	    // Snapshot 1 of the new volume is taken only after the data import has finished.
	    destinationVolume.createSnapshot( 1 );
	    final DesktopProvider desktopProvider = sourceCopyable.getPool().getDesktopProvider();
	    targetCopyable = newTarget( getTargetType(), desktopProvider );
	    // The external id is parsed and rendered again as UUID text; a string that is not a UUID
	    // throws IllegalArgumentException here.
	    targetCopyable.setExternalId( UUID.fromString( externalId ).toString() );
	    targetCopyable.setMemorySize( sourceCopyable.getMemorySize() );
	    targetCopyable.setVolume( destinationVolume );
	    targetCopyable.setName( targetName );
	    targetCopyable.setExtraConfig( sourceCopyable.getExtraConfig() );
	    setStateToCopy( sourceCopyable, targetCopyable );
	    // A fresh Pool is built from the source pool id, and AddCopy refreshes both the pool and
	    // the provider between attempts.
	    PersistenceManager.retry( new AddCopy( targetCopyable,
		    new Pool( sourceCopyable.getPool().getId() ),
		    desktopProvider ),
		    "Could not add copy " + targetCopyable.getName() + "." );
	}
	catch ( final ServiceException se )
	{
	    if ( destinationVolume != null ) {
		destinationVolume.delete( true );
	    }
	    // Remove the partially created copy
	    if ( targetCopyable != null && targetCopyable.getId() != null ) {
		try {
		    targetCopyable.retryDestroy( "Could not destroy failed desktop copy" );
		} catch ( PersistenceOLException ex ) {
		}
	    }
	    throw se;
	}

	mLogger.log( Level.FINE, "Copied " + targetCopyable.getPool().getName() + ":" + targetCopyable.getName() + " ("
		+ targetCopyable.getExternalId() + ") " );

	return targetCopyable;
    }

    /**
     * Desktop and template sources import the whole source volume, while a revision source imports
     * from its snapshot 1; removeFailedDataset later looks for a snapshot named tmpVolumeName on
     * the source volume.
     */
    private Volume doVolumeCopy( Copyable sourceCopyable, Volume destinationVolume, final String tmpVolumeName ) throws ServiceException, InterruptedException {
	Volume copyVolume = null;
	if ( SourceType.DESKTOP.equals( getSourceType() )
		|| SourceType.TEMPLATE.equals( getSourceType() ) ) {
	    destinationVolume.importFromVolume( sourceCopyable.getVolume(), tmpVolumeName );
	}
	else if ( SourceType.REVISION.equals( getSourceType() ) ) {
	    final Snapshot copySnapshot = sourceCopyable.getVolume().getSnapshot( 1 );
	    destinationVolume.importFromSnapshot( copySnapshot, tmpVolumeName );
	}
	return copyVolume;
    }

    private void setStateToCopy( Copyable sourse, Copyable target ) {
	// A desktop copy becomes available at once, while a template copy is held in system_use.
	if ( TargetType.DESKTOP.equals( getTargetType() ) ) {
	    target.setState( PersistentVM.State.available );
	}
	else {
	    target.setState( PersistentVM.State.system_use );
	}
    }

    /**
     * Retry logic that writes a state onto the source and commits it; refresh reloads the source
     * with update() so that the next attempt starts from current data.
     */
    class CommitSourceState implements PersistenceRetryLogic {

	PersistentVM.State mState = null;
	Copyable mSourceDesktop = null;

	public CommitSourceState( final Copyable sourceCopyable, final PersistentVM.State state ) {
	    mState = state;
	    mSourceDesktop = sourceCopyable;
	}

	public void doAction() throws ServiceException {
	    mSourceDesktop.setState( mState );
	    mSourceDesktop.commit();
	}

	public void refresh() throws ServiceException {
	    mSourceDesktop.update();
	}

    }

    /**
     * Picks a name that is unique in the source pool, starting from the suggested name, generates
     * the target external id, and records the storage and a POOL_AND_DESKTOP_NAME lock keyed
     * "poolId:name", then commits the job. Each retry of doAction generates a new external id.
     * Example: pool id p7 and name Win7 give the lock "p7:Win7".
     */
    class CommitCalculatedJobParameters implements PersistenceRetryLogic {

	Storage mTargetStorage = null;
	Copyable mSourceDesktop = null;

	public CommitCalculatedJobParameters( Storage inTargetStorage, Copyable sourceCopyable ) {
	    mTargetStorage = inTargetStorage;
	    mSourceDesktop = sourceCopyable;
	}

	public void doAction() throws ServiceException {
	    final String targetDesktopName = mSourceDesktop.getPool().getUniqueDesktopName( getSuggestedTargetDesktopName() );
	    setTargetDesktopName( targetDesktopName );
	    setTargetExternalId( UUID.randomUUID().toString() );
	    setTargetStorage( mTargetStorage );
	    setLock( PersistentJob.LockType.POOL_AND_DESKTOP_NAME, mSourceDesktop.getPool().getId() + ":" + targetDesktopName );
	    commit();
	}

	public void refresh() throws ServiceException {
	    update();
	}

    }

    /**
     * Saves the pre-copy state as a string property and commits the job; refresh reloads the job
     * with update().
     */
    class CommitSourceDesktopOldState implements PersistenceRetryLogic {

	PersistentVM.State mOldState = null;

	public CommitSourceDesktopOldState( final PersistentVM.State oldState ) {
	    mOldState = oldState;
	}

	public void doAction() throws ServiceException {
	    setSourceDesktopOldState( mOldState );
	    commit();
	}

	public void refresh() throws ServiceException {
	    update();
	}

    }

    /**
     * Attaches the new record to its provider and pool, then commits it; refresh updates the
     * provider and pool before the next attempt.
     */
    class AddCopy implements PersistenceRetryLogic {

	Copyable mCopy = null;
	Pool mPool = null;
	DesktopProvider mProvider = null;

	public AddCopy( final Copyable targetCopyable, final Pool inPool, final DesktopProvider inDesktopProvider ) {
	    mCopy = targetCopyable;
	    mPool = inPool;
	    mProvider = inDesktopProvider;
	}

	public void doAction() throws ServiceException {
	    mCopy.setDesktopProvider( mProvider );
	    mCopy.setPool( mPool );
	    mCopy.commit();
	}

	public void refresh() throws ServiceException {
	    mProvider.update();
	    mPool.update();
	}

    }

    public enum TargetType {

	DESKTOP,
	TEMPLATE

    }

    /**
     * TargetType is chosen by callers, while SourceType is private and derived from the source in
     * setSourceType.
     */
    private enum SourceType {

	DESKTOP,
	TEMPLATE,
	REVISION

    }

    private void setSource( final Copyable inCopyable ) throws ServiceException {
	setProperty( SOURCE_EXTERNAL_ID, inCopyable.getExternalId() );
	setProperty( SOURCE_DESKTOP_PROVIDER_ID, inCopyable.getPool().getDesktopProvider().getId() );
    }

    private Copyable getSource() throws ServiceException {
	return CoreFactory.newCopyable(
		( String ) getProperty( SOURCE_EXTERNAL_ID ),
		( String ) getProperty( SOURCE_DESKTOP_PROVIDER_ID ) );
    }

    /**
     * States and types are stored by name and read back with valueOf, so renaming an enum constant
     * makes jobs that are already persisted fail with IllegalArgumentException.
     */
    private void setSourceDesktopOldState( PersistentVM.State state ) {
	setProperty( SOURCE_DESKTOP_STATE, state.toString() );
    }

    private PersistentVM.State getSourceDesktopOldState() throws ServiceException {
	return PersistentVM.State.valueOf( ( String ) getProperty( SOURCE_DESKTOP_STATE ) );
    }

    private void setTargetStorage( final Storage inStorage ) {
	setProperty( TARGET_STORAGE_ID, inStorage.getId() );
    }

    private Storage getTargetStorage() throws ServiceException {
	// Storage is resolved through StorageFactory on every call; nothing is cached in this class.
	return StorageFactory.getStorage( ( String ) getProperty( TARGET_STORAGE_ID ) );
    }

    private void setTargetExternalId( final String inExternalId ) {
	setProperty( TARGET_EXTERNAL_ID, inExternalId );
    }

    private String getTargetExternalId() throws ServiceException {
	return ( String ) getProperty( TARGET_EXTERNAL_ID );
    }

    private void setSuggestedTargetDesktopName( final String inUniqueDesktopName ) {
	setProperty( SUGGESTED_TARGET_DESKTOP_NAME, inUniqueDesktopName );
    }

    private String getSuggestedTargetDesktopName() throws ServiceException {
	return ( String ) getProperty( SUGGESTED_TARGET_DESKTOP_NAME );
    }

    private void setTargetDesktopName( final String inUniqueDesktopName ) {
	setProperty( TARGET_DESKTOP_NAME, inUniqueDesktopName );
    }

    private String getTargetDesktopName() throws ServiceException {
	return ( String ) getProperty( TARGET_DESKTOP_NAME );
    }

    private void setSourceDesktopName( final String inName ) {
	setProperty( SOURCE_DESKTOP_NAME, inName );
    }

    private String getSourceDesktopName() throws ServiceException {
	return ( String ) getProperty( SOURCE_DESKTOP_NAME );
    }

    private void setTmpUuid( final String inTmpUuid ) {
	setProperty( TMP_UUID, inTmpUuid );
    }

    protected String getTmpUuid() {
	return ( String ) getProperty( TMP_UUID );
    }

    private void setTargetType( final TargetType inTargetType ) {
	setProperty( TARGET_TYPE, inTargetType.toString() );
    }

    private TargetType getTargetType() {
	return TargetType.valueOf( ( String ) getProperty( TARGET_TYPE ) );
    }

    private void setSourceType( final Copyable inCopyable ) {
	// Template is tested before Revision; any other Copyable counts as a desktop.
	if ( inCopyable instanceof Template ) {
	    setProperty( SOURCE_TYPE, SourceType.TEMPLATE.toString() );
	}
	else if ( inCopyable instanceof Revision ) {
	    setProperty( SOURCE_TYPE, SourceType.REVISION.toString() );
	}
	else {
	    setProperty( SOURCE_TYPE, SourceType.DESKTOP.toString() );
	}
    }

    private SourceType getSourceType() {
	return SourceType.valueOf( ( String ) getProperty( SOURCE_TYPE ) );
    }

    private boolean isRestarted() throws ServiceException {
	// True once a non-empty target external id is stored, that is, after
	// CommitCalculatedJobParameters has committed in some earlier run of this job.
	return getTargetExternalId() != null && getTargetExternalId().length() > 0;
    }
}
