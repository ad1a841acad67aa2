package com.sun.vda.service.vmware;

import com.sun.vda.service.api.ConnectionException;
import com.sun.vda.service.api.ServiceException;
import com.vmware.vim.InvalidLogin;
import com.vmware.vim.ManagedObjectNotFound;
import com.vmware.vim.ManagedObjectReference;
import com.vmware.vim.ObjectContent;
import com.vmware.vim.ObjectSpec;
import com.vmware.vim.PropertyFilterSpec;
import com.vmware.vim.PropertySpec;
import com.vmware.vim.ServiceContent;
import com.vmware.vim.VimPortType;
import com.vmware.vim.VimServiceLocator;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.axis.client.Stub;

/**
 * A connection to a VirtualCenter server. Repeated operations, such as 
 * retrieving properties, can be performed on the retrieved contents. 
 */
public class VCConnection {
	
	private static final String SDK_CONTEXT = "sdk";
	private static final String SDK_SECURE_PROTOCOL = "https";

	private static final String SSL_FACTORY_PROP = "org.apache.axis.components.net.SecureSocketFactory";
	private static final String SSL_FACTORY = "com.sun.vda.service.util.CustomJSSESocketFactory";
	
	/**
	 * Timeout for connecting to the VirtualCenter service. 
	 */
	private static final int CONNECT_TIMEOUT = 5; // seconds
	
	static {
		// Set once when the class loads, before any stub exists. It is a JVM-wide system property,
		// so it affects all Axis clients in the process, not only this class.
		System.setProperty(SSL_FACTORY_PROP, SSL_FACTORY);
	}
	
	// remote port to connect to
	private int mPort;
	// user name to authenticate with
	private String mUser;
	// password for the user
	private String mPassword;
	// IP address or DNS name of the VirtualCenter server
	private String mIpOrDns;
	
	// VMware specific service
	private VimPortType mService; 
	// service content
	private ServiceContent mContent;
	// root folder content
	private ManagedObjectReference mRootFolder;
	
	private Logger mLogger = Logger.getLogger(VCConnection.class.getName());
	
	/**
	 * Default constructor.
	 * 
	 * @param ipOrDns the IP address or DNS name of the remote connection
	 * @param port the port of the remote connection
	 * @param user the user to authenticate with
	 * @param password the user's password
	 */
	public VCConnection(String ipOrDns, int port, String user, String password) {
		mIpOrDns = ipOrDns;
		mPort = port;
		mUser = user;
		mPassword = password;
	}
	
	/**
	 * Gets the access URL of the remote connection. 
	 * 
	 * @return the access URL of the remote connection.
	 */
	public String getURL() {
		return getURL(mIpOrDns, mPort);
	}
	
	/**
	 * Gets the access URL of the connection. 
	 * 
	 * @param ip the IP address or DNS name
	 * @param port remote port
	 * 
	 * @return the access URL
	 */
	public static String getURL(String ip, int port) {
		StringBuffer url = new StringBuffer();
		url.append(SDK_SECURE_PROTOCOL);
		url.append("://");
		url.append(ip);
		url.append(":");
		url.append(port);
		url.append("/");
		url.append(SDK_CONTEXT);
		return url.toString();
	}
	
	/**
	 * Opens the connection to the remote host by activating the service content
	 * and retrieving the root folder.
	 * 
	 * @throws ServiceException for connection related errors
	 */
	public void open()
		throws ServiceException {
		// Any existing session is logged out first, so reopening never leaves two sessions open
		// from this object.
		close();
		try {
			URL url = new URL(getURL());
			VimServiceLocator locator = new VimServiceLocator();
			// Keeping the session lets the login below apply to every later call made through this
			// port.
			locator.setMaintainSession(true);
			// The stub's call timeout bounds every SOAP call, including a blocking waitForUpdates;
			// PropertyMonitor treats a socket timeout as a reason to wait again.
			mService = locator.getVimPort(url);
			((Stub)mService).setTimeout(7200000); // 2 hours
			
			// open the connection using a timed thread so we don't hang on an unreachable host
			ConnectionOpener opener = new ConnectionOpener();
			opener.start();
			// The opener already holds the semaphore's only permit, so open() blocks until run()
			// releases it or CONNECT_TIMEOUT, 5 seconds, passes. On timeout the opener thread
			// keeps running.
			opener.open();
			
			// once the connection is opened, before retrieving any content we need to login
			if (mContent.getSessionManager() != null) {
				// mContent was set by opener.open() from the opener thread's result; the release in
				// run() and the acquire in open() order that result before this read.
				mService.login(mContent.getSessionManager(), mUser, mPassword, null);
			}
			
			mRootFolder = mContent.getRootFolder();
			mLogger.finest("Connection to '" + mIpOrDns + "' successfully established.");
		} catch (MalformedURLException e) {
			throw new ConnectionException("error_host_invalid", new String[] { mIpOrDns }, e);
		} catch (InvalidLogin e) {
			mService = null;
			mContent = null;
			throw new ConnectionException("error_authentication_failed", new String[] { mIpOrDns }, e);
		} catch (Exception e) {
			// Timeouts and opener failures arrive here as ServiceException and are reported as an
			// unreachable host.
			mService = null;
			mContent = null;
			throw new ConnectionException("error_host_unreachable", new Object[] { mIpOrDns, mPort }, e);
		}
	}
	
	/**
	 * Closes the connection to the remote host.
	 */
	public void close() {
		// Logout runs only when a session may exist. Logout errors are ignored and the fields are
		// cleared anyway, so the next getter reopens.
		if (mService != null && mContent != null) {
			try {
				mService.logout(mContent.getSessionManager());
			} catch (RemoteException e) {
			}
			mService = null;
			mContent = null;
		}
	}
	
	/**
	 * Checks if the remote service is alive.
	 * 
	 * @return true if the remote service is alive
	 */
	public boolean isAlive() {
		// Any failure counts as not alive, including a connection never opened, where mService is
		// null.
		try {
			ManagedObjectReference mor = new ManagedObjectReference();
			mor.setType("ServiceInstance");
			mor.set_value("ServiceInstance");
			mService.retrieveServiceContent(mor);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public String getIpOrDns() {
		return mIpOrDns;
	}
	
	public int getPort() {
		return mPort;
	}
	
	String getUsername() {
		return mUser;
	}
	
	String getPassword() {
		return mPassword;
	}
	
	/**
	 * Gets the VMware service object.
	 * 
	 * @return the service object
	 * @throws ServiceException 
	 */
	public synchronized VimPortType getService() 
		throws ServiceException {
		// The getters open lazily and, being synchronized, let only one caller at a time open
		// through them.
		if (mService == null)
			open();
		return mService;
	}
	
	/**
	 * Gets the VMware service content object.
	 * 
	 * @return the service content object
	 * @throws ServiceException 
	 */
	public synchronized ServiceContent getServiceContent()
		throws ServiceException {
		if (mContent == null)
			open();
		return mContent;
	}
	
	/**
	 * Gets the root folder VMware reference.
	 * @return the root folder
	 * @throws ServiceException 
	 */
	public synchronized ManagedObjectReference getRootFolder() 
		throws ServiceException {
		if (mContent == null)
			open();
		return mRootFolder;
	}
	
	/**
	 * Using the Property Collector (defined by VMware VIM SDK) retrieves the 
	 * properties of the given managed object entity (MOE).
	 * 
	 * @param objectSpecs the list of managed object specs
	 * @param propertySpecs the list of properties to retrieve
	 * @return the properties of the given managed object entity
	 * @throws ServiceException 
	 */
	public ObjectContent[] retrieveProperties(ObjectSpec[] objectSpecs, PropertySpec[] propertySpecs) 
		throws ServiceException {
		// Empty input returns null, not an empty array, and no remote call is made.
		if (objectSpecs.length == 0 || propertySpecs.length == 0)
			return null;
		// A spec without a start object is changed in place to start at the root folder; the
		// caller's array sees this.
		for (ObjectSpec objectSpec : objectSpecs) {
			if (objectSpec.getObj() == null)
				objectSpec.setObj(getRootFolder());
		}
		PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();
		propertyFilterSpec.setObjectSet(objectSpecs);
		propertyFilterSpec.setPropSet(propertySpecs);
		try {
			return getService().retrieveProperties(getServiceContent().getPropertyCollector(), new PropertyFilterSpec[] {propertyFilterSpec});
		} catch (ManagedObjectNotFound e) {
			// The fault stays the cause; retrievePropertiesAndMissingObjects reads it to find the
			// missing object.
			throw new ServiceException("error_managed_object_not_found", new Object[] {e.getObj().getType(), e.getObj().get_value()}, e);
		} catch (RemoteException e) {
			throw new ServiceException("error_remote_exception", new Object[] { mIpOrDns, mPort }, e);
		}
	}
	
	/**
	 * Using the Property Collector (defined by VMware VIM SDK) retrieves the 
	 * properties of the given list of managed object specs and property specs.
	 * If a managed object is missing, the object spec is removed from the list
	 * and the process is repeated until the specs list becomes zero or the
	 * list of objects cannot be retrieved because of unexpected errors. 
	 * 
	 * The list of removed (missing) managed objects, is returned in the given 
	 * 'missingObjects' list.
	 * 
	 * @param objectSpecs the list of managed object specs
	 * @param propertySpecs the list of properties to retrieve
	 * @param missingObjects list of missing objects from VirtualCenter
	 * @return the properties of the given managed object entity
	 * @throws ServiceException 
	 */
	public ObjectContent[] retrievePropertiesAndMissingObjects(ObjectSpec[] objectSpecs, PropertySpec[] propertySpecs, Set<ManagedObjectReference> missingObjects) 
		throws ServiceException {
		if (missingObjects == null)
			throw new IllegalArgumentException();
		// Each pass drops every spec whose start object is the reported missing one, or throws, so
		// the loop ends after at most objectSpecs.length retries. Three specs with one missing
		// give one retry with two.
		while (true) {
			try {
				return retrieveProperties(objectSpecs, propertySpecs);
			} catch (ServiceException e) {
				// check if the exception was caused because of a missing managed object entity, and
				// invoke the method without the missing object
				Throwable cause = e.getCause();
				if (cause != null &&  
					cause instanceof ManagedObjectNotFound) {
					ManagedObjectReference missingObject = ((ManagedObjectNotFound)cause).getObj();
					if (missingObject == null) {						// Defensive, should never happen
						throw new ServiceException("error_unspecified_managed_object_not_found", e);
					} else {
						mLogger.finest("Managed object " + missingObject.getType() + 
									 " '" + missingObject.get_value() + "' missing or deleted from VirtualCenter");
						// remove the missing object from the list of objects to retrieve and retry again
						List<ObjectSpec> adjustedObjectSpecs = new LinkedList<ObjectSpec>();
						for (ObjectSpec objectSpec : objectSpecs) {
							if (missingObject.equals(objectSpec.getObj())) 
								missingObjects.add(missingObject);
							else
								adjustedObjectSpecs.add(objectSpec);
						}
						// check that we actually removed something from the list
						if (objectSpecs.length <= adjustedObjectSpecs.size()) {
							throw new ServiceException("Retrieving properties failed because of missing managed object '" + 
									missingObject.get_value() + "', but could not locate objectSpec for it");
						}
						objectSpecs = new ObjectSpec[adjustedObjectSpecs.size()];
						adjustedObjectSpecs.toArray(objectSpecs);
						// All specs were missing: null, the same as retrieveProperties returns for
						// empty input.
						if (objectSpecs.length <= 0)
							return null;
					}
				} else {
					throw e;
				}
			} 
		} 
	}
	
	/**
	 * Using the Property Collector (defined by VMware VIM SDK) retrieves the 
	 * properties of the given managed object entity (MOE).
	 * 
	 * @param objectSpec managed object spec
	 * @param propertySpec list of properties to retrieve
	 * @return the properties of the given managed object entity
	 * @throws ServiceException for errors retrieving properties from VirtualCenter
	 */
	public ObjectContent[] retrieveProperties(ObjectSpec objectSpec, PropertySpec propertySpec) 
		throws ServiceException {
		return retrieveProperties(new ObjectSpec[] { objectSpec }, new PropertySpec[] { propertySpec });
	}
	
	/**
	 * Calls the {@link #retrieveProperties(ObjectSpec, PropertySpec)} method and checks for valid return values.
	 * 
	 * @param objectSpec object specification for which we want to retrieve properties
	 * @param propertySpec property specification
	 * @return the object content for the given object spec and its properties
	 * @throws ServiceException
	 */
	public ObjectContent retrieveObjectProperties(ObjectSpec objectSpec, PropertySpec propertySpec) 
		throws ServiceException {
		ObjectContent[] objectContents = retrieveProperties(objectSpec, propertySpec);
		// Only the first object content is returned; any others are dropped.
		if (objectContents == null || 
			objectContents.length == 0 || 
			objectContents[0] == null)
			throw new ServiceException("error_retrieving_properties", new Object[] {
					objectSpec.getObj().getType(),
					objectSpec.getObj().get_value()
			});
		return objectContents[0];
	}

	/**
	 * Gets the list of properties for the given object. The object type and its properties
	 * must be defined by VMware's SOAP API (VIM).
	 * 
	 * @param mor managed object reference
	 * @param properties vmware object properties (defined by VIM)
	 * @return the map of properties
	 * @throws ServiceException for errors retrieving properties
	 */
	public Map<String, Object> retrieveProperties(ManagedObjectReference mor, String[] properties) 
		throws ServiceException {
		return VCManagedObjectHelper.getProperties(
				retrieveObjectProperties(
						VCManagedObjectHelper.createObjectSpec(mor), 
						VCManagedObjectHelper.createPropertySpec(properties, mor.getType())
				).getPropSet()
		);
	}
	
	/**
	 * Gets a single property for the given object. The object type and its property
	 * must be defined by VMware's SOAP API (VIM).
	 * 
	 * @param mor managed object reference
	 * @param property vmware object property (defined by VIM)
	 * @return the property value
	 * @throws ServiceException for errors retrieving properties
	 */
	public Object retrieveProperty(ManagedObjectReference mor, String property) 
		throws ServiceException {
		Map<String, Object> properties = retrieveProperties(mor, new String[] { property });
		if (properties == null)
			return null;
		// Null is also returned when the property is absent from the map.
		return properties.get(property);
	}
	
	/**
	 * Finds a child managed entity from the given reference.
	 * 
	 * @param mor managed object entity
	 * @param child the child to locate in the given entity
	 * @return the child managed object entity
	 * @throws ServiceException
	 */
	public ManagedObjectReference findChild(ManagedObjectReference mor, String child) 
		throws ServiceException {
		try {
			return getService().findChild(getServiceContent().getSearchIndex(), mor, child);
		} catch (RemoteException e) {
			throw new ServiceException(e);
		}
	}
	
	/**
	 * An inner class so the opener thread can call close() on this connection.
	 */
	class ConnectionOpener extends Thread {
		
		/**
		 * Single permit, taken in the constructor on the calling thread and given back by run()
		 * when it ends, whether it succeeded or not.
		 */
		private final Semaphore mSemaphore = new Semaphore(1); 
		private Exception mException;
		private ServiceContent mResult;
		
		ConnectionOpener() 
			throws ServiceException {
			try {
				mSemaphore.acquire();
			} catch (InterruptedException e) {
				throw new ServiceException(e);
			}
		}
		
		@Override
		public void run() {
			try {
				openConnection();
			} catch (Exception e) {
				// The failure is kept for open() to rethrow on the calling thread.
				mException = e;
				close();
			} finally {
				mSemaphore.release();
			}
		}
		
		void open() 
			throws ServiceException {
			try {
				if (!mSemaphore.tryAcquire(1, CONNECT_TIMEOUT, TimeUnit.SECONDS))
					throw new ServiceException("error_timed_out_waiting_for_host", new String[] { mIpOrDns });
			} catch (InterruptedException e) {
				throw new ServiceException(e);
			}
			// Read after the permit is acquired, so a failure recorded by run() is visible here.
			if (mException != null)
				throw new ServiceException(mException);
			mContent = mResult;
		}
		
		private void openConnection() 
			throws Exception {
			ManagedObjectReference mor = new ManagedObjectReference();
			mor.setType("ServiceInstance");
			mor.set_value("ServiceInstance");
			mResult = mService.retrieveServiceContent(mor);
		}
	}
}
