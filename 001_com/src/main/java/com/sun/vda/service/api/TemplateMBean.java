package com.sun.vda.service.api;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Template MBean
 *
 */
public interface TemplateMBean {
	
	/* type attribute */
	public static final String TYPE = "Template";
	
	/**
	 * Retrieve templates for specified pool id.
	 * Important pool type must support templates.
	 * ex. TreeMap<String, Object> provider = new TreeMap<String, Object>();
	 * provider.put("template", "pool-00");
	 * provider.put("templateRevision", "template test 1");
 
	 * @param poolId the id of the pool to manage - must support template.
	 * @param attributes: 
	 *              String "template" tells which of the template attributes will be returned. 
	 *		        		String "desktop" tells the basic desktop attributes will be returned. 
	 *			        	String "extended" tells the extended desktop attributes will be returned. 
	 * @return list of templates for specified provider id  
	 * @throws ServiceException
	 */
	LinkedList<Hashtable<String, Object>> getPoolTemplates(
			String        poolId,  
			LinkedList<String>   attributes) 
		throws ServiceException;
	
	/**
	 * Retrieve revisions list for specified template id
	 * 
	 * @param templateId template id.
	 * @param attributes: 
     *              String "template" tells which of the template attributes will be returned. 
	 *		        	String "desktop" tells the basic desktop attributes will be returned. 
	 *			        String "extended" tells the extended desktop attributes will be returned. 
	 *                      
	 * @return list of template revisions for specified template id
	 * @throws ServiceException
	 */
	LinkedList<Hashtable<String, Object>> getTemplateRevisions(
			String templateId, 
			LinkedList<String> attributes) 
		throws ServiceException;
		
	/**
	 * Get end user attributes for specified template/revision id.
	 *  
	 * @param templateId template or revision id.
	 * @param attributes template properties to be retrived.
	 * @return end user properties.
	 * @throws ServiceException
	 */
	Hashtable<String,Object> getInfo(
			String        templateId,
			LinkedList<String>   attributes)
		throws ServiceException;
	
	/**
	 * Create revision for specified template id.
	 * @param templateId
	 * @param revisionName
	 * @return id of created revision
	 * @throws ServiceException
	 */
	String createRevision(String templateId, String revisionName)
		throws ServiceException;
	
	/**
	 * Revert the specified template.
	 * @param templateId
	 * @return template id
	 * @throws ServiceException
	 */
	String revertTemplate(String templateId) throws ServiceException;
	
	/**
	 * Set end user attributes for specified template/revision id.
	 * 
	 * @param templateId template or revision id.
	 * @param attributes end user attributes to set.
	 * @throws ServiceException
	 */
	void setInfo(
			String templateId, 
			Hashtable<String,Object> attributes)
		throws ServiceException;
	
	/**
	 * Clone a provisioned desktop. 
	 * Desktop need to have more the <b>one</b> revision.
	 * Specified name need to be also unique at provider. 
	 * 
	 * @param desktopId desktop id.
	 * @param cloneName new desktop clone name description.
	 * @return clone desktopId
	 * @throws ServiceException
	 */
	String cloneDesktop(
			String desktopId, 
			String cloneName)
		throws ServiceException;
	
	/**
	 * Create a desktop from a template or revision.
	 * The desktop name must be unique across all clients. 
	 * Specified name need to be also unique at provider as well.
	 * 
	 * @param templateId id of template.
	 * @param revisionId id of revision.
	 * @param desktopName provisioned desktop name
	 * @return id of created desktop
	 * @throws ServiceException
	 */
	String copyTemplateOrRevisionToDesktop(
			String templateId,
			String revisionId,
			String desktopName)
		throws ServiceException;
	
	/**
	 * Clone a template or revision. 
	 * The template name must be unique.  
	 * Specified name need to be also unique at provider as well.
	 * 
	 * @param templateId template or revision id.
	 * @param destTemplateName destination template name.
	 * @return clone templateId
	 * @exception ServiceException
	 */
	String copyRevisionToTemplate(
			String        templateId,
			String        destTemplateName)
		throws ServiceException;
	
	/**
	 * Destroy a template or a revision.
	 * For an template this operation is will also destroy all
	 * revisions. If this requested revision is the last revision
	 * at an provider to be destroyed the template itself can't be 
	 * matched by any provider.
	 * 
	 * @param templateId template or revision id.
	 * @return the id of the template
	 * @throws ServiceException
	 */
	String destroyTemplateOrRevision(String templateId)
		throws ServiceException;
	
	/**
	 * Change the master revision for the specified template.
	 * 
	 * @param revisionName - revision id.
	 * @throws ServiceException
	 */
	void setMasterRevision(String revisionName)
		throws ServiceException;
	
	/**
	 * Start a sysprep session. To determine if the sysprep has run, 
	 * check the sysprepRunning property of the desktop identified by
	 * the provided desktop id(with an isolated sysprep session there
	 * is only one desktop id). Note that the sysprep is started by a request
	 * from the guest, so a guest process to call VBoxControl is needed.
	 * 
	 * @param desktopId - an isolated desktop id.
	 * @return the desktopId provided
	 * @throws ServiceException
	 */
	String startSysprepSession(String desktopId)
		throws ServiceException;
}
