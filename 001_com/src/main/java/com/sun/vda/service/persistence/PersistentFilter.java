/*
 * Stores and looks up saved search filters, which are rows of the shared pool-client table whose
 * type column is "filter", each holding a filter string and a string type. The static lookups
 * getFromDB and getPersistentFilters go through PersistenceManager. getFilterByDN and
 * getAllFiltersAssignedToPool share one retry loop: each pass opens its own EntityManager, runs
 * the query, and closes the manager in finally, whatever the outcome. A
 * PersistenceOperationNotExecutedException leads to another pass after
 * PersistenceManager.randomWait(500), until the retry limit is used up. FilterStringType converts
 * between the stored enum and the editor constant strings.
 */
package com.sun.vda.service.persistence;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.Transient;

/**
 * instances of the class are used to store search strings ("filters") in
 * the application
 */
@Entity
@DiscriminatorValue(value = "filter")
@NamedNativeQueries({
    // Joins the filter rows of t_poolclient with the pool_client_id values found in
    // t_poolclient_has_pool, so a filter appears only if it has at least one pool assignment.
    // DISTINCT in the inner select keeps a filter assigned to three pools from coming back three
    // times. The selected columns are mapped back into PersistentFilter instances through
    // resultClass, so they must cover every column the entity maps.
    @NamedNativeQuery(
        name = "getFiltersAssignedToPool",
        query = "SELECT t1.* " +
                "FROM (SELECT id, " +
                             "distinguished_name, " +
                             "description, " +
                             "filter_string, " +
                             "filter_string_type, " +
                             "ud_id, " +
                             "type, " +
                             "version " +
                      "FROM t_poolclient " +
                      "WHERE type='filter') AS t1, " +
                     "(SELECT DISTINCT pool_client_id " +
                      "FROM t_poolclient_has_pool) AS t2 " +
                "WHERE t1.id=t2.pool_client_id",
        resultClass = PersistentFilter.class)})
public class PersistentFilter extends PersistentPoolClient implements Serializable {
    
    // Used only for the finest-level messages written when a retried query fails.
    @Transient
    private static Logger mLogger = Logger.getLogger(PersistentFilter.class.getName());
    
    @Column(name = "filter_string")
    private String mFilterString;    

    // Stored by constant name, so the column holds "simple" or "advanced", and renaming a constant
    // would no longer match existing rows. New filters start as simple.
    @Enumerated(EnumType.STRING)
    @Column(name = "filter_string_type")
    private FilterStringType mFilterStringType = FilterStringType.simple;

    // ================================================================================
    /**
     * returns a filter object - referenced by the unique filter id
     * @param filterId id for the wished filter object
     * @return filter object
     */
    public static PersistentFilter getFromDB(String filterId) {
        // Casts the object PersistenceManager returns for this class and id.
        return (PersistentFilter) PersistenceManager.getPersistentObject(PersistentFilter.class, filterId);
    }

    // ================================================================================
    /**
     * returns a collection with all filters which are defined on the service
     * @return List of PersistentFilter objects
     */
    public static Collection<PersistentFilter> getPersistentFilters() {
        return PersistenceManager.getPersistentObjects(PersistentFilter.class);
    }

    // ================================================================================
    public String getFilterString() {
        return mFilterString;
    }

    // ================================================================================
    public void setFilterString(String filterString) {
        mFilterString = filterString;
    }

    // ================================================================================
    public FilterStringType getFilterStringType() {
        return mFilterStringType;
    }

    // ================================================================================
    public void setFilterStringType(FilterStringType type) {
        mFilterStringType = type;
    }
    
    // ================================================================================
    /**
     * returns a persistent filter object with the same distinguishedName as the given, or null     
     * @param distinguishedName we search for a filter with this dn
     * @return persistent filter or null
     */
    public static PersistentFilter getFilterByDN(String distinguishedName) {

        // Stays null if no filter has this distinguished name, and that null is what the caller
        // receives.
        PersistentFilter result = null;
        int attempt = 0;
        // With a limit of 3, the tries run with attempt 0, 1, 2 and 3, so there are four tries in
        // all. The fourth failure finds 3 < 3 false and rethrows.
        int maxNoOfDbOperationRetries = PersistenceManager.getMaxNoOfDbOperationRetries(true);

        doSelectTransaction: do {
            EntityManager tmpEntityManager = PersistenceManager.getEntityManager();

            try {
               // The JPQL names the attribute mDistinguishedName, which this class does not
               // declare itself and so comes from a superclass. getSingleResult throws
               // NoResultException when no row matches, and JPA's NonUniqueResultException for two
               // or more matches, which no catch here handles.
               Query q = tmpEntityManager.createQuery("SELECT f FROM PersistentFilter f WHERE f.mDistinguishedName=:dn");
                q.setParameter("dn", distinguishedName);
                result = (PersistentFilter) q.getSingleResult();
                     break doSelectTransaction;

            } catch (PersistenceOperationNotExecutedException p) {
                // attempt is incremented in the test itself, so the log message and the loop
                // condition both see the count after this failure.
                if (!(attempt++ < maxNoOfDbOperationRetries)) {
                    throw p; // do not handle it
                }
                mLogger.finest("Get filter by dn: " +
                        distinguishedName + " " + attempt + ". attempt failed. " +
                        "Database operation could not be executed either due " +
                        "to a transaction wait timeout or a broken database " +
                        "connection. Trying again...");
            } catch (NoResultException ignore) {
                // No match counts as a final answer, not a failure: the loop ends with result
                // still null.
                break doSelectTransaction;
            } finally {
                // Runs on every path, including the rethrow and both breaks, so no EntityManager
                // stays open across passes.
                tmpEntityManager.close();
            }
            // Only reached after a logged failure, because both successful paths break out of the
            // loop before this line.
            PersistenceManager.randomWait(500);

        } while (attempt <= maxNoOfDbOperationRetries);
        return (result);
    }

    // ================================================================================
    /**
     * returns all filter which are (directly) assigned to a pool
     * @return collection of persistent filters with have an assignment to a pool
     */
    public static Collection<PersistentFilter> getAllFiltersAssignedToPool() {

        // If NoResultException ends the loop, this empty list is what gets returned.
        List result = new LinkedList();
        int attempt = 0;
        int maxNoOfDbOperationRetries = PersistenceManager.getMaxNoOfDbOperationRetries(true);

        doSelectTransaction: do {
            EntityManager tmpEntityManager = PersistenceManager.getEntityManager();

            try {
                Query query  = tmpEntityManager.createNamedQuery("getFiltersAssignedToPool");
                // Holds the filters mapped by the named native query above.
                result = query.getResultList();
                    break doSelectTransaction;

            } catch (PersistenceOperationNotExecutedException p) {
                if (!(attempt++ < maxNoOfDbOperationRetries)) {
                    throw p; // do not handle it
                }
                mLogger.finest("Get all filter assigned to pool " + attempt + ". attempt failed. " +
                        "Database operation could not be executed either due " +
                        "to a transaction wait timeout or a broken database " +
                        "connection. Trying again...");
            } catch (NoResultException ignore) {
                break doSelectTransaction;
            } finally {
                tmpEntityManager.close();
            }
            PersistenceManager.randomWait(500);

        } while (attempt <= maxNoOfDbOperationRetries);
        return result;
    }

    // ================================================================================
    /**
     * enum type to handle the special strings which are used in several java classes
     */
    public enum FilterStringType {

        simple, advanced;

        public String getConstantValue() {
            // Any constant other than simple maps to the advanced editor string.
            if (this.equals(simple)) {
                return "SimpleSearchFilterEditor";
            } else {
                return "AdvancedSearchFilterEditor";
            }
        }

        public static FilterStringType parseConstant(String constantValue) {
            // Only the exact simple-editor string gives simple; every other string gives advanced,
            // and a null argument throws NullPointerException. For either constant,
            // parseConstant(x.getConstantValue()) returns x again.
            if (constantValue.equals("SimpleSearchFilterEditor")) {
                return simple;
            } else {
                return advanced;
            }
        }
    }
}
