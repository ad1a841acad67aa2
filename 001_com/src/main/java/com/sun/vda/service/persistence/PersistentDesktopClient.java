package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;
import java.util.logging.Logger;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.JoinColumn;
import javax.persistence.NoResultException;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Query;
import javax.persistence.Transient;

/**
    * Persistent base class for all desktop clients that connect to a Desktop.
    * 
    * Do not instantiate this class directly, instead use or implement one of
    * the concrete desktop client implementations.
 */
@Entity
public abstract class PersistentDesktopClient extends PersistentPoolClient
    implements Serializable {

    /*
     * The logger
     */
    @Transient
    private static Logger mLogger = Logger.getLogger(PersistentGlobalProperty.class.getName());

    /**
     * @associates <{com.sun.vda.service.persistence.PersistentDesktop}>
     */
    @OneToMany(mappedBy = "mDesktopClient", cascade = {CascadeType.MERGE})
    private Collection<PersistentDesktop> mDesktops = new LinkedList<PersistentDesktop>();

    /**
     * The Desktop that the desktop-client wants to be connected to whenever
     * possible
     */
    @OneToOne(cascade = { CascadeType.MERGE })
    @JoinColumn(name = "preferred_desktop_id")
    private PersistentDesktop mPreferredDesktop;

    /**
     * lazy loads all the desktops associated with the desktop client
     *
     * @return a collection of all desktops associated with the desktop cient
     */
    public Collection<PersistentDesktop> getDesktops() {
        // The lazy collection is loaded before it is returned. The caller gets the live field, so
        // changing it changes this entity.
        PersistenceManager.loadPersistentObjects(mDesktops);
        return mDesktops;
    }

    /**
     * Loads the desktop client with the given key from the database.
     */
    public static PersistentDesktopClient getFromDB(String aKey) {
        return (PersistentDesktopClient) PersistenceManager.getPersistentObject(
                PersistentDesktopClient.class, aKey);
    }

    /**
     * @return the preferred desktop of this desktop client
     */
    public PersistentDesktop getPreferredDesktop() {
        return mPreferredDesktop;
    }

    /**
     * The container object will need to update it's state accordingly.
     */
    public void registerPreferredDesktop(PersistentDesktop aDesktop) {

        // Only one side is told of the change. With a non-null desktop, the new desktop receives
        // this owner. With null, the current preferred desktop is told it has no owner.
        if (aDesktop != null) {
            aDesktop.setPreferredOwner(this);
        } else if (mPreferredDesktop != null) {
            //unregister
            mPreferredDesktop.setPreferredOwner(null);
        }

        mPreferredDesktop = aDesktop;
    }

    /**
     * @return the desktop client with the given distinguished name, or null if there is none
     */
    public static PersistentDesktopClient getDesktopClientByDN(String aDN) {
        PersistentDesktopClient desktop = null;
        boolean doCommit = true;
        int count = 0;
        int maxRetries = PersistenceManager.getMaxNoOfDbOperationRetries(doCommit);

        // Each attempt opens a fresh entity manager, and the finally closes it even when the try
        // returns.
        do {
            EntityManager em = PersistenceManager.getEntityManager();
            try {
                String distinguishedName = aDN;
                String queryString = "SELECT dc FROM PersistentDesktopClient "
                                   + "dc WHERE dc.mDistinguishedName=?1";
                Query query = em.createQuery(queryString);
                query.setParameter(1, distinguishedName);

                // No match throws NoResultException, which is returned as null below. Several
                // matches throw NonUniqueResultException, which propagates.
                desktop = (PersistentDesktopClient) query.getSingleResult();

                return desktop;
            } catch (PersistenceOperationNotExecutedException porne) {
                /* Just do the same thing again. */

                if (count++ < maxRetries) {
                    mLogger.finest("Get desktop client by dn: " + aDN + " "
                                   + count
                                   + ". attempt failed. "
                                   + "Database operation could not be executed either due "
                                   + "to a transaction wait timeout or a broken database "
                                   + "connection. Trying again...");
                } else {
                    throw porne;
                }
            } catch (NoResultException nrEx) {                
                return desktop;
            } finally {
                em.close();
            }
            // Reached only after a retried failure, since success and no result both return.
            PersistenceManager.randomWait(500);
        } while (count <= maxRetries);

        return desktop;
    }

    /**
     * Destroys this DesktopClient plus all DesktopClient specific dependencies.
     */
    @Override
    public void destroy() throws ServiceException {
        PersistentDesktop.removeOld30TemplatesFromDatabase();
        // getDesktops loads the collection, and each desktop is marked dirty before the reference
        // is dropped.
        for (PersistentDesktop d : getDesktops()) {
            d.setDirty();
        }
        mDesktops = null;

        // The preferred desktop is marked dirty while it is still referenced, before the field is
        // cleared.
        if (mPreferredDesktop != null) {
            mPreferredDesktop.setDirty();
        }
        mPreferredDesktop = null;
        
        super.destroy();
    }
}
