/*
 * Reverts one template to its latest revision as a pool job. The Template constructor stores the
 * template's id and name as properties, and runJob reloads the template by that id and calls
 * revertToLatestRevision on it as a LocallyManagedTemplate. The job cannot be cancelled, and
 * cleanup does nothing.
 */
package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.LocallyManagedTemplate;
import com.sun.vda.service.core.Template;
import com.sun.vda.service.persistence.PersistentJob;

public class RevertTemplateJob extends PoolJob {
    public RevertTemplateJob(PersistentJob iPersistenceObject)
        throws ServiceException {
        super(iPersistenceObject);
    }

    public RevertTemplateJob(Template iTemplate) throws ServiceException {
        super(PersistentJob.JobType.REVERT_TEMPLATE, "UI", iTemplate.getPool());

        setProperty("id", iTemplate.getId());
        setProperty("name", iTemplate.getName());
    }

    @Override
    public void cleanup() throws ServiceException {
    }

    @Override
    public boolean supportsCancel() {
        return false;
    }

    @Override
    public void runJob() throws ServiceException {
        // The id comes from the stored property, so a job rebuilt from its persistent object finds
        // the same template; any exception from the revert propagates out of runJob.
        LocallyManagedTemplate t = (LocallyManagedTemplate)
                CoreFactory.newTemplate(getTemplateId());
        t.revertToLatestRevision();
    }

    public String getTemplateId() {
        return (String) getProperty("id");
    }
}
