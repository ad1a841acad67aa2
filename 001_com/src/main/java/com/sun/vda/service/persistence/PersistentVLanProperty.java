/*
 * Stores a row in t_vlan that pairs a subnet string with a name, keyed by a numeric id drawn from
 * a table sequence and guarded by a version column. Rows are found either by id through
 * PersistenceManager or by subnet through a JPQL query. The query retries when the database
 * operation could not be executed, and it closes its entity manager after every attempt. A subnet
 * with no row yields null rather than an exception.
 */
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

@Entity
@Table(name = "t_vlan")
public class PersistentVLanProperty extends PersistenceImpl implements Serializable {

    /**
     * Used only for the retry messages in getBySubnet.
     */
    @Transient
    private static Logger mLogger = Logger.getLogger(PersistentVLanProperty.class.getName());
    private static final String COLUMN_VALUE = "gen_vlan";
    /**
     * With allocationSize 10 the JPA provider reserves ids ten at a time from seq_count, so ids
     * are unique but may skip values.
     */
    @TableGenerator(
    name = PersistentVLanProperty.COLUMN_VALUE,
    table = "t_sequence",
    pkColumnName = "seq_name",
    valueColumnName = "seq_count",
    pkColumnValue = PersistentVLanProperty.COLUMN_VALUE,
    allocationSize = 10)
    @Column(name = "id", nullable = false)
    @Id
    @GeneratedValue(generator = PersistentVLanProperty.COLUMN_VALUE)
    private Long id;
    @Column(name = "subnet")
    private String mSubnet;
    @Column(name = "name")
    private String mName;
    /**
     * JPA optimistic-locking version; a commit from a stale copy is rejected instead of
     * overwriting a newer row.
     */
    @Version
    @Column(name = "version")
    private Long mVersion;

    /**
     * Exposes the numeric key as a string for the overridden contract; it stays null until the row
     * has been persisted and given an id.
     */
    @Override
    public String getId() {
        return (id != null) ? id.toString() : null;
    }

    public String getSubnet() {
        return mSubnet;
    }

    public void setSubnet(String subnet) {
        this.mSubnet = subnet;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public static PersistentVLanProperty getFromDB(String id) {
        return (PersistentVLanProperty) PersistenceManager.getPersistentObject(PersistentVLanProperty.class, id);
    }

    /**
     * Returns the single row whose subnet equals the argument, or null when the query finds none,
     * because NoResultException just leaves the loop with result still null.
     */
    public static PersistentVLanProperty getBySubnet(String subnet) {
        int numberOfTries = 0;
        PersistentVLanProperty result = null;
        // The limit counts retries on top of the first attempt, as the trace at the failure check
        // shows.
        int maxNoOfDbOperationRetries = PersistenceManager.getMaxNoOfDbOperationRetries(true);
        do {
            EntityManager em = PersistenceManager.getEntityManager();
            try {
                Query q = em.createQuery("SELECT v FROM PersistentVLanProperty v WHERE v.mSubnet=?1");
                q.setParameter(1, subnet);
                result = (PersistentVLanProperty) q.getSingleResult();
                // A hit leaves the loop at once; the finally block still closes the entity
                // manager.
                break;
            } catch (PersistenceOperationNotExecutedException pone) {
                // Post-increment compares the old count. With a limit of 2, the first and second
                // failures log attempt counts 1 and 2. The third failure finds 2 < 2 false and
                // rethrows, so at most limit + 1 attempts are made.
                if (numberOfTries++ < maxNoOfDbOperationRetries) {
                    mLogger.finest(("Getting property by subnet: " + subnet + " ")
                            + numberOfTries + (". attempt failed. "
                            + "Database operation could not be executed either due ")
                            + "to a transaction wait timeout or a broken database "
                            + "connection. Trying again...");
                } else {
                    throw pone;
                }
            } catch (NoResultException nre) {
                // no property for this subnet
                break;
            } finally {
                // Runs on a hit, a miss and a rethrow alike, so each attempt opens and releases
                // its own entity manager.
                em.close();
            }
            // Reached only after a retryable failure, since hits and misses break out earlier and
            // the last failure rethrows; PersistenceManager.randomWait supplies the pause before
            // the next attempt.
            PersistenceManager.randomWait(500);
        } while (numberOfTries <= maxNoOfDbOperationRetries);
        return result;
    }
}
