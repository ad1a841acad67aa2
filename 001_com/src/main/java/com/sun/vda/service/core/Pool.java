/*
 * Wraps one persisted pool record and exposes its settings, its desktops and the assignment of
 * desktops to desktop clients. Extra settings are kept as keyed values in the record's optionals
 * table. Getters and setters delegate to the wrapped PersistentPool, and commit and update replace
 * it with the object the persistence layer returns. Registering the first observer starts a
 * background thread. On jittered timers that thread reloads the pool, tells observers how many
 * desktops to clone and which idle desktops to recycle, and keeps a queue of pre-started
 * "available running" desktops at its configured size. When desktops are powered off or suspended,
 * assignment draws from that queue first.
 */
package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.api.Sysprep;
import com.sun.vda.service.api.SysprepFactory;
import com.sun.vda.service.client.RdpConnectable;
import com.sun.vda.service.core.jobs.CloneJob;
import com.sun.vda.service.core.jobs.DesktopActionJob;
import com.sun.vda.service.core.jobs.Job;
import com.sun.vda.service.core.jobs.JobMgr;
import com.sun.vda.service.persistence.Persistable;
import com.sun.vda.service.persistence.PersistenceException;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentDesktop;
import com.sun.vda.service.persistence.PersistentJob;
import com.sun.vda.service.persistence.PersistentPool;
import com.sun.vda.service.persistence.PersistentPoolClient;
import com.sun.vda.service.persistence.PersistentResourceFilter;
import com.sun.vda.service.persistence.PersistentTemplate;
import com.sun.vda.service.persistence.PersistentTemplateBaseImpl;
import com.sun.vda.service.persistence.PersistentVM;
import com.sun.vda.service.ts.TSDesktopProvider;
import com.sun.vda.service.util.RandomSequence;
import com.sun.vda.service.util.SerializedList;
import com.sun.vda.service.vbox.VBDesktopProvider;
import com.sun.vda.service.vmware.VCDesktopProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Pool implements Persistable {

    /**
     * One generator shared by every pool's observer thread, used only to add random jitter to the
     * wait between event rounds.
     */
    private static final Random RANDOM_SINGLETON = new Random();
    
    private Logger mLogger = Logger.getLogger(getClass().getName());
    /**
     * The wrapped record. Every getter and setter reads or writes it, and commit and update swap
     * in the instance the persistence layer hands back, so other code should not keep a reference
     * to an earlier one.
     */
    private PersistentPool mPersistentPool;
    /**
     * Besides holding the observers, this list is the lock that guards the observer thread's start
     * and stop and every iteration that notifies observers.
     */
    private LinkedList<PoolObserver> mPoolObservers = new LinkedList<PoolObserver>();
    /**
     * Null while no observer is registered; created and started by the first registration and
     * terminated when the last observer leaves.
     */
    private ObserverThread mObserverThread;
    
    /**
     * These flags live only in this instance and are never written to the record, so another Pool
     * object built for the same record keeps its own values.
     */
    private boolean mIsCloning = false;
	private boolean mIsRecycling = false;
    
	/**
	 * The settings object is handed this pool, and the RDP setting methods below only forward to
	 * it.
	 */
	private RdpSettings mRdpSettings = new RdpSettings(this);
	
	/**
	 * Holds the logic for the available-running queue; the observer thread drives it on its own
	 * timer.
	 */
	private RunningQueue mRunningQueue = new RunningQueue();
	
    /**
     * Starts with an empty, unsaved record; commit must be called before it exists in storage.
     */
    public Pool()
    {
        mPersistentPool = new PersistentPool();
    }

    public Pool(PersistentPool persistentPool)
    {
        mPersistentPool = persistentPool;
    }

    /**
     * Loads the pool by name and rejects an unknown name with an unchecked exception rather than
     * returning an empty wrapper.
     */
    public Pool(String name)
        throws ServiceException
    {
        mPersistentPool = PersistentPool.getFromDB(name);
        if (mPersistentPool == null) {
            throw new IllegalArgumentException();
        }
    }

    public Pool(String name, String description)
    {
        mPersistentPool = new PersistentPool();
        mPersistentPool.setName(name);
        mPersistentPool.setDescription(description);
    }

    public PersistentPool getPersistentPool()
    {
        return mPersistentPool;
    }

    /**
     * A null name is rejected, and an unchanged name does nothing. For a VC desktop provider the
     * pool's folders are renamed under the old name first, so a failure there leaves the pool name
     * as it was. The new name is only set here, not committed.
     */
    public void rename(String newName)
        throws ServiceException
    {
        if (newName == null) {
            throw new IllegalArgumentException(
                                    "newName cannot be null");				
        }
        if (!newName.equals(getName())) {
            if (getDesktopProvider() instanceof VCDesktopProvider) {
                ((VCDesktopProvider)getDesktopProvider()).
                            renamePoolFolders(getName(), newName);
            }
            setName(newName);
        }
    }

    public void setName(String name)
        throws ServiceException
    {
        mPersistentPool.setName(name);
    }

    public String getName()
        throws ServiceException
    {
        return mPersistentPool.getName();
    }

    public void setDescription(String description)
        throws ServiceException
    {
        mPersistentPool.setDescription(description);
    }

    public String getDescription()
        throws ServiceException
    {
        return mPersistentPool.getDescription();
    }


    public long getNumberOfDesktops()
        throws ServiceException
    {
        return mPersistentPool.getNumberOfDesktopsInPool();
    }

    public long getNumberOfAssignedDesktops()
        throws ServiceException
    {
        return mPersistentPool.getNumberOfAssignedDesktops();
    }

    public long getNumberOfAvailableDesktops()
        throws ServiceException
    {
        return mPersistentPool.getNumberOfAvailableDesktops();
    }

    /**
     * Template records that match the filter are dropped, so only ordinary desktops come back.
     */
    public Collection<Desktop> getDesktopsByFilterString(String filterString)
        throws ServiceException
    {
        Collection<Desktop> desktops = new LinkedList<Desktop>();
        for (PersistentDesktop pDesk :
             mPersistentPool.getDesktopsByFilterString(filterString)) {
            if (!pDesk.isTemplate()) {
                desktops.add(CoreFactory.newDesktop(pDesk));
            }
        }
        return desktops;
    }


    public int getMaxCloneJobs()
    {
        return mPersistentPool.getMaxCloneJobs();
    }

    public void setMaxCloneJobs(int maxCloneJobs)
    {
        mPersistentPool.setMaxCloneJobs(maxCloneJobs);
    }

    public String getPrimaryNetwork()
        throws ServiceException
    {
        // Returns null when no primary network was ever set, since no default is passed.
        String primaryNetwork = (String) getOptionalValue("poolPrimaryNetworks");
        return primaryNetwork;
    }

    public void setPrimaryNetwork(String primaryNetwork)
        throws ServiceException
    {
        setOptionalValue("poolPrimaryNetworks", primaryNetwork);
    }

    /**
     * When the key is absent a new empty list is returned, so callers never get null.
     */
    public Collection<String> getEnabledNetworks()
    {
        if (getOptionals().containsKey("poolEnabledNetworks")) {
            return (SerializedList<String>)
                    getOptionals().get("poolEnabledNetworks");
        }
        return new SerializedList<String>();
    }

    /**
     * The input is copied into a SerializedList, which is the type the getter casts the stored
     * value back to. An empty collection removes the key, and the getter then reports an empty
     * list.
     */
    public void setEnabledNetworks(Collection<String> enabledNetworks)
    {
        Hashtable<String, Object> optionals = getOptionals();
        if (enabledNetworks.size() != 0) {
            SerializedList<String> sList = new SerializedList<String>();
            for (String network : enabledNetworks) {
                sList.add(network);
            }
            optionals.put("poolEnabledNetworks", sList);
        }
        else {
            optionals.remove("poolEnabledNetworks");
        }
        setOptionals(optionals);
    }


    /**
     * Each persisted client is wrapped by the factory in a new PoolClient on every call.
     */
    public Collection<PoolClient> getPoolClients()
        throws ServiceException
    {
        Collection<PoolClient> poolClients = new LinkedList<PoolClient>();
        for (PersistentPoolClient pclient : mPersistentPool.getPoolClients()) {
            poolClients.add(CoreFactory.newPoolClient(pclient));
        }
        return poolClients;
    }

    /**
     * Builds a fresh provider wrapper from the record on each call, so callers comparing types
     * with instanceof get the concrete provider class.
     */
    public DesktopProvider getDesktopProvider()
        throws ServiceException
    {
        return CoreFactory.newDesktopProvider(
                    mPersistentPool.getDesktopProvider());
    }

    private Collection<Desktop>
    persistentDesktopToDesktopCollection(Collection<PersistentDesktop> pdc)
        throws ServiceException
    {
        Collection<Desktop> desktops = new LinkedList<Desktop>();
        for (PersistentDesktop pDesktop : pdc) {
            desktops.add(CoreFactory.newDesktop(pDesktop));
        }
        return desktops;
    }

    /**
     * The record's template collection is copied before it is walked, so the loop does not iterate
     * the record's own collection while wrapping entries.
     */
    public Collection<Template> getTemplates()
        throws ServiceException
    {
        Collection<Template> templates = new LinkedList<Template>();
        for (PersistentTemplate pTemplate :
             new LinkedList<PersistentTemplate>(mPersistentPool.getTemplates())) {
            templates.add(CoreFactory.newTemplate(pTemplate));
        }
        return templates;
    }

    /**
     * Unlike the filter-string lookup, this wraps every desktop the record returns and does not
     * skip templates.
     */
    public Collection<Desktop> getDesktops()
        throws ServiceException
    {
        return persistentDesktopToDesktopCollection(
                    mPersistentPool.getDesktops());
    }

    /**
     * Used by the observer thread's recycling round; what counts as eligible is decided by the
     * record's query.
     */
    Collection<Desktop> getRecyclingEligibleDesktops()
        throws ServiceException
    {
        return persistentDesktopToDesktopCollection(
                    mPersistentPool.getRecyclingEligibleDesktops());
    }

    Collection<Desktop> getAvailableDesktops()
        throws ServiceException
    {
        return persistentDesktopToDesktopCollection(
                    mPersistentPool.getAvailableDesktops());
    }

    /**
     * Tries up to two candidate lists and returns the first desktop that could be assigned, or
     * null when none could.
     */
    public Desktop assignDesktop(DesktopClient desktopClient)
        throws ServiceException
    {
        Integer errors = 0;
        Desktop desktop = null;

        // For pools whose idle desktops are powered off or suspended, an already started desktop
        // from the available-running queue is preferred so the client need not wait for a boot.
        // The queue is only consulted when its configured size is above zero.
        if (getDesktopPowerState() == PersistentPool.DesktopPowerState.powered_off 
                || getDesktopPowerState() == PersistentPool.DesktopPowerState.suspended) {
            if (getAvailableRunningDesktops() > 0) {
                desktop = assignDesktopFromList(mRunningQueue.getRunningDesktopIds(), desktopClient, errors);
            }
        }
        
        // Reached when the queue was not used or gave no desktop; falls back to every available
        // desktop id in the pool.
        if (desktop == null) {
            desktop = assignDesktopFromList(mPersistentPool.getAvailableDesktopIds(), desktopClient, errors);
        }

        // Only unusual outcomes are logged at finest level: a failed assignment, or one where
        // errors is above zero.
        if ((errors > 0) || (desktop == null)) {
            if (desktop != null) {
                mLogger.finest("Pool_assignDesktop: " +
                    errors + 1 + " attempts required to " +
                    "assign desktop " + desktop.getName() + "[" +
                    desktop.getId() + "]" +
                    " to " + desktopClient.getDistinguishedName());

            } else {
                mLogger.finest("Pool_assignDesktop: " +
                    "Failed to assign a desktop to " +
                    desktopClient.getDistinguishedName());
            }
        }
        return desktop;
    }

    /**
     * Walks the ids in random order and returns the first desktop that is still available,
     * unassigned and runnable, committed with the client. The random order spreads concurrent
     * callers over different desktops. Returns null when the list is empty or every candidate is
     * skipped.
     */
    private Desktop assignDesktopFromList(Collection<String> desktopIds,
                                          DesktopClient desktopClient,
                                          Integer errors)
        throws ServiceException
    {
        Desktop assigned = null;
        // The ids are copied into an array so that the random index sequence can address them by
        // position.
        String[] ids = new String[desktopIds.size()];
        desktopIds.toArray(ids);
        // candidates are tried in random order
        int[] order = new RandomSequence(ids.length).getArray();
        Desktop desktop = null;
        for (int index : order) {
            try {
                desktop = CoreFactory.newDesktop(ids[index]);
                // The state and assignment are read again here because another caller may have
                // taken the desktop after the id list was built.
                if (desktop != null
                        && desktop.getState() == PersistentVM.State.available
                        && desktop.getAssignedDesktopClient() == null) {
                    // An available desktop that is not runnable is left as it is and the loop
                    // moves on to the next candidate.
                    if (desktop.isRunnable()) {
                        desktop.setAssignmentType(getAssignmentType());
                        desktop.assignDesktopClient(desktopClient);
                        // An assigned desktop leaves the available-running queue, so the queue
                        // logic will later start another one to replace it.
                        desktop.setAvailableRunning(false);
                        // The committed object is returned rather than the local one so the caller
                        // sees the stored state.
                        desktop = (Desktop) desktop.commit();
                        return desktop;
                    }
                    mLogger.fine("Dopping un-runnable desktop " + desktop.getName());
                } else {
                    // A candidate that vanished or was taken is counted as an error and skipped.
                    desktop = null;
                    errors++;
                }
            } catch (PersistenceOLException ex) {
                // the desktop was changed concurrently, try the next one
                desktop.unassignDesktopClient();
                // The local assignment is undone and the desktop is dropped so the loop tries the
                // next candidate instead of failing the whole request.
                desktop = null;
                errors++;
            } catch (PersistenceException ex) {
                mLogger.finest("Failed to assign desktop '" + desktop.getName()
                        + "' to desktop client " + desktopClient.getDistinguishedName());
                // Any other persistence failure stops the search and surfaces as an internal error
                // instead of trying the remaining candidates.
                throw new ServiceException("error_internal", ex);
            }
        }
        // Only reached when no candidate was committed; assigned is never set, so this returns
        // null.
        return assigned;
    }

    /**
     * Assigns a desktop in the pool to a desktop client. If no desktop
     * can be assigned, returns the cluster of the pool's desktop provider
     * instead, or null if there is none.
     *
     * @param desktopClient desktop client to receive connection
     *
     * @return connection information, or null if no desktops available
     *
     * @throws ServiceException if an error occurs
     */
    public RdpConnectable acquireDesktop(DesktopClient desktopClient)
        throws ServiceException
    {
        RdpConnectable cluster = null;
        Desktop desktop = assignDesktop(desktopClient);

        // With no desktop assigned, the provider's cluster is returned instead, and that is null
        // when the provider has no cluster address.
        if (desktop == null) {
            cluster = getCluster();
        }
        else {
            cluster = desktop;
        }
        return cluster;
    }
    
    /**
     * The table that all optional settings below read from and write back through setOptionals.
     */
    public Hashtable<String, Object> getOptionals()
    {
        return mPersistentPool.getOptionals();
    }

    public void setOptionals(Hashtable<String, Object> optionals)
    {
        mPersistentPool.setOptionals(optionals);
    }

    /**
     * Get the pool state.
     *
     * @return pool state
     */
    public PersistentPool.PoolState getPoolState()
    {
        return mPersistentPool.getPoolState();
    }

    

    /**
     * Get the minimum number of desktops in the pool.
     *
     * @return number of desktops
     */
    public int getMinDesktopsCount()
    {
        return mPersistentPool.getMinDesktopsCount();
    }

    /**
     * Set the minimum number of desktops in the pool.
     *
     * @param numDesktops minimum number of desktops
     */
    public void setMinDesktopsCount(int numDesktops)
    {
        mPersistentPool.setMinDesktopsCount(numDesktops);
    }

    /**
     * Get the maximum number of desktops in the pool (negative for no limit).
     *
     * @return number of desktops
     */
    public int getMaxDesktopsCount()
    {
        return mPersistentPool.getMaxDesktopsCount();
    }

    /**
     * Set the maximum number of desktops in the pool.
     *
     * @param numDesktops maximum number of desktops
     */
    public void setMaxDesktopsCount(int numDesktops)
    {
        mPersistentPool.setMaxDesktopsCount(numDesktops);
    }

    /**
     * Get the preferred number of desktops in the pool.
     *
     * @return number of desktops
     */
    public int getPreferredDesktopsCount()
    {
        return mPersistentPool.getPreferredDesktopsCount();
    }

    /**
     * Set the preferred number of desktops in the pool.
     *
     * @param numDesktops preferred number of desktops
     */
    public void setPreferredDesktopsCount(int numDesktops)
    {
        mPersistentPool.setPreferredDesktopsCount(numDesktops);
    }

    /**
     * Get whether to stop new assignments to pool.
     *
     * @return true to stop new assignments
     */
    public Boolean getDisableAssignments()
    {
        return mPersistentPool.getDisableAssignments();
    }

    /**
     * Set whether to stop new assignments to pool.
     *
     * @param disableAssignments true to stop new assignments
     */
    public void setDisableAssignments(Boolean disableAssignments)
    {
        mPersistentPool.setDisableAssignments(disableAssignments);
    }

    /**
     * Get the template for desktops assigned from this pool.
     *
     * @return persistent template
     *
     * @throws ServiceException if error occurs
     */
    public Cloneable getAssignedTemplate()
        throws ServiceException
    {
        // Returns the pool's template as stored, without resolving it to a master revision as
        // getCloneTemplate does.
        PersistentTemplateBaseImpl assignedTemplate =
            (PersistentTemplateBaseImpl) mPersistentPool.getTemplate();

        if (assignedTemplate == null) {
            return null;
        }
        else {
            return CoreFactory.newCloneable(assignedTemplate);
        }
    }

    /**
     * Get the template that desktops will be cloned from.
     *
     * @return clone template, or null if the pool has none
     * @throws ServiceException if error occurs
     */
    public Cloneable getCloneTemplate()
        throws ServiceException
    {
        PersistentTemplateBaseImpl cloneTemplate =
            (PersistentTemplateBaseImpl) mPersistentPool.getTemplate();

        if (cloneTemplate == null) {
            return null;
        }
       
        // The factory chooses the concrete Cloneable type for the stored template.
        Cloneable clone = CoreFactory.newCloneable(cloneTemplate);
        // For a locally managed template, clones are made from its master revision rather than the
        // template itself, so the returned id may differ from the stored template's id.
        if (clone instanceof LocallyManagedTemplate) {
            clone = ((LocallyManagedTemplate) clone).getMasterRevision();
        }
        return clone;
    }

	/**
	* Set the template that desktops will be cloned from.
	*
	* @param cloneTemplate template, or null to remove the template
	* @throws ServiceException if error occurs
	*/
    public void setCloneTemplate(Cloneable cloneTemplate)
        throws ServiceException
    {
        // Only the persistence object behind the Cloneable is stored; a null argument removes the
        // pool's template.
        if (cloneTemplate != null) {
            mPersistentPool.setTemplate(
                (PersistentTemplateBaseImpl) cloneTemplate.getPersistenceObject());
        }
        else {
            mPersistentPool.removeTemplate();
        }
    }

    public void removeTemplate()
            throws ServiceException
    {
        mPersistentPool.removeTemplate();
    }

    /**
     * Determine the pools with a specified clone template.
     * 
     * @param clone clone template
     *
     */
    public static Collection<Pool> getPoolsWithCloneTemplate(
                                                Cloneable clone) {
        // Each matching record gets a new Pool wrapper, so these instances share no observer
        // thread or in-memory flags with other Pool objects.
        Collection<Pool> pools = new LinkedList<Pool>();
        for (PersistentPool pPool :
             PersistentPool.getPoolsWithCloneTemplate(clone.getId())) {
            pools.add(new Pool(pPool));
        }
        return pools;
    }

    public String getCustomSpec()
            throws ServiceException
    {
        // The stored spec may hold encrypted passwords; the optional flag records whether it does
        // and defaults to false.
        String spec = mPersistentPool.getCustomSpec();
        Boolean encrypted = (Boolean)getOptionalValue("encryptedSysprepPasswords", Boolean.FALSE);
        
        // Specs stored with encrypted passwords are returned decrypted.
        if (spec != null && !spec.equals("") && encrypted) {
            try {
                    spec = SysprepFactory.loadSysprep(spec, encrypted, null).getDecryptedContent();
            } catch (ServiceException ex) {
                    // If decryption fails the error is only logged, and the spec is returned as
                    // stored.
                    mLogger.throwing(this.getClass().getName(), "getCustomSpec", ex);
            }
        }
        return spec;
    }

    public void setCustomSpec(String customSpec)
    {
        // VBox pools store the sysprep passwords in encrypted form.
        try {
            // Only VirtualBox-based pools encrypt the spec; for other providers it is stored as
            // passed.
            if (getDesktopProvider() instanceof VBDesktopProvider)
            {
                // The flag is set before encryption so that getCustomSpec knows to decrypt what it
                // reads back.
                setOptionalValue("encryptedSysprepPasswords", Boolean.TRUE);
                customSpec = SysprepFactory.loadSysprep(customSpec, false,
                        Sysprep.SysprepPlatform.VBox_20).getEncryptedContent();
            }
        } catch (ServiceException ex) {
            // A failure to load the provider or to encrypt is logged as severe, and the spec
            // passed in is stored as it is.
            Logger.getLogger(Pool.class.getName()).log(Level.SEVERE, null, ex);
        }
        mPersistentPool.setCustomSpec(customSpec);
    }

    public Boolean getApplySysprepState()
    {
        return mPersistentPool.getApplySysprepState();
    }

    public void setApplySysprepState(Boolean applySysprepState)
    {
        mPersistentPool.setApplySysprepState(applySysprepState);
    }
    
    /**
     * Determine whether to automatically clone desktops for this pool.
     *
     * @return true to enable automatic cloning
     */
    public Boolean getEnableAutomaticCloning()
    {
        return mPersistentPool.getEnableAutomaticCloning();
    }

    /**
     * Set whether to automatically clone desktops for this pool.
     *
     * @param enableAutomaticCloning true to enable automatic cloning
     */
    public void setEnableAutomaticCloning(Boolean enableAutomaticCloning)
    {
        mPersistentPool.setEnableAutomaticCloning(enableAutomaticCloning);
    }

    /**
     * Get the idle timeout.
     *
     * @return idle timeout
     */
    public int getIdleTimeout()
    {
        return mPersistentPool.getIdleTimeout();
    }

    /**
     * Set the idle timeout.
     *
     * @param idleTimeout idle timeout
     */
    public void setIdleTimeout(int idleTimeout)
    {
        mPersistentPool.setIdleTimeout(idleTimeout);
    }

    /**
     * Get the permitted age of desktops.
     *
     * @return max age
     */
    public String getMaxAge()
    {
        return mPersistentPool.getMaxAge();
    }

    /**
     * Set the permitted age of desktops.
     *
     * @param expression maximum age expression
     */
    public void setMaxAge(String expression)
    {
        mPersistentPool.setMaxAge(expression);
    }

    /**
     * Get the policy for recycling the desktop.
     *
     * @return recycle policy
     */
    public PersistentPool.RecyclePolicy getRecyclePolicy()
    {
        return mPersistentPool.getRecyclePolicy();
    }

    /**
     * Set the policy for recycling the desktop.
     *
     * @param recyclePolicy recycle policy
     */
    public void setRecyclePolicy(PersistentPool.RecyclePolicy recyclePolicy)
    {
        mPersistentPool.setRecyclePolicy(recyclePolicy);
    }

    /**
     * Get the desktop power state to set after recycling.
     *
     * @return desktop power state
     */
    public PersistentPool.DesktopPowerState getDesktopPowerState()
    {
        return mPersistentPool.getDesktopPowerState();
    }

    /**
     * Set the desktop power state to set after recycling.
     *
     * @param desktopPowerState desktop power state
     */
    public void setDesktopPowerState(
                                PersistentPool.DesktopPowerState desktopPowerState)
    {
        mPersistentPool.setDesktopPowerState(desktopPowerState);
    }

    /**
     * Get the VM name prefix to apply to cloned VMs.
     *
     * @return VM name prefix
     */
    public String getVMNamePrefix()
    {
        return mPersistentPool.getVMNamePrefix();
    }

    /**
     * Set the VM name prefix to apply to cloned VMs.
     *
     * @param vmNamePrefix VM name prefix
     */
    public void setVMNamePrefix(String vmNamePrefix)
    {
        mPersistentPool.setVMNamePrefix(vmNamePrefix);
    }

    /**
     * Get the type of desktop assignment to use.
     *
     * @return assignment type
     */
    public String getAssignmentType()
    {
        return mPersistentPool.getType();
    }

    /**
     * Set the type of desktop assignment to use.
     *
     * @param type assignment type
     */
    public void setAssignmentType(String type)
    {
        mPersistentPool.setType(type);
    }

    /**
     * Get the time the pool was created.
     * 
     * @return creation time
     */
    public java.sql.Timestamp getCreationTime() {
        return mPersistentPool.getCreationTime();
    }
    
    /**
     * Set the time the pool was created.
     *
     * @param creationTime creation time
     */
    public void setCreationTime(java.sql.Timestamp creationTime) {
        mPersistentPool.setCreationTime(creationTime);
    }

    /**
     * Get the last time when recycling was performed.
     *
     * @return last recycle time
     */
    public java.sql.Timestamp getLastRecycleTime()
    {
        return mPersistentPool.getLastRecycleTime();
    }

    /**
     * Set the last time when recycling was performed.
     *
     * @param recycleTime recycle time
     */
    public void setLastRecycleTime(java.sql.Timestamp recycleTime)
    {
        mPersistentPool.setLastRecycleTime(recycleTime);
    }

    /**
     * Set the desktop provider associated with this pool.
     *
     * @param desktopProvider desktop provider
     */
    public void setDesktopProvider(DesktopProvider desktopProvider)
    {
        mPersistentPool.setDesktopProvider(
            desktopProvider.getPersistentDesktopProvider());
    }
	
	public boolean isInUse() {
		return mPersistentPool.isInUse();
	}

    /**
     * Gets the current number of sessions on the desktops in this pool. 
     *
     * @return session counts, empty unless the desktop provider is a
     *          TSDesktopProvider
     * @throws ServiceException if an error occurs
     */
    public Hashtable<String, Integer> getSessionCounts() throws ServiceException {
        // Starts with an empty table and only replaces it when the provider is a terminal server
        // provider, so other pools always get an empty result.
        DesktopProvider desktopProvider = getDesktopProvider();
        Hashtable<String, Integer> sessionCounts = new Hashtable<String, Integer>();
        if (desktopProvider instanceof TSDesktopProvider) {
            sessionCounts = ((TSDesktopProvider)desktopProvider).getSessionCounts();
        }
        return sessionCounts;        
    }
	
    /**
     * Get whether Windows RDP is enabled for the pool.
     * This only applies to pools based on VBDesktopProvider.
     *
     * @return true if RDP is enabled
     * @throws ServiceException if the desktop provider cannot be loaded
     */
    public boolean getWindowsRdpEnabled()
        throws ServiceException
    {
        // The assertion only runs when assertions are enabled; otherwise the value is read for any
        // provider.
        DesktopProvider desktopProvider = getDesktopProvider();
        assert(desktopProvider instanceof VBDesktopProvider) : "Should only be called for VBDesktopProvider based pools";
        
        Hashtable<String, Object> optionals = getOptionals();
        // Defaults to false when the key has never been set.
        Boolean windowsRdpEnabled = (Boolean)getOptionalValue("poolWindowsRdpEnabled", Boolean.valueOf(false));
        return windowsRdpEnabled;
    }

    /**
     * Set whether Windows RDP is enabled for the pool.
     * This only applies to pools based on VBDesktopProvider.
     *
     * @param enable true to enable Windows RDP
     * @throws ServiceException if the desktop provider cannot be loaded
     */
    public void setWindowsRdpEnabled(boolean enable)
        throws ServiceException
    {
        DesktopProvider desktopProvider = getDesktopProvider();
        assert(desktopProvider instanceof VBDesktopProvider) : "Should only be called for VBDesktopProvider based pools";
        // The boolean is boxed to Boolean, the type the getter casts the value back to.
        setOptionalValue("poolWindowsRdpEnabled", enable);
    }

    public boolean isHostNetworkingEnabled()
        throws ServiceException
    {
        Boolean hostNetworkingEnabled = (Boolean)getOptionalValue("poolHostNetworkingEnabled", Boolean.valueOf(false));
        return hostNetworkingEnabled;
    }

    public void setHostNetworkingEnabled(boolean hostNetworkingEnabled)
        throws ServiceException
    {
        setOptionalValue("poolHostNetworkingEnabled", hostNetworkingEnabled);
    }

    public Object getRdpSetting(String key) {
        return mRdpSettings.getValue(key);
    }
    
    public String getRdpSettingsCommandLine() {
        return mRdpSettings.getCommandLine();
    }

    public void setRdpSetting(String key, Object value) {
        mRdpSettings.setValue(key, value);
    }

    public String getCardRemovedAction()
        throws ServiceException
    {
        // Defaults to "ignore" when the pool has no stored action.
        String cardRemovedAction = (String)getOptionalValue("poolCardRemovedAction", "ignore");
        return cardRemovedAction;
    }

    public void setCardRemovedAction(String cardRemovedAction)
        throws ServiceException
    {
        setOptionalValue("poolCardRemovedAction", cardRemovedAction);
    }

    public int getCardRemovedActionTimeout()
        throws ServiceException
    {
        // Defaults to 300 when unset; the value must have been stored as an Integer or the cast
        // fails.
        int cardRemovedActionTimeout =
            ((Integer)getOptionalValue("poolCardRemovedActionTimeout", Integer.valueOf(300))).intValue();
        return cardRemovedActionTimeout;
    }

    public void setCardRemovedActionTimeout(int cardRemovedActionTimeout)
        throws ServiceException
    {
        setOptionalValue("poolCardRemovedActionTimeout", cardRemovedActionTimeout);
    }

    public int getAvailableRunningDesktops() throws ServiceException {
        // Defaults to 0 when unset, and 0 disables the available-running queue: assignment skips
        // it and the queue computes no desktops to add or remove.
        int availableRunningDesktops =
            ((Integer)getOptionalValue("poolAvailableRunningDesktops", Integer.valueOf(0))).intValue();
        return availableRunningDesktops;
    }

    public void setAvailableRunningDesktops(int availableRunningDesktops) throws ServiceException {
        setOptionalValue("poolAvailableRunningDesktops", availableRunningDesktops);
    }

    private Object getOptionalValue(String key)
        throws ServiceException
    {
        return getOptionalValue(key, null);
    }

    /**
     * Returns the stored value, or defaultValue when the key is absent.
     */
    private Object getOptionalValue(String key, Object defaultValue)
            throws ServiceException {
        Hashtable<String, Object> optionals = getOptionals();
        Object value = optionals.get(key);

        if (value == null) {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Reads the table, puts the value and hands the table back to the record. Hashtable rejects
     * null values, so a null value throws here.
     */
    private void setOptionalValue(String key, Object value)
            throws ServiceException {
        Hashtable<String, Object> optionals = getOptionals();
        optionals.put(key, value);
        setOptionals(optionals);
    }

    public void createDesktop(Properties props) {
    }

    /**
     * Generates a desktop name that is not used by any of the other desktops within the pool.
     *
     * @param desktopName The desktopName to make unique.
     * @return String The unique desktop name
     * @throws ServiceException if an error occurs
     */

    public String getUniqueDesktopName(String desktopName) throws ServiceException {
        // Appends " 2", " 3" and so on until the name is free. For example, if "Desk" and "Desk 2"
        // are used, the result is "Desk 3"; an unused name comes back unchanged. Names of desktops
        // still being cloned count as used.
        Collection<String> usedNames = getUsedDesktopNames();
        String uniqueName = desktopName;
        int index = 2;
        if (usedNames.contains(desktopName)) {
            while (usedNames.contains(desktopName + " " + index))
                index++;
            uniqueName = desktopName + " " + index;
        }
        return uniqueName;
    }

    public Collection<ResourceFilter> getResourceFilters()
        throws ServiceException
    {
        Collection<ResourceFilter> filters = new LinkedList<ResourceFilter>();
        for (PersistentResourceFilter pResourceFilter : 
                mPersistentPool.getResourceFilters()) {
            filters.add(CoreFactory.newResourceFilter(pResourceFilter));
        }
        return filters;
    }

    /**
     * A null filter is ignored; so is a null filter passed to removeResourceFilter.
     */
    public void addResourceFilter(ResourceFilter resourceFilter)
    {
        if (resourceFilter != null) {
            mPersistentPool.addResourceFilter(resourceFilter.
                                        getPersistentResourceFilter());
        }
    }

    public void removeResourceFilter(ResourceFilter resourceFilter)
    {
        if (resourceFilter != null) {
            mPersistentPool.removeResourceFilter(resourceFilter.
                                        getPersistentResourceFilter());
        }
    }

    /**
     * When the record refuses the lock-down, the pool's name is passed in the error. On success
     * the pool is reloaded so this instance sees the new state.
     */
    public void lockDownPool()
        throws ServiceException
    {
        if (!mPersistentPool.tryLockDownPool("Cannot lock pool for deletion")) {
            String args[] = new String[1];
            args[0] = getName();
            throw new ServiceException("error_lockdown_pool", args);
        }
        update();
    }

    public boolean isLockedDown()
    {
        // A locked-down pool is one whose state is system_use; the observer thread stops once it
        // sees this.
        return (mPersistentPool.getPoolState() ==
                                    PersistentPool.PoolState.system_use);
    }

    /**
     * All three fields are only set in memory; nothing here commits them.
     */
    public void unlockPool(boolean disableAssignments, boolean enableAutomaticCloning) {
        mPersistentPool.setPoolState(PersistentPool.PoolState.available);
        mPersistentPool.setDisableAssignments(disableAssignments);
        mPersistentPool.setEnableAutomaticCloning(enableAutomaticCloning);
    }

    // Persistable implementation

    public String getId()
    {
        return mPersistentPool.getId();
    }

    /**
     * Saves the record and keeps the instance the persistence layer returns. The cast lets callers
     * assign the result to any type, so a wrong target type fails only at run time.
     */
    public <T> T commit()
        throws ServiceException
    {
        mPersistentPool = (PersistentPool) mPersistentPool.commit();
        return (T) this;
    }

    public void destroy()
        throws ServiceException
    {
        mPersistentPool.destroy();
    }

    /**
     * Reloads the record from storage, replacing the wrapped instance, and returns this pool.
     */
    public <T> T update()
    {
        mPersistentPool = (PersistentPool) mPersistentPool.update();
        return (T) this;
    }

    // Support for cloning
	
	/**
	* Marks the pool as currently cloning.
	*/
	public void startCloning() {
		// Only this in-memory flag changes; nothing is persisted.
		mIsCloning = true;
	}
	
	public void stopCloning() {
		mIsCloning = false;
	}
	
	public boolean isCloning() {
		return mIsCloning;
	}

	// Support for recycling
	public void startRecycling() {
		// Like the cloning flag, these recycling flags are held in memory by this instance only.
		mIsRecycling = true;
	}

	public void stopRecycling() {
		mIsRecycling = false;
	}

	public boolean isRecycling() {
		return mIsRecycling;
	}
	
    // Utility methods

    public final boolean equals(Object obj)
    {
		// Two pools are equal when their records are equal. A pool without a record equals
		// nothing, since the inherited equals returns false for a null argument.
		if ((getPersistentPool() == null) && (obj == null)) {
	            return super.equals(obj);
		}
        if (obj instanceof Pool) {
	    PersistentPool objPool = getPersistentPool();
            if (objPool != null) {
	        return objPool.equals(((Pool) obj).getPersistentPool());
	    }
        }
        return false;
    }

    /**
     * Uses the record's hash whenever a record is set, which matches equals.
     */
    public final int hashCode()
    {
		return ((getPersistentPool() == null) ? super.hashCode() :
                                    getPersistentPool().hashCode());
    }

    /**
     * Gets the next available clone name for the pool.
     * @return A String corresponding to the next available clone name.
     * @throws ServiceException if an error occurs
     */

    public String getNextCloneName() throws ServiceException {
        // Builds the next clone name from the VM name prefix plus the lowest free number among the
        // names already in use.
        Set<String> desktopNames = getUsedDesktopNames();
        int currentCount = 0;
        String vmNamePrefix = getVMNamePrefix();
        // Trailing zeros on the prefix set the zero-padding width: "Desk000" becomes "Desk" with
        // width 3. Any zero at the end is stripped, so "Desk10" becomes "Desk1" with width 1.
        while (vmNamePrefix.endsWith("0")) {
            vmNamePrefix = vmNamePrefix.substring(0, vmNamePrefix.length() - 1);
            currentCount = currentCount + 1;
        }
        // The stripped prefix is placed in the pattern as it is, followed by one or more digits at
        // the end of the name.
        Pattern pattern = Pattern.compile(vmNamePrefix + "(\\d+)$");
        List<Integer> existingDesktopNameNumbers = new LinkedList<Integer>();

        for (String desktopName : desktopNames) {
                Matcher matcher = pattern.matcher(desktopName);
                // Names that end in digits after the prefix contribute their number; names that
                // don't match are ignored.
                if (matcher.find() && matcher.groupCount() > 0) {
                    try {
                            int desktopCount =
                                    Integer.parseInt(matcher.group(1));
                            existingDesktopNameNumbers.add(new Integer(desktopCount));
                    } catch (NumberFormatException ex) {
                            //We ignore the exception here because it
                            //means that the desktop name did
                            //not match the number that we looked for.
                    }
            }
        }

        // For used numbers 1, 2 and 4 this yields 3, which fills the gap.
        int countNext = getNextNumber(existingDesktopNameNumbers);
        String padCount = "";
        // A width of 3 gives the format "%1$03d", so the next number 3 becomes "003" and the name
        // "Desk003". With no trailing zeros the plain format "%1$d" is used.
        if (currentCount > 0)
            padCount = "0" + currentCount;

        return vmNamePrefix +
                String.format("%1$" + padCount + "d", countNext);
    }

    /**
     * Returns all the desktop names in this pool.
     * @return Collection<String> of desktop names.
     * @throws ServiceException if an error occurs
     */

    public Collection<String> getAllDesktopNames()
                            throws ServiceException {
        // Only names the record knows; the used-name set below also adds provider names and names
        // of desktops still being cloned.
        return mPersistentPool.getDesktopNames();
    }

    /**
     * This returns all the desktop names within the pool, including any persistent
     * desktop names and any desktops that are currently being cloned.
     * This collection is used to determine names for desktops to avoid name
     * clashes with existing desktops.
     * @return A collection of desktop names
     */
    public Set<String> getUsedDesktopNames()
                                throws ServiceException {
        // A set, so a name that is both on the provider and in a clone job appears once.
        Set<String> cloneNames = new HashSet<String>();
        cloneNames.addAll(getDesktopProvider().getUsedDesktopNames(this));
        LinkedList<PersistentJob.JobStatus> status =
                new LinkedList<PersistentJob.JobStatus>();
        // Running, queued and canceling clone jobs are treated as still owning their clone names.
        status.add(PersistentJob.JobStatus.RUNNING);
        status.add(PersistentJob.JobStatus.QUEUED);
        status.add(PersistentJob.JobStatus.CANCELING);

        for (Object job : JobMgr.getInstance().getJobs(PersistentJob.JobType.CLONE,
                                        getId(), status, false)) {
            CloneJob clone = (CloneJob) job;
            // Jobs that have finished, or that belong to another pool, are skipped.
            if (!clone.isFinished() && clone.getPool().equals(this)) {
                cloneNames.add(clone.getCloneName());
            }
        }

        return cloneNames;
    }

    /* Gets the cluster of this pool's desktop provider, or null if the
     * provider has no cluster address.
     */
    private Cluster getCluster()
        throws ServiceException
    {
        // A missing provider or missing cluster address gives null.
        Cluster cluster = null;
        String icebergHost =
                (getDesktopProvider() == null ? null :
                    getDesktopProvider().getClusterIpOrDns());
        if (icebergHost != null) {
            // The port is passed as -1.
            cluster = new Cluster(icebergHost,
                                  -1,
                                  this);
        }
        return cluster;
    }

    /**
     * Determines the next number that should be used by sorting on order the
     * list of used numbers and then finding any gaps in the list of used numbers
     * or returning the largest value in the used numbers list +1
     *
     * @param usedNumbers The sequence numbers which have been used already
     * @return Integer
     */
    private int getNextNumber(List<Integer> usedNumbers) {
        // Sorts the caller's list in place, then looks for the lowest number not in it. The list
        // starts as []: gives 1; [2,3] gives 1; [1,2,4] gives 3; [1,2,3] gives 4. Duplicates such
        // as [1,1,2] are stepped over and give 3.
        Collections.sort(usedNumbers);
        int desiredCount = -1;
        // An empty list, or one whose smallest entry is above 1, leaves 1 free.
        if (usedNumbers.size() == 0 || usedNumbers.get(0) > 1) {
            desiredCount = 1;
        }
        int i = 0;
        // Scans adjacent pairs for the first gap; the first missing number after the pair's lower
        // value is used.
        while ((desiredCount == -1) && (i < usedNumbers.size() - 1)) {
               if (usedNumbers.get(i + 1) > (usedNumbers.get(i) + 1))
                   desiredCount = usedNumbers.get(i) + 1;
               i++;
        }
        // With no gap the number after the largest is used. This read is only reached with a
        // non-empty list, since an empty list has already chosen 1.
        if (desiredCount == -1) {
                desiredCount = usedNumbers.get(usedNumbers.size() - 1) + 1;
        }
        return desiredCount;
    }

    /**
     * Register a pool observer.
     *
     * @param poolObserver pool observer
     */
    protected void registerObserver(PoolObserver poolObserver)
    {
        // Adding to the list and starting the thread happen under one lock, so two concurrent
        // registrations cannot start two threads.
        synchronized (mPoolObservers) {
            mPoolObservers.add(poolObserver);
            if (mObserverThread == null) {
                mObserverThread = new ObserverThread();
                mObserverThread.start();
            }
        }
    }

    /**
     * Unregister a pool observer.
     *
     * @param poolObserver pool observer
     */
    protected void unregisterObserver(PoolObserver poolObserver)
    {
        // When the last observer leaves, the thread is told to stop and the reference cleared, so
        // a later registration starts a new thread.
        synchronized (mPoolObservers) {
            mPoolObservers.remove(poolObserver);
            if (mPoolObservers.isEmpty()) {
                mObserverThread.terminate();
                mObserverThread = null;
            }
        }
    }

    /**
     * Get registered observers.
     *
     * @return pool observers
     */
    protected LinkedList<PoolObserver> getRegisteredObservers()
    {
        // Returns the live list, not a copy; callers that iterate it should hold its lock as the
        // observer thread does.
        return mPoolObservers;
    }

    public void retryDestroy(String reason) throws ServiceException {
        mPersistentPool.retryDestroy(reason);
    }

	private static final String ENCRYPTED_SYSPREP_PASSWORDS = "encryptedSysprepPasswords";

	/**
	 * Keeps a set number of available desktops already started and flagged "available running", so
	 * assignment in powered-off or suspended pools can hand out one that is running. Desktops
	 * being started are held in system_use so that assignment cannot take them halfway.
	 */
	private class RunningQueue {

		/**
		 * Returns ids of available desktops that carry the available-running flag. On a
		 * ServiceException it logs and returns the ids gathered so far.
		 */
		public Collection<String> getRunningDesktopIds() {
			LinkedList<String> runningDesktopIds = new LinkedList<String>();
			
			try {
				// The id collection is copied before the loop, which then builds a desktop for
				// each id.
				for (String desktopId : new ArrayList<String>(getPersistentPool().getAvailableDesktopIds())) {
					Desktop desktop = CoreFactory.newDesktop(desktopId);
					if (desktop.isAvailableRunning()) {
						runningDesktopIds.add(desktop.getId());
					}
				}
			} catch (ServiceException ex) {
				mLogger.fine("Failed to get running desktop Ids.");
			}
			return runningDesktopIds;
		}

		/**
		 * A desktop still flagged as available running but no longer running loses the flag and
		 * keeps its state, since the state passed is null.
		 */
		private void updateStates() throws ServiceException {
			for (Desktop desktop : getDesktops()) {
				if (desktop.isAvailableRunning() && !desktop.isRunning()) {
					revertDesktop(desktop, null);
				}
			}
		}

		/**
		 * One round of queue upkeep. It is skipped while host or storage maintenance jobs run, and
		 * any exception is logged so that the observer thread keeps going.
		 */
		public void sendUpdateEvents() {
			try {
				if (shouldRun()) {
					mLogger.fine("Sending Available Running events for Pool '"
							+ getPersistentPool().getName() + "'.");
					updateStates();
					
					int desktopsNeeded = getDesktopsNeeded();
					
					// Zero falls here too; with nothing needed, no desktop is picked.
					if (desktopsNeeded >= 0) {
						addDesktops(desktopsNeeded);
					} else {
						// A negative count means too many flagged desktops; its absolute value is
						// how many to take out of the queue.
						removeDesktops(desktopsNeeded * -1);
					}
				} else {
					mLogger.fine("Skipping Available Running events for Pool '" + getPersistentPool().getName()
							+ "', maintenance Jobs in progress.");
				}

			} catch (Exception e) {
				// Protect against Thread terminations due to system issues
				mLogger.warning("An error occurred while updating the available running queue: " + e.getMessage());
			}
		}

		/**
		 * Returns the configured size minus the number flagged now. For example, configured 3 and
		 * flagged 1 gives 2, and configured 2 and flagged 4 gives -2.
		 */
		private int getDesktopsNeeded() throws ServiceException {			
			int availableRunningCount = getAvailableRunningDesktops(); 
			// A size of 0 turns the queue off: it returns 0 without reloading, so flagged desktops
			// are not removed either.
			if (availableRunningCount == 0) {
				return 0;
			}
			// The pool is reloaded before counting so the count reflects current storage.
			update();
			
			int desktopsNeeded = availableRunningCount - getAvailableRunningCount();
			mLogger.fine("Pool " + getPersistentPool().getName() + " needs " + desktopsNeeded
					+ " available running desktops.");
			return desktopsNeeded;
		}

		/**
		 * Counts flags across every desktop of the pool, not only available ones.
		 */
		private int getAvailableRunningCount() throws ServiceException {
			int availableRunning = 0;
			for (Desktop desktop : getDesktops()) {
				if (desktop.isAvailableRunning()) {
					availableRunning++;
				}
			}
			return availableRunning;
		}

		/**
		 * Starts each desktop reserved by getDesktopsToAdd and then marks it available again. A
		 * desktop that cannot be started is returned to available and loses its flag.
		 */
		private void addDesktops(int desktopsNeeded) throws ServiceException {
			Collection<Desktop> desktopsToAdd = getDesktopsToAdd(desktopsNeeded);
			for (Desktop desktop : desktopsToAdd) {
				// Reloaded first because getDesktopsToAdd committed changes to it.
				desktop = desktop.update();
				try {
					
					// The count is checked again before each start, since another service may have
					// filled the queue meanwhile; a surplus desktop is released unstarted.
					if (hasExceededRunningCount()) {
						revertDesktop(desktop, PersistentVM.State.available);
					} else {
						
						// Waits until the start job ends and throws when it did not complete, so
						// the state is only set back to available after a successful start.
						startDesktop(desktop);

						// The state change is committed through the retry helper, which retries
						// persistence errors with this action.
						CommitDesktopState commitDesktopImpl = 
								new CommitDesktopState(desktop, PersistentVM.State.available);
						PersistenceManager.retry(commitDesktopImpl, "Error setting desktop state");
					}
				} catch (ServiceException ex) {
					mLogger.warning("Error adding desktop " + desktop.getName() + " to available running queue.");
					// Reached when the start or the commit failed; the desktop becomes available
					// and leaves the queue.
					revertDesktop(desktop, PersistentVM.State.available);
				}
			}
		}
		
		/**
		 * Retry action that sets the stored state and commits; refresh reloads the desktop between
		 * attempts.
		 */
		class CommitDesktopState implements PersistenceRetryLogic {
			private Desktop mDesktop;
			private PersistentVM.State mDesktopState;

			public CommitDesktopState(Desktop desktop, PersistentVM.State state) {
				mDesktop = desktop;
				mDesktopState = state;
			}

			@Override
			public void doAction() throws ServiceException {
				mDesktop.setState(mDesktopState);
				mDesktop.commit();
			}

			@Override
			public void refresh() throws ServiceException {
				mDesktop.update();
			}
		}

		/**
		 * Clears the flag on up to extraDesktops available desktops, then stops or suspends each
		 * one still running to match the pool's power state. With any other power state the
		 * desktop keeps running.
		 */
		private void removeDesktops(int extraDesktops) throws ServiceException {
			Collection<String> desktopIds = getPersistentPool().getAvailableDesktopIds();
			int removed = 0;
			for (String desktopId : desktopIds) {
				// Stops as soon as enough desktops have been taken out of the queue.
				if (removed == extraDesktops) {
					return;
				}
				Desktop desktop = CoreFactory.newDesktop(desktopId);
				if (desktop.isAvailableRunning()) {
					try {
						// The flag is committed before the power action, so assignment no longer
						// sees the desktop as queued while it is shutting down.
						desktop.setAvailableRunning(false);							
						desktop.commit();
						
						if (desktop.isRunning()) {
							PersistentPool.DesktopPowerState powerState = getDesktopPowerState();
							// Stop and suspend submit jobs without waiting for them to finish.
							if (powerState.equals(PersistentPool.DesktopPowerState.powered_off)) {
								stopDesktop(desktop);
							} else if (powerState.equals(PersistentPool.DesktopPowerState.suspended)) {
								suspendDesktop(desktop);
							}
						}
						
						removed++;
						mLogger.fine("Stopped extra available running desktop " + desktop.getName());
					} catch (PersistenceOLException ex) {
						// A concurrent change means this desktop is not counted as removed, and
						// the loop tries the next one.
						mLogger.finest("Failed to add desktop " + desktop.getName()
								+ " to queue, another service might have won.");
					}
				}
			}
		}
		
		/**
		 * Reloads the pool and reports whether more desktops are flagged than the configured size.
		 */
		private boolean hasExceededRunningCount() throws ServiceException {
			update();
			
			int configuredCount = getAvailableRunningDesktops();
			int currentCount = getAvailableRunningCount();
			
			return currentCount > configuredCount;
		}

		/**
		 * Reserves up to desktopsNeeded available, unflagged desktops in random order by
		 * committing system_use plus the flag. Random order spreads picks when several services do
		 * this at once.
		 */
		private Collection<Desktop> getDesktopsToAdd(int desktopsNeeded) throws ServiceException {
			List<Desktop> desktopsAdded = new ArrayList<Desktop>();

			Collection<String> desktopIds = getPersistentPool().getAvailableDesktopIds();
			List<String> desktopIds2 = new ArrayList<String>(desktopIds);
			// Shuffles a copy, so the id collection obtained from the record is left as it is.
			Collections.shuffle(desktopIds2);

			int added = 0;
			for (String desktopId : desktopIds2) {
				// With zero needed this returns at once with an empty list.
				if (added == desktopsNeeded) { 
					return desktopsAdded;					
				}
				
				Desktop desktop = CoreFactory.newDesktop(desktopId);
				// Already flagged desktops are skipped and do not count toward the number needed.
				if (!desktop.isAvailableRunning()) {
					try {
						// system_use keeps assignment from picking the desktop while it is being
						// started; addDesktops sets it back to available afterward.
						desktop.setState(PersistentVM.State.system_use);
						desktop.setAvailableRunning(true);
						desktop.commit();
						
						desktopsAdded.add(desktop);
						mLogger.fine("Set desktop " + desktop.getName() + " to system_use AND available running.");
					} catch (PersistenceOLException ex) {
						mLogger.finest("Failed to add desktop " + desktop.getName()
								+ " to queue, another service might have won.");
					}
					// The counter counts attempts, so a desktop lost to a concurrent change still
					// takes one of the slots and fewer desktops may be returned.
					added++;
				} 
			}
			return desktopsAdded;
		}

		/**
		 * A desktop without a persistence object is skipped without error.
		 */
		private void startDesktop(Desktop desktop) throws ServiceException {
			if (desktop.getPersistenceObject() == null) {
				// Nothing to act on without a persistent object
				return;
			}
			Job job = new DesktopActionJob(desktop, DesktopActionJob.Action.START);
			JobMgr.getInstance().submitJob(job);
			// Blocks until the start job ends; any other outcome reloads the job and throws with
			// its progress detail as the message.
			if (JobMgr.getInstance().waitForCompletion(job) != Job.Status.COMPLETED) {
				job.update();
				throw new ServiceException(job.getProgressDetail());
			}
		}

		/**
		 * Submits a stop job and returns at once without waiting for it; a desktop without a
		 * persistence object is skipped.
		 */
		private void stopDesktop(Desktop desktop) throws ServiceException {
			if (desktop.getPersistenceObject() == null) {
				// Nothing to act on without a persistent object
				return;
			}
			DesktopActionJob desktopActionJob = new DesktopActionJob(desktop, DesktopActionJob.Action.STOP);
			JobMgr.getInstance().submitJob(desktopActionJob);
		}
		
		/**
		 * Submits a suspend job without waiting, as stop does.
		 */
		private void suspendDesktop(Desktop desktop) throws ServiceException {
			if (desktop.getPersistenceObject() == null) {
				// Nothing to act on without a persistent object
				return;
			}
			DesktopActionJob desktopActionJob = new DesktopActionJob(desktop, DesktopActionJob.Action.SUSPEND);
			JobMgr.getInstance().submitJob(desktopActionJob);
		}
		
		/**
		 * Clears the flag, and sets the state when one is given, through the retry helper. A
		 * failure is only logged, so callers carry on.
		 */
		private void revertDesktop(Desktop desktop, PersistentVM.State state) {
			String name = null;
			try {
				name = desktop.getName();

				RevertDesktopState revertDesktopImpl = 
						new RevertDesktopState(desktop, state);
				
				PersistenceManager.retry(revertDesktopImpl, "Error setting desktop state");
			} catch (ServiceException ex) {
				mLogger.warning("Failed to revert desktop " + name + " from available running.");
			}
		}
		
		/**
		 * Retry action behind revertDesktop; a null state keeps the desktop's current state and
		 * only the flag is cleared.
		 */
		class RevertDesktopState implements PersistenceRetryLogic {
			private Desktop mDesktop;
			private PersistentVM.State mState;

			public RevertDesktopState(Desktop desktop, PersistentVM.State state) {
				mDesktop = desktop;
				mState = state;
			}

			@Override
			public void doAction() throws ServiceException {
				if (mState != null) {
					mDesktop.setState(mState);
				}
				mDesktop.setAvailableRunning(false);
				mDesktop.commit();
			}

			@Override
			public void refresh() throws ServiceException {
				mDesktop.update();
			}
		}
		
		/**
		 * A failure to count maintenance jobs counts as a reason not to run the round.
		 */
		private boolean shouldRun() {
			try {
				return getMaintenanceJobCount() == 0;
			} catch (ServiceException ex) {
				return false;
			}
		}
		
		/**
		 * Counts running host and storage maintenance jobs across the whole system, not just this
		 * pool, since no target id is given.
		 */
		private int getMaintenanceJobCount() throws ServiceException {
			JobMgr jobMgr = JobMgr.getInstance();
			LinkedList<PersistentJob.JobStatus> statusFilter = new LinkedList<PersistentJob.JobStatus>();
			statusFilter.add(PersistentJob.JobStatus.RUNNING);
			
			int maintenanceJobCount =
					jobMgr.getJobCount(PersistentJob.JobType.HOST_MAINTENANCE_MODE, null, statusFilter)
					+ jobMgr.getJobCount(PersistentJob.JobType.STORAGE_MAINTENANCE_MODE, null, statusFilter);
			
			return maintenanceJobCount;
		}

	}

	/**
	 * Background loop for one pool. It runs three rounds on their own timers — clone, recycle and
	 * queue — each with random jitter, and sleeps until the next one is due.
	 */
	class ObserverThread extends Thread
    {
        /**
         * Base waits in seconds. Jitter adds up to half of each, less one second: clone rounds
         * come every 15 to 21 seconds, recycle every 60 to 89 and queue every 30 to 44.
         */
        private static final int WAIT_SECONDS_CLONE = 15;
        private static final int WAIT_SECONDS_RECYCLE = 60;
		private static final int WAIT_SECONDS_QUEUE = 30;
        /**
         * Read and written only under this thread object's lock, through shouldRun and terminate.
         */
        private boolean mShouldRun = true;
        private final Logger mLogger =
                Logger.getLogger(getClass().getName());

        public void run()
        {
            mLogger.finest("Observer thread for pool '" +
                           mPersistentPool.getName() +
                           "' starting");

            // All timers start at zero, so the first pass runs all three rounds at once.
            int cloneSecondsRemaining = 0;
            int recycleSecondsRemaining = 0;
			int runningQueueSecondsRemaining = 0;

            while (shouldRun())
            {
                // Each round runs when its timer reaches zero and then resets the timer with fresh
                // jitter.
                if (cloneSecondsRemaining <= 0) {
                    sendCloneEvents();
                    cloneSecondsRemaining = WAIT_SECONDS_CLONE +
                        RANDOM_SINGLETON.nextInt(WAIT_SECONDS_CLONE / 2);
                }
                if (recycleSecondsRemaining <= 0) {
                    sendRecycleEvents();
                    recycleSecondsRemaining = WAIT_SECONDS_RECYCLE +
                        RANDOM_SINGLETON.nextInt(WAIT_SECONDS_RECYCLE / 2);
                }
				if (runningQueueSecondsRemaining <= 0) {
					mRunningQueue.sendUpdateEvents();
					runningQueueSecondsRemaining = WAIT_SECONDS_QUEUE + RANDOM_SINGLETON.nextInt(WAIT_SECONDS_QUEUE / 2);
				}

                int sleepTime;

                // Sleeps for the shortest remaining time and takes it off all three timers. For
                // example, timers of 17, 72 and 35 sleep 17 and leave 0, 55 and 18, so only the
                // clone round runs next.
                sleepTime = ((cloneSecondsRemaining < recycleSecondsRemaining) ? cloneSecondsRemaining : recycleSecondsRemaining);			
                sleepTime = ((sleepTime < runningQueueSecondsRemaining) ? sleepTime : runningQueueSecondsRemaining);			
                recycleSecondsRemaining -= sleepTime;
                cloneSecondsRemaining -= sleepTime;
				runningQueueSecondsRemaining -= sleepTime;
				
                // terminate interrupts this sleep; the exception is ignored and the loop checks
                // shouldRun again.
                try {
                    sleep(sleepTime * 1000);
                }
                catch (InterruptedException e) {
                }
            }

            mLogger.finest("Observer thread for pool '" +
                           mPersistentPool.getName() +
                           "' stopping");
        }

        /**
         * Synchronized with shouldRun so that the stop request cannot race with the check.
         */
        public synchronized void terminate()
        {
            mShouldRun = false;
            interrupt();
        }

        /**
         * Get the count of desktops to be cloned.
         *
         * @return clone count, zero or less if no cloning necessary
         * @throws ServiceException on error
         */
        private long getNeededCloneCount()
            throws ServiceException
        {
            // Counts how many desktops to clone: the larger of the shortfall against the minimum
            // unassigned count and the shortfall against the preferred total, capped by the room
            // left under the maximum.
            long currentCount = getNumberOfDesktops();
            long maxDesktopCount = getMaxDesktopsCount();
            long minCloneCount;

            // if max desktops has been reached, no clones are needed
            if (maxDesktopCount >= 0) {
                // With max 10 and 8 desktops, at most 2 more may be cloned; at or above the
                // maximum this returns 0 at once.
                minCloneCount = maxDesktopCount - currentCount;
                if (minCloneCount <= 0) {
                    return 0;
                }
            }
            else {
                // -1 marks that no maximum applies and is never used as a real count.
                minCloneCount = -1;
            }

            // count of desktops that are available to assign immediately
            long immediateCount = currentCount -
                        getNumberOfAssignedDesktops();

            // clones to meet minimum count
            long immediateCloneCount = getMinDesktopsCount() - immediateCount;

            // clones to meet preferred count
            long preferredCloneCount = getPreferredDesktopsCount() -
                                    currentCount;

            // For example, 8 desktops with 5 assigned leave 3 unassigned. A minimum of 5 needs 2,
            // and a preferred count of 12 needs 4, so 4 is taken.
            long missingCount = (immediateCloneCount > preferredCloneCount) ?
                                    immediateCloneCount :
                                    preferredCloneCount;

            // In that example the room of 2 under the maximum caps the 4 to 2. The result may be
            // zero or negative when nothing is short.
            if (minCloneCount != -1) {
                missingCount = (missingCount > minCloneCount) ?
                                    minCloneCount :
                                    missingCount;
            }

            return missingCount;
        }

        /**
         * Send clone events to observers as necessary.
         */
        private void sendCloneEvents()
        {
            // Reloads the pool, works out the shortfall and tells each observer how many desktops
            // it needs. Errors are logged so the thread survives.
            try {
                // Reload the pool to work on its current state.
                update();

                // With automatic cloning off, observers are not told anything.
                if (!getEnableAutomaticCloning()) {
                    return;
                }

                long cloneDesktopCount = getNeededCloneCount();
                Cloneable cloneTemplate = getCloneTemplate();

                // No clone template, or no shortfall, ends the round with a finest-level log
                // giving the reason.
                if ((cloneTemplate == null) || (cloneDesktopCount <= 0)) {
                    StringBuilder logMsg =
                        new StringBuilder("Skipping cloning for pool '" +
                                          mPersistentPool.getName() +
                                          "'. Cause: ");

                    logMsg.append(((cloneTemplate == null) ?
                                   "No template specified for pool." :
                                   "Sufficient desktops available."));
                    mLogger.finest(logMsg.toString());
                    return;
                }

                mLogger.finest(cloneDesktopCount +
                               " desktops need to be cloned in pool '" +
                               mPersistentPool.getName() +
                               "'.");

				// Notifies under the observer-list lock, so registration changes wait until the
				// round is done.
				synchronized (mPoolObservers) {
                    for (PoolObserver observer : mPoolObservers) {
                        observer.desktopsNeeded(Pool.this, cloneDesktopCount);
                    }
                }

            } catch (Exception ex) {
                mLogger.warning("Observer thread for pool '" +
                                mPersistentPool.getName() +
                                "' " +
                                "encountered exception. " +
                                ex.toString());

                mLogger.throwing("Pool.ObserverThread",
                                 "sendCloneNotifications",
                                 ex);
            }
        }

        /**
         * Reloads the pool, then for each recycling-eligible desktop that is idle and not
         * permanent tells observers how to recycle it: destroy, or the pool's policy. It also
         * trims desktops above the preferred count while keeping the minimum unassigned.
         */
        private void sendRecycleEvents()
        {
            try {
                update();

                Collection<Desktop> rDesktops =
                        getRecyclingEligibleDesktops();

                // A null collection ends the round without notifying anyone.
                if (rDesktops == null) {
                    return;
                }

                // The provider refreshes each candidate's OS status before idleness is checked.
                getDesktopProvider().updateDesktopsOsStatus(rDesktops);

                PersistentPool.DesktopPowerState rState = getDesktopPowerState();
                PersistentPool.RecyclePolicy rPolicy = getRecyclePolicy();

                // availableCount is the minimum number of unassigned desktops to keep, and
                // unAssignedDesktops the number unassigned now.
                long availableCount = getMinDesktopsCount();
                long desktopCount = getNumberOfDesktops();
                long unAssignedDesktops = desktopCount -
                            getNumberOfAssignedDesktops();

                long excessCount;

                // Under the destroy policy no excess is counted, since every recycled desktop is
                // destroyed anyway. Otherwise the excess is the total less the preferred count: 12
                // desktops with a preferred count of 10 give 2.
                if (rPolicy == PersistentPool.RecyclePolicy.destroy)
                    excessCount = 0;
                else
                    excessCount = desktopCount -
                            getPreferredDesktopsCount();

                for (Desktop desktop : rDesktops) {
                    boolean idle = desktop.needsRecycling(getIdleTimeout());

                    // permanent desktops do not get recycled
                    if ("permanent".equals(desktop.getAssignmentType())) {
                        continue;
                    }

                    // Only idle desktops produce a notification; defective desktops and ones built
                    // from another template are always destroyed and reduce the excess.
                    if (idle) {
                        boolean recycle = false;
                        Cloneable cloneTemplate = getCloneTemplate();
                        String desktopTemplateId = desktop.getTemplateId();
                        if (desktop.getState().
                                equals(PersistentVM.State.defective)) {
                            recycle = true;
                            --excessCount;

                            mLogger.finest("Desktop '" +
                                           desktop.getName() +
                                           "' will be destroyed as it is " +
                                           "defective.");
                        }
                        else if ((cloneTemplate != null) &&
                                (desktopTemplateId != null) &&
                                (!desktopTemplateId.equals(cloneTemplate.getId()))) {
                            recycle = true;
                            --excessCount;

                            mLogger.finest("Desktop '" +
                                           desktop.getName() +
                                           "' will be destroyed as it uses " +
                                           "an old template");
                        }
                        else if (excessCount > 0) {
                            // A healthy desktop is kept while the unassigned count is below the
                            // minimum, and counts toward it. With an excess of 2, a minimum of 4
                            // and 3 unassigned, the first such desktop is kept, the next two are
                            // destroyed, and later ones get the pool policy.
                            if (unAssignedDesktops < availableCount) {
                                ++unAssignedDesktops;
                            }
                            else {
                                recycle = true;
                                --excessCount;
                            }
                        }

                        // Every observer is told for each idle desktop, with destroy chosen for it
                        // or the pool's own policy and power state.
                        synchronized (mPoolObservers) {
                            for (PoolObserver observer : mPoolObservers) {
                                observer.
                                        desktopNeedsRecycling(desktop,
                                                              recycle ?
                                                                  PersistentPool.RecyclePolicy.destroy :
                                                                  rPolicy,
                                                              rState);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                mLogger.warning("Observer thread for pool '" +
                                mPersistentPool.getName() +
                                "' " +
                                "encountered exception. " +
                                ex.toString());

                mLogger.throwing("Pool.ObserverThread",
                                 "sendRecycleEvents",
                                 ex);
            }
        }

        /**
         * Reloads the pool on each check so a lock-down for deletion is seen and ends the loop. If
         * the reload fails the error is logged and the previous flag is kept.
         */
        private synchronized boolean shouldRun()
        {
            try {
                if (mShouldRun) {
                    // Have to do this; otherwise we can't tell whether the
                    //  pool has been locked down for deletion.
                    update();
                    // Once set false here, the thread ends even though the observers are still
                    // registered.
                    if (isLockedDown()) {
                        mShouldRun = false;
                    }
                }
            } catch (Exception ex) {
                mLogger.warning("Observer thread for pool '" +
                                mPersistentPool.getName() +
                                "' " +
                                "encountered exception. " +
                                ex.toString());

                mLogger.throwing("Pool.ObserverThread",
                                 "shouldRun",
                                 ex);
            }
            return mShouldRun;
        }
    }
}
