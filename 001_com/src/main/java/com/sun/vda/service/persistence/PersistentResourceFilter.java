package com.sun.vda.service.persistence;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Version;

/**
 * This class represents a resource filter.
 *
 */
@Entity
@Table(name="t_poolresource")
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name="type", discriminatorType=DiscriminatorType.STRING, length=5)
public abstract class PersistentResourceFilter
    extends PersistenceImpl
    implements Serializable {
    
    private static final String COLUMN_VALUE = "gen_resource";

    /**
     * IDs are reserved in blocks of 10 from the "gen_resource" row of t_sequence, so stored IDs
     * need not be consecutive.
     */
    @TableGenerator(name=COLUMN_VALUE,
	    table="t_sequence",
	    pkColumnName="seq_name",
	    valueColumnName="seq_count",
	    pkColumnValue=COLUMN_VALUE,
	    allocationSize=10)
    @Column(name="id", nullable=false)
    @Id
    @GeneratedValue(generator=COLUMN_VALUE)
    private Long id;
    /**
     * The pool resource filter belongs to.
     */
    @ManyToOne
    @JoinColumn(name="pool_id")
    private PersistentPool mPool;
    /**
     * Version attribute used for optimistic locking.
     */
    @Version
    @Column(name="version")
    private Long mVersion;

    /**
     * Returns this resource filter's ID.
     *
     * @return the ID.
     */
    @Override
    public String getId() {
	// Null until the filter has been persisted and given an ID.
	return id != null ? id.toString() : null;
    }

    /**
     * Returns the pool which this resource filter belongs to.
     *
     * @return the pool.
     */
    public PersistentPool getPool() {
    
        return mPool;
    }

    /**
     * Sets the pool this resource filter belongs to.
     *
     * @param pool the pool.
     */
    protected void setPool(PersistentPool pool) {
        mPool = pool;
    }

}
