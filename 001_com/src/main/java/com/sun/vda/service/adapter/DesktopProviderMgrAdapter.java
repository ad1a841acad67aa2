package com.sun.vda.service.adapter;

import com.sun.vda.service.api.DesktopProviderMgrMBean;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.hyperv.HVDesktopProvider;
import com.sun.vda.service.persistence.PersistenceException;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistentDesktopProvider;
import com.sun.vda.service.persistence.PersistentHVDesktopProvider;
import com.sun.vda.service.persistence.PersistentTSDesktopProvider;
import com.sun.vda.service.persistence.PersistentVBDesktopProvider;
import com.sun.vda.service.persistence.PersistentVCDesktopProvider;
import com.sun.vda.service.ts.TSDesktopProvider;
import com.sun.vda.service.vbox.VBDesktopProvider;
import com.sun.vda.service.vmware.VCDesktopProvider;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 *
 * This class implements the desktop provider manager adapter.
 *
 */
public class DesktopProviderMgrAdapter implements DesktopProviderMgrMBean
{
    /**
     * This method creates an VMWare desktop provider with the given parameters.
     *
     * @param providerName The name of the VMWare desktop provider to create.
     * @param description The description of the desktop provider.
     * @param serverName The name of the vCenter server in this desktop
     *        provider.
     * @param port The port number of the vCenter server.
     * @param userName The username used to authenticate with this
     * vCenter server.
     * @param password The password used for authentication.
     *
     * @return A String with the desktop provider id
     *
     * @throws ServiceException
     */
    @Override
    public String createVCDesktopProvider(String providerName,
                                          String description,
                                          String serverName, int port,
                                          String userName,
                                          String password) throws ServiceException
    {
        // Same as the seven-argument form with no certificate, so the provider's certificate is
        // never set.
        return createVCDesktopProvider(providerName, description, serverName, port, userName, password, null);
    }

    /**
     * Builds a vCenter provider from the arguments and commits it. A persistence failure becomes a
     * ServiceException, and no id is returned.
     */
    @Override
    public String createVCDesktopProvider(String providerName, String description, String serverName, int port,
            String userName, String password, X509Certificate cert) throws ServiceException
    {
        VCDesktopProvider provider = null;

        try
        {
            provider = new VCDesktopProvider();
            provider.setName(providerName);
            provider.setDescription(description);
            provider.setIpOrDnsName(serverName);
            provider.setPort(port);
            provider.setUserName(userName);
            provider.setPassword(password);
            // A null certificate leaves the certificate as the new object has it, rather than
            // setting it to null.
            if (cert != null)
                provider.setCertificate(cert);

            // Every setter runs before commit, so the committed record carries all of these
            // values.
            provider.commit();
        }
        catch (PersistenceOLException e)
        {
            // This handler sits before the PersistenceException one and reports only the error_ole
            // key, without the provider name or the cause.
            throw new ServiceException("error_ole");
        }
        catch (PersistenceException pse)
        {
            // The message names the provider that was requested and carries the persistence cause.
            throw new ServiceException("error_provider_create",
                                       new Object[] {providerName}, pse);
        }

        // Reached only after a successful commit, so provider is non-null here.
        return (provider.getId());
    }

    /**
     * Loads the provider by id, then destroys it.
     */
    @Override
    public void destroyVCDesktopProvider(String providerId) throws ServiceException
    {
        VCDesktopProvider provider = null;
        try
        {
            provider = new VCDesktopProvider(providerId);
            provider.destroy();
        }
        catch (PersistenceOLException e)
        {
            throw new ServiceException("error_ole");
        }
        catch (PersistenceException pse)
        {
                // If loading by id failed, provider is still null and the message names it
                // "Unknown"; if destroy failed, the loaded name is used.
                throw new ServiceException("error_provider_delete_failed",
                                            new Object[] {provider != null ? provider.getName() : "Unknown" });
        }
    }

    /**
     * This method creates an VirtualBox desktop provider with the given name
     * and description.
     *
     * @param providerName The name of the virtualbox desktop provider to
     *        create.
     * @param description The description of the desktop provider.
     *
     * @return A String with the desktop provider id
     *
     * @throws ServiceException
     */
    @Override
    public String createVBDesktopProvider(String providerName,
                                          String description) throws ServiceException
    {
        VBDesktopProvider provider = null;

        try
        {
            // Only a name and a description apply to this provider type.
            provider = new VBDesktopProvider();
            provider.setName(providerName);
            provider.setDescription(description);

            provider.commit();
        }
        catch (PersistenceException pse)
        {
            throw new ServiceException("error_provider_create",
                                       new Object[] {providerName}, pse);
        }

        // Reached only after a successful commit, so provider is non-null here.
        return (provider.getId());
    }

    @Override
    public void destroyVBDesktopProvider(String providerId) throws ServiceException
    {
        VBDesktopProvider provider = null;
        try
        {
            provider = new VBDesktopProvider(providerId);
            provider.destroy();
        }
        catch (PersistenceOLException e)
        {
            throw new ServiceException("error_ole");
        }
        catch (PersistenceException pse)
        {
                throw new ServiceException("error_provider_delete_failed",
                                            new Object[] {provider != null ? provider.getName() : "Unknown" }, pse);
        }
    }

    /**
     * This method returns information about all desktop providers registered
     * with the desktop services. The desktop provider type can optionally
     * be specified to just return info about desktop providers that match
     * the type specified.
     *
     * @param providerType One of "VCDesktopProvider", "VBDesktopProvider",
     *                     "HVDesktopProvider" or "TSDesktopProvider"
     *                     depending on the type of desktop provider.
     *
     * @return A list of Hashtables. Each Hashtable has the following elements
     *         id, name, description, type
     *
     * @throws ServiceException
     */
    @Override
    public LinkedList<Hashtable<String, Object>> getDesktopProvidersInfo(String providerType)
        throws ServiceException
    {
        LinkedList<Hashtable<String, Object>> info = new LinkedList<Hashtable<String, Object>>();

        Collection<? extends PersistentDesktopProvider> providers = null;

        // A null or empty type means no filtering, so providers of every kind are listed.
        if (providerType == null || providerType.length() == 0)
        {
            providers = PersistentDesktopProvider.getAllDesktopProviders();
        }
        else
        {
            Collection<PersistentVCDesktopProvider> vcProviders = null;
            Collection<PersistentVBDesktopProvider> vbProviders = null;
            Collection<PersistentHVDesktopProvider> hvProviders = null;
            Collection<PersistentTSDesktopProvider> tsProviders = null;

            // Type names must match exactly, case included; any other non-empty value is rejected
            // with error_invalid_desktop_provider.
            if (providerType.equals("VCDesktopProvider"))
                vcProviders = PersistentVCDesktopProvider.getAllVCDesktopProviders();
            else if (providerType.equals("VBDesktopProvider"))
                vbProviders = PersistentVBDesktopProvider.getAllVBDesktopProviders();
            else if (providerType.equals("HVDesktopProvider"))
                hvProviders = PersistentHVDesktopProvider.getAllHVDesktopProviders();
            else if (providerType.equals("TSDesktopProvider"))
                tsProviders = PersistentTSDesktopProvider.getAllTSDesktopProviders();
            else
                throw new ServiceException("error_invalid_desktop_provider");

            // Exactly one of the four collections was fetched above, so the first non-null one is
            // the result.
            providers = vcProviders != null ? vcProviders : (vbProviders != null ? vbProviders
                            : (hvProviders != null ? hvProviders : (tsProviders != null) ? tsProviders : null));
        }

        for (PersistentDesktopProvider provider : providers)
        {
            Hashtable<String, Object> values = new Hashtable<String, Object>();

            // Add id, name, description and type
            values.put("id", provider.getId());
            values.put("name", provider.getName());
            values.put("description", provider.getDescription());

            // The type entry uses the same strings that providerType accepts, so a returned type
            // can be passed back as a filter. A provider matching none of the four classes gets no
            // type entry.
            if (provider instanceof PersistentVCDesktopProvider)
            {
                values.put("type", "VCDesktopProvider");
            }
            else if (provider instanceof PersistentVBDesktopProvider)
            {
                values.put("type", "VBDesktopProvider");
            }
            else if (provider instanceof PersistentHVDesktopProvider)
            {
                values.put("type", "HVDesktopProvider");
            }
            else if (provider instanceof PersistentTSDesktopProvider)
            {
                values.put("type", "TSDesktopProvider");
            }

            info.add(values);
        }

        return (info);
    }

    /**
     * This method creates an HyperV desktop provider with the given name
     * and description.
     *
     * @param providerName The name of the HyperV desktop provider to
     *        create.
     * @param description The description of the desktop provider.
     *
     * @return The desktop provider id
     *
     * @throws ServiceException
     */
    @Override
    public String createHVDesktopProvider(String providerName,
                                          String description) throws ServiceException
    {
        HVDesktopProvider provider = null;

        try
        {
            // Name and description go through the constructor here, instead of through setters.
            provider = new HVDesktopProvider(providerName, description);
            provider.commit();
        }
        catch (PersistenceOLException e)
        {
            throw new ServiceException("error_ole");
        }
        catch (PersistenceException pse)
        {
            throw new ServiceException("error_provider_create",
                                       new Object[] {providerName}, pse);
        }

        return (provider.getId());
    }

    @Override
    public void destroyHVDesktopProvider(String providerId) throws ServiceException
    {
        HVDesktopProvider provider = null;
        try
        {
            // Loads the provider by id, then destroys it; as above, a failed load leaves provider
            // null and the message says "Unknown".
            provider = new HVDesktopProvider(providerId);
            provider.destroy();
        }
        catch (PersistenceOLException e)
        {
            throw new ServiceException("error_ole");
        }
        catch (PersistenceException pse)
        {
                throw new ServiceException("error_provider_delete_failed",
                                            new Object[] {provider != null ? provider.getName() : "Unknown" });
        }
    }

    /**
     * This method creates an Terminal Server desktop provider with the given name
     * and description.
     *
     * @param providerName The name of the Ts desktop provider to
     *        create.
     * @param description The description of the desktop provider.
     *
     * @return The desktop provider id
     *
     * @throws ServiceException
     */
    @Override
    public String createTSDesktopProvider(String providerName,
                                          String description) throws ServiceException
    {
        TSDesktopProvider provider = null;

        try
        {
            // Name and description go through the constructor, then a single commit stores them.
            provider = new TSDesktopProvider(providerName, description);
            provider.commit();
        }
        catch (PersistenceOLException e)
        {
            throw new ServiceException("error_ole");
        }
        catch (PersistenceException pse)
        {
            throw new ServiceException("error_provider_create",
                                       new Object[] {providerName}, pse);
        }

        return (provider.getId());
    }

    @Override
    public void destroyTSDesktopProvider(String providerId) throws ServiceException
    {
        TSDesktopProvider provider = null;
        try
        {
            provider = new TSDesktopProvider(providerId);
            provider.destroy();
        }
        catch (PersistenceOLException e)
        {
            throw new ServiceException("error_ole");
        }
        catch (PersistenceException pse)
        {
                throw new ServiceException("error_provider_delete_failed",
                                            new Object[] {provider != null ? provider.getName() : "Unknown" });
        }
    }
}
