package com.sun.vda.service.adapter;

import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.api.UserDirMBean;
import com.sun.vda.service.core.Filter;
import com.sun.vda.service.core.Group;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.core.User;
import com.sun.vda.service.core.UserDirectory;
import com.sun.vda.service.ldap.LdapTools;
import com.sun.vda.service.ldap.UserDirConnection;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistentFilter;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.persistence.PersistenceException;
import javax.persistence.RollbackException;

/**
 * Each lookup loads the user directory on every call instead of caching it. Methods that search
 * throw error_userdir_not_configured when none is configured.
 */
public class UserDirAdapter
        implements UserDirMBean
{
    private Logger mLogger = Logger.getLogger(UserDirAdapter.class.getName());

    /**
     * Get user directory information. The contents of the Hashtable depends on the keys provided in attrs.
     *
     * @param attrs A list of the attributes desired:
     *                  "UserDirAuthType"   ->  the user directory authentication type
     *                  "UserDirInfo"       ->  the user directory information
     *                  "UserDirUsername"   ->  the user directory user name
     *                  "UserDirPassword"   ->  the user directory password
     * @return The requested user directory attributes.
     */
    @Override
    public Hashtable<String, Object> getInfo(LinkedList<String> attrs) throws ServiceException
    {
        UserDirectory ud = UserDirectory.loadUserDirectory();
        Hashtable<String, Object> result = new Hashtable<String, Object>();

        // When no directory is configured, an empty table is returned rather than an exception.
        if (ud != null)
        {
            for (String attr : attrs)
            {
                // Each value is added only when it is non-null, because Hashtable.put throws on
                // null values. Unknown attribute names are ignored.
                if (attr.equals("UserDirAuthType") && ud.getDirectoryType() != null)
                {
                    result.put("UserDirAuthType", ud.getDirectoryType());
                }
                else if (attr.equals("UserDirInfo") && ud.getDirectoryInfo() != null)
                {
                    result.put("UserDirInfo", ud.getDirectoryInfo());
                }
                else if (attr.equals("UserDirUsername") && ud.getLoginName() != null)
                {
                    result.put("UserDirUsername", ud.getLoginName());
                }
                else if (attr.equals("UserDirPassword") && ud.getLoginPassword() != null)
                {
                    result.put("UserDirPassword", ud.getLoginPassword());
                }
            }
        }

        return result;
    }

    /**
     * Set user directory information.
     *
     * @param attrs A Hashtable of the attributes desired to be updated.
     *                  "UserDirAuthType"   ->  the user directory authentication type
     *                  "UserDirInfo"       ->  the user directory information
     *                  "UserDirUsername"   ->  the user directory user name
     *                  "UserDirPassword"   ->  the user directory password
     * @exception ServiceException If an error occurs whilst updating the user directory.
     */
    @Override
    public void setInfo(Hashtable<String, Object> attrs) throws ServiceException
    {
        try
        {
            UserDirectory ud = UserDirectory.loadUserDirectory();

            if (ud != null)
            {
                // Values are cast by key: the password must be a char[] and the others Strings.
                // Any other type throws ClassCastException. Unknown keys are ignored.
                for (String key : attrs.keySet())
                {
                    if (key.equals("UserDirAuthType"))
                    {
                        ud.setDirectoryType((String) attrs.get(key));
                    }
                    else if (key.equals("UserDirInfo"))
                    {
                        ud.setDirectoryInfo((String) attrs.get(key));
                    }
                    else if (key.equals("UserDirUsername"))
                    {
                        ud.setLoginName((String) attrs.get(key));
                    }
                    else if (key.equals("UserDirPassword"))
                    {
                        ud.setLoginPassword((char[]) attrs.get(key));
                    }
                }
                // A single commit covers all the changed fields. When no directory is configured,
                // nothing is stored and no error is raised.
                ud.commit();
            }
        }
        catch (PersistenceOLException e)
        {
            throw new ServiceException("error_ole");
        }
        catch (RollbackException e)
        {
            throw new ServiceException("error_userdir_setinfo");
        }
    }

    /**
     * Get a LinkedList of Hashtables of the users matching the filter and the groups
     * matching the filter.
     *
     * @param filter The name of the users/groups to return.
     * @param maxResults The upper limit of results to return. 0 for unlimited.
     * @return A LinkedList of Hashtables, one per user or group found.
     * @throws ServiceException If an error occurred resolving the userdirectory, or searching it.
     */
    @Override
    public LinkedList<Hashtable<String, Object>> getUsersAndGroups(String filter, int maxResults) throws ServiceException
    {
        LinkedList<Hashtable<String, Object>> result = new LinkedList<Hashtable<String, Object>>();

        String searchFilter = UserDirConnection.getUserSearchFilter(filter);
        result = searchDirectory(searchFilter, "", SearchControls.SUBTREE_SCOPE, maxResults, "LDAPUser", true, result);

        // If no limit is set, or too few results were returned, continue to add groups...
        if (maxResults == 0 || result.size() < maxResults)
        {
            searchFilter = UserDirConnection.getGroupSearchFilter(filter);
            result = searchDirectory(searchFilter, "", SearchControls.SUBTREE_SCOPE, maxResults, "LDAPGroup", true, result);
        }

        return result;
    }

    /**
     * Get a LinkedList of Hashtables of the users matching the filter.
     *
     * @param filter The name of the users to return.
     * @param maxResults The upper limit of users to return. 0 for unlimited.
     * @return A LinkedList of Hashtables, one per user found.
     * @throws ServiceException If an error occurred resolving the userdirectory, or searching it.
     */
    @Override
    public LinkedList<Hashtable<String, Object>> getUsers(String filter, int maxResults) throws ServiceException
    {
        LinkedList<Hashtable<String, Object>> result = new LinkedList<Hashtable<String, Object>>();

        filter = UserDirConnection.getUserSearchFilter(filter);
        // The return value can be ignored because searchDirectory appends to the list it is given
        // and returns that same list.
        searchDirectory(filter, "", SearchControls.SUBTREE_SCOPE, maxResults, "LDAPUser", true, result);

        return result;
    }

    /**
     * Get a LinkedList of Hashtables for the LDAP container, user and group objects available.
     * It is used to return the complete set of objects available for picking when entitling LDAP
     * Object Groups.
     *
     * @param filter The name of the objects to return.
     * @param maxResults The upper limit of results to return. 0 for unlimited.
     * @return A LinkedList of Hashtables, one per object found.
     * @throws ServiceException If an error occurred resolving the userdirectory, or searching it.
     */
    @Override
    public LinkedList<Hashtable<String, Object>> getObjects(String filter, int maxResults) throws ServiceException
    {
        LinkedList<Hashtable<String, Object>> result = new LinkedList<Hashtable<String, Object>>();

        String searchFilter = UserDirConnection.getContainerSearchFilter(filter);
        result = searchDirectory(searchFilter, "", SearchControls.SUBTREE_SCOPE, maxResults, "LDAPContainer", true, result);

        // If no limit is set, or too few results were returned, continue to add users...
        if (maxResults == 0 || result.size() < maxResults)
        {
            searchFilter = UserDirConnection.getUserSearchFilter(filter);
            result = searchDirectory(searchFilter, "", SearchControls.SUBTREE_SCOPE, maxResults, "LDAPUser", true, result);
        }

        // If no limit is set, or too few results were returned, continue to add groups...
        if (maxResults == 0 || result.size() < maxResults)
        {
            searchFilter = UserDirConnection.getGroupSearchFilter(filter);
            result = searchDirectory(searchFilter, "", SearchControls.SUBTREE_SCOPE, maxResults, "LDAPGroup", true, result);
        }

        return result;

    }

    /**
     * Get a LinkedList of Hashtables of the users matching the filter string supplied. It is used
     * specifically when entitling pools to LDAP Object Groups dynamically through dynamic search
     * filters.
     *
     * @param baseDn The DN from which the search should start.
     * @param searchScope The search scope. 0 = OBJECT, 1 = ONELEVEL, 2 = SUBTREE.
     * @param additionalFilter The additional search filter string to include. It is wrapped in the default
     * user object filter - so should be "(uid=someuser)", rather than "(objectclass=inetorgperson)(uid=someuser)".
     * @param maxResults The upper limit of users to return. 0 for unlimited.
     * @return A LinkedList of Hashtables, one per user found.
     * @throws ServiceException If an error occurred resolving the userdirectory, or searching it.
     */
    @Override
    public LinkedList<Hashtable<String, Object>> searchUsersFromFilter(String baseDn, int searchScope, String additionalFilter, int maxResults) throws ServiceException
    {
        LinkedList<Hashtable<String, Object>> result = new LinkedList<Hashtable<String, Object>>();

        // Example: with additionalFilter "(uid=someuser)", the result is "(&" + the user object
        // filter + "(uid=someuser))".
        String filter = "(&" + UserDirConnection.getUserObjectFilter() + additionalFilter + ")";
        // No pool assignment counts are gathered for these results.
        result = searchDirectory(filter, baseDn, searchScope, maxResults, "LDAPUser", false, result);

        return result;
    }

    /**
     * Do the directory search and add the results as Hashtables to the given list.
     *
     * @param filter The filter to search for.
     * @param baseDn The base DN of the search.
     * @param scope  The scope of the search.
     * @param maxResults The upper limit of results in the list. 0 for unlimited.
     * @param poolClientType The pool client type.
     * @param includePoolAssignments Whether to count the pools, desktops and tokens assigned to users.
     * @param result The list the results are added to.
     * @return The result list.
     */
    private LinkedList<Hashtable<String, Object>> searchDirectory(String filter, String baseDn, int scope, int maxResults, String poolClientType, boolean includePoolAssignments, LinkedList<Hashtable<String, Object>> result) throws ServiceException
    {

        UserDirectory ud = UserDirectory.loadUserDirectory();

        if (ud == null)
        {
            throw new ServiceException("error_userdir_not_configured");
        }

        try
        {
            String baseDnShort = baseDn;
            // An empty base DN is passed to the search unchanged. Only a non-empty one is
            // converted to short form.
            if (baseDnShort.length() > 0)
            {
                baseDnShort = ud.getShortDn(baseDnShort);
            }

            // Do the search
            Iterator<SearchResult> ite = ud.getDirService().search(baseDnShort, scope, filter, UserDirConnection.getDefaultAttributes()).iterator();

            // Fill the result list.
            SearchResult sr;
            while (ite.hasNext())
            {
                sr = ite.next();
                // The short DN is normalised once, and that single form is used as both DN and
                // externalId, with the name derived from it.
                String dnShort = ud.getShortDn(sr.getNameInNamespace());
                Hashtable<String, Object> ldapClient = new Hashtable<String, Object>();
                String dnNormal = LdapTools.normalizeDn(dnShort);
                ldapClient.put("DN", dnNormal);
                ldapClient.put("externalId", dnNormal);
                ldapClient.put("PoolClientType", poolClientType);
                ldapClient.put("name", LdapTools.getNameFromDn(dnNormal));

                // For groups, only the pools assigned directly to the group are counted. Desktops
                // and tokens are always reported as 0.
                if (poolClientType.equals("LDAPGroup"))
                {
                    Group group = new Group(dnNormal, null);
                    ldapClient.put("numberOfAssignedPools", group.getPools().size());
                    ldapClient.put("numberOfAssignedDesktops", 0);
                    ldapClient.put("numberOfAssignedTokens", 0);
                }
                else if (poolClientType.equals("LDAPUser") && includePoolAssignments)
                {
                    User user = new User(dnNormal, null);

                    // A set is used so that a pool reached in several ways is counted once. For
                    // example, a pool assigned directly and also through one of the user's groups
                    // adds 1, not 2.
                    HashSet<String> poolIds = new HashSet<String>();

                    for (Pool pool : user.getPools())
                    {
                        poolIds.add(pool.getId());
                    }

                    for (Group group : Group.getAllGroupsAssignedToPool())
                    {
                        if (ud.isMemberOfGroup(user, group))
                        {
                            for (Pool pool : group.getPools())
                            {
                                poolIds.add(pool.getId());
                            }
                        }
                    }

                    for (Filter filterObj : Filter.getAllFiltersAssignedToPool())
                    {
                        // Is the user in the filter?
                        if (ud.isMemberOfFilter(user, filterObj))
                        {
                            for (Pool pool : filterObj.getPools())
                            {
                                poolIds.add(pool.getId());
                            }
                        }
                    }

                    ldapClient.put("numberOfAssignedPools", poolIds.size());
                    ldapClient.put("numberOfAssignedDesktops", user.getAssignedDesktops().size());
                    ldapClient.put("numberOfAssignedTokens", user.getTokens().size());
                }
                result.add(ldapClient);

                // truncate the list if we've got enough results.
                if ((maxResults > 0) && (result.size() == maxResults))
                {
                    break;
                }
            }
        }
        catch (DirectoryServiceException e)
        {
            mLogger.throwing("UserDirAdapter", "searchDirectory", e);
            throw new ServiceException("error_userdir_search",
                    LdapTools.simplifyDirectoryServiceException(e, ud.getDirService().getGlobalControls()));
        }
        return result;
    }

    /**
     * Get the user (or group) information for this dn / userId, if they exist. Returns null if
     * the object is neither a user nor a group.
     *
     * @param userOrGroupId DN, short DN or UserId of an object.
     * @return user or group info in a map
     * @throws ServiceException if the UserDirectory hasn't been configured, or the lookup failed.
     */
    @Override
    public Hashtable<String, Object> getUserOrGroupInfo(String userOrGroupId) throws ServiceException
    {
        UserDirectory ud = UserDirectory.loadUserDirectory();
        if (ud == null)
        {
            throw new ServiceException("error_userdir_not_configured");
        }

        try
        {
            Hashtable<String, Object> mapInfo = new Hashtable<String, Object>();
            String shortDn = ud.getShortDn(userOrGroupId);
            String dn = LdapTools.normalizeDn(shortDn);
            mapInfo.put("DN", dn);
            mapInfo.put("externalId", dn);
            mapInfo.put("name", dn);

            // The group test runs first, so an object that satisfies both checks is reported as a
            // group.
            if (ud.isGroup(shortDn))
            {
                mapInfo.put("PoolClientType", "LDAPGroup");
            }
            else if (ud.isUser(shortDn))
            {
                mapInfo.put("PoolClientType", "LDAPUser");
                // The user id is looked up from the id as given, not from the short DN. It is left
                // out when none is found.
                String userId = ud.getUserIdFromDn(userOrGroupId);
                if (userId != null)
                {
                    mapInfo.put("UserId", userId);
                }
            }
            else
            {
                // Not a user or a group.
                return null;
            }

            return mapInfo;

        }
        catch (NamingException e)
        {
            mLogger.throwing("UserDirAdapter", "getUserOrGroupInfo", e);
            throw new ServiceException("error_userdir_search");
        }
    }

    /**
     * Get the DN for a given userId.
     *
     * @param userId The userId to find the DN for.
     * @return A string containing the DN for the user.
     * @throws ServiceException If an error occurs resolving the userdirectory, or configuring it.
     */
    @Override
    public String getDnFromUserId(String userId) throws ServiceException
    {
        UserDirectory ud = UserDirectory.loadUserDirectory();
        if (ud == null)
        {
            throw new ServiceException("error_userdir_not_configured");
        }

        return ud.getDnFromUserId(userId);
    }

    /**
     * Not supported.
     *
     * @param ldapClients A list of hashtables representing users and groups.
     * @return Never returns.
     * @throws UnsupportedOperationException Always.
     */
    @Override
    public LinkedList<String> addUsersAndGroups(LinkedList<Hashtable<String, Object>> ldapClients) throws ServiceException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Return all local groups (LDAP Object groups).
     *
     * @return A LinkedList of Hashtables representing the LDAP Object groups.
     * @throws ServiceException If an error occurred accessing the groups.
     */
    @Override
    public LinkedList<Hashtable<String, Object>> getSearchFilterGroups() throws ServiceException
    {
        LinkedList<Hashtable<String, Object>> filterGroups = new LinkedList<Hashtable<String, Object>>();

        for (Filter filter : Filter.getAllSearchFilters())
        {
            Hashtable<String, Object> filterAsMap = new Hashtable<String, Object>();

            filterAsMap.put("id", filter.getId());
            filterAsMap.put("name", filter.getName());
            // Hashtable rejects null values, so a missing description is stored as an empty
            // string.
            filterAsMap.put("description", (filter.getDescription() == null ? new String() : filter.getDescription()));
            filterAsMap.put("PoolClientType", "LocalGroup");
            filterAsMap.put("SearchFilterString", filter.getFilterString());
            // The editor type is stored as its constant value, which createSearchFilterGroup
            // parses back with parseConstant.
            filterAsMap.put("SearchFilterEditorType", filter.getFilterStringType().getConstantValue());
            filterAsMap.put("numberOfAssignedPools", filter.getPools().size());
            filterAsMap.put("numberOfAssignedDesktops", 0);

            filterGroups.add(filterAsMap);
        }

        return filterGroups;
    }

    /**
     * Create a new LDAP Object group.
     *
     * @param name The name of the new LDAP Object group.
     * @param description The description of the LDAP Object group.
     * @param filterString The filter string representing this filter group.
     * @param filterEditorType The filter editor type.
     * @return The newly create LDAP Object group's ID.
     * @throws ServiceException If a filter with the same name already exists, or if an error occurred
     * while storing the filter.
     */
    @Override
    public String createSearchFilterGroup(String name, String description, String filterString, String filterEditorType) throws ServiceException
    {
        // Loading by name yields a non-null id only when a filter with that name is already
        // stored, so duplicate names are rejected.
        Filter filter = new Filter(name, null);
        if (filter.getId() != null)
        {
            throw new ServiceException("error_filter_already_exists");
        }

        filter.setDescription(description);
        filter.setFilterString(filterString);
        filter.setFilterStringType(PersistentFilter.FilterStringType.parseConstant(filterEditorType));

        UserDirectory ud = UserDirectory.loadUserDirectory();
        filter.registerUserDirectory(ud);

        try
        {
            filter.commit();
        }
        catch (PersistenceOLException e)
        {
            throw new ServiceException("error_ole");
        }

        // The id is read after the commit. For a new name it was null beforehand.
        return filter.getId();

    }

    /**
     * Delete the local groups (LDAP Object groups) specified by filterIds.
     *
     * @param filterIds A list of IDs of the LDAP Object groups to delete from the system.
     * @throws ServiceException If an error occurred whilst deleting the LDAP Object groups.
     */
    @Override
    public void deleteSearchFilterGroups(LinkedList<String> filterIds) throws ServiceException
    {
        // Filters are destroyed one at a time. If one fails, the earlier ones stay deleted and the
        // rest are not attempted.
        for (String filterId : filterIds)
        {
            Filter filter = new Filter(filterId);

            // Destroy the filter.
            try
            {
                filter.destroy();
            }
            catch (PersistenceException e)
            {
                throw new ServiceException("error_ole");
            }
        }
    }

}
