/*
 * Serves desktop management calls by looking up a virtual machine, startable or copyable through
 * CoreFactory by id and class string, and mapping core results and persistence errors to
 * ServiceException. getInfo merges the item's own properties with cloning data for Cloneable
 * items, sysprep session data for revisions with a sysprep cloning master, and VirtualBox settings
 * for multi-host VirtualBox providers. ISO mounting is allowed only for VirtualBox and Hyper-V
 * providers, and a template is mounted through its delegate. Export is VirtualBox-only and runs as
 * a submitted job whose id is returned.
 */
package com.sun.vda.service.adapter;

import com.sun.vda.service.api.DesktopMBean;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.Copyable;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.LocallyManagedDesktop;
import com.sun.vda.service.core.MultiHostDesktopProviderBaseImpl;
import com.sun.vda.service.core.Revision;
import com.sun.vda.service.core.Startable;
import com.sun.vda.service.core.Template;
import com.sun.vda.service.core.VirtualMachine;
import com.sun.vda.service.core.jobs.ExportDesktopJob;
import com.sun.vda.service.core.jobs.Job;
import com.sun.vda.service.core.jobs.JobMgr;
import com.sun.vda.service.hyperv.HVDesktopProvider;
import com.sun.vda.service.persistence.PersistenceException;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.vbox.VBDesktopProvider;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DesktopAdapter implements DesktopMBean {

    @Override
    public Hashtable<String, Object> getInfo(String id, String classStr, LinkedList<String> propertyList) throws ServiceException {
        // This empty table is replaced by the result of item.getInfo; the extra helpers then add
        // their entries with putAll, overwriting any same-named key.
        Hashtable<String, Object> ret = new Hashtable<String, Object>();

        VirtualMachine item = CoreFactory.newVirtualMachineById(id, classStr);
        if (item == null) {
            throw new ServiceException("error_not_found", new Object[]{classStr, id});
        }

        try {
            ret = item.getInfo(propertyList);

            // The name is fully qualified because a bare Cloneable would refer to
            // java.lang.Cloneable.
            if(item instanceof com.sun.vda.service.core.Cloneable) {
                Hashtable<String, Object> regTemplateProps = getCloneProperties(propertyList,
                                                                                (com.sun.vda.service.core.Cloneable)item);
                ret.putAll(regTemplateProps);
            }
            // VirtualBox settings are added only when the provider passes both type checks.
            if ((item.getDesktopProvider() instanceof MultiHostDesktopProviderBaseImpl)
                    && (item.getDesktopProvider() instanceof VBDesktopProvider)) {
                Hashtable<String, Object> items = getVboxProperties(propertyList, item.getOptionals());
                ret.putAll(items);
            }
        } catch (Exception e) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING,"Unhandled Exception!",e);
            throw new ServiceException("Unhandled Exception!",e);
        }
        return ret;
    }

    /**
     * Copies only the requested names this method knows; other names are ignored. A setting the
     * desktop does not have (e.g. one made by desktop-create) is left out.
     */
    private Hashtable<String, Object> getVboxProperties(LinkedList<String> propertyList, Hashtable<String, Object> props) throws ServiceException {
        Hashtable<String, Object> ret = new Hashtable<String, Object>();
        for (String item : propertyList) {
            if (item.equals("VideoMemory")) {
                if (props.get("VideoMemory") != null)
                    ret.put(item, props.get("VideoMemory"));
            } else if (item.equals("desktopOs")) {
                if (props.get("desktopOs") != null)
                    ret.put(item, props.get("desktopOs"));
            } else if (item.equals("PAEEnabled")) {
                if (props.get("PAEEnabled") != null)
                    ret.put(item, props.get("PAEEnabled"));
            } else if (item.equals("ACPIEnabled")) {
                if (props.get("ACPIEnabled") != null)
                    ret.put(item, props.get("ACPIEnabled"));
            } else if (item.equals("IOApicEnabled")) {
                if (props.get("IOApicEnabled") != null)
                    ret.put(item, props.get("IOApicEnabled"));
            } else if (item.equals("HardDiskBus")) {
                if (props.get("HardDiskBus") != null)
                    ret.put(item, props.get("HardDiskBus"));
            } else if (item.equals("IDEController")) {
                if (props.get("IDEController") != null)
                    ret.put(item, props.get("IDEController"));
            } else if (item.equals("AudioController")) {
                if (props.get("AudioController") != null)
                    ret.put(item, props.get("AudioController"));
            } else if (item.equals("AudioEnabled")) {
                if (props.get("AudioEnabled") != null)
                    ret.put(item, props.get("AudioEnabled"));
            } else if (item.equals("NetworkAdapterType")) {
                // The requested name "NetworkAdapterType" is read from the stored key
                // "NetworkAdapterType0", the setting kept with index 0.
                if (props.get("NetworkAdapterType0") != null)
                    ret.put(item, props.get("NetworkAdapterType0"));
            } else if (item.equals("desktopAssignmentTime")) {
                if (props.get("desktopAssignmentTime") != null)
                    ret.put(item, props.get("desktopAssignmentTime"));
            }  else if (item.equals("HardwareVirtEnabled")) {
                if (props.get("HardwareVirtEnabled") != null)
                    ret.put(item, props.get("HardwareVirtEnabled"));
            } else if (item.equals("HwVirtNestedPaging")) {
                if (props.get("HwVirtNestedPaging") != null)
                    ret.put(item, props.get("HwVirtNestedPaging"));
            } else if (item.equals("processorCount")) {
                // processorCount is always returned when it is requested, defaulting to 1 when the
                // desktop has none. The cast expects a Long; any other stored type throws
                // ClassCastException, which getInfo wraps.
                Long processorCount = (Long) props.get("processorCount");
                if (processorCount == null) {
                    processorCount = Long.valueOf("1");
                }

                ret.put(item, processorCount);
            }

        }
        return ret;
    }

    private Hashtable<String, Object> getCloneProperties(LinkedList<String> propertyList,
                                                              com.sun.vda.service.core.Cloneable itemToCheck) throws ServiceException {
        Hashtable<String, Object> ret = new Hashtable<String, Object>();

        // Only the two cloning names are handled here, and each one that is requested is answered
        // through static TemplateAdapter lookups on this item.
        for (String item : propertyList) {
            if (item.equals("cloningPools")) {
                ret.put(item, TemplateAdapter.getPoolsUsingTemplate(itemToCheck));
            } else if(item.equals("clonedDesktops")) {
                ret.put(item, TemplateAdapter.getDesktopsClonedFromTemplate(itemToCheck));
            }
        }

        // Revisions also get sysprep session properties, merged over the cloning entries.
        if(itemToCheck instanceof Revision) {
            Hashtable<String, Object> regTemplateProps = getSysprepRevisionProperties(propertyList, (Revision)itemToCheck);
            ret.putAll(regTemplateProps);
        }

        return ret;
    }

    private Hashtable<String, Object> getSysprepRevisionProperties(LinkedList<String> propertyList,
                                                                   Revision baseImageRevision)
            throws ServiceException {
        Hashtable<String, Object> result = new Hashtable<String, Object> ();

        // Without a sysprep cloning master the result is empty, so revisionHasSysprepSnapshot is
        // left out rather than set to false.
        if(!baseImageRevision.hasSysprepCloningMaster()) {
            return result;
        }

        String revisionHasSysprepSnapshot = "revisionHasSysprepSnapshot";
        // Because of the check above, this value is true whenever it is present.
        if(propertyList.contains(revisionHasSysprepSnapshot))
            result.put(revisionHasSysprepSnapshot, baseImageRevision.hasSysprepCloningMaster());

        // get list of representative properties to fetch
        LinkedList<String> propertyList2 = new LinkedList<String>();

        propertyList2.add("desktopPowerState");
        propertyList2.add("desktopHostId");
        propertyList2.add("desktopHostName");
        propertyList2.add("desktopIp");
        propertyList2.add("desktopRdpPort");
        // Only VirtualBox revisions also fetch the remote display properties and the RDP address.
        if(baseImageRevision.getDesktopProvider() instanceof VBDesktopProvider) {
            propertyList2.add("desktopRemoteDisplayProperties");
            propertyList2.add("desktopRdpAddress");
        }

        // get the values of those properties
        Hashtable<String, Object> props = baseImageRevision.getSysprepSessionInfo(propertyList2);

        // copy those property values to the result if they are being searched for
        for(String item : propertyList2) {
            // A value is copied only if the session returned it and the caller asked for it. A
            // requested name outside propertyList2 is not handled here.
            if(props.containsKey(item) && propertyList.contains(item)) {
                result.put(item, props.get(item));
            }
        }

        return result;
    }

    @Override
    public void setInfo(String id, String classStr, Hashtable<String, Object> props) throws ServiceException {
        VirtualMachine item = CoreFactory.newVirtualMachineById(id, classStr);
        if (item == null) {
            throw new ServiceException("error_not_found", new Object[]{classStr, id});
        }

        try {
            // The change is applied to the item and then committed. If either step raises a
            // persistence error, it is mapped to error_ole or error_desktop_setinfo.
            item.setInfo(props);
            item.commit();
        } catch (PersistenceOLException e) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException e) {
            throw new ServiceException("error_desktop_setinfo", e);
        }
    }

    @Override
    public void mountISOImage(String id, String classStr, String description, String isoPath) throws ServiceException {
        try {
            getMountable(id, classStr).mountISO(description, isoPath);
        } catch (PersistenceOLException e) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException e) {
            throw new ServiceException("error_desktop_setinfo", e);
        }
    }

    @Override
    public void unmountISOImage(String id, String classStr) throws ServiceException {
        try {
            getMountable(id, classStr).unmountISO();
        } catch (PersistenceOLException e) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException e) {
            throw new ServiceException("error_desktop_setinfo", e);
        }
    }

    /**
     * Looks up a startable and checks its provider, so ISO calls on an unknown id or on a provider
     * other than VirtualBox or Hyper-V fail before anything is mounted.
     */
    private LocallyManagedDesktop getMountable(String id, String classStr) throws ServiceException {
        Startable item = CoreFactory.newStartableById(id, classStr);
        if (item == null) {
            throw new ServiceException("error_not_found", new Object[]{classStr, id});
        } else if ((!(item.getDesktopProvider() instanceof VBDesktopProvider)) &&
                (!(item.getDesktopProvider() instanceof HVDesktopProvider))) {
            throw new ServiceException("error_iso_mount_not_supported");
        } else {
            // A template is mounted through its delegate. This cast, and the one below for other
            // startables, requires the object to be a LocallyManagedDesktop.
            if (item instanceof Template) {
                return (LocallyManagedDesktop) item.getDelegate();
            } else {
                return (LocallyManagedDesktop) item;
            }
        }
    }

    @Override
    public String export(String desktopID, String desktopType, String destinationPath, String destinationDesktopName,
                         String newDesktopDescription, boolean cleanupOnError) throws ServiceException {
        Copyable copyableDesktop = CoreFactory.newCopyableById(desktopID, desktopType);
        // This interface is a vbox interface only
        if (!(copyableDesktop.getDesktopProvider() instanceof VBDesktopProvider)) {
            throw new ServiceException("error_vbprovider_only");
        }
        // A null description falls back to the source desktop's name.
        if (newDesktopDescription == null) {
            newDesktopDescription = copyableDesktop.getName();
        }
        // The job is given the source desktop's pool along with the destination settings and the
        // cleanup flag.
        Job exportJob = new ExportDesktopJob(copyableDesktop, desktopType, destinationPath,
                                                          destinationDesktopName, newDesktopDescription,
                                                          cleanupOnError,
                                                          copyableDesktop.getPool());

        // A refused submission throws; otherwise the job id is returned so the caller can follow
        // the job.
        if (!JobMgr.getInstance().submitJob(exportJob)) {
            throw new ServiceException("Failed to submit export Job.");
        }
        return exportJob.getId();
    }
}
