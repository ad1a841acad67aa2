/*
 * Maps the columns shared by VM-backed desktop entities as a JPA mapped superclass: name, address,
 * port, description, backend id, state, creation date, a version counter and a serialized bag of
 * optional values. Relations to provider, pool and client, plus the guest name, template flag,
 * assignment and timing fields, are left abstract, so each concrete subclass declares its own
 * mapping for them. The nested State enum is stored by constant name and gives each state its own
 * key string. The version column lets JPA use optimistic locking on every subclass row.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.util.Utilities;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Hashtable;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

/**
 * As a mapped superclass this class has no table of its own; its columns are placed in the table
 * of each concrete entity that extends it.
 */
@MappedSuperclass
public abstract class PersistentVM extends PersistenceImpl implements Serializable {

    /** the name of the object */
    @Column(name = "name")
    private String mName;

    /** the IP address or DNS for accessing the object */
    @Column(name = "ip_or_dns")
    private String mIpOrDns;

    /** the port used to contact the object */
    @Column(name = "port")
    private int mPort;

    /** an optional description of the object */
    @Column(name = "description")
    private String mDescription;

    /** the id of the object in the backend that manages it */
    @Column(name = "external_id")
    private String mExternalId;

    /** the state of the VM (see PersistentVM.State) */
    @Column(name = "state")
    @Enumerated(EnumType.STRING)
    private State mState = State.system_use;

    /** the creation date of the object */
    @Column(name = "creation_date")
    private Timestamp mCreationDate;

    /** this field is used for implicit optimistic locking */
    @Version
    @Column(name = "version")
    private Long mVersion;

    /**
     * Optional values are kept as one serialized string column and are read and written only
     * through getOptionals and setOptionals, which convert with Utilities.
     */
    @Column(name = "optionals")
    private String mOptionals;
    /**
     * Deserializes the stored string on every call, so the result always reflects the current
     * column value.
     */
    public Hashtable<String, Object> getOptionals() {
        return Utilities.deserialize(mOptionals);
    }

    /** stores the serialized value, only if it changed */
    public void setOptionals(Hashtable<String, Object> aOptionals){
        // Serializing first lets the stored text be compared with the new text directly.
        String newValue = Utilities.serialize(aOptionals);
        // A null stored value is always replaced; an equal serialized text leaves the field
        // untouched, so unchanged options do not touch the field.
        if(mOptionals == null || !mOptionals.equals(newValue))
            mOptionals = newValue;
    }

    public String getName() {
        return mName;
    }

    public void setName(String aName) {
        this.mName = aName;
    }

    public String getIpOrDns() {
        return mIpOrDns;
    }

    public void setIpOrDns(String aIpOrDns) {
        this.mIpOrDns = aIpOrDns;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(int aPort) {
        this.mPort = aPort;
    }

    public String getDescription() {
        // A null column comes back as a new empty string, so callers need no null check; the field
        // itself stays null until setDescription is called.
        if (mDescription == null) {
            return new String();
        }
        return mDescription;
    }

    public void setDescription(String aDescription) {
        this.mDescription = aDescription;
    }

    public String getExternalId() {
        return mExternalId;
    }

    public void setExternalId(String aExternalId) {
        this.mExternalId = aExternalId;
    }

    public State getState() {
        return mState;
    }

    public void setState(State aState) {
        this.mState = aState;
    }

    public Timestamp getCreationDate() {
        return mCreationDate;
    }

    public void setCreationDate(Timestamp aCreationDate) {
        this.mCreationDate = aCreationDate;
    }

    /**
     * Relation accessors are abstract so each subclass can declare its own mapping annotations for
     * them.
     */
    public abstract PersistentDesktopProvider getDesktopProvider();

    public abstract void setDesktopProvider(PersistentDesktopProvider aDesktopProvider);

    public abstract void setPool(PersistentPool aPool);

    public abstract PersistentPool getPool();

    public abstract PersistentDesktopClient getDesktopClient();

    public abstract void setDesktopClient(PersistentDesktopClient aDesktopClient);

    public abstract void unsetDesktopClient();

    /** name of the VM in the VMProvider */
    public abstract String getGuestName();

    /** name of the VM in the VMProvider */
    public abstract void setGuestName(String aGuestName);

    public abstract Boolean isTemplate();

    public abstract boolean isInUse();

    public abstract String getAssignmentType();

    public abstract void setAssignmentType(String aAssignmentType);

    public abstract Timestamp getLogoffTime();

    public abstract void setLogoffTime(Timestamp aTime);

    /**
     * Destroy this desktop.
     * @throws com.sun.vda.service.api.ServiceException
     */
    @Override
    public void destroy() throws ServiceException {
        // Delegates entirely to PersistenceImpl.destroy; the override adds no behaviour of its
        // own.
        super.destroy();
    }

    @Override
    public abstract void retryDestroy(String aLocale) throws ServiceException;

    public abstract PersistentDesktopClient getPreferredOwner();
    /**
     * Protected, so the preferred owner can be set only from this package or from subclasses.
     */
    protected abstract void setPreferredOwner(PersistentDesktopClient aPreferredOwner);


    public abstract Timestamp getSuspendTime();
    public abstract void setSuspendTime(Timestamp time);

    @Override
    public abstract String getId();

    /** the state of the desktop */
    public enum State {

        /**
         * Constants are stored by name through EnumType.STRING, so renaming one stops existing
         * rows from mapping back to it; each constant returns its own key, e.g. assigned_idle
         * gives desktopStateAssignedIdle.
         */
        available {

            @Override
            public String getHumanReadableState() {
                return "desktopStateAvailable";
            }
        },
        assigned_preparation {

            @Override
            public String getHumanReadableState() {
                return "desktopStateAssignedPreparation";
            }
        },
        assigned_idle {

            @Override
            public String getHumanReadableState() {
                return "desktopStateAssignedIdle";
            }
        },
        assigned_used {

            @Override
            public String getHumanReadableState() {
                return "desktopStateAssignedUsed";
            }
        },
        system_use {

            @Override
            public String getHumanReadableState() {
                return "desktopStateSystemUse";
            }
        },
        defective {

            @Override
            public String getHumanReadableState() {
                return "desktopStateDefective";
            }
        };

        /**
         * Base result for a constant that does not override it; every constant shown here
         * overrides it.
         */
        public String getHumanReadableState() {
            return "DesktopState";
        }
    }
}
