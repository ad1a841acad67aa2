/*
 * Template whose power and network operations are handed to a VCVirtualMachine built lazily from
 * the same persistence object. Storage, memory and extra-config operations throw
 * UnsupportedOperationException. The ObjectContent constructor copies the vSphere name, reference
 * value and property map into a fresh PersistentTemplate. getInfo adds a readable power state to
 * the base info. resetDelegate drops the cached delegate so that the next call builds a new one.
 */
package com.sun.vda.service.vmware;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.core.Startable;
import com.sun.vda.service.core.Template;
import com.sun.vda.service.persistence.PersistentTemplate;
import com.sun.vda.service.persistence.PersistentVM;
import com.sun.vda.service.storage.Volume;
import com.vmware.vim.ObjectContent;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

public class VCTemplate extends Template {
    public static final String UNSUPPORTED_OPERATION_MSG = "This operation is not supported by a VC template.";

    /**
     * Cached delegate, created on first use by getVCDelegate and cleared by resetDelegate.
     */
    VCVirtualMachine mDelegate = null;

    public VCTemplate() {
        super(new PersistentTemplate());
    }

    public VCTemplate(ObjectContent content) {
        super(new PersistentTemplate());
        Map<String, Object> properties = VCManagedObjectHelper.getProperties(content.getPropSet());
        setName((String) properties.get(VCManagedObject.NAME));
        // The external id is the managed object reference value, which is the same value
        // VCManagedObjectHelper.getExternalId returns.
        setExternalId(content.getObj().get_value());
        setProperties(properties);
    }

    public VCTemplate(PersistentTemplate template) {
        super(template);
    }

    @Override
    public Desktop getDelegate() throws ServiceException {
        return getVCDelegate();
    }

    /**
     * The persistence object must be a PersistentVM, or the cast throws ClassCastException. After
     * the first call, the same instance is reused until resetDelegate.
     */
    public VCVirtualMachine getVCDelegate() throws ServiceException {
        if (mDelegate == null) {
            mDelegate = new VCVirtualMachine((PersistentVM) getPersistenceObject());
        }
        return mDelegate;
    }

    @Override
    public Hashtable<String, Object> getInfo(LinkedList<String> propertyList)
            throws ServiceException {
        // The base class fills the common values. Here only desktopPowerState is added, and it
        // queries the delegate on each call.
        Hashtable<String, Object> result = super.getInfo(propertyList);
        for (String property : propertyList) {
            // Any other requested name is left to whatever the base result already holds.
            if (property.equals("desktopPowerState")) {
                result.put(property, getVCDelegate().getPowerState().getHumanReadableState());
            }
        }
        return result;
    }

    @Override
    public void start() throws ServiceException {
        getVCDelegate().start();
    }

    @Override
    public void stop() throws ServiceException {
        getVCDelegate().stop();
    }

    @Override
    public void reset() throws ServiceException {
        getVCDelegate().reset();
    }

    @Override
    public void shutdown() throws ServiceException {
        getVCDelegate().shutdown();
    }

    @Override
    public void suspend() throws ServiceException {
        getVCDelegate().suspend();
    }

    @Override
    public boolean isRunning() throws ServiceException {
        return getVCDelegate().isRunning();
    }

    @Override
    public boolean isSuspended() throws ServiceException {
        return getVCDelegate().isSuspended();
    }

    @Override
    public Startable.PowerState getPowerState() throws ServiceException {
        return getVCDelegate().getPowerState();
    }

    @Override
    public void retryDestroy(String taskId) throws ServiceException {
        getVCDelegate().retryDestroy(taskId);
    }

    @Override
    public Volume getVolume() throws ServiceException {
        throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MSG);
    }

    @Override
    public void setVolume(Volume volume) throws ServiceException {
        throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MSG);
    }

    public long getVideoMemorySize() throws ServiceException {
        throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MSG);
    }

    @Override
    public long getMemorySize() throws ServiceException {
        throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MSG);
    }

    @Override
    public void setMemorySize(long memorySize) throws ServiceException {
        throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MSG);
    }

    public void setExtraConfig(Hashtable settings) throws ServiceException {
        throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MSG);
    }

    public Hashtable<String, Object> getExtraConfig() throws ServiceException {
        throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MSG);
    }

    @Override
    public String getIpOrDns() throws ServiceException {
        return getVCDelegate().getIpOrDns();
    }

    @Override
    public int getPort() throws ServiceException {
        return getVCDelegate().getPort();
    }

    @Override
    public void resetDelegate() {
        // The next delegated call builds a fresh VCVirtualMachine from the current persistence
        // object.
        mDelegate = null;
    }
}
