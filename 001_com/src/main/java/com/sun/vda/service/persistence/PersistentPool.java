/*
 * Maps one row of t_pool to a JPA entity that holds a pool's sizing limits, recycling and power
 * settings, desktop provider, clone template, and its desktops, templates, resource filters and
 * pool clients. Plain getters and setters edit the mapped fields. Most query methods open an
 * EntityManager from PersistenceManager, run a named or native query scoped to this pool, retry it
 * on PersistenceOperationNotExecutedException, and close the manager in a finally block. Most of
 * them take a null getId() to mean an unsaved pool and skip the query. Deletion is meant to follow
 * a lock-down: tryLockDownPool runs a conditional SQL update that moves the row to system_use, and
 * destroy asserts that state before detaching pool clients and calling the base destroy.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.util.Utilities;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.OneToMany;
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;
import javax.persistence.Version;

/**
 * Persistent pool database mapping class implementation.
 */
@Entity
@NamedQueries(
    value = {
        @NamedQuery(name="PersistentPool.getAvailableDesktops",
                query="SELECT d FROM PersistentDesktop d WHERE d.mIsTemplate=false AND d.mState= :state AND d.mDesktopClient IS NULL AND d.mPool = :poolId"),
        @NamedQuery(name = "getPoolsWithCloneTemplate",
                query = "SELECT p FROM PersistentPool p WHERE p.mTemplate.id=?1 AND p.mPoolState <> ?2"),
        @NamedQuery(name="PersistentPool.getRecyclingEligibleDesktops",
                query="SELECT d FROM PersistentDesktop d WHERE d.mIsTemplate=false AND (d.mState= :state1 OR d.mState= :state2 OR d.mState= :state3) AND d.mPool = :poolId"),
        @NamedQuery(name="PersistentPool.getNumberOfAssignedDesktops",
                query="select count(d.mDesktopClient) FROM PersistentDesktop d WHERE d.mIsTemplate=false AND d.mPool = :poolId"),
        @NamedQuery(name="PersistentPool.getNumberOfAvailableDesktops",
                query="select count(d) FROM PersistentDesktop d WHERE d.mIsTemplate=false AND d.mState= :state AND d.mDesktopClient IS NULL AND d.mPool = :poolId"),
})
@NamedNativeQueries(
    value = {
        @NamedNativeQuery(name = "PersistentPool.getAvailableDesktopIds",
                query = "select id from t_desktop where state='available' AND is_template=0 AND pool_client_id IS NULL AND pool_id=?"),
        @NamedNativeQuery(name="PersistentPool.getDesktopNames",
                query="select name from t_desktop where is_template=0 AND pool_id=?"),

})
@Table(name="t_pool")
public class PersistentPool extends PersistenceImpl implements Serializable {

	// Used only for finest-level messages logged when a database attempt fails and is retried.
	@Transient
	private static Logger
		mLogger = Logger.getLogger(PersistentPool.class.getName ());

	// Passed by every query method to PersistenceManager.getMaxNoOfDbOperationRetries to get its
	// retry limit.
	@Transient
	private static final boolean TEMPLATES_ONLY = true;

	// Passed to getMaxNoOfDbOperationRetries only by LockDownPool.lockDownPool, so the lock-down
	// update gets its retry limit with the opposite flag from the queries.
	@Transient
	private static final boolean DESKTOPS_ONLY = false;

        // Serves as both the generator name and the seq_name key of this entity's row in
        // t_sequence.
        private static final String COLUMN_VALUE="gen_pool";

        // The JPA provider reads and advances seq_count in the gen_pool row of t_sequence in steps
        // of allocationSize (10). One table round trip therefore covers up to ten new pool ids,
        // and ids left unused in a block appear as gaps.
        @TableGenerator(name=COLUMN_VALUE,
                        table="t_sequence",
                        pkColumnName="seq_name",
                        valueColumnName="seq_count",
                        pkColumnValue=COLUMN_VALUE,
                        allocationSize=10
                       )
	@Column (name="id", nullable=false)
        @Id
        @GeneratedValue(generator=COLUMN_VALUE)
	private Long id;

	@Column(name="name")
	private String mName;

	@Column(name="description")
	private String mDescription;

	// The setters store any int. Nothing in this class checks that min, preferred and max desktops
	// are ordered or non-negative.
	@Column(name="min_desktops")
	private int mMinDesktops;

	@Column(name="max_desktops")
	private int mMaxDesktops;

	@Column(name="preferred_desktops")
	private int mPreferredDesktops;

	// LAZY on a basic field is only a hint to the JPA provider. getCustomSpec turns a null column
	// into an empty string for callers.
	@Basic(fetch=FetchType.LAZY)
	@Column(name="custom_spec")
	private String mCustomSpec;

	@Column(name="idle_timeout")
	private int mIdleTimeout;

	// Stored and returned as a raw string. This class never parses it.
	@Column(name="max_age")
	private String mMaxAge;

	// This initializer and the other field defaults below apply to newly built pools. Loading an
	// existing row overwrites them with the stored column values.
	@Column(name="max_clone_jobs")
	private int mMaxCloneJobs = 5;

	// EnumType.STRING stores the constant name, so renaming a RecyclePolicy constant leaves
	// existing rows unreadable under the new name.
	@Column(name="recycle_policy")
	@Enumerated (EnumType.STRING)
	private RecyclePolicy mRecyclePolicy = RecyclePolicy.snapshot;

	@Column(name="power_state")
	@Enumerated (EnumType.STRING)
	private DesktopPowerState mDesktopPowerState = DesktopPowerState.running;

	// Stored as given. Nothing here builds VM names from it.
	@Column(name="vm_name_prefix")
	private String mVMNamePrefix;

	@Column(name="type")
	private String mType = "temporary";

	@ManyToOne
	@JoinColumn(name="desktop_provider_id")
	private PersistentDesktopProvider mDesktopProvider;

	// Holds template and non-template desktops alike. getDesktops filters the templates out.
	// Because of CascadeType.REMOVE, removing the pool entity also removes whatever desktops are
	// in this collection at that point.
	@OneToMany(mappedBy="mPool", cascade=CascadeType.REMOVE)
	private Collection<PersistentDesktop> mDesktops =
			new LinkedList<PersistentDesktop>();

	// Inverse side of PersistentTemplate.mPool. Templates are linked to the pool by setting that
	// field, not by adding to this list.
	@OneToMany(mappedBy="mPool", cascade=CascadeType.REMOVE)
	private Collection<PersistentTemplate> mTemplates =
			new LinkedList<PersistentTemplate>();

	// MERGE and REMOVE cascade to the filters, so merging the pool also merges filters added
	// through addResourceFilter.
	@OneToMany(mappedBy="mPool", cascade={CascadeType.MERGE, CascadeType.REMOVE})
	private Collection<PersistentResourceFilter> mResourceFilters =
			new LinkedList<PersistentResourceFilter>();

	// The pool's clone template, stored in template_id_v31. getPoolsWithCloneTemplate and the
	// lock-down SQL both read that column to find templates shared across pools.
	@ManyToOne(cascade={CascadeType.MERGE})
	@JoinColumn(name="template_id_v31")
	private PersistentTemplateBaseImpl mTemplate;

	@Column(name="creation_time")
	private Timestamp mCreationTime;

	@Column(name="last_recycle_time")
	private Timestamp mLastRecycleTime;

	// Boxed Boolean fields such as this one can come back null from a null column, unlike the int
	// fields.
	@Column(name="apply_sysprep")
	private Boolean mApplySysprep = false;

	@Column(name="enable_auto_cloning")
	private Boolean mEnableAutomaticCloning = false;

	@Column(name="disable_assignments")
	private Boolean mDisableAssignments = false;

	// Stored by name. The literals 'available' and 'system_use' in lockDownPool's native SQL must
	// stay equal to the PoolState constant names.
	@Column(name="state")
	@Enumerated (EnumType.STRING)
	private PoolState mPoolState = PoolState.available;

	@Column(name="optionals")
	private String mOptionals;

        // JPA optimistic-lock column. The provider increments it on every update and rejects a
        // flush whose version no longer matches the row, which happens when another transaction
        // changed the pool in between.
        @Version
        @Column(name="version")
        private Long mVersion;

	// Inverse side of PersistentPoolClient.mPools, so JPA writes the join rows only from the
	// client side. That is why destroy edits each client's pool list instead of this collection.
	@ManyToMany(mappedBy="mPools")
	private Collection<PersistentPoolClient> mPoolClients =
			new LinkedList<PersistentPoolClient>();

	/* Persistent Pool enumeration declarations */
	public enum PoolState {
		/**
		 * The default for new pools. getPoolsWithCloneTemplate counts only pools that are not in
		 * system_use.
		 */
		available,
		/**
		 * Set by the lock-down update. isLockedDown tests for it, and destroy asserts it.
		 */
		system_use
	}

	public enum DesktopPowerState {
		running,
		suspended,
		powered_off
	}

	public enum RecyclePolicy  {
		destroy,
		snapshot,
		reuse
	}

    /**
     * Returns Id of the persistent representation.
     *
     * @return          Returns the Id of the Persistent object representation
     *                  in the database.
     */
    @Override
    public String getId() {
        // Null until an id has been generated. The query methods treat that null as an unsaved
        // pool and skip the database.
        return (this.id != null)? id.toString() : null;
    }

	// Looks the pool up by its string id through PersistenceManager. It never returns null: a
	// missing row raises ServiceException with the message key error_pool_not_found.
	public static PersistentPool getFromDB(String id)
		throws ServiceException {

		PersistentPool result = (PersistentPool)
						PersistenceManager.getPersistentObject(PersistentPool.class, id);

		if (result == null) {
			throw
				new ServiceException("error_pool_not_found");
		}

		return result;
	}

	public PersistentDesktopProvider getDesktopProvider () {
		return mDesktopProvider;
	}

	/**
	 * Sets Desktop provider for desktop array
	 * @param aDesktopProvider Desktop provider to use for desktop array
	 */
	public void setDesktopProvider (PersistentDesktopProvider aDesktopProvider) {

		// A null provider is rejected here, which keeps the assertion in registerDesktopProvider
		// from being reached with null.
		if (aDesktopProvider != null) {
			registerDesktopProvider(aDesktopProvider);
		} else {
			throw new IllegalArgumentException("Desktop provider cannot " +
															   "be null.");
		}
	}


	private void registerDesktopProvider(PersistentDesktopProvider aDesktopProvider) {

		assert aDesktopProvider != null :
				"Precondition violated.";

		// The new provider is marked dirty before the pool points at it. The previous provider, if
		// any, is neither touched nor marked.
		aDesktopProvider.setDirty();
		mDesktopProvider = aDesktopProvider;
	}

        /**
         * Returns collection of PersistentPoolClient objects asigned to the Pool.
         *
         * @return Collection of PersistentPoolClient objects associated with Pool.
         */
        public Collection<PersistentPoolClient> getPoolClients(){
            // Returns the mapped collection itself, after loading it, not a copy. Edits to it
            // change this inverse collection, and those edits are not what writes the join rows.
            PersistenceManager.loadPersistentObjects(mPoolClients);
            return mPoolClients;
        }

	public String getName () {
		return mName;
	}

	public void setName (String aName) {
		mName = aName;
	}

	public String getDescription () {
		return mDescription;
	}

	public void setDescription (String aDescription) {
		mDescription = aDescription;
	}

	public int getMinDesktopsCount () {
		return mMinDesktops;
	}

	public void setMinDesktopsCount (int aMinDesktops) {
		mMinDesktops = aMinDesktops;
	}

	public int getMaxDesktopsCount () {
		return mMaxDesktops;
	}

	public void setMaxDesktopsCount (int aMaxDesktops) {
		mMaxDesktops = aMaxDesktops;
	}


	public int getPreferredDesktopsCount () {
		return mPreferredDesktops;
	}

	public void setPreferredDesktopsCount (int aPreferredDesktops) {
		mPreferredDesktops = aPreferredDesktops;
	}

	// The caller picks T. The unchecked cast only fails, with ClassCastException, when the result
	// is assigned to a type that mTemplate is not.
	public <T> T getTemplate (){

		return (T)mTemplate;
	}

	public void setTemplate (PersistentTemplateBaseImpl aTemplate) {
		// aTemplate must be non-null because setDirty is called on it first. Use removeTemplate to
		// clear the link instead.
		aTemplate.setDirty();
		mTemplate = aTemplate;
	}

	public void removeTemplate () {

		// The old template, if there is one, is marked dirty before the reference is dropped. A
		// pool without a template just keeps a null field.
		if(mTemplate != null){
			// Let's signal database where associated template has been removed.
			mTemplate.setDirty();
		}

		mTemplate = null;
	}

	public String getCustomSpec () {
		// A null column yields a fresh empty string, so callers never receive null from this
		// getter.
		if (mCustomSpec == null) {
			return new String();
		}
		return mCustomSpec;
	}

	public void setCustomSpec (String aCustomSpec) {
		mCustomSpec = aCustomSpec;
	}

	public Boolean getApplySysprepState () {
		return mApplySysprep;
	}

	public void setApplySysprepState (Boolean aApplySysprep) {
		mApplySysprep = aApplySysprep;
	}

	public Boolean getEnableAutomaticCloning () {
		return mEnableAutomaticCloning;
	}

	public void setEnableAutomaticCloning (Boolean aTemplateCloning) {
		mEnableAutomaticCloning = aTemplateCloning;
	}

	public int getIdleTimeout () {
		return mIdleTimeout;
	}

	public void setIdleTimeout (int aIdleTimeout) {
		mIdleTimeout = aIdleTimeout;
	}

	public String getMaxAge () {
		return mMaxAge;
	}

	public void setMaxAge (String aMaxAge) {
		mMaxAge = aMaxAge;
	}

	public RecyclePolicy getRecyclePolicy () {
		return mRecyclePolicy;
	}

	public void setRecyclePolicy (RecyclePolicy aRecyclePolicy) {
		mRecyclePolicy = aRecyclePolicy;
	}

	public DesktopPowerState getDesktopPowerState (){
		return mDesktopPowerState;
	}

	public void setDesktopPowerState (DesktopPowerState aDesktopPowerState){
		mDesktopPowerState = aDesktopPowerState;
	}

	public String getVMNamePrefix() {
		return mVMNamePrefix;
	}

	public void setVMNamePrefix(String aNamePrefix) {
		mVMNamePrefix = aNamePrefix;
	}

	public String getType() {
		return mType;
	}

	public void setType(String aType) {
		mType = aType;
	}

	public Timestamp getCreationTime() {

		return mCreationTime;
	}

	public void setCreationTime(Timestamp aTimeStamp) {

		mCreationTime = aTimeStamp;
	}

	public Timestamp getLastRecycleTime() {

		return mLastRecycleTime;
	}

	public void setLastRecycleTime(Timestamp aTimeStamp) {

		mLastRecycleTime = aTimeStamp;
	}

	public Boolean getDisableAssignments() {
		return mDisableAssignments;
	}

	public void setDisableAssignments(Boolean aDisableAssignments) {

		mDisableAssignments = aDisableAssignments;
	}

	public int getMaxCloneJobs() {
		return mMaxCloneJobs;
	}

	public void setMaxCloneJobs(int aMaxCloneJobs) {

		mMaxCloneJobs = aMaxCloneJobs;
	}

        /**
         * Returns Collection of PersistentTemplate objects assigned to Pool.
         *
         * @returns PersistentTemplate objects for the specific pool.
         */
	public Collection<PersistentTemplate> getTemplates() {

		// Called before reading the lazily mapped collection. Its checks belong to the base class.
		ensureNotDirty();

		// Templates are copied into a new list, so callers can add to or remove from the result
		// without changing mTemplates.
		Collection<PersistentTemplate> templates =
				new LinkedList<PersistentTemplate>();

		PersistenceManager.loadPersistentObjects(mTemplates);

		for (PersistentTemplate template : mTemplates) {
			templates.add(template);
		}

		return templates;
	}

        /**
         * Returns entire Collection of PersistentDesktop objects in a Pool
         *
         * @return List of Desktops in Pool
         */
	public Collection<PersistentDesktop> getDesktops() {

		ensureNotDirty();

		Collection<PersistentDesktop> desktops =
				new LinkedList<PersistentDesktop>();

		// The raw collection includes template desktops. Only entries whose isTemplate() is false
		// are copied into the returned list.
		PersistenceManager.loadPersistentObjects(mDesktops);

		for (PersistentDesktop desktop : mDesktops) {
			if (!desktop.isTemplate()) {
				desktops.add(desktop);
			}
		}

		return desktops;
	}


        /**
         * Returns a collection containing available desktop instances belonging
         * to a pool, i.e. desktops that are in AVAILABLE state and not assigned
         * to a pool client.
         *
         * @return          List of available desktops.
         */
        @SuppressWarnings("unchecked")
	public Collection<PersistentDesktop> getAvailableDesktops() {

            // Stays empty for an unsaved pool or when the query raises NoResultException.
            // Otherwise it is replaced by the query result list.
            List<PersistentDesktop> desktops =
                    new LinkedList<PersistentDesktop>();

            // Only a persisted pool can be queried.
            if (getId() != null) {

                int numberOfAttempts = 0;

                // This limit counts retries, not total attempts. With a limit of 3, the query runs
                // up to four times before the exception escapes.
                int MAX_NUM_OF_DB_OP_RETRIES =
                        PersistenceManager.getMaxNoOfDbOperationRetries(
                                                        TEMPLATES_ONLY);

                /* Retry the query when the database operation could not be
                 * executed.
                 */
                EntityManager em = null;
                try {
                    // Each call opens its own EntityManager and closes it in the finally block
                    // below, so entities in the returned list come from a manager that is already
                    // closed.
                    em = PersistenceManager.getEntityManager();

                	while (true) {
                		try {
                			Query availDesktops;

                            availDesktops = em.createNamedQuery(
                            		"PersistentPool.getAvailableDesktops");

                            // Matches desktops in the available state that are non-template and
                            // have no desktop client, and binds the pool entity itself as poolId
                            // so JPQL compares by identity.
                            availDesktops.setParameter("state",
                            		PersistentVM.State.available);
                            availDesktops.setParameter("poolId", this);

                            desktops = (List<PersistentDesktop>)
                            		availDesktops.getResultList();

                			break;

                		} catch (PersistenceOperationNotExecutedException ex) {
                			// The count is compared before it is incremented. With a limit of 2,
                			// failures one and two log and wait, and the third failure sees 2 >= 2
                			// and rethrows.
                			if (numberOfAttempts++ >= MAX_NUM_OF_DB_OP_RETRIES) {
                				throw ex;
                			}
                			mLogger.finest("Get available desktops " +
                					numberOfAttempts + ". attempt failed. " +
                					"Database operation could not be " +
                					"executed either due to a transaction wait timeout " +
                					"or a broken database connection. Trying again...");

                			// The pause comes between a failed attempt and the next one. A
                			// successful attempt breaks out before reaching it.
                			PersistenceManager.randomWait(500);
                			if (numberOfAttempts > MAX_NUM_OF_DB_OP_RETRIES) {
                				break;
                			}
                		} catch (NoResultException e) {
                			//ignore
                			break;
                		}
                	}
                } finally {
                        // Runs on success, on a rethrown exception and on the NoResultException
                        // path alike.
                        em.close();
                }

            }

            return desktops;
	}

        @SuppressWarnings("unchecked")
	public static Collection<PersistentPool> getPoolsWithCloneTemplate(
			                                        String aCloneTemplateId) {

            // Static, so it is not tied to a pool instance. A null template id skips the database
            // and returns an empty list.
            List<PersistentPool> pools = new LinkedList<PersistentPool>();

            if (aCloneTemplateId != null) {

                int numberOfAttempts = 0;

                int MAX_NUM_OF_DB_OP_RETRIES =
                        PersistenceManager.getMaxNoOfDbOperationRetries(
                                                        TEMPLATES_ONLY);

                /* Retry the query when the database operation could not be
                 * executed.
                 */
                EntityManager em = null;
                try {
                    em = PersistenceManager.getEntityManager();
                    while (true) {
                            try {
                                    Query query;

                                    query = em.createNamedQuery("getPoolsWithCloneTemplate");
                                    // The id string is parsed to a long for the JPQL id
                                    // comparison, so a non-numeric id raises
                                    // NumberFormatException, and that exception is not retried.
                                    query.setParameter(1, Long.parseLong(aCloneTemplateId));
                                    // Pools in system_use are excluded, so a locked-down pool that
                                    // still references the template does not count.
                                    query.setParameter(2, PoolState.system_use);
                                    pools = (List<PersistentPool>)query.getResultList();

                                    break;

                            } catch (PersistenceOperationNotExecutedException ex) {
                                    if (numberOfAttempts++ >= MAX_NUM_OF_DB_OP_RETRIES) {
                                            throw ex;
                                    }
                                    mLogger.finest("Retrieving pools with clone templates " +
                                                    numberOfAttempts + ". attempt failed. " +
                                                    "Database operation could not be " +
                                                    "executed either due to a transaction wait timeout " +
                                                    "or a broken database connection. Trying again...");

                                    PersistenceManager.randomWait(500);
                                    if (numberOfAttempts > MAX_NUM_OF_DB_OP_RETRIES) {
                                            break;
                                    }
                            } catch (NoResultException e) {
                                    break;
                            }
                    }
                } finally {
                        em.close();
                }
            }

            return pools;
	}

        /**
         * Returns Collection of PersistentResourceFilter objects
         * contained by a Pool.
         *
         * @return          List of Resource filters
         */
	public Collection<PersistentResourceFilter> getResourceFilters () {
		// Returns the loaded mapped collection itself. addResourceFilter and removeResourceFilter
		// edit that same collection.
		PersistenceManager.loadPersistentObjects(mResourceFilters);
		return mResourceFilters;
	}

        /**
         * Adds a PersistentResourceFilter object to the Pool filter Collection.
         *
         * @param aResourceFilter
         */
	public void addResourceFilter (PersistentResourceFilter aResourceFilter) {

		// Connect pool to PersistentResourceFilter object.
		aResourceFilter.setPool(this);
		// PersistentResourceFilter owns the relation through mPool, so the setPool call is what
		// links the filter in the database. Adding it here keeps the in-memory collection
		// consistent and lets the MERGE cascade reach it.
		getResourceFilters().add(aResourceFilter);
	}


        /**
         * Removes PersistentResourceFilter object from a Pool list of filters.
         *
         * @param aResourceFilter
         */
	public void removeResourceFilter (PersistentResourceFilter aResourceFilter) {
            // Unlinking is the reverse of adding: the filter leaves the collection, its owning
            // reference is cleared, and it is handed to addObjectToDirtyContext so the cleared
            // pool reference can be written.
            getResourceFilters().remove(aResourceFilter);
            aResourceFilter.setPool(null);
            addObjectToDirtyContext(aResourceFilter);
	}

        /**
         * Returns a Hashtable with stored optional parameters.
         *
         * @return          Hashtable with stored optional parameters.
         */
        @SuppressWarnings("unchecked")
	public Hashtable<String, Object> getOptionals() {
		// The stored string is deserialized on every call. Changes to the returned table are
		// stored only when the table is passed back to setOptionals.
		return (Hashtable<String, Object>) Utilities.deserialize(mOptionals);
	}

        /**
         * Updates optional parameters stored in persistent object.
         *
         * @param aOptionals
         */
	@SuppressWarnings("unchecked")
	public void setOptionals(Hashtable<String, Object> aOptionals){

		// Only replace the stored value when the serialized form changed.
		String newSerializedOptionals = Utilities.serialize(aOptionals);

		// A null stored value is always replaced. An unchanged serialization leaves the field
		// untouched.
		if ((mOptionals == null) ||
			 (!mOptionals.equals(newSerializedOptionals))) {
			mOptionals = newSerializedOptionals.toString();
		}
	}

	public PoolState getPoolState() {

		return mPoolState;
	}

	public void setPoolState(PoolState aPoolState) {

		mPoolState = aPoolState;
	}

        /**
         * Returns locked state of a Pool.
         *
         * @return          Boolean indicating locked state.
         */
	public boolean isLockedDown() {

		// Reads the in-memory state only. A lock-down done through tryLockDownPool shows up here
		// only after this instance is refreshed from the row.
		return (getPoolState() == PoolState.system_use);
	}

        /**
         * Returns whether a template of this Pool is used outside of it,
         * i.e. is the clone template of another pool or has desktops
         * cloned from it in another pool.
         *
         * @return          true if a template of this Pool is in use.
         */
	public boolean isInUse() {
		// Read from the database: a template committed into this pool leaves this copy stale.
		PersistentPool current = PersistenceManager.getPersistentObject(PersistentPool.class, getId());
		// The templates come from the freshly read copy, and ids are compared as strings. For
		// example, if template 12 of pool 5 is the clone template of pool 8, the inner loop finds
		// pool 8, sees that "8" is not "5", and returns true.
		for (PersistentTemplate template : current.getTemplates()) {
			for (PersistentPool pool : getPoolsWithCloneTemplate(template.getId())) {
				if (!pool.getId().equals(getId())) {
					return true;
				}
			}
			// Each entry describes one desktop cloned from the template and carries its pool id
			// under the key poolId. A clone that lives in this same pool does not count as use.
			for (Hashtable<String, String> clones : template.getClonedDesktops()) {
				if (!clones.get("poolId").equals(getId())) {
					return true;
				}
			}
		}
		// Reached only when every template is referenced by this pool alone, or when the pool has
		// no templates.
		return false;
	}

        /**
         * Returns a List of PersistentDesktop instances eligible for recycling.
         * @return              List of PersistentDesktop instances that are
         *                      assigned (idle or used) or defective
         */
        @SuppressWarnings("unchecked")
	public Collection<PersistentDesktop> getRecyclingEligibleDesktops() {

		// Collects the pool's non-template desktops that are assigned_idle, assigned_used or
		// defective. The list stays empty for an unsaved pool or when the query raises
		// NoResultException.
		List<PersistentDesktop> desktops = new LinkedList<PersistentDesktop>();

                // Only a persisted pool can be queried.
                if (getId() != null) {

                    int numberOfAttempts = 0;

                    int MAX_NUM_OF_DB_OP_RETRIES =
                            PersistenceManager.getMaxNoOfDbOperationRetries(
                                                            TEMPLATES_ONLY);

                    /* Retry the query when the database operation could not be
                     * executed.
                     */
                    EntityManager em = null;
                    try {
                        em = PersistenceManager.getEntityManager();
                        while (true) {
                        		try {
                        			Query recyclingEligDesktops;

                        			recyclingEligDesktops = em.createNamedQuery(
                                			"PersistentPool.getRecyclingEligibleDesktops");

                        			// The JPQL ORs three separate state parameters, so adding a
                        			// recyclable state means adding a parameter here and in the
                        			// named query.
                        			recyclingEligDesktops.setParameter("state1",
                                		PersistentVM.State.assigned_idle);
                        			recyclingEligDesktops.setParameter("state2",
                                		PersistentVM.State.assigned_used);
                        			recyclingEligDesktops.setParameter("state3",
                                		PersistentVM.State.defective);
                        			recyclingEligDesktops.setParameter("poolId", this);

                                    desktops = (List<PersistentDesktop>)
                                    	recyclingEligDesktops.getResultList();

                            		break;

                        		} catch (PersistenceOperationNotExecutedException ex) {
                        			if (numberOfAttempts++ >= MAX_NUM_OF_DB_OP_RETRIES) {
                        				throw ex;
                        			}
                        			mLogger.finest(this.toString() + ".getRecyclingEligibleDesktops " +
                        					numberOfAttempts + ". attempt failed. " +
                        					"Database operation could not be " +
                        					"executed either due to a transaction wait timeout " +
                        					"or a broken database connection. Trying again...");

                        			PersistenceManager.randomWait(500);
                        			if (numberOfAttempts > MAX_NUM_OF_DB_OP_RETRIES) {
                        				break;
                        			}
                        		} catch (NoResultException e) {
                        			//ignore
                        			break;
                        		}
                        }
                    } finally {
                            em.close();
                    }
                }

		return desktops;
	}

        /**
         * Returns the IDs of the available desktops in the pool.
         *
         * @return          Collection of available desktops IDs
         */
        @SuppressWarnings("unchecked")
   	public Collection<String> getAvailableDesktopIds() {

                // Each id is converted to a string, which matches the string form getId() uses
                // elsewhere.
                Collection<String> availableDesktopIds = new LinkedList<String>();

                // Only a persisted pool can be queried.
                if (getId() != null) {

                    int numberOfAttempts = 0;

                    int MAX_NUM_OF_DB_OP_RETRIES =
                            PersistenceManager.getMaxNoOfDbOperationRetries(
                                                            TEMPLATES_ONLY);

                    /* Retry the query when the database operation could not be
                     * executed.
                     */
                    EntityManager em = null;
                    try {
                        em = PersistenceManager.getEntityManager();

                        while (true) {
                                try {
                                        Query availDesktopIds;

                                        // A native query whose desktop state is the literal
                                        // 'available', not a bound parameter. It must stay in step
                                        // with the name of the PersistentVM.State constant that
                                        // getAvailableDesktops binds.
                                        availDesktopIds = em.createNamedQuery(
                                                        "PersistentPool.getAvailableDesktopIds");

                                        // Binds the pool id in its string form to pool_id, relying
                                        // on the database to compare it with the numeric column.
                                        availDesktopIds.setParameter(1, getId());

                                        List<Long> desktopIds = (List<Long>)
                                                availDesktopIds.getResultList();

                                        for (Long desktopId: desktopIds) {
                                                availableDesktopIds.add(desktopId.toString());
                                        }

                                        break;

                                } catch (PersistenceOperationNotExecutedException ex) {
                                        if (numberOfAttempts++ >= MAX_NUM_OF_DB_OP_RETRIES) {
                                                throw ex;
                                        }
                                        mLogger.finest(this.toString() + ".getAvailableDesktopIds " +
                                                        numberOfAttempts + ". attempt failed. " +
                                                        "Database operation could not be " +
                                                        "executed either due to a transaction wait timeout " +
                                                        "or a broken database connection. Trying again...");

                                        PersistenceManager.randomWait(500);
                                        if (numberOfAttempts > MAX_NUM_OF_DB_OP_RETRIES) {
                                                break;
                                        }
                                } catch (NoResultException e) {
                                        //ignore
                                        break;
                                }
                        }
                    } finally {
                            em.close();
                    }
                }

                return availableDesktopIds;
	}

        /**
         * Count all available desktops in a pool and returns a number.
         *
         * @return          Number of available desktops in pool.
         */
	public long getNumberOfAvailableDesktops () {

        // Returned as zero for an unsaved pool, since such a pool is never queried.
        long available = 0;

        // Only a persisted pool can be queried.
        if (getId() != null) {

            int numberOfAttempts = 0;

            int MAX_NUM_OF_DB_OP_RETRIES =
                    PersistenceManager.getMaxNoOfDbOperationRetries(
                                                    TEMPLATES_ONLY);

            /* Retry the query when the database operation could not be
             * executed.
             */
            EntityManager em = null;
            try {
                em = PersistenceManager.getEntityManager();

            	while (true) {
            		try {
            			Query availDesktops;

                        availDesktops = em.createNamedQuery(
                        		"PersistentPool.getNumberOfAvailableDesktops");

                        availDesktops.setParameter("state", PersistentVM.State.available);
                        availDesktops.setParameter("poolId", this);

                        // Counts the same non-template, available, unassigned desktops that
                        // getAvailableDesktops lists, without loading them.
                        available = (Long)availDesktops.getSingleResult();

            			break;

            		} catch (PersistenceOperationNotExecutedException ex) {
            			if (numberOfAttempts++ >= MAX_NUM_OF_DB_OP_RETRIES) {
            				throw ex;
            			}
            			mLogger.finest(this.toString() + ".getNumberOfAvailableDesktops" +
            					numberOfAttempts + ". attempt failed. " +
            					"Database operation could not be " +
            					"executed either due to a transaction wait timeout " +
            					"or a broken database connection. Trying again...");

            			PersistenceManager.randomWait(500);
            			if (numberOfAttempts > MAX_NUM_OF_DB_OP_RETRIES) {
            				break;
            			}
            		} catch (NoResultException e) {
            			break;
            		}
            	}
            } finally {
                    em.close();
            }
        }
        return available;
	}

        /**
         * Counts all non-template desktops in the pool and returns a number.
         *
         * @return          Number of desktops in a Pool.
         */
	public long getNumberOfDesktopsInPool() {

        // The -1 sentinel survives only when the pool is saved and the loop ends through
        // NoResultException. A successful count or the unsaved branch overwrites it.
        long desktops = -1L;

        /* A pool that is not persisted yet is counted from its desktop
         * collection.
         */
        if (getId() != null) {

            int numberOfAttempts = 0;

            int MAX_NUM_OF_DB_OP_RETRIES =
                    PersistenceManager.getMaxNoOfDbOperationRetries(
                                            TEMPLATES_ONLY);

            /* Retry the query when the database operation could not be
             * executed.
             */
            EntityManager em = null;
            try {
                em = PersistenceManager.getEntityManager();

                while (true) {
                    try {
                        Query query;

                        // Counts rows directly in t_desktop, excluding templates through
                        // is_template=0, so desktops not yet flushed from this session are not
                        // included.
                        query = em.createNativeQuery(
                            "SELECT COUNT(*) FROM t_desktop " +
                            "WHERE pool_id=?1 AND is_template=0");


                        query.setParameter(1, getId());

                        desktops = (Long)query.getSingleResult();
                        break;

                    } catch (PersistenceOperationNotExecutedException ex) {
                        if (numberOfAttempts++ >= MAX_NUM_OF_DB_OP_RETRIES) {
                                throw ex;
                        }
                        mLogger.finest(this.toString() + ".getNumberOfDesktopsInPool " +
                                numberOfAttempts + ". attempt failed. " +
                                "Database operation could not be " +
                                "executed either due to a transaction wait timeout " +
                                "or a broken database connection. Trying again...");

                        PersistenceManager.randomWait(500);
                        if (numberOfAttempts > MAX_NUM_OF_DB_OP_RETRIES) {
                                break;
                        }
                    } catch (NoResultException e) {
                        break;
                    }
                }
            } finally {
                    em.close();
            }

        } else {

            // An unsaved pool cannot be queried, so its in-memory desktops are counted instead.
            // getDesktops already filters out templates, so both branches count non-template
            // desktops only.
            desktops = getDesktops().size();
        }

        return desktops;
	}

        /**
         * Counts all desktops assigned to a pool and returns a number.
         *
         * @return          Number of assigned desktops in pool.
         */
	public long getNumberOfAssignedDesktops () {

        // Zero for an unsaved pool.
        long assigned = 0;

        // Only a persisted pool can be queried.
        if (getId() != null) {

            int numberOfAttempts = 0;

            int MAX_NUM_OF_DB_OP_RETRIES =
                    PersistenceManager.getMaxNoOfDbOperationRetries(
                                                    TEMPLATES_ONLY);

            /* Retry the query when the database operation could not be
             * executed.
             */
            EntityManager em = null;
            try {
                em = PersistenceManager.getEntityManager();

            	while (true) {
            		try {
            			Query assignedDesktop;

                        assignedDesktop = em.createNamedQuery(
                        		"PersistentPool.getNumberOfAssignedDesktops");

                        assignedDesktop.setParameter("poolId", this);
                        // The JPQL counts d.mDesktopClient, so only non-template desktops of this
                        // pool that have a desktop client are counted.
                        assigned = (Long)assignedDesktop.getSingleResult();
            			break;

            		} catch (PersistenceOperationNotExecutedException ex) {
            			if (numberOfAttempts++ >= MAX_NUM_OF_DB_OP_RETRIES) {
            				throw ex;
            			}
            			mLogger.finest(this.toString() + ".getNumberOfAssignedDesktops" +
            					numberOfAttempts + ". attempt failed. " +
            					"Database operation could not be " +
            					"executed either due to a transaction wait timeout " +
            					"or a broken database connection. Trying again...");

            			PersistenceManager.randomWait(500);
            			if (numberOfAttempts > MAX_NUM_OF_DB_OP_RETRIES) {
            				break;
            			}
            		} catch (NoResultException e){
            			break;
            		}
            	}
            } finally {
                    em.close();
            }
        }
        return assigned;
	}

        /**
         * Returns a collection of PersistentDesktop objects of the pool matching
         * the provided search options string.
         *
         * @param aSearchOptionsString
         * @return          Collection of Persistent Desktop objects
         * @throws ServiceException
         */
	public Collection<PersistentDesktop> getDesktopsByFilterString(String aSearchOptionsString)
			throws ServiceException {

		// The search is restricted by column t0.pool_id equal to this pool's id, and the
		// filter-string syntax is left entirely to PersistentDesktopSearchQuery.
		return new PersistentDesktopSearchQuery("t0.pool_id", getId(),
				aSearchOptionsString).getDesktops();
	}

        /**
         * Returns the names of all non-template desktops in the pool.
         *
         * @return          List of Desktop Names
         */
        @SuppressWarnings("unchecked")
	public Collection<String> getDesktopNames() {

                Collection<String> desktopNames = new LinkedList<String>();

                // Only a persisted pool can be queried.
                if (getId() != null) {

                    int numberOfAttempts = 0;

                    int MAX_NUM_OF_DB_OP_RETRIES =
                            PersistenceManager.getMaxNoOfDbOperationRetries(
                                                            TEMPLATES_ONLY);

                    /* Retry the query when the database operation could not be
                     * executed.
                     */
                    EntityManager em = null;
                    try {
                        em = PersistenceManager.getEntityManager();

                        while (true) {
                        		try {
                        			Query desktopNamesQuery;

                        			desktopNamesQuery = em.createNamedQuery(
                                        	"PersistentPool.getDesktopNames");
                        			// Binds the string id to the positional parameter of the
                        			// native query, which lists names of non-template desktops
                        			// only.
                        			desktopNamesQuery.setParameter(1, getId());

                        			List<String> tmpList = (List<String>)
                        					desktopNamesQuery.getResultList();

                        			// Copies the names into a list owned by this method, so the
                        			// result no longer depends on the query's result list.
                        			for(String str : tmpList) {
                        				desktopNames.add(str);
                        			}

                            		break;

                        		} catch (PersistenceOperationNotExecutedException ex) {
                        			if (numberOfAttempts++ >= MAX_NUM_OF_DB_OP_RETRIES) {
                        				throw ex;
                        			}
                        			mLogger.finest(this.toString() + ".getDesktopNames " +
                        					numberOfAttempts + ". attempt failed. " +
                        					"Database operation could not be " +
                        					"executed either due to a transaction wait timeout " +
                        					"or a broken database connection. Trying again...");

                        			PersistenceManager.randomWait(500);
                        			if (numberOfAttempts > MAX_NUM_OF_DB_OP_RETRIES) {
                        				break;
                        			}
                        		} catch (NoResultException e) {
                        			break;
                        		}
                        }
                    } finally {
                            em.close();
                    }
                }
		return desktopNames;
	}

	/**
	 * Public constructor.
	 */
	public PersistentPool () {
		// JPA requires a public or protected no-argument constructor. The field initializers give
		// a new pool its default settings.
		super();
	}

        /**
         * Returns the entire Collection  of PersistentPool objects in the database.
         *
         * @return          Collection of all PersistentPool objects
         */
	public static Collection<PersistentPool> getAllPools () {
		// Loads every pool row, regardless of pool state.
		return PersistenceManager.getPersistentObjects (PersistentPool.class);
	}

        /**
         * Calls super destroy and destroys Persistent objects related to parent
         * object(PersistentPool).
         *
         * @throws ServiceException
         */
	@Override
	public void destroy () throws ServiceException {

		// Java checks assert statements only when assertions are enabled. Without them, destroy
		// runs on an unlocked pool without complaint.
		assert (getPoolState() == PoolState.system_use) :
				"Pool must be locked down before executing 'destroy'";

		// This static cleanup runs on every pool destroy, before any pool-specific step.
		PersistentDesktop.removeOld30TemplatesFromDatabase();

		if(mDesktopProvider != null) {
			// Marks the provider dirty because it loses this pool.
			mDesktopProvider.setDirty();
		}

		// Remove pool from pool clients
		for (PersistentPoolClient poolClient : mPoolClients) {
			// Each pool client is removed through its own retried action, because the client owns
			// the many-to-many relation. The message names both ids, so a failure points at the
			// exact pair.
			PersistenceManager.retry(
					new RemovePoolClientFromPool(poolClient),
			          "Could not remove poolclient [id=" + poolClient.getId() +
			          "] from pool [id=" + getId() + "].");
		}

		// Dropped only after every client has been processed, since the loop above walks this
		// collection.
		mPoolClients = null;

		if (mTemplate != null) {
			// Marks the clone template dirty because the pool referencing it is about to go.
			mTemplate.setDirty();
		}

		// Both collections are replaced with empty lists before super.destroy(), so the desktops
		// and templates they held are no longer in them when the base destroy runs.
		mDesktops = new LinkedList<PersistentDesktop>();
		mTemplates = new LinkedList<PersistentTemplate>();

		super.destroy();
	}

	/**
	 * Destroys this pool, retrying the operation on failure.
	 * @param aEntityDescription
	 * @throws ServiceException
	 */
	@Override
	public void retryDestroy(String aEntityDescription)
        throws ServiceException {

		// Wraps the base Destroy action in PersistenceManager.retry. The description is the text
		// used when the retries fail.
		PersistenceManager.retry(
				new PersistenceImpl.Destroy(), aEntityDescription, null);
	}

	/**
	 * Tries to lock down this pool in the database.
	 *
	 * @return Smart locked down flag.
	 */
	public boolean tryLockDownPool (String aEntityDescription)
				                             throws ServiceException {

		// A fresh LockDownPool per call, so the flag read below belongs to this call alone.
		LockDownPool lock = new LockDownPool ();

		PersistenceManager.retry (lock, aEntityDescription, null);

		// True only if some doAction run updated the row, so a pool that was already locked, or
		// that another pool still depends on, yields false.
		return lock.isLockedDown ();
	}

	/**
	 * Class sets persistent object to lock down state in the database.
	 *
	 */
	class LockDownPool implements PersistenceRetryLogic {

		/**
		 * Starts as the enclosing pool. refresh may replace it with a newer instance, and
		 * lockDownPool always works on obj, not on the outer reference.
		 */
		PersistentPool obj = null;
		boolean mLockedDown = false;

		public LockDownPool () {
			obj = PersistentPool.this;
		}

		@Override
		public void doAction () throws ServiceException {

			// Each run overwrites the flag, so the value read afterwards comes from the last
			// attempt that returned.
			mLockedDown = lockDownPool ();
		}

		@Override
		public void refresh () throws ServiceException {

			// Swaps obj for what update() returns, so a later doAction uses that instance and its
			// id.
			obj = (PersistentPool)obj.update ();
		}

		public boolean isLockedDown () {
			return mLockedDown;
		}

		/**
		 * Runs the conditional update in its own transaction and reports whether exactly this row
		 * moved from available to system_use. Because the condition is checked inside the UPDATE
		 * itself, two concurrent callers cannot both see a row changed.
		 */
		private boolean lockDownPool() {

			// A pool without an id has no row to update, and the positional parameter below would
			// be null.
			assert (obj.id != null) :
				"This pool instance has no persistence id";

			int attempt = 0;
			int updatedRecords = 0;

			// Like the query methods, this limit counts retries. With a limit of 2, the update
			// runs at most three times.
			int MAX_NUMBER_OF_ATTEMPTS =
                            PersistenceManager.getMaxNoOfDbOperationRetries(
                                                            DESKTOPS_ONLY);
                        EntityManager em = null;
                        try {
                            em = PersistenceManager.getEntityManager();
                            do {
                                    EntityTransaction txn = null;
                                    try {
                                            txn = em.getTransaction();
                                            // Each attempt begins its own transaction on the same
                                            // EntityManager, so a failed attempt is rolled back
                                            // before the next one starts.
                                            txn.begin();

                                            // The row is changed to system_use, with assignments
                                            // disabled and automatic cloning off, only if it is
                                            // still available and either its provider's type is
                                            // not like vbox or none of this pool's templates is
                                            // the clone template of another pool or the source of
                                            // a non-template desktop in another pool. The same ?1
                                            // pool id fills every placeholder.
                                            Query lockDownState =
                                                    em.createNativeQuery(
                                                            "update t_pool " +
                                                            "set state='system_use', disable_assignments=1, " +
                                                            "    enable_auto_cloning=0 " +
                                                            "where  id=?1 AND " +
                                                            "       state='available' AND " +
                                                            "       (((select count(*) from t_desktopprovider where " +
                                                            "       id=desktop_provider_id AND type not like 'vbox') > 0) OR " +
                                                            "        ((select count(*) from t_template as templ " +
                                                            "           where templ.pool_id=?1 AND " +
                                                            "               (templ.id in (select pool.template_id_v31 from " +
                                                            "                (SELECT * FROM t_pool) AS pool " +
                                                            "                        where pool.template_id_v31 is not null AND " +
                                                            "                        pool.id <> ?1) OR " +
                                                            "                templ.id in (select template_id_v31 from t_desktop " +
                                                            "                        where template_id_v31 is not null AND " +
                                                            "                        is_template=0 AND pool_id <> ?1))) = 0))");

                                            // The string id fills every ?1 placeholder in the
                                            // statement.
                                            lockDownState.setParameter(1, obj.getId());

                                            // The id matches at most one row, so the count is 0 or
                                            // 1. A pool already in system_use, or one blocked by
                                            // the template condition, yields 0.
                                            updatedRecords = lockDownState.executeUpdate();

                                            txn.commit();

                                            break;

                                    } catch (PersistenceOperationNotExecutedException ex) {
                                            // Same compare-then-increment scheme as the queries:
                                            // the failure that finds attempt already at the limit
                                            // is rethrown instead of being retried.
                                            if (attempt++ >= MAX_NUMBER_OF_ATTEMPTS) {
                                                    throw ex;
                            }

                            mLogger.finest("Commiting object " + this.toString() + " " +
                                            attempt + ". attempt failed. " +
                                            "Database operation could not be " +
                                            "executed either due to a transaction wait timeout " +
                                            "or a broken database connection. Trying again...");
                                    } finally {

                                    // Active only when the attempt failed before commit. A
                                    // committed transaction is left alone.
                                    if (txn.isActive()) {
                                            txn.rollback();
                                    }
                                            }

                                    // Skipped after a successful commit, because the break above
                                    // leaves the loop. Otherwise it spaces out the retries until
                                    // the while condition fails.
                                    PersistenceManager.randomWait(500);

                            } while (attempt <= MAX_NUMBER_OF_ATTEMPTS);
                        } finally {
                                em.close();
                        }

			// For example, an available pool whose provider type is vbox and whose template is the
			// clone template of another pool matches no row, so 0 records are updated and false is
			// returned. The same pool with a provider of another type is locked and returns true.
			return (updatedRecords > 0);
		}
	}

	// A retry action that takes the enclosing pool out of one pool client's pool list through the
	// owning side of the many-to-many relation.
	class RemovePoolClientFromPool implements PersistenceRetryLogic {

		PersistentPoolClient mPoolClient = null;

		public RemovePoolClientFromPool (PersistentPoolClient aPoolClient) {
			mPoolClient = aPoolClient;
		}

		public void doAction ()  throws ServiceException {

			// The client's list is read, the pool is removed from it by equality, and the list is
			// set back, so the change goes through setPools.
			Collection<PersistentPool> pools = mPoolClient.getPools();
			pools.remove(PersistentPool.this);
			mPoolClient.setPools(pools);
			// The committed instance replaces the old reference, so a later refresh or retry works
			// on the stored client.
			mPoolClient =
			    (PersistentPoolClient)mPoolClient.commit();
		}

		public void refresh ()  throws ServiceException {

	        // Replaces the client with the instance update() returns, so the next doAction edits
	        // the latest pool list.
	        mPoolClient = (PersistentPoolClient)mPoolClient.update();
		}
	}
}
