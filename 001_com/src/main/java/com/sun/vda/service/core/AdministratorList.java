/*
 * Keeps the administrator list in a single global property, stored as a colon-separated string.
 * The in-memory list always starts with "root", which is never written back. Each persistence call
 * (commit, destroy, update, retryDestroy) ends by rebuilding the list, so callers must fetch it
 * again afterwards.
 */
package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.persistence.Persistable;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Provides an utility class for reading/writing the authorized user list from
 * database.
 */
public class AdministratorList implements Persistable {
    private static final String SUPER_USER = "root";
    private static final String SEPARATOR = ":";

    private GlobalProperty mDatabaseProperty;
    private List<String> mAuthUserList;

    public AdministratorList() {
        super();
        mDatabaseProperty = new GlobalProperty("AdministratorList");
        refreshAuthUserList();
    }

    /**
     * Returns the live list, so edits to it are stored on the next commit. After any persistence
     * call, a list fetched earlier is replaced and goes stale.
     */
    public List<String> getAuthorizedUsers() {
        return mAuthUserList;
    }

    /**
     * Helper to compare a user to the privileged user 'root'.
     */
    public static boolean isSuperUser(String user) {
        return SUPER_USER.equals(user);
    }

    private void refreshAuthUserList() {
        mAuthUserList = new LinkedList<String>();
        // root is added here rather than stored, so it cannot be removed from the database.
        mAuthUserList.add(SUPER_USER);
        // For example, the stored value "a:b" becomes [root, a, b], and a null or empty value
        // leaves only [root].
        mAuthUserList.addAll(parseStringList(mDatabaseProperty.getValue()));
    }

    /**
     * Serialize the given list into a colon separated string, removing any
     * entries equal to SUPER_USER ('root').
     *
     * @param list
     * @return colon separated string of user names.
     */
    private String serializeStringList(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            if (!isSuperUser(s)) {
                if (sb.length() > 0) {
                    sb.append(SEPARATOR);
                }
                sb.append(s);
            }
        }

        return sb.toString();
    }

    private List<String> parseStringList(String str) {
        List<String> entries = Collections.emptyList();
        // String.split drops trailing empty strings, so "a:" yields just "a". An empty entry in
        // the middle, as in "a::b", is kept.
        if (!(str == null || str.length() == 0)) {
            entries = Arrays.asList(str.split(SEPARATOR));
        }
        return entries;
    }

    public String getId() {
        return mDatabaseProperty.getId();
    }

    @SuppressWarnings("unchecked")
    public <T> T commit() throws ServiceException {
        mDatabaseProperty.setValue(serializeStringList(mAuthUserList));
        mDatabaseProperty = mDatabaseProperty.commit();
        // Rebuilding after commit keeps root first and replaces the list with what was actually
        // serialized.
        refreshAuthUserList();
        return (T)this;
    }

    public void destroy() throws ServiceException {
        mDatabaseProperty.destroy();
        refreshAuthUserList();
    }

    @SuppressWarnings("unchecked")
    public <T> T update() {
        mDatabaseProperty = mDatabaseProperty.update();
        refreshAuthUserList();
        return (T)this;
    }

    public void retryDestroy(String id) throws ServiceException {
        mDatabaseProperty.retryDestroy(id);
        refreshAuthUserList();
    }
}
