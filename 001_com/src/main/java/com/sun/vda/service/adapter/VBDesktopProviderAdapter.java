/*
 * Translates string-id management calls into VirtualBox desktop-provider, host and desktop
 * objects, which are built from their ids afresh on each call. Every persistence failure becomes a
 * ServiceException carrying only a code: "error_ole" for PersistenceOLException and
 * "error_internal" for other PersistenceException. The host property overrides add SSH port, SSH
 * certificate, host interface and web service version keys to what the base adapter reads and
 * writes. Host removal and host property changes are refused with "error_host_migrating" while a
 * provider is preparing maintenance mode.
 */
package com.sun.vda.service.adapter;

import com.sun.vda.service.api.Credentials;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.api.SshCertificate;
import com.sun.vda.service.api.VBDesktopProviderMBean;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.DesktopProvider;
import com.sun.vda.service.core.Host;
import com.sun.vda.service.core.MultiHostDesktopProviderBaseImpl;
import com.sun.vda.service.persistence.PersistenceException;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.storage.Storage;
import com.sun.vda.service.vbox.VBDesktop;
import com.sun.vda.service.vbox.VBDesktopProvider;
import com.sun.vda.service.vbox.VBHost;

import java.io.File;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * VBox Desktop Provider Adapter
 */
public class VBDesktopProviderAdapter extends
        MultiHostDesktopProviderBaseAdapter implements VBDesktopProviderMBean {

    /**
     * Loads the provider for the id and lets the base adapter collect its properties. Only the
     * error code reaches the caller; the original exception's message is dropped.
     */
    public Hashtable<String, Object> getInfo(String id) throws ServiceException {
        try {
            return super.getInfo(new VBDesktopProvider(id));
        } catch (PersistenceOLException e) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException e) {
            throw new ServiceException("error_internal");
        } 
    }

    /**
     * The properties are applied by the base adapter to the provider loaded from the id.
     * Persistence failures map to the same codes as in getInfo.
     */
    public void setInfo(String id, Hashtable<String, Object> dpProperties)
            throws ServiceException {
        try {
            super.setInfo(new VBDesktopProvider(id), dpProperties);
        } catch (PersistenceOLException e) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException e) {
            throw new ServiceException("error_internal");
        } 
    }

    /**
     * A host object is built from the credentials only for testing; nothing is stored here. A null
     * or empty id means the host is being added, and any other id means an existing provider's
     * host is being tested.
     */
    public void checkHostIsAccessible(String id, String hostAddress,
            Credentials credentials) throws ServiceException {
        try {
            VBHost host = new VBHost(
                    hostAddress, 
                    credentials.getSSLPort(),
                    credentials.getSSHPort(),
                    credentials.getUsername(),
                    credentials.getPassword(), 
                    credentials.getSSLCertificate(), 
                    credentials.getSSHCertificate());

            // The null test comes first so that length() is never called on null. When adding,
            // uniqueness of the address is checked against all hosts with an empty exclusion list,
            // and reachability is checked after that.
            if (id == null || id.length() == 0) { 
                // Add host operation.
                MultiHostDesktopProviderBaseImpl.validateUniqueness(host.getIpOrDnsName(), 
                                   new LinkedList<String>()); 
                host.checkIsHostAccessible();
            } else { 
                // Test host operation.
                VBDesktopProvider dp = new VBDesktopProvider(id);
                // For an existing provider, the provider does both the uniqueness and the
                // reachability check itself, so it can apply its own exclusions.
                dp.checkHostIsUniqueAndAccessible(host);
            }
        } catch (PersistenceOLException e) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException e) {
            throw new ServiceException("error_internal");
        } 
    }

    /**
     * Builds the host from the credentials in the same way as checkHostIsAccessible. The string
     * the base adapter's addHost returns is passed back unchanged.
     */
    public String addHost(String id, String hostAddress, Credentials credentials) 
            throws ServiceException {
        try {
            VBHost host = new VBHost(
                    hostAddress, 
                    credentials.getSSLPort(),
                    credentials.getSSHPort(),
                    credentials.getUsername(),
                    credentials.getPassword(), 
                    credentials.getSSLCertificate(), 
                    credentials.getSSHCertificate());

            // Every host added through here gets a newly generated initiator IQN before the base
            // adapter stores it.
            host.setInitiatorIqn(Storage.createIqn());
            VBDesktopProvider dp = new VBDesktopProvider(id);
            return super.addHost(dp, host);
        } catch (PersistenceOLException e) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException e) {
            throw new ServiceException("error_internal");
        } 
    }

    /**
     * Starts from the base properties, then walks the requested keys. The four VirtualBox keys are
     * matched before the fallback, so a host optional with one of those names is never returned
     * for them. Any other key is copied from the optionals only if the base result lacks it, so
     * base values win. Example: requested [sshPort, foo], optionals {foo=1}, base without foo
     * gives sshPort (when non-null) plus foo=1.
     */
    @Override
    protected Hashtable<String, Object> getHostProperties(Host host, 
                                            LinkedList<String> requestedProps) 
                                            throws ServiceException { 
        Hashtable<String, Object> hostProps = super.getHostProperties(host, requestedProps);
        VBHost vbHost = (VBHost) host;
        Hashtable optionalProps = host.getOptionals();
        for (String key: requestedProps) {
            if (key.equals("sshPort")) {
                addPropertyIfNotNull(hostProps, key, vbHost.getSshPort());
            }
            else if (key.equals("sshCertificate")) {
                addPropertyIfNotNull(hostProps, key, vbHost.getSshCertificate());
            }
            else if (key.equals("HostInterface")) {
                // Hashtable rejects null values, so the interface is only stored when present.
                if (vbHost.getHostInterface() != null) { 
                    hostProps.put(key, vbHost.getHostInterface());
                }
            }
            else if (key.equals("HostWebServiceVersion")) {
                addPropertyIfNotNull(hostProps, key, vbHost.getVBoxVersion());
            }
            else if (optionalProps.containsKey(key) && !hostProps.containsKey(key)) { 
                hostProps.put(key, optionalProps.get(key));
            }
        }
        return hostProps;
    }

    /**
     * Every provider that uses this host is checked before anything changes. If any of them is
     * preparing maintenance mode, the whole update is refused and no property is applied.
     */
    @Override
    protected void setHostProperties(Host host, Hashtable<String, Object> props)
                                        throws ServiceException {
        Collection<DesktopProvider> dps = 
               CoreFactory.getDesktopProvider("resourceTypeHost", host.getId()); 
        for (DesktopProvider dp: dps) {
            // Each provider found for the host is treated as a VirtualBox provider.
            if (((VBDesktopProvider)dp).isPreparingMaintenenceMode()) {
                throw new ServiceException("error_host_migrating");
            }
        }
        // Base properties are applied before the VirtualBox-specific ones in the same map.
        super.setHostProperties(host, props);
        boolean updateSshCert = false;
        VBHost vbHost = (VBHost) host;
        for (String key: props.keySet()) {
            if (key.equals("sshPort")) {
                // The value must be an Integer and sshCertificate an SshCertificate, or the cast
                // fails.
                vbHost.setSshPort((Integer) props.get(key));
                updateSshCert = true;
            }
            else if (key.equals("sshCertificate")) {
                vbHost.setSshCertificate((SshCertificate) props.get(key));
                updateSshCert = true;
            }
            else if (key.equals("HostInterface")) {
                vbHost.setHostInterface((String)props.get(key));
            }
        }
        // Apply the changed Ssh settings to the host.
        if (updateSshCert == true) {
           // Called once after the loop, even when both the port and the certificate changed, so
           // the host is updated a single time with the final settings.
           vbHost.updateSshCertificate();
        }
    }

    /**
     * Adds nothing for VirtualBox; the base result is returned as is.
     */
    @Override
    protected Hashtable<String, Object> getStorageProperties(Storage storage, 
                                            LinkedList<String> requestedProps) 
                                            throws ServiceException { 
        Hashtable<String, Object> storageProps = 
                                super.getStorageProperties(storage, requestedProps);
        return storageProps;
    }

    /**
     * Only the provider named by id is checked for maintenance preparation here, unlike
     * setHostProperties, which checks every provider using the host.
     */
    @Override
    public void removeHost(String id, String hostId) throws ServiceException {
        try {
            VBDesktopProvider dp = new VBDesktopProvider(id);
            if (dp.isPreparingMaintenenceMode()) {
                throw new ServiceException("error_host_migrating");
            }
        } catch (PersistenceOLException e) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException e) {
            throw new ServiceException("error_internal");
        } 
        // Outside the try block, so exceptions from the base removal reach the caller unchanged.
        super.removeHost(id, hostId);
    }

    /**
     * The host is loaded by its id, and its interface list is returned as the host supplies it.
     */
    public LinkedList<Hashtable<String, String>> getHostInterfaces(String hostId)
                                                throws ServiceException {    
        try {
            VBHost host = new VBHost(hostId);
            return host.getHostInterfaces();
        } catch (PersistenceOLException e) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException e) {
            throw new ServiceException("error_internal");
        } 
    }

    /**
     * Only bare file names are returned, without the folder path. They keep the order in which the
     * provider lists the files, filtered with the given folder and ignore arguments.
     */
    public LinkedList<String> getXmlFiles(String desktopProviderId,
                                          String folder,
                                          String ignore) throws ServiceException {
        LinkedList<String> fileNames = new LinkedList<String>();
        try {
            VBDesktopProvider dp = new VBDesktopProvider(desktopProviderId);
            for (File file: dp.getXmlFiles(folder, ignore)) {
                fileNames.add(file.getName());
            }
            return fileNames;
        } catch (PersistenceOLException e) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException e) {
            throw new ServiceException("error_internal");
        } 
    }

    /**
     * Same conversion as getXmlFiles, applied to the provider's VDI files.
     */
    public LinkedList<String> getVdiFiles(String desktopProviderId,
                                          String folder,
                                          String ignore) throws ServiceException {
        LinkedList<String> fileNames = new LinkedList<String>();
        try {
            VBDesktopProvider dp = new VBDesktopProvider(desktopProviderId);
            for (File file: dp.getVdiFiles(folder, ignore)) {
                fileNames.add(file.getName());
            }
            return fileNames;
        } catch (PersistenceOLException e) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException e) {
            throw new ServiceException("error_internal");
        } 
    }

    public void disconnectRdpSession(String desktopProviderId, String id)
                                              throws ServiceException {
        try {
            // The startable is resolved from the provider and desktop ids and unwrapped to its
            // VirtualBox desktop delegate, which performs the disconnect.
            VBDesktop desktop = (VBDesktop) 
                CoreFactory.newStartableById(desktopProviderId, id).getDelegate(); 

            desktop.disconnectRdp();
        } catch (PersistenceOLException e) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException e) {
            throw new ServiceException("error_internal");
        } 
    }

    /**
     * The candidate host comes from the factory by id. The provider's compatible hosts for it are
     * reduced to their ids, in the provider's order.
     */
    public LinkedList<String> getCompatibleHosts(String id, String hostId) 
                                                     throws ServiceException {
        try {
            LinkedList<String> hostIds = new LinkedList<String>();
            VBDesktopProvider dp = new VBDesktopProvider(id);
            VBHost candidateHost = (VBHost) CoreFactory.newHost(hostId);

            for (VBHost host: dp.getCompatibleHosts(candidateHost)) {
                hostIds.add(host.getId());
            }

            return hostIds;

        } catch (PersistenceOLException e) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException e) {
            throw new ServiceException("error_internal");
        } 
    }

    @Override
    public LinkedList<Hashtable<String, Object>> getUnmanagedDesktops(String id)
                                                    throws ServiceException {    
        try {
            // Unlike most methods here, the provider is obtained from the factory rather than
            // constructed directly. Its unmanaged-desktop list is returned unchanged.
            VBDesktopProvider dp = (VBDesktopProvider) CoreFactory.newDesktopProvider(id);
            return dp.getUnmanagedDesktops();
        } catch (PersistenceOLException e) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException e) {
            throw new ServiceException("error_internal");
        } 
    }

}
