/*
 * Acts as a Hyper-V template that hands power, state, configuration and address calls to a lazily
 * built HVDesktop delegate wrapping the same persistence object. Info reads and writes go through
 * both the base template and the delegate. Revision operations take the VM's disk away, let the
 * base class work on the revision, then give the disk back. resetDelegate drops the cached
 * delegate so the next call builds a fresh one from the current persistence object.
 */
package com.sun.vda.service.hyperv;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.LocallyManagedDesktop;
import com.sun.vda.service.core.LocallyManagedTemplate;
import com.sun.vda.service.core.Startable;
import com.sun.vda.service.persistence.PersistentLocallyManagedVM;
import com.sun.vda.service.persistence.PersistentTemplate;

import java.util.Hashtable;
import java.util.LinkedList;

public class HVTemplate extends LocallyManagedTemplate {

    /**
     * Cached delegate; null until the first getHVDelegate call and again after resetDelegate.
     */
    HVDesktop mDelegate = null;

    public HVTemplate(PersistentTemplate pTemplate) {
        super(pTemplate);
    }
    
    @Override
    public LocallyManagedDesktop getDelegate() {
        return getHVDelegate();
    }

    public HVDesktop getHVDelegate() {
        // The delegate shares this template's persistence object, so that object must be a
        // PersistentLocallyManagedVM or the cast throws ClassCastException.
        if (mDelegate == null) {
            mDelegate = new HVDesktop((PersistentLocallyManagedVM)getPersistenceObject());
        }
        
        return mDelegate;
    }

    @Override
    public void setInfo(Hashtable<String, Object> info) throws ServiceException {
        // The base template applies the info first; the same table is then given to the delegate
        // so its view of the VM matches.
        super.setInfo(info);
        getHVDelegate().setInfo(info);
    }

    public void start() throws ServiceException {
        getHVDelegate().start();
    }

    public void stop() throws ServiceException {
        getHVDelegate().stop();
    }

    public void reset() throws ServiceException {
        getHVDelegate().reset();
    }

    public void shutdown() throws ServiceException {
        getHVDelegate().shutdown();
    }

    public Startable.PowerState getPowerState() throws ServiceException {
        return getHVDelegate().getPowerState();
    }

    public void suspend() throws ServiceException {
        getHVDelegate().suspend();
    }

    public boolean isRunning() throws ServiceException {
        return getHVDelegate().isRunning();
    }

    public boolean isSuspended() throws ServiceException {
        return getHVDelegate().isSuspended();
    }

    public Hashtable<String, Object> getExtraConfig() throws ServiceException {
        return getHVDelegate().getExtraConfig();
    }

    public void setExtraConfig(Hashtable info) throws ServiceException {
        getHVDelegate().setExtraConfig(info);
    }

    public long getVideoMemorySize() throws ServiceException {
        return getHVDelegate().getVideoMemorySize();
    }

    @Override
    public Hashtable<String, Object> getInfo(LinkedList<String> fields) throws ServiceException {
        Hashtable<String, Object> data;
        data = super.getInfo(fields);

        // The base class fills the table first and these two fields are then overwritten; for
        // fields ["desktopPowerState", "name"], desktopPowerState becomes the delegate's
        // human-readable power state while name keeps the base value.
        for (String field : fields) {
            if (field.equals("desktopPowerState")) {
                data.put(field, getHVDelegate().getPowerState().getHumanReadableState());
            } else if (field.equals("VideoMemory")) {
                data.put(field, getVideoMemorySize());
            }
        }

        return data;
    }

    public String getIpOrDns() {
        return getHVDelegate().getIpOrDns();
    }

    public int getPort() {
        return getHVDelegate().getPort();
    }

    @Override
    public String getMountedISO() throws ServiceException {
        return getHVDelegate().getMountedISO();
    }

    @Override
    public void resetDelegate() {
        // Cached state is discarded here; the next getHVDelegate call wraps the persistence object
        // in a new HVDesktop.
        mDelegate = null;
    }

    @Override
    public boolean isSysprepable() {
        return getHVDelegate().isSysprepable();
    }

    /**
     * Called to reset the template back to its latest revision.
     * The disk is unassigned from the VM while reverting.
     */
    @Override
    public void revertToLatestRevision() throws ServiceException
    {
        // If the base call throws, assignDisk below is not reached and the disk stays unassigned
        // from the VM.
        unassignDisk();
        super.revertToLatestRevision();
        assignDisk();
    }

    /**
     * Called to create the initial revision of a template.
     * The disk is unassigned from the VM while the revision is created.
     *
     * @return                    revision
     */
    @Override
    public String createInitialRevision() throws ServiceException
    {
        unassignDisk();
        String rev = super.createInitialRevision();
        assignDisk();
        return rev;
    }

    /**
     * Called to create a new revision of the template.
     * The disk is unassigned from the VM while the revision is created.
     * 
     * @param  revisionDescription    revision description
     * @return                        revision
     */
    @Override
    public String createRevision(String revisionDescription) throws ServiceException
    {
        unassignDisk();
        String rev = super.createRevision(revisionDescription);
        assignDisk();
        return rev;
    }

    private void assignDisk() throws ServiceException {
        HVDesktop desktop = getHVDelegate();
        // Only a registered delegate has a VM on the host to change, so an unregistered one is
        // skipped.
        if (desktop != null && desktop.isRegistered()) {
            desktop.getConnection().assignDisk(desktop);
        }
    }

    private void unassignDisk() throws ServiceException {
        HVDesktop desktop = getHVDelegate();
        if (desktop != null && desktop.isRegistered()) {
            desktop.getConnection().unassignDisk(desktop);
        }
    }

}
