/*
 * Implements the desktop subcommands of the vdaadm command line. Each do* method reads its
 * operands and -p properties from the SubCommand framework, then queries or changes desktops
 * through the MBeanProxyFactory service proxies. It writes localized messages from the shared
 * mMsgs bundle to out or err. Return codes follow one pattern: 0 on success, 2 when the input or a
 * desktop's state rules the action out, and 1 when the service throws a ServiceException. Static
 * helpers map command-line property names to service attribute keys and back, and fill the
 * OutputPropList sections that ReadableOutputFormatter renders for show-desktop and
 * get-desktop-props. Nested enums turn service audio, power-state and status values into display
 * labels.
 */
package com.sun.vda.cli.vdaadm;

import com.sun.vda.cli.framework.Option;
import com.sun.vda.cli.framework.SubCommand;
import com.sun.vda.cli.framework.output.Message;
import com.sun.vda.cli.framework.output.OutputPropList;
import com.sun.vda.cli.framework.output.ReadableOutputFormatter;
import com.sun.vda.service.api.MBeanProxyFactory;
import com.sun.vda.service.api.ServiceException;

import java.io.InputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each do* method is the body of one subcommand and works on the operand and option values that
 * SubCommand exposes through getOperand, getOperandValue, getOption and getProperty.
 */
public class DesktopSubCommand extends SubCommand {

	// Options

	private static final String REMOVE_VC_OPT = "r";
	/**
	 * Option letters. doDeleteDesktop checks REMOVE_VC_OPT and FORCE_OPT, and a non-null value
	 * list means the flag was given. doStopDesktop reads its force switch from the p option
	 * instead.
	 */
	private static final String FORCE_OPT = "f";
	private static final String UNDO_OPT = "u";

	// Desktop properties

	private static final String NAME_PROP = "name";
	/**
	 * Property names a user may give inside the -p option. The mapCommon* and mapVB* methods
	 * translate them to service attribute keys such as description or AudioController.
	 */
	private static final String COMMENT_PROP = "comment";
	private static final String POOL_PROP = "pool";
	private static final String MEMORY_PROP = "memory";
	private static final String DISK_PROP = "disk";

	private static final String HARD_DRIVE_PROP = "hard-drive";
	private static final String VIDEO_MEMORY_PROP = "video-memory";
	private static final String AUDIO_ENABLED_PROP = "audio-adapter-enabled";
	private static final String AUDIO_ADAPTER_PROP = "audio-adapter-type";

	private static final String HOSTNAME_PROP = "hostname";
	private static final String PATH_PROP = "path";

	private static final String NFS_EXPORT_PROP = "nfs";


	/**
	 * Shown in the assignment-type row when the service reports no assignment type, or an empty
	 * one.
	 */
	private static final String EMPTY_STRING = "";

	// Message
	private static Message mMsgs = new Message("com.sun.vda.cli.CLIMessages");

	/**
	 * Gets all desktop properties supported by vdaadm.
	 * 
	 * @return Set A Set of property names.
	 */
	public static Set<String> getValidDesktopProperties() {

		// get-desktop-props and set-desktop-props check the given -p keys against this set through
		// Validator.validateProps with the message key desktop_prop_invalid. pool and disk, which
		// create-desktop reads, are not in it.
		Set<String> props = new HashSet<String>();

		props.add(NAME_PROP);
		props.add(COMMENT_PROP);
		props.add(MEMORY_PROP);
		props.add(HARD_DRIVE_PROP);
		props.add(VIDEO_MEMORY_PROP);
		props.add(AUDIO_ADAPTER_PROP);
		props.add(AUDIO_ENABLED_PROP);

		return props;
	}

	/**
	 * Finds a desktop in one pool by exact, case-sensitive name, asking the service only for id
	 * and name. The first match is returned as that two-key Hashtable. Null comes back when
	 * desktopName is null or no desktop matches. doCreateDesktop uses a non-null result to refuse
	 * a duplicate name.
	 */
	public static Hashtable<String, Object> getDesktop(String desktopName,
			String poolId, MBeanProxyFactory proxyFactory)
			throws ServiceException {
		if (desktopName != null) {
			// Get properties for all desktops from a given pool
			LinkedList<Hashtable<String, Object>> desktops = null;
			LinkedList<String> props = new LinkedList<String>();
			props.add("id");
			props.add("name");
			desktops = proxyFactory.getPool().getDesktops(poolId, props);
			Iterator iterator = desktops.iterator();
			while (iterator.hasNext()) {
				Hashtable desktop = (Hashtable) iterator.next();
				String name = (String) desktop.get("name");
				if (desktopName.equals(name)) {
					return desktop;
				}
			}
		}
		return null;
	}

	/**
	 * Gets a pool id for desktop.
	 * 
	 * @param desktopId a desktop id
	 * @param proxyFactory MBean proxy factory.
	 * @return A pool id.
	 */
	public static String getPoolIdForDesktop(String desktopId,
			MBeanProxyFactory proxyFactory) throws ServiceException {
		// Walks every pool and lists its desktops one pool at a time until a desktop with this id
		// turns up, so the cost is one getDesktops call per pool scanned. Null is returned for a
		// null id or when no pool holds the desktop.
		if (desktopId != null) {
			LinkedList<Hashtable<String, Object>> pools = proxyFactory
					.getPoolMgr().getPools();
			// The same two-key request list is reused for every pool in the loop.
			LinkedList<String> props = new LinkedList<String>();
			props.add("id");
			props.add("name");

			for (Hashtable<String, Object> pool : pools) {
				String poolId = (String) pool.get("id");

				// Get properties for all desktops from a given pool
				LinkedList<Hashtable<String, Object>> desktops = proxyFactory
						.getPool().getDesktops(poolId, props);

				Iterator iterator = desktops.iterator();
				while (iterator.hasNext()) {
					Hashtable desktop = (Hashtable) iterator.next();
					String id = (String) desktop.get("id");
					if (desktopId.equals(id)) {
						return poolId;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Service attribute keys that show-desktop requests for a VB desktop. Each key feeds a row in
	 * setGeneralProperties, setGuestOsProperties, setVBResourceProperties or
	 * setMachineConfigProperties, so a new row in those methods also needs its key added here.
	 */
	private static LinkedList<String> getVBDesktopProperties() {
		LinkedList props = new LinkedList<String>();
		props.add("id");
		props.add("externalId");
		props.add("name");
		props.add("desktopProviderType");
		props.add("description");
		props.add("desktopState");
		props.add("desktopPowerState");
		props.add("assignedUser");
		props.add("assignedUserName");
		props.add("assignedUserDn");
		props.add("assignmentType");
		props.add("templateName");
		props.add("desktopIp");
		props.add("ipOrDnsName");
		props.add("desktopOs");
		props.add("memorySize");
		props.add("VideoMemory");
		props.add("extraHardDisks");
		props.add("PAEEnabled");
		props.add("ACPIEnabled");
		props.add("IOApicEnabled");
		props.add("HardDiskBus");
		props.add("IDEController");
		props.add("AudioController");
		props.add("AudioEnabled");
		props.add("NetworkAdapterType");
		props.add("diskSize");
		props.add("HardwareVirtEnabled");
		props.add("HwVirtNestedPaging");
		props.add("desktopHostName");
		props.add("desktopHostId");
		props.add("desktopStorageName");
		props.add("desktopStorageId");
		props.add("zfsPoolName");
		props.add("storageType");
		props.add("mountedISO");
		return props;
	}

	/**
	 * Narrower key list that show-desktop uses for every desktop that is neither VC nor VB. It
	 * omits templateName, the storage keys and the VB hardware keys; setMachineConfigProperties
	 * reads the hardware keys only when isVB holds.
	 */
	private static LinkedList<String> getHVDesktopProperties() {
		LinkedList props = new LinkedList<String>();
		props.add("id");
		props.add("externalId");
		props.add("name");
		props.add("desktopProviderType");
		props.add("description");
		props.add("desktopState");
		props.add("desktopPowerState");
		props.add("assignedUser");
		props.add("assignedUserName");
		props.add("assignedUserDn");
		props.add("assignmentType");
		props.add("desktopIp");
		props.add("ipOrDnsName");
		props.add("desktopHostName");
		props.add("desktopHostId");
		props.add("diskSize");
		props.add("memorySize");
		props.add("VideoMemory");
		props.add("desktopOs");
		props.add("mountedISO");
		return props;
	}

	/**
	 * Run the create-desktop subcommand
	 * 
	 * @param in
	 *            entered by user
	 * @param out
	 * @param err
	 * @param proxyFactory
	 *            Used to make Method call to Management Interface
	 * @return Returns Zero if Success
	 */
	public int doCreateDesktop(InputStream in, Writer out, Writer err,
			MBeanProxyFactory proxyFactory) throws Exception {
		// Takes the first value of the name, pool, memory and disk properties from -p. The pool
		// must resolve to an id and the name must be unused in that pool; each failure returns 2
		// before anything is created.
		int returnValue = 0;

		Option option = getOption("p");
		String name = (String) option.getProperty(NAME_PROP).getValues()
				.get(0);
		String poolName = (String) option.getProperty(
				POOL_PROP).getValues().get(0);
		String memory = (String) option.getProperty(MEMORY_PROP)
				.getValues().get(0);
		String disk = (String) option.getProperty(DISK_PROP)
				.getValues().get(0);

		try {

			// Get pool id
			String poolId = PoolSubCommand.getPoolId(poolName, proxyFactory);
			if (poolId == null) {
				writeMsg(err, mMsgs.get("pool_not_found", poolName));
				return 2;
			}

			// Check if desktop exists
			if (getDesktop(name, poolId, proxyFactory) != null) {
				writeMsg(err, mMsgs.get("desktop_create_exist"));
				return 2;
			}

			// Memory and disk (bytes) are passed to the service as the strings given, without conversion.
			Hashtable<String, Object> desktop = new Hashtable<String, Object>();
			desktop.put("name", name);
			desktop.put("memorySize", memory);
			desktop.put("diskSize", disk);
			// createDesktops takes a list, so the single desktop map is wrapped in a one-element
			// list.
			LinkedList desktops = new LinkedList<Hashtable<String, Object>>();
			desktops.add(desktop);

			proxyFactory.getPool().createDesktops(poolId, desktops);

			writeMsg(out, mMsgs.get("desktop_create_success"));
		} catch (ServiceException ex) {
			writeMsg(err, mMsgs.get("desktop_create_error"));
			writeEndOfLine(err);
			writeMsg(err, ex.getMessage());
			returnValue = 1;
		}
		return returnValue;
	}

	/**
	 * Run the delete-desktop subcommand
	 * 
	 * @param in
	 *            entered by user
	 * @param out
	 * @param err
	 * @param proxyFactory
	 *            Used to make Method call to Management Interface
	 * @return Returns Zero if Success
	 */
	public int doDeleteDesktop(InputStream in, Writer out, Writer err,
			MBeanProxyFactory proxyFactory) throws Exception {
		// Each operand is handled on its own. Non-integer ids are collected and reported together
		// after the loop. Missing desktops, and in-use desktops without the force flag, are
		// reported at once and skipped. Any of these sets the result to 2 while the remaining ids
		// are still processed.
		int returnValue = 0;

		try {
			boolean deleteVC = false;
			boolean force = false;
			if (getOption(REMOVE_VC_OPT).getValues() != null) {
				deleteVC = true;
			}
			if (getOption(FORCE_OPT).getValues() != null) {
				force = true;
			}

			List<String> desktopIds = getOperand().getValues();

			// isInUse decides whether force is needed, and poolId drives the VC check after
			// removal; name is used only in messages.
			LinkedList props = new LinkedList<String>();
			props.add("id");
			props.add("name");
			props.add("isInUse");
			props.add("poolId");

			// Validate ids
			LinkedList invalidIds = new LinkedList<String>();

			for (String desktopId : desktopIds) {
				if (!Utilities.isInteger(desktopId)) {
					invalidIds.add(desktopId);
					continue;
				}

				// Get desktop's properties
				Hashtable desktopProps = proxyFactory.getDesktop().getInfo(
						desktopId, "desktop", props);

				if (desktopProps == null) {
					writeMsg(err, mMsgs.get("desktop_not_found",
							desktopId));
					returnValue = 2;
					continue;
				}

				boolean isInUse = (Boolean) desktopProps.get("isInUse");
				String name = (String) desktopProps.get("name");

				if (isInUse && (!force)) {
					writeMsg(err, mMsgs.get("desktop_delete_force_missing",
							          name, desktopId));
					returnValue = 2;
					continue;
				}

				// The pool passed to removeDesktops comes from this scan over all pools, while the
				// VC check below uses the poolId that getInfo reported.
				String poolId = getPoolIdForDesktop(desktopId, proxyFactory);

				// Delete desktop and get job id
				LinkedList desktops = new LinkedList<String>();
				desktops.add(desktopId);
				// A ServiceException here or later ends the whole loop with code 1. Desktops
				// removed for earlier ids stay removed, and later ids are not tried.
				proxyFactory.getPool().removeDesktops(poolId, desktops, deleteVC);

				boolean isVCPool = PoolSubCommand.isVCPool(
						(String) desktopProps.get("poolId"), proxyFactory);

				// Report a job, except for a VC pool without VC removal,
				// which is reported as success
				if ((deleteVC && isVCPool) || !isVCPool) {
					writeMsg(out, mMsgs.get("desktop_delete_job", name, 
						desktopId));
				} else {
					writeMsg(out, mMsgs.get("desktop_delete_success", 
						name, desktopId));
				}
			}

			if (!invalidIds.isEmpty()) {
				writeMsg(err, mMsgs.get("desktop_invalid_id",
						invalidIds.toString()));
				returnValue = 2;
			}
		} catch (ServiceException ex) {
			writeMsg(err, mMsgs.get("desktop_delete_error"));
			writeEndOfLine(err);
			writeMsg(err, ex.getMessage());
			returnValue = 1;
		}
		return returnValue;
	}

	/**
	 * Run the convert-desktop subcommand
	 * 
	 * @param in
	 *            entered by user
	 * @param out
	 * @param err
	 * @param proxyFactory
	 *            Used to make Method call to Management Interface
	 * @return Returns Zero if Success
	 */
	public int doConvertDesktop(InputStream in, Writer out, Writer err,
			MBeanProxyFactory proxyFactory) throws Exception {
		int returnValue = 0;

		try {
			// Desktops are read through the pool proxy with a null pool argument, asking for the
			// name, state and provider-type fields the checks below need.
			List<String> desktopIds = getOperand().getValues();

			// Get desktop properties for each desktop and services jobId
			LinkedList props = new LinkedList<String>();
			props.add("id");
			props.add("name");
			props.add("desktopState");
			props.add("desktopPowerState");
			props.add("desktopProviderType");

			for (String desktopId : desktopIds) {

				// Get desktop properties
				Hashtable desktopProps = proxyFactory.getPool().getDesktop(
						null, desktopId, props);

				if (desktopProps == null) {
					writeMsg(err, mMsgs.get("desktop_not_found",
							desktopId));
					returnValue = 2;
					continue;
				}

				// Both states are compared with equals on the raw service strings, so only exactly
				// desktopPowerStateOff together with desktopStateAvailable passes. For example, a
				// running available desktop or an off defective one is refused with code 2.
				String desktopState = (String) desktopProps
						.get("desktopState");
				String desktopPowerState = (String) desktopProps
						.get("desktopPowerState");

				// Err out if desktop is neither HV nor VB
				if (!Utilities.isHV(desktopProps) &&
						!Utilities.isVB(desktopProps)) {
					writeMsg(err, mMsgs.get("desktop_convert_not_vc",
							desktopId));
					returnValue = 2;
					continue;
				}

				// Err out unless the desktop is powered off and available
				if ((!desktopPowerState.equals(
						"desktopPowerStateOff")) ||
						(!desktopState.equals("desktopStateAvailable"))) {
					writeMsg(err, mMsgs.get(
							"desktop_convert_invalid_status", desktopId));
					returnValue = 2;
					continue;
				}

				// Convert desktop and get jobId
				String desktopName = (String) desktopProps.get("name");
				// The conversion returns a job id, which is printed together with the desktop's
				// name.
				String jobId = proxyFactory.getPool().convertDesktopToTemplate(
						desktopId);
				writeMsg(out, mMsgs.get("desktop_convert_job",
						desktopName, jobId));
			}
		} catch (ServiceException ex) {
			writeMsg(err, mMsgs.get("desktop_convert_error"));
			writeEndOfLine(err);
			writeMsg(err, ex.getMessage());
			returnValue = 1;
		}
		return returnValue;
	}

	/**
	 * Duplicates a VBox desktop given by its id.
	 * 
	 * @param in
	 *            entered by user
	 * @param out
	 * @param err
	 * @param proxyFactory
	 *            Used to make Method call to Management Interface
	 * @return Returns Zero if Success
	 */
	public int doDuplicateDesktop(InputStream in, Writer out, Writer err,
			MBeanProxyFactory proxyFactory) throws Exception {
		int returnValue = 0;

		// Only the first operand is used; any further ids are ignored.
		String desktopId = (String) getOperand().getValues().get(0);

		try {
			// Get desktop properties for each desktop and services jobId
			LinkedList props = new LinkedList<String>();
			props.add("id");
			props.add("name");
			props.add("poolId");

			// Get desktop properties
			Hashtable desktopProps = proxyFactory.getDesktop().getInfo(
					desktopId, "desktop", props);

			if (desktopProps == null) {
				writeMsg(
						err,
						mMsgs.get("desktop_not_found",
								desktopId));
				return 2;
			}

			// copyVboxDesktop gets the desktop's own pool and a null third argument, and the job
			// id it returns is printed after the info line.
			String poolId = (String) desktopProps.get("poolId");
			String name = (String) desktopProps.get("name");

			// Duplicate desktop and get jobId
			String jobId = proxyFactory.getPool().copyVboxDesktop(poolId,
					desktopId, null);

			writeMsg(out, mMsgs.get("desktop_duplicate_desktop_info",
					name));
			writeEndOfLine(out);
			writeMsg(out, mMsgs.get("action_job_withid", jobId));
		} catch (ServiceException ex) {
			writeMsg(err,
					mMsgs.get("desktop_duplicate_desktop_error", desktopId));
			writeEndOfLine(err);
			writeMsg(err, ex.getMessage());
			returnValue = 1;
		}
		return returnValue;
	}
	
	/**
	 * Run the show-desktop subcommand
	 * 
	 * @param in
	 *            entered by user
	 * @param out
	 * @param err
	 * @param proxyFactory
	 *            Used to make Method call to Management Interface
	 * @return Returns Zero if Success
	 */
	public int doShowDesktop(InputStream in, Writer out, Writer err,
			MBeanProxyFactory proxyFactory) throws Exception {
		int returnValue = 0;

		try {
			// A first, narrow getInfo fetches only poolId and desktopProviderType. The isHV, isVC
			// and isVB checks use these to pick how the full data is loaded.
			String desktopId = getOperandValue();

			// Get properties
			Map desktopProps = null;

			LinkedList props = new LinkedList<String>();
			props.add("poolId");
			props.add("desktopProviderType");
			desktopProps = proxyFactory.getDesktop().getInfo(desktopId,
					"desktop", props);

			// Sections are added to rootList in this order before being filled: general, guest OS,
			// provider resources (left out for HV desktops), then VM.
			OutputPropList rootList = new OutputPropList();
			OutputPropList providerPropList = new OutputPropList();
			OutputPropList guestPropList = new OutputPropList();
			OutputPropList generalPropList = new OutputPropList();
			OutputPropList vmPropList = new OutputPropList();

			rootList.addProperty(mMsgs.get("general_info_label"), generalPropList);
			rootList.addProperty(mMsgs.get("guest_os_label"), guestPropList);

			if (!Utilities.isHV(desktopProps)) {
				rootList.addProperty(mMsgs.get("provider_resources_label"), providerPropList);
			}

			rootList.addProperty(mMsgs.get("vm_label"), vmPropList);

			if (Utilities.isVC(desktopProps)) {
				String poolId = (String) desktopProps.get("poolId");
				// desktopProviderId is appended to the same props list, so the pool getInfo call
				// asks for poolId, desktopProviderType and desktopProviderId together.
				props.add("desktopProviderId");
				Hashtable poolInfo = proxyFactory.getPool().getInfo(poolId, props);
				String desktopProviderId = (String) poolInfo.get("desktopProviderId");

				Map vcDesktopProps = proxyFactory.getVCDesktopProvider().getDesktopInfo(desktopProviderId, desktopId);
				// From here on desktopProps is the VC provider's map. setGeneralProperties,
				// setGuestOsProperties and the later isVC test read their keys from it rather than
				// from the desktop service.
				desktopProps = vcDesktopProps;

				String host = (String) vcDesktopProps.get("vmHost");
				LinkedList<String> storages = (LinkedList<String>) vcDesktopProps.get("vmDatastores");
				providerPropList.addProperty(mMsgs.get("host_label_small"), host);
				providerPropList.addProperty(mMsgs.get("storage_label_small"), storages);

				Long memorySize = (Long) vcDesktopProps.get("vmMemorySizeBytes");
				Long videoMemorySize = (Long) vcDesktopProps.get("vmVideoMemorySizeBytes");
				String soundCard = (String) vcDesktopProps.get("vmSoundCard");

				// Audio shows as enabled whenever the provider reports any sound card name, and as
				// disabled when vmSoundCard is absent.
				String audioEnabled = (soundCard == null) ?
					mMsgs.get("disabled_label") : 
					mMsgs.get("enabled_label");

				String ideController = Utilities.join((LinkedList<String>) vcDesktopProps.get("vmIdeControllers"), ", ");
				LinkedList<String> networkAdapters = (LinkedList<String>) vcDesktopProps.get("vmNetworkAdapters");
				String scsiController = (String) vcDesktopProps.get("vmSCSIController");

				// vmDisks maps each disk name to a Long size, and each entry becomes name:size.
				// For example, a disk named disk1 gives disk1: followed by its readable size.
				// Entries are joined with commas in HashMap iteration order, which is not fixed.
				HashMap<String, Long> disks = (HashMap<String, Long>) vcDesktopProps.get("vmDisks");

				List<String> diskList = new LinkedList<String>();
						
				for (String name : disks.keySet()) {
					String readableSize = Utilities.getHumanReadableSizeFromBytes(disks.get(name));
					diskList.add(name + ":" + readableSize);
				}

				String hardDrive = Utilities.join(diskList, ", ");

				vmPropList.addProperty(mMsgs.get("memory_label"), 
						Utilities.getHumanReadableSizeFromBytes(memorySize));

				vmPropList.addProperty(mMsgs.get("hard_drive_label"), 
						hardDrive);

				vmPropList.addProperty(mMsgs.get("video_mem_label"), 
						Utilities.getHumanReadableSizeFromBytes(videoMemorySize));

				vmPropList.addProperty(mMsgs.get("audio_label"), 
						audioEnabled);

				vmPropList.addProperty(mMsgs.get("audio_type_label"),
						soundCard);
						
				vmPropList.addProperty(mMsgs.get("network_label"),
						networkAdapters);

				vmPropList.addProperty(mMsgs.get("hd_attach_label"),
						scsiController);

				vmPropList.addProperty(mMsgs.get("ide_label"),
						ideController);
			}
			else if (Utilities.isVB(desktopProps)) {
				// VB desktops are reread with the full VB key list, replacing the narrow map. Only
				// they fill the provider section, through setVBResourceProperties.
				props = getVBDesktopProperties();
				desktopProps = proxyFactory.getDesktop().getInfo(desktopId, "desktop", props);

				setVBResourceProperties(desktopProps, providerPropList, true);
			}
			else {
				// Every other provider type is read with the HV key list. For HV desktops the
				// provider section was never added to rootList.
				props = getHVDesktopProperties();
				desktopProps = proxyFactory.getDesktop().getInfo(desktopId, "desktop", props);
			}


			// VC desktops already filled vmPropList from provider data above, so the generic
			// machine rows are added only for the other types.
			if (!Utilities.isVC(desktopProps)) {
				setMachineConfigProperties(desktopProps, vmPropList);
			}

			setGeneralProperties(desktopProps, generalPropList, true);
			setGuestOsProperties(desktopProps, guestPropList, true);

			// Write out results
			out.write (new ReadableOutputFormatter(rootList).getOutput());
		} catch (ServiceException ex) {
			writeMsg(err, mMsgs.get("desktop_show_error"));
			writeEndOfLine(err);
			writeMsg(err, ex.getMessage());
			returnValue = 1;
		}
		return returnValue;
	}

	/**
	 * Run the get-desktop-props subcommand
	 * 
	 * @param in
	 *            entered by user
	 * @param out
	 * @param err
	 * @param proxyFactory
	 *            Used to make Method call to Management Interface
	 * @return Returns Zero if Success
	 */
	public int doGetProps(InputStream in, Writer out, Writer err,
			MBeanProxyFactory proxyFactory) throws Exception {
		int returnValue = 0;

		try {
			// Flow: validate the -p keys, resolve the desktop's pool, read the pool type, build
			// the list of service keys to request, fetch them in one getInfo call, and render them
			// with mapReadValues.
			String desktopId = (String) getOperand().getValues().get(0);
			Option propertyOption = getOption("p");

			// Validates that we recognize these property keys
			Validator.validateProps(propertyOption.getProperties(),
					getValidDesktopProperties(), "desktop_prop_invalid");

			// Get pool id
			String poolId = getPoolId(desktopId, "desktop",
					proxyFactory);
			// A null pool id is reported as desktop_not_found and returns 2 before the pool is
			// read.
			if (poolId == null) {
				writeMsg(
						err,
						mMsgs.get("desktop_not_found",
								desktopId));
				return 2;
			}

			Hashtable pool = getPool(poolId, proxyFactory);
			String providerType = (String) pool.get("type");

			LinkedList propList = new LinkedList();

			// Keys are requested and printed in the order they are added, common keys first. For
			// example, name and memory on a VB desktop give [name, memorySize], printed as the
			// name row and then the memory row in MB.
			propList.addAll(mapCommonReadProperties(propertyOption));

			// The pool type string selects the provider mapping. A TS pool, or any type not
			// listed, gets only the common keys.
			if ("VBDesktopProvider".equals(providerType)) {
				propList.addAll(mapVBReadProperties(propertyOption));
			}
			else if ("HVDesktopProvider".equals(providerType)) {
				propList.addAll(mapHVReadProperties(propertyOption));
			}
			else if ("TSDesktopProvider".equals(providerType)) {
				// No provider-specific properties for TS desktops
			}
			Hashtable<String, Object> results = proxyFactory.getDesktop().getInfo(
					desktopId, "desktop", propList);

			OutputPropList outList = mapReadValues(new OutputPropList(), propList, results);

			// Write out results
			out.write (new ReadableOutputFormatter(outList).getOutput());
		} catch (ServiceException ex) 
		{
			writeMsg(err, mMsgs.get("desktop_readdata_error"));
			writeEndOfLine(err);
			writeMsg(err, ex.getMessage());
			returnValue = 1;
		}
		return returnValue;
	}

	/**
	 * Run the set-desktop-props subcommand
	 * 
	 * @param in
	 *            entered by user
	 * @param out
	 * @param err
	 * @param proxyFactory
	 *            Used to make Method call to Management Interface
	 * @return Returns Zero if Success
	 */
	public int doSetProps(InputStream in, Writer out, Writer err,
			MBeanProxyFactory proxyFactory) throws Exception {
		int returnValue = 0;
		try {
			String desktopId = (String) getOperand().getValues().get(0);
			Option propertyOption = getOption("p");

			// Validates that we recognize these property keys
			Validator.validateProps(propertyOption.getProperties(),
					getValidDesktopProperties(), "desktop_prop_invalid");

			// Get pool id
			String poolId = getPoolId(desktopId, "desktop",
					proxyFactory);
			if (poolId == null) {
				writeMsg(
						err,
						mMsgs.get("desktop_not_found",
								desktopId));
				return 2;
			}

			Hashtable pool = getPool(poolId, proxyFactory);
			String providerType = (String) pool.get("type");

			// Name and comment apply to every pool type. Memory, video memory and audio settings
			// are mapped only for VB pools, so on other pools they pass key validation but are not
			// written.
			Hashtable propMap = new Hashtable();
			propMap.putAll(mapCommonWriteProperties(propertyOption));

			if ("VBDesktopProvider".equals(providerType)) {
				propMap.putAll(mapVBWriteProperties(propertyOption));
			}

			// When no recognized value was given, nothing is sent, no message is printed and the
			// result stays 0. Validation failures inside the mapping methods arrive as
			// ServiceException and end with desktop_setdata_error and code 1.
			if (!propMap.isEmpty()) {
				proxyFactory.getDesktop().setInfo(desktopId,
						"desktop", propMap);
				writeMsg(out, mMsgs.get("desktop_setdata_success"));
			}
		} catch (ServiceException ex) 
		{
			writeMsg(err, mMsgs.get("desktop_setdata_error"));
			writeEndOfLine(err);
			writeMsg(err, ex.getMessage());
			returnValue = 1;
		}
		return returnValue;
	}

	/**
	 * Maps command line properties to com.sun.vda.service.api
	 * 
	 * @param option
	 *            given at command line
	 * @return A list of corresponding com.sun.vda.service.api props
	 */
	public static List<String> mapCommonReadProperties(Option option) {
		// A property counts as requested when its value list is non-null. name maps to the service
		// key name, and comment maps to description.
		List<String> coreProperties = new LinkedList<String>();
		if (option.getProperty(NAME_PROP).getValues() != null) {
			coreProperties.add("name");
		}
				
		if (option.getProperty(COMMENT_PROP).getValues() != null) {
			coreProperties.add("description");
		}

		return coreProperties;
	}

	public static List<String> mapVBReadProperties(Option option) {
		// Keys are added in a fixed order whatever order the user typed them: memory, hard-drive,
		// video-memory, audio-adapter-enabled, then audio-adapter-type.
		List<String> coreProperties = new LinkedList<String>();

		if (option.getProperty(MEMORY_PROP).getValues() != null) {
			coreProperties.add("memorySize");
		}
		
		if (option.getProperty(HARD_DRIVE_PROP).getValues() != null) {
			coreProperties.add("diskSize");
		}

		if (option.getProperty(VIDEO_MEMORY_PROP).getValues() != null) {
			coreProperties.add("VideoMemory");
		}

		if (option.getProperty(AUDIO_ENABLED_PROP).getValues() != null) {
			coreProperties.add("AudioEnabled");
		}

		if (option.getProperty(AUDIO_ADAPTER_PROP).getValues() != null) {
			coreProperties.add("AudioController");
		}

		return coreProperties;
	}

	public static List<String> mapHVReadProperties(Option option) {
		// HV desktops share the VB key mapping unchanged.
		return mapVBReadProperties(option);
	}

	/**
	 * Maps com.sun.vda.service.api values to a OutputPropList
	 * 
	 * @param propList
	 *            A OutputPropList
	 * @param propKeys
	 *            A list of property keys for reading
	 * @param results
	 *            A Map of props to service's values
	 * @return propList A modified OutputPropList
	 */
	public static OutputPropList mapReadValues(OutputPropList propList,
			List<String> propKeys, Hashtable<String, Object> results) {

		// Rows come out in propKeys order, and a key with no branch here is skipped. Each branch
		// casts the service value: String for name and description, Long for the size keys,
		// Boolean for AudioEnabled.
		for (String propKey : propKeys) {

			if (NAME_PROP.equals(propKey)) {
				propList.addProperty(mMsgs.get("name_label"),
						(String) results.get(propKey));
			}
			else if ("description".equals(propKey)) {
				propList.addProperty(mMsgs.get("comment_label"),
						(String) results.get(propKey));
			}
			else if ("memorySize".equals(propKey)) {
				// Sizes go through Utilities conversions and get a unit suffix: MB for memory and
				// video memory, GB for the disk.
				long byteMemory = Utilities.byteToMegabyte((Long) results.get(propKey));
				propList.addProperty(mMsgs.get("memory_label"),
						String.valueOf(byteMemory) + " MB");
			}
			else if ("VideoMemory".equals(propKey)) {
				long byteMemory = Utilities.byteToMegabyte((Long) results.get(propKey));
				propList.addProperty(mMsgs.get("video_mem_label"),
						String.valueOf(byteMemory) + " MB");
			}
			else if ("diskSize".equals(propKey)) {
				long byteDisk = Utilities.byteToGigabyte((Long) results.get(propKey));
				propList.addProperty(mMsgs.get("hard_drive_label"),
						String.valueOf(byteDisk) + " GB");	
			}
			else if ("AudioEnabled".equals(propKey)) {
				// Only Boolean.TRUE shows as enabled; null or false shows as disabled.
				boolean audioEnabled = Boolean.TRUE.equals((Boolean) results.get(propKey));
				propList.addProperty(mMsgs.get("audio_label"), 
						(audioEnabled) ? 
						mMsgs.get("enabled_label") :
						mMsgs.get("disabled_label"));
			}
			else if ("AudioController".equals(propKey)) {
				// The service value is looked up by constant name. A missing value, or one other
				// than AC97 or SB16, adds no row.
				String adapterValue = (String) results.get(propKey);
				VBAudioAdapterType adapterType = null;
				if (adapterValue != null) {
					try {
						// valueOf matches the constant name exactly, so AC97 and SB16 are found,
						// while a lowercase value such as ac97 adds no row.
						adapterType = VBAudioAdapterType.valueOf(adapterValue);
					} catch (IllegalArgumentException e) {
						// Unknown adapter type, no row is added
					}
				}
				if (adapterType != null) {
					propList.addProperty(mMsgs.get("audio_type_label"),	adapterType.getLabel());
				}
			}
		}

		return propList;
	}

	/**
	 * Maps command line property options to service attributes
	 * 
	 * @param options
	 *            A list of command line property options
	 * @return An MBeanProxyFactory-compatible Hashtable of attributes
	 */
	public static Hashtable<String, Object> mapCommonWriteProperties(
			Option options) throws ServiceException {
		Hashtable<String, Object> props = new Hashtable<String, Object>();

		// A name is checked by Validator.validateName before it is stored. An invalid name throws
		// ServiceException with the invalid_desktop_template_name message, and nothing is written.
		// The comment is stored as given.
		if (options.getProperty(NAME_PROP).getValues() != null) {
			String name = (String) options.getProperty(NAME_PROP).getValues().get(0);
			if (name != null) {
				Validator.validateName(name, mMsgs.get("invalid_desktop_template_name"));
				props.put("name", name);
			}
		}

		if (options.getProperty(COMMENT_PROP).getValues() != null) {
			String description = (String) options.getProperty(COMMENT_PROP).getValues().get(0);
			if (description != null) {
				props.put("description", description);
			}
		}

		return props;
	}

	public static Hashtable<String, Object> mapVBWriteProperties(
			Option options) throws ServiceException
	{
		Hashtable<String, Object> props = new Hashtable<String, Object>();

		if (options.getProperty(MEMORY_PROP).getValues() != null) {
			// The value is parsed as a whole number, for example 1024, then checked by
			// validateMemory and stored after megabyteToByte. Text such as 1GB fails
			// Integer.valueOf and becomes a ServiceException with invalid_desktop_memory.
			int memorySize = 0;
			try {
				memorySize = Integer.valueOf(
						(String) options.getProperty(MEMORY_PROP).getValues().get(0));
			} catch (NumberFormatException e) {
				throw new ServiceException(mMsgs.get("invalid_desktop_memory"));
			}

			Validator.validateMemory(memorySize, mMsgs.get(
						"invalid_desktop_memory"));

			props.put("memorySize", Utilities.megabyteToByte(memorySize));
		}

		// Video memory follows the same parse, validate and convert steps, with its own message
		// key.
		if (options.getProperty(VIDEO_MEMORY_PROP).getValues() != null) {
			int videoMemory = 0;
			try {
				videoMemory = Integer.valueOf(
						(String) options.getProperty(VIDEO_MEMORY_PROP).getValues().get(0));
			} catch (NumberFormatException e) {
				throw new ServiceException(mMsgs.get("invalid_desktop_video_memory"));
			}

			Validator.validateMemory(videoMemory, mMsgs.get(
						"invalid_desktop_video_memory"));

			props.put("VideoMemory", Utilities.megabyteToByte(videoMemory));
		}

		if (options.getProperty(AUDIO_ADAPTER_PROP).getValues() != null) {
			String audioAdapterType = (String) options.getProperty(AUDIO_ADAPTER_PROP).getValues().get(0);
			if (audioAdapterType != null) {
				VBAudioAdapterType type = null;
				try {
					// The user must give the constant name exactly, AC97 or SB16. The value stored
					// is getValue, which for both constants equals that name.
					type = VBAudioAdapterType.valueOf(audioAdapterType);
				} catch (IllegalArgumentException e) {
					// Unknown adapter type, reported below
				}
				if (type == null) {
					throw new ServiceException(
						mMsgs.get("invalid_desktop_audio_adapter"));
				}
				props.put("AudioController", type.getValue());
			}
		}

		// Yes in any letter case stores true; any other value that passes validateYesOrNo stores
		// false.
		if (options.getProperty(AUDIO_ENABLED_PROP).getValues() != null) {
			String enabled = (String) options.getProperty(AUDIO_ENABLED_PROP).getValues().get(0);
			Validator.validateYesOrNo(enabled, 
					"invalid_desktop_audio_enabled");

			props.put("AudioEnabled", new Boolean("Yes".equalsIgnoreCase(enabled)));
		}

		return props;
	}

	/**
	 * Get pool Id
	 */
	public static String getPoolId(String id, String type,
			MBeanProxyFactory proxyFactory) throws ServiceException {
		// Reads only the poolId attribute of the object with this id and type through the desktop
		// proxy. doGetProps and doSetProps treat a null result as desktop not found.
		LinkedList props = new LinkedList();
		props.add("poolId");

		Map info = proxyFactory.getDesktop().getInfo(id, type, props);

		return (String) info.get("poolId");
	}

	/**
	 * Get pool properties
	 */
	public static Hashtable<String, Object> getPool(String poolId,
			MBeanProxyFactory proxyFactory) throws ServiceException {
		// Only the pool's type is fetched. Callers compare it with VBDesktopProvider,
		// HVDesktopProvider and TSDesktopProvider.
		LinkedList props = new LinkedList();
		props.add("type");

		return proxyFactory.getPool().getInfo(poolId, props);
	}

	/**
	 * Sets the general properties
	 * 
	 * @param desktopProps
	 *            Properties from core
	 * @param descPropList
	 *            A list to store properties
	 */
	public static void setGeneralProperties(Map<String, Object> desktopProps,
			OutputPropList descPropList, boolean isDetailed) throws ServiceException {
		// Rows are added in a fixed order. Name and machine state come first. When isDetailed
		// holds, status, user, assignment type and template follow. The comment comes last and is
		// added in both modes.
		String name = (String) desktopProps.get("name");
		String powerStateCore = (String) desktopProps.get("desktopPowerState");
		// A missing or unrecognized power state falls back to the UNKOWN label through
		// DesktopPowerState.valueFromCore.
		String powerState = DesktopPowerState.getOutputValueFromCore(
				powerStateCore, mMsgs);

		descPropList.addProperty(mMsgs.get("name_label"), name);
		descPropList.addProperty(mMsgs.get("machine_state_label"), powerState);

		if (isDetailed) {
			String statusCore = (String) desktopProps.get("desktopState");
			// A status with no DesktopStatus entry is shown as the raw service string, unlike the
			// power state.
			String status = DesktopStatus.getOutputValueFromCore(statusCore, mMsgs);

			descPropList.addProperty(mMsgs.get("desktop_state_label"), status);

			String user = (String) desktopProps.get("assignedUserDn");
			String assignmentType = null;
			String assignmentTypeCore = (String) desktopProps.get("assignmentType");
			// Only a non-empty assignment type is translated by PoolSubCommand.AssignmentType;
			// null or empty prints as EMPTY_STRING.
			if ((assignmentTypeCore != null) && !assignmentTypeCore.equals("")) {
				assignmentType = PoolSubCommand.AssignmentType.getOutputValueOfCore(
						(String) desktopProps.get("assignmentType"), mMsgs);
			} else 
			{
				assignmentType = EMPTY_STRING;
			}

			descPropList.addProperty(mMsgs.get("user_label"), user);
			descPropList.addProperty(mMsgs.get("assignment_type_label"),
					assignmentType);
			String templateName = (String) desktopProps.get("templateName");
			descPropList.addProperty(mMsgs.get("template_label"),
					templateName);
		}

		// Add description
		String comments = (String) desktopProps.get("description");
		descPropList.addProperty(mMsgs.get("comments_label_small"),
				comments);
	}

	/**
	 * Sets the guest OS properties
	 * 
	 * @param desktopProps
	 *            Properties from core
	 * @param guestPropList
	 *            A list to store properties
	 */
	public static void setGuestOsProperties(Map<String, Object> desktopProps,
			OutputPropList guestPropList, boolean isDetailed) throws ServiceException {
		// Add OS
		String desktopOs = (String) desktopProps.get("desktopOs");
		// The OS row is always added. In detailed mode the DNS row is added only for VC desktops,
		// from guestDnsName, and the IP row for every type.
		guestPropList.addProperty(mMsgs.get("os_label"), desktopOs);
		
		if (isDetailed) {
			// Add DNS name
			if (Utilities.isVC(desktopProps))
			{
				String dns = (String) desktopProps.get("guestDnsName");
				guestPropList.addProperty(mMsgs.get("dns_label"), dns);
			}

			// Add IP
			String ip = (String) desktopProps.get("desktopIp");
			guestPropList.addProperty(mMsgs.get("ip_label"), ip);
		}
	}

	/**
	 * Sets the resource properties
	 * 
	 * @param desktopProps
	 *            Properties from core
	 * @param providerPropList
	 *            A list to store properties
	 */
	public static void setVBResourceProperties(Map<String, Object> desktopProps,
		OutputPropList providerPropList, boolean isDetailed) throws ServiceException 
	{
		if (isDetailed)
		{
			// Add host
			String desktopHost = (String) desktopProps.get("desktopHostName");
			// The host row appears only in detailed mode; the two storage rows below are always
			// added.
			providerPropList.addProperty(mMsgs.get("host_label_small"),
					desktopHost);
		}

		// Add storage
		String desktopZFS = (String) desktopProps.get("desktopStorageName");
		String zfsPool = (String) desktopProps.get("zfsPoolName");
		String externalId = (String) desktopProps.get("externalId");
		providerPropList.addProperty(mMsgs.get("storage_label_small"),
				desktopZFS);
		// The volume row joins the pool name and external id with a slash; for example, tank and
		// 17 give tank/17. Under Java string concatenation a missing part shows as the text null.
		providerPropList.addProperty(mMsgs.get("zfs_vol_label_small"),
				zfsPool + '/' + externalId);
	}

	/**
	 * Sets the machine configuration properties
	 * 
	 * @param desktopProps
	 *            Properties from core
	 * @param machinePropList
	 *            A list to store properties
	 */
	public static void setMachineConfigProperties(Map<String, Object> desktopProps,
			OutputPropList machinePropList) throws ServiceException {
		// getValue turns a missing size into 0 before formatting, so an absent size prints as the
		// readable form of zero.
		Long memory = getValue((Long) desktopProps.get("memorySize"));
		Long videoMemory = getValue((Long) desktopProps.get("VideoMemory"));
		Long disk = getValue((Long) desktopProps.get("diskSize"));

		// Add memory
		machinePropList.addProperty(mMsgs.get("memory_label"),
				Utilities.getHumanReadableSizeFromBytes(memory));

		machinePropList.addProperty(mMsgs.get("hard_drive_label"),
				Utilities.getHumanReadableSizeFromBytes(disk));

		// Add video memory
		machinePropList.addProperty(mMsgs.get("video_mem_label"),
				Utilities.getHumanReadableSizeFromBytes(videoMemory));

		// Add mounted iso file name
		String mountedISO = (String) desktopProps.get("mountedISO");
		machinePropList.addProperty(mMsgs.get("iso_image"), mountedISO);

		// The rows below exist only for VB desktops. They are added in the order network, disk
		// attachment, IDE, audio, audio type, ACPI, IO-APIC, PAE, vtx and nested paging, which is
		// the order shown.
		if (Utilities.isVB(desktopProps)) {
			// Add ide controller
			String ideController = (String) desktopProps.get("IDEController");

			// Add network
			String networkController = (String) desktopProps
					.get("NetworkAdapterType");
			// Add hard disk bus
			String disksController = (String) desktopProps.get("HardDiskBus");

			machinePropList.addProperty(mMsgs.get("network_label"),
					networkController);
			machinePropList.addProperty(mMsgs.get("hd_attach_label"),
					disksController);
			machinePropList.addProperty(mMsgs.get("ide_label"),
					ideController);

			// add audio
			String audioController = (String) desktopProps.get("AudioController");
			// getReadableEnabledValue maps null to an empty string, so a flag the service does not
			// report prints blank rather than disabled.
			String audioEnabled = getReadableEnabledValue(
				(Boolean) desktopProps.get("AudioEnabled"));

			machinePropList.addProperty(mMsgs.get("audio_label"), audioEnabled);
			machinePropList.addProperty(mMsgs.get("audio_type_label"),
					audioController);

			// Add processor
			String ioApic = getReadableEnabledValue(
					(Boolean) desktopProps.get("IOApicEnabled"));
			String acpi = getReadableEnabledValue(
					(Boolean) desktopProps.get("ACPIEnabled"));

			// Add pae
			String pae = getReadableEnabledValue((Boolean) desktopProps.get("PAEEnabled"));
			
			// Add VTx
			String hwVirt = getReadableEnabledValue((Boolean) desktopProps.get("HardwareVirtEnabled"));
			String hwVirtNested = getReadableEnabledValue((Boolean) desktopProps.get("HwVirtNestedPaging"));

			machinePropList.addProperty(mMsgs.get("acpi_label"), acpi);
			machinePropList.addProperty(mMsgs.get("ioapic_label"), ioApic);
			machinePropList.addProperty(mMsgs.get("pae_label"), pae);
			machinePropList.addProperty(mMsgs.get("vtx_label"), hwVirt);
			machinePropList.addProperty(mMsgs.get("hw_virt_nested_paging"),
				hwVirtNested);
		}
	}

	private static Long getValue(Long value) {
		// Example: null becomes 0 and 2048 stays 2048. The conditional promotes both branches to
		// long and boxes the result as a Long.
		return (value == null) ? 0 : value;
	}

	public int doStartDesktop(InputStream in, Writer out, Writer err,
			MBeanProxyFactory proxyFactory) throws Exception {
		// Templates are counted and skipped. The other existing desktops are started together in
		// one startDesktops call. Ids that are not integers are listed once after the loop.
		int returnValue = 0;
		int numberOfTemplates = 0;
		try {
			List<String> desktopIds = getOperand().getValues();

			LinkedList props = new LinkedList<String>();
			props.add("id");
			props.add("name");
			props.add("desktopType");

			// Validate ids
			LinkedList validIds = new LinkedList<String>();
			LinkedList invalidIds = new LinkedList<String>();

			int size = desktopIds.size();

			for (String desktopId : desktopIds) {
				if (!Utilities.isInteger(desktopId)) {
					invalidIds.add(desktopId);
					continue;
				}

				Hashtable desktopProps = proxyFactory.getPool().getDesktop(
						null, desktopId, props);

				if (desktopProps == null) {
					writeMsg(err, mMsgs.get("desktop_not_found",
							desktopId));
					returnValue = 2;
					continue;
				}

				String desktopType = (String) desktopProps.get("desktopType");

				if (!desktopType.equals("template")) {
					validIds.add(desktopId);
					continue;
				}

				numberOfTemplates++;
			}

			// Write out results

			if (!invalidIds.isEmpty()) {
				writeEndOfLine(err);
				writeMsg(err, mMsgs.get("desktop_invalid_id",
						invalidIds.toString()));
				returnValue = 2;
			}

			if (!validIds.isEmpty()) {
				proxyFactory.getPool().startDesktops(validIds, "desktop");
				writeMsg(out, mMsgs.get("action_job"));
			}

			// The template message fires when the template count equals the total operand count,
			// invalid ids included. Three templates give 3 == 3 and code 2, while two templates
			// plus one bad id give 2 != 3. An empty operand list also matches, as both counts are
			// 0.
			if (numberOfTemplates == size) {
				writeMsg(out, mMsgs.get("desktop_start_templates"));
				returnValue = 2;
			}

		} catch (ServiceException ex) {
			writeMsg(err, mMsgs.get("desktop_start_error"));
			writeEndOfLine(err);
			writeMsg(err, ex.getMessage());
			returnValue = 1;
		}
		return returnValue;
	}

	public int doStopDesktop(InputStream in, Writer out, Writer err,
			MBeanProxyFactory proxyFactory) throws Exception {
		int returnValue = 0;

		try {
			List<String> desktopIds = getOperand().getValues();

			// Get desktop properties for each desktop and services jobId
			LinkedList props = new LinkedList<String>();
			props.add("id");
			props.add("name");
			props.add("desktopPowerState");

			// Validate ids
			LinkedList validIds = new LinkedList<String>();
			LinkedList invalidIds = new LinkedList<String>();
			LinkedList invalidPowerState = new LinkedList<String>();

			// force is set when the p option has any value at all.
			Option option = getOption("p");
			boolean force = false;

			if (option.getValues() != null) {
				force = true;
			}

			for (String desktopId : desktopIds) {
				if (!Utilities.isInteger(desktopId)) {
					invalidIds.add(desktopId);
					continue;
				}

				Hashtable desktopProps = proxyFactory.getPool().getDesktop(
						null, desktopId, props);

				if (desktopProps == null) {
					writeMsg(err, mMsgs.get("desktop_not_found",
							desktopId));
					returnValue = 2;
					continue;
				}

				// Traced states: without force only desktopPowerStateRunning is accepted, and
				// those desktops are shut down. With force, running, paused, stuck and starting
				// are accepted, and stopDesktops is used. A paused desktop is refused without
				// force and accepted with it; an off desktop is refused either way.
				String powerState = (String) desktopProps
						.get("desktopPowerState");
				if (((powerState.equals("desktopPowerStateRunning"))
						|| (powerState
								.equals("desktopPowerStatePaused")) 
						|| (powerState
								.equals("desktopPowerStateStuck"))
						|| (powerState
								.equals("desktopPowerStateStarting"))) 
						&& force) {
					validIds.add(desktopId);
					continue;
				} else if (powerState
						.equals("desktopPowerStateRunning")
						&& !force) {
					validIds.add(desktopId);
					continue;
				}

				invalidPowerState.add(desktopId);
			}

			// Write out results

			if (!invalidIds.isEmpty()) {
				writeMsg(err, '\n' + mMsgs.get("desktop_invalid_id",
						invalidIds.toString()));
				returnValue = 2;
			}

			// The error lists the accepted power states as display labels, built to match the
			// force mode the loop used.
			if (!invalidPowerState.isEmpty()) {
				LinkedList validPowerStates = new LinkedList<String>();
				validPowerStates.add(DesktopPowerState.getOutputValueFromCore(
					"desktopPowerStateRunning", mMsgs));

				if (force) {
					validPowerStates
							.add(DesktopPowerState.getOutputValueFromCore(
								"desktopPowerStatePaused", mMsgs));
					validPowerStates.add(DesktopPowerState.
						getOutputValueFromCore(
							"desktopPowerStateStuck", mMsgs));
					validPowerStates.add(DesktopPowerState.getOutputValueFromCore(
								"desktopPowerStateStarting", mMsgs));
					writeMsg(err, '\n' + mMsgs.get("desktop_invalid_state", 
							invalidPowerState.toString(), validPowerStates.toString()));
				}
				else {
					writeMsg(err, '\n' + mMsgs.get("desktop_invalid_state",
							invalidPowerState.toString(), validPowerStates.toString()));
				}

				returnValue = 2;
			}

			if (!validIds.isEmpty()) {
				// One service call covers all accepted ids. A refused id still leaves the result
				// at 2 even though the others were sent.
				if (force) {
					proxyFactory.getPool().stopDesktops(validIds,
							"desktop");
				} else {
					proxyFactory.getPool().shutdownDesktops(validIds,
							"desktop");
				}
				writeMsg(out, mMsgs.get("action_job"));
			}
		} catch (ServiceException ex) {
			writeMsg(err, mMsgs.get("desktop_stop_error"));
			writeEndOfLine(err);
			writeMsg(err, ex.getMessage());
			returnValue = 1;
		}
		return returnValue;
	}

	public int doRestartDesktop(InputStream in, Writer out, Writer err,
			MBeanProxyFactory proxyFactory) throws Exception {
		// Restart checks only that each integer id exists, then resets all existing ones in a
		// single resetDesktops call.
		int returnValue = 0;

		try {
			List<String> desktopIds = getOperand().getValues();

			// Get desktop properties for each desktop and services jobId
			LinkedList props = new LinkedList<String>();
			props.add("id");

			// Validate ids
			LinkedList validIds = new LinkedList<String>();
			LinkedList invalidIds = new LinkedList<String>();

			for (String desktopId : desktopIds) {
				if (!Utilities.isInteger(desktopId)) {
					invalidIds.add(desktopId);
					continue;
				}

				Hashtable desktopProps = proxyFactory.getPool().getDesktop(
						null, desktopId, props);

				if (desktopProps == null) {
					writeMsg(err, mMsgs.get("desktop_not_found",
							desktopId));
					returnValue = 2;
					continue;
				}

				validIds.add(desktopId);
			}

			// Write out results

			if (!invalidIds.isEmpty()) {
				writeEndOfLine(err);
				writeMsg(err, mMsgs.get("desktop_invalid_id",
						invalidIds.toString()));
				returnValue = 2;
			}

			if (!validIds.isEmpty()) {
				proxyFactory.getPool().resetDesktops(validIds,	"desktop");
				writeMsg(out, mMsgs.get("action_job"));
			}
		} catch (ServiceException ex) {
			writeMsg(err, mMsgs.get("desktop_restart_error"));
			writeEndOfLine(err);
			writeMsg(err, ex.getMessage());
			returnValue = 1;
		}
		return returnValue;
	}

	public int doSuspendDesktop(InputStream in, Writer out, Writer err,
			MBeanProxyFactory proxyFactory) throws Exception {
		// Same validation as restart; existing integer ids are suspended together in one
		// suspendDesktops call.
		int returnValue = 0;

		try {
			List<String> desktopIds = getOperand().getValues();

			LinkedList props = new LinkedList<String>();
			props.add("id");
			props.add("name");

			// Validate ids
			LinkedList validIds = new LinkedList<String>();
			LinkedList invalidIds = new LinkedList<String>();

			for (String desktopId : desktopIds) {
				if (!Utilities.isInteger(desktopId)) {
					invalidIds.add(desktopId);
					continue;
				}

				Hashtable desktopProps = proxyFactory.getPool().getDesktop(
						null, desktopId, props);

				if (desktopProps == null) {
					writeMsg(err, mMsgs.get("desktop_not_found",
							desktopId));
					returnValue = 2;
					continue;
				}

				validIds.add(desktopId);
			}

			// Write out results

			if (!invalidIds.isEmpty()) {
				writeMsg(err, '\n' + mMsgs.get("desktop_invalid_id",
						invalidIds.toString()));
				returnValue = 2;
			}

			if (!validIds.isEmpty()) {
				proxyFactory.getPool().suspendDesktops(validIds, 
					"desktop");
				writeMsg(out, mMsgs.get("action_job"));
			}
		} catch (ServiceException ex) {
			writeMsg(err, mMsgs.get("desktop_stop_error"));
			writeMsg(err, ex.getMessage());
			returnValue = 1;
		}

		return returnValue;
	}

	public int doLogoffDesktop(InputStream in, Writer out, Writer err,
			MBeanProxyFactory proxyFactory) throws Exception {
		// logoff true selects logoffSessions and the logoff message keys; doDisconnectDesktop
		// passes false.
		return disconnectDesktop(in, out, err, proxyFactory, true);
	}

	public int doDisconnectDesktop(InputStream in, Writer out, Writer err,
			MBeanProxyFactory proxyFactory) throws Exception {
		return disconnectDesktop(in, out, err, proxyFactory, false);
	}

	private int disconnectDesktop(InputStream in, Writer out, Writer err,
			MBeanProxyFactory proxyFactory, boolean logoff) 
				throws Exception {
		int returnValue = 0;
		String msgId = null;
		String msgIdError = null;
		
		// The message keys are chosen up front so the success and error paths below serve both
		// modes.
		if (logoff) {
			msgId = "desktop_logoff_success";
			msgIdError = "desktop_logoff_error";
		}
		else {
			msgId = "desktop_disconnect_success";
			msgIdError = "desktop_disconnect_error";
		}

		try {
			List<String> desktopIds = getOperand().getValues();

			// Validate ids
			LinkedList invalidIds = new LinkedList<String>();
			LinkedList validIds = new LinkedList<String>();
			
			Option option = getOption("p");
			String hostname = (String) option.getProperty(HOSTNAME_PROP)
					.getValues().get(0);
			String poolName = (String) option.getProperty(POOL_PROP)
					.getValues().get(0);
			
			// Checks run in order, and the first failure stops the command with code 2. The pool
			// name must resolve and the pool must be a TS pool. After the ids are split, the
			// hostname must be one of the provider's hosts.
			String poolId = PoolSubCommand.getPoolId(poolName, proxyFactory);
	
			if (poolId == null) {
				writeMsg(err, mMsgs.get("pool_not_found", poolName));
				return 2;
			}
			
			if (!PoolSubCommand.isTSPool(poolId, proxyFactory)) {
				writeMsg(err, mMsgs.get("pool_ts_only", poolName));
				return 2;
			}

			for (String desktopId : desktopIds) {
				if (!Utilities.isInteger(desktopId)) {
					invalidIds.add(desktopId);
				}
				else {
					validIds.add(desktopId);
				}
			}

			// Write out results

			if (!invalidIds.isEmpty()) {
				writeMsg(err, '\n' + mMsgs.get("desktop_invalid_id",
						invalidIds.toString()));
				returnValue = 2;
			}

			LinkedList props = new LinkedList<String>();
			props.add("desktopProviderId");
			String desktopProviderId = (String) proxyFactory.getPool().
				getInfo(poolId, props).get("desktopProviderId");

			// The props list is cleared and reused, so the host query asks only for ipOrDnsName.
			props.clear();
			props.add("ipOrDnsName");

			LinkedList hostList = proxyFactory.getTSDesktopProvider().
				getHosts(desktopProviderId, props);
			
			boolean foundHost = false;

			for (Object obj : hostList) {
				Hashtable host = (Hashtable) obj;
				String hostIP = (String) host.get("ipOrDnsName");

				// Hosts are matched case-insensitively on ipOrDnsName, so WS1 matches ws1. The
				// hostname as typed is what the session calls receive.
				if (hostname.equalsIgnoreCase(hostIP)) {
					foundHost = true;
					break;
				}
			}

			if (!foundHost) { 
				writeMsg(err, mMsgs.get("desktop_invalid_host", hostname, poolName));
				return 2;
			}

			if (!validIds.isEmpty()) {
				if (logoff) {
					proxyFactory.getTSDesktopProvider().logoffSessions(
						desktopProviderId, hostname, validIds);
				}
				else {
					proxyFactory.getTSDesktopProvider().disconnectSessions(
						desktopProviderId, hostname, validIds);
				}
			}

			// The success message is written whenever no check stopped the command, even when
			// every id was invalid and no session call was made; the code is then 2.
			writeMsg(out, mMsgs.get(msgId));
		} catch (ServiceException ex) {
			writeMsg(err, mMsgs.get(msgIdError));
			writeEndOfLine(err);
			writeMsg(err, ex.getMessage());
			returnValue = 1;
		}

		return returnValue;
	}

	public int doMountIso(InputStream in, Writer out, Writer err,
			MBeanProxyFactory proxyFactory) throws Exception {
		int returnValue = 0;

		// The desktop id, hostname and path go to mountISOImage exactly as given, with no check
		// made here.
		String desktopId = getOperandValue();
		String hostname = getProperty(HOSTNAME_PROP);
		String path = getProperty(PATH_PROP);

		try {
			proxyFactory.getDesktop().mountISOImage(desktopId,
					"desktop", hostname, path);

			writeMsg(out, mMsgs.get("mount_success", desktopId));
		} catch (ServiceException ex) {
			writeMsg(err, mMsgs.get("mount_error", desktopId));
			writeEndOfLine(err);
			writeMsg(err, ex.getMessage());
			returnValue = 1;
		}
		return returnValue;
	}

	public int doUnmountIso(InputStream in, Writer out, Writer err,
			MBeanProxyFactory proxyFactory) throws Exception {
		int returnValue = 0;

		// Only the desktop id is needed; the unmount uses no properties.
		String desktopId = getOperandValue();

		try {
			proxyFactory.getDesktop().unmountISOImage(desktopId,
					"desktop");

			writeMsg(out, mMsgs.get("unmount_success", desktopId));
		} catch (ServiceException ex) {
			writeMsg(err, mMsgs.get("unmount_error", desktopId));
			writeEndOfLine(err);
			writeMsg(err, ex.getMessage());
			returnValue = 1;
		}
		return returnValue;
	}

	/**
	 * Activates a desktop.
	 */
	public int doActivateDesktop(InputStream in, Writer out, Writer err,
			MBeanProxyFactory proxyFactory) throws Exception {
		String desktopId = getOperandValue();

		try {
			// The operand goes unchanged to activateDefectiveDesktop, and both the success and the
			// error message carry the desktop id.
			proxyFactory.getPool().activateDefectiveDesktop(desktopId);

			writeMsg(out, mMsgs.get("desktop_activate_success", desktopId));
		}
		catch (ServiceException ex) {
			writeMsg(err, mMsgs.get("desktop_activate_error", desktopId));
			writeEndOfLine(err);
			writeMsg(err, ex.getMessage());
			return 1;
		}

		return 0;
	}

	/**
	 * An absent value (a desktop made by desktop-create has none of these settings) prints blank.
	 */
	private static String getReadableEnabledValue(Boolean enabled) {
		if (enabled == null) {
			return "";
		}
		return (enabled) ? 
			mMsgs.get("enabled_label") :
			mMsgs.get("disabled_label");
	}
	
	public int doExportDesktop(InputStream in, Writer out, Writer err,
			MBeanProxyFactory proxyFactory) throws Exception {
		int returnValue = 0;

		// hostname and path name the export target. The optional name property replaces the
		// desktop's own name as the exported machine name.
		String desktopId = getOperandValue();
		String server = getProperty(HOSTNAME_PROP);
		String path = getProperty(PATH_PROP);
		String vmName = getProperty(NAME_PROP);

		try {

			LinkedList<String> props = new LinkedList<String>();
			props.add("name");
			props.add("desktopProviderType");

			Hashtable info = proxyFactory.getDesktop().getInfo(desktopId,
					"desktop", props);

			// Only VB desktops can be exported; others return 2 before any file check.
			if (!Utilities.isVB(info)) {
				writeMsg(err, mMsgs.get("desktop_vb_only"));
				return 2;
			}

			String name = null;

			if (vmName == null) {
				name = (String) info.get("name");
			}
			else {
				name = vmName;
			}
			
			// The target files are validated first, so a ServiceException here stops the command
			// before the export job starts.
			proxyFactory.getVBDesktopProvider().validateNewDesktopFiles(
					server, path, name);
	
			String jobId = proxyFactory.getDesktop().export(desktopId, 
				"desktop", server, path, name, true);
			writeMsg(out, mMsgs.get("desktop_export_info"));
			writeEndOfLine(out);
			writeMsg(out, mMsgs.get("action_job_withid", jobId));
		}
		catch (ServiceException ex) {
			writeMsg(err, mMsgs.get("desktop_export_error", desktopId));
			writeEndOfLine(err);
			writeMsg(err, ex.getMessage());
			returnValue = 1;
		}

		return returnValue;
	}

	public enum VBAudioAdapterType {
		/**
		 * Each constant pairs the value sent to the service with the label that get-desktop-props
		 * prints. Lookups go through valueOf on the constant name.
		 */
		AC97("AC97", "ICH AC97"), SB16("SB16", "Soundblaster 16");
		
		private String mValue;
		private String mLabel;

		VBAudioAdapterType(String value, String label) {
			mValue = value;
			mLabel = label;
		}

		public String getValue() {
			return mValue;
		}

		public String getLabel() {
			return mLabel;
		}
	}

	/**
	 * Maps service power-state strings to message keys. valueFromCore never returns null: any
	 * unmatched string, including null, yields UNKOWN, so every power state gets a printable
	 * label.
	 */
	protected static enum DesktopPowerState {
		OFF("desktopPowerStateOff", "desktop_powerstate_off"), 
		STARTING("desktopPowerStateStarting", "desktop_powerstate_starting"), 
		RUNNING("desktopPowerStateRunning", "desktop_powerstate_running"), 
		SUSPENDED("desktopPowerStateSuspended", "desktop_powerstate_suspended"), 
		PAUSED("desktopPowerStatePaused", "desktop_powerstate_paused"),
		ABORTED("desktopPowerStateAborted", "desktop_powerstate_aborted"), 
		STUCK("desktopPowerStateStuck", "desktop_powerstate_stuck"), 
		UNKOWN("desktopPowerStateUnknown", "desktop_powerstate_unknown");

		private String mCoreValue; // from core
		private String mOutputLabel; // to output

		/**
		 * Sets values. A constant from CLI-resources with the format
		 * desktop_powerstate_XXX.
		 * 
		 * @param coreValue
		 *            Value from core
		 * @param outputLabel
		 *            For output
		 */
		private DesktopPowerState(String coreValue, String outputLabel) {
			mCoreValue = coreValue;
			mOutputLabel = outputLabel;
		}

		/**
		 * Gets the value from core
		 * 
		 * @return String From core
		 */
		public String getCoreValue() {
			return mCoreValue;
		}

		/**
		 * Gets the value from CLI-resources
		 * 
		 * @return String For output
		 */
		public String getOutputValue(Message messages) {
			return messages.get(mOutputLabel);
		}

		public static String getOutputValueFromCore(String coreValue,
				Message messages) {
			return valueFromCore(coreValue).getOutputValue(messages);
		}

		public static DesktopPowerState valueFromCore(String coreValue) {
			for (DesktopPowerState value : values()) {
				if (value.getCoreValue().equals(coreValue)) {
					return value;
				}
			}

			return UNKOWN;
		}
	}

	/**
	 * Maps service desktop-state strings to message keys. Unlike DesktopPowerState, an unmatched
	 * value yields null from valueFromCore.
	 */
	protected static enum DesktopStatus {
		AVAILABLE("desktopStateAvailable", "desktop_status_available"), 
		/**
		 * PREP and USED share the desktop_status_used key, so both print the same label.
		 * valueFromOutput returns PREP for that label because PREP is declared first.
		 */
		PREP("desktopStateAssignedPreparation", "desktop_status_used"), 
		IDLE(
				"desktopStateAssignedIdle",
				"desktop_status_idle"),
		USED("desktopStateAssignedUsed", "desktop_status_used"), 
		DEFECT(
				"desktopStateDefective",
				"desktop_status_defect"),
		TEMPLATE("desktopStateTemplate", "desktop_status_template"), 
		SYSTEM(
				"desktopStateSystemUse",
				"desktop_status_reserved");

		private String mCoreValue; // from core
		private String mOutputLabel; // to output

		/**
		 * Sets values. A constant from CLI-resources with the format
		 * desktop_status_XXX.
		 * 
		 * @param coreValue
		 *            Value from core
		 * @param outputLabel
		 *            For output
		 */
		private DesktopStatus(String coreValue, String outputLabel) {
			mCoreValue = coreValue;
			mOutputLabel = outputLabel;
		}

		/**
		 * Gets the value from core
		 * 
		 * @return String From core
		 */
		public String getCoreValue() {
			return mCoreValue;
		}

		/**
		 * Gets the value from CLI-resources
		 * 
		 * @return String For output
		 */
		public String getOutputValue(Message messages) {
			return messages.get(mOutputLabel);
		}

		public static DesktopStatus valueFromOutput(String output,
				Message messages) {
			for (DesktopStatus value : values()) {
				// output must be non-null because equals is called on it. The first constant whose
				// label matches wins.
				if (output.equals(value.getOutputValue(messages))) {
					return value;
				}
			}
			return null;
		}

		public static String getOutputValueFromCore(String coreValue,
				Message messages) {
			DesktopStatus value = valueFromCore(coreValue);
			// An unmatched service value is passed through as the printed text; a null value stays
			// null.
			return (value == null) ? coreValue : value.getOutputValue(messages);
		}

		public static DesktopStatus valueFromCore(String coreValue) {
			for (DesktopStatus value : values()) {
				if (value.getCoreValue().equals(coreValue)) {
					return value;
				}
			}
			return null;
		}
	}
}
