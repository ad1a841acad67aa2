/*
 * Pool job that deletes a desktop, template or revision, chosen by the type string stored when the
 * job is made. The constructors store the id, type and name as job properties and lock on the id.
 * For a desktop in system_use, runJob first refuses with desktop_delete_cloning while a running
 * clone job in the pool is producing a clone of the same name. It then destroys the desktop record
 * and, for a VCVirtualMachine delegate, deletes that machine as well.
 */
package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.core.Template;
import com.sun.vda.service.core.VirtualMachine;
import com.sun.vda.service.persistence.PersistentJob;
import com.sun.vda.service.persistence.PersistentVM;
import com.sun.vda.service.vmware.VCVirtualMachine;

/**
 * Deletes a desktop, template or revision.
 */
public class DestroyDesktopJob extends PoolJob {

	private DestroyDesktopJob(String id, String desktopType, String name,
			Pool pool) throws ServiceException {
		super(PersistentJob.JobType.DESTROY_DESKTOP, "UI", pool);
		setProperty("id", id);
		setProperty("desktopType", desktopType);
		setProperty("name", name);
		setLock(PersistentJob.LockType.DESKTOP_UUID, id);
	}

	public DestroyDesktopJob(PersistentJob persistentJob)
			throws ServiceException {
		super(persistentJob);
	}

	public DestroyDesktopJob(Desktop desktop) throws ServiceException {
		this(desktop.getId(), "desktop", desktop.getName(), desktop.getPool());
	}

	public DestroyDesktopJob(com.sun.vda.service.core.Cloneable cloneable) throws ServiceException {
		// A Template is stored with type template, and every other Cloneable with type revision,
		// so isDesktop is false for both.
		this(cloneable.getId(), (cloneable instanceof Template) ? "template"
				: "revision", cloneable.getName(), cloneable.getPool());
	}

	@Override
	public void runJob() throws ServiceException {
		String cloneableId = getDesktopId();

		if (isDesktop()) {
			Desktop desktop = CoreFactory.newDesktop(cloneableId);

			if (isCloningInProgress(desktop)) {
				throw new ServiceException("desktop_delete_cloning");
			}

			destroyDesktop(desktop);
		} else {
			destroyCloneable(cloneableId);
		}
	}

	/**
	 * Check if clone job is running for given desktop
	 * 
	 * @param desktop
	 * @return true if clone job is running otherwise false.
	 */
	private boolean isCloningInProgress(Desktop desktop)
			throws ServiceException {

		// check job only if system_use
		if (!desktop.getState().equals(PersistentVM.State.system_use)) {
			return false;
		}

		// Only RUNNING CLONE jobs of this job's pool are checked. Each one is cast to CloneJob and
		// matched against the desktop name by its clone name.
		for (Job job : JobMgr.getInstance().getJobs(PersistentJob.JobType.CLONE,
				getPool().getId(), PersistentJob.JobStatus.RUNNING)) {
			CloneJob cloneJob = (CloneJob) job;
			if (desktop.getName().equals(cloneJob.getCloneName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The desktop record is destroyed before its delegate is fetched. If retryDestroy throws, the
	 * VM delete is never reached.
	 */
	private void destroyDesktop(Desktop desktop) throws ServiceException {
		desktop.retryDestroy("Could not destroy desktop [id="
				+ desktop.getId() + "].");

		// destroy vm
		VirtualMachine vm = desktop.getDelegate();
		if (vm instanceof VCVirtualMachine) {
			((VCVirtualMachine) vm).delete();
		}
	}

	private void destroyCloneable(String cloneableId) throws ServiceException {
		com.sun.vda.service.core.Cloneable cloneable = CoreFactory.newCloneable(cloneableId);
		cloneable.retryDestroy("Could not destroy template or revision id["
				+ cloneableId + "]");
	}

	@Override
	public void cleanup() throws ServiceException {
	}

	@Override
	public boolean supportsCancel() {
		return false;
	}

	/**
	 * This is true only for the exact string desktop, so a missing type counts as not a desktop.
	 */
	public boolean isDesktop() {
		return "desktop".equals(getDesktopType());
	}

	private String getDesktopType() {
		return (String) getProperty("desktopType");
	}

	public String getDesktopId() {
		return (String) getProperty("id");
	}
}
