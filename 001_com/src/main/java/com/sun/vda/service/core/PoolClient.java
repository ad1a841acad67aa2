/*
 * Wraps a persisted pool client and answers questions about it: static lookups by exact DN and by
 * DN substring, an ordering of pools with permanent ones first, and per-client views of the
 * assigned pools. Subclasses supply the PersistentPoolClient through getPersistentObject, and
 * every instance method reads or changes that record, so pool assignments and the user directory
 * live there rather than in this object. The substring lookup opens its own EntityManager for each
 * attempt and retries failed database operations after a random wait.
 */
package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.persistence.Persistable;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceOperationNotExecutedException;
import com.sun.vda.service.persistence.PersistentPool;
import com.sun.vda.service.persistence.PersistentPoolClient;
import com.sun.vda.service.persistence.PersistentUserDirectory;

import java.util.Collection;
import java.util.LinkedList;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * Base class for the clients pools are assigned to: users, tokens, directory groups and
 * filters, each identified by its distinguished name (DN).
 */
public abstract class PoolClient implements Persistable {

    private static Logger mLogger = Logger.getLogger(PoolClient.class.getName());

    /**
     * Gets the id of the pool client with the given distinguished name.
     *
     * @param dn distinguished name
     * @return id of the pool client, or null if none has this DN.
     */
    public static String getPoolClientIdByDN(String dn) {

        PersistentPoolClient persistent = PersistentPoolClient.getPoolClientByDN(dn);
        return (persistent == null) ? null : persistent.getId();

    } // getPoolClientIdByDN

    /**
     * Gets the pool clients whose distinguished name contains the filter string. An empty
     * filter string matches every pool client.
     *
     * @param filterString part of the distinguished name
     * @return the matching pool clients
     */
    public static Collection<PoolClient> getPoolClientByFilterString(String filterString)
            throws ServiceException {

        Collection<PoolClient> poolClients = new LinkedList<PoolClient>();
        int tries = 0;
        int maxTries = PersistenceManager.getMaxNoOfDbOperationRetries(true);

        while (true) {
            EntityManager em = PersistenceManager.getEntityManager();
            try {
                Query query = em.createQuery(
                    "SELECT p FROM PersistentPoolClient p WHERE p.mDistinguishedName LIKE ?1");
                // The filter is wrapped in wildcards, so a value such as ou=sales matches any DN
                // that contains it anywhere.
                query.setParameter(1, "%" + filterString + "%");
                for (Object persistent : query.getResultList()) {
                    // Each result row is turned into a PoolClient through
                    // CoreFactory.newPoolClient rather than being returned as the persistent type.
                    poolClients.add(CoreFactory.newPoolClient((PersistentPoolClient) persistent));
                }
                return poolClients;
            } catch (PersistenceOperationNotExecutedException ex) {
                // tries is compared before it is incremented. With maxTries of 3, failures on
                // attempts one to three are retried and a fourth failure is rethrown, so up to
                // maxTries + 1 queries run.
                if (tries++ >= maxTries) {
                    throw ex;
                }
                mLogger.finest("Getting pool clients by filter string " + tries +
                               ". attempt failed. Trying again...");
            } finally {
                // The EntityManager is closed after every attempt, whether it succeeded or failed,
                // and before the wait below, so none is held while waiting.
                em.close();
            }
            // Reached only after a failure that is retried, because success returns and the final
            // failure throws.
            PersistenceManager.randomWait(500);
        }

    } // getPoolClientByFilterString

    /**
     * Permanent pools first, then the others, each in the given order (as
     * DesktopClient.sortDesktops puts permanent desktops first).
     *
     * @param unsorted pools to sort
     * @return the sorted pools
     */
    public static Collection<Pool> sortPools(Collection<Pool> unsorted) {

        LinkedList<Pool> sorted = new LinkedList<Pool>();
        LinkedList<Pool> others = new LinkedList<Pool>();
        for (Pool pool : unsorted) {
            // The literal is the receiver, so a pool with a null assignment type counts as
            // non-permanent. Example: T1, P1, T2, P2 gives P1, P2, T1, T2, and each group keeps
            // its input order.
            if ("permanent".equals(pool.getAssignmentType())) {
                sorted.add(pool);
            } else {
                others.add(pool);
            }
        }
        sorted.addAll(others);
        return sorted;

    } // sortPools

    /**
     * Gets the persistent object.
     */
    public abstract PersistentPoolClient getPersistentObject();

    public abstract String getName();

    public abstract String getDistinguishedName();

    public abstract void setDistinguishedName(String dn);

    public abstract String getDescription();

    public abstract void setDescription(String description);

    public abstract void registerUserDirectory(UserDirectory userDirectory);

    public abstract void unregisterUserDirectory();

    /**
     * Destroys the pool client if nothing refers to it any more.
     */
    public abstract void referenceCheckDestroy() throws ServiceException;

    /**
     * Gets the user directory the client is registered with.
     *
     * @return the user directory, or null if none is registered.
     */
    public UserDirectory getUserDirectory() {

        PersistentUserDirectory persistent = getPersistentObject().getUserDirectory();
        // A new UserDirectory wrapper is built on every call, so two calls give distinct objects
        // for the same record.
        return (persistent == null) ? null : new UserDirectory(persistent);

    } // getUserDirectory

    /**
     * Gets the pools assigned to the client. Locked down pools are left out.
     *
     * @return the assigned pools
     */
    public Collection<Pool> getPools() {

        Collection<Pool> pools = new LinkedList<Pool>();
        for (PersistentPool persistent : getPersistentObject().getPools()) {
            Pool pool = new Pool(persistent);
            // Locked-down pools are dropped here, so the assignment-type variants below never
            // return them either.
            if (!pool.isLockedDown()) {
                pools.add(pool);
            }
        }
        return pools;

    } // getPools

    /**
     * Gets the assigned pools with permanent desktop assignment.
     */
    public Collection<Pool> getPoolsWithPermanentAssignment() {
        return getPools("permanent");
    } // getPoolsWithPermanentAssignment

    /**
     * Gets the assigned pools with temporary desktop assignment.
     */
    public Collection<Pool> getPoolsWithTemporaryAssignment() {
        return getPools("temporary");
    } // getPoolsWithTemporaryAssignment

    private Collection<Pool> getPools(String assignmentType) {

        Collection<Pool> pools = new LinkedList<Pool>();
        for (Pool pool : getPools()) {
            // assignmentType is the receiver, so it must be non-null; both callers pass literals.
            // A pool with a null assignment type is never matched.
            if (assignmentType.equals(pool.getAssignmentType())) {
                pools.add(pool);
            }
        }
        return pools;

    } // getPools

    /**
     * Assigns a pool to the client; stored on commit.
     *
     * @param pool the pool
     */
    public void assignPool(Pool pool) {
        getPersistentObject().addPool(pool.getPersistentPool());
    } // assignPool

    /**
     * Removes a pool from the client; stored on commit.
     *
     * @param pool the pool
     */
    public void unassignPool(Pool pool) {
        getPersistentObject().removePool(pool.getPersistentPool());
    } // unassignPool

    /**
     * Destroys the client in the background, retrying on failure.
     *
     * @param cause description logged on failure
     */
    public void retryDestroy(String cause) throws ServiceException {
        getPersistentObject().retryDestroy(cause);
    } // retryDestroy

} // class PoolClient
