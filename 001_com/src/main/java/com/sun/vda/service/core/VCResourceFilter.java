/*
 * Wraps a PersistentVCResourceFilter record and forwards each read and write of its name, id and
 * resource type to it, so core code handles filters without touching persistence directly. A
 * filter is built fresh from a name, id and type, loaded by its id, or wrapped around an existing
 * persistent filter. Loading by id fails with IllegalArgumentException when no record is found.
 * commit and update replace the wrapped record with the object the persistence layer returns, so
 * later getters read from that returned object.
 */
package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.persistence.PersistentResourceFilter;
import com.sun.vda.service.persistence.PersistentVCResourceFilter;

/**
 * <p>
 * This is the adapter to PersistentResourceFilter. It delegates all the
 * requests to it.
 * </p>
 */
public class VCResourceFilter extends ResourceFilter {
    /**
     * Reassigned by commit and update, so a reference taken earlier from
     * getPersistentResourceFilter may no longer be the one this wrapper uses.
     */
    private PersistentVCResourceFilter mPersistentResourceFilter;

    public VCResourceFilter(String resourceName, String resourceId,
            PersistentVCResourceFilter.ResourceType resourceType) {
        mPersistentResourceFilter = new PersistentVCResourceFilter();
        mPersistentResourceFilter.setResourceName(resourceName);
        mPersistentResourceFilter.setResourceId(resourceId);
        mPersistentResourceFilter.setResourceType(resourceType);
    }

    public VCResourceFilter(String id) {
        mPersistentResourceFilter = PersistentVCResourceFilter.getFromDB(id);
        if (mPersistentResourceFilter == null) {
            throw new IllegalArgumentException();
        }
    }

    protected VCResourceFilter(PersistentResourceFilter filter) {
        // The cast throws ClassCastException if given any other PersistentResourceFilter subtype.
        mPersistentResourceFilter = (PersistentVCResourceFilter) filter;
    }

    public Pool getPool() {
        // A new Pool wrapper is built on every call; null means the filter has no pool set.
        if (mPersistentResourceFilter.getPool() != null) {
            return new Pool(mPersistentResourceFilter.getPool());
        }

        return null;
    }

    public String getResourceName() {
        return mPersistentResourceFilter.getResourceName();
    }

    public void setResourceName(String resourceName) {
        mPersistentResourceFilter.setResourceName(resourceName);
    }

    public String getResourceId() {
        return mPersistentResourceFilter.getResourceId();
    }

    public void setResourceId(String resourceId) {
        mPersistentResourceFilter.setResourceId(resourceId);
    }

    public PersistentVCResourceFilter.ResourceType getResourceType() {
        return mPersistentResourceFilter.getResourceType();
    }

    public void setResourceType(
            PersistentVCResourceFilter.ResourceType resourceType) {
        mPersistentResourceFilter.setResourceType(resourceType);
    }


    public String getId() {
        return mPersistentResourceFilter.getId();
    }

    @SuppressWarnings("unchecked")
    public <T> T commit() throws ServiceException {
        mPersistentResourceFilter =
                (PersistentVCResourceFilter) mPersistentResourceFilter.commit();
        return (T) this;
    }

    public void destroy() throws ServiceException {
        mPersistentResourceFilter.destroy();
    }

    @SuppressWarnings("unchecked")
    public <T> T update() {
        mPersistentResourceFilter =
                (PersistentVCResourceFilter) mPersistentResourceFilter.update();
        return (T) this;
    }

    public PersistentResourceFilter getPersistentResourceFilter() {
        return mPersistentResourceFilter;
    }

    public boolean equals(Object other) {
        if (other == null) return false;
        if (!(other instanceof VCResourceFilter)) return false;

        VCResourceFilter rl = (VCResourceFilter) other;
        // Once an id has been assigned, two filters are equal exactly when their ids match; a
        // filter with a null id falls back to the superclass comparison.
        if (getId() != null)
            return getId().equals(rl.getId());
        else
            return super.equals(other);
    }

    public int hashCode() {
        // Uses the wrapped record's hash whenever one is held.
        if (mPersistentResourceFilter == null) {
            return super.hashCode();
        } else {
            return mPersistentResourceFilter.hashCode();
        }
    }
}
