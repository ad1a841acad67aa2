package com.sun.vda.service.adapter;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.api.TemplateMBean;
import com.sun.vda.service.core.Copyable;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.LocallyManagedDesktop;
import com.sun.vda.service.core.LocallyManagedTemplate;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.core.Revision;
import com.sun.vda.service.core.Startable.PowerState;
import com.sun.vda.service.core.Template;
import com.sun.vda.service.core.jobs.CloneJob;
import com.sun.vda.service.core.jobs.CopyDesktopJob;
import com.sun.vda.service.core.jobs.CreateRevisionJob;
import com.sun.vda.service.core.jobs.DestroyDesktopJob;
import com.sun.vda.service.core.jobs.Job;
import com.sun.vda.service.core.jobs.JobMgr;
import com.sun.vda.service.core.jobs.RevertTemplateJob;
import com.sun.vda.service.core.jobs.SysprepJob;
import com.sun.vda.service.persistence.PersistenceException;
import com.sun.vda.service.persistence.PersistenceOLException;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Logger;

/**
 * This implementation of TemplateMBean provides the operations of templates
 * and revisions.
 */
public class TemplateAdapter implements TemplateMBean {
	
	/**
	 * Logger name follows the runtime class, so a subclass logs under its own name.
	 */
	Logger mLogger = Logger.getLogger(this.getClass().getName());
	
	/**
	 * This operation returns a collection of templates in the specified
	 * pool.
	 * 
	 * @param poolId
	 *                the ID of the pool
	 * @param propertyNames
	 *                the list of desktop properties to be returned by this
	 *                operation includes id, name, description, poolId, poolName,
	 *                desktopProviderId, externalId, desktopType (always
	 *                "template"), desktopState, templateRevisionMasterId,
	 *                templateRevisionMasterName, desktopPowerState,
	 *                templateSyspreppable and clonedDesktops.
	 * @return a collection, each entry representing a template containing the
	 *         properties as requested
	 */
	public LinkedList<Hashtable<String, Object>> getPoolTemplates(
			String poolId, LinkedList<String> propertyNames) throws ServiceException {
		// Power states are read for every template in the pool, including ones later skipped as
		// not viewable.
		Pool pool = new Pool(poolId);
		Collection templates = pool.getTemplates();

		// Check if we need to retrieve power-state information
		Map poolPowerStates = null;
		// Power states are fetched once for the whole pool instead of one provider call per
		// template.
		if (propertyNames.contains("desktopPowerState")) {
			poolPowerStates = (Map) getPowerStates(pool, templates);
		}

		// Do not query power-status for individual templates
		if (poolPowerStates != null) {
			// This removes the entry from the caller's list. When the bulk lookup returned null,
			// the entry stays, so getTemplateProperties falls back to asking each template for its
			// own power state.
			propertyNames.remove("desktopPowerState");
		}

		LinkedList viewableTemplates = new LinkedList();

		Collection<Template> filteredTemplates = templates;

		Iterator i = filteredTemplates.iterator();
		while (i.hasNext()) {
			Template template = (Template) i.next();
			
			// Templates without revisions or without a master revision are left out of the result
			// entirely. Because of this filter, getTemplateProperties can safely read the master
			// revision for the templates returned here.
			if (!isViewableTemplate((LocallyManagedTemplate) template))
				continue;
			
			Hashtable templateProperties = TemplateAdapter.getTemplateProperties((LocallyManagedTemplate) template,
					propertyNames);
			// This runs after the properties are built. When the bulk map holds an entry for the
			// template's external ID, its value is written under desktopPowerState; a template
			// missing from the map gets no desktopPowerState key at all.
			setPowerState(template, poolPowerStates, templateProperties);
			viewableTemplates.add(templateProperties);
		}
		return viewableTemplates;
	}
	
	/**
	 * A template is viewable only if it has at least one revision and a master revision.
	 */
	private boolean isViewableTemplate(LocallyManagedTemplate template) throws ServiceException {
		// All templates must have at least one revision
		if (template.getRevisions().size() == 0)
			return false;
		
		// There needs to be a master-revision
		if (template.getMasterRevision() == null)
			return false;
		
		return true;
	}

	/**
	 * Get the power states of the given templates from the pool's desktop
	 * provider.
	 * 
	 * @param pool
	 *            the pool whose desktop provider is queried
	 * @param filteredTemplates
	 *            the templates
	 * @return power states keyed by external ID, or null if they could not be
	 *         retrieved
	 */
	private Map<String, PowerState> getPowerStates(Pool pool, Collection<Template> filteredTemplates) throws ServiceException{
		// PersistenceOLException is handled first and reported as error_ole; other persistence
		// failures become error_internal. Any other failure is only logged, and null is returned
		// so the caller can query power states per template.
		try {
			Map<String, PowerState> poolPowerStates = pool
					.getDesktopProvider().getPowerStates(filteredTemplates);
			return poolPowerStates;
		} catch (PersistenceOLException e) {
			throw new ServiceException("error_ole");
		} catch (PersistenceException e) {
			throw new ServiceException("error_internal");
		} catch (Exception e) {
			mLogger.severe("Could not retrieve power state for desktops.");
			mLogger.throwing(this.getClass().getName(), "getDesktops", e);
			return null;
		}
	}

	/**
	 * Set the power state
	 * 
	 * @param desktop
	 * @param poolPowerStates
	 * @param desktopProperties
	 */
	private void setPowerState(Template desktop,
			Map<String, PowerState> poolPowerStates,
			Hashtable<String, Object> desktopProperties) {
		PowerState pState;
		// A null map adds nothing here; any per-template power state was already written by
		// getTemplateProperties.
		if (poolPowerStates != null) {
			pState = (PowerState) poolPowerStates.get(desktop.getExternalId());
			if (pState != null)
				desktopProperties.put("desktopPowerState", pState
						.getHumanReadableState());
		}
	}

	/**
	 * This operation returns a collection of revisions of the specified
	 * template.
	 * 
	 * @param templateId
	 *                the ID of the template which the query is issued.
	 * @param propertyNames
	 *                the list of revision properties to be returned by this
	 *                operation includes id, name, description, desktopType,
	 *                poolId, revisionCreationTimestamp, cloningPools,
	 *                clonedDesktops, templateId, templateName,
	 *                templateSyspreppable, revisionIsMaster, revisionIsLast,
	 *                revisionHasSysprepSnapshot and revisionIsSysprepEnabled.
	 * @return a collection, each entry representing a revision containing the
	 *         properties as requested
	 */
	public LinkedList<Hashtable<String, Object>> getTemplateRevisions(
			String templateId,
			LinkedList<String> propertyNames) throws ServiceException {

        LocallyManagedTemplate template = (LocallyManagedTemplate) CoreFactory
                .newTemplate(templateId);
        // A null template is reported as error_template_not_found rather than returning an empty
        // list.
        if (template == null) {
            throw new ServiceException("error_template_not_found",
                    new Object[] { templateId });
        }
		Collection revisions = template.getRevisions();
		Iterator i = revisions.iterator();
		LinkedList revisionList = new LinkedList();
		while (i.hasNext()) {
			Revision revision = (Revision) i.next();
			// Every revision is described with the same property list the caller passed in.
			Hashtable revisionProperties = TemplateAdapter.getRevisionProperties(revision, propertyNames);
			revisionList.add(revisionProperties);
		}
		return revisionList;
	}

		
	/**
	 * This operation returns the properties of a template or a revision.
	 * 
	 * @param id
	 *                the ID of the template or revision to be queried.
	 * @param propertyNames
	 *                the list of desktop properties to be returned by this
	 *                operation includes id, name, description, poolId, poolName,
	 *                desktopProviderId, externalId, desktopType, desktopState,
	 *                desktopPowerState, templateRevisionMasterId,
	 *                templateRevisionMasterName and templateSyspreppable.
	 * @return a hashtable containing the properties as requested, or null if
	 *         no template or revision was found.
	 */
	public Hashtable<String, Object> getInfo(String id,	LinkedList<String> propertyNames) throws ServiceException {
		Hashtable<String, Object> properties = new Hashtable<String, Object>();

		com.sun.vda.service.core.Cloneable desktop = null;

        try {
        	desktop = CoreFactory.newCloneable(id);
        } catch(PersistenceOLException e){
        	throw new ServiceException("error_ole");
        } catch (PersistenceException e) {
        	throw new ServiceException("error_internal");
        }
		// Unlike setInfo, an unknown ID yields null here rather than an exception.
		if (desktop == null)
			return null;

		// Anything that is not a Template is treated as a Revision.
		if (desktop instanceof Template) {
			properties = TemplateAdapter.getTemplateProperties((LocallyManagedTemplate) desktop, propertyNames);
		} else {
			properties = TemplateAdapter.getRevisionProperties((Revision) desktop, propertyNames);
		}
		return properties;
	}

	/**
	 * The following is a static method used to return the properties requested
	 * by a client.
	 * 
	 * @param template
	 *                the template to be queried.
	 * @param propertyNames
	 *                the names of the properties to be returned.
	 * @return Hashtable containing the name-value pairs of the properties
	 *         requested.
	 */
	public static Hashtable<String, Object> getTemplateProperties(LocallyManagedTemplate template,
			LinkedList<String> propertyNames) throws ServiceException {
		// Only requested names produce keys; unknown names are ignored and duplicates overwrite
		// the same key.
		Hashtable templateProperties = new Hashtable();
		Iterator i = propertyNames.iterator();
		while (i.hasNext()) {
			String property = (String) i.next();
			if (property.equals("id")) {
				templateProperties.put(property, template.getId());
			} else if (property.equals("name")) {
				templateProperties.put(property, template.getName());
			} else if (property.equals("description")) {
				templateProperties.put(property, template.getDescription());
			} else if (property.equals("poolId")) {
				templateProperties.put(property, template.getPool().getId());
			} else if (property.equals("poolName")) {
				templateProperties.put(property, template.getPool().getName());
			} else if (property.equals("desktopProviderId")) {
				templateProperties.put(property, 
						template.getDesktopProvider().getId());
			} else if (property.equals("externalId")) {
				// Hashtable rejects null values, so a missing external ID is stored as an empty
				// string.
				templateProperties.put(property, getValue(template.getExternalId()));
			} else if (property.equals("desktopState")) {
				templateProperties.put(property, template.getState().getHumanReadableState());
			} else if (property.equals("desktopType")) {
				templateProperties.put(property, "template");
			} else if (property.equals("desktopPowerState")) {
				templateProperties.put(property, 
						(template.getPowerState()).getHumanReadableState());
			} else if (property.equals("mountedISO")){
				if(template instanceof LocallyManagedTemplate){	
					LocallyManagedTemplate ds = (LocallyManagedTemplate)template;
					String mountedISO = ds.getDelegate().getMountedISO();
					// No key is written when no ISO is mounted, because Hashtable cannot hold a
					// null value.
					if(mountedISO != null){
						templateProperties.put("mountedISO", mountedISO);
					}
				}	
            } else if (property.equals("templateSyspreppable")) {
       			templateProperties.put(property, template.isSysprepable());
            } else if (property.equals("templateRevisionMasterId")) {
				// No key is written when the template has no master revision; templates from
				// getPoolTemplates are guaranteed one by isViewableTemplate.
				if (template.getMasterRevision() != null)
					templateProperties.put(property, 
							template.getMasterRevision().getId());
            } else if (property.equals("templateRevisionMasterName")) {
				if (template.getMasterRevision() != null)
					templateProperties.put(property, 
							template.getMasterRevision().getName());
            } else if (property.equals("cloningPools")) {
				templateProperties.put(property, getPoolsUsingTemplate(template));
            } else if (property.equals("clonedDesktops")) {
            	templateProperties.put(property, getDesktopsClonedFromTemplate(template));
            } else if (property.equals("templateRevisions")) {
                // Each revision is built from the full property list. Names such as id or name
                // therefore appear both on the template and on each revision, and
                // getRevisionProperties ignores templateRevisions, so the nesting is only one
                // level deep.
                Collection revisions = template.getRevisions();
                LinkedList revisionList = new LinkedList();
                Iterator it = revisions.iterator();
                while (it.hasNext()) {
                    Revision revision = (Revision) it.next();
                    Hashtable<String, Object> revisionProperties;
                    revisionProperties = TemplateAdapter.getRevisionProperties(revision, propertyNames);
                    revisionList.add(revisionProperties);
                }
                templateProperties.put(property, revisionList);
            }
		}
		return templateProperties;
	}

	/**
	 * The following is a static method used to return the properties requested
	 * by a client.
	 * 
	 * @param revision
	 *                the Revision to be queried.
	 * @param propertyNames
	 *                the names of the properties to be returned.
	 * @return Hashtable containing the name-value pairs of the properties
	 *         requested.
	 */
	public static Hashtable<String, Object> getRevisionProperties(Revision revision,
			LinkedList<String> propertyNames) throws ServiceException {
		// The same rules apply as for templates: only recognised requested names become keys.
		Hashtable revisionProperties = new Hashtable();
		Iterator i = propertyNames.iterator();
		while (i.hasNext()) {
			String property = (String) i.next();
			if (property.equals("id")) {
				revisionProperties.put(property, revision.getId());
			} else if (property.equals("name")) {
				revisionProperties.put(property, revision.getName());
			} else if (property.equals("description")) {
				revisionProperties.put(property, revision.getDescription());
			} else if (property.equals("desktopType")) {
				revisionProperties.put(property, "revision");
			} else if (property.equals("poolId")) {
				Pool pool = revision.getPool();
				revisionProperties.put(property, pool.getId());
			} else if (property.equals("revisionCreationTimestamp")){
				revisionProperties.put(property, revision.getCreationDate().getTime());
			} else if (property.equals("cloningPools")) {
				revisionProperties.put(property, getPoolsUsingTemplate(revision));
			} else if (property.equals("clonedDesktops")) {
				revisionProperties.put(property, getDesktopsClonedFromTemplate(revision));
			} else if (property.equals("templateId")) {
				revisionProperties.put(property, revision.getTemplate().getId());
			} else if (property.equals("templateName")) {
				revisionProperties.put(property, revision.getTemplate().getName());
			} else if (property.equals("templateSyspreppable")) {
				revisionProperties.put(property, revision.getTemplate().isSysprepable());
			} else if (property.equals("revisionIsMaster")) {
				revisionProperties.put(property, new Boolean(
						revision.isMasterRevision()));
			} else if (property.equals("revisionIsLast")) {
				revisionProperties.put(property, new Boolean(
						revision.isLastRevision()));
			} else if (property.equals("revisionHasSysprepSnapshot")) {
				revisionProperties.put(property, new Boolean(
						revision.hasSysprepCloningMaster()));
			} else if (property.equals("revisionIsSysprepEnabled")) {
				revisionProperties.put(property, new Boolean(
						revision.isSysprepCloningEnabled()));
			} 

		}
		return revisionProperties;
	}

	/**
	 * This static method returns a collection containing the details of the
	 * Pools which are configured to clone desktops from the specified cloneable
	 * object. Each entry in the collection will be a hashtable with the name
	 * and ID of the pool.
	 */
	protected static LinkedList<Hashtable<String, Object>> getPoolsUsingTemplate(com.sun.vda.service.core.Cloneable cloneable) throws ServiceException{
		// Each entry carries exactly two keys, poolName and poolId.
		LinkedList list = new LinkedList();
		Collection pools = Pool.getPoolsWithCloneTemplate(cloneable);
		Iterator i = pools.iterator();
		while (i.hasNext()) {
			Pool pool = (Pool) i.next();
			Hashtable<String, Object> newEntry = new Hashtable<String, Object>();
			newEntry.put("poolName", pool.getName());
			newEntry.put("poolId", pool.getId());
			list.add(newEntry);
		}
		return list;
	}

	/**
	 * This static method returns a collection of desktops that
	 * have been cloned from the specified cloneable object.
	 */
	protected static Collection<Hashtable<String, String>> getDesktopsClonedFromTemplate(com.sun.vda.service.core.Cloneable cloneable) throws ServiceException {
		return LocallyManagedDesktop.getDesktopsClonedFromTemplate(cloneable);
	}

	/**
	 * This operation creates a template revision. This operation may only be
	 * performed if the template is powered off.
	 * 
	 * @param templateId
	 *                the ID of the template to be queried.
	 * @param description
	 *                the description of the new revision
	 * @return a String representing the ID of the create revision job.
	 */
	public String createRevision(String templateId, String description) throws ServiceException {
		try {
			Template template = CoreFactory.newTemplate(templateId);
			if ( !(template instanceof LocallyManagedTemplate) ) {
				throw new ServiceException(
					"error_unsupported");			
			}
	
			if (template == null) 
	        	throw new ServiceException("error_template_not_found", new Object[] {templateId});
	        
			// Only a template reported as poweredOff may get a new revision; every other state is
			// rejected.
			if (template.getPowerState() != PowerState.poweredOff)
				throw new ServiceException("error_create_revision_desktop_not_poweredoff");
			
			// Revision creation runs as a job, and the caller tracks it by the returned job ID.
			// The result of submitJob is not checked here.
			Job job = new CreateRevisionJob(template, description);
			JobMgr.getInstance().submitJob(job);
			
			return job.getId();
		} catch (PersistenceOLException e) {
			throw new ServiceException("error_ole");
		} catch (PersistenceException e) {
			throw new ServiceException("error_internal", e);
		}
	}

	/**
	 * This operation reverts a template.
	 * 
	 * @param templateId
	 *                the ID of the template to be reverted.
	 * @return a String representing the ID of the revert template job.
	 */
	public String revertTemplate(String templateId) throws ServiceException {

        LocallyManagedTemplate template = (LocallyManagedTemplate) CoreFactory
                .newTemplate(templateId);

        if (template == null) {
            throw new ServiceException("error_template_not_found",
                    new Object[] { templateId });
        }
		Job job = new RevertTemplateJob(template);
		JobMgr.getInstance().submitJob(job);
		return job.getId();
	}

	/**
	 * This operation sets the properties for the given template.
	 * 
	 * @param id
	 *                the ID of the template or revision to be updated.
	 * @param properties
	 *                a hashtable whose keys are the names of the desktop
	 *                properties to be updated, and whose values are the values
	 *                for the desktop properties.
	 */
	public void setInfo(String id, Hashtable<String, Object> properties) throws ServiceException {
		try {
			com.sun.vda.service.core.Cloneable desktop = CoreFactory.newCloneable(id);

			if (desktop == null)
	        	throw new ServiceException("error_template_or_revision_not_found", new Object[] {id});
			
			// Only the name key is applied; all other keys are ignored.
			Iterator i = properties.keySet().iterator();
			while (i.hasNext()) {
				String key = (String) i.next();
				if (key.equals("name"))
					desktop.setName((String) properties.get(key));
			}
			// The change is persisted in a single commit, which runs even when properties held no
			// name.
			desktop.commit();
		} catch (PersistenceOLException e) {
			throw new ServiceException("error_ole");
		} catch (PersistenceException e) {
			throw new ServiceException("error_desktop_setinfo", e);
		}
	}

	/**
	 * This operation clones a desktop from a template or revision.
	 * 
	 * @param poolId
	 *                the ID of the pool in which the desktop will be provisioned
	 * @param templateOrRevisionId
	 *                the ID of the template or revision from which the desktop
	 *                will be cloned
	 * @return a String representing the ID of the clone job.
	 */
	public String cloneDesktop(String poolId, String templateOrRevisionId) throws ServiceException {
		Pool pool = new Pool(poolId);
		com.sun.vda.service.core.Cloneable cloneable = CoreFactory.newCloneable(templateOrRevisionId);
        if (cloneable == null)
        	throw new ServiceException("error_template_or_revision_not_found", new Object[] {templateOrRevisionId});

		// The clone name is taken from the pool before the job is submitted.
		Job job = new CloneJob(pool, pool.getNextCloneName(), cloneable);
		// A refused submission is reported as an error, so a job ID is returned only for an
		// accepted job.
		if (JobMgr.getInstance().submitJob(job) == false)
			throw new ServiceException("error_revision_cannot_clone");
		
		return job.getId();
	}

	/** This operation copies an existing template or revision to a desktop
	 * @param templateId: the Id of the existing template
	 * @param revisionId: the Id of the existing revision
	 * @param desktopName: the new name of the desktop
	 * @return a String representing the ID of the copy job.
	 */
	public String copyTemplateOrRevisionToDesktop(String templateId, String revisionId,
		String desktopName) throws ServiceException {

		Copyable copyable = CoreFactory.newCopyableById(templateId, revisionId);
		// The error names only templateId, even when the lookup also used revisionId.
		if (copyable == null)
        	throw new ServiceException("error_template_not_found", new Object[] {templateId});
        
		// The copy is created in the same pool as its source.
		Job job = new CopyDesktopJob(copyable.getPool(), copyable, desktopName, CopyDesktopJob.TargetType.DESKTOP);
		JobMgr.getInstance().submitJob(job);
		
		return job.getId();
	}

	/** This operation copies an existing revision to a template
	 * @param revisionId: the Id of the existing revision
	 * @param templateName: the new name of the template
	 * @return a String representing the ID of the copy job.
	 */
	public String copyRevisionToTemplate(String revisionId, String templateName)
		throws ServiceException {

		Revision revision = (Revision) CoreFactory.newCopyableById(revisionId,
				"revision");
		if (revision == null) 
        	throw new ServiceException("error_revision_not_found", new Object[] { revisionId });
            
	
		// The new template is placed in the source revision's pool.
		Job job = new CopyDesktopJob(revision.getPool(), revision, templateName, CopyDesktopJob.TargetType.TEMPLATE);
		JobMgr.getInstance().submitJob(job);
		
		return job.getId();
	}

	/** This operation deletes an existing template or revision.
	 * @param id: the Id of the existing template or revision
	 * @return a String representing the ID of the delete job.
	 */
	public String destroyTemplateOrRevision(String id) throws ServiceException{
		try {
			com.sun.vda.service.core.Cloneable desktop = CoreFactory.newCloneable(id);
	        
	        // verify template
	        if (desktop == null)
	        	throw new ServiceException("error_template_revision_id_invalid", new Object[]{id});
	        
			// Revisions are checked in this order, and the first failed rule decides the error.
			// The revision must be the last one, must have a parent, must not be the master, must
			// have no cloned desktops and must not be assigned to any pool.
			if (desktop instanceof Revision) {
				Revision revision = (Revision) desktop;
				
				if(!revision.isLastRevision())
					throw new ServiceException("error_last_revision_destroy");
				
				if(revision.getParentRevision() == null)
					throw new ServiceException("error_inital_revision_destroy");
				
				if(revision.isMasterRevision())
					throw new ServiceException("error_master_revision_destroy");
				
				if(((Collection)revision.getClonedDesktops()).size() > 0)
					throw new ServiceException("error_used_revision_destroy");
				
				if(((Collection) revision.getPoolsAssignedToRevision()).size() > 0)
					throw new ServiceException("error_assigned_revision_destroy", new Object[] {revision.getName()});
							
			} else {
				Template template = (Template) desktop;
				
	        	// Pool assignment of the template itself is checked before any revision.
	        	if (template.getPoolsAssignedToTemplate().size() > 0)
	        		throw new ServiceException("error_pool_template_in_use");
	        	
	        	// Every revision must be free of cloned desktops and pool assignments; the first
	        	// offending revision is named in the error.
	        	Iterator i = ((LocallyManagedTemplate)template).getRevisions().iterator();
				while(i.hasNext()) {
					Revision revision = (Revision)i.next();
					if(revision.getClonedDesktops().size() > 0)
						throw new ServiceException("error_template_delete_revision_in_use", new Object[] {revision.getName()});
					
					if(revision.getPoolsAssignedToRevision().size() > 0)
						throw new ServiceException("error_template_delete_revision_assigned_to_pool", new Object[] {revision.getName()});
				}
				
	        }
	        
	        // The job is created only after every check passed; deletion itself happens
	        // asynchronously.
	        Job job = new DestroyDesktopJob(desktop);
	        JobMgr.getInstance().submitJob(job);
	        
	        return job.getId();
		} catch (PersistenceOLException e) {
			throw new ServiceException("error_ole");
		} catch (PersistenceException e) {
			throw new ServiceException("error_internal", e);
		}
	}

	/** This operation sets the master revision for a template
	 *    
	 * @param revisionId: the Id of the existing revision
	 */
	public void setMasterRevision(String revisionId) throws ServiceException {
		try {
			Revision revision = CoreFactory.newRevision(revisionId);
			
			if (revision == null)
	        	throw new ServiceException("error_revision_not_found", new Object[] {revisionId});
	        
			// The master revision is set on the revision's own template and persisted with commit.
			LocallyManagedTemplate template = revision.getTemplate();
			template.setMasterRevision(revision);
			template.commit();
		} catch (PersistenceOLException e) {
			throw new ServiceException("error_ole");
		} catch (PersistenceException e) {
			throw new ServiceException("error_internal", e);
		}
	}
	
	/**
	 * This operation starts a sysprep session for the given revision.
	 * 
	 * @param revisionId
	 *                the ID of the revision.
	 * @return a String representing the ID of the sysprep session job.
	 */
	public String startSysprepSession(String revisionId) throws ServiceException {
		try {
			Revision revision = CoreFactory.newRevision(revisionId);
			
			if (revision == null)
				throw new ServiceException("error_revision_not_found", new Object[] {revisionId});
			
			// The sysprep session runs as a job and is tracked by the returned ID.
			Job job = new SysprepJob(revision);
			JobMgr.getInstance().submitJob(job);
			
			return job.getId();
		} catch (PersistenceOLException e) {
			throw new ServiceException("error_ole");
		} catch (PersistenceException e) {
			throw new ServiceException("error_internal", e);
		}	
	}

	/**
	 * Return the value. When the value is null, return an empty string.
	 * 
	 * @param value
	 * @return value string
	 */
	private static String getValue(String value) {
		// Used because Hashtable values must not be null.
		return (value != null) ? value : "";
	}
}
