/*
 * Wraps a PersistentUserDirectory record holding the directory settings (info string, type, login
 * name, password, DNS URL and a list of hosts) and answers user and group queries against that
 * directory. Each query method first builds a UserDirConnection from the current settings through
 * getUserDirConnection, then works through its DirectoryService or QueryHelper. NamingException or
 * DirectoryServiceException is turned into a ServiceException carrying a message key. Persistence
 * calls go to the wrapped record, and commit and update replace the field with the object the
 * record returns, so later getters read that object. Committing also resets an existing connection
 * instance.
 */
package com.sun.vda.service.core;

import com.sun.directoryservices.search.DirectoryAttribute;
import com.sun.directoryservices.search.QueryHelper;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryService;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.ldap.LdapTools;
import com.sun.vda.service.ldap.UserDirConnection;
import com.sun.vda.service.persistence.Persistable;
import com.sun.vda.service.persistence.PersistenceException;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistentUserDirectory;
import com.sun.vda.service.persistence.PersistentUserDirectoryHost;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * The domain object class for user directories.
 */
public class UserDirectory implements Persistable {
    
    /**
     * isMemberOfFilter splits a filter string on this single space, so "(a=1) (b=2)" becomes two
     * expressions that are tried in order.
     */
    private static final String FILTERS_SEPARATOR = " ";
    
    private static Logger mLogger = Logger.getLogger(UserDirectory.class.getName());
    
    // the persistent state
    private PersistentUserDirectory mPersistentUserDirectory;
    
    /**
     * Access the user directory configuration.
     *
     * Returns null if no user directory is configured.
     */
    public static UserDirectory loadUserDirectory() throws ServiceException {
        try {
            PersistentUserDirectory userDir = PersistentUserDirectory.getFromDB();
            
            UserDirectory ret = null;
            // A null record means no directory is configured, so callers get null rather than an
            // exception.
            if (userDir != null) {
                ret = new UserDirectory(userDir);
            }
            
            return ret;
        } catch (PersistenceOLException e) {
            // The persistence exception is not attached; callers see only the key, error_ole here
            // and error_internal for any other PersistenceException.
            throw new ServiceException("error_ole");
        } catch (PersistenceException e) {
            throw new ServiceException("error_internal");
        }
    }

    /**
     * Creates a UserDirectory object with a persistable state.
     */
    protected UserDirectory(PersistentUserDirectory persObj) {
        mPersistentUserDirectory = persObj;
    }

    /**
     * Creates a UserDirectory object with a transient state.
     *
     * To persist the state call commit().
     */
    public UserDirectory(
            String directoryInfo,
            String directoryType,
            String loginName,
            char[] loginPwd) {
        mPersistentUserDirectory = new PersistentUserDirectory();
        
        mPersistentUserDirectory.setDirectoryInfo(directoryInfo);
        mPersistentUserDirectory.setDirectoryType(directoryType);
        mPersistentUserDirectory.setLoginName(loginName);
        // The guard is needed because String.valueOf on a null char array throws
        // NullPointerException; with a null password the record's password is simply left unset.
        if (loginPwd != null) {
            mPersistentUserDirectory.setLoginPassword(String.valueOf(loginPwd));
        }
    }
    
    protected PersistentUserDirectory getPersistentUserDirectory() {
        return mPersistentUserDirectory;
    }
    
    /**
     * Returns true if the directory supports password change if the password has expired.
     */
    public boolean allowsExpiredPasswordChange() {
        // The match is exact and case sensitive: only "Kerberos" or "PublicKey" gives true, and a
        // null record or null type gives false.
        boolean allows = false;
        if (mPersistentUserDirectory != null) {
            String type = mPersistentUserDirectory.getDirectoryType();
            if (type != null) {
                allows = 
                    type.equals("Kerberos") ||
                    type.equals("PublicKey");
            }
        }

        return allows;
    }
    
    /**
     * Gets the canonical DN from the user ID.
     */
    public String getDnFromUserId(String userId) throws ServiceException {
        try {
            mLogger.finest("getDnFromUserId userid=" + userId);
            // A connection is obtained from the current settings on every call, so a settings
            // change is seen by the next search.
            UserDirConnection conn = getUserDirConnection();
            String ret = conn.searchForUser(
                    userId, null, null, false, false);
            mLogger.finest("userId=" + userId + " -> DN=" + ret);
            return ret;
        } catch (DirectoryServiceException e) {
            mLogger.throwing("UserDirectory", "getDnFromUserId", e);
            // The error detail is simplified using the global controls of the directory service,
            // which is fetched again here and can itself throw a ServiceException.
            throw new ServiceException("error_userdir_search",
                    LdapTools.simplifyDirectoryServiceException(e, getDirService().getGlobalControls()));
        }
    }
    
    /**
     * Gets the user name from the DN.
     *
     * If the lookup fails or no user ID attribute is found a null value is returned.
     */
    public String getUserIdFromDn(String dn) 
            throws ServiceException, NamingException {
        
        // Look up the known user ID attributes
        // and return the first value that is found.
        String[] attrIds = UserDirConnection.getUserIdAttributes();
        
        DirectoryService dirService = getDirService();
        // Only the known user ID attributes are requested; an unsuccessful response skips straight
        // to the null return.
        DirectoryResponse response = dirService.lookup(dn, attrIds);
        if (response.isSuccess()) {
            // The lookup result is stored in the response under the key "result.LOOKUP".
            Attributes attrs = (Attributes) response.getResultData(
                    "result.LOOKUP");
            Map attrMap = new HashMap();
            NamingEnumeration nameEnum = attrs.getAll();
            while (nameEnum.hasMoreElements()) {
                DirectoryAttribute da = (DirectoryAttribute) nameEnum.nextElement();
                // Each attribute's value is cast to String and keyed by attribute ID; a
                // NamingException from the enumeration propagates to the caller.
                attrMap.put(da.getID(), (String) da.get());
            }
            
            // Walking attrIds rather than the map makes the order returned by getUserIdAttributes
            // the priority: if the first and third listed attributes are both present, the first
            // one's value wins.
            for (String attrId : attrIds) {
                String userId = (String) attrMap.get(attrId);
                if (userId != null) {
                    return userId;
                }
            }
        }
        
        // not found
        return null;
    }
    
    /**
     * @return The DN identifies a user.
     */
    public boolean isUser(String dn) throws ServiceException {
        try {
            // The DN is reduced relative to the base DN before the check, whereas isMemberOfGroup
            // passes the full DNs.
            String shortDn = getShortDn(dn);
            QueryHelper helper = getQueryHelper();
            return helper.isUserObject(shortDn);
        } catch (NamingException e) {
            mLogger.throwing("UserDirectory", "isUser", e);
            // The cause is only logged; the caller receives just the message key.
            throw new ServiceException("error_userdir_search");
        }
    }
    
    /**
     * @return The DN identifies a group.
     */
    public boolean isGroup(String dn) throws ServiceException {
        try {
            String shortDn = getShortDn(dn);
            QueryHelper helper = getQueryHelper();
            return helper.isGroupObject(shortDn);
        } catch (NamingException e) {
            mLogger.throwing("UserDirectory", "isGroup", e);
            throw new ServiceException("error_userdir_search");
        }
    }
    
    /**
     * @return The DN of the user is a member of the group DN.
     */
    public boolean isMemberOfGroup(User user, Group grp) throws ServiceException {
        try {
            String userDn = user.getDistinguishedName();
            String groupDn = grp.getDistinguishedName();
            QueryHelper helper = getQueryHelper();
            return helper.isMemberOf(userDn, groupDn);
        } catch (NamingException e) {
            mLogger.throwing("UserDirectory", "isMemberOfGroup", e);
            throw new ServiceException("error_userdir_search");
        }
    }
    
    /**
     * @return The DN of the user matches the filter.
     */
    public boolean isMemberOfFilter(User user, Filter filter) throws ServiceException {
        try {
            String userDn = user.getDistinguishedName();
            String filterDefs = filter.getFilterString();
            // parse the filter string into multiple filter expressions
            String[] filterDefArray = filterDefs.split(FILTERS_SEPARATOR);
            for (String filterDef : filterDefArray) {
                // A QueryHelper is obtained again for each expression, each time through a new
                // getUserDirConnection call.
                QueryHelper helper = getQueryHelper();
                if (helper.matches(userDn, filterDef)) {
                    return true;
                }
            }
            
            // no filters match
            return false;
        } catch (NamingException e) {
            mLogger.throwing("UserDirectory", "isMemberOfFilter", e);
            throw new ServiceException("error_userdir_search");
        }
    }
    
    /**
     * Returns the list of the domains known to the user directory.
     */
    public List<String> getUserDirDomains() throws ServiceException {
        UserDirConnection conn = getUserDirConnection();
        return conn.getDomains();
    }

    /*
     * Internal methods
     */
    
    public UserDirConnection getUserDirConnection() throws ServiceException {
        // Every query method passes through here, handing all the persisted settings, including
        // freshly wrapped hosts, to UserDirConnection.getInstance.
        return UserDirConnection.getInstance(
                getDirectoryType(),
                getUserDirectoryHosts(),
                getDirectoryInfo(),
                getLoginName(),
                getLoginPassword(),
                getDnsURL());
    }
    
    public DirectoryService getDirService() throws ServiceException {
        return getUserDirConnection().getDirService();
    }
    
    public String getBaseDn() throws ServiceException {
        UserDirConnection conn = getUserDirConnection();
        return conn.getBaseDn();
    }

    /**
     * LdapTools strips the base DN of the connection built from the current settings.
     */
    public String getShortDn(String strDn) throws ServiceException {
        String baseDn = getBaseDn();
        return LdapTools.getDnWithoutBase(strDn, baseDn);
    }
    
    public QueryHelper getQueryHelper() 
            throws ServiceException, DirectoryServiceException {
        DirectoryService dirService = getDirService();
        return dirService.getQueryHelper();
    }
    
    /**
     * Access to the persistable state.
     */
    public String getDirectoryInfo() {
        return mPersistentUserDirectory.getDirectoryInfo();
    }
    public void setDirectoryInfo(String value) {
        mPersistentUserDirectory.setDirectoryInfo(value);
    }
    
    public String getDnsURL() {
        return mPersistentUserDirectory.getDnsURL();
    }
    public void setDnsURL(String value) {
        mPersistentUserDirectory.setDnsURL(value);
    }
    
    public String getDirectoryType() {
        return mPersistentUserDirectory.getDirectoryType();
    }
    public void setDirectoryType(String value) {
        mPersistentUserDirectory.setDirectoryType(value);
    }
    
    public String getLoginName() {
        return mPersistentUserDirectory.getLoginName();
    }
    public void setLoginName(String value) {
        mPersistentUserDirectory.setLoginName(value);
    }
    
    public char[] getLoginPassword() {
        String pwd = mPersistentUserDirectory.getLoginPassword();
        // toCharArray returns a new array on each call, so changing the result does not alter the
        // stored password; an unset password gives null.
        return pwd == null ? null : pwd.toCharArray();
    }
    public void setLoginPassword(char[] value) {
        // The value must not be null, because String.valueOf on a null char array throws
        // NullPointerException.
        mPersistentUserDirectory.setLoginPassword(String.valueOf(value));
    }
    
    public boolean isInUse() {
        return mPersistentUserDirectory.isInUse();
    }
    
    public void updateUserDirectoryReferences() {
        mPersistentUserDirectory.updateUserDirectoryReferences();
    }
    
    /*
     * Persistence interface
     */
    
    public String getId() {
        return mPersistentUserDirectory.getId();
    }

    public <T> T commit() throws ServiceException {
        // The object returned by commit becomes the wrapped record, so getId and the getters read
        // the committed state.
        mPersistentUserDirectory = (PersistentUserDirectory) mPersistentUserDirectory.commit();
        
        // if a connection exists reset it
        if (UserDirConnection.hasInstance()) {
            try {
                UserDirConnection conn = getUserDirConnection();
                conn.resetConnection();
            } catch (ServiceException e) {
                // A failure to get or reset the connection is only logged, so commit still returns
                // normally once the record is stored.
                mLogger.throwing("UserDirectory", "commit", e);
            }
        }
        // The cast is unchecked; T is inferred from the caller's assignment and the object is
        // always this instance.
        return (T) this;
    }

    public void destroy() throws ServiceException {
        mPersistentUserDirectory.destroy();
    }

    public <T> T update() {
        // Like commit, update replaces the wrapped record with the one it returns.
        mPersistentUserDirectory = (PersistentUserDirectory)mPersistentUserDirectory.update();
        return (T) this;
    }

    public void retryDestroy(String id) throws ServiceException {
        mPersistentUserDirectory.retryDestroy(id);
    }
    
    /*
     * Child objects
     */

    public void addUserDirectoryHost(UserDirectoryHost host) {
        // The host's persistent record is passed on, not the wrapper.
        mPersistentUserDirectory.addUserDirectoryHost(host.getPersistentUserDirectoryHost());
    }
    
    public void removeUserDirectoryHost(UserDirectoryHost host) {
        mPersistentUserDirectory.removeUserDirectoryHost(host.getPersistentUserDirectoryHost());
    }
    
    public List<UserDirectoryHost> getUserDirectoryHosts() {
        // A new list of new wrappers is built on each call, in the order of the persistent list.
        // Adding to or removing from this list does not change the directory; use
        // addUserDirectoryHost and removeUserDirectoryHost instead.
        List<UserDirectoryHost> hosts = new LinkedList<UserDirectoryHost>();
        
        List<PersistentUserDirectoryHost> phosts = mPersistentUserDirectory.getPersistentUserDirectoryHosts();
        for (PersistentUserDirectoryHost phost : phosts) {
            hosts.add(new UserDirectoryHost(phost));
        }
        
        return hosts;
    }

}
