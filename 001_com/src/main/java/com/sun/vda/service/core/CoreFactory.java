/*
 * Builds core-layer objects such as desktop providers, desktops, templates, revisions, desktop and
 * pool clients, hosts, pools and storage from persistent records, which are either passed in or
 * loaded by id through each persistence type's static getFromDB or the provider's external-ID
 * lookups. Every method is static and the class holds no mutable state, so calls can come in any
 * order. The concrete wrapper is chosen in one of two ways: by comparing the record's simple class
 * name with fixed strings, which matches only that exact class, or by instanceof, which also
 * matches subclasses. Unrecognized or missing records mostly yield null rather than an exception,
 * so callers must check for null.
 */
package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.hyperv.HVDesktop;
import com.sun.vda.service.hyperv.HVDesktopProvider;
import com.sun.vda.service.hyperv.HVHost;
import com.sun.vda.service.hyperv.HVTemplate;
import com.sun.vda.service.persistence.PersistentDesktop;
import com.sun.vda.service.persistence.PersistentDesktopClient;
import com.sun.vda.service.persistence.PersistentDesktopProvider;
import com.sun.vda.service.persistence.PersistentFilter;
import com.sun.vda.service.persistence.PersistentGroup;
import com.sun.vda.service.persistence.PersistentHVDesktop;
import com.sun.vda.service.persistence.PersistentHVDesktopProvider;
import com.sun.vda.service.persistence.PersistentHVHost;
import com.sun.vda.service.persistence.PersistentHost;
import com.sun.vda.service.persistence.PersistentLocallyManagedVM;
import com.sun.vda.service.persistence.PersistentPool;
import com.sun.vda.service.persistence.PersistentPoolClient;
import com.sun.vda.service.persistence.PersistentResourceFilter;
import com.sun.vda.service.persistence.PersistentRevision;
import com.sun.vda.service.persistence.PersistentStorage;
import com.sun.vda.service.persistence.PersistentSysprepMaster;
import com.sun.vda.service.persistence.PersistentTSDesktopProvider;
import com.sun.vda.service.persistence.PersistentTSHost;
import com.sun.vda.service.persistence.PersistentTemplate;
import com.sun.vda.service.persistence.PersistentTemplateBaseImpl;
import com.sun.vda.service.persistence.PersistentToken;
import com.sun.vda.service.persistence.PersistentUser;
import com.sun.vda.service.persistence.PersistentVBDesktop;
import com.sun.vda.service.persistence.PersistentVBDesktopProvider;
import com.sun.vda.service.persistence.PersistentVBHost;
import com.sun.vda.service.persistence.PersistentVCDesktop;
import com.sun.vda.service.persistence.PersistentVCDesktopProvider;
import com.sun.vda.service.storage.Storage;
import com.sun.vda.service.storage.StorageFactory;
import com.sun.vda.service.ts.TSDesktopProvider;
import com.sun.vda.service.ts.TSHost;
import com.sun.vda.service.vbox.VBDesktop;
import com.sun.vda.service.vbox.VBDesktopProvider;
import com.sun.vda.service.vbox.VBHost;
import com.sun.vda.service.vbox.VBTemplate;
import com.sun.vda.service.vmware.VCDesktopProvider;
import com.sun.vda.service.vmware.VCTemplate;
import com.sun.vda.service.vmware.VCVirtualMachine;

import java.util.Collection;
import java.util.LinkedList;

/**
 * A factory for creating VDA core objects.
 */
public class CoreFactory 
{
    /**
     * Named values for the getAllPools flag: true skips pools whose isLockedDown is true, and
     * false keeps them.
     */
    public static final boolean IGNORE_LOCKED_DOWN_POOLS = true;
    public static final boolean INCLUDE_LOCKED_DOWN_POOLS = false;

    /**
     * Compared with getClass().getSimpleName(), so only a record whose class has exactly this name
     * matches; a subclass or a renamed persistence class falls through to null.
     */
    private static final String PERSISTENT_VC_DESKTOP_PROVIDER = "PersistentVCDesktopProvider";
    private static final String PERSISTENT_VB_DESKTOP_PROVIDER = "PersistentVBDesktopProvider";
    private static final String PERSISTENT_HV_DESKTOP_PROVIDER = "PersistentHVDesktopProvider";
    private static final String PERSISTENT_TS_DESKTOP_PROVIDER = "PersistentTSDesktopProvider";


    /**
     * Simple class names used to choose between User, Token, Group and Filter in the name-based
     * client factories.
     */
    private static final String PERSISTENT_USER = "PersistentUser";
    private static final String PERSISTENT_TOKEN = "PersistentToken";
    private static final String PERSISTENT_GROUP = "PersistentGroup";
    private static final String PERSISTENT_FILTER = "PersistentFilter";

    /**
     * The only resource filter class name that newResourceFilter recognizes; any other class
     * yields null.
     */
    private static final String PERSISTENT_VC_RESOURCE_FILTER = "PersistentVCResourceFilter";
    
    /**
     * Loads the record only to identify its type, then builds the wrapper from the id alone, so
     * the wrapper does its own lookup. For example, an id whose record is a
     * PersistentVBDesktopProvider yields new VBDesktopProvider(id). A missing record or an
     * unlisted class returns null.
     */
    public static DesktopProvider newDesktopProvider( String id ) throws ServiceException
    {
        PersistentDesktopProvider pdp = PersistentDesktopProvider.getFromDB(id);
        if (null == pdp) return null;
        if ( pdp.getClass().getSimpleName().equals( PERSISTENT_VC_DESKTOP_PROVIDER ) )
            return new VCDesktopProvider(id);
        if ( pdp.getClass().getSimpleName().equals( PERSISTENT_VB_DESKTOP_PROVIDER ) )
            return new VBDesktopProvider(id);
        if ( pdp.getClass().getSimpleName().equals( PERSISTENT_HV_DESKTOP_PROVIDER ) )
            return new HVDesktopProvider(id);
        if ( pdp.getClass().getSimpleName().equals( PERSISTENT_TS_DESKTOP_PROVIDER ) )
            return new TSDesktopProvider(id);
        return null;
    } 

    /**
     * Same name-based dispatch as the id overload, but hands the record itself to the wrapper;
     * each cast follows the matching name check.
     */
    public static DesktopProvider newDesktopProvider(
            PersistentDesktopProvider pdp ) throws ServiceException
    {
        if (null == pdp) return null;
        if ( pdp.getClass().getSimpleName().equals( PERSISTENT_VC_DESKTOP_PROVIDER ) )
            return new VCDesktopProvider((PersistentVCDesktopProvider) pdp);
        if ( pdp.getClass().getSimpleName().equals( PERSISTENT_VB_DESKTOP_PROVIDER ) )
            return new VBDesktopProvider((PersistentVBDesktopProvider) pdp);
        if ( pdp.getClass().getSimpleName().equals( PERSISTENT_HV_DESKTOP_PROVIDER ) )
            return new HVDesktopProvider((PersistentHVDesktopProvider) pdp);
        if ( pdp.getClass().getSimpleName().equals( PERSISTENT_TS_DESKTOP_PROVIDER ) )
            return new TSDesktopProvider((PersistentTSDesktopProvider) pdp);
        return null;
    } 


    
    /**
     * A null or empty id throws IllegalArgumentException in getPersisentDesktop before any lookup.
     * Unlike the record overload, this path does not reject records flagged as templates.
     */
    public static Desktop newDesktop( String id ) throws ServiceException
    {
        PersistentDesktop pd = getPersisentDesktop( id );
        return getDesktop(pd);
    }

    /**
     * Records whose isTemplate is true are refused with a ServiceException. A null record passes
     * the check, and getDesktop then returns null.
     */
    public static Desktop newDesktop( PersistentDesktop pd ) throws ServiceException
    {
        if (pd != null && pd.isTemplate())
        {
            throw new ServiceException("ID refers to a template or revision.");
        }
        return getDesktop(pd);
    }

    
    /**
     * Creates a new, unsaved desktop of the provider's kind. Only the VB branch supplies a fresh
     * PersistentVBDesktop. TS and any other providers return null, and a null provider throws
     * IllegalArgumentException.
     */
    public static Desktop newDesktop( DesktopProvider dp ) throws ServiceException
    {
        if (null == dp) throw new IllegalArgumentException();
        if ( dp instanceof VCDesktopProvider )
            return new VCVirtualMachine();
        if ( dp instanceof VBDesktopProvider )
            return new VBDesktop(new PersistentVBDesktop());
        if ( dp instanceof HVDesktopProvider )
            return new HVDesktop();
        return null;
    }
    
    public static Template newTemplate( String id ) throws ServiceException
    {
        // A missing record gives null, which newTemplate(PersistentTemplate) turns into a null
        // result.
        PersistentTemplate pt = PersistentTemplate.getFromDB( id );
        return newTemplate(pt);
    }

    public static Revision newRevision( String id ) throws ServiceException
    {
        PersistentRevision pt = PersistentRevision.getFromDB( id );

        // might not be a valid revision
        if (null != pt)
        {
            return new Revision(pt);
        }
        return null;
    }
    
    /**
     * Chooses the template class from the kind of the template's persistent desktop provider,
     * using instanceof. Templates of any other provider kind, TS included, yield null.
     */
    public static Template newTemplate( PersistentTemplate pt ) throws ServiceException
    {
        if (null == pt) return null;
        if ( pt.getDesktopProvider() instanceof PersistentVBDesktopProvider )
        {
            return new VBTemplate( pt );
        }
        if ( pt.getDesktopProvider() instanceof PersistentVCDesktopProvider )
        {
            return new VCTemplate( pt );
        }
        if ( pt.getDesktopProvider() instanceof PersistentHVDesktopProvider )
        {
            return new HVTemplate( pt );
        }
        return null;
    }

    public static Template newTemplate( DesktopProvider dp ) throws ServiceException
    {
        // Builds a new, unsaved template record bound to the provider's persistent record. dp is
        // dereferenced, so it must not be null.
        PersistentTemplate pt = new PersistentTemplate();
        pt.setDesktopProvider( dp.getPersistentDesktopProvider() );
        return newTemplate(pt);
    }
    
    public static Template newTemplate( 
            String desktopProviderId, String externalID ) throws ServiceException
    {
        // Resolves the external ID within the given provider. A match that is not a
        // PersistentTemplate, such as a revision, yields null.
        PersistentTemplateBaseImpl pt = 
            PersistentDesktopProvider
                .getTemplateByExternalID( desktopProviderId, externalID );

        if (pt instanceof PersistentTemplate)
        {
            return newTemplate( (PersistentTemplate) pt );
        }
        return null;
    }

    public static Copyable newCopyable(
            String desktopProviderId, String externalID ) throws ServiceException
    {
        // Desktops are tried first. If a desktop matches but is not a LocallyManagedDesktop, the
        // result is null and templates are not searched. Because newDesktop(pd) is used, a desktop
        // record flagged as template throws.
        PersistentDesktop pd = 
            PersistentDesktopProvider
                .getDesktopByExternalID( desktopProviderId, externalID );
        if (null != pd)
        {
            Desktop tmpDesktop = newDesktop(pd);
            if ( tmpDesktop instanceof LocallyManagedDesktop )
            {
                return (LocallyManagedDesktop) tmpDesktop;
            }
        }
        else
        {
            // Used only when no desktop matched. Both plain templates and revisions count as
            // copyable here.
            PersistentTemplateBaseImpl pt = 
                PersistentDesktopProvider
                    .getTemplateByExternalID( desktopProviderId, externalID );
            
            if (null != pt)
            {
                if (pt instanceof PersistentTemplate)
                {
                    return newTemplate( (PersistentTemplate) pt );
                }
                if (pt instanceof PersistentRevision)
                {
                    return new Revision( (PersistentRevision) pt );
                }
            }
        }
        return null;
    }
    
    /**
     * Accepts the type strings "desktop", "template" and "revision"; any other type returns null.
     * A null desktop passes the cast, but a desktop that is not a LocallyManagedDesktop throws
     * ClassCastException.
     */
    public static Copyable newCopyableById( String id, String type ) throws ServiceException
    {        
        if ("desktop".equals( type ))
            return (LocallyManagedDesktop) newDesktop(id);
        if ("template".equals( type ))
            return newTemplate( id );
        if ("revision".equals( type ))
            return newRevision( id );
        return null;
    }

    public static Startable newStartable( 
            String desktopProviderId, String externalID ) throws ServiceException
    {
        // Same desktop-then-template search as newCopyable, but any desktop found is returned
        // directly, without a LocallyManagedDesktop check.
        PersistentDesktop pd = 
            PersistentDesktopProvider
                .getDesktopByExternalID( desktopProviderId, externalID);
        if (null != pd)
        {
            return newDesktop(pd);
        }
        
        // might not be a template
        PersistentTemplateBaseImpl pt = 
            PersistentDesktopProvider
                .getTemplateByExternalID( desktopProviderId, externalID );

        if (null != pt)
        {
            if (pt instanceof PersistentTemplate)
            {
                return newTemplate( (PersistentTemplate) pt );
            }
            // On this path only sysprep masters become startable revisions, built by
            // Revision.newSysprepStartable. Other revision records fall through to null.
            if (pt instanceof PersistentSysprepMaster)
            {
                return Revision.newSysprepStartable( (PersistentSysprepMaster) pt);
            }        
        }
            
        return null;
    } 

    /**
     * Dispatches on the runtime type of the record, checking desktop first, then template, then
     * sysprep master. A desktop record flagged as template makes newDesktop throw.
     */
    public static Startable newStartable( PersistentLocallyManagedVM pvm ) throws ServiceException
    {
        if (pvm instanceof PersistentDesktop)
        {
            return newDesktop((PersistentDesktop) pvm );
        }
        if (pvm instanceof PersistentTemplate)
        {
            return newTemplate((PersistentTemplate) pvm );
        }
        if (pvm instanceof PersistentSysprepMaster)
        {
            return Revision.newSysprepStartable( (PersistentSysprepMaster) pvm);
        }
        return null;
    }
    
    /**
     * Only "desktop" and "template" are accepted. "revision" returns null here, unlike
     * newVirtualMachineById.
     */
    public static Startable newStartableById( String id, String type ) throws ServiceException
    {
        if ("desktop".equals( type ))
            return newDesktop( id );
        if ("template".equals( type ))
            return newTemplate( id );
        return null;
    }

    public static Cloneable newCloneable(String id) throws ServiceException
    {
        
        // Any record that is not a revision is cast to PersistentTemplate. A null record passes
        // the cast, and newTemplate then returns null. A record of another type throws
        // ClassCastException.
        PersistentTemplateBaseImpl pt = PersistentTemplateBaseImpl.getFromDB( id );
        if (pt instanceof PersistentRevision)
        {
            return new Revision( (PersistentRevision)pt );
        }
        return newTemplate( (PersistentTemplate)pt );
    }

    /**
     * Same revision-or-template dispatch as newCloneable(String), applied to a record the caller
     * already holds.
     */
    public static Cloneable newCloneable(PersistentTemplateBaseImpl pt) throws ServiceException
    {
        
        if (pt instanceof PersistentRevision)
        {
            return new Revision( (PersistentRevision)pt );
        }
        return newTemplate( (PersistentTemplate)pt );
    }

    public static VirtualMachine newVirtualMachine( 
            String desktopProviderId, String externalID ) throws ServiceException
    {   
        // Mirrors newStartable, except that the fallback accepts any PersistentRevision rather
        // than only sysprep masters.
        PersistentDesktop pd = 
            PersistentDesktopProvider
                .getDesktopByExternalID( desktopProviderId, externalID );
        if (null != pd)
        {
            return newDesktop(pd);
        }
        
        // might not be a template
        PersistentTemplateBaseImpl pt = 
            PersistentDesktopProvider
                .getTemplateByExternalID( desktopProviderId, externalID );
        
        if (null != pt)
        {
            if (pt instanceof PersistentTemplate)
            {
                return newTemplate( (PersistentTemplate) pt );
            }
            if (pt instanceof PersistentRevision)
            {
                return new Revision( (PersistentRevision) pt );
            }
        }
        
        return null;
    }  

    /**
     * Accepts "desktop", "template" and "revision"; any other type string returns null.
     */
    public static VirtualMachine newVirtualMachineById( String id, String type ) throws ServiceException
    {
        if ("desktop".equals( type ))
            return newDesktop( id );
        if ("template".equals( type ))
            return newTemplate( id );
        if ("revision".equals( type ))
            return newRevision( id );
        return null;
    }
    
    public static Collection<Pool> getAllPools(boolean ignoreLockedDownPools)
    {
        // LinkedList keeps the order in which PersistentPool.getAllPools returns the pools.
        Collection<Pool> pools = new LinkedList<Pool>();
        
        Collection<PersistentPool> pps = PersistentPool.getAllPools();
        for (PersistentPool pp : pps)
        {
            try
            {
                // The locked-down check comes before construction, so skipped pools never build a
                // Pool.
                if (ignoreLockedDownPools && pp.isLockedDown())
                    continue;
                Pool tmpPool = new Pool(pp);
                pools.add(tmpPool);
            }
            catch (IllegalArgumentException iae)
            {
                
            }
        }        
        
        return pools;
    }
    
    /**
     * Returns the provider's simple class name when it is one of the four known names, and null
     * for any other class, subclasses included. These strings are the ones getAllHosts expects. A
     * null dp throws NullPointerException.
     */
    public static String getDesktopProviderType( DesktopProvider dp )
    {
        if (dp.getClass().getSimpleName().equals( "VCDesktopProvider" ))
        {
            return "VCDesktopProvider";
        }
        if (dp.getClass().getSimpleName().equals( "VBDesktopProvider" ))
        {
            return "VBDesktopProvider";
        }
        if (dp.getClass().getSimpleName().equals( "HVDesktopProvider" ))
        {
            return "HVDesktopProvider";
        }
        if (dp.getClass().getSimpleName().equals( "TSDesktopProvider" ))
        {
            return "TSDesktopProvider";
        }
        return null;
    }
    
    /**
     * Only users and tokens are desktop clients here, so a group or filter record yields null.
     */
    public static DesktopClient newDesktopClient( String id ) throws ServiceException
    {
        PersistentDesktopClient pdc = PersistentDesktopClient.getFromDB(id);
        if (null == pdc) return null;
        if ( pdc.getClass().getSimpleName().equals( PERSISTENT_USER ) )
            return new User(pdc);
        if ( pdc.getClass().getSimpleName().equals( PERSISTENT_TOKEN ) )
            return new Token(pdc);
        return null;
    } 

    public static DesktopClient newDesktopClient( PersistentDesktopClient pdc ) 
            throws ServiceException
    {
        if (null == pdc) return null;
        if ( pdc.getClass().getSimpleName().equals( PERSISTENT_USER ) )
            return new User(pdc);
        if ( pdc.getClass().getSimpleName().equals( PERSISTENT_TOKEN ) )
            return new Token(pdc);
        return null;
    } 
    
    /**
     * Uses instanceof, so subclasses of the four client record types also match, unlike the
     * name-based overload below. Users and tokens are cast to PersistentDesktopClient for their
     * constructors.
     */
    public static PoolClient newPoolClient( String id ) throws ServiceException
    {
        PersistentPoolClient ppc = PersistentPoolClient.getFromDB(id);
        if (null == ppc) return null;
        if ( ppc instanceof PersistentUser )
            return new User((PersistentDesktopClient) ppc);
        if ( ppc instanceof PersistentToken )
            return new Token((PersistentDesktopClient) ppc);
        if ( ppc instanceof PersistentGroup )
            return new Group(ppc);
        if ( ppc instanceof PersistentFilter )
            return new Filter(ppc);
        return null;
    } 

    /**
     * Name-based dispatch: a subclass of PersistentUser with a different simple name returns null
     * here, even though the id overload would wrap it.
     */
    public static PoolClient newPoolClient( PersistentPoolClient ppc ) throws ServiceException
    {
        if (null == ppc) return null;
        if ( ppc.getClass().getSimpleName().equals( PERSISTENT_USER ) )
            return new User((PersistentDesktopClient) ppc);
        if ( ppc.getClass().getSimpleName().equals( PERSISTENT_TOKEN ) )
            return new Token((PersistentDesktopClient) ppc);
        if ( ppc.getClass().getSimpleName().equals( PERSISTENT_GROUP ) )
            return new Group(ppc);
        if ( ppc.getClass().getSimpleName().equals( PERSISTENT_FILTER ) )
            return new Filter(ppc);
        return null;
    } 

    /**
     * Maps the core client class to a type label. Filter is reported as "LocalGroup", while users
     * and groups get LDAP labels. Unknown classes and null give null.
     */
    public static String getPoolClientType( PoolClient pc )
    {
       if (pc instanceof User)
           return "LDAPUser";
       if (pc instanceof Group)
           return "LDAPGroup";
       if (pc instanceof Filter)
           return "LocalGroup";
       if (pc instanceof Token)
           return "Token";
       return null;
    }
    
    /**
     * Only records whose class is exactly named PersistentVCResourceFilter become a
     * VCResourceFilter.
     */
    public static ResourceFilter newResourceFilter( PersistentResourceFilter prf )
            throws ServiceException
    {
        if (null == prf) return null;
        if ( prf.getClass().getSimpleName().equals( PERSISTENT_VC_RESOURCE_FILTER ) )
            return new VCResourceFilter(prf);
        return null;
    } 
    
    /**
     * Wraps a host record by instanceof for VB, HV and TS hosts; any other host record returns
     * null.
     */
    public static Host newHost( PersistentHost ph )
    {
        if (null == ph) return null;
        if (ph instanceof PersistentVBHost)
            return new VBHost( (PersistentVBHost)ph );
        if (ph instanceof PersistentHVHost)
            return new HVHost( (PersistentHVHost)ph );
        if (ph instanceof PersistentTSHost)
            return new TSHost( (PersistentTSHost)ph );
        return null;
    }
    
    public static Host newHost( String hostID )throws ServiceException
    {
        // The record is loaded only to learn the host kind. The wrapper is then built from hostID
        // and does its own loading.
        PersistentHost ph = PersistentHost.getFromDB(hostID);
        if (null == ph) return null;
        if (ph instanceof PersistentVBHost)
            return new VBHost( hostID );
        if (ph instanceof PersistentHVHost)
            return new HVHost( hostID );
        if (ph instanceof PersistentTSHost)
            return new TSHost( hostID );
        return null;
    }

    
    /**
     * Expects the strings produced by getDesktopProviderType. "VCDesktopProvider" or any unknown
     * type gives an empty collection, and a null type throws NullPointerException.
     */
    public static Collection<Host> getAllHosts(String desktopProviderType)
    {
        Collection<Host> hosts = new LinkedList<Host>();
        if (desktopProviderType.equals("VBDesktopProvider"))
        {
            for (PersistentVBHost pvbh: PersistentVBHost.getAllVBHosts())
            {
                hosts.add(new VBHost(pvbh));
            }
        }
        else if (desktopProviderType.equals("HVDesktopProvider"))
        {
            for (PersistentHVHost pvbh: PersistentHVHost.getAllHVHosts())
            {
                hosts.add(new HVHost(pvbh));
            }
        }
        else if (desktopProviderType.equals("TSDesktopProvider"))
        {
            for (PersistentTSHost ptsh: PersistentTSHost.getAllTSHosts())
            {
                hosts.add(new TSHost(ptsh));
            }
        }
        return hosts;
    }
    
    public static Collection<DesktopProvider> getDesktopProvider(String resourceType,String id) throws ServiceException
    {
        
        // The pre-built empty list stays in place when resourceType is neither "resourceTypeHost"
        // nor "resourceTypeStorage", so the result is then empty.
        Collection<DesktopProvider> desktopProviders = new LinkedList<DesktopProvider>();
        Collection<PersistentDesktopProvider> pdps = new LinkedList<PersistentDesktopProvider>();
        
        if (resourceType.equals("resourceTypeHost"))
        {
            pdps = PersistentHost.getFromDB(id).getDesktopProviders();
        }
        else if (resourceType.equals("resourceTypeStorage"))
        {
            pdps = PersistentStorage.getFromDB(id).getDesktopProviders();
        }
        
        // These are separate ifs, not else-ifs, so each record is tested against all three kinds.
        // VC provider records are not wrapped here.
        for (PersistentDesktopProvider pdp :pdps)
        {
            if (pdp instanceof PersistentVBDesktopProvider)
            {
                desktopProviders.add(new VBDesktopProvider(pdp.getId()));
            }
            if (pdp instanceof PersistentHVDesktopProvider)
            {
                desktopProviders.add(new HVDesktopProvider(pdp.getId()));
            }
            if (pdp instanceof PersistentTSDesktopProvider)
            {
                desktopProviders.add(new TSDesktopProvider(pdp.getId()));
            }
        }
        return desktopProviders;
    }
    
    public static Storage newStorage( String id ) throws ServiceException
    {
      // Delegates directly, so the result and any failure come from StorageFactory.getStorage.
      return StorageFactory.getStorage(id);
    }
    
    
    //private methods

    private static PersistentDesktop getPersisentDesktop( String id )
        throws ServiceException
    {
        // Rejects a null or zero-length id before querying, so newDesktop(String) fails fast
        // instead of looking up an empty key.
        if (null == id || id.length() == 0) throw new IllegalArgumentException();
        return PersistentDesktop.getFromDB( id );
    }

    /**
     * Checks VC, then VB, then HV desktop records. Null or any other record type returns null, and
     * each wrapper receives the record itself.
     */
    private static Desktop getDesktop( PersistentDesktop pd ) throws ServiceException
    {
        DesktopBaseImpl db = null;
        if (pd instanceof PersistentVCDesktop)
        {
            db = new VCVirtualMachine((PersistentVCDesktop) pd);
        }
        else if (pd instanceof PersistentVBDesktop)
        {
            db = new VBDesktop((PersistentVBDesktop) pd);
        }
        else if (pd instanceof PersistentHVDesktop)
        {
            db = new HVDesktop((PersistentHVDesktop) pd);
        }
        return db;        
    }
}
