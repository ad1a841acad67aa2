/*
 * Maps a host row of t_host as a JPA entity whose concrete kind is chosen by the five-character
 * type column. It holds connection details, a certificate, a serialized options table, and inverse
 * links to desktops, templates, storage initiators and desktop providers. The login password is
 * stored only as hex ciphertext from a per-instance PersistentPBECipher, while a transient field
 * caches the clear text and is filled lazily on first read. Collection getters load their lazy
 * relations through PersistenceManager before returning them. destroy detaches every non-template
 * desktop through retried commits, marks the providers dirty and clears both links before the
 * superclass runs.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.util.Utilities;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToMany;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;
import javax.persistence.Version;

/**
 * Model of xVM host
 */
@Entity
@Table(name="t_host")
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name="type",
                     discriminatorType=DiscriminatorType.STRING,
                     length=5)
@NamedNativeQueries({
    // Counts this host's non-template desktops three ways in one row: all of them; those with no
    // pool client and state 'available'; and those with a pool client whose state is not
    // 'system_use', 'defective' or 'available'. Every ? placeholder filters on host_id.
    @NamedNativeQuery(
    name="PersistentHost.getDesktopStatistics",
    query=
"select count(*) as number_of_desktops, " +
"(select count(*) from t_desktop where host_id=? AND is_template=0 AND " +
"pool_client_id is null AND state='available') as number_of_available_desktops, " +
"(select count(*) from t_desktop where host_id=? AND is_template=0 AND " +
"pool_client_id IS NOT NULL AND state NOT IN ('system_use', 'defective', 'available')) as " +
"number_of_assigned_desktops from t_desktop where is_template=0 AND " +
"host_id=?"
    ),
    @NamedNativeQuery(
    name="getAllRegisteredDesktops",
    query="SELECT * FROM t_desktop WHERE host_id=?1 AND is_template=0",
    resultClass=PersistentDesktop.class
    )
})
public abstract class PersistentHost extends PersistentResource implements Serializable {
    private static final String COLUMN_VALUE = "gen_host";

    /**
     * Used to generate a primary key (Long) for this class entries, managed by
     * the data provider.
     *
     * The JPA implementation (transparent to the user) looks this up and
     * increments when a new object of this class is created.
     */
    @TableGenerator(
            name=COLUMN_VALUE,
            table="t_sequence",
            pkColumnName="seq_name",
            valueColumnName="seq_count",
            pkColumnValue=COLUMN_VALUE,
            allocationSize=10)
    @Column(name="id",nullable=false)
    @Id
    @GeneratedValue(generator=COLUMN_VALUE)
    private Long id;

    // Clear-text password cache, not persisted. An empty string means nothing has been decrypted
    // yet, and getPassword uses that as its trigger.
    @Transient
    private String mPasswordClear = "";

    // Not persisted. This is the cipher that turns mPassword into clear text and back for this
    // instance.
    @Transient
    private PersistentPBECipher mEnigma = new PersistentPBECipher();

    @Column(name="ip_or_dns")
    private String mIpOrDnsName;

    @Column(name="port")
    private int mPort;

    @Column(name="login_name")
    private String mUserName;

    // Hex string of the encrypted password, or null when none is set. setPassword never puts the
    // clear text here.
    @Column(name="login_password")
    private String mPassword;

    @Column(name="description")
    private String mDescription;

    @Column(name="certificate")
    private Certificate mCertificate;

    // Serialized form of the options table, written only by setOptionals.
    @Column(name="optionals")
    private String mOptionals;

    // Optimistic-lock version maintained by JPA, so committing a stale copy fails instead of
    // overwriting a newer row.
    @Version
    @Column(name="version")
    private Long mVersion;

    // Inverse side of PersistentLocallyManagedDesktop.mHost. Its elements can be flagged as
    // templates, which is why getRegisteredDesktops filters them out.
    @OneToMany(mappedBy="mHost")
    private Collection<PersistentLocallyManagedDesktop> mDesktops =
        new LinkedList<PersistentLocallyManagedDesktop>();

    @OneToMany(mappedBy="mHost")
    private Collection<PersistentTemplateBaseImpl> mTemplates =
        new LinkedList<PersistentTemplateBaseImpl>();

    @OneToMany(mappedBy="mHost")
    private Collection<PersistentStorageInitiator> mStorageInitiators =
        new LinkedList<PersistentStorageInitiator>();

    @ManyToMany(mappedBy="mHosts")
    private Collection<PersistentDesktopProvider> mDesktopProviders =
        new LinkedList<PersistentDesktopProvider>();

    // Sets the cache to the decrypted value, or to an empty string when no ciphertext is stored.
    private void decryptPassword() {
        mPasswordClear = (mPassword != null ?
                          mEnigma.decrypt(mPassword) : new String());
    }

    @Override
    public String getId() {
        // Null until the table generator assigns an id, which happens when the entity is first
        // persisted.
        return (id != null ? id.toString() : null);
    }

    public String getIpOrDnsName() {
        return mIpOrDnsName;
    }

    public void setIpOrDnsName(String ipOrDnsName) {
        mIpOrDnsName = ipOrDnsName;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(int port) {
        mPort = port;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    // Decrypts only when ciphertext exists and the cache is still empty. A stored empty password
    // therefore leaves the cache empty and is decrypted again on every call.
    public String getPassword() {
        if (mPassword != null && mPasswordClear.length() == 0) {
            decryptPassword();
        }
        return mPasswordClear;
    }

    // Keeps the cache and the ciphertext in step, so a later getPassword needs no decryption.
    // Passing null clears both and leaves the column null.
    public void setPassword(String password) {
        if (password != null) {
            mPasswordClear = password;
            mPassword = mEnigma.encrypt(password);
        } else {
            mPasswordClear = "";
            mPassword = null;
        }
    }

    public Certificate getCertificate() {
        return mCertificate;
    }

    public void setCertificate(Certificate certificate) {
        mCertificate = certificate;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    // Rebuilds the table from the stored string on each call. Edits to the returned table reach
    // the database only when passed back to setOptionals.
    public Hashtable<String, Object> getOptionals() {
        return Utilities.deserialize(mOptionals);
    }

    public void setOptionals(Hashtable<String, Object> optionals) {
        String tmp = Utilities.serialize(optionals);
        // Assigns only when the serialized text differs, so equal contents leave the mapped field
        // as it was.
        if (mOptionals == null || !mOptionals.equals(tmp)) {
            mOptionals = tmp.toString();
        }
    }

    // Loads the relation, then copies every desktop whose isTemplate() is false into a new list.
    // The cast to T is unchecked, so the caller's target type must accept a collection of
    // desktops.
    public <T> T getRegisteredDesktops() {
        Collection<PersistentDesktop> desktops =
            new LinkedList<PersistentDesktop>();
        // Eliminate the registered templates.
        PersistenceManager.loadPersistentObjects(mDesktops);
        Iterator<PersistentLocallyManagedDesktop> iter = mDesktops.iterator();
        while (iter.hasNext()) {
            PersistentLocallyManagedDesktop desktop = iter.next();
            if (!desktop.isTemplate()) {
                desktops.add(desktop);
            }
        }
        return (T)desktops;
    }

    // Returns the loaded relation itself rather than a filtered copy, under the same unchecked
    // cast.
    public <T> T getRegisteredTemplates() {
        PersistenceManager.loadPersistentObjects(mTemplates);
        return (T)mTemplates;
    }

    public Collection<PersistentStorageInitiator>
                                    getRegisteredStorageInitiators() {
        PersistenceManager.loadPersistentObjects(mStorageInitiators);
        return mStorageInitiators;
    }

    public Collection<PersistentDesktopProvider>
                                    getDesktopProviders() {
        PersistenceManager.loadPersistentObjects(mDesktopProviders);
        return mDesktopProviders;
    }

    public static Collection<PersistentHost> getAllHosts() {
        return PersistenceManager.getPersistentObjects(
            PersistentHost.class);
    }

    public static PersistentHost getFromDB(String objectId) {
        return (PersistentHost)PersistenceManager.getPersistentObject(
            PersistentHost.class, objectId);
    }

    @Override
    public void destroy() throws ServiceException {
        PersistentDesktop.removeOld30TemplatesFromDatabase();
        // Unregister this host from its desktops
        try {
            // The list is a fresh copy, so unregistering desktops while iterating does not change
            // the collection being walked.
            Collection<PersistentLocallyManagedDesktop> desktops = getRegisteredDesktops();
            Iterator<PersistentLocallyManagedDesktop> iter = desktops.iterator();
            while (iter.hasNext()) {
                PersistentLocallyManagedDesktop desktop = iter.next();
                // Each desktop is detached and committed in its own retried action, so a conflict
                // on one desktop is retried for that desktop alone.
                PersistenceManager.retry(new RemoveHostFromDesktop(desktop),
                    "Could not remove Host from desktop [id=" +
                    desktop.getId() + "].");
            }
            mDesktops = null;
        } catch (UnsupportedOperationException e) {
            // ignore
        }
        // Mark the desktop providers of this host as dirty
        Collection<PersistentDesktopProvider> desktopProviders =
            getDesktopProviders();
        Iterator<PersistentDesktopProvider> iter = desktopProviders.iterator();
        while (iter.hasNext()) {
            PersistentDesktopProvider desktopProvider = iter.next();
            // Providers are only flagged dirty, not unlinked one by one, because the owning side
            // of this link is PersistentDesktopProvider.mHosts.
            desktopProvider.setDirty();
        }

        mDesktopProviders = null;

        // Superclass destroy runs last, after the links from desktops and providers have been
        // dealt with.
        super.destroy();
    }

    // Runs the statistics query above for this host's id and returns the counts in the map built
    // by PersistenceManager.
    public HashMap<String, Long> getDesktopStatistics() {
        return PersistenceManager.executeDesktopStatisticsQuery(
            "PersistentHost.getDesktopStatistics", getId());
    }

    public Collection<PersistentDesktop> getDesktopsByFilterString(
        String filterString) throws ServiceException {
        // Limits the search to rows whose t0.host_id equals this host's id, further narrowed by
        // filterString.
        PersistentDesktopSearchQuery query = new PersistentDesktopSearchQuery(
            "t0.host_id", getId(), filterString);
        return query.getDesktops();
    }

    public Collection<PersistentTemplate> getTemplatesByFilterString(
        String filterString) throws ServiceException {
        PersistentDesktopSearchQuery query = new PersistentDesktopSearchQuery(
            "t0.host_id", getId(), filterString);
        return query.getTemplates();
    }

    // Retryable detaching of a desktop from this host
    class RemoveHostFromDesktop implements PersistenceRetryLogic {
        /**
         * The desktop being detached. It is replaced by the instance returned from commit or
         * update, so later steps work on that copy.
         */
        PersistentLocallyManagedDesktop mDesktop = null;

        public RemoveHostFromDesktop(PersistentLocallyManagedDesktop desktop) {
            mDesktop = desktop;
        }

        /**
         * Clears the desktop's host link, which also marks this host dirty, then commits and keeps
         * the returned instance.
         */
        public void doAction() throws ServiceException {
            // remove the host from the desktop it is registered to
            mDesktop.unregisterHost();
            mDesktop = (PersistentLocallyManagedDesktop)mDesktop.commit();
        }

        /**
         * Replaces the held desktop with the result of update(), so the next doAction starts from
         * that instance.
         */
        public void refresh() throws ServiceException {
            mDesktop = (PersistentLocallyManagedDesktop)mDesktop.update();
        }
    }
}
