/*
 * Base for desktops whose data lives in a PersistentVM: almost every getter and setter forwards to
 * that one object, and its optionals table carries extra values such as the available-running
 * flag. The persistence calls commit and update replace that object with the one they return, and
 * destroys run under one lock shared by all instances. convertToTemplate chains these steps: it
 * moves the desktop to system_use through a retry helper, copies its fields into a new Template
 * and, when asked, destroys the desktop record before committing the template. getInfo and setInfo
 * map string keys onto the same accessors for callers that read or edit desktops by key.
 */
package com.sun.vda.service.core;

import com.sun.directoryservices.service.DirectoryService;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.ldap.LdapTools;
import com.sun.vda.service.ldap.UserDirConnection;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentDesktopClient;
import com.sun.vda.service.persistence.PersistentPool;
import com.sun.vda.service.persistence.PersistentUserDirectory;
import com.sun.vda.service.persistence.PersistentVM;

import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.logging.Logger;

/**
 * Subclasses supply prepareForUse and the power operations; cleanupBeforeDestroy is a hook that
 * destroy() and both retryDestroy overloads run before the record is removed.
 */
public abstract class DesktopBaseImpl implements Desktop {

    /**
     * Backing record; the constructor sets it non-null, and commit() and update() replace it with
     * the objects they return.
     */
    private PersistentVM mPersistentDesktop;

    /**
     * Static, so it serializes the record-level destroy across all desktop instances, not per
     * object.
     */
    protected static final Object DESTROY_LOCK = new Object();

    protected Logger mLogger = Logger.getLogger(getClass().getName());


    //
    // constructors
    //

    protected DesktopBaseImpl(PersistentVM persistentDesktop) {
        // Rejected here so the forwarding accessors below can use the record without null checks.
        if (persistentDesktop == null) {
            throw new IllegalArgumentException(
                "PersistentDesktop cannot be NULL");
        }

        mPersistentDesktop = persistentDesktop;
    }


    //
    // implements Desktop 
    //

    public PersistentVM getPersistenceObject() {
        return mPersistentDesktop;
    }

    public String getExternalId() {
        return mPersistentDesktop.getExternalId();
    }

    public void setExternalId(String externalId) {
        mPersistentDesktop.setExternalId(externalId);
    }

    public String getName() {
        return mPersistentDesktop.getName();
    }

    public void setName(String name) {
        mPersistentDesktop.setName(name);
    }

    public String getGuestName() {
        return mPersistentDesktop.getGuestName();
    }

    public void setGuestName(String name) {
        mPersistentDesktop.setGuestName(name);
    }

    public String getIpOrDns() {
        return mPersistentDesktop.getIpOrDns();
    }

    public void setIpOrDns(String ipOrDns) {
        mPersistentDesktop.setIpOrDns(ipOrDns);
    }

    public int getPort() {
        return mPersistentDesktop.getPort();
    }

    public void setPort(int port) {
        mPersistentDesktop.setPort(port);
    }

    public boolean isPersistent() {
        return true;
    }
    
    public void setDescription(String description) {
        mPersistentDesktop.setDescription(description);
    }
    
    public String getDescription() {
        return mPersistentDesktop.getDescription();
    }

    /**
      * Sets the optionals for this desktop.
      */
    public void setOptionals( Hashtable<String, Object> optionalTable ) {
        mPersistentDesktop.setOptionals( optionalTable );
        return;
    }

    /**
      * Gets the optionals for this desktop.
      */
    public Hashtable<String, Object> getOptionals( ) {
        return mPersistentDesktop.getOptionals();
    }

    /**
      * Sets the value for the given key in the optionals for this desktop.
      */
    protected void setOptionalValue( String key, Object value ) {
        // Reads the table, edits it and writes it back through setOptionals so the change reaches
        // the record; a null value removes the key, e.g. setOptionalValue("k", null) leaves no "k"
        // entry.
        Hashtable optionals = getOptionals();
        if ( value == null ) {
            optionals.remove( key );
        } else {
            optionals.put( key, value );
        }
        setOptionals( optionals );
        return;
    }

    /**
      * Gets the value for the given key in the optionals for this desktop.
      */
    protected <T> T getOptionalValue( String key ) {
        // Unchecked cast: the caller's expected type decides T, so a stored value of another type
        // fails with ClassCastException at the caller's assignment, not here.
        return (T)getOptionals().get( key );
    }

    public void setLogOffTime( Timestamp logoffTime ) {
        mPersistentDesktop.setLogoffTime( logoffTime );
    }

    public Timestamp getLogOffTime() {
        return mPersistentDesktop.getLogoffTime();
    }

    public void setSuspendTime( Timestamp suspendTime ) {
        mPersistentDesktop.setSuspendTime( suspendTime );
    }

    public Timestamp getSuspendTime() {
        return mPersistentDesktop.getSuspendTime();
    }

    public Template convertToTemplate() throws ServiceException {
        // Defaults: isDefault false and removeVm true, so the desktop record is destroyed.
        return convertToTemplate(false, true);
    }

    public Template convertToTemplate(boolean isDefault)
                throws ServiceException {
        return convertToTemplate(isDefault, true);
    }

    public Template convertToTemplate(boolean isDefault,
                boolean removeVm) 
                throws ServiceException {
        //
        // convert the desktop to a template
        //

        mLogger.info("Converting desktop '" + getName() + "' to a template.");
        // The state change is committed through SetAvailableToSystemUseState, whose refresh
        // reloads this desktop with update(); the message passed here describes a failure of that
        // step.
        PersistenceManager.retry(
            new SetAvailableToSystemUseState(),
            "Could not transition to 'Reserved' state for desktop [" +
            getId() + "].");

        // The template takes the desktop's current name, external id, pool, provider and
        // description, and starts in system_use like the desktop.
        Template template = CoreFactory.newTemplate(getDesktopProvider());
        template.setName(getName());
        template.setExternalId(getExternalId());
        if (getPool() != null) {
            template.setPool(getPool());
        }
        template.setDesktopProvider(getDesktopProvider());
        template.setDescription(getDescription());
        template.setState( PersistentVM.State.system_use );

        // With removeVm false nothing is committed here, so the returned template exists only in
        // memory unless the caller commits it.
        if (removeVm) {
            // Calls the record's retryDestroy directly, so cleanupBeforeDestroy and DESTROY_LOCK
            // are not used on this path.
            mPersistentDesktop.retryDestroy("Could not destroy persistent " +
                                            "desktop [id=" + getId() + "].");
    
            // The template is committed only after the desktop record is gone; ConvertToTemplate's
            // refresh reloads the pool and provider it attaches.
            PersistenceManager.retry(
                new ConvertToTemplate(template),
                "Could not convert desktop [id=" + getId() + "] to template.");
        }

        return template;
    }

    public boolean isInUse() {
        return mPersistentDesktop.isInUse();
    }

    public void setDesktopProvider(DesktopProvider desktopProvider) {
        mPersistentDesktop.setDesktopProvider(desktopProvider
                .getPersistentDesktopProvider());
    }

    public DesktopProvider getDesktopProvider() throws ServiceException {
        return CoreFactory.newDesktopProvider(mPersistentDesktop
                .getDesktopProvider());
    }

    public void assignDesktopClient(DesktopClient desktopClient) throws ServiceException {
        getPersistenceObject().setDesktopClient(desktopClient.getPersistentDesktopClient());
    }

    public void unassignDesktopClient() throws ServiceException {
        getPersistenceObject().unsetDesktopClient();
    }

    public DesktopClient getAssignedDesktopClient() throws ServiceException {        
        PersistentDesktopClient dc = mPersistentDesktop.getDesktopClient();
        // Wraps the record's client in a new core object on each call; null when no client is
        // assigned.
        return dc != null ? CoreFactory.newDesktopClient( dc ) : null;
    }
    
    public String getAssignmentType() {
        return mPersistentDesktop.getAssignmentType();
    }

    public void setAssignmentType( String assignmentType ) {
        mPersistentDesktop.setAssignmentType( assignmentType );
    }

    public void setState(PersistentVM.State state) {
        mPersistentDesktop.setState(state);

        return;
    }

    public void setState(Object state) {
        // The cast throws ClassCastException for anything other than a PersistentVM.State; null
        // passes through it.
        setState( (PersistentVM.State)state );
    }

    public PersistentVM.State getState() {
        return mPersistentDesktop.getState();
    }

    public void setPool(Pool pool) {
        mPersistentDesktop.setPool(pool.getPersistentPool());
    }

    public Pool getPool() {
        if ( mPersistentDesktop.getPool() == null ) {
            return null;
        }
        // A new Pool wrapper is built on each call, so two calls return different objects for the
        // same pool.
        return new Pool( mPersistentDesktop.getPool() );
    }

    public void setAvailableRunning(boolean availableRunning) {
        setOptionalValue("isAvailableRunning", Boolean.valueOf(availableRunning));
        return;
    }

    public boolean isAvailableRunning() {
        Boolean isAvailableRunning = 
            (Boolean)getOptionalValue("isAvailableRunning");

        // A desktop that never had the flag stored reads as not available-running.
        if (isAvailableRunning == null) {
            isAvailableRunning = Boolean.FALSE;
        }
        return isAvailableRunning.booleanValue();
    }

    public boolean isRunnable() {
        return true;
    }


    //
    // abstract implementations to be overridden
    //

    public abstract void prepareForUse() throws ServiceException;

    public boolean needsRecycling(int mRecycleRetries) {
        // Only defective desktops whose assignment type is not "permanent" qualify; a null
        // assignment type counts as not permanent, so such a defective desktop returns true.
        if (getState().equals(PersistentVM.State.defective) &&
            !"permanent".equals(getAssignmentType()) ) {
            mLogger.finest("Desktop " + getName() + " is defective " +
                           "and should be destroyed.");
            return true;
        }

        return false;
    }

    public void recycle(PersistentPool.RecyclePolicy policy,
                        PersistentPool.DesktopPowerState state)
                throws ServiceException {
        mLogger.fine("Recycling desktop [" + getId() + "] " + getName() +
                       "(" + getExternalId() + ")" +
                       " with policy " + policy);

        // ensure the desktop is in the system-use state, or defective
        // and about to be destroyed
        if (getState().equals(PersistentVM.State.system_use) ||
            (getState().equals(PersistentVM.State.defective) &&
                policy == PersistentPool.RecyclePolicy.destroy) ) {
            // Passes for system_use with any policy, or for defective with the destroy policy.
            return;
        }

        // Any other combination, e.g. defective with a non-destroy policy, is reported as an
        // internal error carrying the current state.
        throw new ServiceException("error_internal",
                                new Object[] { getState() });
    }

    public abstract void start() throws ServiceException;
    public abstract void stop() throws ServiceException;
    public abstract void reset() throws ServiceException;
    public abstract void shutdown() throws ServiceException;
    public abstract Startable.PowerState getPowerState() throws ServiceException;


    //
    // utility
    //

    public DesktopClient getPreferredOwner() throws ServiceException {
        if (mPersistentDesktop.getPreferredOwner() != null) {
            return CoreFactory.newDesktopClient(mPersistentDesktop.getPreferredOwner());
        }
        else {
            return null;
        }
    }
    /**
     * Deletes the guest's computer entry from the configured directory, only for the Kerberos and
     * PublicKey directory types; failures are logged, not thrown, so callers cannot tell whether
     * the entry was removed.
     */
    protected void removeFromDirectory() {
        //
        // Remove the computer object from the directory
        //
        PersistentUserDirectory userDir = 
                                PersistentUserDirectory.getFromDB();
        // Each missing prerequisite (no directory record, no type, no guest name, no domain part)
        // ends the method with a finest log and no deletion.
        if (userDir == null) {
            mLogger.finest("Directory not configured. Skipping removal.");
            return;
        } 

        String directoryType = userDir.getDirectoryType();
        if (directoryType == null) {
            mLogger.finest("Active Directory not configured. " +
                           "Skipping removal.");
            return;
        }

        if (directoryType.equals("Kerberos") || 
                directoryType.equals("PublicKey")) {

            // construct the computer dn 
            String guestName = getGuestName();
            if (guestName == null) {
                mLogger.finest("No guest name available. " +
                               "Skipping removal.");
                return;
            }

            int dotpos = guestName.indexOf(".");
            // Needs both a host part and a domain: a name with no dot gives -1 and one starting
            // with a dot gives 0, and both are skipped.
            if (dotpos <= 0) {
                mLogger.finest("No domain name available. Skipping removal.");
                return;
            }

            // e.g. guest name pc7.corp.local gives dotpos 3, domain corp.local and computerDN
            // CN=pc7,CN=COMPUTERS; only the first dot splits host from domain.
            String domain = guestName.substring(dotpos+1);
            String computerDN = "CN=" + guestName.substring(0, dotpos) + "," +
                                "CN=COMPUTERS";

            DirectoryService s = null;
            try {
                mLogger.finest("Removing computer entry '" + guestName + 
                               "' from domain '" + domain + "'");
                // Connects to the guest's domain with the login name, password and DNS URL stored
                // on the directory record.
                s = UserDirConnection.createDirService(directoryType, 
                            null, domain, userDir.getLoginName(), 
                            userDir.getLoginPassword().toCharArray(), 
                            userDir.getDnsURL(),
                            false,
                            false);

                s.delete(computerDN);
            } catch (Exception de) {
                mLogger.warning("Failed to remove computer entry '" + 
                        guestName + "' from domain '" + domain + "'");
                mLogger.throwing("Desktop", "removeFromDirectory", de);
            } finally {
                // Disconnect runs whether or not the delete succeeded, and its own failure is
                // ignored so it cannot replace the earlier outcome.
                if (s != null) {
                    try {
                        s.disconnect();
                    } catch (DirectoryServiceException de) {}
                }  
            }
        } else {
            mLogger.finest("Active Directory not configured. Skipping removal.");
        }
    }

    /**
     * Empty by default; subclasses release what they hold here. It runs outside DESTROY_LOCK, so
     * slow cleanup does not hold up other desktops' destroys.
     */
    protected void cleanupBeforeDestroy() throws ServiceException {
    }


    //
    //  persistence
    //

    public String getId() {
        return mPersistentDesktop.getId();
    }

    public <T> T commit() throws ServiceException {
        // The record returned by commit replaces the old one so later accessors see the stored
        // state; the unchecked cast lets callers keep their own subtype when chaining.
        mPersistentDesktop = (PersistentVM) mPersistentDesktop.commit();
        return (T) this;
    }

    public void destroy() throws ServiceException {

        // Runs before the lock is taken; if it throws, the record is not destroyed.
        cleanupBeforeDestroy();

        synchronized (DESTROY_LOCK) {
            mPersistentDesktop.destroy();
        }
    }

    public void retryDestroy() throws ServiceException {

        retryDestroy("Could not remove desktop '" + getName() + "' [id=" +
                     getId() + "] from the database.");
    }

    public void retryDestroy(String errorMsg) throws ServiceException {

        cleanupBeforeDestroy();

        synchronized (DESTROY_LOCK) {
            mPersistentDesktop.retryDestroy(errorMsg);
        }
    }

    public <T> T update() throws ServiceException {
        // As in commit, the reloaded record replaces the current one.
        mPersistentDesktop = (PersistentVM) mPersistentDesktop.update();
        return (T) this;
    }

    /**
     * Two desktops are equal when the other is a Desktop whose persistence object equals this
     * one's; hashCode uses the same object, and both are final so subclasses keep the pair
     * consistent.
     */
    public final boolean equals(Object o) {
        if (getPersistenceObject() == null && o == null) {
            return super.equals(o);
        } else if (o instanceof com.sun.vda.service.core.Desktop) {
            PersistentVM pm = getPersistenceObject();
            if (pm != null) {
                return pm.equals(((Desktop)o).getPersistenceObject());
            }
        }

        return false;
    }

    public final int hashCode() {
        if (getPersistenceObject() == null) {
            return super.hashCode();
        } 
        
        return getPersistenceObject().hashCode();
    }

    /**
     * Retry step for convertToTemplate: doAction sets system_use and commits, refresh reloads this
     * desktop with update().
     */
    class SetAvailableToSystemUseState implements PersistenceRetryLogic {

        public void doAction() throws ServiceException {

            setState(PersistentVM.State.system_use);
            commit();
        }

        public void refresh() throws ServiceException {
            update();
        }
    }

    /**
     * Retry step that commits the template; it keeps the pool and provider taken at construction
     * and reattaches them before each commit.
     */
    class ConvertToTemplate implements PersistenceRetryLogic {

        Template mTemplate;
        Pool mPool;
        DesktopProvider mDesktopProvider;


        public ConvertToTemplate(Template template) throws ServiceException {

            mTemplate = template;
            mPool = template.getPool();
            mDesktopProvider = template.getDesktopProvider();
        }

        public void doAction() throws ServiceException {

            if (mPool != null) {
                mTemplate.setPool(mPool);
            }
            mTemplate.setDesktopProvider(mDesktopProvider);
            mTemplate.commit();
        }

        public void refresh() throws ServiceException {

            // A template without a pool only has its provider reloaded.
            if (mPool != null) {
                mPool.update();
            }
            mDesktopProvider.update();
        }
    }

    /**
     * Builds a map holding only the requested keys this method knows; unknown keys are ignored and
     * some keys are left out when their value is absent, e.g. ["name", "poolId"] for a desktop
     * without a pool yields only name.
     */
    public Hashtable<String, Object> getInfo(LinkedList<String> requestedItems) throws ServiceException {
        Hashtable<String, Object> info = new Hashtable<String, Object>();
      
        for (String key : requestedItems) {
            if (key.equals("id")) {
                info.put(key, getId());
            }
            else if (key.equals("name")) {
                info.put(key, getName());
            }
            else if (key.equals("externalId")) {
                info.put(key, getExternalId());
            }
            else if (key.equals("description")) {
                // getStringValue turns null into an empty string because Hashtable rejects null
                // values.
                info.put(key, getStringValue(getDescription()));
            }
            else if (key.equals("desktopType")) {
                info.put(key, "desktop");
            }
            else if (key.equals("desktopProviderType")) {
                info.put(key, CoreFactory.getDesktopProviderType(getDesktopProvider()));
            }
            else if (key.equals("assignmentType")) {
                info.put(key, getStringValue(getAssignmentType()));
            }
            else if (key.equals("assignedUser")) {
              if (getAssignedDesktopClient() != null) {
                info.put(key, getAssignedDesktopClient().getId());
              }
            }
            else if (key.equals("assignedUserName")) {
              // The user name is added only for a client of type User that has a distinguished
              // name, and is taken from that DN.
              if (getAssignedDesktopClient() != null) {
                String dn = getAssignedDesktopClient().getDistinguishedName();
                if (dn != null) {
                    if (getAssignedDesktopClient() instanceof User) {
                        info.put(key, LdapTools.getNameFromDn(dn));
                    }
                }
              }
            }
            else if (key.equals("assignedUserDn")) {
              if (getAssignedDesktopClient() != null) {
                info.put(key, getAssignedDesktopClient().getDistinguishedName());
              }
            }
            else if (key.equals("poolId")) {
                Pool pool = getPool();
                if (pool != null) {
                    info.put(key, pool.getId());
                }
            }
            else if (key.equals("isInUse")) {
                info.put(key, isInUse());
            }
            else if (key.equals("desktopState")) {
                info.put(key, getState().getHumanReadableState());
            }
            else if (key.equals("desktopPowerState")) {
                // Asks the subclass for the power state, so requesting this key can throw whatever
                // getPowerState throws.
                info.put(key, getPowerState().getHumanReadableState());
            }
            else if (key.equals("templateName")) {
                String templateName = getTemplateName();
                if (templateName != null) {
                  info.put(key, templateName);
                }            
            }
            else if (key.equals("desktopRdpAddress")) {
                info.put(key, getStringValue(getIpOrDns()));
            }
            else if (key.equals("desktopRdpPort")) {
                info.put(key, getPort());
            }
        }
        return info;
    }

    /**
     * Applies only the name, description and assignmentType keys; all others are ignored.
     */
    public void setInfo(Hashtable<String, Object> newInfo) throws ServiceException {
        for (String key : newInfo.keySet()) {
            if (key.equals("name")) {
                String newDesktopName = (String) newInfo.get("name");
                // A rename is refused when the new name is already used in the desktop's pool;
                // keeping the same name skips the check, which reads getPool() and so needs the
                // desktop to be in a pool.
                if (!getName().equals(newDesktopName)) {
                    if (getPool().getUsedDesktopNames().contains(newDesktopName)) {
                        throw new ServiceException("desktop_rename_exists", 
                                new Object[] {newDesktopName});
                    }
                }
                setName(newDesktopName);
            }
            else if (key.equals("description")) {
                setDescription((String) newInfo.get(key));
            }
            else if (key.equals("assignmentType")) {
                setAssignmentType((String) newInfo.get(key));
            }
        }
    }

    private String getStringValue(String originalValue) {
        return (originalValue == null ? new String() : originalValue);
    }

    public void setCreationDate(Timestamp creationDate) {
      mPersistentDesktop.setCreationDate(creationDate);
    }
    
    public Timestamp getCreationDate() {
      return mPersistentDesktop.getCreationDate();
    }
}
