/*
 * Common view of a retrieved vSphere object: its name, type, external id, the raw ObjectContent
 * and a property map keyed by property path. NAME is the path that every wrapper fetches.
 */
package com.sun.vda.service.vmware;

import com.vmware.vim.ManagedObjectReference;
import com.vmware.vim.ObjectContent;

import java.util.Map;

public interface VCManagedObject {

    public static final String NAME = "name";
    public static final String PATH = "path";
    public static final String MANAGED_ENTITY = "ManagedEntity";

    public String getName();

    public String getExternalId();

    public String getType();

    public ObjectContent getObjectContent();

    public ManagedObjectReference getManagedObjectReference();

    public Map<String, Object> getProperties();

    public void setProperties(Map<String, Object> properties);
}
