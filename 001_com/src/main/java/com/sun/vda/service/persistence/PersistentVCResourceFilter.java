/*
 * Persists the vc kind of resource filter under discriminator vc. It holds a resource name, a
 * resource id and a resource type, each in its own column, and adds a by-id lookup through
 * PersistenceManager.
 */
package com.sun.vda.service.persistence;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

@Entity
@DiscriminatorValue(value = "vc")
public class PersistentVCResourceFilter extends PersistentResourceFilter implements Serializable {
    @Column(name = "resource_name")
    private String mResourceName;
    @Column(name = "resource_id")
    private String mResourceId;
    /**
     * Stored by constant name rather than ordinal; a new filter starts as computing_resource until
     * setResourceType changes it.
     */
    @Column(name = "resource_type")
    @Enumerated(EnumType.STRING)
    private ResourceType mResourceType = ResourceType.computing_resource;

    public String getResourceName() {
        return mResourceName;
    }

    public void setResourceName(String resourceName) {
        this.mResourceName = resourceName;
    }

    public String getResourceId() {
        return mResourceId;
    }

    public void setResourceId(String resourceId) {
        this.mResourceId = resourceId;
    }

    public ResourceType getResourceType() {
        return mResourceType;
    }

    public void setResourceType(ResourceType provisioningType) {
        this.mResourceType = provisioningType;
    }
    
    public static PersistentVCResourceFilter getFromDB(String id) {
        return (PersistentVCResourceFilter) PersistenceManager.getPersistentObject(PersistentVCResourceFilter.class, id);
    }

    /**
     * Because rows hold these names as strings, renaming a constant leaves older rows unmatched,
     * while reordering the constants does not affect them.
     */
    public enum ResourceType {

        datacenter, computing_resource, resource_pool, storage;
    };
}
