package com.sun.vda.service.vmware;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.jobs.JobMgr;
import com.vmware.vim.LocalizedMethodFault;
import com.vmware.vim.ManagedObjectReference;
import com.vmware.vim.NotSupported;
import com.vmware.vim.RequestCanceled;
import com.vmware.vim.TaskInfoState;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A simple task monitor for VirtualCenter. Blocks until a submitted 
 * task completed.
 * 
 */
class TaskMonitor {
	
	private static final String TASK_STATE = "info.state";
	private static final String TASK_ERROR = "info.error";
	
	private static final String[] PROPERTIES = new String[] { TASK_STATE, TASK_ERROR };
	private static Logger mLogger = Logger.getLogger(TaskMonitor.class.getName());
	
	/**
	 * Waits until the given task completes.
	 * 
	 * @param task the task reference
	 * @return true if the task succeeded, otherwise false
	 * @throws ServiceException for VirtualCenter related errors
	 * @throws RequestCanceled if the task was canceled
	 */
	public static boolean waitForTask(VCDesktopProvider provider, ManagedObjectReference task)
		throws ServiceException, RequestCanceled {
		return waitForTask(provider, task, false);
	}
	
	/**
	 * Waits until the given task completes.
	 * 
	 * @param task the task reference
	 * @param cancelable true if the task can be canceled, otherwise false
	 * @return true if the task succeeded, otherwise false
	 * @throws ServiceException for VirtualCenter related errors
	 * @throws RequestCanceled if the task was canceled
	 */
	public static boolean waitForTask(VCDesktopProvider provider, ManagedObjectReference task, boolean cancelable)
		throws ServiceException, RequestCanceled {
		// No task to watch counts as success.
		if (task == null)
			return true;
		
		PropertyMonitor monitor = null;
		ManagedObjectReference propertyFilter = null;
		CancelMonitor cancelMonitor = null;
		try {
			monitor = new PropertyMonitor(provider);
			propertyFilter = monitor.createFilter(task, PROPERTIES);
			
			// The cancel thread starts only after the filter exists, so a failed createFilter
			// leaves no thread behind.
			if (cancelable) {
				cancelMonitor = new CancelMonitor(provider, Thread.currentThread(), task);
				cancelMonitor.start();
			}
			while (true) {
				Map<String, Object> properties = monitor.waitForUpdates(propertyFilter, task);
				if (properties == null)
					return false;
				TaskInfoState state = (TaskInfoState)properties.get(TASK_STATE);
				LocalizedMethodFault error = (LocalizedMethodFault)properties.get(TASK_ERROR);
				// A reported error wins over the state: any fault ends the wait, whatever state
				// came with it.
				if (state == TaskInfoState.error || error != null) {
					if (error != null) {
						if (error.getFault() instanceof RequestCanceled) {
							// Cancellation is rethrown as its own type so callers can tell it
							// apart from other task failures.
							throw (RequestCanceled)error.getFault();
						} else {
							throw new ServiceException("error_task_encountered_an_error2", new Object[] {
								error.getLocalizedMessage()
							}, error.getFault());
						}
					} else {
						throw new ServiceException("error_task_encountered_an_error");
					}
				} else if (state == null) {
					// No state in this update set is reported as failure rather than waiting for
					// another.
					return false;
				} else if (state == TaskInfoState.success) {
					return true;
				} else if (state == TaskInfoState.queued ||
						   state == TaskInfoState.running) {
					// task still in progress, keep waiting
				} else {
					// Any other state counts as failure.
					return false;
				}
			}
		} finally {
			// destroy accepts a null filter, so this also runs when createFilter failed. end()
			// only clears the flag, so the thread may still sleep up to 5000 ms before it exits.
			if (monitor != null) 
				monitor.destroy(propertyFilter);
			if (cancelMonitor != null)
				cancelMonitor.end();
		}
	}
	
	/**
	 * Cancels the given task.
	 * 
	 * @param task the task reference
	 */
	public static void cancelTask(VCDesktopProvider provider, ManagedObjectReference task)
		throws ServiceException {
		if (provider == null)
			throw new IllegalArgumentException();
		mLogger.finest("Canceling task '" + task + "'");
		// A null task is only logged; no remote call is made.
		if (task != null) {
			try {
				provider.getConnection().getService().cancelTask(task);
			} catch (NotSupported e) {
				throw new ServiceException("Cancel not support by task '" + task + "'");
			} catch (RemoteException e) {
				throw new ServiceException("Error canceling task '" + task + "': " + e.getMessage());
			}
		}
	}
	
	private static class CancelMonitor extends Thread {
		
		private static final int CHECK_INTERVAL = 5000; // milliseconds
		
		VCDesktopProvider mProvider;
		Thread mWaitingThread;
		ManagedObjectReference mTask;
		boolean mRun = true;
		
		/**
		 * Default constructor.
		 * 
		 * @param provider the VMware desktop provider
		 * @param waitingThread the waiting thread
		 * @param task the task reference
		 */
		public CancelMonitor(VCDesktopProvider provider, Thread waitingThread, ManagedObjectReference task) {
			mProvider = provider;
			mWaitingThread = waitingThread;
			mTask = task;
		}
		
		/**
		 * Run the cancellation thread.
		 */
		@Override
		public void run() {
			while (mRun) {
				try {
					// Polls the job manager by the waiting thread's id every CHECK_INTERVAL ms. A
					// cancel request is passed to the server once and polling stops; the waiting
					// thread learns of it through the task's own updates.
					if (JobMgr.getInstance().isJobCancelled(mWaitingThread.getId())) {
						cancelTask(mProvider, mTask);
						break;
					}
					Thread.sleep(CHECK_INTERVAL);
				} catch (Exception e) {
					// Any failure, including one from cancelTask, is logged and stops polling.
					Logger.getLogger(PropertyMonitor.class.getName()).log(Level.SEVERE, null, e);
					mRun = false;
				}
			}
		}

		/**
		 * Ends the cancel thread.
		 */
		public void end() {
			mRun = false;
		}
	}
}
