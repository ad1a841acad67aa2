/*
 * Pool job that creates a named revision of a template. The constructor stores the template id,
 * name and revision name as job properties and locks on the template id. runJob later rebuilds the
 * template from the stored id and asks it to create the revision.
 */
package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.LocallyManagedTemplate;
import com.sun.vda.service.core.Template;
import com.sun.vda.service.persistence.PersistentJob;

public class CreateRevisionJob extends PoolJob {

	public static final String REVISION_NAME = "revisionName";

	public CreateRevisionJob(Template template, String revisionName) throws ServiceException {
		super(PersistentJob.JobType.CREATE_REVISION, "UI", template.getPool());
		setProperty("id", template.getId());
		setProperty("name", template.getName());
		setProperty(REVISION_NAME, revisionName);
		setLock(PersistentJob.LockType.TEMPLATE_OR_REVISION_ID, template.getId());
	}

	public CreateRevisionJob(PersistentJob job) throws ServiceException {
		super(job);
	}

	@Override
	public void cleanup() throws ServiceException {
		// Do nothing
	}

	@Override
	public boolean supportsCancel() {
		return false;
	}

	@Override
	public void runJob() throws ServiceException {
		// The cast requires the template to be a LocallyManagedTemplate; any other kind throws
		// ClassCastException out of runJob.
		LocallyManagedTemplate template = (LocallyManagedTemplate) CoreFactory.newTemplate(getTemplateId());
		template.createRevision((String) getProperty(REVISION_NAME));
	}

	public String getTemplateId() {
		return (String) getProperty("id");
	}
}
