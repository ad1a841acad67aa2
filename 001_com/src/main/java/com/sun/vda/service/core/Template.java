package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.persistence.PersistentPool;
import com.sun.vda.service.persistence.PersistentTemplate;
import com.sun.vda.service.persistence.PersistentVM;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Design Notes: This class is the abstract base class for all Template classes, such as LocallyManagedTemplate.
 */
public abstract class Template implements Startable, Copyable, Cloneable, VirtualMachine {

    /**
     * Reassigned on every commit() and update(), so callers must not keep the old persistent
     * reference.
     */
    private PersistentTemplate mTemplate;
    /**
     * Held only in memory; commit() never writes it to mTemplate, so it is not persisted.
     */
    private Map mProperties;
    public Logger mLogger = Logger.getLogger(getClass().getName());

    protected Template(PersistentTemplate aTemplate) {
        mTemplate = aTemplate;
    }

    public String getId() {
        return mTemplate.getId();
    }

    public String getExternalId() {
        return mTemplate.getExternalId();
    }

    public void setExternalId(String anExternalId) {
        mTemplate.setExternalId(anExternalId);
    }

    public void setDescription(String aDescription) {
        mTemplate.setDescription(aDescription);
    }

    public String getDescription() {
        return mTemplate.getDescription();
    }

    /**
     * Optionals live in the delegate, so they are copied into the persistent object before commit;
     * without this, changes made through setOptionalValue would be lost.
     */
    public <T> T commit() throws ServiceException {
        mTemplate.setOptionals(getOptionals());
        mTemplate = (PersistentTemplate) mTemplate.commit();
        // commit() returns a new persistent instance, so the delegate is rebuilt to wrap it rather
        // than the stale one.
        resetDelegate();
        return (T) this;
    }

    public void destroy() throws ServiceException {
        ((Desktop) getDelegate()).destroy();
    }

    /**
     * Retries destroying the desktop that backs this template.
     */
    public void retryDestroy() throws ServiceException {
        ((Desktop) getDelegate()).retryDestroy("Could not destroy template [id=" + mTemplate.getId() + "].");
    }

    /**
     * Reloads the persistent state and rebuilds the delegate, discarding in-memory optionals that
     * were never committed.
     */
    public <T> T update() {
        mTemplate = (PersistentTemplate) mTemplate.update();
        resetDelegate();
        return (T) this;
    }

    public abstract void resetDelegate();

    public <T> T getPersistenceObject() {
        return (T) mTemplate;
    }

    public DesktopProvider getDesktopProvider() throws ServiceException {
        return CoreFactory.
                newDesktopProvider(mTemplate.getDesktopProvider());
    }

    public void setDesktopProvider(DesktopProvider desktopProvider) throws ServiceException {
        mTemplate.setDesktopProvider(desktopProvider.getPersistentDesktopProvider());
    }

    /**
     * Each call wraps fresh Pool objects, so identity comparison between calls does not hold; no
     * assigned pools gives an empty list.
     */
    public Collection<Pool> getPoolsAssignedToTemplate() {
        Collection<Pool> pools = new LinkedList<Pool>();
        PersistentPool persPool = null;
        for (Iterator<PersistentPool> iterator = mTemplate.getPoolsAssignedToTemplate().iterator(); iterator.hasNext();) {
            persPool = iterator.next();
            pools.add(new Pool(persPool));
        }
        return pools;
    }

    public Pool getPool() {
        return new Pool(mTemplate.getPool());
    }

    public void setPool(Pool aPool) throws ServiceException {
        mTemplate.setPool(aPool.getPersistentPool());
    }

    public String getName() {
        return mTemplate.getName();
    }

    public void setName(String aName) {
        mTemplate.setName(aName);
    }

    public PersistentVM.State getState() {
        return mTemplate.getState();
    }

    /**
     * Any argument that is not a PersistentVM.State throws ClassCastException.
     */
    public void setState(Object state) {
        setState((PersistentVM.State) state);
    }

    public void setState(PersistentVM.State state) {
        mTemplate.setState(state);
    }

    public Map<String, Object> getProperties() {
        return mProperties;
    }

    public void setProperties(Map<String, Object> aProperties) {
        mProperties = aProperties;
    }

    /**
     * Determines whether or not a template is in use.
     * 
     * @return boolean.
     */
    public boolean isInUse() {
        return (mTemplate.isInUse());
    }

    /**
     * Returns "useful" information in a Hashtable. The keys correspond to the service layer fields VirtualMachine ID,
     * VirtualMachine Name, VirtualMachine External Id, VirtualMachine Description and isInUse. For values see those
     * fields' comments.
     * 
     * @return Hashtable<String, Object> of information.
     */
    public Hashtable<String, Object> getInfo(LinkedList<String> anInfoFields) throws ServiceException {
        // Only requested keys are returned; unknown field names are skipped without error.
        Hashtable<String, Object> result = new Hashtable<String, Object>();

        for (Iterator<String> iterator = anInfoFields.iterator(); iterator.hasNext();) {
            String field = iterator.next();
            if (field.equals("id")) {
                result.put(field, getId());
            } else if (field.equals("name")) {
                result.put(field, getName());
            } else if (field.equals("externalId")) {
                result.put(field, getExternalId());
            } else if (field.equals("description")) {
                // Hashtable rejects null values, so a null description is passed through
                // getStringValue first.
                result.put(field, getStringValue(getDescription()));
            } else if (field.equals("desktopType")) {
                result.put(field, "template");
            } else if (field.equals("poolId")) {
                result.put(field, getPool().getId());
            } else if (field.equals("isInUse")) {
                result.put(field, isInUse());
            } else if (field.equals("desktopState")) {
                result.put(field, getState().getHumanReadableState());
            } else if (field.equals("desktopProviderType")) {
                result.put(field, CoreFactory.getDesktopProviderType(getDesktopProvider()));
            }
        }
        return result;
    }

    /**
     * Sets "manageable" information. The keys correspond to the service layer Template fields Template Name and
     * Template Description. The values correspond to String objects for these fields' values.
     */
    public void setInfo(Hashtable<String, Object> aConfigMap) throws ServiceException {
        // Only "name" and "description" are applied; other keys are ignored. Their values must be
        // Strings, or the cast throws ClassCastException.
        for (Iterator<String> iterator = aConfigMap.keySet().iterator(); iterator.hasNext();) {
            String field = iterator.next();
            if (field.equals("name")) {
                setName((String) aConfigMap.get(field));
            } else if (field.equals("description")) {
                setDescription((String) aConfigMap.get(field));
            }
        }
    }

    /**
     * Returns a String value for a given String object. If it is null, an empty String is returned.
     * 
     * @param s String object to work with
     * @return Non-null String object.
     */
    private String getStringValue(String s) {
        return (s == null ? new String() : s);
    }

    public void setCreationDate(Timestamp aCreationDate) {
        mTemplate.setCreationDate(aCreationDate);
    }

    public Timestamp getCreationDate() {
        return mTemplate.getCreationDate();
    }

    /**
     * Returns a Hashtable<String, Object> with optional object properties.
     * 
     * @return Hashtable<String, ?> of optional properties.
     * @throws ServiceException
     */
    public Hashtable<String, Object> getOptionals() throws ServiceException {
        return getDelegate().getOptionals();
    }

    /**
     * Sets a Hashtable<String, Object> with optional object properties.
     * 
     * @param anOptionals the Hashtable object to set.
     */
    public void setOptionals(Hashtable<String, Object> anOptionals) throws ServiceException {
        getDelegate().setOptionals(anOptionals);
    }

    /**
     * Sets an optional Object o with a key String identifier. If o is null, the key is removed from the Optionals
     * Hashtable.
     * 
     * @param id String object serving as key identifier.
     * @param o Any object to set - persisted with the optionals on commit.
     */
    protected void setOptionalValue(String id, Object o) throws ServiceException {
        // Read-modify-write on the delegate's table; the change reaches storage only on the next
        // commit(). A null value removes the key because Hashtable cannot hold null.
        Hashtable<String, Object> table = getOptionals();

        if (o == null) {
            table.remove(id);
        } else {
            table.put(id, o);
        }

        setOptionals(table);
    }

    /**
     * Unchecked cast: a mismatched T fails at the caller's assignment, not here. A missing key
     * returns null.
     */
    protected <T> T getOptionalValue(String id) throws ServiceException {
        T result = null;

        Hashtable<String, Object> table = getOptionals();
        result = (T) table.get(id);

        return result;
    }
    
    public String getVolumeSize() {
        return mTemplate.getVolumeSize();
    }

    public void setVolumeSize(String volumeSize) {
        mTemplate.setVolumeSize(volumeSize);
    }
}
