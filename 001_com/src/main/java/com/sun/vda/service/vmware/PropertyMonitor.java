package com.sun.vda.service.vmware;

import com.sun.vda.service.api.ServiceException;
import com.vmware.vim.ManagedObjectNotFound;
import com.vmware.vim.ManagedObjectReference;
import com.vmware.vim.MissingObject;
import com.vmware.vim.ObjectSpec;
import com.vmware.vim.ObjectUpdate;
import com.vmware.vim.PropertyChange;
import com.vmware.vim.PropertyChangeOp;
import com.vmware.vim.PropertyFilterSpec;
import com.vmware.vim.PropertyFilterUpdate;
import com.vmware.vim.PropertySpec;
import com.vmware.vim.UpdateSet;

import java.net.SocketTimeoutException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Property monitor
 * 
 */
class PropertyMonitor {
	
	private static final String INITIAL_VERSION = "";
	
	private VCDesktopProvider mProvider;
	private ManagedObjectReference mPropertyCollector;
	private String mVersion = INITIAL_VERSION;
	private Logger mLogger = Logger.getLogger(getClass().getName());
	
	/**
	 * Default constructor. Initializes object's property collector.
	 * 
	 * @param provider the VirtualCenter desktop provider 
	 * @throws ServiceException for errors raised by the VC SDK
	 */
	public PropertyMonitor(VCDesktopProvider provider) 
		throws ServiceException {
		mProvider = provider;
		mPropertyCollector = mProvider.getConnection().getServiceContent().getPropertyCollector();
	}
	
	/**
	 * Creates a filter for the given properties of the given managed object.
	 * 
	 * @param datacenter the managed object to monitor
	 * @param names the property names to monitor
	 * @return the property filter
	 * @throws ServiceException
	 */
	public ManagedObjectReference createFilter(ManagedObjectReference datacenter, String[] names) 
		throws ServiceException {
		PropertyFilterSpec spec = new PropertyFilterSpec();
		spec.setObjectSet(new ObjectSpec[] { VCManagedObjectHelper.createObjectSpec(datacenter) });
		spec.setPropSet(new PropertySpec[] { VCManagedObjectHelper.createPropertySpec(names, datacenter.getType()) });
		ManagedObjectReference propertyCollector = mProvider.getConnection().getServiceContent().getPropertyCollector();
		try {
			return mProvider.getConnection().getService().createFilter(propertyCollector, spec, true);
			
		} catch (ManagedObjectNotFound e) {
			throw new ServiceException("error_managed_object_not_found", 
					new Object[] {
							e.getObj().getType(), 
							e.getObj().get_value()
					}, e
			);
			
		} catch (RemoteException e) {
			throw new ServiceException("error_remote_exception", 
					new Object[] {
							mProvider.getConnection().getIpOrDns(),
							mProvider.getConnection().getPort()
					}, e
			);
		}
	}
	
	/**
	 * Waits for VirtualCenter update set.
	 * 
	 * @return the VirtualCenter update set
	 * @throws ServiceException
	 */
	public UpdateSet waitForUpdates() 
		throws ServiceException {
		UpdateSet updateSet = null;
		while (true) {
			try {
				// Passing the version of the previous update set makes the collector report only
				// changes made after it. mVersion is kept across calls and shared by every filter
				// on this collector.
				updateSet = mProvider.getConnection().getService().waitForUpdates(mPropertyCollector, mVersion);
				if (updateSet != null)
					mVersion = updateSet.getVersion();
				break;
			} catch (RemoteException e) {
				// A socket timeout only means nothing changed within the stub's call timeout, so
				// the wait is repeated. Any other remote error ends the wait.
				if (e.getCause() instanceof SocketTimeoutException)
					mLogger.finest("Time out while waiting for updates from VirtualCenter");
				else
					throw new ServiceException("error_getting_updates_from_virtual_center", 
							new Object[] { e.getMessage() }, e);
			}
		}
		return updateSet;
	}
	
	/**
	 * Waits for VirtualCenter updates.
	 * 
	 * @param filter property filter
	 * @param mor managed entity object
	 * @return the property updates
	 * @throws ServiceException for errors raised by the SOAP API
	 */
	public Map<String, Object> waitForUpdates(ManagedObjectReference filter, ManagedObjectReference mor) 
		throws ServiceException {
		Map<String, Object> properties = new HashMap<String, Object>();
		// Update sets that carry nothing for this filter, or only removals, leave the map empty
		// and the wait starts again. A null update set returns the empty map, never null.
		while (properties.isEmpty()) {
			UpdateSet updateSet = waitForUpdates();
			if (updateSet == null)
				return properties;
			for (PropertyFilterUpdate filterUpdate : updateSet.getFilterSet()) {
				// Changes for other filters on the same collector are consumed here and dropped.
				if (filterUpdate.getFilter().equals(filter)) {
					ObjectUpdate[] objectUpdates = filterUpdate.getObjectSet();
					if (objectUpdates != null) {
						for (ObjectUpdate objectUpdate : objectUpdates) {
							for (PropertyChange prop : objectUpdate.getChangeSet()) {
								PropertyChangeOp op = prop.getOp();
								// Only added or assigned values are kept; a removed property is
								// not put in the map.
								if (PropertyChangeOp.add == op ||
									PropertyChangeOp.assign == op) {
									properties.put(prop.getName(), prop.getVal());
								}
							}
						}
					}
					MissingObject[] missingObjects = filterUpdate.getMissingSet();
					if (missingObjects != null) {
						for (MissingObject missingObject : missingObjects) {
							// The watched object is gone from the server, so no further updates
							// for it can arrive.
							if (mor.equals(missingObject.getObj())) {
								throw new ServiceException("error_managed_object_not_found", new Object[] {
										mor.getType(), mor.get_value()
								});
							}
						}
					}
				}
			}
		}
		
		return properties;
	}
	
	/**
	 * Destroys the given property filter.
	 * 
	 * @param propertyFilter property filter
	 */
	public void destroy(ManagedObjectReference propertyFilter) {
		// Null is accepted so a finally block can pass a filter that was never created. Failures
		// while destroying are ignored, so this never throws.
		if (propertyFilter == null)
			return;
		try {
			mProvider.getConnection().getService().destroyPropertyFilter(propertyFilter);
		} catch (RemoteException e) {
		} catch (ServiceException e) {
		}
	}
	
	/**
	 * Cancels the property monitor from blocking on VirtualCenter
	 * property updates.
	 * 
	 * @throws ServiceException for errors cancelling the monitor
	 */
	public void cancel() 
		throws ServiceException {
		try {
			// Unblocks a waitForUpdates call pending on this monitor's property collector from
			// another thread.
			mProvider.getConnection().getService().cancelWaitForUpdates(mPropertyCollector);
		} catch (RemoteException e) {
			throw new ServiceException(e);
		}
	}
}
