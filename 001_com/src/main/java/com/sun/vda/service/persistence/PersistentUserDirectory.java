package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.NoResultException;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;
import javax.persistence.Version;

/**
 * The model class {@code PersistentUserDirectory}. This class defines the
 * mapping to the table {@code t_userdirectory} in the database. It implements
 * all methods needed to persist objects of this type on DB level.
 */

@Entity
@Table(name = "t_userdirectory")
@NamedNativeQueries({
    // Points every user, group and filter pool client at the directory passed as parameter 1. It
    // also bumps each row's version column, so optimistic locking notices the change. Pool clients
    // of any other type keep their ud_id.
    @NamedNativeQuery(name = "updateUserDirectoryReferences",
    query = ("UPDATE t_poolclient set ud_id = ?1, version = version + 1 " +
    "WHERE type IN ('user', 'group', 'filter')"))
})

public class PersistentUserDirectory extends PersistenceImpl implements
                                                            Serializable {

    @Transient
    private Logger mLogger =
        Logger.getLogger(PersistentUserDirectory.class.getName());

    // Column value used by the IDGenType.TABLE strategy
    private static final String COLUMN_VALUE = "gen_userdirectory";

    // Ids are drawn from the "gen_userdirectory" row of t_sequence. Each visit to that row
    // reserves a block of ten, so ids need not be contiguous.
    @TableGenerator(
        name = COLUMN_VALUE,
        table = "t_sequence",
        pkColumnName = "seq_name",
        valueColumnName = "seq_count",
        pkColumnValue = COLUMN_VALUE,
        allocationSize = 10)
    @Column(name = "id", nullable = false)
    @Id
    @GeneratedValue(generator = COLUMN_VALUE)
    private Long id;

    @Column(name = "directory_info")
    private String mDirectoryInfo;

    @Column(name = "login_name")
    private String mLoginName;

    // Only this encrypted form of the password is stored in the table.
    @Column(name = "login_password")
    private String mLoginPassword;

    // The clear-text copy lives in memory only. setLoginPassword keeps it in step with
    // mLoginPassword, and decryptLoginPwd rebuilds it after a load, commit or update.
    @Transient
    private String mLoginPwdClear;

    @Transient
    private PersistentPBECipher mEnigma = new PersistentPBECipher();

    @Column(name = "dns_url")
    private String mDnsURL;

    @Column(name = "type")
    private String mDirectoryType;

    @Version
    @Column(name = "version")
    private Long mVersion;

    // Inverse side, owned by PersistentPoolClient.mUserDirectory. With no cascade, pool clients
    // are neither saved nor deleted together with this directory.
    @OneToMany(mappedBy="mUserDirectory")
    private Collection<PersistentPoolClient> mPoolClients =
        new LinkedList<PersistentPoolClient>();

    // Hosts are merged and removed with this directory and come back sorted by their sort column.
    // Taking a host out of this list does not by itself change its ud_id (see
    // removeUserDirectoryHost).
    @OneToMany(mappedBy="mUserDirectory",
               cascade = {CascadeType.MERGE, CascadeType.REMOVE})
    @OrderBy("mOrder ASC")
    private List<PersistentUserDirectoryHost> mPersistentDirectoryHosts =
        new LinkedList<PersistentUserDirectoryHost>();

    /**
     * Return the id of this instance as {@code String}.
     *
     * @return The id of this model object
     */
    public String getId() {
        return (id != null) ? id.toString() : null;
    }

    /**
     * Return the object as defined by its id from the DataBase.
     * @param id the object identification
     * @return The PersistentUserDirectory if exist, null otherwise.
     */
    @SuppressWarnings("unchecked")
    public static PersistentUserDirectory getFromDB(String id) {
        PersistentUserDirectory persistent =
            (PersistentUserDirectory) PersistenceManager.getPersistentObject(
                PersistentUserDirectory.class, id);

        if (persistent != null) {
            // A loaded entity carries only the encrypted column, so the clear-text copy has to be
            // rebuilt before getLoginPassword is called.
            persistent.decryptLoginPwd();
        }

        return persistent;
    }

    // Returns the first user directory that getPersistentObjects lists, or null when there is
    // none. Its password is decrypted just as in getFromDB(String).
    public static PersistentUserDirectory getFromDB() {
        PersistentUserDirectory persistent =  null;
        Iterator iter =
            (PersistenceManager.getPersistentObjects(
                PersistentUserDirectory.class)).iterator();
        if (iter.hasNext()) {
            persistent = (PersistentUserDirectory) iter.next();
            if (persistent != null) {
                persistent.decryptLoginPwd();
            }
        }
        return persistent;
    }
    /**
     * Constructor
     */
    public PersistentUserDirectory() {
        // mLoginPwdClear is set here in case commit() or update() is not called
        decryptLoginPwd();
    }
    
    /**
     * Returns the information about the user directory.
     * @return The user directory information.
     */
    public String getDirectoryInfo() {
        return mDirectoryInfo;
    }

    /**
     * Set the user directory info.
     * @param directoryInfo User directory information.
     */
    public void setDirectoryInfo(String directoryInfo) {
        mDirectoryInfo = directoryInfo;
    }

    /**
     * Returns the DNS url.
     * @return The DNS url.
     */
    public String getDnsURL() {
        return mDnsURL;
    }

    /**
     * Sets the dns url.
     * @param dnsURL The DNS url.
     */
    public void setDnsURL(String dnsURL) {
        mDnsURL =  dnsURL;
    }

    /**
     * Returns the user directory login name.
     * @return The user directory login name.
     */
    public String getLoginName() {
        return mLoginName;
    }

     /**
     *  Set the user directory login name.
     * @param loginName Login name.
     */
    public void setLoginName(String loginName) {
        mLoginName = loginName;
    }
    
    /**
     * Helper function that sets the variables related to the login password
     * encryption.
     */
    private void decryptLoginPwd() {
        // A null encrypted value yields an empty clear-text password rather than null.
        mLoginPwdClear = (mLoginPassword != null) ?
                            mEnigma.decrypt(mLoginPassword) :
                            new String();
    }
    
    /**
     * Returns the user directory login password in open text.
     * @return The user directory login password.
     */
    public String getLoginPassword() {
        return mLoginPwdClear;
    }

    /**
     * Sets the login password.
     * @param loginPassword The password to set (open text).
     */
    public void setLoginPassword(String loginPassword) {
        // Both fields change together, so the stored cipher text always matches the clear-text
        // copy. A null argument leaves "" in memory and null in the column.
        if (loginPassword != null) {
            mLoginPwdClear = loginPassword;
            mLoginPassword = mEnigma.encrypt(mLoginPwdClear);
        } else {
            mLoginPwdClear = "";
            mLoginPassword = null;
        }
    }
    
    /**
     * Returns the directory type.
     * @return The directory type.
     */
    public String getDirectoryType() {
        return mDirectoryType;
    }

    /**
     * Sets the directory type.
     * @param directoryType The directory type.
     */
    public void setDirectoryType(String directoryType) {
        mDirectoryType = directoryType;
    }

    /**
     * Return the collection of pool clients for this user directory.
     *
     * @return the collection of pool clients
     */
    public Collection<PersistentPoolClient> getPoolClients() {
        // A OneToMany is fetched lazily by default. The collection goes through
        // loadPersistentObjects before the live collection is returned.
        PersistenceManager.loadPersistentObjects(mPoolClients);
        return mPoolClients;
    }

    /**
    * Tests whether this user directory is still referenced by any user,
    * group or filter pool client.
    *
    * @return {@code true} if the user directory is in use, {@code false} otherwise
    */
    public boolean isInUse() {

        // An unsaved directory has no id, so no pool client can reference it.
        if (getId() != null) {
            Long count = 1L;
            String sql = "SELECT COUNT(*) FROM t_poolclient " +
                         "WHERE type IN ('user','group','filter') AND ud_id=?";

            // The first attempt plus up to noOfRetries retries. With noOfRetries = 3, attempts 1
            // to 4 run, and the fourth failure is rethrown. Other exceptions are not retried.
            int attemptCount = 0;
            final int noOfRetries = PersistenceManager.
                    getMaxNoOfDbOperationRetries(true);
            
            do {
                // Each attempt uses its own EntityManager and closes it in finally, so a failed
                // attempt leaves nothing behind for the next one.
                EntityManager em = PersistenceManager.getEntityManager();
                try {
                    Query query = em.createNativeQuery(sql);
                    query.setParameter(1, getId());
                    count = (Long) query.getSingleResult();
                    break;
                } catch(PersistenceOperationNotExecutedException e) {
                    if(attemptCount++ < noOfRetries) {
                        mLogger.finest("User directory is in use " +  
                                       attemptCount + ". attempt failed. " + 
                                       "Database operation could not be " + 
                                       "executed either due to a transaction " +
                                       "wait timeout or a broken database " +
                                       "connection. Trying again...");
                    }
                    else {
                        throw e;
                    }
                } 
                catch (NoResultException e) {
                    // No result row counts as not in use.
                    count = 0L;
                    break;
                }
                finally {
                    em.close();
                }
                
                // A random pause before the next attempt. Only a retryable failure gets here,
                // because success and NoResultException break out of the loop.
                PersistenceManager.randomWait(500);
                
            } while (attemptCount <= noOfRetries);            
            return count > 0;
        }

        return false;
    }

    /**
    * Sets this user directory as the user directory of all user, group and
    * filter pool clients.
    *
    */
    public void updateUserDirectoryReferences() {

        
        // Same retry count as isInUse. Here one EntityManager serves every attempt, and each
        // attempt runs in its own transaction.
        int attemptCount = 0;
        final int noOfRetries = 
            PersistenceManager.getMaxNoOfDbOperationRetries(true);
        EntityManager em = null;
        try {
            em = PersistenceManager.getEntityManager();
            do {
                EntityTransaction transaction = null;
                try
                {
                    transaction = em.getTransaction();
                    transaction.begin();

                    Query query = em.createNamedQuery(
                                        "updateUserDirectoryReferences");
                    // For an unsaved directory getId() is null, so the matching rows would get
                    // ud_id set to null.
                    query.setParameter(1, getId());
                    query.executeUpdate();

                    transaction.commit();
                    break;
                } catch (PersistenceOperationNotExecutedException e) {
                    if(attemptCount++ < noOfRetries) {
                        mLogger.finest(
                            "Updating UserDirectory references " +  attemptCount +
                            ". attempt failed. Database operation could not be " +
                            "executed either due to a transaction wait timeout " +
                            "or a broken database connection. Trying again...");
                    }
                    else {
                        throw e;
                    }
                } finally {
                    // Rolls back whatever a failed attempt left open. After a successful commit
                    // the transaction is no longer active, so nothing is undone.
                    if (transaction.isActive()) {
                        transaction.rollback();
                    }
                }
                PersistenceManager.randomWait(500);
            } while (attemptCount <= noOfRetries);
        } finally {
            em.close();
        }
    }
    
    /**
     * Returns a list of host information associated with this UserDirectory.
     * @return a list of host information
     */
    public List<PersistentUserDirectoryHost> getPersistentUserDirectoryHosts() {
        return mPersistentDirectoryHosts;
    }
    
    protected void setPersistentUserDirectoryHosts(
        List<PersistentUserDirectoryHost> hosts) {

        mPersistentDirectoryHosts = hosts;
    }
    
    public void addUserDirectoryHost(PersistentUserDirectoryHost host) {

        List<PersistentUserDirectoryHost> hosts = getPersistentUserDirectoryHosts();              

        // Sets the owning side, which is what writes ud_id. The list alone is the inverse side and
        // would not link the host in the database.
        host.setUserDirectory(this);
        hosts.add(host);
                    
        setPersistentUserDirectoryHosts(hosts);
    }

    public void removeUserDirectoryHost(PersistentUserDirectoryHost host)  {

        List<PersistentUserDirectoryHost> hosts = getPersistentUserDirectoryHosts();
        hosts.remove(host);
        setPersistentUserDirectoryHosts(hosts);        
        // Clearing the owning side unlinks the host. Since it is no longer reachable through the
        // cascaded list, it is handed to addObjectToDirtyContext.
        host.setUserDirectory(null);
        
        addObjectToDirtyContext(host);
    }

    /**
     * In commit() and update() the operations of this superclass are called
     * followed by a call of decryptLoginPwd() on the returned object.
     */
    @SuppressWarnings("unchecked")
    @Override
    public synchronized <T> T commit() throws ServiceException {
        // Use the returned instance, not this one. Its clear-text password must be rebuilt because
        // that field is not persisted.
        PersistentUserDirectory out= (PersistentUserDirectory) super.commit();
        out.decryptLoginPwd();
        return (T)out;
    }

    /**
     * In commit() and update() the operations of this superclass are called
     * followed by a call of decryptLoginPwd() on the returned object.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T update() {
        // Unlike commit, the superclass update result is checked for null here.
        PersistentUserDirectory out = (PersistentUserDirectory) super.update();
        if (out != null) {
            out.decryptLoginPwd();
        }
        return (T)out;
    }

    @Override
    public void destroy() throws ServiceException {
        // Every pool client is detached first, each through its own retry, so that deleting the
        // directory row does not leave clients pointing at it.
        for (final PersistentPoolClient toRemove : getPoolClients()) {
            PersistenceManager.retry(
                new RemoveUserDirectoryFromPoolClient(toRemove),
                "Could not remove user directory from poolclient [id=" +
                toRemove.getId() + "].");
        }
        mPoolClients = null;
        
        super.destroy();
    }
    
    // Retry unit used by destroy(). doAction unregisters and commits one pool client, and refresh
    // reloads it so the next attempt starts from current state.
    class RemoveUserDirectoryFromPoolClient implements PersistenceRetryLogic {

        PersistentPoolClient mPoolClient = null;

        public RemoveUserDirectoryFromPoolClient(PersistentPoolClient poolClient) {
            mPoolClient = poolClient;
        }

        public void doAction() throws ServiceException {
            mPoolClient.unregisterUserDirectory();
            // The committed instance is kept, so a later refresh starts from it.
            mPoolClient = mPoolClient.commit();
        }

        public void refresh() throws ServiceException {
            mPoolClient = mPoolClient.update();
        }
    }
}
