/*
 * Exposes Hyper-V provider operations over the management interface. Most methods load an
 * HVDesktopProvider by id and hand it to the generic logic in MultiHostDesktopProviderBaseAdapter.
 * A PersistenceOLException becomes the "error_ole" ServiceException, and any other
 * PersistenceException becomes "error_internal". The host property lookup extends the base result
 * with one Hyper-V specific value. Unmanaged desktops and export folders are flattened into lists
 * of Hashtables for the caller.
 */
package com.sun.vda.service.adapter;

import com.sun.vda.service.api.Credentials;
import com.sun.vda.service.api.HVDesktopProviderMBean;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.core.Host;
import com.sun.vda.service.hyperv.HVDesktop;
import com.sun.vda.service.hyperv.HVDesktopProvider;
import com.sun.vda.service.hyperv.HVHost;
import com.sun.vda.service.hyperv.vhd.HVExportFolder;
import com.sun.vda.service.persistence.PersistenceException;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.storage.Storage;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 *
 * This class implements the hv desktop provider adapter.
 *
 */
public class HVDesktopProviderAdapter extends MultiHostDesktopProviderBaseAdapter implements HVDesktopProviderMBean
{

    public HVDesktopProviderAdapter()
    {
    }

    @Override
    public Hashtable<String, Object> getInfo(String providerId)
                throws ServiceException
    {
        try
        {
            HVDesktopProvider provider = new HVDesktopProvider(providerId);
            // The provider is loaded from persistence by id first, so an unknown or unreadable id
            // fails here and is reported through the catch blocks below rather than inside the
            // base adapter.
            return (super.getInfo(provider));
        }
        catch (PersistenceOLException e)
        {
            throw new ServiceException("error_ole");
        }
        catch (PersistenceException e)
        {
            throw new ServiceException("error_internal");
        }
    }

    @Override
    public void setInfo(String providerId,
                             Hashtable<String, Object> updates)
                throws ServiceException
    {
        try
        {
            HVDesktopProvider provider = new HVDesktopProvider(providerId);
            // The base adapter applies the updates to the loaded provider; persistence failures
            // raised while loading or updating are mapped to the same two error codes as in
            // getInfo.
            super.setInfo(provider, updates);
        }
        catch (PersistenceOLException e)
        {
            throw new ServiceException("error_ole");
        }
        catch (PersistenceException e)
        {
            throw new ServiceException("error_internal");
        }
    }

    @Override
    protected Hashtable<String, Object> getHostProperties
                      (Host host,
                       LinkedList<String> propertyNames)
                       throws ServiceException
    {
        // Starts from the properties the base adapter fills in, then adds only the Hyper-V
        // specific ones. The cast below assumes every host of this provider is an HVHost; any
        // other Host type would throw ClassCastException.
        Hashtable<String, Object> result = super.getHostProperties(host, propertyNames);
        HVHost hvHost = (HVHost) host;

        for (String propertyName : propertyNames)
        {
            // Only "HostWebServiceVersion" is handled here, and it is added only when
            // getHyperVVersion returns a value. Every other requested name is left as the base
            // adapter resolved it.
            if (propertyName.equals("HostWebServiceVersion"))
                addPropertyIfNotNull(result, propertyName, hvHost.getHyperVVersion());
        }

        return result;
    }
    
    @Override
    public void checkHostIsAccessible(String providerId,
                                      String hostname,
                                      Credentials credentials) throws ServiceException
    {
        // A static check against the host itself, using the SSL port, user name, password and
        // certificate carried in the credentials. Nothing is loaded from or written to
        // persistence.
        HVHost.checkHostIsAccessible(hostname, credentials.getSSLPort(),
                                   credentials.getUsername(),
                                   credentials.getPassword(), 
                                   credentials.getSSLCertificate());
    }


    @Override
    public String addHost(String providerId, String hostname, Credentials credentials)
                throws ServiceException
    {
        try
        {
            // The host object is fully built from the credentials, including its initiator IQN,
            // before the provider is loaded. The base addHost therefore receives a complete host
            // to register.
            HVHost host = new HVHost(hostname,
                                   credentials.getSSLPort(),
                                   credentials.getUsername(),
                                   credentials.getPassword(),
                                   credentials.getSSLCertificate());
            host.setInitiatorIqn(Storage.createIqn());

            HVDesktopProvider provider = new HVDesktopProvider(providerId);
            return (super.addHost(provider, host));
        }
        catch (PersistenceOLException e)
        {
            throw new ServiceException("error_ole");
        }
        catch (PersistenceException e)
        {
            throw new ServiceException("error_internal");
        }
    }

    @Override
    public LinkedList<Hashtable<String, Object>>
                    getUnmanagedDesktops(String providerId)
                    throws ServiceException
    {
        LinkedList<Hashtable<String, Object>> info = new
            LinkedList<Hashtable<String, Object>>();

        try
        {
            HVDesktopProvider provider = new HVDesktopProvider(providerId);
            // Null is passed as the argument to getUnmanagedDesktops. Each result is cast to
            // HVDesktop so that the name and id of its host can be reported alongside it.
            Collection <Desktop> desktops = provider.getUnmanagedDesktops(null);

            for (Desktop desktop : desktops)
            {
                Hashtable<String, Object> values = new Hashtable<String, Object>();
                values.put("externalId", desktop.getExternalId());
                values.put("name", desktop.getName());
                values.put("ipOrDnsName", ((HVDesktop)desktop).getHost().getIpOrDnsName());
                values.put("desktopHostId", ((HVDesktop)desktop).getHost().getId());

                info.add(values);
            }
        }
        catch (PersistenceOLException e)
        {
            throw new ServiceException("error_ole");
        }
        catch (PersistenceException e)
        {
            throw new ServiceException("error_internal");
        }

        return (info);
    }

    @Override
    public LinkedList<Hashtable<String, String>> getExportFolders(String server, String password)
            throws ServiceException
    {
        LinkedList<Hashtable<String, String>> results = new LinkedList<Hashtable<String, String>>();
        // Each ExportPaths entry is copied into its own Hashtable with three keys: HVExportName,
        // HVConfigPath and HVHardDiskPath. The result list keeps the order of the lookup.
        LinkedList<HVExportFolder.ExportPaths> paths = HVExportFolder.getValidExportFolders(server, password);
        Iterator<HVExportFolder.ExportPaths> iterator = paths.iterator();

        while (iterator.hasNext())
        {
            HVExportFolder.ExportPaths currentPath = iterator.next();
            Hashtable<String, String> hash = new Hashtable<String, String>();
            
            hash.put("HVExportName", currentPath.name);
            hash.put("HVConfigPath", currentPath.configPath);
            hash.put("HVHardDiskPath", currentPath.hardDiskPath);
            results.add(hash);
        }

        return results;
    }
}
