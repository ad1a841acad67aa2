/*
 * Exposes a template's power control, configuration and display details by forwarding each call to
 * a VBDesktop built over the same persistence object. The delegate is created on first use and
 * cached in mDelegate, and resetDelegate clears it so the next call builds a fresh one from the
 * current persistence object. getInfo adds live values read from the delegate to the inherited
 * info map, and setInfo writes to both the superclass and the delegate.
 */
package com.sun.vda.service.vbox;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.LocallyManagedDesktop;
import com.sun.vda.service.core.LocallyManagedTemplate;
import com.sun.vda.service.core.Startable;
import com.sun.vda.service.persistence.PersistentLocallyManagedVM;
import com.sun.vda.service.persistence.PersistentTemplate;

import java.util.Hashtable;
import java.util.LinkedList;

//All VM management is delegated to VBDesktop
public class VBTemplate extends LocallyManagedTemplate {
    /**
     * Cached delegate; it is null until first use and again after resetDelegate.
     */
    VBDesktop mDelegate = null;
    
    public VBTemplate(PersistentTemplate rep) {
        super(rep);
    }

    @Override
    public LocallyManagedDesktop getDelegate() {
        return getVBDelegate();
    }
    
    public VBDesktop getVBDelegate() {
        if(mDelegate == null) {
            // The persistence object is cast, so a template whose representation is not a
            // PersistentLocallyManagedVM fails here with a ClassCastException.
            mDelegate =  new VBDesktop((PersistentLocallyManagedVM) getPersistenceObject());
        }
        return mDelegate;
    }
    
    public void start() throws ServiceException {
        getVBDelegate().start();
    }
    
    public void stop() throws ServiceException {
        getVBDelegate().stop();
    }
    
    public void reset() throws ServiceException {
        getVBDelegate().reset();
    }
    
    public void shutdown() throws ServiceException {
        getVBDelegate().shutdown();
    }
    
    public Startable.PowerState getPowerState() throws ServiceException {
        return getVBDelegate().getPowerState();
    }
    
    public void suspend() throws ServiceException {
        getVBDelegate().suspend();
    }
    
    public boolean isRunning() throws ServiceException {
        return getVBDelegate().isRunning();
    }
    
    public boolean isSuspended() throws ServiceException {
        return getVBDelegate().isSuspended();
    }

    public Hashtable<String, Object> getExtraConfig() throws ServiceException {
        return getVBDelegate().getExtraConfig();
    }

    public void setExtraConfig(Hashtable extraConfig) throws ServiceException {
        getVBDelegate().setExtraConfig(extraConfig);
    }
    
    public long getVideoMemorySize() throws ServiceException {
        return getVBDelegate().getVideoMemorySize();
    }
    
    @Override
    public Hashtable<String, Object> getInfo(LinkedList<String> keys) throws ServiceException {
        // Starts from the inherited values, then adds or overwrites entries only for the keys
        // recognized below; any other key keeps whatever the superclass put there.
        Hashtable info = super.getInfo(keys);
        
        for(String field : keys) {
            if(field.equals("desktopPowerState")) {
                info.put(field, getVBDelegate().getPowerState().getHumanReadableState());
                
            } else if(field.equals("desktopIp")) {
                info.put(field, getVBDelegate().getGuestIpAddress());
                
            } else if(field.equals("desktopRdpAddress")) {
                // With no host assigned, the address is an empty string rather than null.
                info.put(field, getVBDelegate().getHost() == null ? new String() : getVBDelegate().getHost().getIpOrDnsName());
                
            } else if(field.equals("desktopRdpPort")) {
                info.put(field, getVBDelegate().getVboxRdpPort());
                
            } else if(field.equals("desktopRemoteDisplayProperties")) {
                info.put(field, getVBDelegate().getRemoteDisplayProperties());
            }
        }
        
        return info;
    }
    
    @Override
    public void setInfo(Hashtable<String, Object> info) throws ServiceException {
        // The superclass update runs first, so if it throws, the delegate is never updated.
        super.setInfo(info);
        getVBDelegate().setInfo(info);
    }
    
    public String getIpOrDns() {
        return getVBDelegate().getIpOrDns();
    }

    public int getPort() {
        return getVBDelegate().getPort();
    }
    
    @Override
    public String getMountedISO() throws ServiceException {
        return getVBDelegate().getMountedISO();
    }
    
    @Override
    public void resetDelegate() {
        // Only drops the cached delegate; the next getVBDelegate call constructs a new VBDesktop.
        mDelegate = null;
    }

    @Override
    public boolean isSysprepable() {
        return getVBDelegate().isSysprepable();
    }
}
