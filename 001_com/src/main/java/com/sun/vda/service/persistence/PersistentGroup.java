package com.sun.vda.service.persistence;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.Transient;

/**
 * The class representing a group in the database.
 */
@Entity
@DiscriminatorValue("group")
@NamedNativeQueries(value = { @NamedNativeQuery(name = "getGroupsAssignedToPool", query = "SELECT t1.* "
		+ "FROM ("
		+ "SELECT id,"
		+ "              distinguished_name,"
		+ "              description,"
		+ "              ud_id,"
		+ "              type,"
		+ "              version"
		+ "       FROM t_poolclient WHERE type='group') AS t1,"
		+ "      (SELECT DISTINCT pool_client_id FROM t_poolclient_has_pool) AS t2 "
		+ "WHERE t1.id=t2.pool_client_id", resultClass = PersistentGroup.class) })
public class PersistentGroup extends PersistentPoolClient implements
		Serializable {

	/**
	 * Default logger
	 */
	@Transient
	private static Logger mLogger = Logger.getLogger(PersistentGroup.class
			.getName());

	/**
	 * Get the group from the database for the given group id.
	 * 
	 * @param id
	 *            group Id
	 * @return The instance of Group (if found) from the database for the given
	 *         group id or null if not found
	 */
	public static PersistentGroup getFromDB(String id) {
		return (PersistentGroup) PersistenceManager.getPersistentObject(
				PersistentGroup.class, id);
	}

	/**
	 * Get all Groups in the database
	 * 
	 * @return A Collection of Groups
	 */
	public static Collection<PersistentGroup> getAllGroups() {

		return PersistenceManager.getPersistentObjects(PersistentGroup.class);
	}

	/**
	 * Get all groups which are assigned to any pool
	 * 
	 * @return Collection of groups which are assigned to a pool.
	 */
	public static Collection<PersistentGroup> getAllGroupsAssignedToPool() {
		boolean successful = false;
		// Starts as an empty list. A NoResultException therefore yields an empty collection rather
		// than null.
		Collection<PersistentGroup> groups = new LinkedList<PersistentGroup>();
		int retries = 0;
		// Same retry scheme as getGroupByDN: at most maxRetries + 1 attempts, for example four
		// when maxRetries is 3, after which the exception is rethrown.
		int maxRetries = PersistenceManager.getMaxNoOfDbOperationRetries(true);
		do {
			EntityManager em = PersistenceManager.getEntityManager();
			try {
				// The named native query maps rows directly onto PersistentGroup. Its DISTINCT
				// pool subquery lists a group assigned to several pools only once.
				groups = em.createNamedQuery("getGroupsAssignedToPool")
						.getResultList();
				successful = true;
			} catch (PersistenceOperationNotExecutedException ex) {
				// Database operation could not be executed either due
				// to a transaction wait timeout or to a broken
				// database connection.
				if (retries++ < maxRetries) {
					// try again to run the database operation
					mLogger.finest("Get all groups assigned to pool "
							+ retries
							+ ". attempt failed. "
							+ "Database operation could not be executed either due "
							+ "to a transaction wait timeout or a broken database "
							+ "connection. Trying again...");
				} else {
					// no more tries to run the database
					// operation, throw the exception
					throw ex;
				}
			} catch (NoResultException ex) {
				// Treated as success, and groups keeps its earlier value.
				successful = true;
			} finally {
				// Closed after every attempt, also when the exception is rethrown.
				em.close();
			}
			if (!successful) {
				// Reached only after a retriable failure, before the next attempt.
				PersistenceManager.randomWait(500);
			}
		} while (!successful && retries <= maxRetries);
		return groups;
	}

	/**
	 * Get group by its distinguished name
	 * 
	 * @param distinguishedName
	 *            distinguished name of the group
	 * @return The group if found, or null otherwise.
	 */
	public static PersistentGroup getGroupByDN(String distinguishedName) {
		PersistentGroup entity = null;
		boolean successful = false;
		int retries = 0;
		int maxRetries = PersistenceManager.getMaxNoOfDbOperationRetries(true);
		do {
			EntityManager em = PersistenceManager.getEntityManager();
			try {
				// mDistinguishedName is the field name, not the column, so renaming that field
				// breaks this query.
				Query query = em
						.createQuery("SELECT g FROM PersistentGroup g WHERE g.mDistinguishedName=:dn");
				query.setParameter("dn", distinguishedName);
				entity = (PersistentGroup) query.getSingleResult();
				successful = true;
			} catch (PersistenceOperationNotExecutedException ex) {
				// Database operation could not be executed either due
				// to a transaction wait timeout or to a broken
				// database connection.
				if (retries++ < maxRetries) {
					// try again to run the database operation
					mLogger.finest("Get group by dn: "
							+ distinguishedName + " "
							+ retries
							+ ". attempt failed. "
							+ "Database operation could not be executed either due "
							+ "to a transaction wait timeout or a broken database "
							+ "connection. Trying again...");
				} else {
					// no more tries to run the database
					// operation, throw the exception
					throw ex;
				}
			} catch (NoResultException nre) {
				// When no group has this DN, the method returns null. Several matching groups are
				// not caught here and propagate.
				successful = true;
			} finally {
				em.close();
			}
			if (!successful) {
				PersistenceManager.randomWait(500);
			}
		} while (!successful && retries <= maxRetries);
		return entity;
	}

}
