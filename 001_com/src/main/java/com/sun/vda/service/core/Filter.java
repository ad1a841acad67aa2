package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.persistence.PersistentFilter;
import com.sun.vda.service.persistence.PersistentPoolClient;

import java.util.Collection;
import java.util.LinkedList;

/* 
 * Filter extends the PoolClient class with search filters that are stored
 * in the persistence layer.
 */
public class Filter extends PoolClient {

    // Persistent object
    private PersistentFilter mPersistentFilter;

    /**
     * Constructor for creating client object.
     */
    public Filter() {

        // Only the base-class constructor runs before the field is set, so nothing in this class
        // touches mPersistentFilter before it holds an object.
        super();

        // create persistent filter object
        mPersistentFilter = new PersistentFilter();

    } // constructor

    /**
     * Constructor for instantiating client object with a known Ufid.
     *
     * @param id filter id
     */
    public Filter(String id) {

        super();

        // get persistent object and wrap it
        mPersistentFilter = PersistentFilter.getFromDB(id);

        // getFromDB gives null when no filter has this id. Throwing here stops a Filter from
        // wrapping null, which would make every getter fail later with NullPointerException.
        if (mPersistentFilter == null) throw new IllegalArgumentException();

    } // constructor

    /**
     * Constructor for instantiating client object with a known distinguished
     * name.
     *
     * @param dn filter distinguished name
     * @param scope scope (not used)
     */
    public Filter(String dn, String[] scope) {

        super();

        // get persistent object and wrap it
        mPersistentFilter = PersistentFilter.getFilterByDN(dn);

        // For an unknown DN this builds a new, unsaved filter that carries only the DN. It has no
        // stored id until commit. The scope argument is never read.
        if (mPersistentFilter == null) {

            mPersistentFilter = new PersistentFilter();
            mPersistentFilter.setDistinguishedName(dn);
        }

    } // constructor

    /**
     * Constructor for exposing a persistent object via the API layer.
     *
     * @param persistent persistent object associated with client object
     */
    protected Filter(PersistentPoolClient persistent) {

        super();

        // Passing any PersistentPoolClient other than a PersistentFilter fails here with
        // ClassCastException.
        mPersistentFilter = (PersistentFilter) persistent;

    } // constructor

    /**
     * Gets all search filters attached to a pool.
     *
     * @return persistentClients search filter list
     */
    static public Collection<Filter> getAllFiltersAssignedToPool() {

        // This raw Collection is returned as Collection<Filter>, and only Filter objects are ever
        // added. When no filter is assigned, the result is an empty list, not null.
        Collection persistentClients = new LinkedList<Filter>();

        for (PersistentFilter p:
            PersistentFilter.getAllFiltersAssignedToPool()) {

            persistentClients.add(new Filter(p));
        }

        return persistentClients;

    } // getAllFiltersAssignedToPool

    /**
     * Gets all defined search filters
     *
     * @return persistentClients search filter list
     */
    static public Collection<Filter> getAllSearchFilters() {

        // As above, the result is never null. Each stored filter is wrapped, whether or not it is
        // assigned to a pool.
        Collection persistentClients = new LinkedList<Filter>();

        for (PersistentFilter p: PersistentFilter.getPersistentFilters()) {

            persistentClients.add(new Filter(p));
        }

        return persistentClients;

    } // getAllSearchFilters

    /**
     * Gets PersistentFilter object.
     *
     * @return PersistentFilter object.
     */
    public PersistentPoolClient getPersistentObject() {
        return mPersistentFilter;
    } // getPersistentObject

    /**
     * Gets filter DN/GUID.
     *
     * @return DN/GUID assigned to filter.
     */
    public String getDistinguishedName() {
        return mPersistentFilter.getDistinguishedName();
    } // getDistinguishedName

    /**
     * Sets filter DN/GUID.
     *
     * @param dn DN/GUID to assign to client
     */
    public void setDistinguishedName(String dn) {
        mPersistentFilter.setDistinguishedName(dn);
    } // setDistinguishedName

    /**
     * Gets filter DN/GUID.
     *
     * @return DN/GUID assigned to filter.
     */
    public String getName() {
        // For filters the name is the DN itself. Group instead derives its name from the DN.
        return this.getDistinguishedName();
    } // getName

    /**
     * Gets the LDAP filter string.
     *
     * @return LDAP filter string
     */
    public String getFilterString() {
        return mPersistentFilter.getFilterString();
    } // getFilterString

    /**
     * Sets the LDAP filter string.
     *
     * @param filterString LDAP filter string
     */
    public void setFilterString(String filterString) {
        mPersistentFilter.setFilterString(filterString);
    } // setFilterString

    /**
     * Gets the LDAP filter string type.
     *
     * @return FilterStringType
     */
    public PersistentFilter.FilterStringType getFilterStringType() {
        return mPersistentFilter.getFilterStringType();
    } // getFilterStringType

    /**
     * Sets the LDAP filter string type.
     *
     * @param filterStringType type of the filter string
     */
    public void setFilterStringType(PersistentFilter.FilterStringType filterStringType) {
        mPersistentFilter.setFilterStringType(filterStringType);
    } // setFilterStringType

    /**
     * Gets description for client.
     *
     * @return Client descriptor.
     */
    public String getDescription() {
        return mPersistentFilter.getDescription();
    } // getDescription

    /**
     * Sets description for client.
     *
     * @param description String description to assign to client.
     */
    public void setDescription(String description) {
        mPersistentFilter.setDescription(description);
    } // setDescription

    /**
     * Assigns Filter to a determined scope.
     *
     * @param userDirectory Object containing a userDirectory id.
     */
    public void registerUserDirectory(UserDirectory userDirectory) {

        // A null directory clears the scope through unregisterUserDirectory instead of being
        // passed on.
        if (userDirectory == null) {
            mPersistentFilter.unregisterUserDirectory();
        } else {

            mPersistentFilter.registerUserDirectory(
                userDirectory.getPersistentUserDirectory());
        }

    } // registerUserDirectory

    /**
     * Removes a determined scope.
     */
    public void unregisterUserDirectory() {
        mPersistentFilter.unregisterUserDirectory();
    } // unregisterUserDirectory

    /**
     * Gets the ID (UFID) of the filter.
     *
     * @return ID of the filter
     */
    public String getId() {
        return mPersistentFilter.getId();
    } // getId

    /**
     * Stores the filter in the persistence layer.
     *
     * @param <T> Class type of the object that is returned.
     * @return A reference to this object.
     */
    @Override
    public <T> T commit() throws ServiceException {

        // commit returns the persistent object to keep using. Reassigning the field makes later
        // setters and getId act on that committed instance.
        mPersistentFilter = mPersistentFilter.commit();

        return (T) this;
    } // commit

    /**
     * Forces a request to destroy the filter.
     *
     * @throws ServiceException if unable to destroy object.
     */
    @Override
    public void destroy() throws ServiceException {
        mPersistentFilter.destroy();
    } // destroy

    /**
     * For filters this does nothing. Unlike Group, no pool-reference check or destroy happens
     * here.
     */
    @Override
    public void referenceCheckDestroy() throws ServiceException {
    } // referenceCheckDestroy

    /**
     * Reloads persistent data.
     *
     * @return A reference to this object.
     */
    @Override
    public <T> T update() {

        // The field is replaced by the reloaded object so later reads return stored values.
        mPersistentFilter = mPersistentFilter.update();

        return (T) this;
    } // update

} // class Filter
