/*
 * Queues the conversion of one desktop into a template as a job on that desktop's pool. The
 * desktop id and name are saved as job properties at creation. runJob reloads the desktop by the
 * saved id, so a job restored from a PersistentJob needs only those properties. Cleanup does
 * nothing, and the job cannot be cancelled.
 */
package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.persistence.PersistentJob;

public class ConvertToTemplateJob extends PoolJob {

    public ConvertToTemplateJob(Desktop vm) throws ServiceException {
        super(PersistentJob.JobType.CONVERT_TO_TEMPLATE, "UI",
            vm.getPool());

        setProperty("id", vm.getId());
        setProperty("name", vm.getName());
    }

    public ConvertToTemplateJob(PersistentJob persistentJob)
        throws ServiceException
    {
        super(persistentJob);
    }

    public void runJob() throws ServiceException {
        CoreFactory.newDesktop(getDesktopId()).convertToTemplate(true);
    }

    public String getDesktopId() {
        return (String)getProperty("id");
    }

    public void cleanup() throws ServiceException {
        // Explicitly NO-OP.
    }

    public boolean supportsCancel() {
        return false;
    }
}
