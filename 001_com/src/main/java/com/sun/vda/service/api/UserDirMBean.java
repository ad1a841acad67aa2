/*
 * Declares the operations for inspecting and changing an installed user directory; the interface
 * holds no state, so all behaviour comes from the implementing class. Data crosses it as Hashtable
 * maps from String keys to Object values, or as LinkedList collections of such maps. Every method
 * declares ServiceException, which callers must handle or pass on.
 */
package com.sun.vda.service.api;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Interface that defines the operations for inspecting and managing currently
 * installed user directory.
 */
public interface UserDirMBean {

    /**
     * TYPE names this kind of managed object "UserDir". The other MBean interfaces here each carry
     * a different TYPE value, so this value tells them apart.
     */
    public static final String TYPE = "UserDir";

    public Hashtable<String, Object> getInfo(LinkedList<String> names)
        throws ServiceException;

    public void setInfo(Hashtable<String, Object> userDirInfo)
        throws ServiceException;

    public LinkedList<Hashtable<String, Object>> getUsersAndGroups(String parentId,
                                 int numberToDisplay) throws ServiceException;

    public LinkedList<Hashtable<String, Object>> getUsers(String parentId,
                                 int numberToDisplay) throws ServiceException;

    /**
     * Beyond the parent id and display count that the listing methods above take, the search also
     * takes a filter string and a separate int maxSize.
     */
    public LinkedList<Hashtable<String, Object>> searchUsersFromFilter(String parentId,
                                 int numberToDisplay, String filter, int maxSize)
                                 throws ServiceException;

    public LinkedList<Hashtable<String, Object>> getObjects(String parentId,
                                 int numberToDisplay) throws ServiceException;

    public Hashtable<String, Object> getUserOrGroupInfo(String userOrGroupId)
        throws ServiceException;

    public String getDnFromUserId(String userId) 
        throws ServiceException;

    /**
     * Takes a list of entry maps and returns a list of strings, one flat list in each direction.
     */
    public LinkedList<String> addUsersAndGroups(LinkedList<Hashtable<String, Object>> 
                               usersAndGroups) throws ServiceException;

    public LinkedList<Hashtable<String, Object>> getSearchFilterGroups()
        throws ServiceException;

    public String createSearchFilterGroup(String name, String filterType,
                                          String filterString, String filterName)
        throws ServiceException;

    public void deleteSearchFilterGroups(LinkedList<String> groupIds)
        throws ServiceException;
}
