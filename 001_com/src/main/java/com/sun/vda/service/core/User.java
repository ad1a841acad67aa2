/*
 * Wraps a PersistentUser so the service layer can work with a user. The constructors load the
 * record by id, look it up by DN, or build a new unsaved one. Accessors and token methods pass
 * through to that record, and commit and update swap in the instance they return. Desktop
 * acquisition walks the pools from getAllApplicablePools in order (direct, then filter, then
 * group) and stops at the first pool that yields a desktop. referenceCheckDestroy removes the user
 * once no pools, desktops or tokens refer to it.
 */
package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.client.RdpConnectable;
import com.sun.vda.service.ldap.LdapTools;
import com.sun.vda.service.persistence.PersistenceException;
import com.sun.vda.service.persistence.PersistentDesktopClient;
import com.sun.vda.service.persistence.PersistentPoolClient;
import com.sun.vda.service.persistence.PersistentToken;
import com.sun.vda.service.persistence.PersistentUser;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Logger;

/**
 * The User service level class.
 */
public class User extends DesktopClient {

    private Logger mLogger = Logger.getLogger(User.class.getName());
    private PersistentUser mPersistentUser;

    public User() {
        mPersistentUser = new PersistentUser();
    }

    /**
     * Loads an existing user by id; an id with no record fails with IllegalArgumentException
     * instead of yielding an empty wrapper.
     */
    public User(String aUserId) {

        mPersistentUser = PersistentUser.getFromDB(aUserId);
        if (mPersistentUser == null) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Symbolic constructor - first performs a DB lookup of the desired User by its DN; if none is found, a new User
     * with that DN is constructed.
     * 
     * @param aDn A String object representing the User's DN.
     * @param aListOfTokens an Array of Strings representing tokens; not used.
     */
    public User(String aDn, String[] aListOfTokens) {
        // With a null DN no lookup is made, the field is still null, and the next branch builds a
        // new user whose DN is null.
        if (aDn != null) {
            mPersistentUser = PersistentUser.getUserByDN(aDn);
        }
        if (mPersistentUser == null) {
            // User does not (yet) exist in DB - construct a new one:
            mPersistentUser = new PersistentUser();
            mPersistentUser.setDistinguishedName(aDn);
        }
    }

    protected User(PersistentDesktopClient aPersistentDesktopClient) {
        mPersistentUser = (PersistentUser) aPersistentDesktopClient;
    }

    public PersistentDesktopClient getPersistentDesktopClient() {
        return mPersistentUser;
    }

    public PersistentPoolClient getPersistentObject() {
        return mPersistentUser;
    }

    public String getDistinguishedName() {
        return mPersistentUser.getDistinguishedName();
    }

    public void setDistinguishedName(String aDn) {
        mPersistentUser.setDistinguishedName(aDn);
    }

    /**
     * The DN is the stored identity; the display name is parsed from it on every call rather than
     * kept separately.
     */
    public String getName() {
        // The name is derived from the User's DN:
        return LdapTools.getNameFromDn(getDistinguishedName());
    }

    public String getDescription() {
        return mPersistentUser.getDescription();
    }

    public void setDescription(String aDescription) {
        mPersistentUser.setDescription(aDescription);
    }

    @Override
    public void registerUserDirectory(UserDirectory aUserDirectory) {
        // A null directory is passed through as null, so the persistent record handles clearing
        // the registration.
        mPersistentUser.registerUserDirectory((aUserDirectory != null ? aUserDirectory.getPersistentUserDirectory() : null));
    }

    @Override
    public void unregisterUserDirectory() {
        mPersistentUser.unregisterUserDirectory();
    }

    /**
     * Each call wraps the current persistent tokens in fresh Token objects, so edits made to the
     * returned collection do not reach the user; use addToken and removeToken for that.
     */
    public Collection<Token> getTokens() {
        PersistentToken pToken = null;
        Collection<Token> tokens = new LinkedList<Token>();
        Collection<PersistentToken> pTokens = mPersistentUser.getTokens();

        for (Iterator<PersistentToken> iterator = pTokens.iterator(); iterator.hasNext();) {
            pToken = iterator.next();
            tokens.add(new Token(pToken));
        }

        return tokens;
    }

    /**
     * A token whose persistent object is null is ignored silently, and nothing is saved until
     * commit is called.
     */
    public void addToken(Token aToken) {
        PersistentToken pToken = (PersistentToken) aToken.getPersistentObject();
        if (pToken != null) {
            mPersistentUser.addToken(pToken);
        }
    }

    public void removeToken(Token aToken) {
        PersistentToken pToken = (PersistentToken) aToken.getPersistentObject();
        if (pToken != null) {
            mPersistentUser.removeToken(pToken);
        }
    }

    public String getId() {
        return mPersistentUser.getId();
    }

    public <T> T commit() throws ServiceException {
        mPersistentUser = mPersistentUser.commit();
        return (T) this;
    }

    public void destroy() throws ServiceException {
        mPersistentUser.destroy();
    }

    public <T> T update() {
        mPersistentUser = mPersistentUser.update();
        return (T) this;
    }

    /*
     * (non-Javadoc)
     * @see com.sun.vda.service.core.DesktopClient#getAllApplicablePools()
     */
    public Collection<Pool> getAllApplicablePools() throws ServiceException {
        // Pools reachable by several routes are not merged, so one pool can appear once per route
        // and is tried once per appearance.
        Collection<Pool> result = new LinkedList<Pool>();

        // The User is eligible for Pools directly assigned and indirectly,
        // through membership in a Group/Filter combination:
        Collection<Pool> directPools = getPools();
        Collection<Pool> indirectFilterPools = getPoolsAssignedToFilter();
        Collection<Pool> indirectGroupPools = getPoolsAssignedToGroup();
        
        // Sort each of these sets separately, keeping direct pools first:
        result.addAll(sortPools(directPools));
        // Each group is sorted on its own and appended in turn, so every direct pool comes before
        // any filter pool, and every filter pool before any group pool, whatever sortPools does.
        result.addAll(sortPools(indirectFilterPools));
        result.addAll(sortPools(indirectGroupPools));

        return result;
    }

    @Override
    public RdpConnectable acquireDesktop(Pool aPool) throws ServiceException {
        RdpConnectable rdpConnectable = null;
        try {
            // A pool with assignments disabled or locked down is skipped and null is returned, the
            // same result as a pool with no free desktop.
            if (!aPool.getDisableAssignments() && !aPool.isLockedDown()) {
                rdpConnectable = aPool.acquireDesktop(this);
            }
        } catch (PersistenceException e) {
            // Persistence and service failures are logged and swallowed, so one failing pool
            // yields null and the caller moves on to the next pool.
            mLogger.info("Couldn't assign a desktop from Pool '" + aPool.getName() + "' to user '" + getDistinguishedName() + "'");
        } catch (ServiceException e) {
            mLogger.info("Couldn't assign a desktop from Pool '" + aPool.getName() + "' to user '" + getDistinguishedName() + "'");
        }
        return rdpConnectable;
    }

    @Override
    public RdpConnectable acquireDesktop() throws ServiceException {
        RdpConnectable rdpConnectable = null;

        // Go through all Pools this User is involved with:
        Collection<Pool> pools = getAllApplicablePools();
        // Pools are tried in the order getAllApplicablePools returns them; with no applicable
        // pools the loop never runs and null is returned.
        for (Iterator<Pool> iterator = pools.iterator(); iterator.hasNext();) {
            Pool pool = iterator.next();
            rdpConnectable = acquireDesktop(pool);
            if (rdpConnectable != null) {
                break;
            }
        }
        return rdpConnectable;
    }

    private Collection<Pool> filterOutLockedDownPools(Collection<Pool> aPoolSet) {
        Collection<Pool> filteredPoolSet = new LinkedList<Pool>();
        // A null pool set gives an empty list rather than an exception.
        if (aPoolSet != null) {
            for (Iterator<Pool> iterator = aPoolSet.iterator(); iterator.hasNext();) {
                Pool pool = iterator.next();
                if (!pool.isLockedDown()) {
                    filteredPoolSet.add(pool);
                }
            }
        }
        return filteredPoolSet;
    }

    private Collection<Pool> getPoolsAssignedToGroup() throws ServiceException {
        Collection<Pool> result = new LinkedList<Pool>();
        // All groups assigned to any pool are checked, and membership is decided by the user
        // directory for each group.
        Collection<Group> groupSet = Group.getAllGroupsAssignedToPool();

        // We need to check a User's group memberships for applicability:
        UserDirectory currentUserDirectory = getUserDirectory();
        // Without a user directory no group membership can be tested, so the result stays empty.
        if (currentUserDirectory != null) {
            for (Iterator<Group> iterator = groupSet.iterator(); iterator.hasNext();) {
                Group currentGroup = iterator.next();
                if (currentUserDirectory.isMemberOfGroup(this, currentGroup)) {
                    result.addAll(filterOutLockedDownPools(currentGroup.getPools()));
                }
            }
        }

        return result;
    }

    private Collection<Pool> getPoolsAssignedToFilter() throws ServiceException {
        Collection<Pool> result = new LinkedList<Pool>();
        Collection<Filter> filterSet = Filter.getAllFiltersAssignedToPool();

        // We need to check a User's filter memberships for applicability:
        UserDirectory currentUserDirectory = getUserDirectory();

        // Without a user directory no filter can be evaluated, so the user gets no filter-based
        // pools.
        if (currentUserDirectory != null) {
            for (Iterator<Filter> iterator = filterSet.iterator(); iterator.hasNext();) {
                Filter currentFilter = iterator.next();
                if (currentUserDirectory.isMemberOfFilter(this, currentFilter)) {
                    result.addAll(filterOutLockedDownPools(currentFilter.getPools()));
                }
            }
        }

        return result;
    }
    
    /**
     * Self-destructs if at hand there's neither any Pools, Desktops, nor Tokens assigned.
     */
    @Override
    public void referenceCheckDestroy() throws ServiceException {
        // Each size check queries the current assignments; the user is destroyed only when all
        // three are zero, and retryDestroy carries the message reported if destruction keeps
        // failing.
        if ((getPools().size() == 0) && (getAssignedDesktops().size() == 0) && (getTokens().size() == 0)) {
            retryDestroy("Could not destroy User[id=" + getId() + "].");
        }
    }

}
