/*
 * Wraps a PersistentUserDirectoryHost holding one directory server's address, port, order index
 * and certificate, and passes every getter, setter and persistence call to it. An instance comes
 * from a new transient record, from an existing record (as UserDirectory.getUserDirectoryHosts
 * does), or from a database lookup by id that throws IllegalArgumentException when nothing is
 * found. commit replaces the wrapped record with the one commit returns, while update keeps the
 * current record.
 */
package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.persistence.Persistable;
import com.sun.vda.service.persistence.PersistentUserDirectoryHost;

import java.security.cert.Certificate;
import java.util.logging.Logger;

public class UserDirectoryHost implements Persistable {
    
    private static Logger mLogger = Logger.getLogger(
            UserDirectoryHost.class.getName());
    
    // the persistent state
    private PersistentUserDirectoryHost mPersistentUserDirectoryHost;
    
    /**
     * Creates a UserDirectoryHost with a transient state.
     */
    public UserDirectoryHost() {
        mPersistentUserDirectoryHost = new PersistentUserDirectoryHost();
    }
    
    /**
     * Creates a UserDirectoryHost with a persistable state.
     */
    public UserDirectoryHost(PersistentUserDirectoryHost ph) {
        mPersistentUserDirectoryHost = ph;
    }
    
    /**
     * Searches the database to find the object.
     */
    public UserDirectoryHost(String id) {
        mPersistentUserDirectoryHost = PersistentUserDirectoryHost.getFromDB(id);
        // A null lookup result means no stored host has this id; the exception carries no message.
        if (mPersistentUserDirectoryHost == null) {
            throw new IllegalArgumentException();
        }
    }
        
    /**
     * UserDirectory uses this to hand the raw record to its own add and remove methods.
     */
    protected PersistentUserDirectoryHost getPersistentUserDirectoryHost() {
        return mPersistentUserDirectoryHost;
    }
    
    /*
     * Persistence interface
     */
    
    public String getId() {
        return mPersistentUserDirectoryHost.getId();
    }

    public <T> T commit() throws ServiceException {
        // The object returned by commit replaces the wrapped record, so getId reads the committed
        // state.
        mPersistentUserDirectoryHost = (PersistentUserDirectoryHost) mPersistentUserDirectoryHost.commit();
        return (T) this;
    }

    public void destroy() throws ServiceException {
        mPersistentUserDirectoryHost.destroy();
    }

    public <T> T update() {
        // Unlike commit, the object update returns is not assigned, so the wrapper keeps its
        // current record.
        mPersistentUserDirectoryHost.update();
        return (T) this;
    }

    public void retryDestroy(String id) throws ServiceException {
        mPersistentUserDirectoryHost.retryDestroy(id);
    }
    
    /*
     * Access to the persistable state.
     */
    
    public Certificate getCertificate() {
        return mPersistentUserDirectoryHost.getCertificate();
    }
    
    public void setCertificate(Certificate cert) {
        mPersistentUserDirectoryHost.setCertificate(cert);
    }
    
    /**
     * The IP or the DNS name of the host.
     */
    public String getIpOrDns() {
        return mPersistentUserDirectoryHost.getIpOrDns();
    }
    public void setIpOrDns(String value) {
        mPersistentUserDirectoryHost.setIpOrDns(value);
    }
    
    /**
     * The tcp port at which the server listens for connections.
     */
    public int getPort() {
        return mPersistentUserDirectoryHost.getPort();
    }
    public void setPort(int value) {
        mPersistentUserDirectoryHost.setPort(value);
    }
    
    /**
     * The order index of the host.
     */
    public int getOrder() {
        return mPersistentUserDirectoryHost.getOrder();
    }
    public void setOrder(int order) {
        mPersistentUserDirectoryHost.setOrder(order);
    }

}
