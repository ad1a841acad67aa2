/*
 * Manages Hyper-V virtual machines over a WSManConnection to the WMI virtualization namespace,
 * turning each operation into WS-Management queries and method invocations. Query and
 * EnumerateQuery read properties such as EnabledState, OperationalStatus and memory settings.
 * Invoke calls go either to the virtual system management service resource, which getProvider
 * looks up once and caches, or to a single VM's resource. Disk and network work is delegated to
 * HVDiskManager and HVNetworkManager, which share the same connection. open() starts a background
 * monitor thread that tracks host reachability and destroys one queued orphan VM per cycle, and
 * failures are rethrown as ServiceException.
 */
package com.sun.vda.service.hyperv;

import com.sun.vda.service.api.NetworkAdapter;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.Startable.PowerState;
import com.sun.vda.service.core.jobs.JobMgr;
import com.sun.vda.service.hyperv.wsman.Aliases;
import com.sun.vda.service.hyperv.wsman.EnumerateQuery;
import com.sun.vda.service.hyperv.wsman.Invoke;
import com.sun.vda.service.hyperv.wsman.Query;
import com.sun.vda.service.hyperv.wsman.ResourceNotFoundException;
import com.sun.vda.service.hyperv.wsman.WSManConnection;
import com.sun.vda.service.hyperv.wsman.WindowsCommand;
import com.sun.vda.service.vbox.HostMetrics;
import com.sun.ws.management.client.Resource;
import com.sun.ws.management.client.ResourceState;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An abstraction layer over the WSMan interface to the HyperV server.
 */
public class HVConnection
{
	// Define constants for all the services and settings we are interacting with
	public static final String VSMS = "Msvm_VirtualSystemManagementService";
	public static final String VSWMS = "Msvm_VirtualSwitchManagementService";
	public static final String CS = "Msvm_ComputerSystem";
	public static final String KEC = "Msvm_KvpExchangeComponent";
	public static final String VSGSD = "Msvm_VirtualSystemGlobalSettingData";
	public static final String CJ = "Msvm_ConcreteJob";
	public static final String MSD = "Msvm_MemorySettingData";
	public static final String VS = "Msvm_VirtualSwitch";
	public static final String SP = "Msvm_SwitchPort";
	public static final String SEPSD = "Msvm_SyntheticEthernetPortSettingData";

	public static final String OPERATIONAL_STATUS = "OperationalStatus";
	/**
	 * OperationalStatus value treated as usable by the shutdown component check, the guest KVP
	 * wait and the monitor's service ping; any other value, including the -1 those methods start
	 * from, counts as not ready.
	 */
	public static final int OPERATIONAL_STATUS_OK = 2;

	// device part of the memory setting's InstanceID
	private static final String MEMORY_DEVICE_ID = "4764334d-e001-4176-82ee-5594ec9b530e";

	/**
	 * Single WS-Management connection shared by this class, both managers and the monitor thread.
	 */
	private WSManConnection mConnection;

	private HVDiskManager mDiskManager;
	private HVNetworkManager mNetworkManager;

	/**
	 * Cached management service resource, filled on the first getProvider call and reused for
	 * every DefineVirtualSystem, DestroyVirtualSystem, ModifyVirtualSystemResources and KVP
	 * invocation after that.
	 */
	private Resource mProviderResource;

	/**
	 * Non-null only between open() and close(); isReachable reads from it, and addOrphan quietly
	 * drops ids while it is null.
	 */
	private HVConnectionMonitor mConnectionMonitor;

	private Logger mLogger;

	/**
	 * Shared XPath used only by addKvp to pull the Data property out of each guest KVP document;
	 * createVM builds its own XPath with a namespace context instead.
	 */
	private XPath mXpath;

	/**
	 * Building the object only creates the connection and managers; no monitor thread runs until
	 * open() is called.
	 */
	protected HVConnection(String ipOrDns, int port, String username,
			String password)
	{
		mLogger = Logger.getLogger(HVConnection.class.getName());

		mConnection = new WSManConnection(ipOrDns, port, username, password);
		mDiskManager = new HVDiskManager(mConnection);
		mNetworkManager = new HVNetworkManager(mConnection);

		mXpath = XPathFactory.newInstance().newXPath();
	}

	/**
	 * Starts at most one monitor thread, so calling open again while a monitor exists does
	 * nothing.
	 */
	public void open()
	{
		if (mConnectionMonitor == null)
		{
			mConnectionMonitor = new HVConnectionMonitor(mConnection);
			Thread t = new Thread(mConnectionMonitor);
			t.start();
		}
	}

	/**
	 * stop() only clears the monitor's run flag, so its loop ends after the current cycle, which
	 * can include a 3 second sleep. Clearing the field lets a later open() start a new monitor.
	 */
	public void close()
	{
		if (mConnectionMonitor != null)
			mConnectionMonitor.stop();
		mConnectionMonitor = null;
	}

	public boolean checkConnection() throws ServiceException
	{
		return mConnection.checkConnection();
	}

	/**
	 * open() must have been called first, because the answer comes from the monitor's last ping
	 * and close() sets that monitor to null.
	 */
	public boolean isReachable()
	{
		/* Use the connection monitor to check the connection */
		return mConnectionMonitor.isReachable();
	}

	/**
	 * Queued ids are destroyed one per monitor cycle, and only while the host is reachable.
	 */
	public void addOrphan(String orphanExternalId)
	{
		if (mConnectionMonitor != null)
		{
			mConnectionMonitor.addOrphan(orphanExternalId);
		}
	}

	public HostMetrics getMetrics() throws ServiceException
	{
		HostMetrics hm = mConnection.getMetrics();
		return hm;
	}

	public HostMetrics getMemoryMetrics() throws ServiceException
	{
		HostMetrics hm = mConnection.getMemoryMetrics();
		return hm;
	}

	/**
	 * Builds host memory figures from the memory setting data instances. Rows whose InstanceID
	 * starts with "Microsoft:Definition" and ends with "Maximum" give the host maximum; every row
	 * that does not start with that prefix adds to the committed total. Reported values are in MB.
	 */
	public HostMetrics getVMLoad() throws ServiceException
	{
		EnumerateQuery q = new EnumerateQuery(mConnection,
				"http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/",
				MSD);
		String VQ = "VirtualQuantity";
		String IID = "InstanceID";
		q.addField(VQ);
		q.addField(IID);
		try
		{
			q.execute();

			long maxMem = 0;
			long committed = 0;

			// Values here are reported in MB, hence the multipliers below
			Iterator<Map<String, String>> result = q.getResult();
			while (result.hasNext())
			{
				Map<String, String> memProps = result.next();

				String virtQuantity = memProps.get(VQ);
				String id = memProps.get(IID);

				// Definition rows that do not end with "Maximum" are skipped and do not add to
				// committed; if several Maximum rows arrive, the last one wins.
				if (id.startsWith("Microsoft:Definition"))
				{
					if (id.endsWith("Maximum"))
						maxMem = Long.valueOf(virtQuantity);
				}
				else
				{
					committed += Long.valueOf(virtQuantity);
				}
			}

			// Converts MB to bytes, e.g. 4096 MB becomes 4294967296.
			maxMem = maxMem * 1024 * 1024;
			committed = committed * 1024 * 1024;

			// Reserve host memory in 512 MB units: one unit up to 2 GB, two
			// units up to 8 GB and four units above that.
			int forReserved = 4;
			if (maxMem <= 2147483648l)
				forReserved = 1;
			else if (maxMem <= 8589934592l)
				forReserved = 2;

			// Example: a maxMem of 4294967296 is above 2 GB but at most 8 GB, so forReserved is 2
			// and available is 4294967296 - 1073741824 = 3221225472. The trailing L makes the
			// final multiplication long.
			long available = maxMem - forReserved * 512 * 1024 * 1024L;
			HostMetrics hm = new HostMetrics(0, 0, available,
					available - committed, committed);
			return hm;
		}
		catch (Exception e)
		{
			// Parse failures, a missing field (null id) and query errors all end up here as a
			// ServiceException carrying only the message.
			throw new ServiceException(e.getMessage());
		}
	}

	/**
	 * Enumerates every computer system and keeps only those whose Caption is "Virtual Machine", so
	 * the host's own computer system entry is left out. Name becomes the external id and
	 * ElementName the display name.
	 */
	public Collection<HVDesktop> getAllDesktops() throws ServiceException
	{
		EnumerateQuery q = new EnumerateQuery(mConnection,
				"http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/",
				CS);
		String caption = "Caption";
		String name = "Name";
		String elementName = "ElementName";
		q.addField(caption);
		q.addField(name);
		q.addField(elementName);

		Collection<HVDesktop> desktops = new ArrayList<HVDesktop>();
		try
		{
			q.execute();

			Iterator<Map<String, String>> it = q.getResult();
			while (it.hasNext())
			{
				Map<String, String> map = it.next();

				String c = map.get(caption);
				String n = map.get(name);
				String e = map.get(elementName);

				if (c.equals("Virtual Machine"))
				{
					HVDesktop hvd = new HVDesktop();
					hvd.setExternalId(n);
					hvd.setName(e);
					desktops.add(hvd);
				}
			}
		}
		catch (Exception e)
		{
			throw new ServiceException(e.getMessage());
		}

		return desktops;
	}

	/**
	 * Size is given in bytes. The VM must be powered off, and both checks, along with any failure
	 * of the power-state query itself, are reported as "Error setting memory".
	 */
	public void setMemorySize(HVDesktop d, long memorySize)
			throws ServiceException
	{
		try
		{
			// 8 * 1024 * 1024 = 8388608 bytes, the smallest size accepted.
			if (memorySize < 8 * 1024 * 1024)
			{
				throw new ServiceException("Cannot set memory to less than 8MB");
			}

			if (getPowerState(d) != PowerState.poweredOff)
			{
				throw new ServiceException("Desktop is not switched off");
			}
		}
		catch (Exception e)
		{
			throw new ServiceException("Error setting memory: " + e.getMessage());

		}

		// ModifyVirtualSystemResources on the management service receives the desktop and a memory
		// setting that names its InstanceID, so the VM's existing memory device is changed rather
		// than a new one added.
		try
		{
			Invoke m = new Invoke(mConnection, getProvider(),
					"ModifyVirtualSystemResources");
			m.addMethodParam("ComputerSystem", d);
			m.addMethodParam("ResourceSettingData",
					createMemorySetting(d, memorySize));
			m.invokeAndWait();
		}
		catch (Exception e)
		{
			throw new ServiceException("Error setting desktop memory " + d
					+ ": " + e.getMessage(), e);
		}
	}

	private SettingData createMemorySetting(HVDesktop d, long memorySize)
	{
		// Integer division to whole MB truncates: 1610612736 bytes gives "1536", while 1610612737
		// bytes also gives "1536". The same string is used for Limit, Reservation and
		// VirtualQuantity.
		String mem = String.valueOf(memorySize / (1024 * 1024));

		SettingData sd = new SettingData(MSD);

		SettingData.Property limit = new SettingData.Property("Limit",
				"CIM_ManagedElement", "uint64");
		limit.addValue(mem);
		sd.addProperty(limit);

		SettingData.Property reservation = new SettingData.Property(
				"Reservation", "CIM_ManagedElement", "uint64");
		reservation.addValue(mem);
		sd.addProperty(reservation);

		SettingData.Property virtualQuantity = new SettingData.Property(
				"VirtualQuantity", "CIM_ManagedElement", "uint64");
		virtualQuantity.addValue(mem);
		sd.addProperty(virtualQuantity);

		SettingData.Property resourceType = new SettingData.Property(
				"ResourceType", "CIM_ResourceAllocationSettingData", "uint16");
		resourceType.addValue(HVEnum.ResourceType.Memory.label());
		sd.addProperty(resourceType);

		SettingData.Property resourceSubType = new SettingData.Property(
				"ResourceSubType", "CIM_ResourceAllocationSettingData",
				"string");
		resourceSubType.addValue(HVEnum.ResourceSubType.Memory.label());
		sd.addProperty(resourceSubType);

		// The InstanceID combines the VM's external id with the fixed memory device id, which ties
		// the setting to this VM's memory device.
		SettingData.Property instanceId = new SettingData.Property("InstanceID",
				"CIM_SettingData", "string");
		instanceId.addValue("Microsoft:" + d.getExternalId() + "\\"
				+ MEMORY_DEVICE_ID);
		sd.addProperty(instanceId);

		return sd;
	}

	/**
	 * Reads EnabledState from the VM's computer system and maps it through EnabledState. If the
	 * query returns no row, PowerState.unknown comes back; a non-numeric or unmapped code fails in
	 * fromString and is rethrown as ServiceException.
	 */
	public PowerState getPowerState(HVDesktop desktop) throws ServiceException
	{
		String id = desktop.getExternalId();
		if (id == null || id.equals(""))
		{
			throw new IllegalArgumentException(
					"Cannot get power state of desktop without external id");
		}

		PowerState state = EnabledState.unknown.toPowerState();

		Query q = new Query(mConnection,
				"http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/",
				CS);
		q.addSelector("CreationClassName", CS);
		q.addSelector("Name", id);

		String es = "EnabledState";
		q.addField(es);

		try
		{
			q.execute();

			Iterator<Map<String, String>> it = q.getResult();
			if (it.hasNext())
			{
				Map<String, String> map = it.next();
				String enabledState = map.get(es);
				// Example: "3" maps to disabled and then to PowerState.poweredOff, while "32770"
				// (starting) also reports poweredOff.
				EnabledState e = EnabledState.fromString(enabledState);
				state = e.toPowerState();
			}

		}
		catch (Exception e)
		{
			throw new ServiceException(e.getMessage());
		}

		return state;
	}

	public void installSysprepFile(HVDesktop d, String fileName)
			throws ServiceException
	{
		mDiskManager.installSysprepFile(d, fileName);
	}

	/**
	 * Supplies a default reason string for the guest shutdown request.
	 */
	public void shutdownDesktop(HVDesktop d) throws ServiceException
	{
		String reason = "VDI initiated shutdown";
		shutdownDesktop(d, reason);
	}

	/**
	 * Attempts a graceful guest shutdown through the VM's shutdown component and falls back to a
	 * hard power off (RequestStateChange to disabled) when that component is not reporting OK.
	 */
	public void shutdownDesktop(HVDesktop d, String reason)
			throws ServiceException
	{

		try
		{
			Query q = new Query(mConnection,
					"http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/",
					"Msvm_ShutdownComponent");
			q.addSelector("SystemCreationClassName", CS);
			q.addSelector("DeviceID", "Microsoft:9F8233AC-BE49-4C79-8EE3-E7E1985B2077");
			q.addSelector("SystemName", d.getExternalId());
			q.addSelector("CreationClassName", "Msvm_ShutdownComponent");
			q.addField(OPERATIONAL_STATUS);

			// Stays -1 when the query fails, returns no row or has no parseable status, and each
			// of these leads to the power-off path below.
			int status = -1;
			try
			{
				q.execute();
				Iterator<Map<String, String>> it = q.getResult();
				if (it.hasNext())
				{
					Map<String, String> props = it.next();
					String s = props.get(OPERATIONAL_STATUS);
					status = Integer.valueOf(s);
				}
			}
			catch (Exception e)
			{
				// do nothing, the status of -1 will cause us to power off
			}

			if (status != OPERATIONAL_STATUS_OK)
			{
				// the shutdown component is not usable, so a graceful
				// shutdown is not possible
				mLogger.finest("Shutdown component for " + d
						+ " is not available, powering off.");
				stopDesktop(d);
			}
			else
			{
				// InitiateShutdown is invoked on the same shutdown component resource the status
				// query selected, with Force set.
				Invoke m = new Invoke(mConnection, q.getResource(),
						"InitiateShutdown");
				m.addMethodParam("Force", "TRUE");
				m.addMethodParam("Reason", reason);
				m.invokeAndWait();
			}
		}
		catch (Exception e)
		{
			throw new ServiceException("Error shutting down desktop "
					+ d.getName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The disk is mounted before the enable request, so the VM starts with its disk attached; a
	 * mount failure stops the start request from being sent.
	 */
	public void startDesktop(HVDesktop d) throws ServiceException
	{
		mDiskManager.mountDisk(d);
		setDesktopState(d, EnabledState.enabled);
	}

	public void stopDesktop(HVDesktop d) throws ServiceException
	{
		setDesktopState(d, EnabledState.disabled);
	}

	public void suspendDesktop(HVDesktop d) throws ServiceException
	{
		setDesktopState(d, EnabledState.suspended);
	}

	/**
	 * Sends RequestStateChange on the VM resource and waits for completion. The requested code is
	 * the EnabledState code: 2 to start, 3 to power off, 32769 to suspend.
	 */
	private void setDesktopState(HVDesktop d, EnabledState newState)
			throws ServiceException
	{
		mLogger.finest("Setting desktop state of " + d.getName() + " to "
				+ newState);
		try
		{
			String id = d.getExternalId();
			Resource desktop = getDesktop(id);

			Invoke m = new Invoke(mConnection, desktop, "RequestStateChange");
			m.addMethodParam("RequestedState", newState.codeToString());
			m.invokeAndWait();
		}
		catch (Exception e)
		{
			throw new ServiceException("Error setting desktop state of "
					+ d.getName() + " to " + newState.codeToString() + ": "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Locates the VM's computer system resource by its Name, which holds the external id. Lookup
	 * failures are rethrown as ServiceException with the message only.
	 */
	private Resource getDesktop(String id) throws Exception
	{
		Query q = new Query(mConnection,
				"http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/",
				CS);
		q.addSelector("CreationClassName", CS);
		q.addSelector("Name", id);

		try
		{
			return q.getResource();
		}
		catch (Exception e)
		{
			throw new ServiceException(e.getMessage());
		}
	}

	/**
	 * Polls the VM's KVP exchange component until its OperationalStatus reads OK, which marks the
	 * guest as up and able to take sysprep. It returns true when ready and false after maxTries
	 * polls spaced millis apart. For example, 60 tries of 5000 ms wait about five minutes in
	 * sleeps.
	 */
	public boolean waitForGuestProperties(HVDesktop desktop, int millis,
			int maxTries) throws ServiceException, InterruptedException
	{
		String id = desktop.getExternalId();

		// This code waits for the VM to come "online". There is no sentinel we
		// can listen for
		// saying that the VM is ready so the only way we know is that we can
		// query the KEC
		// class and see that the VM is ready. However, we don't know how long
		// it'll take for
		// the VM to be powered on, installed, etc. So we have the queryTries to
		// keep retrying
		// until we've proven that the system is up.
		// We also need to signal when the service supports sysprep. We do this
		// by waiting
		// for KEC's operational status to go from null to something.

		Query q = new Query(mConnection,
				"http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/",
				KEC);
		q.addSelector("SystemCreationClassName", CS);
		q.addSelector("DeviceID",
				"Microsoft:2A34B1C2-FD73-4043-8A5B-DD2159BC743F");
		q.addSelector("CreationClassName", "Msvm_KvpExchangeComponent");
		q.addSelector("SystemName", id);
		q.addField(OPERATIONAL_STATUS);

		// queryTries bounds the loop, failures counts ServiceExceptions over the whole wait, and
		// responseFailures counts ResourceNotFoundExceptions in a row.
		int queryTries = 0;
		int failures = 0;
		int responseFailures = 0;
		boolean ready = false;
		while (!ready && queryTries < maxTries)
		{
			// Checked on every poll so that a cancelled job ends the wait early instead of running
			// out all the tries.
			JobMgr.getInstance().interruptIfJobCancelled();
			try
			{
				q.execute();
				// A successful execute resets the not-found count, so only two back-to-back
				// not-found answers count as ready.
				responseFailures = 0;

				Iterator<Map<String, String>> it = q.getResult();
				if (it.hasNext())
				{
					Map<String, String> props = it.next();
					String value = props.get(OPERATIONAL_STATUS);
					// A missing status gives null, and Integer.valueOf then throws
					// NumberFormatException, which the handler below ignores so that polling
					// continues.
					int statusCode = Integer.valueOf(value);

					if (statusCode == OPERATIONAL_STATUS_OK)
					{
						ready = true;
					}
				}
			}
			catch (NumberFormatException e)
			{
				// can happen when the status is not defined so do nothing
			}
			catch (ResourceNotFoundException e)
			{
				// Two consecutive not-found responses end the wait as ready, since no KVP
				// component to wait for is present.
				responseFailures++;
				if (responseFailures == 2)
				{
					ready = true;
				}
			}
			catch (ServiceException e)
			{
				// This count is never reset, so the third ServiceException across the whole wait
				// is rethrown, even if successful polls came in between.
				failures++;
				mLogger.finest("Exception [" + failures
						+ "] waiting for sysprep: " + e.getMessage());
				if (failures == 3)
					throw e;
			}

			// No sleep follows the poll that reports ready, so a ready VM returns at once.
			if (ready)
				break;
			else
				Thread.sleep(millis);

			queryTries++;
		}
		return ready;
	}

	/**
	 * Polls getPowerState until the VM reports poweredOff, sleeping millis between polls. It
	 * returns false after maxTries polls, and a getPowerState failure ends the wait with that
	 * exception at once.
	 */
	public boolean waitForShutdown(HVDesktop desktop, int millis, int maxTries)
			throws ServiceException, InterruptedException
	{

		boolean isOff = false;
		int tries = 0;

		while (!isOff && tries < maxTries)
		{
			JobMgr.getInstance().interruptIfJobCancelled();
			PowerState state = getPowerState(desktop);
			if (state == PowerState.poweredOff)
				isOff = true;
			else
				Thread.sleep(millis);

			tries++;
		}
		return isOff;
	}

	/**
	 * Sets the SunVDICommand KVP item on the guest. ModifyKVPItems is tried first, and any failure
	 * of it, such as the key not existing yet, falls back to AddKVPItems, whose failure is passed
	 * on to the caller.
	 */
	public void setVDIProperty(HVDesktop desktop, String key)
			throws ServiceException
	{
		try
		{
			doKVPAction(desktop, "ModifyKVPItems", "SunVDICommand", key);
		}
		catch (ServiceException e)
		{
			doKVPAction(desktop, "AddKVPItems", "SunVDICommand", key);
		}
	}

	/**
	 * Removes the SunVDICommand item, passing empty data. Every failure is swallowed, so unsetting
	 * a key that does not exist is not an error.
	 */
	public void unsetVDIProperty(HVDesktop desktop) throws ServiceException
	{
		try
		{
			doKVPAction(desktop, "RemoveKVPItems", "SunVDICommand", "");
		}
		catch (ServiceException e)
		{
			// no such key, fail silently
		}
	}

	/**
	 * Invokes one KVP method on the management service with a single Msvm_KvpExchangeDataItem made
	 * of Name, Source and Data. Every failure becomes a ServiceException without its cause, which
	 * setVDIProperty relies on to choose its fallback.
	 */
	private void doKVPAction(HVDesktop d, String action, String key,
			String data) throws ServiceException
	{
		try
		{
			Invoke m = new Invoke(mConnection, getProvider(), action);
			m.addMethodParam("TargetSystem", d);

			SettingData sd = new SettingData("Msvm_KvpExchangeDataItem");

			SettingData.Property name = new SettingData.Property("Name",
					"Msvm_KvpExchangeDataItem", "string");
			name.addValue(key);
			sd.addProperty(name);

			SettingData.Property s = new SettingData.Property("Source",
					"Msvm_KvpExchangeDataItem", "uint16");
			s.addValue("0");
			sd.addProperty(s);

			SettingData.Property dataItem = new SettingData.Property("Data",
					"Msvm_KvpExchangeDataItem", "string");
			dataItem.addValue(data);
			sd.addProperty(dataItem);

			m.addMethodParam("DataItems", sd);

			m.invokeAndWait();
		}
		catch (Exception e)
		{
			throw new ServiceException("KVP Error: " + d.toString() + ": "
					+ e.getMessage());
		}
	}

	/**
	 * Removes the VM: network is unassigned first (failures only logged), then
	 * DestroyVirtualSystem runs. When the call fails with an InvalidState return code, the VM is
	 * powered off if it is not already and the same invocation is retried once. The disk is
	 * unmounted in every outcome.
	 */
	public void destroyVM(HVDesktop desktop) throws ServiceException
	{
		try
		{
			// Network removal is best effort so that a missing or broken network setup cannot stop
			// the VM from being destroyed.
			unassignNetwork(desktop);
		}
		catch (Exception e)
		{
			mLogger.finest("Error removing network for desktop: " + desktop
					+ ": " + e.getMessage());
		}

		// Declared outside the try so the handler can read the return code and reuse the same
		// invocation for the retry; it is still null if getProvider or the Invoke constructor
		// failed.
		Invoke m = null;
		try
		{
			m = new Invoke(mConnection, getProvider(), "DestroyVirtualSystem");
			m.addMethodParam("ComputerSystem", desktop);
			m.invokeAndWait();
		}
		catch (ServiceException e)
		{
			// Destroying failed. On an invalid state return code we shut the
			// VM down if it is not powered off and try again.

			if (m == null || m.getReturnCode() != Invoke.ReturnCode.InvalidState)
			{
				mLogger.finest("Error destroying VM for desktop: " + desktop
						+ ": " + e.getMessage());
				throw e;
			}
			else
			{
				try
				{

					// Power state is checked before retrying, since DestroyVirtualSystem is
					// retried only after a powered-on VM is stopped.
					PowerState state = getPowerState(desktop);

					if (state != PowerState.poweredOff)
					{
						stopDesktop(desktop);
					}

					// Try again to cut the VM adrift
					m.invokeAndWait();
				}
				catch (ServiceException ee)
				{
					mLogger.finest("Error destroying VM for desktop: "
							+ desktop + ": " + ee.getMessage());

					throw ee;
				}
			}
		}
		finally
		{
			// Unmount the disk only after the power state has been checked
			mDiskManager.unmountDisk(desktop);
		}
	}

	/**
	 * Defines a new VM named after the desktop through DefineVirtualSystem and returns the id
	 * Hyper-V assigned. The id is read from the Name selector of the DefinedSystem reference in
	 * the method output.
	 */
	public String createVM(HVDesktop desktop) throws ServiceException
	{
		String id = null;
		try
		{
			Invoke m = new Invoke(mConnection, getProvider(),
					"DefineVirtualSystem");

			SettingData sd = new SettingData(VSGSD);

			SettingData.Property name = new SettingData.Property("ElementName",
					"CIM_ManagedElement", "string");
			name.addValue(desktop.getName());
			sd.addProperty(name);

			// The automatic startup, shutdown and recovery actions are sent as fixed numeric codes
			// 0, 2 and 0.
			SettingData.Property on = new SettingData.Property(
					"AutomaticStartupAction", VSGSD, "uint16");
			on.addValue("0");
			sd.addProperty(on);

			SettingData.Property off = new SettingData.Property(
					"AutomaticShutdownAction", VSGSD, "uint16");
			off.addValue("2");
			sd.addProperty(off);

			SettingData.Property recovery = new SettingData.Property(
					"AutomaticRecoveryAction", VSGSD, "uint16");
			recovery.addValue("0");
			sd.addProperty(recovery);

			m.addMethodParam("SystemSettingData", sd);

			m.invokeAndWait();

			// Aliases supplies the namespace bindings for the p:, a: and w: prefixes used in the
			// expression below.
			ResourceState state = m.getState();
			XPath xpath = XPathFactory.newInstance().newXPath();
			xpath.setNamespaceContext(Aliases.getNamespaceContext(VSMS));

			String expr = "//p:DefineVirtualSystem_OUTPUT/p:DefinedSystem/"
					+ "a:ReferenceParameters/w:SelectorSet/"
					+ "w:Selector[@Name=\"Name\"]";

			id = xpath.evaluate(expr, state.getDocument());

		}
		catch (Exception e)
		{
			throw new ServiceException("Error creating desktop "
					+ desktop.getName() + ": " + e.getMessage(), e);
		}

		// An empty or missing id is treated as a failure even when the invocation itself
		// succeeded.
		if (id == null || id.equals(""))
			throw new ServiceException("Could not get id for "
					+ desktop.getName());
		else
			return id;
	}

	public void assignDVDController(HVDesktop d) throws ServiceException
	{
		mDiskManager.addDVDController(d);
	}

	public void assignDisk(HVDesktop d) throws ServiceException
	{
		mDiskManager.mountDisk(d);
	}

	public void unassignDisk(HVDesktop desktop) throws ServiceException
	{
		mDiskManager.unmountDisk(desktop);
	}

	public String getMountedISO(HVDesktop d) throws ServiceException
	{
		return mDiskManager.getMountedISO(d);
	}

	public void mountISO(HVDesktop d, String path) throws ServiceException
	{
		mDiskManager.mountISO(d, path);
	}

	public void unmountISO(HVDesktop d) throws ServiceException
	{
		mDiskManager.unmountISO(d);
	}

	public LinkedList<NetworkAdapter> getNetworkAdapters(boolean includeSystemSwitches) throws ServiceException
	{
		return mNetworkManager.getNetworkAdapters(includeSystemSwitches);
	}

	public void assignNetwork(HVDesktop d) throws ServiceException
	{
		mNetworkManager.assignNetwork(d);
	}

	public void unassignNetwork(HVDesktop desktop) throws ServiceException
	{
		mNetworkManager.unassignNetwork(desktop);
	}

	public void checkMacAddresses(HVDesktop desktop) throws ServiceException
	{
		mNetworkManager.checkMacAddresses(desktop);
	}

	/**
	 * Fetches the VM's KVP exchange component and collects the key/value pairs embedded in its
	 * GuestExchangeItems and GuestIntrinsicExchangeItems elements into one table.
	 */
	public Hashtable<String, String> getGuestProperties(HVDesktop desktop)
			throws ServiceException
	{
		Hashtable<String, String> properties = new Hashtable<String, String>();
		try
		{
			Query q = new Query(mConnection,
					"http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/",
					KEC);
			q.addSelector("SystemCreationClassName", CS);
			q.addSelector("DeviceID",
					"Microsoft:2A34B1C2-FD73-4043-8A5B-DD2159BC743F");
			q.addSelector("CreationClassName", "Msvm_KvpExchangeComponent");
			q.addSelector("SystemName", desktop.getExternalId());

			q.execute();

			ResourceState response = q.getResource().get();

			// Intrinsic items are added second, so for a key present in both lists the intrinsic
			// value wins.
			properties.putAll(extractKvps(response.getDocument(),
					"p:GuestExchangeItems"));
			properties.putAll(extractKvps(response.getDocument(),
					"p:GuestIntrinsicExchangeItems"));
		}
		catch (Exception e)
		{
			throw new ServiceException("Failed to get KVPs", e);
		}

		return properties;
	}

	/**
	 * Returns the file version of vmms.exe as reported by wmic, or an empty string if the command
	 * fails or no version line is found; errors during execution are only logged.
	 */
	public String getHyperVVersion()
	{
		String version = "";

        WindowsCommand command = new WindowsCommand(mConnection,
            "wmic", "datafile", "where", "name='c:\\\\windows\\\\system32\\\\vmms.exe'", "get", "version");
        mLogger.fine("Executing command to get Hyper-V version: '" + command.toString() + "'");
        try
        {
            // A non-zero status is only logged; stdout is still scanned below.
            int commandStatus = command.execute();
            if (commandStatus !=0 ) {
                mLogger.fine("Failed to get Hyper-V version. Command returned: " + commandStatus);
            }
            List<String> lines = command.getStdout();
            for (String line : lines)
            {
               String tline = line.trim();
               // The first trimmed line whose first character is a digit or '+' is taken as the
               // version, which skips the header line that wmic prints before the value.
               if (tline.matches("[\\d+].*")) {
                   version = tline;
                   break;
               }

            }
        } catch (Exception e) {
            mLogger.fine("Failed to get Hyper-V version. " + e.getMessage());
        }
        return version;
	}

	/**
	 * Lists the .iso files in a share on the given host. A first plain dir checks that the
	 * directory can be listed and throws "mount_iso_retrieval_error" if not; a second dir
	 * restricted to *.iso supplies the names.
	 */
	public LinkedList<String> getISOImages(String host, String path) throws ServiceException {
		mLogger.fine("HVConnection.getISOImages...");
		WindowsCommand command = new WindowsCommand(mConnection,
		    "dir", "/B", constructNetworkPath(host, path));
		mLogger.fine("Executing ISO command: '" + command.toString() + "'");

		if (command.execute() != 0) {
			throw new ServiceException("mount_iso_retrieval_error");
		}

		// The result set from the "dir" command can have all manner of output
		// besides ".iso" file names. Let's process the result set and return
		// a list containing just ISO image file names.
		LinkedList<String> isoImageList = new LinkedList<String>();
		// Example: host "srv" and path "isos" give the pattern \\srv\isos\*.iso, with /B returning
		// bare file names.
		WindowsCommand command2 = new WindowsCommand(mConnection,
		    "dir", "/B", constructNetworkPath(host, path) + "*.iso");
		mLogger.fine("Executing ISO command: '" + command2.toString() + "'");
		int commandStatus = command2.execute();
		// A failing second listing, such as when no .iso file matches, yields an empty list rather
		// than an error.
		if (commandStatus == 0) {
			List<String> nameList = command2.getStdout();
			for (String item : nameList) {
				item = item.trim();
				mLogger.fine("Got line: '" + item + "'");
				// Five characters is the shortest possible name, for example "a.iso", so blank and
				// shorter lines are dropped.
				if (item.length() >= 5) {
					isoImageList.add(item);
				}
			}
		}
		return isoImageList;
	}

	/**
	 * Builds a UNC directory path, adding the leading double backslash, the separator and the
	 * trailing backslash only when they are missing. Example: "srv" and "isos" give \\srv\isos\,
	 * and "\\srv" with "\isos\" gives the same result.
	 */
	private String constructNetworkPath(String host, String share) {
		StringBuilder path = new StringBuilder();
		if (!host.startsWith("\\\\")) {
			path.append("\\\\");
		}
		path.append(host);
		if (!share.startsWith("\\")) {
			path.append("\\");
		}
		path.append(share);
		if (!share.endsWith("\\")) {
			path.append("\\");
		}
		return path.toString();
	}

	/**
	 * Finds every element with the given qualified tag name and parses each child node's value as
	 * its own XML document through addKvp. Text children carry the embedded KVP XML.
	 */
	private Hashtable<String, String> extractKvps(Document d, String tag)
			throws Exception
	{
		Hashtable<String, String> kvps = new Hashtable<String, String>();
		NodeList nl = d.getElementsByTagName(tag);
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList children = n.getChildNodes();
			for (int j = 0; j < children.getLength(); j++)
			{
				Node child = children.item(j);
				String kvp = child.getNodeValue();
				addKvp(kvp, kvps);
			}
		}
		return kvps;
	}

	/**
	 * Parses one embedded KVP instance with external entities, external DTD loading and XInclude
	 * switched off. For each PROPERTY whose NAME is "Name", its text becomes the key and the text
	 * of the first PROPERTY named Data becomes the value.
	 */
	private void addKvp(String kvp, Hashtable<String, String> kvps)
			throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// the KVP data comes from the guest, so external entities are not resolved
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder b = dbf.newDocumentBuilder();
		// getBytes uses the platform default charset to turn the embedded string back into bytes
		// for the parser.
		Document d = b.parse(new ByteArrayInputStream(kvp.getBytes()));
		NodeList nl = d.getElementsByTagName("PROPERTY");
		for (int i = 0; i < nl.getLength(); i++)
		{
			Element e = (Element) nl.item(i);
			String name = e.getAttribute("NAME");
			if ("Name".equals(name))
			{
				// Evaluated as a string, the XPath returns the text of the first matching Data
				// node in document order, or an empty string if none exists.
				Object o = mXpath.evaluate("//PROPERTY[@NAME='Data']", d);
				kvps.put(e.getTextContent(), (String) o);
			}
		}
	}

	/**
	 * The lookup runs only once; later calls reuse the cached resource for the life of this
	 * object.
	 */
	private Resource getProvider() throws ServiceException
	{
		if (mProviderResource == null)
		{
			mProviderResource = getService(VSMS, "vmms");
		}
		return mProviderResource;
	}

	/**
	 * Locates a single management service by class and name on the connected host, adding the
	 * connection's system name as a selector.
	 */
	private Resource getService(String service, String name)
			throws ServiceException
	{
		// Looks up a management service of the given class and name on the
		// connected system.

		Query q = new Query(mConnection,
				"http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/",
				service);
		q.addSelector("SystemCreationClassName", CS);
		q.addSelector("CreationClassName", service);
		q.addSelector("Name", name);
		q.addSelector("SystemName", mConnection.getSystemName());

		return q.getResource();
	}

	/**
	 * Background loop started by open(). It runs until stop(): each cycle updates reachability
	 * from a connection ping plus a check of the management service, logs changes in reachability,
	 * sleeps 3 seconds, and then destroys at most one queued orphan VM if the host is reachable.
	 */
	private class HVConnectionMonitor implements Runnable
	{
		private WSManConnection mConnection;
		private List<String> mOrphans;
		/**
		 * Starts true so that the first failed cycle is logged as a lost connection.
		 */
		private boolean mReachable = true;
		private boolean mKeepRunning = true;

		private HVConnectionMonitor(WSManConnection c)
		{
			mConnection = c;
			mOrphans = new ArrayList<String>();
		}

		public void stop()
		{
			mKeepRunning = false;
		}

		@Override
		public void run()
		{
			// Interrupts during the sleep are ignored, so only stop() ends this loop.
			while (mKeepRunning)
			{
				boolean wasReachable = mReachable;
                try
                {
                    // The management service is only checked after the basic ping succeeds; any
                    // exception from either check counts as unreachable.
                    if (mConnection.pingConnection(1000))
                    {
                        mReachable = pingVMService();
                    } else
                    {
                        mReachable = false;
                    }
                } catch (Exception e)
                {
                    mReachable = false;
                }

				// log changes of the connection status
				if (mReachable != wasReachable)
				{
					if (mReachable)
					{
						mLogger.info("Re-established connection to "
								+ mConnection.getIpOrDns());
					}
					else
					{
						mLogger.warning("Lost connection to "
								+ mConnection.getIpOrDns());
					}
				}

				try
				{
					Thread.sleep(3000);
				}
				catch (InterruptedException e)
				{
					// NOP
				}

				// destroy one pending orphan VM per cycle
				if (isReachable())
				{
                    // This isReachable resolves to the monitor's own method and reads its latest
                    // result. The id is removed before the destroy attempt, so an orphan whose
                    // destroy fails is logged and not retried.
                    if (!mOrphans.isEmpty())
                    {
                        HVDesktop d = new HVDesktop();
                        d.setExternalId(mOrphans.remove(0));
                        try
                        {
                            destroyVM(d);
                        } catch (Exception e)
                        {
                            mLogger.finest("Error destroying orphan Hyper-V VM: " + e.getMessage());
                        }
                    }
				}
			}
		}

		public boolean isReachable()
		{
			return mReachable;
		}

		/**
		 * Orphan ids are appended here from caller threads and removed from the front by the run
		 * loop.
		 */
		public void addOrphan(String id)
		{
			mOrphans.add(id);
		}

		/**
		 * This method checks the OperationalStatus for a system element called
		 * Msvm_VirtualSystemManagementService. This proves that, not only can
		 * we get to Hyper-V, but that we can query its virtual system
		 * management service.
		 */
		private boolean pingVMService()
		{
			Query q = new Query(mConnection,
					"http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/",
					"Msvm_VirtualSystemManagementService");
			q.addSelector("SystemCreationClassName", CS);
			q.addSelector("CreationClassName",
					"Msvm_VirtualSystemManagementService");
			q.addSelector("Name", "vmms");
			q.addSelector("SystemName", mConnection.getSystemName());
			q.addField(OPERATIONAL_STATUS);

			// Stays -1 unless the query returns a parseable status, so any query error reports the
			// service as unreachable.
			int status = -1;
            try
            {
                q.execute();
                Iterator<Map<String, String>> it = q.getResult();
                if (it.hasNext())
                {
                    Map<String, String> props = it.next();
                    String s = props.get(OPERATIONAL_STATUS);
                    status = Integer.valueOf(s);
                }
            } catch (Exception e)
            {
                // do nothing, the status of -1 marks the service as unreachable
            }

			if (status == OPERATIONAL_STATUS_OK)
				return true;
			else
				return false;
		}
	}

	/**
	 * Numeric codes paired with state names, read back through code().
	 */
	private enum RequestedState
	{
		Enabled(2), Disabled(3), Reboot(10), Reset(11), Paused(32768), Suspended(
				32769);

		private int mCode;

		private RequestedState(int code)
		{
			mCode = code;
		}

		public int code()
		{
			return mCode;
		}
	}

	/**
	 * Maps Hyper-V EnabledState codes to the service's PowerState. Transitional states map to the
	 * state the VM is treated as being in: starting counts as poweredOff; snapshotting, saving,
	 * stopping and pausing as running; resuming as paused.
	 */
	private enum EnabledState
	{
		unknown(0, PowerState.unknown), enabled(2, PowerState.running), disabled(
				3, PowerState.poweredOff), paused(32768, PowerState.paused), suspended(
				32769, PowerState.suspended), starting(32770,
				PowerState.poweredOff), snapshotting(32771,
				PowerState.running), saving(32773, PowerState.running), stopping(
				32774, PowerState.running), pausing(32776, PowerState.running), resuming(
				32777, PowerState.paused);

		private final int mCode;
		private final PowerState mPowerState;

		private EnabledState(int code, PowerState state)
		{
			mCode = code;
			mPowerState = state;
		}

		public PowerState toPowerState()
		{
			return mPowerState;
		}

		/**
		 * Parses the decimal string and maps it through valueOf(int). A null or non-numeric string
		 * throws NumberFormatException, and an unlisted code throws IllegalArgumentException.
		 */
		public static EnabledState fromString(String code)
		{
			return EnabledState.valueOf(Integer.valueOf(code));
		}

		public String codeToString()
		{
			return String.valueOf(mCode);
		}

		/**
		 * Linear lookup by code, for example 32769 returns suspended. This overloads the enum's
		 * generated valueOf(String), so a name such as "enabled" would still resolve through that
		 * other method.
		 */
		public static EnabledState valueOf(int code)
		{
			if (code == EnabledState.unknown.mCode)
			{
				return EnabledState.unknown;
			}
			else if (code == EnabledState.enabled.mCode)
			{
				return EnabledState.enabled;
			}
			else if (code == EnabledState.disabled.mCode)
			{
				return EnabledState.disabled;
			}
			else if (code == EnabledState.paused.mCode)
			{
				return EnabledState.paused;
			}
			else if (code == EnabledState.suspended.mCode)
			{
				return EnabledState.suspended;
			}
			else if (code == EnabledState.starting.mCode)
			{
				return EnabledState.starting;
			}
			else if (code == EnabledState.snapshotting.mCode)
			{
				return EnabledState.snapshotting;
			}
			else if (code == EnabledState.saving.mCode)
			{
				return EnabledState.saving;
			}
			else if (code == EnabledState.stopping.mCode)
			{
				return EnabledState.stopping;
			}
			else if (code == EnabledState.pausing.mCode)
			{
				return EnabledState.pausing;
			}
			else if (code == EnabledState.resuming.mCode)
			{
				return EnabledState.resuming;
			}
			else
				throw new IllegalArgumentException("Invalid EnabledState");
		}
	};
}
