/*
 * Searches desktops or templates inside one scope, a pool, a host or a storage, and optionally
 * narrows the search by space-separated words. The scope column is pasted into the SQL text, while
 * the scope id and the words are bound as parameters ?1, ?2, and so on. Both methods run one
 * native query on a single EntityManager, retry it with a random wait when the database operation
 * could not be executed, and close the EntityManager at the end.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

public class PersistentDesktopSearchQuery {

    /**
     * These are column references into the queries' subquery aliases: t0 is the desktop or
     * template row and t1 is t_storage_dataset. That is why the two storage scopes are the same
     * text.
     */
    public static final String POOL_SCOPE = "t0.pool_id";
    public static final String HOST_SCOPE = "t0.host_id";
    public static final String DESKTOP_STORAGE_SCOPE = "t1.storage_id";
    public static final String TEMPLATE_STORAGE_SCOPE = "t1.storage_id";
    /**
     * It is concatenated into SQL unchanged, so it has to be one of the scope constants above.
     */
    private String mSearchScope;
    private String mSearchScopeId;
    /**
     * It must not be null, because equals is called on it; an empty string turns the word filter
     * off.
     */
    private String mSearchFilter;

    private static Logger mLogger = Logger.getLogger(PersistentDesktopSearchQuery.class.getName());

    public PersistentDesktopSearchQuery (String searchScope, String searchScopeId, String searchFilter) {
        mSearchScope = searchScope;
        mSearchScopeId = searchScopeId;
        mSearchFilter = searchFilter;
    }

    public Collection<PersistentDesktop> getDesktops() throws ServiceException {
        StringBuilder clause = new StringBuilder();
        // Search words are bound as query parameters ?2, ?3, ...
        List<String> searchPatterns = new LinkedList<String>();
        // Splitting on single spaces turns repeated spaces into empty words, and each of those
        // becomes "%%", which matches any non-null value.
        if (!mSearchFilter.equals("")) {
            StringBuilder username_clause = new StringBuilder();
            StringBuilder name_clause = new StringBuilder();
            for (String search_word : mSearchFilter.split(" "))
            {
                searchPatterns.add("%" + search_word + "%");
                // The number is the pattern's position plus one, because ?1 is the scope id. For
                // the filter "foo bar", foo gets ?2 and bar gets ?3, and each marker is used in
                // both the name clause and the distinguished-name clause.
                String param = "?" + (searchPatterns.size() + 1);
                if (name_clause.length() > 0)
                    name_clause.append(" AND ");
                name_clause.append( "desktops.name like " + param);
                if (username_clause.length() > 0)
                    username_clause.append(" AND ");
                username_clause.append( "poolclients.distinguished_name like " + param);
            }
            // A desktop matches when every word is in its name, or when every word is in the
            // distinguished name of its user or token pool client.
            clause.append(" WHERE ((" + name_clause + ") OR (" + username_clause + "))");
        }

        List<PersistentDesktop> result = new LinkedList<PersistentDesktop>();
        int count = 0;
        int maxNoOfDbOperationRetries = PersistenceManager.getMaxNoOfDbOperationRetries(true);

        EntityManager em = null;
        try {
            // The one EntityManager obtained here serves every retry and is closed only in the
            // finally block.
            em = PersistenceManager.getEntityManager();

            do {  // Retry the query if the database operation could not be executed.
                try {
                    // The inner select limits the rows to the scope and to non-templates. The LEFT
                    // OUTER JOIN keeps desktops that have no user or token client, with a null
                    // distinguished name, which can then match only through the name clause.
                    String desktopQuery =
                    "SELECT desktops.* FROM (SELECT t0.* FROM t_desktop t0 " +
                    "LEFT OUTER JOIN t_storage_dataset t1       ON t0.id=t1.desktop_id " +
                    "wHERE " + mSearchScope + "=?1 AND is_template=0) AS desktops " +
                    "LEFT OUTER JOIN " +
                    "(SELECT id,distinguished_name FROM t_poolclient " +
                    "    WHERE type IN ('user','token')) AS poolclients " +
                    "ON (poolclients.id = desktops.pool_client_id)" + clause;

                    Query q = em.createNativeQuery(desktopQuery,PersistentDesktop.class);
                    // Parameters are set by the marker number as text; from "2" onward they follow
                    // the order of searchPatterns, matching the numbering built above.
                    q.setParameter("1", mSearchScopeId);
                    int paramIndex = 2;
                    for (String pattern : searchPatterns) {
                        q.setParameter(String.valueOf(paramIndex++), pattern);
                    }
                    result = q.getResultList();
                    break;
                } catch (PersistenceOperationNotExecutedException e) {
                    // On failure it waits and then continues, and continue still checks the loop
                    // condition. As a result, there are at most maxNoOfDbOperationRetries+1
                    // attempts before the exception is rethrown.
                    if (count++ < maxNoOfDbOperationRetries) {
                        mLogger.finest("Commiting object " + this.toString() + " " +
                                count + ". attempt failed. Database operation could not be " +
                                "executed either due to a transaction wait timeout " +
                                "or a broken database connection. Trying again...");
                        //Wait for a moment and then try again.
                        PersistenceManager.randomWait(500);
                        continue;
                    } else {
                        throw e;
                    }
                } catch (NoResultException e) {
                    // Leaves the empty default list as the result.
                    break;
                }
            } while (count <= maxNoOfDbOperationRetries);

        } finally {
            em.close();
        }
        return result;
    }


    /**
     * Works like getDesktops but matches template names only, with no client join, and looks only
     * at t_template rows whose type is 'template'.
     */
    public Collection<PersistentTemplate> getTemplates() throws ServiceException {
        StringBuilder clause = new StringBuilder();
        // Search words are bound as query parameters ?2, ?3, ...
        List<String> searchPatterns = new LinkedList<String>();
        if (!mSearchFilter.equals("")) {
            StringBuilder name_clause = new StringBuilder();
            for (String search_word : mSearchFilter.split(" ")) {
                searchPatterns.add("%" + search_word + "%");
                if (name_clause.length() > 0)
                    name_clause.append(" AND ");
                // The numbering is the same as in getDesktops: the first word is ?2, because ?1
                // stays reserved for the scope id.
                name_clause.append( "templates.name like ?" + (searchPatterns.size() + 1));
            }
            clause.append(" WHERE (" + name_clause + ")");
        }

        List<PersistentTemplate> result = new LinkedList<PersistentTemplate>();
        int count = 0;
        int maxNoOfDbOperationRetries = PersistenceManager.getMaxNoOfDbOperationRetries(true);

        EntityManager em = null;
        try {
            em = PersistenceManager.getEntityManager();

            do {  // Retry the query if the database operation could not be executed.
                try {

                    // The scope column is resolved against t0, the filtered template rows, or t1,
                    // the storage dataset joined on template_id.
                    String templateQuery = "SELECT templates.* FROM " +
                            "(SELECT t0.* FROM (SELECT * FROM t_template WHERE type='template') AS t0 " +
                            "LEFT OUTER JOIN t_storage_dataset t1 " +
                            "ON t0.id=t1.template_id " +
                            "WHERE " + mSearchScope + "=?1) AS templates " + clause;

                    Query q = em.createNativeQuery(templateQuery,PersistentTemplate.class);
                    q.setParameter("1", mSearchScopeId);
                    int paramIndex = 2;
                    for (String pattern : searchPatterns) {
                        q.setParameter(String.valueOf(paramIndex++), pattern);
                    }
                    // Replaces the empty default list; the list that was created before the loop
                    // is used only when NoResultException ends the search.
                    result = q.getResultList();
                    break;
                } catch (PersistenceOperationNotExecutedException e) {
                    if (count++ < maxNoOfDbOperationRetries) {
                        mLogger.finest("Commiting object " + this.toString() + " " +
                                count + ". attempt failed. Database operation could not be " +
                                "executed either due to a transaction wait timeout " +
                                "or a broken database connection. Trying again...");
                        //Wait for a moment and then try again.
                        PersistenceManager.randomWait(500);
                        continue;
                    } else {
                        throw e;
                    }
                } catch (NoResultException e) {
                    break;
                }
            } while (count <= maxNoOfDbOperationRetries);

        } finally {
            em.close();
        }
        return result;
    }

}
