package com.sun.vda.service.persistence;

import java.io.Serializable;
import java.security.cert.Certificate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Version;

/**
 * The model class {@code PersistentUserDirectoryHost}. This class defines the
 * mapping to the table {@code t_userdirectory_host} in the database. It implements
 * all methods needed to persist objects of this type on DB level.
 */

@Entity
@Table(name = "t_userdirectory_host")
public class PersistentUserDirectoryHost extends PersistenceImpl implements
                                                                        Serializable {

    // Column value used by the IDGenType.TABLE strategy
    private static final String COLUMN_VALUE = "gen_userdirectory_host";

    /**
     * Uses its own "gen_userdirectory_host" row in t_sequence and reserves ids in blocks of ten,
     * separate from the directory ids.
     */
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

    /**
     * Owning side of PersistentUserDirectory's host list. ud_id is written from this field, so
     * setUserDirectory is what links or unlinks a host.
     */
    @ManyToOne
    @JoinColumn(name = "ud_id")
    private PersistentUserDirectory mUserDirectory;

    @Column(name = "ip_or_dns")
    private String mIpOrDns;

    @Column(name = "port")
    private int mPort;

    @Column(name = "certificate")
    private Certificate mCertificate;

    /**
     * Sort key for the directory's host list, with lower values first. Nothing here checks for
     * duplicates.
     */
    @Column(name = "sort")
    private int mOrder;

    @Version
    @Column(name = "version")
    private Long mVersion;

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
  * @return The PersistentUserDirectoryHost if exist, null otherwise.
  */
     public static PersistentUserDirectoryHost getFromDB(String id) {
         PersistentUserDirectoryHost persistent =
             (PersistentUserDirectoryHost) PersistenceManager.getPersistentObject(
                 PersistentUserDirectoryHost.class, id);
         return persistent;
     }

    /**
     * Returns the certificate of this host.
     * 
     * @return The certificate.
     */
    public Certificate getCertificate() {
        return mCertificate;
    }

    public void setCertificate(Certificate cert) {
        mCertificate = cert;
    }

    public PersistentUserDirectory getUserDirectory() {
        return mUserDirectory;
    }

    /**
     * Protected, so callers outside the package go through addUserDirectoryHost and
     * removeUserDirectoryHost, which also keep the host list in step.
     */
    protected void setUserDirectory(PersistentUserDirectory mUserDirectory) {
        this.mUserDirectory = mUserDirectory;
    }

    public String getIpOrDns() {
        return mIpOrDns;
    }

    public void setIpOrDns(String mIpOrDns) {
        this.mIpOrDns = mIpOrDns;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(int mPort) {
        this.mPort = mPort;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int mOrder) {
        this.mOrder = mOrder;
    }    

}
