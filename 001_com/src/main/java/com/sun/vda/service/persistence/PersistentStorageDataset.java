/*
 * Defines the abstract JPA base entity for storage datasets. Every subclass shares the table
 * t_storage_dataset and is told apart by a string of up to 10 characters in the type column, as
 * the snapshot subclass does with "snapshot". Ids come from a table generator and the version
 * column backs optimistic locking. Each concrete subclass supplies the storage link through
 * getStorage, registerStorage and unregisterStorage.
 */
package com.sun.vda.service.persistence;

import java.io.Serializable;
import java.util.logging.Logger;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;
import javax.persistence.Version;

@Entity
@Table(name = "t_storage_dataset")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(
name = "type",
discriminatorType = DiscriminatorType.STRING,
length = 10)
public abstract class PersistentStorageDataset extends PersistenceImpl
        implements Serializable {

    @Transient
    private static Logger mLogger =
            Logger.getLogger(PersistentStorageDataset.class.getName());

    /**
     * Serves both as the generator name and as the seq_name key of the counter row in t_sequence.
     * With allocationSize 10 the provider reserves a block of ten ids each time it reads that row.
     */
    private static final String COLUMN_VALUE = "gen_storage_volume";

    @TableGenerator(
    name = COLUMN_VALUE,
    table = "t_sequence",
    pkColumnName = "seq_name",
    valueColumnName = "seq_count",
    pkColumnValue = COLUMN_VALUE,
    allocationSize = 10)
    @Id
    @Column(name = "id", nullable = false)
    @GeneratedValue(generator = COLUMN_VALUE)
    private Long id;

    @Column(name = "name")
    private String mName;

    @Version
    @Column(name = "version")
    private Long mVersion;

    //////////////////////////////////////////////////
    /////////////////PERSISTENCE API//////////////////
    //////////////////////////////////////////////////

    @Override
    public String getId() {
        // Null until the generator assigns an id on persist, then the number as decimal text (id
        // 42 gives "42"), which is the form getFromDB takes back.
        return (id != null) ? id.toString() : null;
    }

    public static PersistentStorageDataset getFromDB(String aId) {
        // The lookup goes through PersistenceManager by string id, and the result is cast to the
        // abstract type, so a caller gets whichever subclass the stored type value maps to.
        return (PersistentStorageDataset) PersistenceManager.getPersistentObject(
                PersistentStorageDataset.class, aId);
    }

    //////////////////////////////////////////////////
    ////////////////DEFAULT ATTRIBUTES/////////////////
    //////////////////////////////////////////////////

    public String getName() {
        return mName;
    }

    public void setName(String aName) {
        mName = aName;
    }

    //////////////////////////////////////////////////
    ///////////NON-DEFAULT ATTRIBUTES/////////////////
    //////////////////////////////////////////////////
    Long getVersion() {
        // Package-private access to the @Version value that JPA compares and increments on each
        // update of the row.
        return mVersion;
    }

    //////////////////////////////////////////////////
    ///////ASSOCIATION ATTRIBUTES AND METHODS/////////
    //////////////////////////////////////////////////

    //REQUIRED FOR INHERITANCE
    public abstract PersistentStorage getStorage();

    public abstract void registerStorage(final PersistentStorage aStorage);

    public abstract void unregisterStorage();
}
