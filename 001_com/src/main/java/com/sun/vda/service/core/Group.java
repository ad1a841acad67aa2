package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.ldap.LdapTools;
import com.sun.vda.service.persistence.PersistentGroup;
import com.sun.vda.service.persistence.PersistentPoolClient;

import java.util.Collection;
import java.util.LinkedList;

/*
 * Group extends the PoolClient class for directory groups identified by
 * their distinguished name (DN).
 */
public class Group extends PoolClient {

    // Persistent object
    private PersistentGroup mPersistentGroup;

    /**
     * Constructor for creating client object.
     */
    public Group() {

        super();

        // create persistent client object
        mPersistentGroup = new PersistentGroup();

    } // constructor

    /**
     * Constructor for instantiating client object with a known Ufid.
     *
     * @param id group id
     */
    public Group(String id) {

        super();

        mPersistentGroup = PersistentGroup.getFromDB(id);
        // Fails fast when no group has this id, so no Group ever wraps null. The destroy test
        // relies on this exception.
        if (mPersistentGroup == null) throw new IllegalArgumentException();

    } // constructor

    /**
     * Constructor for instantiating client object with a known distinguished
     * name.
     *
     * @param dn distinguished name
     * @param scope scope (not used)
     */
    public Group(String dn, String[] scope) {

        super();

        // get persistent object and wrap it
        mPersistentGroup = PersistentGroup.getGroupByDN(dn);

        // For an unknown DN this builds an unsaved group holding only the DN. It has no id until
        // commit. The scope argument is never read.
        if (mPersistentGroup == null) {

            mPersistentGroup = new PersistentGroup();
            mPersistentGroup.setDistinguishedName(dn);
        }

    } // constructor

    /**
     * Constructor for exposing a persistent object via the API layer.
     *
     * @param persistent persistent object associated with client object
     */
    protected Group(PersistentPoolClient persistent) {

        super();

        // Passing any PersistentPoolClient other than a PersistentGroup fails with
        // ClassCastException.
        mPersistentGroup = (PersistentGroup) persistent;

    } // constructor

    /**
     * Gets all defined groups
     *
     * @return all defined groups
     */
    static public Collection<Group> getAllGroups() {

        // The raw list is returned as Collection<Group>, and only Group objects are added to it.
        // It is empty, never null, when no groups exist.
        Collection persistentClients = new LinkedList<Group>();

        for (PersistentGroup p: PersistentGroup.getAllGroups()) {

            persistentClients.add(new Group(p));
        }

        return persistentClients;

    } // getAllGroups

    /**
     * Get all groups that were assigned.
     *
     * @return persistentClients groups attached to a pool.
     */
    static public Collection<Group> getAllGroupsAssignedToPool() {

        // Same pattern, limited to groups attached to a pool.
        Collection persistentClients = new LinkedList<Group>();

        for (PersistentGroup p:
            PersistentGroup.getAllGroupsAssignedToPool()) {

            persistentClients.add(new Group(p));
        }

        return persistentClients;

    } // getAllGroupsAssignedToPool

    /**
     * Gets persistent object.
     *
     * @return PersistentGroup object.
     */
    public PersistentPoolClient getPersistentObject() {
        return mPersistentGroup;
    } // getPersistentObject

    /**
     * Gets group DN/GUID.
     *
     * @return DN/GUID assigned to group.
     */
    public String getDistinguishedName() {
        return mPersistentGroup.getDistinguishedName();
    } // getDistinguishedName

    /**
     * Sets group DN/GUID.
     *
     * @param dn DN/GUID to assign to client
     */
    public void setDistinguishedName(String dn) {
        mPersistentGroup.setDistinguishedName(dn);
    } // setDistinguishedName

    /**
     * Gets the group name taken from its DN.
     *
     * @return name of the group.
     */
    public String getName() {
        // The name is derived from the DN through LdapTools, unlike Filter, whose name is the
        // whole DN.
        return LdapTools.getNameFromDn(this.getDistinguishedName());
    } // getName

    /**
     * Gets description for client.
     *
     * @return Client descriptor.
     */
    public String getDescription() {
        return mPersistentGroup.getDescription();
    } // getDescription

    /**
     * Sets description for client.
     *
     * @param description String description to assign to client.
     */
    public void setDescription(String description) {
        mPersistentGroup.setDescription(description);
    } // setDescription

    /**
     * Assigns group to a determined scope.
     *
     * @param userDirectory Object containing a userDirectory id.
     */
    public void registerUserDirectory(UserDirectory userDirectory) {
        // Unlike Filter, a null directory is passed straight to registerUserDirectory instead of
        // calling unregisterUserDirectory.
        mPersistentGroup.registerUserDirectory(userDirectory != null ?
            userDirectory.getPersistentUserDirectory() : null);
    } // registerUserDirectory

    /**
     * Removes the group from its scope.
     */
    public void unregisterUserDirectory() {
        mPersistentGroup.unregisterUserDirectory();
    } // unregisterUserDirectory

    /**
     * Gets the ID (UFID) of the group.
     *
     * @return ID of the group
     */
    public String getId() {
        return mPersistentGroup.getId();
    } // getId

    /**
     * Stores the group in the persistence layer.
     *
     * @param <T> Class type of the object that is returned.
     * @return A reference to this object.
     */
    @Override
    public <T> T commit() throws ServiceException {

        // Keeps the committed persistent instance so later calls see its id and state.
        mPersistentGroup = mPersistentGroup.commit();

        return (T) this;
    } // commit

    /**
     * Forces a request to destroy the group.
     *
     * @throws ServiceException if unable to destroy object.
     */
    @Override
    public void destroy() throws ServiceException {
        mPersistentGroup.destroy();
    } // destroy

    /**
     * Destroys the group once it is no longer assigned to any pool.
     *
     * @throws ServiceException if unable to destroy object.
     */
    @Override
    public void referenceCheckDestroy() throws ServiceException {

        // While the group is still assigned to any pool, nothing happens. Otherwise it is removed
        // through retryDestroy, with a message naming the group id.
        if (this.getPools().size() == 0) {

            retryDestroy("Could not destroy Group[id=" + getId() + "].");
        }

    } // referenceCheckDestroy

    /**
     * Reloads persistent data.
     *
     * @return A reference to this object.
     */
    @Override
    public <T> T update() {

        // Replaces the wrapped object with the reloaded one.
        mPersistentGroup = mPersistentGroup.update();

        return (T) this;
    } // update

} // class Group
