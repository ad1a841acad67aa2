package com.sun.vda.service.persistence;

import java.io.Serializable;
import java.util.logging.Logger;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;
import javax.persistence.Version;

/**
 * The class representing the global properties in the database.
 */
@Entity
@Table(name = "t_globalpreferences")
public class PersistentGlobalProperty extends PersistenceImpl implements Serializable {

	/**
	 * Default logger
	 */
	@Transient
	private static Logger mLogger = Logger.getLogger(
			PersistentGlobalProperty.class.getName());

	/**
	 * Namespace for generation
	 * 
	 */
	private final static String COLUMN_VALUE = "gen_property";

	/**
	 * Global Id for persistence
	 * 
	 */
	@TableGenerator(name = COLUMN_VALUE, table = "t_sequence",
			pkColumnName = "seq_name", valueColumnName = "seq_count",
			pkColumnValue = COLUMN_VALUE, allocationSize = 10)
	@Id
	@GeneratedValue(generator = COLUMN_VALUE)
	@Column(name = "id", nullable = false)
	private Long id;

	/**
	 * getPropertyByKey looks this up through the JPQL field name mKey, not the column name, so
	 * renaming this field breaks that query string.
	 */
	@Column(name = "global_key")
	private String mKey;

	@Column(name = "global_value")
	private String mValue;

	/**
	 * JPA maintains this version for optimistic locking; the application never sets it.
	 */
	@Version
	@Column(name = "version")
	private Long mVersion;

	@Override
	public String getId() {
		// Null until the entity is persisted and the table generator assigns an id. Ids are
		// reserved from the gen_property row of t_sequence in blocks of 10.
		return id != null ? id.toString() : null;
	}

	public String getKey() {
		return mKey;
	}

	public void setKey(String key) {
		mKey = key;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		mValue = value;
	}

	/**
	 * Get the global property from the database for the given global property
	 * id.
	 * 
	 * @param id
	 *            global Id for persistence
	 * @return The instance of GlobalProperty (if found) from the database for
	 *         the given global property id or null if not found
	 */
	public static PersistentGlobalProperty getFromDB(String id) {
		return (PersistentGlobalProperty) PersistenceManager
				.getPersistentObject(PersistentGlobalProperty.class, id);
	}

	public static PersistentGlobalProperty getPropertyByKey(String key) {
		PersistentGlobalProperty entity = null;
		boolean successful = false;
		int retries = 0;
		// A call makes at most maxRetries + 1 attempts. With maxRetries = 3, failures one to three
		// are retried and the fourth rethrows.
		int maxRetries = PersistenceManager
				.getMaxNoOfDbOperationRetries(true);
		do {
			EntityManager em = PersistenceManager.getEntityManager();
			try {
				Query query = em.createQuery("SELECT p FROM "
						+ "PersistentGlobalProperty p WHERE p.mKey=:k");
				query.setParameter("k", key);
				entity = (PersistentGlobalProperty) query.getSingleResult();
				successful = true;
			} catch (PersistenceOperationNotExecutedException ex) {
				// Database operation could not be executed either due
				// to a transaction wait timeout or to a broken
				// database connection.
				if (retries++ < maxRetries) {
					// try again to run the database operation
					mLogger.finest("Getting property by key: "
							+ key + " "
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
				// No row for the key is a normal outcome, and the method then returns null. More
				// than one matching row is not caught here and propagates.
				successful = true;
			} finally {
				// Closed after every attempt, including when the exception is rethrown.
				em.close();
			}
			if (!successful) {
				// Reached only after a retriable failure, as a pause before the next attempt.
				PersistenceManager.randomWait(500);
			}
		} while (!successful && retries <= maxRetries);
		return entity;
	}

}
