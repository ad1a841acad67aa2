/*
 * Implements the desktop pool commands of the administration CLI. Each public do* method reads its
 * operand and its -p properties through the inherited SubCommand accessors, finds the pool by
 * name, checks the input, and then reads or writes pool attributes through the pool, pool manager,
 * provider, template and job MBeans that the proxy factory returns. User-facing property names
 * (the *_PROP constants) are first checked against a per-provider-type allow list in
 * validatePoolProps, then translated into backend attribute keys such as poolMaxDesktops. The
 * nested enums translate between stored backend values and localized labels taken from the shared
 * Message bundle. Most commands run in the same order: resolve the pool id, reject unknown pools
 * with status 2, validate, call the backend, and turn any ServiceException into an error-stream
 * message with status 1, while show and listdesktops hand TS pools to session-based helpers.
 */
package com.sun.vda.cli.vdaadm;

import com.sun.vda.cli.framework.Option;
import com.sun.vda.cli.framework.Property;
import com.sun.vda.cli.framework.SubCommand;
import com.sun.vda.cli.framework.output.Message;
import com.sun.vda.cli.framework.output.OutputPropList;
import com.sun.vda.cli.framework.output.OutputTable;
import com.sun.vda.cli.framework.output.OutputTextList;
import com.sun.vda.cli.framework.output.ParseableOutputFormatter;
import com.sun.vda.cli.framework.output.ReadableOutputFormatter;
import com.sun.vda.service.api.Constants;
import com.sun.vda.service.api.DesktopProviderMBean;
import com.sun.vda.service.api.MBeanProxyFactory;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.api.XpSysprep;
import com.sun.vda.service.hyperv.vhd.HVExportFolder;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Command to inspect/manage desktop pools.
 */
public class PoolSubCommand extends SubCommand {
  /**
   * Boolean constants that serve as the stored values for on/off settings. EnableOptionType builds
   * its constants from them, and the desktop-protocol handling in create and setdata writes them
   * into poolWindowsRdpEnabled.
   */
  private static final Boolean enabled = true;
  private static final Boolean disabled = false;
  /**
   * Idle timeout written by doCreatePool when no idle-timeout property is given, and by
   * doResetProps when that property is reset. The unit is whatever the backend poolIdleTimeout
   * attribute uses.
   */
  private static final Integer DEFAULT_IDLE_TIMEOUT = 120;
  /**
   * Defaults that resetdata writes: host networking and the Windows RDP flag both go back to
   * disabled, and synchronous cloning goes back to 5 in poolMaxCloneJobs.
   */
  private static final Boolean DEFAULT_NETINTERFACE = disabled;
  private static final Boolean DEFAULT_DESKTOP_PROTOCOL = disabled;
  private static final Integer DEFAULT_SYNC_CLONING = 5;

  /**
   * Limit on how many rows the listing commands ask the backend for. doListDesktops also compares
   * the returned count with it to decide whether to print the "max reached" warning.
   */
  private static final int MAX_DESKTOPS_RESULT = 100;
  /**
   * Import directory used by doImportVBDesktops when the path property is absent. It is still
   * checked by validatePath like any path the user gives.
   */
  private static final String DEFAULT_IMPORT_DIR = "/var/tmp";

  // Subcommand
  private static final String DESKTOP_OPT = "d";
  /**
   * Option letters read through getOption: force and delete-files for pool deletion, and the
   * search filter for desktop listing. DESKTOP_OPT and DELETE_OPT share the letter d, but
   * different commands read them, so they never clash within one command.
   */
  private static final String FORCE_OPT = "f";
  private static final String DELETE_OPT = "d";
  private static final String FILTER_OPT = "s";

  // Properties
  private static final String NAME_PROP = "name";
  /**
   * User-facing property names accepted after -p. Each command maps them to backend attribute keys
   * itself, for example preferred-size to poolPrefDesktops, free-size to poolMinDesktops and
   * comment to description, so renaming a constant changes the CLI syntax but not the stored key.
   */
  private static final String PROVIDER_PROP = "provider";
  private static final String COMMENT_PROP = "comment";
  private static final String TEMPLATE_PROP = "template";
  private static final String NAME_PATTERN_PROP = "name-pattern";
  private static final String SYSPREP_PROP = "system-preparation";
  private static final String PREF_SIZE_PROP = "preferred-size";
  private static final String FREE_SIZE_PROP = "free-size";
  private static final String MAX_SIZE_PROP = "max-size";
  private static final String POWER_STATE_PROP = "power-state";
  private static final String AVAILRUNNING_DESKTOPS_PROP =
      "available-running-desktops";
  private static final String ASSIGN_TYPE_PROP = "assignment-type";
  private static final String IDLE_PROP = "idle-timeout";
  private static final String RECYCLE_PROP = "recycle-policy";
  private static final String ASSIGN_STATUS_PROP = "assignment-status";
  private static final String CLONING_STATUS_PROP = "cloning-status";
  private static final String SYSPREP_STATUS_PROP =
      "system-preparation-status";

  // Sysprep properties
  private static final String ADMIN_PWD_PROP = "admin-password";
  /**
   * Properties of the sysprep create command. doCreateSysprep requires exactly one of workgroup
   * and domain; a domain also needs domain-admin, and a password that is missing is prompted for.
   */
  private static final String KEY_PROP = "key";
  private static final String WORKGRP_PROP = "workgroup";
  private static final String DOMAIN_PROP = "domain";
  private static final String DOMAIN_ADMIN_PROP = "domain-admin";
  private static final String DOMAIN_PWD_PROP = "domain-password";

  // Import properties
  private static final String VDI_IMG_PROP = "vdi-image";
  /**
   * Properties of the VB and HV import commands. type accepts only the desktop or template values
   * below, and delete-files accepts only yes or no; any other value exits with status 2.
   */
  private static final String HYPERV_EXPORT_DIR_PROP = "export-directory";
  private static final String XML_CONFIG_PROP = "xml-configuration";
  private static final String IMPORT_TYPE_PROP = "type";
  private static final String IMPORT_TYPE_DESKTOP_VALUE = "desktop";
  private static final String IMPORT_TYPE_TEMPLATE_VALUE = "template";
  private static final String IMPORT_PATH = "path";
  private static final String IMPORT_HOSTNAME = "hostname";
  private static final String DELETE_FILES_PROP = "delete-files";
  private static final String DELETE_FILES_VALUE_YES = "yes";
  private static final String DELETE_FILES_VALUE_NO = "no";

  // Set/unset properties
  private static final String PREFERRED_PROP = "preferred-storage";
  /**
   * Properties handled by setdata, getdata and resetdata. preferred-storage is only in the VC
   * allow list, and desktop-protocol is only accepted while host networking is on.
   */
  private static final String NETINTERFACE_PROP = "network-interface";
  private static final String DESKTOP_PROTOCOL_PROP = "desktop-protocol";
  private static final String SYNC_CLONING_PROP = "synchronous-cloning";

  // RDP session properties
  private static final String USE_SUNRAY_SETTINGS_PROP = "use-sunray-settings";
  /**
   * RDP session settings. Every allow list contains the nine settings from use-sunray-settings
   * through compression, while card-removed and card-removed-timeout are missing from the TS list
   * only.
   */
  private static final String LOCALE_PROP = "locale";
  private static final String PULLDOWN_PROP = "pulldown";
  private static final String COLOUR_DEPTH_PROP = "color-depth";
  private static final String WINDOW_ATTRS_PROP = "window-attrs";
  private static final String KEYBOARD_PROP = "keyboard";
  private static final String REDIRECTION_PROP = "redirection";
  private static final String HOTDESKING_PROP = "hotdesking";
  private static final String COMPRESSION_PROP = "compression";
  private static final String CARD_REMOVED_PROP = "card-removed";
  private static final String CARD_REMOVED_TIMEOUT_PROP =
      "card-removed-timeout";

  // External networks property
  private static final String NETWORKS_PROP = "networks";
  /**
   * Network properties, present only in the VB and HV allow lists. setdata checks the given names
   * against the networks that the pool's provider reports.
   */
  private static final String PRIMARY_NETWORK_PROP = "primary-network";

  // Pool name pattern.
  private static final int NAME_PATTERN_MAX_LENGTH = 15;
  /**
   * Default name patterns are padded with this digit up to NAME_PATTERN_MAX_LENGTH characters;
   * getDefaultNamePattern does the padding.
   */
  private static final String NAME_PATTERN_ZERO = "0";

  // Valid properties per pool type
  private static Set<String> VB_POOL_VALID_PROPS = new HashSet<String>();
  /**
   * Allow lists of -p property names per provider type. They are filled once in the static block
   * below and read by validatePoolProps, which every command that takes -p pool properties calls
   * before it reads any value.
   */
  private static Set<String> VC_POOL_VALID_PROPS = new HashSet<String>();
  private static Set<String> HV_POOL_VALID_PROPS = new HashSet<String>();
  private static Set<String> TS_POOL_VALID_PROPS = new HashSet<String>();

  static {
    // VB pools accept the widest set, including network-interface, desktop-protocol and both
    // network properties, but not preferred-storage.
    VB_POOL_VALID_PROPS.add(NAME_PROP);
    VB_POOL_VALID_PROPS.add(PROVIDER_PROP);
    VB_POOL_VALID_PROPS.add(COMMENT_PROP);
    VB_POOL_VALID_PROPS.add(TEMPLATE_PROP);
    VB_POOL_VALID_PROPS.add(NAME_PATTERN_PROP);
    VB_POOL_VALID_PROPS.add(SYSPREP_PROP);
    VB_POOL_VALID_PROPS.add(PREF_SIZE_PROP);
    VB_POOL_VALID_PROPS.add(FREE_SIZE_PROP);
    VB_POOL_VALID_PROPS.add(MAX_SIZE_PROP);
    VB_POOL_VALID_PROPS.add(AVAILRUNNING_DESKTOPS_PROP);
    VB_POOL_VALID_PROPS.add(POWER_STATE_PROP);
    VB_POOL_VALID_PROPS.add(ASSIGN_TYPE_PROP);
    VB_POOL_VALID_PROPS.add(IDLE_PROP);
    VB_POOL_VALID_PROPS.add(RECYCLE_PROP);
    VB_POOL_VALID_PROPS.add(ASSIGN_STATUS_PROP);
    VB_POOL_VALID_PROPS.add(CLONING_STATUS_PROP);
    VB_POOL_VALID_PROPS.add(SYSPREP_STATUS_PROP);
    VB_POOL_VALID_PROPS.add(NETINTERFACE_PROP);
    VB_POOL_VALID_PROPS.add(DESKTOP_PROTOCOL_PROP);
    VB_POOL_VALID_PROPS.add(SYNC_CLONING_PROP);
    VB_POOL_VALID_PROPS.add(USE_SUNRAY_SETTINGS_PROP);
    VB_POOL_VALID_PROPS.add(LOCALE_PROP);
    VB_POOL_VALID_PROPS.add(PULLDOWN_PROP);
    VB_POOL_VALID_PROPS.add(COLOUR_DEPTH_PROP);
    VB_POOL_VALID_PROPS.add(WINDOW_ATTRS_PROP);
    VB_POOL_VALID_PROPS.add(KEYBOARD_PROP);
    VB_POOL_VALID_PROPS.add(REDIRECTION_PROP);
    VB_POOL_VALID_PROPS.add(HOTDESKING_PROP);
    VB_POOL_VALID_PROPS.add(COMPRESSION_PROP);
    VB_POOL_VALID_PROPS.add(CARD_REMOVED_PROP);
    VB_POOL_VALID_PROPS.add(CARD_REMOVED_TIMEOUT_PROP);
    VB_POOL_VALID_PROPS.add(NETWORKS_PROP);
    VB_POOL_VALID_PROPS.add(PRIMARY_NETWORK_PROP);

    // VC pools add preferred-storage, but they leave out network-interface, desktop-protocol and
    // the network properties, so setdata rejects those before parsing them.
    VC_POOL_VALID_PROPS.add(NAME_PROP);
    VC_POOL_VALID_PROPS.add(PROVIDER_PROP);
    VC_POOL_VALID_PROPS.add(COMMENT_PROP);
    VC_POOL_VALID_PROPS.add(TEMPLATE_PROP);
    VC_POOL_VALID_PROPS.add(NAME_PATTERN_PROP);
    VC_POOL_VALID_PROPS.add(SYSPREP_PROP);
    VC_POOL_VALID_PROPS.add(PREF_SIZE_PROP);
    VC_POOL_VALID_PROPS.add(FREE_SIZE_PROP);
    VC_POOL_VALID_PROPS.add(MAX_SIZE_PROP);
    VC_POOL_VALID_PROPS.add(AVAILRUNNING_DESKTOPS_PROP);
    VC_POOL_VALID_PROPS.add(POWER_STATE_PROP);
    VC_POOL_VALID_PROPS.add(ASSIGN_TYPE_PROP);
    VC_POOL_VALID_PROPS.add(IDLE_PROP);
    VC_POOL_VALID_PROPS.add(RECYCLE_PROP);
    VC_POOL_VALID_PROPS.add(ASSIGN_STATUS_PROP);
    VC_POOL_VALID_PROPS.add(CLONING_STATUS_PROP);
    VC_POOL_VALID_PROPS.add(SYSPREP_STATUS_PROP);
    VC_POOL_VALID_PROPS.add(PREFERRED_PROP);
    VC_POOL_VALID_PROPS.add(SYNC_CLONING_PROP);
    VC_POOL_VALID_PROPS.add(USE_SUNRAY_SETTINGS_PROP);
    VC_POOL_VALID_PROPS.add(LOCALE_PROP);
    VC_POOL_VALID_PROPS.add(PULLDOWN_PROP);
    VC_POOL_VALID_PROPS.add(COLOUR_DEPTH_PROP);
    VC_POOL_VALID_PROPS.add(WINDOW_ATTRS_PROP);
    VC_POOL_VALID_PROPS.add(KEYBOARD_PROP);
    VC_POOL_VALID_PROPS.add(REDIRECTION_PROP);
    VC_POOL_VALID_PROPS.add(HOTDESKING_PROP);
    VC_POOL_VALID_PROPS.add(COMPRESSION_PROP);
    VC_POOL_VALID_PROPS.add(CARD_REMOVED_PROP);
    VC_POOL_VALID_PROPS.add(CARD_REMOVED_TIMEOUT_PROP);

    // HV pools accept the network properties, but not network-interface, desktop-protocol or
    // preferred-storage.
    HV_POOL_VALID_PROPS.add(NAME_PROP);
    HV_POOL_VALID_PROPS.add(PROVIDER_PROP);
    HV_POOL_VALID_PROPS.add(COMMENT_PROP);
    HV_POOL_VALID_PROPS.add(TEMPLATE_PROP);
    HV_POOL_VALID_PROPS.add(NAME_PATTERN_PROP);
    HV_POOL_VALID_PROPS.add(SYSPREP_PROP);
    HV_POOL_VALID_PROPS.add(PREF_SIZE_PROP);
    HV_POOL_VALID_PROPS.add(FREE_SIZE_PROP);
    HV_POOL_VALID_PROPS.add(MAX_SIZE_PROP);
    HV_POOL_VALID_PROPS.add(AVAILRUNNING_DESKTOPS_PROP);
    HV_POOL_VALID_PROPS.add(POWER_STATE_PROP);
    HV_POOL_VALID_PROPS.add(ASSIGN_TYPE_PROP);
    HV_POOL_VALID_PROPS.add(IDLE_PROP);
    HV_POOL_VALID_PROPS.add(RECYCLE_PROP);
    HV_POOL_VALID_PROPS.add(ASSIGN_STATUS_PROP);
    HV_POOL_VALID_PROPS.add(CLONING_STATUS_PROP);
    HV_POOL_VALID_PROPS.add(SYSPREP_STATUS_PROP);
    HV_POOL_VALID_PROPS.add(SYNC_CLONING_PROP);
    HV_POOL_VALID_PROPS.add(USE_SUNRAY_SETTINGS_PROP);
    HV_POOL_VALID_PROPS.add(LOCALE_PROP);
    HV_POOL_VALID_PROPS.add(PULLDOWN_PROP);
    HV_POOL_VALID_PROPS.add(COLOUR_DEPTH_PROP);
    HV_POOL_VALID_PROPS.add(WINDOW_ATTRS_PROP);
    HV_POOL_VALID_PROPS.add(KEYBOARD_PROP);
    HV_POOL_VALID_PROPS.add(REDIRECTION_PROP);
    HV_POOL_VALID_PROPS.add(HOTDESKING_PROP);
    HV_POOL_VALID_PROPS.add(COMPRESSION_PROP);
    HV_POOL_VALID_PROPS.add(CARD_REMOVED_PROP);
    HV_POOL_VALID_PROPS.add(CARD_REMOVED_TIMEOUT_PROP);
    HV_POOL_VALID_PROPS.add(NETWORKS_PROP);
    HV_POOL_VALID_PROPS.add(PRIMARY_NETWORK_PROP);

    // TS pools accept only name, provider, comment, assignment status and the nine RDP settings.
    // Sizing, cloning, template, sysprep, assignment type and power state properties are rejected
    // for them with pool_ts_prop_invalid.
    TS_POOL_VALID_PROPS.add(NAME_PROP);
    TS_POOL_VALID_PROPS.add(PROVIDER_PROP);
    TS_POOL_VALID_PROPS.add(COMMENT_PROP);
    TS_POOL_VALID_PROPS.add(ASSIGN_STATUS_PROP);
    TS_POOL_VALID_PROPS.add(USE_SUNRAY_SETTINGS_PROP);
    TS_POOL_VALID_PROPS.add(LOCALE_PROP);
    TS_POOL_VALID_PROPS.add(PULLDOWN_PROP);
    TS_POOL_VALID_PROPS.add(COLOUR_DEPTH_PROP);
    TS_POOL_VALID_PROPS.add(WINDOW_ATTRS_PROP);
    TS_POOL_VALID_PROPS.add(KEYBOARD_PROP);
    TS_POOL_VALID_PROPS.add(REDIRECTION_PROP);
    TS_POOL_VALID_PROPS.add(HOTDESKING_PROP);
    TS_POOL_VALID_PROPS.add(COMPRESSION_PROP);
  }
  
  /**
   * Message resource bundle.
   */
  private Message mMsgs;

  /**
   * Creates a new instance.
   */
  public PoolSubCommand() {
    // All user-visible text, including the accepted spellings of enum values such as assignment
    // types and power states, comes from this bundle by key. Changing a bundle entry therefore
    // also changes which labels the parsers accept.
    mMsgs = new Message("com.sun.vda.cli.CLIMessages");
  }

  /**
   * Scans the full pool list from the pool manager and returns the attribute table of the first
   * pool whose name matches exactly, or null. getPoolId and the rename check in doSetProps both
   * build on it, so every name lookup costs one getPools call.
   */
  public static Hashtable<String,Object> getPool(String poolName, MBeanProxyFactory myMBeanProxyFactory) throws ServiceException {

    // A null name skips the backend call and yields null.
    if (null != poolName) {
      List<Hashtable<String, Object>> pools = myMBeanProxyFactory
              .getPoolMgr().getPools();
      for (Hashtable<String, Object> pool : pools) {
          String name = (String) pool.get("name");
          // equals is case-sensitive, so a user must type the stored name exactly; a name that
          // differs only in case is reported as not found.
          if (poolName.equals(name)) {
              return pool;
          }
      }
    }

    return null;
  }

  /**
   * Answers whether any desktop of the pool is in an assigned state (used, idle or in
   * preparation), requesting only desktopState. doDeletePools uses the answer to decide whether
   * -f, or -f and -d, are required.
   */
  public static boolean areDesktopsInUse(String poolId, MBeanProxyFactory myMBeanProxyFactory) throws ServiceException {
    LinkedList<String> getProps = new LinkedList<String>();
    getProps.add("desktopState");
    List<Hashtable<String,Object>> desktops = myMBeanProxyFactory
    .getPool().getDesktops(poolId,getProps);

    // Stops at the first assigned desktop; a pool without desktops yields false.
    for (Hashtable<String,Object> desktop : desktops) {
      String desktopState = (String) desktop.get("desktopState");
                if (desktopState.equals("desktopStateAssignedUsed")
                        || desktopState.equals("desktopStateAssignedIdle")
                        || desktopState.equals("desktopStateAssignedPreparation")) {
        return true;
                }
    }

    return false;
  }
  

  /**
   * Resolves a pool name to its id through getPool. A null result means no such pool, and the
   * commands below turn it into pool_not_found with status 2.
   */
  public static String getPoolId(String poolName, MBeanProxyFactory myMBeanProxyFactory) throws ServiceException {
    Hashtable<String,Object> pool = getPool(poolName, myMBeanProxyFactory);
    if (pool != null) {
      return (String) pool.get("id");
    }
    return null;
  }

  /**
   * Fetches only the pool's type attribute, a provider type string that the isVCPool, isVBPool,
   * isHVPool and isTSPool checks compare against the four provider class names.
   */
  public static String getProviderType(String poolId, MBeanProxyFactory myMBeanProxyFactory) throws ServiceException {

    LinkedList<String> getProps = new LinkedList<String>();
    getProps.add("type");
    Hashtable<String,Object> poolInfo = myMBeanProxyFactory.getPool()
            .getInfo(poolId, getProps);

    return (String) poolInfo.get("type");
  }

  /**
   * Each provider-type test comes in two forms: one takes a type string that is already known, the
   * other first fetches the type with getProviderType. validatePoolProps and doSetProps use the
   * string form after a single fetch, while the id form costs one getInfo call per test.
   */
  public static boolean isVCPool(String providerType) {
    return "VCDesktopProvider".equals(providerType);
  }

  public static boolean isVCPool(String poolId, MBeanProxyFactory myMBeanProxyFactory) throws ServiceException {
    return isVCPool(getProviderType(poolId, myMBeanProxyFactory));
  }


  public static boolean isVBPool(String providerType) {
    return "VBDesktopProvider".equals(providerType);
  }

  public static boolean isVBPool(String poolId, MBeanProxyFactory myMBeanProxyFactory) throws ServiceException {
    return isVBPool(getProviderType(poolId, myMBeanProxyFactory));
  }

  public static boolean isHVPool(String providerType) {
    return "HVDesktopProvider".equals(providerType);
  }

  public static boolean isHVPool(String poolId, MBeanProxyFactory myMBeanProxyFactory) throws ServiceException {
    return isHVPool(getProviderType(poolId, myMBeanProxyFactory));
  }

  public static boolean isTSPool(String providerType) {
    return "TSDesktopProvider".equals(providerType);
  }

  public static boolean isTSPool(String poolId, MBeanProxyFactory myMBeanProxyFactory) throws ServiceException {
    return isTSPool(getProviderType(poolId, myMBeanProxyFactory));
  }
  /**
   * Lists the storages of the pool's provider through the VC provider MBean whatever the pool
   * type, so it only makes sense for VC pools; doSetProps calls it only after isVCPool returned
   * true.
   */
  public LinkedList<Hashtable<String,Object>> getAllStorage(String poolId,
      MBeanProxyFactory myMBeanProxyFactory) throws ServiceException {
    String providerId = getProviderId(poolId, myMBeanProxyFactory);
    return myMBeanProxyFactory.getVCDesktopProvider()
        .getStoragesInfo(providerId);
  }

  /**
   * Reads the pool's desktopProviderId attribute. Provider-level queries such as TS session counts
   * and the storage list need this id rather than the pool id.
   */
  public String getProviderId(String poolId, MBeanProxyFactory myMBeanProxyFactory) throws ServiceException {

    LinkedList<String> getProps = new LinkedList<String>();
    getProps.add("desktopProviderId");
    Hashtable<String,Object> poolInfo = myMBeanProxyFactory.getPool()
            .getInfo(poolId, getProps);

    return (String) poolInfo.get("desktopProviderId");
  }

  /**
   * Finds the pool's provider in two steps: it reads desktopProviderName from the pool, then looks
   * that name up through ProviderSubCommand.getDesktopProvider. The returned table supplies the id
   * and name that doSetProps uses for template, network and sysprep checks.
   */
  public Hashtable<String,Object> getProvider(String poolId, MBeanProxyFactory myMBeanProxyFactory) throws ServiceException {

    LinkedList<String> getProps = new LinkedList<String>();
    getProps.add("desktopProviderName");
    Hashtable<String,Object> poolInfo = myMBeanProxyFactory.getPool()
            .getInfo(poolId, getProps);
    String providerName = (String) poolInfo.get("desktopProviderName");

    return ProviderSubCommand.getDesktopProvider(providerName, myMBeanProxyFactory);    
  }
  
  /**
   * Lists every pool as a table row of name, assignment type, desktop count and provider. Each
   * pool costs a getInfo call, a type lookup for the TS test and, for TS pools, a provider id
   * lookup and a session query, so the cost grows with the number of pools.
   */
  public int doListPools(
    InputStream inStream, Writer outStream, Writer errStream, MBeanProxyFactory myMBeanProxyFactory
  ) throws Exception {
    int rc = 0;

    try {
      // Init the output table.
      OutputTable table = new OutputTable();
      table.addColumn(mMsgs.get("table_name_header"), 24, true);
      table.addColumn(mMsgs.get("table_assignments_header"), 12, false);
      table.addColumn(mMsgs.get("table_desktops_header"), 20, false);
      table.addColumn(mMsgs.get("table_desktop_provider_header"), 24, false);

      // Loop thru the list of pools, printing basic
      // information about each pool.
      LinkedList<String> getProps = new LinkedList<String>();
      // The attribute list is built once and reused for every pool's getInfo call.
      getProps.add("desktopProviderName");
      getProps.add("assignmentType");
      getProps.add("numberOfDesktops");
      List<Hashtable<String,Object>> pools = myMBeanProxyFactory
	.getPoolMgr().getPools();
      for (Hashtable<String,Object> pool : pools) {
        String poolId = (String) pool.get("id");
        String poolName = (String) pool.get("name");

        Hashtable<String,Object> getPoolInfo = myMBeanProxyFactory
	    .getPool().getInfo(poolId, getProps);
        // The stored assignmentType core value is turned into its localized label, so it must be
        // permanent or temporary.
        String assignmentPolicy = AssignmentType.getOutputValueOfCore(
            (String)getPoolInfo.get("assignmentType"), mMsgs);

        String providerName =
            (String) getPoolInfo.get("desktopProviderName");

        Integer numberOfDesktops =
                (Integer) getPoolInfo.get("numberOfDesktops");
        // For TS pools the desktops column shows the TS provider's TSNumberOfSessions for the
        // pool's provider instead of the pool's numberOfDesktops attribute.
        if (isTSPool(poolId, myMBeanProxyFactory)) {
          String providerId = getProviderId(poolId, myMBeanProxyFactory);
          Hashtable<String,Object> info = myMBeanProxyFactory
              .getTSDesktopProvider().getSessionsInfo(
                  "resourceTypeDesktopProvider", providerId);
          numberOfDesktops = (Integer) info.get("TSNumberOfSessions");
        }

        // toString is called on the count, so every pool must report numberOfDesktops, or a
        // session count for TS pools.
        table.addRow(new String[]{poolName, assignmentPolicy,
            numberOfDesktops.toString(), providerName});
      } 

      // Dump the table.
      outStream.write(((parseableOption())
          ? new ParseableOutputFormatter(table)
          : new ReadableOutputFormatter(table)).getOutput());

    } catch (ServiceException e) {
      // Write the error message to stderr.
      writeMsg(errStream, mMsgs.get("pool_readdata_error"));
      writeEndOfLine(errStream);
      writeMsg(errStream, e.getMessage());
      // Status 1 marks a backend failure, as opposed to the status 2 that the commands return for
      // input they reject themselves; scripts can tell the two apart by exit code.
      rc = 1;
    }
    return rc;
  }
  
   
  /**
   * Executes the pool create command.
   * @param inStream the input stream.
   * @param outStream the output stream.
   * @param errStream the error stream.
   * @param myMBeanProxyFactory the mbean proxy factory.
   * @return the exit status of this command.
   * @throws Exception if an error occurs.
   */
  public int doCreatePool(
    InputStream inStream, Writer outStream, Writer errStream, MBeanProxyFactory myMBeanProxyFactory
  ) throws Exception {

    // Init rc, tuple.
    int rc = 0;
    // tuple holds the -p properties. Every property lookup below treats getValues() returning null
    // as "not given" and otherwise uses the first value, cast to the type the framework parsed it
    // into.
    Option tuple = null;
    String templateId = null;

    try {
      // Init options.
      tuple = getOption("p");

      // Get the provider
      String providerName =
          (String) tuple.getProperty(PROVIDER_PROP).getValues().get(0);

      // Get the pool name.
      String poolName = (String) tuple.getProperty(NAME_PROP).getValues().get(0);

      // Validate the pool name.
      Validator.validateName(poolName, mMsgs.get("invalid_pool_name"));

      // The provider is resolved first because its id, type and kind drive the allow-list check,
      // the sysprep interpretation and the template validation that follow.
      Hashtable<String,Object> getProvider = ProviderSubCommand.getDesktopProvider(
          providerName, myMBeanProxyFactory);
      if (getProvider == null) {
        writeMsg(errStream, mMsgs.get("provider_not_found", providerName));
        return 2;
      }
      String providerId = (String) getProvider.get("id");

      // Check if the pool already exist.
      boolean exist = (getPoolId(poolName, myMBeanProxyFactory) != null);
      // Pool names must be unique; getPoolId compares exact names across all pools.
      if (exist) {
        writeMsg(errStream, mMsgs.get("pool_create_exist"));
        return 2;
      }
      
      // Validate the properties
      try {
        // Rejects any -p name that is missing from the allow list of the provider's type with
        // status 2 before any value is parsed.
        validatePoolProps(tuple.getProperties(), (String) getProvider.get(
            "type"));
      } catch (ServiceException e) {
        writeMsg(errStream, e.getMessage());
        return 2;
      }

      // Defaults used only for validatePoolSizes when a size is absent: -1 for preferred and free,
      // 0 for max. Only sizes the user gave are copied into props. The max value also feeds the
      // default name pattern, so an absent max-size reserves room for "0".
      String sysprep = null;
      String comment = "";
      Integer max = 0;
      Integer pref = -1;
      Integer free = -1;
      String prefix = null;
      Integer idlePeriod = null;
      // props collects backend attribute keys and is written with one setInfo call after the pool
      // exists, so none of these settings reach the backend if any check below fails.
      Hashtable<String, Object> props = new Hashtable<String, Object>();
      if (tuple.getProperty(COMMENT_PROP).getValues() != null) {
        comment = (String) tuple.getProperty(COMMENT_PROP).getValues().get(0);
      }        
      if (tuple.getProperty(PREF_SIZE_PROP).getValues() != null) {
        pref = (Integer) tuple.getProperty(PREF_SIZE_PROP).getValues().get(0);
        // The keys here are backend attribute names, distinct from the CLI names: preferred-size
        // becomes poolPrefDesktops, free-size poolMinDesktops and max-size poolMaxDesktops.
        props.put("poolPrefDesktops", pref);
      }        
      if (tuple.getProperty(FREE_SIZE_PROP).getValues() != null) {
        free = (Integer) tuple.getProperty(FREE_SIZE_PROP).getValues().get(0);
        props.put("poolMinDesktops", free);
      }        
      if (tuple.getProperty(MAX_SIZE_PROP).getValues() != null) {
        max = (Integer) tuple.getProperty(MAX_SIZE_PROP).getValues().get(0);
        props.put("poolMaxDesktops", max);
      }
      
      // Validate the pool sizes.
      Validator.validatePoolSizes(pref, free, max);

      // The user's label is matched case-insensitively against the localized assignment labels. An
      // unknown label produces a message listing the accepted ones and status 2.
      if (tuple.getProperty(ASSIGN_TYPE_PROP).getValues() != null) {
        String policyStr = (String) tuple.getProperty(
            ASSIGN_TYPE_PROP).getValues().get(0);
        AssignmentType assignmentPolicy = AssignmentType.valueOfOutput(policyStr,
            mMsgs);
        if (assignmentPolicy == null) {
          writeMsg(errStream, mMsgs.get(
              "pool_invalid_assignment_type_policy",
              AssignmentType.getOutputValues(mMsgs)));
          return 2;
        }
        props.put("assignmentType", assignmentPolicy.getCoreValue());
      }
       
      // The template id is only recorded here. It is validated just before createPool and attached
      // right after it.
      if (tuple.getProperty(TEMPLATE_PROP).getValues() != null) {
        templateId = (String) tuple.getProperty(TEMPLATE_PROP).getValues().get(0);
      }
      // The sysprep value is a customization spec name for VC providers and a local file path for
      // VB providers; for any other provider kind neither branch below runs and it is not stored.
      if (tuple.getProperty(SYSPREP_PROP).getValues() != null) {
        sysprep = (String) tuple.getProperty(SYSPREP_PROP).getValues().get(0);
      }        
      // Power state labels must match exactly, including case. When the property is absent the
      // pool still gets powered_off, the core value of PowerState.OFF.
      if (tuple.getProperty(POWER_STATE_PROP).getValues() != null) {
        String stateStr = (String) tuple.getProperty(POWER_STATE_PROP).getValues().get(0);
        PowerState powerstate = PowerState.valueOfOutput(stateStr, mMsgs);
        if (powerstate == null) {
          writeMsg(errStream, mMsgs.get("pool_invalid_power_state",
              PowerState.getOutputValues(mMsgs)));
          return 2;
        }
        // Only the backend core value is stored, never the label the user typed.
        props.put("poolDesktopPowerState", powerstate.getCoreValue());
      } else {
        props.put("poolDesktopPowerState", "powered_off");
      }
      // An explicit name pattern must pass the same name validation as pool names. When it is
      // absent, a default is derived near the end from the pool name and max.
      if (tuple.getProperty(NAME_PATTERN_PROP).getValues() != null) {
        prefix = (String) tuple.getProperty(NAME_PATTERN_PROP).getValues().get(0);
        Validator.validateName(prefix, mMsgs.get("invalid_pool_name_pattern"));
        props.put("poolVmPrefix", prefix);
      }
      // Checked against max, which is still 0 here unless max-size was also given in this command.
      if (tuple.getProperty(AVAILRUNNING_DESKTOPS_PROP).getValues() != null) {
        Integer availableRunningDesktops = (Integer) tuple.getProperty(
            AVAILRUNNING_DESKTOPS_PROP).getValues().get(0);

        // Validate the properties
        Validator.validateAvailableRunningDesktops(availableRunningDesktops, max,
              mMsgs.get("invalid_available_running_desktops"));
        props.put("poolAvailableRunningDesktops", availableRunningDesktops);
      }
      // Kept in a variable so the default idle timeout is applied only when the user gave none.
      if (tuple.getProperty(IDLE_PROP).getValues() != null) {
        idlePeriod = (Integer) tuple.getProperty(IDLE_PROP).getValues().get(0);
        props.put("poolIdleTimeout", idlePeriod);
      }
      // Recycle policy labels must match exactly, unlike assignment type labels, which ignore
      // case.
      if (tuple.getProperty(RECYCLE_PROP).getValues() != null) {
        String recyclePolicyStr = (String) tuple.getProperty(RECYCLE_PROP).getValues().get(0);
        RecyclePolicy policy = RecyclePolicy.valueOfOutput(recyclePolicyStr, mMsgs);
        if (policy == null) {
          writeMsg(errStream, mMsgs.get("pool_invalid_recycle_policy",
              RecyclePolicy.getOutputValues(mMsgs)));
          return 2;
        }
        props.put("poolRecyclePolicy", policy.getCoreValue());
      }

      // Only the localized NAT and host labels are accepted: NAT stores false and host stores true
      // in poolHostNetworkingEnabled. Anything else exits with status 2.
      if (tuple.getProperty(NETINTERFACE_PROP).getValues() != null) {
        Boolean networking = null;
        String networkingStr = (String) tuple.getProperty(NETINTERFACE_PROP).getValues().get(0);
        if (networkingStr.equals(mMsgs.get("network_interface_nat_value"))) {
          networking = Boolean.FALSE;
        } else if (networkingStr.equals(mMsgs.get("network_interface_host_value"))) {
          networking = Boolean.TRUE;
        } else {
          writeMsg(errStream, mMsgs.get("pool_invalid_network_interface"));
          return 2;
        }
        props.put("poolHostNetworkingEnabled", networking);
      }

      // At creation the protocol is only accepted when the same command sets network-interface to
      // host; a missing or NAT interface gives pool_host_networking_disabled. The virtualbox RDP
      // label stores false and the windows RDP label stores true in poolWindowsRdpEnabled.
      if (tuple.getProperty(DESKTOP_PROTOCOL_PROP).getValues() != null) {
        // Check if host networking is enabled
        if (!props.containsKey("poolHostNetworkingEnabled") || 
                !((Boolean) props.get("poolHostNetworkingEnabled")).booleanValue()) {
          writeMsg(errStream, mMsgs.get("pool_host_networking_disabled"));
          return 2;		    		    		  
        }

        String protocolStr = (String) tuple.getProperty(DESKTOP_PROTOCOL_PROP).getValues().get(0);
        
        if (protocolStr.equals(mMsgs.get("desktop_protocol_virtualbox_rdp"))) {
          props.put("poolWindowsRdpEnabled", disabled);
        } else if (protocolStr.equals(mMsgs.get("desktop_protocol_windows_rdp"))) {
          props.put("poolWindowsRdpEnabled", enabled);
        } else {
          writeMsg(errStream, mMsgs.get("pool_invalid_desktop_protocol"));
          return 2;
        }
      }

      // Stored as a plain int under poolMaxCloneJobs.
      if (tuple.getProperty(SYNC_CLONING_PROP).getValues() != null) {
        props.put("poolMaxCloneJobs",
                  ((Integer) tuple.getProperty(SYNC_CLONING_PROP).getValues().get(0)).intValue());
      }

      // For a VC provider the name must be one of the provider's customization specs, compared
      // exactly; otherwise the message names both the spec and the provider, and the command exits
      // with status 2 before any pool exists.
      if (sysprep != null) {
        if (ProviderSubCommand.isVC(getProvider)) {
          List<String> getCustomSpecNames =
              myMBeanProxyFactory.getVCDesktopProvider().getCustomizationSpecs(providerId);
          boolean isValid = getCustomSpecNames.contains(sysprep);
          if (!isValid) {
            Object[] objs = new Object[2];
            objs[0] = sysprep;
            objs[1] = providerName;
            writeMsg(errStream, mMsgs.get("pool_customspec_not_found",
                objs));
            return 2;
          }
          props.put("poolCustomSpec", sysprep);
        } else if (ProviderSubCommand.isVB(getProvider)) {
          // For a VB provider the file must exist locally. Its whole content, read one char at a
          // time with FileReader and so with the platform default charset, is stored as
          // poolCustomSpec.
          File sysprepFile = new File(sysprep);
          if (!sysprepFile.exists()) {
            Object[] objs = new Object[1];
            objs[0] = sysprep;
            writeMsg(errStream, mMsgs.get("pool_sysprep_not_found",
                objs));
            return 2;
          }
          StringBuffer buffer = new StringBuffer();
          FileReader reader = new FileReader(sysprepFile);
          int i = 0;
          while ((i = reader.read()) != -1) {
            buffer.append((char)i);
          }
          String sysprepContent = buffer.toString();
          props.put("poolCustomSpec", sysprepContent);
        }
      }

      // Provide default value for name prefix property if it wasn't set
      if (prefix == null) {	      
	// Example: pool "Lab" with no max-size passes "0", so getDefaultNamePattern pads "Lab" with
	// twelve zeros to reach 15 characters.
	props.put("poolVmPrefix", getDefaultNamePattern(poolName, max.toString()));
      }

      // Provide default value for idle timeout property if it wasn't set
      if (idlePeriod == null) {
	props.put("poolIdleTimeout", DEFAULT_IDLE_TIMEOUT);
      }
      
      // it is possible that template id was set, and it is not valid (TEMPLATE_PROP)
      // validate if templateid is found
      if (templateId != null) {
        // Checking the template before createPool means an unknown id exits with 2 without leaving
        // a new pool behind.
        if (!isValidTemplateId(getProvider, templateId, myMBeanProxyFactory))
        {
           Object[] objs = new Object[2];
           objs[0] = templateId;
           objs[1] = providerName;
           writeMsg(errStream, mMsgs.get("pool_template_not_found",
                objs));
           return 2;
        }
      }
      
      // Create the desktop pool.
      String poolId = myMBeanProxyFactory.getPoolMgr().createPool(poolName, comment, providerId);
      // The template is attached before the collected props are written. A ServiceException in
      // either step reaches the catch block after the pool already exists, so the pool is created
      // but left without those settings.
      if (templateId != null) {
        setTemplate(poolId, getProvider, templateId, myMBeanProxyFactory);
      }
      // Every exit with status 2 in this method happens before createPool, so a rejected command
      // never creates a pool.
      myMBeanProxyFactory.getPool().setInfo(poolId, props);
      writeMsg(outStream, mMsgs.get("pool_create_success", poolName));
    } catch (ServiceException e) {
      // Write the error message to stderr.
      writeMsg(errStream, mMsgs.get("pool_create_error"));
      writeEndOfLine(errStream);
      writeMsg(errStream, e.getMessage());
      rc = 1;
    }

    return rc;
  }

  /**
   * Checks whether a template id belongs to the provider. VC templates match on externalId; VB and
   * HV templates match on their own id or on the id of any of their revisions; any other provider
   * kind yields false, so a template property on such a pool is reported as not found.
   */
  private boolean isValidTemplateId(Hashtable<String,Object> provider, String templateId, MBeanProxyFactory myMBeanProxyFactory)
  throws ServiceException {
    boolean found = false;
    boolean isVC = ProviderSubCommand.isVC(provider);
    boolean isVB = ProviderSubCommand.isVB(provider);
    boolean isHV = ProviderSubCommand.isHV(provider);
    String providerId = (String) provider.get("id");
    
    if (isVC) {
      LinkedList<String> getTempProps = new LinkedList<String>();
      // VC templates are identified by externalId here, so only that attribute is requested.
      getTempProps.add("externalId");
      LinkedList<Hashtable<String,Object>> vcTemplates =
        myMBeanProxyFactory.getVCDesktopProvider()
            .getTemplates(providerId, getTempProps);
      for (Hashtable<String,Object> template : vcTemplates) {
        if (templateId.equals((String) template.get("externalId"))) {
          found = true;
          break;
        }
      }
    } else if (isVB || isHV) {
        // HV providers are read through the same DesktopProviderMBean interface, so only the
        // source MBean changes between VB and HV.
        DesktopProviderMBean vbProvider = myMBeanProxyFactory.getVBDesktopProvider();

        if (isHV) {
            vbProvider = myMBeanProxyFactory.getHVDesktopProvider();
        }

        LinkedList<String> getTempProps = new LinkedList<String>();
        // templateRevisions must be requested so that revision ids can be matched as well as
        // template ids.
        getTempProps.add("id");
        getTempProps.add("templateRevisions");

        LinkedList<Hashtable<String,Object>> templates = vbProvider.getTemplates(providerId, getTempProps);
        for (Hashtable<String,Object> template : templates) {
            if (templateId.equals((String) template.get("id"))) {
                found = true;
                break;
            }
            else
            {
                // check on all the revisions
                LinkedList<Hashtable<String,Object>> revisions = (LinkedList<Hashtable<String,Object>>) template
                    .get("templateRevisions");
                // The inner break only leaves the revision loop, so found is tested again to leave
                // the template loop as well.
                Iterator<Hashtable<String, Object>> irevision = revisions.iterator();
                while (irevision.hasNext()) {
                   Hashtable<String,Object> revision = irevision.next();
                   if (templateId.equals((String) revision.get("id"))) {
                        found = true;
                        break;
                   }
                }
                if (found) {
                    break;
                }
            }
        }
    }
    return found;
  }
  
  /**
   * Attaches a template to the pool. VB and HV providers need only the id; any other provider goes
   * through getVCTemplateProperties, which adds the template's name and throws a ServiceException
   * if the externalId is unknown.
   */
  private void setTemplate(String poolId, Hashtable<String, Object> provider,
      String templateId, MBeanProxyFactory myMBeanProxyFactory) throws ServiceException {
      Hashtable<String,Object> templateProps = new Hashtable<String, Object>();
      boolean isVB = ProviderSubCommand.isVB(provider);
      boolean isHV = ProviderSubCommand.isHV(provider);
      
      if (isVB || isHV) {
          // add id property to the Hash Table.
          templateProps.put("id", templateId);
      } else {
          String providerId = (String) provider.get("id");
          templateProps = getVCTemplateProperties(templateId, providerId, myMBeanProxyFactory);
      }

      // The table differs per provider kind: it holds id alone for VB and HV, and name plus
      // externalId for VC.
      myMBeanProxyFactory.getPool().setTemplate(poolId, templateProps);
  }

  /**
   * Finds the VC template whose externalId equals templateId and returns a table holding its name
   * and externalId. It throws error_template_not_found when none matches, which callers report
   * through their ServiceException handler.
   */
  private Hashtable<String,Object> getVCTemplateProperties(String templateId, String providerId, MBeanProxyFactory myMBeanProxyFactory)
          throws ServiceException 
  {  
      Hashtable<String,Object> vcTemplateProps = new Hashtable<String, Object>();

      LinkedList<Hashtable<String,Object>> templates =
              myMBeanProxyFactory.getVCDesktopProvider()
              .getTemplates(providerId, null);

      String templateName = null;
      for (Hashtable<String,Object> template : templates) {
          // The comparison starts from the template side, so every VC template must carry an
          // externalId.
          if (((String) template.get("externalId")).equals(templateId)) {
              templateName = (String) template.get("name");
              break;
          }
      }

      if (templateName == null) {
          throw new ServiceException("error_template_not_found",
                  new Object[]{templateId});
      }

      vcTemplateProps.put("name", templateName);
      vcTemplateProps.put("externalId", templateId);      

      return vcTemplateProps;
  }

	/**
	 * Deletes each named pool after checking its state. -f (force) and -d (delete files) relax the
	 * checks, and deleteFiles is also passed to destroyPool. An unknown name sets status 2 and
	 * continues, and a backend error sets 1 and continues, but a failed state check returns 2 at
	 * once, so later names in the list are not processed.
	 */
	public int doDeletePools(InputStream inStream, Writer outStream, Writer errStream, MBeanProxyFactory myMBeanProxyFactory) throws Exception {
        int rc = 0;
        
        List<String> names = getOperand().getValues();

        boolean deleteFiles = false;
        boolean force = false;

        // Property list used to validate the state of the pools.
        LinkedList<String> props = new LinkedList<String>();
        // isInUse and the two counts come from one getInfo call; desktop usage needs a separate
        // areDesktopsInUse query.
        props.add("isInUse");
        props.add("numberOfDesktops");
        props.add("numberOfTemplates");
        props.add("desktopProviderType");

        // A flag counts as given when getValues() is non-null.
        if (getOption(FORCE_OPT).getValues() != null) {
            force = true;            
        }

        if (getOption(DELETE_OPT).getValues() != null) {
            deleteFiles = true;
        }     

        for (String name : names) {
            try {
                String poolId = getPoolId(name, myMBeanProxyFactory);
                if (poolId == null) {
                    writeMsg(errStream, mMsgs.get("pool_not_found", name));
                    rc = 2;
                    continue;
                }

                // Validate state of the pool.
                Hashtable<String,Object> pool = myMBeanProxyFactory.getPool().getInfo(poolId,props);
                boolean isVCPool = Utilities.isVC(pool);
                // The counts and isInUse are unboxed, so the backend must return all three
                // attributes.
                int children = (Integer) pool.get("numberOfDesktops");
                int templates = (Integer) pool.get("numberOfTemplates");
                boolean isInUse = (Boolean) pool.get("isInUse");
                boolean isDesktopInUse = areDesktopsInUse(poolId, myMBeanProxyFactory);
                // Templates count as well as desktops; for example, 0 desktops and 1 template is
                // enough to require -d on a non-VC pool.
                boolean hasChildren = (children+templates > 0);

                // A VC pool only needs -f when desktops are assigned; no other state in this
                // branch blocks its deletion.
                if (isVCPool) {
                    // Check the state of the desktops
                    if (isDesktopInUse && !force) {
                        writeMsg(errStream, mMsgs.get("pool_delete_desktops_in_use", name));
                        return 2;
                    }
                }
                else {
                    // Non-VC pools are checked in this order: a pool in use always blocks;
                    // assigned desktops need both -f and -d, and the message names which of the
                    // two is missing; any desktops or templates need -d. Example: assigned
                    // desktops with only -d given fall to the third branch and report
                    // pool_delete_desktops_use.
                    if (isInUse) {
                        writeMsg(errStream, mMsgs.get("pool_delete_templates_in_use", name));
                        return 2;
                    }
                    else if (isDesktopInUse && !force && !deleteFiles) {
                        writeMsg(errStream, mMsgs.get("pool_delete_missing_delete_force", name));
                        return 2;
                    }
                    else if (isDesktopInUse && !deleteFiles) {
                        writeMsg(errStream, mMsgs.get("pool_delete_missing_delete", name));
                        return 2;
                    }
                    else if (isDesktopInUse && !force) {
                        writeMsg(errStream, mMsgs.get("pool_delete_desktops_use", name));
                        return 2;
                    }
                    else if (hasChildren && !deleteFiles) {
                        writeMsg(errStream, mMsgs.get("pool_delete_missing_delete", name));
                        return 2;
                    }
                }

                // Delete the pool
                myMBeanProxyFactory.getPoolMgr().destroyPool(poolId, deleteFiles);
                writeMsg(outStream, mMsgs.get("pool_delete_info", name));
                writeEndOfLine(outStream);                   
				writeMsg(outStream, mMsgs.get("action_job"));
            }
            catch (ServiceException e) {
                // Write the error message to stderr.
                writeMsg(errStream, mMsgs.get("pool_delete_error", name));
                writeEndOfLine(errStream);
                writeMsg(errStream, e.getMessage());
                rc = 1;
            }
        }
        // rc reflects the last failure in the loop: 2 for an unknown name, 1 for a backend error.
        return rc;
  }
  
  /**
   * Executes the pool show command.
   * @param inStream the input stream.
   * @param outStream the output stream.
   * @param errStream the error stream.
   * @param myMBeanProxyFactory the mbean proxy factory.
   * @return the exit status of this command.
   * @throws Exception if an error occurs.
   */
  public int doShowPool(
    InputStream inStream, Writer outStream, Writer errStream, MBeanProxyFactory myMBeanProxyFactory
  ) throws Exception {

    // Init vars
    int rc = 0;

    try {
      // Get a handle to the pool name.
      String name = (String) getOperand().getValues().get(0);

      // Get the pool id.
      String poolId = getPoolId(name, myMBeanProxyFactory);

      // Check if the pool exists.
      if (poolId == null) {
        writeMsg(errStream, mMsgs.get("pool_not_found", name));
        return 2;
      }
      
      // if pool is TS Type, show TS specific information
      if (isTSPool(poolId, myMBeanProxyFactory)) {
          // TS pools are shown by showTSPool, which reports session counts rather than desktop
          // counts.
          return showTSPool(poolId, inStream, outStream, errStream, myMBeanProxyFactory);
      }

      // Attributes for the summary; the template name comes from a separate getTemplate call, and
      // the running clone job count from the job manager.
      LinkedList<String> getProps = new LinkedList<String>();
      getProps.add("poolDisableAssignments");
      getProps.add("assignmentType");
      getProps.add("desktopProviderName");
      getProps.add("poolEnableAutoCloning");
      getProps.add("numberOfDesktops");
      getProps.add("numberOfAssignedDesktops");
      getProps.add("description");
        
      // Retrieve the pool properties.
      Hashtable<String,Object> poolInfo = myMBeanProxyFactory.getPool().getInfo(poolId, getProps);
      Hashtable<String, Object> templateInfo = myMBeanProxyFactory.getPool()
          .getTemplate(poolId, new LinkedList<String>());

      // Init the output properties.
      OutputPropList props = new OutputPropList();

      // Get the number of running cloning jobs.
      boolean isAssignmentEnabled = (Boolean) poolInfo.get("poolDisableAssignments");
      // Counts running clone jobs for this pool through the job manager, not through pool
      // attributes.
      String cloningJobs = Integer.toString(
          myMBeanProxyFactory.getJobMgr().getJobsCount(
            Constants.JOB_CLONE_TYPE, poolId, Constants.JOB_STATUS_RUNNING));
      // poolDisableAssignments is true when assignments are off, so it is negated before it
      // becomes the enabled or disabled label.
      String assignmentStatus = getReadableEnabledValue(!isAssignmentEnabled);
      String assignmentType = AssignmentType.getOutputValueOfCore(
          (String)poolInfo.get("assignmentType"), mMsgs);

      String providerName = (String) poolInfo.get("desktopProviderName");

      String autoCloning = getReadableEnabledValue(
          ((Boolean)poolInfo.get("poolEnableAutoCloning")).booleanValue());

      // A null template table means the pool has none, and the localized none label is shown
      // instead.
      String template = (templateInfo == null)
                        ? mMsgs.get("none_label")
                        : (String) templateInfo.get("name");

      Integer totalDesktops = (Integer) poolInfo.get("numberOfDesktops");
      Integer assignedDesktops = (Integer) poolInfo.get(
          "numberOfAssignedDesktops");

      Integer availableDesktops = 0;

      // Missing counts show as 0. Example: 10 desktops with 3 assigned shows 7 available; if
      // numberOfDesktops is missing, available stays 0 and the total shows 0.
      if (assignedDesktops == null) {
        assignedDesktops = 0;
      }

      if (assignedDesktops != null && totalDesktops != null) {
        availableDesktops = totalDesktops - assignedDesktops;
      }

      String strAvailableDesktops = availableDesktops.toString(); 
      String strAssignedDesktops = (assignedDesktops == null)
                                   ? "0" : assignedDesktops.toString();
      String strTotalDesktops = (totalDesktops == null)
                                ? "0" : totalDesktops.toString();
      
      props.addProperty(mMsgs.get("assignment_status_label"), assignmentStatus);
      props.addProperty(mMsgs.get("user_assignment_desktop"), assignmentType);
      props.addProperty(mMsgs.get("desktop_provider_label"), providerName);
      props.addProperty(mMsgs.get("cloning_status_label"), autoCloning);
      props.addProperty(mMsgs.get("cloning_jobs_label"), cloningJobs);
      props.addProperty(mMsgs.get("template_label"), template);
      props.addProperty(mMsgs.get("available_desktops_label"),
          strAvailableDesktops);
      props.addProperty(mMsgs.get("assigned_desktops_label"),
          strAssignedDesktops);
      props.addProperty(mMsgs.get("total_desktops_label"), strTotalDesktops);      

      // The inherited parseableOption flag chooses the machine-readable formatter; otherwise the
      // readable formatter lays out the label/value list.
      outStream.write(((parseableOption())
          ? new ParseableOutputFormatter(props)
          : new ReadableOutputFormatter(props)).getOutput());
    } catch (ServiceException e) {
      // Write the error message to stderr.
      writeMsg(errStream, mMsgs.get("pool_readdata_error"));
      writeEndOfLine(errStream);
      writeMsg(errStream, e.getMessage());
      rc = 1;
    }

    return rc;
  }

  /**
   * Executes the pool getdata command.
   * @param inStream the input stream.
   * @param outStream the output stream.
   * @param errStream the error stream.
   * @param myMBeanProxyFactory the mbean proxy factory.     
   * @return the exit status of this command.
   * @throws Exception if an error occurs.
   */
  public int doGetProps(
    InputStream inStream, Writer outStream, Writer errStream, MBeanProxyFactory myMBeanProxyFactory
  ) throws Exception {

    // Init vars
    int rc = 0;

    try {
      // Get a handle to the pool name.
      String name = (String) getOperand().getValues().get(0);

      // Get the pool id.
      String poolId = getPoolId(name, myMBeanProxyFactory);
  
      // Check if the pool exists.
      if (poolId == null) {
        writeMsg(errStream, mMsgs.get("pool_not_found", name));
        return 2;
      }

      // Validation runs before any attribute is requested, so a property the pool type does not
      // support exits with 2 and nothing is read.
      Option tuple = getOption("p");

      String providerType = getProviderType(poolId, myMBeanProxyFactory);
      // Validate the properties
      try {
        validatePoolProps(tuple.getProperties(), providerType);
      } catch (ServiceException e) {
        writeMsg(errStream, e.getMessage());
        return 2;
      }
      // Backend keys are collected only for the requested properties, so one getInfo call returns
      // just what will be printed; the template and preferred storage are fetched separately.
      LinkedList<String> props = new LinkedList<String>();
      Hashtable<String, Object> template = null;

      if (tuple.getProperty(COMMENT_PROP).getValues() != null) {
        // The comment property is stored under description.
        props.add("description");
      }        
      if (tuple.getProperty(ASSIGN_STATUS_PROP).getValues() != null) {
        props.add("poolDisableAssignments");
      }
      if (tuple.getProperty(ASSIGN_TYPE_PROP).getValues() != null) {
        props.add("assignmentType");
      }
      if (tuple.getProperty(CLONING_STATUS_PROP).getValues() != null) {
        props.add("poolEnableAutoCloning");
      }
      // The template is not a pool attribute, so it is read with getTemplate; a null result later
      // shows the none label.
      if (tuple.getProperty(TEMPLATE_PROP).getValues() != null) {
        template = myMBeanProxyFactory.getPool()
            .getTemplate(poolId, new LinkedList<String>());
      }
      if (tuple.getProperty(SYSPREP_STATUS_PROP).getValues() != null) {
        props.add("poolApplySysprep");
      }
      if (tuple.getProperty(SYSPREP_PROP).getValues() != null) {
        props.add("poolCustomSpec");
      }
      if (tuple.getProperty(AVAILRUNNING_DESKTOPS_PROP).getValues() != null) {
        props.add("poolAvailableRunningDesktops");
      }
      if (tuple.getProperty(POWER_STATE_PROP).getValues() != null) {
        props.add("poolDesktopPowerState");
      }
      if (tuple.getProperty(NAME_PATTERN_PROP).getValues() != null) {
        props.add("poolVmPrefix");
      }
      if (tuple.getProperty(PREF_SIZE_PROP).getValues() != null) {
        props.add("poolPrefDesktops");
      }        	
      if (tuple.getProperty(FREE_SIZE_PROP).getValues() != null) {
        props.add("poolMinDesktops");
      }        	
      if (tuple.getProperty(MAX_SIZE_PROP).getValues() != null) {
        props.add("poolMaxDesktops");
      }        	
      if (tuple.getProperty(RECYCLE_PROP).getValues() != null) {
        props.add("poolRecyclePolicy");
      }        	
      if (tuple.getProperty(SYNC_CLONING_PROP).getValues() != null) {
        props.add("poolMaxCloneJobs");
      }
      if (tuple.getProperty(IDLE_PROP).getValues() != null) {
        props.add("poolIdleTimeout");
      }
      if (tuple.getProperty(NETINTERFACE_PROP).getValues() != null) {
        props.add("poolHostNetworkingEnabled");
      }
      if (tuple.getProperty(DESKTOP_PROTOCOL_PROP).getValues() != null) {
        props.add("poolWindowsRdpEnabled");
      }

      if (tuple.getProperty(USE_SUNRAY_SETTINGS_PROP).getValues() != null) {
    	  // RDP settings map one to one onto poolRdp* keys, except card-removed and its timeout,
    	  // which map to poolCardRemovedAction and poolCardRemovedActionTimeout.
    	  props.add("poolRdpUseSettings");
      }
      if (tuple.getProperty(LOCALE_PROP).getValues() != null) {
    	  props.add("poolRdpLocale");
      }
      if (tuple.getProperty(PULLDOWN_PROP).getValues() != null) {
    	  props.add("poolRdpPulldownEnabled");
      }
      if (tuple.getProperty(COLOUR_DEPTH_PROP).getValues() != null) {
    	  props.add("poolRdpColourDepth");
      }
      if (tuple.getProperty(WINDOW_ATTRS_PROP).getValues() != null) {
    	  props.add("poolRdpWindowAttrs");
      }
      if (tuple.getProperty(KEYBOARD_PROP).getValues() != null) {
    	  props.add("poolRdpKeyboard");
      }
      if (tuple.getProperty(REDIRECTION_PROP).getValues() != null) {
    	  props.add("poolRdpRedirection");
      }
      if (tuple.getProperty(HOTDESKING_PROP).getValues() != null) {
    	  props.add("poolRdpHotdeskingEnabled");
      }
      if (tuple.getProperty(COMPRESSION_PROP).getValues() != null) {
    	  props.add("poolRdpCompressionEnabled");
      }
      if (tuple.getProperty(CARD_REMOVED_PROP).getValues() != null) {
    	  props.add("poolCardRemovedAction");
      }
      if (tuple.getProperty(CARD_REMOVED_TIMEOUT_PROP).getValues() != null) {
    	  props.add("poolCardRemovedActionTimeout");
      }

      if(tuple.getProperty(NETWORKS_PROP).getValues() != null) {
          // networks and primary-network map to poolEnabledNetworks and poolPrimaryNetworks.
          props.add("poolEnabledNetworks");
      }

      if(tuple.getProperty(PRIMARY_NETWORK_PROP).getValues() != null) {
          props.add("poolPrimaryNetworks");
      }

      // Retrieve the pool properties.
      Hashtable<String,Object> poolInfo = myMBeanProxyFactory.getPool().getInfo(poolId, props);

      // Init the output properties.
      OutputPropList outputProps = new OutputPropList();

      // Output follows this fixed order, not the order of the -p list. Each block reads the key
      // requested above and expects the backend to have returned it, since most values are unboxed
      // or have toString called on them.
      if (tuple.getProperty(ASSIGN_STATUS_PROP).getValues() != null) {
        // The stored flag disables assignments, so it is negated for display.
        boolean isAssignmentEnabled = (Boolean) poolInfo.get("poolDisableAssignments");
        String assignmentStatus = getReadableEnabledValue(!isAssignmentEnabled);
        outputProps.addProperty(mMsgs.get("assignment_status_label"), assignmentStatus);
      }
      if (tuple.getProperty(ASSIGN_TYPE_PROP).getValues() != null) {
        String assignmentType = AssignmentType.getOutputValueOfCore((String)poolInfo.get("assignmentType"), mMsgs);
        outputProps.addProperty(mMsgs.get("assignment_type_label"), assignmentType);
      }
      if (tuple.getProperty(CLONING_STATUS_PROP).getValues() != null) {
        boolean isAutoCloningEnabled = (Boolean) poolInfo.get("poolEnableAutoCloning");
        String autoCloningStatus = getReadableEnabledValue(isAutoCloningEnabled);
        outputProps.addProperty(mMsgs.get("cloning_status_label"), autoCloningStatus);
      }
      // Uses the template table fetched earlier rather than poolInfo.
      if (tuple.getProperty(TEMPLATE_PROP).getValues() != null) {
        String template_label = (template == null) 
                                ? mMsgs.get("none_label")
                                : (String) template.get("name");
        outputProps.addProperty(mMsgs.get("template_label"), template_label);
      }
      if (tuple.getProperty(SYSPREP_STATUS_PROP).getValues() != null) {
        boolean isAutoSyspregEnabled = (Boolean) poolInfo.get("poolApplySysprep");
        String autoSysprepStatus = getReadableEnabledValue(isAutoSyspregEnabled);
        outputProps.addProperty(mMsgs.get("system_preparation_status_label"), autoSysprepStatus);
      }
      if (tuple.getProperty(SYSPREP_PROP).getValues() != null) {
        String syspregLabel = (String) poolInfo.get("poolCustomSpec");
        outputProps.addProperty(mMsgs.get("system_preparation_label"), syspregLabel);
      }
      if (tuple.getProperty(POWER_STATE_PROP).getValues() != null) {
        // Stored core values are turned back into labels, so they must be values PowerState and
        // RecyclePolicy know.
        String powerStateLabel = PowerState.getOutputValueOfCore((String) poolInfo.get("poolDesktopPowerState"), mMsgs);
        outputProps.addProperty(mMsgs.get("power_state_label"), powerStateLabel);
      }
      if (tuple.getProperty(AVAILRUNNING_DESKTOPS_PROP).getValues() != null) {
        Integer availableRunningDesktops = (Integer) poolInfo.get("poolAvailableRunningDesktops");
        String desktopsLabel = availableRunningDesktops.toString();
        outputProps.addProperty(mMsgs.get("available_running_desktops_label"), desktopsLabel);
      }
      if (tuple.getProperty(NAME_PATTERN_PROP).getValues() != null) {
        String nameLabel = (String) poolInfo.get("poolVmPrefix");
        outputProps.addProperty(mMsgs.get("name_pattern_label"), nameLabel);
      }
      if (tuple.getProperty(PREF_SIZE_PROP).getValues() != null) {
        Integer prefLabel = (Integer) poolInfo.get("poolPrefDesktops");
        outputProps.addProperty(mMsgs.get("preferred_size_label"),
            prefLabel.toString());
      }
      if (tuple.getProperty(FREE_SIZE_PROP).getValues() != null) {
        Integer freeLabel = (Integer) poolInfo.get("poolMinDesktops");
        outputProps.addProperty(mMsgs.get("free_size_label"), freeLabel.toString());
      }
      if (tuple.getProperty(MAX_SIZE_PROP).getValues() != null) {
        Integer maxLabel = (Integer) poolInfo.get("poolMaxDesktops");
        outputProps.addProperty(mMsgs.get("maximum_size_label"), maxLabel.toString());
      }
      if (tuple.getProperty(RECYCLE_PROP).getValues() != null) {
        String recyclePolicyLabel = RecyclePolicy.getOutputValueOfCore((String) poolInfo.get("poolRecyclePolicy"), mMsgs);
        outputProps.addProperty(mMsgs.get("recycle_policy_label"), recyclePolicyLabel);
      }
      if (tuple.getProperty(IDLE_PROP).getValues() != null) {
        Integer idlePeriodLabel = (Integer) poolInfo.get("poolIdleTimeout");
        outputProps.addProperty(mMsgs.get("idle_timeout_label"), idlePeriodLabel.toString());
      }
      if (tuple.getProperty(SYNC_CLONING_PROP).getValues() != null) {
        Integer syncCloningLabel = (Integer) poolInfo.get("poolMaxCloneJobs");
        outputProps.addProperty(mMsgs.get("sync_cloning_label"), syncCloningLabel.toString());
      }
      if (tuple.getProperty(COMMENT_PROP).getValues() != null) {
        String commentLabel = (String) poolInfo.get("description");
        outputProps.addProperty(mMsgs.get("comments_label_small"), commentLabel);
      }          
      if (tuple.getProperty(NETINTERFACE_PROP).getValues() != null) {
        Boolean networking = (Boolean) poolInfo.get("poolHostNetworkingEnabled");
        // true shows the host label and false the NAT label, matching how setdata and create store
        // the choice.
        outputProps.addProperty(mMsgs.get("network_interface_label"), 
                (networking.booleanValue()) ? mMsgs.get("network_interface_host_label") : mMsgs.get("network_interface_nat_label"));
      }
      if (tuple.getProperty(DESKTOP_PROTOCOL_PROP).getValues() != null) {
        Boolean rdp = (Boolean) poolInfo.get("poolWindowsRdpEnabled");
        // true shows the windows protocol label and false the virtualbox label.
        outputProps.addProperty(mMsgs.get("desktop_protocol_label"), 
                (rdp.booleanValue()) ? mMsgs.get("desktop_protocol_windows_label") : mMsgs.get("desktop_protocol_virtualbox_label"));
      }
      // Preferred storage is read with getPreferredResources rather than getInfo. Only entries of
      // type storage are listed, each as a name and id; an empty result means every storage is
      // enabled.
      if (tuple.getProperty(PREFERRED_PROP).getValues() != null) {
        LinkedList<String> getStorageProps = new LinkedList<String>();
        getStorageProps.add("poolResourceId");
        getStorageProps.add("poolResourceName");
        getStorageProps.add("poolResourceType");
        LinkedList<Hashtable<String, Object>> storages = myMBeanProxyFactory
                .getPool().getPreferredResources(poolId, getStorageProps);
        if (!storages.isEmpty()) {
          OutputTextList preferredList = new OutputTextList();
          for (Hashtable<String,Object> storage : storages) {
            String type = (String) storage.get("poolResourceType");
            if (type.equals("storage")) {
              preferredList.addText(mMsgs.get(
                    "pool_storage_text",
                    storage.get("poolResourceName").toString(),
                    storage.get("poolResourceId").toString()));
            }
          }
          outputProps.addProperty(mMsgs.get("preferred_storage_label"),
            preferredList);                
        } else {
          // An empty preferred list means all storages are enabled.
          outputProps.addProperty(mMsgs.get("preferred_storage_label"),
            mMsgs.get("pool_allstorage_enabled"));
        }
      }

      if (tuple.getProperty(USE_SUNRAY_SETTINGS_PROP).getValues() != null) {
          // Boolean settings go through getReadableEnabledValue, so a missing value yields no
          // label rather than an exception.
          outputProps.addProperty(mMsgs.get("rdp_use_sunray_settings_label"), getReadableEnabledValue((Boolean) poolInfo.get("poolRdpUseSettings")));
      }
      if (tuple.getProperty(LOCALE_PROP).getValues() != null) {
          outputProps.addProperty(mMsgs.get("rdp_locale_label"), (String) poolInfo.get("poolRdpLocale"));
      }
      if (tuple.getProperty(PULLDOWN_PROP).getValues() != null) {
          outputProps.addProperty(mMsgs.get("rdp_pulldown_label"), getReadableEnabledValue((Boolean) poolInfo.get("poolRdpPulldownEnabled")));
      }
      if (tuple.getProperty(COLOUR_DEPTH_PROP).getValues() != null) {
          outputProps.addProperty(mMsgs.get("rdp_colour_depth_label"), (String) poolInfo.get("poolRdpColourDepth"));
      }
      if (tuple.getProperty(WINDOW_ATTRS_PROP).getValues() != null) {
          // Window attributes and redirections are lists and are added to the property list as
          // lists.
          outputProps.addProperty(mMsgs.get("rdp_window_attrs_label"), (List<String>) poolInfo.get("poolRdpWindowAttrs"));
      }
      if (tuple.getProperty(KEYBOARD_PROP).getValues() != null) {
          outputProps.addProperty(mMsgs.get("rdp_keyboard_label"), (String) poolInfo.get("poolRdpKeyboard"));
      }
      if (tuple.getProperty(REDIRECTION_PROP).getValues() != null) {
          outputProps.addProperty(mMsgs.get("rdp_redirection_label"), (List<String>) poolInfo.get("poolRdpRedirection"));
      }
      if (tuple.getProperty(HOTDESKING_PROP).getValues() != null) {
          outputProps.addProperty(mMsgs.get("rdp_hotdesking_label"), getReadableEnabledValue((Boolean) poolInfo.get("poolRdpHotdeskingEnabled")));
      }
      if (tuple.getProperty(COMPRESSION_PROP).getValues() != null) {
          outputProps.addProperty(mMsgs.get("rdp_compression_label"), getReadableEnabledValue((Boolean) poolInfo.get("poolRdpCompressionEnabled")));
      }
      if (tuple.getProperty(CARD_REMOVED_PROP).getValues() != null) {
          outputProps.addProperty(mMsgs.get("card_removed_label"), (String) poolInfo.get("poolCardRemovedAction"));
      }
      if (tuple.getProperty(CARD_REMOVED_TIMEOUT_PROP).getValues() != null) {
          outputProps.addProperty(mMsgs.get("card_removed_timeout_label"), ((Integer) poolInfo.get("poolCardRemovedActionTimeout")).toString());
      }
		
      if(tuple.getProperty(NETWORKS_PROP).getValues() != null) {
          outputProps.addProperty(mMsgs.get("networks_label"), (LinkedList<String>) poolInfo.get("poolEnabledNetworks"));
      }
      if(tuple.getProperty(PRIMARY_NETWORK_PROP).getValues() != null) {
          outputProps.addProperty(mMsgs.get("primary_network_label"), (String) poolInfo.get("poolPrimaryNetworks"));
      }

      // Dump the output props.
      ReadableOutputFormatter formatter = new ReadableOutputFormatter(outputProps);
      // This command always uses the readable formatter, whatever the parseable option says.
      outStream.write(formatter.getOutput());
    } catch (ServiceException e) {
      // Write the error message to stderr.
      writeMsg(errStream, mMsgs.get("pool_readdata_error"));
      writeEndOfLine(errStream);
      writeMsg(errStream, e.getMessage());
      rc = 1;
    }
    return rc;
  }
  
  /**
   * Executes the pool setdata command.
   * @param inStream the input stream.
   * @param outStream the output stream.
   * @param errStream the error stream.
   * @param myMBeanProxyFactory the mbean proxy factory.     
   * @return the exit status of this command.
   * @throws Exception if an error occurs.
   */
  public int doSetProps(
    InputStream inStream, Writer outStream, Writer errStream, MBeanProxyFactory myMBeanProxyFactory
  ) throws Exception {

    // Init vars
    int rc = 0;
    // templateId and sysprep are collected while parsing and only applied after the other
    // properties have been checked.
    String templateId = null;
    String sysprep = null;
    // Records whether anything was written, so the success message appears only when the command
    // actually changed something.
    boolean opDone = false;
    LinkedList<String> props = new LinkedList<String>();
    		
    try {
      // Get a handle to the pool name.
      String name = (String) getOperand().getValues().get(0);

      // Get the pool id.
      String poolId = getPoolId(name, myMBeanProxyFactory);
	
      // Check if the pool exists.
      if (poolId == null) {
        writeMsg(errStream, mMsgs.get("pool_not_found", name));
        return 2;
      }
      
      Option tuple = getOption("p");
      // The type is fetched once and reused by the validation and by the network lookup further
      // down.
      String providerType = getProviderType(poolId, myMBeanProxyFactory);
      // Validate the properties
      try {
        validatePoolProps(tuple.getProperties(), providerType);
      } catch (ServiceException e) {
        writeMsg(errStream, e.getMessage());
        return 2;
      }

      // Current values are read so that partial updates can be checked against stored settings:
      // the sizes for validatePoolSizes, and host networking for the desktop-protocol check.
      props.add("poolHostNetworkingEnabled");
      props.add("poolPrefDesktops");
      props.add("poolMinDesktops");
      props.add("poolMaxDesktops");
      Hashtable<String,Object> poolInfo = myMBeanProxyFactory
              .getPool().getInfo(poolId, props);

      // Init options.
      Hashtable<String, Object> prop = new Hashtable<String, Object>();
      // A new name gets the same validation as at creation.
      if (tuple.getProperty(NAME_PROP).getValues() != null) {
        String poolName = (String) tuple.getProperty(NAME_PROP).getValues().get(0);
        Validator.validateName(poolName, mMsgs.get("invalid_pool_name"));

    	// Check if this pool already exists
  	boolean poolExist = (getPool(poolName, myMBeanProxyFactory) != null);
        // A rename to any name in use, including this pool's own name, exits with 2.
        if (poolExist) {
          writeMsg(errStream, mMsgs.get("pool_create_exist"));
          return 2;
        }

	prop.put("name", poolName);
      }
      if (tuple.getProperty(COMMENT_PROP).getValues() != null) {
        prop.put("description", (String) tuple.getProperty(COMMENT_PROP).getValues().get(0));
      }        
      // The status label is parsed through EnableOptionType, ignoring case, and its boolean is
      // stored in poolApplySysprep.
      if (tuple.getProperty(SYSPREP_STATUS_PROP).getValues() != null) {
        String stateStr = (String) tuple.getProperty(SYSPREP_STATUS_PROP).getValues().get(0);
        EnableOptionType  sysprepState  = EnableOptionType.valueOfOutput(stateStr, mMsgs);
        if (sysprepState == null) {
          writeMsg(errStream, mMsgs.get("invalid_enable_disable",
              SYSPREP_STATUS_PROP, EnableOptionType.getOutputValues(mMsgs)));
          return 2;
        }
        prop.put("poolApplySysprep", sysprepState.getCoreValue());
      }
      // Sizes not given in this command fall back to the stored values, and to -1 only when the
      // pool has none. Example: with stored preferred 5, free 2 and max 10, a new max of 4 is
      // checked as validatePoolSizes(5, 2, 4).
      Integer max = -1;
      Integer free = -1;
      Integer pref = -1;
      if (tuple.getProperty(FREE_SIZE_PROP).getValues() != null) {
        free = (Integer) tuple.getProperty(FREE_SIZE_PROP).getValues().get(0);
        prop.put("poolMinDesktops", free);
      } else if (poolInfo.get("poolMinDesktops") != null){
        free = (Integer) poolInfo.get("poolMinDesktops");
      }                
      if (tuple.getProperty(MAX_SIZE_PROP).getValues() != null) {
        max = (Integer) tuple.getProperty(MAX_SIZE_PROP).getValues().get(0);
        prop.put("poolMaxDesktops", max);
      } else if (poolInfo.get("poolMaxDesktops") != null) {
        max = (Integer) poolInfo.get("poolMaxDesktops");
      }                
      if (tuple.getProperty(PREF_SIZE_PROP).getValues() != null) {
        pref = (Integer) tuple.getProperty(PREF_SIZE_PROP).getValues().get(0);	    	    	
	prop.put("poolPrefDesktops", pref);
      } else if (poolInfo.get("poolPrefDesktops") != null) {
        pref = (Integer) poolInfo.get("poolPrefDesktops");
      }

      // Validate the pool sizes.
      Validator.validatePoolSizes(pref, free, max);

      // Same case-insensitive label parsing as at creation; only the core value is stored.
      if (tuple.getProperty(ASSIGN_TYPE_PROP).getValues() != null) {
        String policyStr = (String) tuple.getProperty(ASSIGN_TYPE_PROP).getValues().get(0);
        AssignmentType assignmentPolicy = AssignmentType.valueOfOutput(policyStr, mMsgs);
        if (assignmentPolicy == null) {
          writeMsg(errStream, mMsgs.get(
              "pool_invalid_assignment_type_policy", AssignmentType.getOutputValues(mMsgs)));
          return 2;
        }
        prop.put("assignmentType", assignmentPolicy.getCoreValue());
      }

      if (tuple.getProperty(TEMPLATE_PROP).getValues() != null) {
        templateId = (String) tuple.getProperty(TEMPLATE_PROP).getValues().get(0);
      }
      if (tuple.getProperty(SYSPREP_PROP).getValues() != null) {
        sysprep = (String) tuple.getProperty(SYSPREP_PROP).getValues().get(0);
      }        
      // Power state labels must match exactly; unlike creation, an absent property leaves the
      // stored state unchanged.
      if (tuple.getProperty(POWER_STATE_PROP).getValues() != null) {
        String stateStr = (String) tuple.getProperty(POWER_STATE_PROP).getValues().get(0);
        PowerState powerstate = PowerState.valueOfOutput(stateStr, mMsgs);
        if (powerstate == null) {
          writeMsg(errStream, mMsgs.get("pool_invalid_power_state",
              PowerState.getOutputValues(mMsgs)));
          return 2;
        }
        prop.put("poolDesktopPowerState", powerstate.getCoreValue());
      }
      if (tuple.getProperty(AVAILRUNNING_DESKTOPS_PROP).getValues() != null) {
        // The limit used is the new max if it was given, otherwise the stored max.
        int availableRunningDesktops = (Integer) tuple.getProperty(AVAILRUNNING_DESKTOPS_PROP).getValues().get(0);

        // Validate the properties
        Validator.validateAvailableRunningDesktops(availableRunningDesktops, max,
              mMsgs.get("invalid_available_running_desktops"));
        prop.put("poolAvailableRunningDesktops", availableRunningDesktops);
      }
      // Only an explicit name pattern is written; setdata never derives a default one.
      if (tuple.getProperty(NAME_PATTERN_PROP).getValues() != null) {
        String prefix = (String) tuple.getProperty(NAME_PATTERN_PROP).getValues().get(0);
        Validator.validateName(prefix, mMsgs.get("invalid_pool_name_pattern"));
        prop.put("poolVmPrefix", prefix);
      }
      // idle-timeout and synchronous-cloning are stored as given, with no further checks in this
      // method.
      if (tuple.getProperty(IDLE_PROP).getValues() != null) {
        prop.put("poolIdleTimeout", (Integer) tuple.getProperty(IDLE_PROP).getValues().get(0));
      }
      if (tuple.getProperty(SYNC_CLONING_PROP).getValues() != null) {
        prop.put("poolMaxCloneJobs",
                 ((Integer) tuple.getProperty(SYNC_CLONING_PROP).getValues().get(0)).intValue());
      }
      if (tuple.getProperty(RECYCLE_PROP).getValues() != null) {
        String recyclePolicyStr = (String) tuple.getProperty(RECYCLE_PROP).getValues().get(0);
        RecyclePolicy policy = RecyclePolicy.valueOfOutput(recyclePolicyStr, mMsgs);
        if (policy == null) {
          writeMsg(errStream, mMsgs.get("pool_invalid_recycle_policy",
              RecyclePolicy.getOutputValues(mMsgs)));
          return 2;
        }
        prop.put("poolRecyclePolicy", policy.getCoreValue());
      }
      
      // Same NAT/host parsing as at creation: NAT stores false and host stores true.
      if (tuple.getProperty(NETINTERFACE_PROP).getValues() != null) {
        String networkingStr = (String) tuple.getProperty(NETINTERFACE_PROP).getValues().get(0);
        Boolean networking = null;
        if (networkingStr.equals(mMsgs.get("network_interface_nat_value"))) {
          networking = Boolean.FALSE;
        } else if (networkingStr.equals(mMsgs.get("network_interface_host_value"))) {
          networking = Boolean.TRUE;
        } else {
          writeMsg(errStream, mMsgs.get("pool_invalid_network_interface"));
          return 2;
        }
	prop.put("poolHostNetworkingEnabled", networking);
      }

      // Accepted when this command turns host networking on or the pool already has it on.
      // Example: a pool stored with NAT, updated with network-interface set to host in the same
      // command, passes.
      if (tuple.getProperty(DESKTOP_PROTOCOL_PROP).getValues() != null) {
        // Check if host networking is enabled (either the pool is updated to enabled or it is already enabled)
        if (!(prop.containsKey("poolHostNetworkingEnabled") && ((Boolean) prop.get("poolHostNetworkingEnabled")).booleanValue()) &&		
        	!(((Boolean) poolInfo.get("poolHostNetworkingEnabled")).booleanValue())){
          writeMsg(errStream, mMsgs.get("pool_host_networking_disabled"));
          return 2;		    		  	  
        }
        String protocolStr = (String) tuple.getProperty(DESKTOP_PROTOCOL_PROP).getValues().get(0);
        if (protocolStr.equals(mMsgs.get("desktop_protocol_virtualbox_rdp"))) {
          prop.put("poolWindowsRdpEnabled", disabled);
        } else if (protocolStr.equals(mMsgs.get("desktop_protocol_windows_rdp"))) {
          prop.put("poolWindowsRdpEnabled", enabled);
        } else {
          writeMsg(errStream, mMsgs.get("pool_invalid_desktop_protocol"));
          return 2;
        }
      }

      // Preferred storage applies only to VC pools. The listed ids are matched against the
      // provider's storages and unknown ids are dropped. If none match, an error is written and rc
      // becomes 2, but the command goes on with the remaining properties and may still print the
      // success message.
      if (tuple.getProperty(PREFERRED_PROP).getValues() != null) {
        if (isVCPool(poolId, myMBeanProxyFactory)) {
          /* this environment is only for VC provider type */
          List<String> storages = tuple.getProperty(PREFERRED_PROP).getValues();
          LinkedList<Hashtable<String, Object>> allStorage = getAllStorage(poolId,
              myMBeanProxyFactory);
          LinkedList<Hashtable<String, Object>> preferredStorage =
              new LinkedList<Hashtable<String, Object>>();
          Iterator<Hashtable<String, Object>> iAllStorage = allStorage.iterator();
          while (iAllStorage.hasNext()) {
            Hashtable<String, Object> storage = iAllStorage.next();
            String storageId = (String) storage.get("id");
            // storages is the user's list; each kept entry is stored as a resource of type storage
            // with its id and name.
            if (storages.contains(storageId)) {
              Hashtable<String, Object> storageProps = new Hashtable<String, Object>();
              storageProps.put("poolResourceId", storageId);
              storageProps.put("poolResourceName", storage.get("name"));
              storageProps.put("poolResourceType", "storage");
              preferredStorage.add(storageProps);
            }
          }
          if (preferredStorage.size() == 0) {
            errStream.write(mMsgs.get("pool_storage_invalid"));
            rc = 2;
          } else {
            // Selecting every storage stores an empty list, which getdata then shows as all
            // storages enabled.
            if (preferredStorage.size() ==  allStorage.size()) {
              /* all storages were selected so there is no preferred storages. */
              preferredStorage = new LinkedList<Hashtable<String, Object>>();
            }
            // The preferred list is written directly, apart from the setInfo call at the end.
            myMBeanProxyFactory.getPool().setPreferredResources(poolId, preferredStorage);
            opDone = true;
          }
        } else {
          // It is only a validation. There is currently no preferred resources for other provider types.
          writeMsg(errStream, mMsgs.get("pool_storage_vconly"));
          rc = 2;
        }
      }

      // The RDP settings are parsed in turn. The enable/disable ones accept the localized labels
      // case-insensitively and exit with 2 otherwise, while colour depth, window attributes,
      // keyboard, redirections and card-removed are checked by Validator methods first.
      List<String> tupleValues = tuple.getProperty(USE_SUNRAY_SETTINGS_PROP).getValues();
      if (tupleValues != null) {
        String useSettingsStr =  tupleValues.get(0);
        EnableOptionType useSettings = EnableOptionType.valueOfOutput(useSettingsStr, mMsgs);
        if (useSettings == null) {
          writeMsg(errStream, mMsgs.get("invalid_enable_disable", 
        	  USE_SUNRAY_SETTINGS_PROP, EnableOptionType.getOutputValues(mMsgs)));
          return 2;
        }
        prop.put("poolRdpUseSettings", useSettings.getCoreValue());
      }
      tupleValues = tuple.getProperty(LOCALE_PROP).getValues();
      // The locale is stored as typed.
      if (tupleValues != null) {
    	  prop.put("poolRdpLocale", tupleValues.get(0));
      }
      tupleValues = tuple.getProperty(PULLDOWN_PROP).getValues();
      if (tupleValues != null) {
        String pulldownStr =  tupleValues.get(0);
        EnableOptionType pulldown = EnableOptionType.valueOfOutput(pulldownStr, mMsgs);
        if (pulldown == null) {
          writeMsg(errStream, mMsgs.get("invalid_enable_disable", 
        	  PULLDOWN_PROP, EnableOptionType.getOutputValues(mMsgs)));
          return 2;
        }
        prop.put("poolRdpPulldownEnabled", pulldown.getCoreValue());
      }
      tupleValues = tuple.getProperty(COLOUR_DEPTH_PROP).getValues();
      if (tupleValues != null) {
    	String colourDepthStr = tupleValues.get(0);
	Validator.validateColourDepth(colourDepthStr);
    	prop.put("poolRdpColourDepth", colourDepthStr);
      }
      tupleValues = tuple.getProperty(WINDOW_ATTRS_PROP).getValues();
      if (tupleValues != null) {
    	Validator.validateWindowAttrs(tupleValues);
        // Window attributes and redirections keep the whole value list, not just the first value.
        prop.put("poolRdpWindowAttrs", tupleValues);
      }
      tupleValues = tuple.getProperty(KEYBOARD_PROP).getValues();
      if (tupleValues != null) {
    	  String keyboardStr = tupleValues.get(0);
    	  Validator.validateKeyboard(keyboardStr);
          prop.put("poolRdpKeyboard", keyboardStr);
      }
      tupleValues = tuple.getProperty(REDIRECTION_PROP).getValues();
      if (tupleValues != null) {
    	Validator.validateRedirections(tupleValues);
    	prop.put("poolRdpRedirection", tupleValues);
      }
      tupleValues = tuple.getProperty(HOTDESKING_PROP).getValues();
      if (tupleValues != null) {
        String hotdeskingStr =  tupleValues.get(0);
        EnableOptionType hotdesking = EnableOptionType.valueOfOutput(hotdeskingStr, mMsgs);
        if (hotdesking == null) {
          writeMsg(errStream, mMsgs.get("invalid_enable_disable", 
        	  HOTDESKING_PROP, EnableOptionType.getOutputValues(mMsgs)));
          return 2;
        }
        prop.put("poolRdpHotdeskingEnabled", hotdesking.getCoreValue());
      }
      tupleValues = tuple.getProperty(COMPRESSION_PROP).getValues();
      if (tupleValues != null) {
        String compressionStr =  tupleValues.get(0);
        EnableOptionType compression = EnableOptionType.valueOfOutput(compressionStr, mMsgs);
        if (compression == null) {
          writeMsg(errStream, mMsgs.get("invalid_enable_disable", 
        	  COMPRESSION_PROP, EnableOptionType.getOutputValues(mMsgs)));
          return 2;
        }
        prop.put("poolRdpCompressionEnabled", compression.getCoreValue());
      }
      tupleValues = tuple.getProperty(CARD_REMOVED_PROP).getValues();
      if (tupleValues != null) {
    	String action = tupleValues.get(0);
    	Validator.validateCardRemoved(action);
        prop.put("poolCardRemovedAction", action);
      }
      tupleValues = tuple.getProperty(CARD_REMOVED_TIMEOUT_PROP).getValues();
      if (tupleValues != null) {
    	  // The timeout is stored as the typed value.
    	  prop.put("poolCardRemovedActionTimeout", tupleValues.get(0));
      }

      // The provider is resolved through its name, so the template, network and sysprep checks can
      // use its id, name and kind.
      Hashtable<String, Object> provider = getProvider(poolId, myMBeanProxyFactory);
      String providerId = (String) provider.get("id");
      String providerName = (String) provider.get("name");

      // it is possible that template id was set, and it is not valid (TEMPLATE_PROP)
      // validate if templateid is found
      if (templateId != null) {
        // As at creation, the template is checked before any write, so an unknown id leaves the
        // pool untouched.
        if (!isValidTemplateId(provider, templateId, myMBeanProxyFactory))
        {
           Object[] objs = new Object[2];
           objs[0] = templateId;
           objs[1] = providerName;
           writeMsg(errStream, mMsgs.get("pool_template_not_found",
                objs));
           return 2;
        }
      }
      
              // Get the available networks for a VB or HV pool
              LinkedList<Hashtable<String,Object>> availableNetworks = null;

              // Only VB and HV pools have network lists. For other types availableNetworks stays
              // null, and their allow lists already reject the network properties.
              if (isVBPool(providerType)) {
                  availableNetworks = myMBeanProxyFactory.getVBDesktopProvider().getNetworks(providerId, false);
              } else if(isHVPool(providerType)) {
                  availableNetworks = myMBeanProxyFactory.getHVDesktopProvider().getNetworks(providerId, false);
              }

              tupleValues = tuple.getProperty(NETWORKS_PROP).getValues();
              if (tupleValues != null) {
                  // Validator checks the requested names against the provider's network list
                  // before they are stored.
                  Validator.validateNetworks(tupleValues, availableNetworks, mMsgs.get("invalid_networks"));
                  prop.put("poolEnabledNetworks", tupleValues);
              }

              tupleValues = tuple.getProperty(PRIMARY_NETWORK_PROP).getValues();
              if (tupleValues != null) {
                  String networkName = tupleValues.get(0);
                  Validator.validatePrimaryNetwork(networkName, availableNetworks, mMsgs.get("invalid_primary_network"));
                  prop.put("poolPrimaryNetworks", networkName);
              }

      // The template is attached before the sysprep checks and before setInfo, so it can already
      // be in place when a later sysprep check exits with 2.
      if (templateId != null) {
        setTemplate(poolId, provider, templateId, myMBeanProxyFactory);
        opDone = true;
      }

      // A VC provider needs an existing customization spec name. For a VB provider the local file
      // is read whole, wrapped in an XpSysprep built with false and null, and the result of
      // getDecryptedContent is stored as poolCustomSpec.
      if (sysprep != null) {
        if (ProviderSubCommand.isVC(provider)) {
          List<String> getCustomSpecNames =
              myMBeanProxyFactory.getVCDesktopProvider().getCustomizationSpecs(providerId);
          boolean isValid = getCustomSpecNames.contains(sysprep);
          if (!isValid) {
            Object[] objs = new Object[2];
            objs[0] = sysprep;
            objs[1] = providerName;
            writeMsg(errStream, mMsgs.get("pool_customspec_not_found",
                objs));
            return 2;
          }
	  prop.put("poolCustomSpec", sysprep);
        } else if (ProviderSubCommand.isVB(provider)) {
          File sysprepFile = new File(sysprep);
          if (!sysprepFile.exists()) {
            Object[] objs = new Object[1];
            objs[0] = sysprep;
            writeMsg(errStream, mMsgs.get("pool_sysprep_not_found",
                objs));
            return 2;
          }
          StringBuffer buffer = new StringBuffer();
          FileReader reader = new FileReader(sysprepFile);
          int i = 0;
          while ((i = reader.read()) != -1) {
            buffer.append((char)i);
          }
          String sysprepContent = buffer.toString();
          XpSysprep sysprepStruct = new XpSysprep(sysprepContent, false, null);
          String content = sysprepStruct.getDecryptedContent();
          prop.put("poolCustomSpec", content);
        }
      }
      
      // All collected attributes go to the backend in one setInfo call, and an empty table is not
      // sent.
      if (!prop.isEmpty()) {
        myMBeanProxyFactory.getPool().setInfo(poolId, prop);
        opDone = true;
      }

      // No success message is written when nothing was stored, for example when the only property
      // given was a preferred-storage list that matched no storage.
      if (opDone) {
        writeMsg(outStream, mMsgs.get("pool_setdata_success"));
      }
    } catch (ServiceException e) {
      // Write the error message to stderr.
      writeMsg(errStream, mMsgs.get("pool_setdata_error"));
      writeEndOfLine(errStream);
      writeMsg(errStream, e.getMessage());
      rc = 1;
    }

    return rc;
  }

  /**
   * Executes the pool resetdata command.
   * @param inStream the input stream.
   * @param outStream the output stream.
   * @param errStream the error stream.
   * @param myMBeanProxyFactory the mbean proxy factory.     
   * @return the exit status of this command.
   * @throws Exception if an error occurs.
   */
  public int doResetProps(
    InputStream inStream, Writer outStream, Writer errStream, MBeanProxyFactory myMBeanProxyFactory
  ) throws Exception {

    // Init vars
    int rc = 0;

    try {
      // Get a handle to the pool name.
      String name = (String) getOperand().getValues().get(0);

      // Get the pool id.
      String poolId = getPoolId(name, myMBeanProxyFactory);

      // Check if the pool exists.
      if (poolId == null) {
        writeMsg(errStream, mMsgs.get("pool_not_found", name));
        return 2;
      }
      
      Option tuple = getOption("p");
      String providerType = getProviderType(poolId, myMBeanProxyFactory);
      // Validate the properties
      try {
        validatePoolProps(tuple.getProperties(), providerType);
      } catch (ServiceException e) {
        writeMsg(errStream, e.getMessage());
        return 2;
      }

      // Init options.
      Hashtable<String, Object> props = new Hashtable<String, Object>();
      // Each named property goes back to a fixed value: the enums' getDefault core values
      // (temporary, powered_off, snapshot), 0 available running desktops, DEFAULT_IDLE_TIMEOUT and
      // DEFAULT_SYNC_CLONING. The values given with the properties are ignored; only their
      // presence counts.
      if (tuple.getProperty(ASSIGN_TYPE_PROP).getValues() != null) {
        props.put("assignmentType", AssignmentType.getDefault().getCoreValue());
      }
      if (tuple.getProperty(POWER_STATE_PROP).getValues() != null) {
        props.put("poolDesktopPowerState", PowerState.getDefault().getCoreValue());
      }
      if (tuple.getProperty(AVAILRUNNING_DESKTOPS_PROP).getValues() != null) {    	
        props.put("poolAvailableRunningDesktops", 0);
      }
      // The default name pattern is recomputed from the pool name and the stored max size.
      // Example: pool "Dev Pool" with max 50 gives DevPool followed by eight zeros, 15 characters
      // in all.
      if (tuple.getProperty(NAME_PATTERN_PROP).getValues() != null) {
	LinkedList<String> getProps = new LinkedList<String>();
	getProps.add("poolMaxDesktops");
        Hashtable<String,Object> getPoolInfo = myMBeanProxyFactory
            .getPool().getInfo(poolId, getProps);
	Integer poolMax = (Integer) getPoolInfo.get("poolMaxDesktops");
	String defaultPrefix = getDefaultNamePattern(name, poolMax.toString());
    	props.put("poolVmPrefix", defaultPrefix);      	
      }
      if (tuple.getProperty(IDLE_PROP).getValues() != null) {      	
        props.put("poolIdleTimeout", DEFAULT_IDLE_TIMEOUT);      	
      }
      if (tuple.getProperty(SYNC_CLONING_PROP).getValues() != null) {
        props.put("poolMaxCloneJobs", DEFAULT_SYNC_CLONING);    	
      }
      if (tuple.getProperty(RECYCLE_PROP).getValues() != null) {
    	props.put("poolRecyclePolicy", RecyclePolicy.getDefault().getCoreValue());      	
      }
      // Resetting the network interface also resets the desktop protocol, so the pool is not left
      // with Windows RDP on, a protocol setdata only accepts while host networking is on.
      if (tuple.getProperty(NETINTERFACE_PROP).getValues() != null) {
    	props.put("poolHostNetworkingEnabled", DEFAULT_NETINTERFACE);
    	props.put("poolWindowsRdpEnabled", DEFAULT_DESKTOP_PROTOCOL);
      }
      if (tuple.getProperty(DESKTOP_PROTOCOL_PROP).getValues() != null) {
    	props.put("poolWindowsRdpEnabled", DEFAULT_DESKTOP_PROTOCOL);
      }

      // The RDP settings are cleared by writing the same blank value to each key.
      if (tuple.getProperty(USE_SUNRAY_SETTINGS_PROP).getValues() != null) {
    	  props.put("poolRdpUseSettings", "");
      }
      if (tuple.getProperty(LOCALE_PROP).getValues() != null) {
    	  props.put("poolRdpLocale", "");
      }
      if (tuple.getProperty(PULLDOWN_PROP).getValues() != null) {
    	  props.put("poolRdpPulldownEnabled", "");
      }
      if (tuple.getProperty(COLOUR_DEPTH_PROP).getValues() != null) {
    	  props.put("poolRdpColourDepth", "");
      }
      if (tuple.getProperty(WINDOW_ATTRS_PROP).getValues() != null) {
    	  props.put("poolRdpWindowAttrs", "");
      }
      if (tuple.getProperty(KEYBOARD_PROP).getValues() != null) {
    	  props.put("poolRdpKeyboard", "");
      }
      if (tuple.getProperty(REDIRECTION_PROP).getValues() != null) {
    	  props.put("poolRdpRedirection", "");
      }
      if (tuple.getProperty(HOTDESKING_PROP).getValues() != null) {
    	  props.put("poolRdpHotdeskingEnabled", "");
      }
      if (tuple.getProperty(COMPRESSION_PROP).getValues() != null) {
    	  props.put("poolRdpCompressionEnabled", "");
      }
      if (tuple.getProperty(CARD_REMOVED_PROP).getValues() != null) {
    	  props.put("poolCardRemovedAction", "ignore");
      }
      if (tuple.getProperty(CARD_REMOVED_TIMEOUT_PROP).getValues() != null) {
    	  props.put("poolCardRemovedActionTimeout", 300);
      }

      // Reset the properties.
      myMBeanProxyFactory.getPool().setInfo(poolId, props);
      // The success message is written even when no property was named, since setInfo is still
      // called with the table.
      writeMsg(outStream, mMsgs.get("pool_reset_success"));
    } catch (ServiceException e) {
      // Write the error message to stderr.
      writeMsg(errStream, mMsgs.get("pool_reset_error"));
      writeEndOfLine(errStream);
      writeMsg(errStream, e.getMessage());
      rc = 1;
    }

    return rc;
  }
  
  /**
   * Executes the pool unsetdata command.
   * @param inStream the input stream.
   * @param outStream the output stream.
   * @param errStream the error stream.
   * @param myMBeanProxyFactory the mbean proxy factory.     
   * @return the exit status of this command.
   * @throws Exception if an error occurs.
   */
  public int doUnsetProps(
    InputStream inStream, Writer outStream, Writer errStream, MBeanProxyFactory myMBeanProxyFactory
  ) throws Exception {

    // Init vars
    int rc = 0;

    try {
      // Get a handle to the pool name.
      String name = (String) getOperand().getValues().get(0);

      // Get the pool id.
      String poolId = getPoolId(name, myMBeanProxyFactory);

      // Check if the pool exists.
      if (poolId == null) {
        writeMsg(errStream, mMsgs.get("pool_not_found", name));
        return 2;
      }
      
      Option tuple = getOption("p");
      String providerType = getProviderType(poolId, myMBeanProxyFactory);
      // Validate the properties
      try {
        validatePoolProps(tuple.getProperties(), providerType);
      } catch (ServiceException e) {
        writeMsg(errStream, e.getMessage());
        return 2;
      }

      // Init options.
      Hashtable<String,Object> props = new Hashtable<String,Object>();
      // Only the template can be unset: setTemplate receives null, and the setInfo call that
      // follows gets an empty table.
      if (tuple.getProperty(TEMPLATE_PROP).getValues() != null) {
        myMBeanProxyFactory.getPool().setTemplate(poolId, null);
      }
      
      // Set the properties.
      myMBeanProxyFactory.getPool().setInfo(poolId, props);
      writeMsg(outStream, mMsgs.get("pool_unset_success"));
    } catch (ServiceException e) {
      // Write the error message to stderr.
      writeMsg(errStream, mMsgs.get("pool_unset_error"));
      writeEndOfLine(errStream);
      writeMsg(errStream, e.getMessage());
      rc = 1;
    }

    return rc;
  }

  /**
   * Executes the sysprep create command.
   * @param inStream the input stream.
   * @param outStream the output stream.
   * @param errStream the error stream.
   * @param myMBeanProxyFactory the mbean proxy factory.
   * @return the exit status of this command.
   * @throws Exception if an error occurs.
   */
  public int doCreateSysprep(
    InputStream inStream, Writer outStream, Writer errStream, MBeanProxyFactory myMBeanProxyFactory
  ) throws Exception {

    // Init vars
    int rc = 0;

    try {
      // Get a handle to the pool name.
      String name = (String) getOperand().getValues().get(0);

      // Get the pool id.
      String poolId = getPoolId(name, myMBeanProxyFactory);

      // Check if the pool exists.
      if (poolId == null) {
        writeMsg(errStream, mMsgs.get("pool_not_found", name));
        return 2;
      }

      // Validates that this is a VB pool
      if (!isVBPool(poolId, myMBeanProxyFactory)) {
        writeMsg(errStream,mMsgs.get("pool_vb_only", name));
        return 2;
      }

      // Get a handle to the sysprep properties.
      Option tuple = getOption("p");

      // Init vars.
      List<String> workgroup = tuple.getProperty(WORKGRP_PROP).getValues();
      List<String> domain = tuple.getProperty(DOMAIN_PROP).getValues();
      List<String> domainAdmin = tuple.getProperty(DOMAIN_ADMIN_PROP).getValues();
      String domainPassword = null;

      // Exactly one of workgroup and domain must be given: both, or neither, exits with 2.
      if ((workgroup != null) == (domain != null)) {
        writeMsg(errStream, mMsgs.get("sysprep_domain_workgroup_error"));
        return 2;
      }

      // A domain needs domain-admin. The domain password comes from the property or, when absent,
      // is read interactively through getFromInput on the command's streams.
      if (domain != null) {
        if (domainAdmin == null) {
          writeMsg(errStream, mMsgs.get("sysprep_domain_options_error"));
          return 2;
        } else {
          if (tuple.getProperty(DOMAIN_PWD_PROP).getValues() != null) {
            domainPassword = (String) tuple.getProperty(DOMAIN_PWD_PROP).getValues().get(0);
          } else {
            domainPassword = getFromInput(
              inStream,
              outStream,
              mMsgs.get("enter_domain_password")
            );
          }
        }
      }

      // Holds sysprep properties to be set.
      Hashtable<String, Object> sysprepProps = new Hashtable<String, Object>();
      String poolCustomSpecValue = null;
      String key = null;

      // Validates the authentication properties.
      String adminPassword = null;

      // The admin password is taken from the property or asked for in the same way; the product
      // key is optional and stays null.
      if (tuple.getProperty(ADMIN_PWD_PROP).getValues() != null) {
        adminPassword = (String) tuple.getProperty(ADMIN_PWD_PROP).getValues().get(0);
      } else {
        adminPassword = getFromInput(
            inStream,
            outStream,
            mMsgs.get("enter_admin_password")
        );
      }

      if (tuple.getProperty(KEY_PROP).getValues() != null) {
        key = (String) tuple.getProperty(KEY_PROP).getValues().get(0);
      }

      // Exactly one of the two constructors below runs, because the earlier check left either only
      // workgroup or only domain present.
      XpSysprep xpSysprep = null;

      // Create an encrypted sysprep object.
      if (tuple.getProperty(WORKGRP_PROP).getValues() != null) {
        String workgroupName = (String) tuple.getProperty(WORKGRP_PROP).getValues().get(0);
        xpSysprep = new XpSysprep(adminPassword, key, workgroupName, null);
      }

      if (tuple.getProperty(DOMAIN_PROP).getValues() != null) {
        String domainName = (String) tuple.getProperty(DOMAIN_PROP).getValues().get(0);
        String domainAdministrator = null;

        if (tuple.getProperty(DOMAIN_PROP).getValues() != null) {
          domainName = (String) tuple.getProperty(DOMAIN_PROP).getValues().get(0);
        }

        if (tuple.getProperty(DOMAIN_ADMIN_PROP).getValues() != null) {
          domainAdministrator = (String) tuple.getProperty(DOMAIN_ADMIN_PROP).getValues().get(
            0
          );
        }

        xpSysprep = new XpSysprep(
            adminPassword, key, domainName, domainAdministrator, domainPassword, null
        );
      }

      // Creates the pool props.
      poolCustomSpecValue = xpSysprep.getDecryptedContent();
      // The generated content is stored as poolCustomSpec, the same attribute that setdata fills
      // from a sysprep file.
      sysprepProps.put("poolCustomSpec", poolCustomSpecValue);

      // Call the pool api.
      myMBeanProxyFactory.getPool().setInfo(poolId, sysprepProps);
      writeMsg(outStream, mMsgs.get("sysprep_create_success"));
    } catch (ServiceException e) {
      // Write the error message to stderr.
      writeMsg(errStream, mMsgs.get("sysprep_create_error"));
      writeEndOfLine(errStream);
      writeMsg(errStream, e.getMessage());
      rc = 1;
    }

    return rc;
  }
  
  /**
   * Executes the pool startautocloning command.
   * @param inStream the input stream.
   * @param outStream the output stream.
   * @param errStream the error stream.
   * @param myMBeanProxyFactory the mbean proxy factory.     
   * @return the exit status of this command.
   * @throws Exception if an error occurs.
   */
  public int doStartAutoCloning(
    InputStream inStream, Writer outStream, Writer errStream, MBeanProxyFactory myMBeanProxyFactory
  ) throws Exception {

    // Init vars.
    int rc = 0;

    // Get a handle to all the pool names.
    List<String> names = getOperand().getValues();

    // Create a set of properties used to modify the pool state.
    Hashtable<String,Object> props = new Hashtable<String,Object>();
    // One shared table turns auto cloning on for every listed pool.
    props.put("poolEnableAutoCloning", true);

    // List of TS pools.
    LinkedList<String> tsPools = new LinkedList<String>();

    // Loop thru the pool names, setting the state of each pool.
    for (String name : names) {
      try {
        // Get the desktop pool id.
        String poolId = getPoolId(name, myMBeanProxyFactory);

        // Check if the pool exists.
        if (poolId == null) {
          writeMsg(errStream, mMsgs.get("pool_not_found", name));
          rc = 2;
          continue;
        }

        // Add TS pools to the right list.
        if (isTSPool(poolId, myMBeanProxyFactory)) {
          // TS pools are skipped here and reported together after the loop.
          tsPools.add(name);
          continue;
        }

        // Call the pool api.
        myMBeanProxyFactory.getPool().setInfo(poolId, props);
        writeMsg(outStream, mMsgs.get("pool_start_success", name));
      } catch (ServiceException e) {
        // Write the error message to stderr.
        writeMsg(errStream, mMsgs.get("pool_start_error", name));
        writeEndOfLine(errStream);
        writeMsg(errStream, e.getMessage());
        rc = 1;
      }
    }

    // Check if any TS pools were treated.
    if (!tsPools.isEmpty()) {
      // Any TS pool sets the final status to 2, even if a backend error had set 1 earlier.
      writeMsg(errStream, mMsgs.get("pool_start_error_ts", tsPools.toString()));
      rc = 2;
    }
    
    return rc;
  }
  
  /**
   * Executes the pool stopautocloning command.
   * @param inStream the input stream.
   * @param outStream the output stream.
   * @param errStream the error stream.
   * @param myMBeanProxyFactory the mbean proxy factory.     
   * @return the exit status of this command.
   * @throws Exception if an error occurs.
   */
  public int doStopAutoCloning(
    InputStream inStream, Writer outStream, Writer errStream, MBeanProxyFactory myMBeanProxyFactory
  ) throws Exception {

    // Init vars.
    int rc = 0;

    // Get a handle to all the pool names.
    List<String> names = getOperand().getValues();
    
    // Create a set of properties used to modify the pool state.
    Hashtable<String, Object> props = new Hashtable<String, Object>();
    // One shared table turns auto cloning off for every listed pool; TS pools are collected and
    // reported after the loop, as in doStartAutoCloning.
    props.put("poolEnableAutoCloning", false);

    // List of TS pools.
    LinkedList<String> tsPools = new LinkedList<String>();

    // Loop thru the pool names, setting the state of each pool.
    for (String name : names) {
      try {
        // Get the desktop pool id.
        String poolId = getPoolId(name, myMBeanProxyFactory);

        // Check if the pool exists.
        if (poolId == null) {
          writeMsg(errStream, mMsgs.get("pool_not_found", name));
          rc = 2;
          continue;
        }

        // Add TS pools to the right list.
        if (isTSPool(poolId, myMBeanProxyFactory)) {
          tsPools.add(name);
          continue;
        }

        // Call the pool api.
        myMBeanProxyFactory.getPool().setInfo(poolId, props);
        writeMsg(outStream, mMsgs.get("pool_stop_success", name));
      } catch (ServiceException e) {
        // Write the error message to stderr.
        writeMsg(errStream, mMsgs.get("pool_stop_error", name));
        writeEndOfLine(errStream);
        writeMsg(errStream, e.getMessage());
        rc = 1;
      }
    }

    // Check if any TS pools were treated.
    if (!tsPools.isEmpty()) {
      // Any TS pool sets the final status to 2, even after an earlier backend error.
      writeMsg(errStream, mMsgs.get("pool_stop_error_ts", tsPools.toString()));
      rc = 2;
    }

    return rc;
  }
  
  /**
   * Executes the pool enableassignment command.
   * @param inStream the input stream.
   * @param outStream the output stream.
   * @param errStream the error stream.
   * @param myMBeanProxyFactory the mbean proxy factory.     
   * @return the exit status of this command.
   * @throws Exception if an error occurs.
   */
  public int doEnablePoolAssignment(
    InputStream inStream, Writer outStream, Writer errStream, MBeanProxyFactory myMBeanProxyFactory
  ) throws Exception {

    // Init vars.
    int rc = 0;

    // Get a handle to all the pool names.
    List<String> names = getOperand().getValues();
    
    // Create a set of properties used to modify the pool state.
    Hashtable<String,Object> props = new Hashtable<String,Object>();
    // Assignments are enabled by clearing the poolDisableAssignments flag.
    props.put("poolDisableAssignments", false);

    // Loop thru the pool names, setting the state of each pool.
    for (String name : names) {
      try {
        // Get the desktop pool id.
        String poolId = getPoolId(name, myMBeanProxyFactory);

        // Check if the pool exists.
        if (poolId == null) {
          writeMsg(errStream, mMsgs.get("pool_not_found", name));
          // The loop continues after an unknown name, so rc ends as the status of the last failing
          // pool.
          rc = 2;
          continue;
        }

        // Call the pool api.
        myMBeanProxyFactory.getPool().setInfo(poolId, props);
        writeMsg(outStream, mMsgs.get("pool_enableassignment_success", name));
      } catch (ServiceException e) {
        // Write the error message to stderr.
        writeMsg(errStream, mMsgs.get("pool_enableassignment_error", name));
        writeEndOfLine(errStream);
        writeMsg(errStream, e.getMessage());
        rc = 1;
      }
    }

    return rc;
  }
  
  /**
   * Executes the pool disableassignment command.
   * @param inStream the input stream.
   * @param outStream the output stream.
   * @param errStream the error stream.
   * @param myMBeanProxyFactory the mbean proxy factory.     
   * @return the exit status of this command.
   * @throws Exception if an error occurs.
   */
  public int doDisablePoolAssignment(
    InputStream inStream, Writer outStream, Writer errStream, MBeanProxyFactory myMBeanProxyFactory
  ) throws Exception {

    // Init vars.
    int rc = 0;

    // Get a handle to all the pool names.
    List<String> names = getOperand().getValues();
    
    // Create a set of properties used to modify the pool state.
    Hashtable<String,Object> props = new Hashtable<String,Object>();
    // Setting the flag to true disables assignments.
    props.put("poolDisableAssignments", true);
    
    // Loop thru the pool names, setting the state of each pool.
    for (String name : names) {
      try {
        // Get the desktop pool id.
        String poolId = getPoolId(name, myMBeanProxyFactory);

        // Check if the pool exists.
        if (poolId == null) {
          writeMsg(errStream, mMsgs.get("pool_not_found", name));
          rc = 2;
          continue;
        }

        // Call the pool api.
        myMBeanProxyFactory.getPool().setInfo(poolId, props);
        writeMsg(outStream, mMsgs.get("pool_disableassignment_success", name));
      } catch (ServiceException e) {
        // Write the error message to stderr.
        writeMsg(errStream, mMsgs.get("pool_disableassignment_error", name));
        writeEndOfLine(errStream);
        writeMsg(errStream, e.getMessage());
        rc = 1;
      }
    }

    return rc;
  }
  
  /**
   * Executes the pool importvcdesktops command.
   * @param inStream the input stream.
   * @param outStream the output stream.
   * @param errStream the error stream.
   * @param myMBeanProxyFactory the mbean proxy factory.     
   * @return the exit status of this command.
   * @throws Exception if an error occurs.
   */
  public int doImportVCDesktops(
    InputStream inStream, Writer outStream, Writer errStream, MBeanProxyFactory myMBeanProxyFactory
  ) throws Exception {

    // Init vars.
    int rc = 0;

    // Get a handle to pool name.
    String poolName = (String) getOperand().getValues().get(0);
    
    try {
      // Get the pool id.
      String poolId = getPoolId(poolName, myMBeanProxyFactory);

      // Check if the pool exists.
      if (poolId == null) {
        writeMsg(errStream, mMsgs.get("pool_not_found", poolName));
        return 2;
      }

      // Validates that this is a VC pool
      if (!isVCPool(poolId, myMBeanProxyFactory)) {
        writeMsg(errStream,mMsgs.get("pool_vc_only", poolName));
        return 2;
      }

      // The -d option lists the external ids of the unmanaged desktops to import.
      List<String> desktopsToImport = getOption(DESKTOP_OPT).getValues();

      // Construct the props to be used to retrieve unmanaged desktops.
      LinkedList<String> getProps = new LinkedList<String>();
      getProps.add("type");
      getProps.add("desktopProviderId");

      // Get the provider id.
      Hashtable<String,Object> pool = myMBeanProxyFactory.getPool().getInfo(poolId, getProps);
      // The provider id selects which provider's unmanaged desktops are searched.
      String providerId = (String) pool.get("desktopProviderId");

      // Get the unmanaged desktops.
      LinkedList<Hashtable<String,Object>> unmanagedDesktops = myMBeanProxyFactory
	  .getVCDesktopProvider().getUnmanagedDesktops(providerId);

     // Init array of found and not found externalIds.
      ArrayList<String> notFoundIds = new ArrayList<String>();
      ArrayList<String> foundIds = new ArrayList<String>();
       
      // Init array of props.
      LinkedList<Hashtable<String,Object>> addDesktopsProps = new LinkedList<Hashtable<String,Object>>();

      // Loop through all the desktops to import.
      for (String importId : desktopsToImport) {
	// Each requested id is looked up among the provider's unmanaged desktops; a match adds its
	// name and externalId to the import list, and a miss is kept for the error message. Example:
	// requesting a and b when only a is unmanaged imports a, reports b and returns 1.
	boolean isFound  = false;
	for (Hashtable<String,Object> desktop : unmanagedDesktops) {
	  String externalId = (String) desktop.get("externalId");
	  if (importId.equals(externalId)) {
	    Hashtable<String,Object> addProps =
                    new Hashtable<String,Object>();
	    addProps.put("name", (String) desktop.get("name"));
	    addProps.put("externalId", externalId);
	    addDesktopsProps.add(addProps);
	    foundIds.add(externalId);
	    isFound = true;
	    break;
	  }
	}
	if (!isFound) {
	  // The desktops id was not found. Keep it in the notFoundIds array. 
	  notFoundIds.add(importId);
	}
      }
      
      // Return an error message and RC=1 if there is at least 1 ExternalId not found.
      if (notFoundIds.size() != 0) {
	writeMsg(errStream, mMsgs.get("pool_vc_import_error", notFoundIds.toString()));
	rc = 1;
      }

      // Add VC Desktops.
      if (addDesktopsProps.size() != 0) {
	// All matched desktops are added in one addDesktops call, even when some requested ids were
	// not found.
	myMBeanProxyFactory.getPool().addDesktops(poolId, addDesktopsProps);
	writeMsg(outStream, mMsgs.get("pool_vc_import_success", foundIds.toString()));
      }
    } catch (ServiceException e) {
      // Write the error message to stderr.
      writeMsg(errStream, mMsgs.get("pool_import_error"));
      writeEndOfLine(errStream);
      writeMsg(errStream, e.getMessage());
      rc = 1;
    }
    return rc;
  }

  /**
   * Executes the pool importhvdesktop command.
   * @param inStream the input stream.
   * @param outStream the output stream.
   * @param errStream the error stream.
   * @param myMBeanProxyFactory the mbean proxy factory.
   * @return the exit status of this command.
   * @throws Exception if an error occurs.
   */
  public int doImportHVDesktops(
          InputStream inStream, Writer outStream, Writer errStream, MBeanProxyFactory myMBeanProxyFactory
          ) throws Exception {

      // Init vars.
      int rc = 0;

      // Get a handle to pool name.
      String poolName = (String) getOperand().getValues().get(0);

      try {
          // Get the pool id.
          String poolId = getPoolId(poolName, myMBeanProxyFactory);

          // Check if the pool exists.
          if (poolId == null) {
              writeMsg(errStream, mMsgs.get("pool_not_found", poolName));
              return 2;
          }

          // Validates that this is a HV pool
          if (!isHVPool(poolId, myMBeanProxyFactory)) {
              writeMsg(errStream,mMsgs.get("pool_hv_only", poolName));
              return 2;
          }

          Option tuple = getOption("p");

          // export-directory is read without a null check, so it must be given.
          String exportDir = (String) tuple.getProperty(HYPERV_EXPORT_DIR_PROP).getValues().get(0);

          String importHost = null;
          if (tuple.getProperty(IMPORT_HOSTNAME).getValues() != null) {
              importHost = getProperty(IMPORT_HOSTNAME);
          }

          // The directory is validated and resolved into its configuration and disk image paths
          // before the type is checked, so a bad directory fails first through the
          // ServiceException handler.
          HVExportFolder.ExportPaths exportPaths = getExportPaths(importHost, exportDir);

          // The type defaults to desktop; only the exact strings template or desktop are accepted.
          String fileType = IMPORT_TYPE_DESKTOP_VALUE;
          if (tuple.getProperty(IMPORT_TYPE_PROP).getValues() != null) {
              String type = (String) tuple.getProperty(IMPORT_TYPE_PROP).getValues().get(0);
              if (IMPORT_TYPE_TEMPLATE_VALUE.equals(type)) {
                  fileType = IMPORT_TYPE_TEMPLATE_VALUE;
              } else if (!IMPORT_TYPE_DESKTOP_VALUE.equals(type)) {
                  writeMsg(errStream, mMsgs.get("pool_import_invalid_type", type));
                  return 2;
              }
          }

          Logger.getLogger(getClass().getName()).fine("Importing " + exportPaths);

          // Init array of props.
          Hashtable<String,Object> addDesktopProps = new Hashtable<String,Object>();
          // The HV export is imported through the same importVboxDesktop call as VB images, with
          // the resolved paths and temporaryImage false. The call returns a job id, which is
          // printed for the user.
          addDesktopProps.put("xmlConfigurationPath", exportPaths.configPath);
          addDesktopProps.put("vdiImagePath", exportPaths.hardDiskPath);
          addDesktopProps.put("temporaryImage", new Boolean(false));
          addDesktopProps.put("desktopType", fileType);
          LinkedList<Hashtable<String,Object>> addDesktopsProps = new LinkedList<Hashtable<String,Object>>();
          addDesktopsProps.add(addDesktopProps);
          String jobId = myMBeanProxyFactory.getPool().importVboxDesktop(poolId, addDesktopProps);

          writeMsg(outStream, mMsgs.get("pool_hv_import_info"));
          writeMsg(outStream, mMsgs.get("action_job_withid", jobId));
      } catch (ServiceException e) {
          // Write the error message to stderr.
          writeMsg(errStream, mMsgs.get("pool_import_single_error"));
          writeEndOfLine(errStream);
          writeMsg(errStream, e.getMessage());
          rc = 1;
      }

      return rc;
  }

  /**
   * Check the export paths and return them.
   */
  private HVExportFolder.ExportPaths getExportPaths(String host, String path)
          throws ServiceException {
      // Validates the export directory on the given host, which is null when no hostname was
      // given, then asks HVExportFolder for the directory's configuration and hard disk paths.
      HVExportFolder.validateExportDir(host, path);
      return HVExportFolder.getExportPaths(host, path);
  }

  /**
   * Executes the pool importsingledesktop command.
   * @param inStream the input stream.
   * @param outStream the output stream.
   * @param errStream the error stream.
   * @param myMBeanProxyFactory the mbean proxy factory.     
   * @return the exit status of this command.
   * @throws Exception if an error occurs.
   */
  public int doImportVBDesktops(
    InputStream inStream, Writer outStream, Writer errStream, MBeanProxyFactory myMBeanProxyFactory
  ) throws Exception {

    // Init vars.
    int rc = 0;

    // Get a handle to pool name.
    String poolName = (String) getOperand().getValues().get(0);
    
    try {
      // Get the pool id.
      String poolId = getPoolId(poolName, myMBeanProxyFactory);

      // Check if the pool exists.
      if (poolId == null) {
        writeMsg(errStream, mMsgs.get("pool_not_found", poolName));
        return 2;
      }

      // Validates that this is a VB pool
      if (!isVBPool(poolId, myMBeanProxyFactory)) {
        writeMsg(errStream,mMsgs.get("pool_vb_only", poolName));
        return 2;
      }

      Option tuple = getOption("p");
      Hashtable<String,Object> addDesktopProps = new Hashtable<String,Object>();

      // The image and configuration paths are optional and are copied only when given.
      if (tuple.getProperty(VDI_IMG_PROP).getValues() != null) {
        addDesktopProps.put("vdiImagePath", (String) tuple.getProperty(VDI_IMG_PROP).getValues().get(0));
      }
      if (tuple.getProperty(XML_CONFIG_PROP).getValues() != null) {
        addDesktopProps.put("xmlConfigurationPath", (String) tuple.getProperty(XML_CONFIG_PROP).getValues().get(0));
      }

      String fileType = IMPORT_TYPE_DESKTOP_VALUE;
      if (tuple.getProperty(IMPORT_TYPE_PROP).getValues() != null) {
          String type = getProperty(IMPORT_TYPE_PROP);
          
          if (IMPORT_TYPE_TEMPLATE_VALUE.equals(type)) {
              fileType = IMPORT_TYPE_TEMPLATE_VALUE;
          } else if (!IMPORT_TYPE_DESKTOP_VALUE.equals(type)) {
              writeMsg(errStream, mMsgs.get("pool_import_invalid_type", type));
              return 2;
          }
      }

      // The import path defaults to DEFAULT_IMPORT_DIR and is checked by the VB provider's
      // validatePath, together with the optional host, before delete-files is parsed.
      String poolDir = DEFAULT_IMPORT_DIR;
      String hostname = null;
      if (tuple.getProperty(IMPORT_PATH).getValues() != null) {
          poolDir = getProperty(IMPORT_PATH);
      }
      if (tuple.getProperty(IMPORT_HOSTNAME).getValues() != null) {
          hostname = getProperty(IMPORT_HOSTNAME);
      }
      myMBeanProxyFactory.getVBDesktopProvider().validatePath(hostname, poolDir);
      boolean deleteFiles = false;
      // delete-files accepts only yes or no and becomes temporaryImage; when it is absent the
      // files are marked as not temporary.
      if (tuple.getProperty(DELETE_FILES_PROP).getValues() != null) {
          String deleteFilesProp = getProperty(DELETE_FILES_PROP);

          if (DELETE_FILES_VALUE_NO.equals(deleteFilesProp)) {
              deleteFiles = false;
          } else if (DELETE_FILES_VALUE_YES.equals(deleteFilesProp)) {
              deleteFiles = true;
          } else {
              writeMsg(errStream, mMsgs.get(
                        "pool_import_invalid_delete_files_value", deleteFilesProp));
              return 2;
          }
      }
      addDesktopProps.put("importDesktopPath", poolDir);
      if (hostname != null) {
          addDesktopProps.put("importDesktopHost", hostname);
      }
      addDesktopProps.put("desktopType", fileType);
      addDesktopProps.put("temporaryImage", deleteFiles);
      LinkedList<Hashtable<String,Object>> addDesktopsProps = new LinkedList<Hashtable<String,Object>>();
      addDesktopsProps.add(addDesktopProps);
      // A single import is requested, and the backend returns a job id that is printed after the
      // info message.
      String jobId = myMBeanProxyFactory.getPool()
          .importVboxDesktop(poolId, addDesktopProps);

      writeMsg(outStream, mMsgs.get("pool_vb_import_info"));
      writeEndOfLine(outStream);
      writeMsg(outStream, mMsgs.get("action_job_withid", jobId));
           
    } catch (ServiceException e) {
      // Write the error message to stderr.
      writeMsg(errStream, mMsgs.get("pool_import_single_error"));
      writeEndOfLine(errStream);
      writeMsg(errStream, e.getMessage());
      rc = 1;
    }
    return rc;
  }

  /**
   * Executes the pool importvbdesktop command.
   * @param inStream the input stream.
   * @param outStream the output stream.
   * @param errStream the error stream.
   * @param myMBeanProxyFactory the mbean proxy factory.     
   * @return the exit status of this command.
   * @throws Exception if an error occurs.
   */
  public int doImportVBUnmanagedDesktops(
    InputStream inStream, Writer outStream, Writer errStream, MBeanProxyFactory myMBeanProxyFactory
  ) throws Exception {

    // Init vars.
    int rc = 0;
    // Stays null until a requested id matches an unmanaged desktop; null at the end means nothing
    // matched, and the command returns 1.
    Hashtable<String,Object> addDesktopProps = null;

    // Get a handle to pool name.
    String poolName = (String) getOperand().getValues().get(0);
    
    try {
      // Get the pool id.
      String poolId = getPoolId(poolName, myMBeanProxyFactory);

      // Check if the pool exists.
      if (poolId == null) {
        writeMsg(errStream, mMsgs.get("pool_not_found", poolName));
        return 2;
      }

      // Validates that this is a VB pool
      if (!isVBPool(poolId, myMBeanProxyFactory)) {
        writeMsg(errStream,mMsgs.get("pool_vb_only", poolName));
        return 2;
      }

      List<String> desktopsToImport = getOption(DESKTOP_OPT).getValues();

      // Construct the props to be used to retrieve unmanaged desktops.
      LinkedList<String> getProps = new LinkedList<String>();
      getProps.add("type");
      getProps.add("desktopProviderId");

      // Get the provider id.
      Hashtable<String,Object> poolInfo =
          myMBeanProxyFactory.getPool().getInfo(poolId, getProps);
      String providerId = (String) poolInfo.get("desktopProviderId");

      // Get the unmanaged desktops.
      LinkedList<Hashtable<String,Object>> unmanagedDesktops =
          myMBeanProxyFactory.getVBDesktopProvider()
              .getUnmanagedDesktops(providerId);

     // Init array of found and not found externalIds.
      ArrayList<String> notFoundIds = new ArrayList<String>();
      ArrayList<String> foundIds = new ArrayList<String>();
              
      // Loop through all the desktops to import.
      for (String desktopId : desktopsToImport) {
        // Each match builds a fresh table with name, externalId, desktopHostId and temporaryImage
        // false.
        for (Hashtable<String,Object> desktop : unmanagedDesktops) {
	  String externalId = (String) desktop.get("externalId");
	  if (desktopId.equals(externalId)) {
	    addDesktopProps = new Hashtable<String,Object>();
	    String desktopName = (String)desktop.get("name");
            String desktopHostId = (String)desktop.get("desktopHostId");
            addDesktopProps.put("name", desktopName);
	    addDesktopProps.put("externalId", externalId);
	    addDesktopProps.put("desktopHostId", desktopHostId);
	    addDesktopProps.put("temporaryImage", Boolean.FALSE);
	    break;
	  }
	}
      }
      
      // A single importVboxDesktop call is made with the table built last.
      if (addDesktopProps != null)
      {
          myMBeanProxyFactory.getPool().importVboxDesktop(poolId, addDesktopProps);
          writeMsg(outStream, mMsgs.get("pool_vb_import_success", foundIds.toString()));
      } else {
          writeMsg(errStream, mMsgs.get("pool_vb_import_error", notFoundIds.toString()));
          rc = 1;
      }

    } catch (ServiceException e) {
      // Write the error message to stderr.
      writeMsg(errStream, mMsgs.get("pool_import_error"));
      writeEndOfLine(errStream);
      writeMsg(errStream, e.getMessage());
      rc = 1;
    }
    return rc;
  }

  /**
   * Executes the pool listdesktops command.
   * @param inStream the input stream.
   * @param outStream the output stream.
   * @param errStream the error stream.
   * @param myMBeanProxyFactory the mbean proxy factory.     
   * @return the exit status of this command.
   * @throws Exception if an error occurs.
   */
  public int doListDesktops(
    InputStream inStream, Writer outStream, Writer errStream, MBeanProxyFactory myMBeanProxyFactory
  ) throws Exception {
  	    
    // Init vars.
    int rc = 0;

    // Get a handle to pool name.
    String poolName = (String) getOperand().getValues().get(0);
    
    try {
      // Get the pool id.
      String poolId = getPoolId(poolName, myMBeanProxyFactory);

      // Check if the pool exists.
      if (poolId == null) {
        writeMsg(errStream, mMsgs.get("pool_not_found", poolName));
        return 2;
      }

      // The -s value is passed to the backend as the desktop search filter, or as the session
      // filter for TS pools.
      Option tuple = getOption(FILTER_OPT);
      String filter = "";

      if (tuple.getValues() != null) {
        filter = (String) tuple.getValues().get(0);
      }
      // if pool is TS Type, show TS specific information      
      if (isTSPool(poolId, myMBeanProxyFactory)) {
          return listTSSessions(poolId, filter, inStream, outStream, errStream, myMBeanProxyFactory);
      }

      // Setup the output table.
      OutputTable table = new OutputTable();
      table.addColumn(mMsgs.get("table_name_header"), 23, true);
      table.addColumn(mMsgs.get("table_id_header"), 8, false);
      table.addColumn(mMsgs.get("table_machine_state_header"), 15, false);
      table.addColumn(mMsgs.get("table_status_header"), 14, false);
      table.addColumn(mMsgs.get("table_dn_header"), 20, false);

      // Retrieve the desktops, but only the desktops we need.
      LinkedList<String> getDesktopsProps = new LinkedList<String>();
      getDesktopsProps.add("id");
      getDesktopsProps.add("name");
      getDesktopsProps.add("assignmentStatus");
      getDesktopsProps.add("desktopState");
      getDesktopsProps.add("desktopPowerState");
      getDesktopsProps.add("assignedUserDn");

      // Asks for at most MAX_DESKTOPS_RESULT + 1 desktops matching the filter, each with only the
      // six listed attributes.
      LinkedList<Hashtable<String,Object>> desktops = myMBeanProxyFactory
	  .getPool().getDesktops(
	      poolId, filter, false, MAX_DESKTOPS_RESULT+1, getDesktopsProps
	  );

      // Taken before the rows are rendered. The warning below is written only when exactly
      // MAX_DESKTOPS_RESULT desktops were returned.
      int nbDesktops = desktops.size();

      // Loop through desktops, display desktops to the user.
      for (Hashtable<String,Object> desktop : desktops) {
        String id = (String) desktop.get("id");
        String name = (String) desktop.get("name");
        // Backend state codes become labels through DesktopSubCommand's enums, and a desktop with
        // no assigned user shows "-" in the DN column.
        String status = DesktopSubCommand.DesktopStatus.getOutputValueFromCore(
                (String) desktop.get("desktopState"), mMsgs);
        String dn = (String) desktop.get("assignedUserDn");

        if (dn == null) {
          dn = "-";
        }

        String state = DesktopSubCommand.DesktopPowerState.getOutputValueFromCore(
                (String) desktop.get("desktopPowerState"), mMsgs);
        
        table.addRow(new String[]{name, id, state, status, dn});
      }

      // Dump the table.
      outStream.write(((parseableOption())
          ? new ParseableOutputFormatter(table)
          : new ReadableOutputFormatter(table)).getOutput());

      // Warn user when we have more desktops than we can display in the
      // result of the commmand.
      if (nbDesktops == MAX_DESKTOPS_RESULT) {
        writeEndOfLine(outStream);
        writeMsg(
            outStream,
            mMsgs.get("user_search_maxreached", MAX_DESKTOPS_RESULT)
        );
      }
    } catch (ServiceException e) {
      // Write the error message to stderr.
      writeMsg(errStream, mMsgs.get("pool_readdata_error"));
      writeEndOfLine(errStream);
      writeMsg(errStream, e.getMessage());
      rc = 1;
    }

    return rc;
  }

  /**
   * Executes the pool listtemplates command.
   * @param inStream the input stream.
   * @param outStream the output stream.
   * @param errStream the error stream.
   * @param myMBeanProxyFactory the mbean proxy factory.     
   * @return the exit status of this command.
   * @throws Exception if an error occurs.
   */
  public int doListTemplates(
	InputStream inStream, Writer outStream, Writer errStream, MBeanProxyFactory myMBeanProxyFactory
  ) throws Exception {
  	    
    // Init vars.
    int rc = 0;

    // Get a handle to pool name.
    String poolName = (String) getOperand().getValues().get(0);
    
    try {
      // Get the pool id.
      String poolId = getPoolId(poolName, myMBeanProxyFactory);

      // Check if the pool exists.
      if (poolId == null) {
        writeMsg(errStream, mMsgs.get("pool_not_found", poolName));
        return 2;
      }
	
      // Setup the output table.
      OutputTable table = new OutputTable();
      table.addColumn(mMsgs.get("table_name_header"), 21, true);
      table.addColumn(mMsgs.get("table_id_header"), 6, false);
      table.addColumn(mMsgs.get("table_machine_state_header"), 14, false);
      table.addColumn(mMsgs.get("table_master_revision_header"), 23, false);
      table.addColumn(mMsgs.get("table_cloned_desktops_header"), 16, false);

      // Retrieve the templates, but only the properties we need.
      LinkedList<String> getDesktopsProps = new LinkedList<String>();
      getDesktopsProps.add("id");
      getDesktopsProps.add("name");
      getDesktopsProps.add("desktopPowerState");
      getDesktopsProps.add("templateRevisionMasterName");
      getDesktopsProps.add("clonedDesktops");

      // Templates come from the template MBean, each with its master revision name and the pools
      // its clones went into.
      LinkedList<Hashtable<String,Object>> templates = myMBeanProxyFactory
	  .getTemplateMBean().getPoolTemplates(poolId, getDesktopsProps);

      // Loop through templates and display them to the user.
      for (Hashtable<String,Object> template : templates) {
        String id = (String) template.get("id");
        String name = (String) template.get("name");
        String state = DesktopSubCommand.DesktopPowerState.getOutputValueFromCore(
                (String) template.get("desktopPowerState"), mMsgs);
        String masterRevisionName = (String) template.get("templateRevisionMasterName");
        String clonedDesktops = getClonedDesktops(
                (Collection<Hashtable<String, String>>) template.get("clonedDesktops"));

        table.addRow(new String[]{name, id, state, masterRevisionName, clonedDesktops});
      }

      // Dump the table.
      outStream.write(((parseableOption())
          ? new ParseableOutputFormatter(table)
          : new ReadableOutputFormatter(table)).getOutput());
      
    } catch (ServiceException e) {
      // Write the error message to stderr.
      writeMsg(errStream, mMsgs.get("pool_readdata_error"));
      writeEndOfLine(errStream);
      writeMsg(errStream, e.getMessage());
      rc = 1;
    }

    return rc;
  }

    // Returns the cloned desktops of a template.
    private String getClonedDesktops(Collection<Hashtable<String, String>> clones) {
        // Formats each clone entry as poolName(numberOfDesktops), joined with ", " in collection
        // order, for example PoolA(3), PoolB(1); a null or empty collection gives "-".
        if (clones != null && clones.size() != 0) {
            List<String> sorted = new LinkedList<String>();
            for (Hashtable<String, String> clone : clones) {
                String poolName = clone.get("poolName");
                String numberOfDesktops = clone.get("numberOfDesktops");
                sorted.add(poolName + "(" + numberOfDesktops + ")");
            }
            return Utilities.join(sorted, ", ");
        } else {
            return "-";
        }
    }

    /**
     * Executes the show command on a TS Pool..
     * @param inStream the input stream.
     * @param outStream the output stream.
     * @param errStream the error stream.
     * @param myMBeanProxyFactory the mbean proxy factory.     
     * @return the exit status of this command.
     * @throws Exception if an error occurs.
     */
    private int showTSPool(
	      String poolId, InputStream inStream, Writer outStream, Writer errStream, MBeanProxyFactory myMBeanProxyFactory
      ) throws Exception
    {

        // Init vars
        int rc = 0;

        try {
            // Creates the props used to retrieve the pool information.
            LinkedList<String> getProps = new LinkedList<String>();
            getProps.add("poolDisableAssignments");
            getProps.add("assignmentType");
            getProps.add("desktopProviderName");
            getProps.add("numberOfDesktops");
            getProps.add("description");

            // Retrieve the pool properties.
            Hashtable<String,Object> poolInfo = myMBeanProxyFactory
		    .getPool().getInfo(poolId, getProps);

            // Init the output properties.
            OutputPropList props = new OutputPropList();

            // The stored flag disables assignments, so it is negated for display.
            boolean isAssignmentEnabled = (Boolean) poolInfo.get("poolDisableAssignments");
            String assignmentStatus = getReadableEnabledValue(!isAssignmentEnabled);
            String assignmentType = AssignmentType.getOutputValueOfCore(
                    (String) poolInfo.get("assignmentType"), mMsgs);
            String providerName = (String) poolInfo.get("desktopProviderName");

			// Get active and disconnected sessions count
            String providerId = getProviderId(poolId, myMBeanProxyFactory);
            // Session counts are requested at provider scope with the pool's provider id. Active
            // sessions are the total minus the disconnected ones; for example, 12 total and 4
            // disconnected show 8 active.
            Hashtable<String,Object> sessions = myMBeanProxyFactory
		    .getTSDesktopProvider().getSessionsInfo(
				    "resourceTypeDesktopProvider", providerId);
            Integer totalDesktops = (Integer) sessions.get("TSNumberOfSessions");
            Integer disconnectedDesktops = (Integer) sessions.get("TSNumberOfDisconnectedSessions");
            Integer activeDesktops = totalDesktops - disconnectedDesktops;

            String comment = (String) poolInfo.get("description");

            props.addProperty(mMsgs.get("assignment_status_label"), assignmentStatus);
            props.addProperty(mMsgs.get("user_assignment_desktop"), assignmentType);
            props.addProperty(mMsgs.get("desktop_provider_label"), providerName);
            props.addProperty(mMsgs.get("active_sessions_label_small"), activeDesktops.toString());
            props.addProperty(mMsgs.get("disconnected_sessions_label_small"), disconnectedDesktops.toString());
            props.addProperty(mMsgs.get("total_desktops_label"), totalDesktops.toString());
            props.addProperty(mMsgs.get("comments_label_small"), comment);

            outStream.write(((parseableOption())
                    ? new ParseableOutputFormatter(props)
                    : new ReadableOutputFormatter(props)).getOutput());
        }
        catch (ServiceException e) {
            // Write the error message to stderr.
            writeMsg(errStream, mMsgs.get("pool_readdata_error"));
            writeEndOfLine(errStream);
            writeMsg(errStream, e.getMessage());
            rc = 1;
        }
        return rc;
    }

    /**
     * Executes the list sessions command on a TS Pool..
     * @param inStream the input stream.
     * @param outStream the output stream.
     * @param errStream the error stream.
     * @param myMBeanProxyFactory the mbean proxy factory.     
     * @return the exit status of this command.
     * @throws Exception if an error occurs.
     */
    private int listTSSessions(
	      String poolId, String filter, InputStream inStream, Writer outStream, Writer errStream, MBeanProxyFactory myMBeanProxyFactory
      ) throws Exception
    {
        // Init vars
        int rc = 0;

        try {
            // Setup the output table.
            OutputTable table = new OutputTable();
            table.addColumn(mMsgs.get("table_ts_session_id_header"), 10, false);
            table.addColumn(mMsgs.get("table_status_header"), 23, false);
            table.addColumn(mMsgs.get("table_user_header"), 24, false);
            table.addColumn(mMsgs.get("table_server_header"), 23, false);

            // Lists at most MAX_DESKTOPS_RESULT sessions matching the filter.
            LinkedList<Hashtable<String,Object>> sessions = myMBeanProxyFactory
		    .getPool().getTSSessions(poolId, filter, MAX_DESKTOPS_RESULT);
            for (Hashtable<String,Object> session : sessions) {
                String id = (String) session.get("TSSessionId");
                String user = (String) session.get("TSSessionUsername");
                String status = (String) session.get("TSSessionState");
                // Only the active and disconnected state codes are translated; any other state is
                // shown as the raw code.
                if (status.equals("TSSessionStateActive")) {
                    status = mMsgs.get("desktop_ts_status_active");
                } else if (status.equals("TSSessionStateDisconnected")) {
                    status = mMsgs.get("desktop_ts_status_disconnected");
                }
                String server = (String) session.get("TSSessionServer");
                table.addRow(new String[]{id, status, user, server});
            }

            // Dump the table.
            outStream.write(((parseableOption())
                    ? new ParseableOutputFormatter(table)
                    : new ReadableOutputFormatter(table)).getOutput());

        }
        catch (ServiceException e) {
            // Write the error message to stderr.
            writeMsg(errStream, mMsgs.get("pool_readdata_error"));
            writeEndOfLine(errStream);
            writeMsg(errStream, e.getMessage());
            rc = 1;
        }
        return rc;
    }

  /**
   * Converts a constant of enable options to a readable value. 
   * @param enabled <b>true</b> if a constant of the enabled options or <b>false</b>
   * if a constant of the disabled options.
   * @return <b>enabled</b> if the parameter is true, <b>disabled</b> if the 
   * parameter is false and an empty string if the value is null.
   */
  private String getReadableEnabledValue(Boolean enabled) {
    String readableName = "";
    if (enabled != null) {
      if (enabled) {
        readableName = mMsgs.get("enabled_label");
      } else {
        readableName = mMsgs.get("disabled_label");
      }
    }
    return readableName;
  }

  /**
   * Builds a default name pattern of exactly NAME_PATTERN_MAX_LENGTH characters: the pool name
   * without spaces, padded with zeros. prefixReference, the max pool size as text, reserves its
   * length plus one for zeros. If the name fits next to that reserve, all remaining places become
   * zeros; otherwise the name is cut. Examples: "Sales Pool" with "20" gives SalesPool000000;
   * "MarketingDepartment" with "100" gives MarketingDe0000.
   */
  private String getDefaultNamePattern(String poolName, String prefixReference) {
	  String prefix = poolName.replace(" ", "");
      int z = 1;
      if (prefixReference != null) {
    	  z = prefixReference.length() + 1;    	  
      }
      
      // Both branches yield 15 characters: the first pads the name with 15 minus its length zeros,
      // the second keeps 15 - z name characters ahead of z zeros.
      if (NAME_PATTERN_MAX_LENGTH - (prefix.length() + z) >= 0) {
    	  z = NAME_PATTERN_MAX_LENGTH - (prefix.length());
      } else {
    	  prefix = prefix.substring(0, NAME_PATTERN_MAX_LENGTH - z);
      }
      
      String defaultPrefix = "";
      for (int i = 0; i < z; i++) {
    	  defaultPrefix += NAME_PATTERN_ZERO;
      }
      defaultPrefix = prefix + defaultPrefix;
      return defaultPrefix;
  }

    /**
     * Validates properties for different pool types.
     * @param props the properties to validate.
     * @param providerType the type of the provider for the pool id.
     */
    private void validatePoolProps(List<Property> props, String providerType) throws ServiceException
    {
        // A provider type that matches none of the four branches leaves the initial empty set and
        // error key, and those are what Validator.validateProps receives.
        Set<String> validProps = new HashSet<String>();
        String keyError = "";
        if (isVBPool(providerType)) {
            validProps = VB_POOL_VALID_PROPS;
            keyError = "pool_vb_prop_invalid";
        } else if (isVCPool (providerType)) {
            validProps = VC_POOL_VALID_PROPS;
            keyError = "pool_vc_prop_invalid";
        } else if (isHVPool (providerType)) {
            validProps = HV_POOL_VALID_PROPS;
            keyError = "pool_hv_prop_invalid";
        } else if (isTSPool (providerType)) {
            validProps = TS_POOL_VALID_PROPS;
            keyError = "pool_ts_prop_invalid";
        }
        Validator.validateProps(props, validProps, keyError);
    }

  /**
   * Maps boolean backend values to the localized enabled and disabled labels. setdata uses
   * valueOfOutput to parse settings such as sysprep status, pulldown, hotdesking and compression.
   */
  protected enum EnableOptionType {
    ENABLED(enabled, "enabled_label"),
    DISABLED(disabled, "disabled_label");

    /**
     * mCoreValue is what the backend stores; mOutputLabel is a bundle key, not display text, and
     * is resolved through Message on each use.
     */
    private boolean mCoreValue;

    private String mOutputLabel;

    EnableOptionType(boolean coreValue, String outputLabel) {
      mCoreValue = coreValue;
      mOutputLabel = outputLabel;
    }

    public boolean getCoreValue() {
      return mCoreValue;
    }

    public static EnableOptionType valueOfCore(String coreValue) {
      for (EnableOptionType enableType : values()) {
        if (coreValue.equals(enableType.getCoreValue())) {
          return enableType;
        }
      }
      return null;
    }

    public String getOutputValue(Message msg) {
      return msg.get(mOutputLabel);
    }

    /**
     * Matches the user's label against each constant's localized label, ignoring case; returns
     * null when none matches.
     */
    public static EnableOptionType valueOfOutput(String outputValue, Message msg) {
      for (EnableOptionType enableType : values()) {
        if (outputValue.equalsIgnoreCase(enableType.getOutputValue(msg))) {
          return enableType;
        }
      }
      return null;
    }

    public static String getOutputValueOfCore(String coreValue, Message msg) {
      return valueOfCore(coreValue).getOutputValue(msg);
    }

    /**
     * Lists the accepted labels in List.toString form (bracketed and comma-separated) for error
     * messages.
     */
    public static String getOutputValues(Message msg) {
      List<String> msgValues = new ArrayList<String>();
      for (EnableOptionType enableType : EnableOptionType.values()) {
        msgValues.add(enableType.getOutputValue(msg));
      }
      return msgValues.toString();
    }

	public static EnableOptionType getDefault() {
		return EnableOptionType.DISABLED;
	}
  }

  /**
   * Maps the backend assignment types permanent and temporary to localized labels. getDefault
   * returns TEMPORARY, which is what resetdata writes.
   */
  protected enum AssignmentType {
    PERMANENT("permanent", "assignment_type_permanent"),
    TEMPORARY("temporary", "assignment_type_temporary");
    private String mCoreValue;

    private String mOutputLabel;

    AssignmentType(String coreValue, String outputLabel) {
      mCoreValue = coreValue;
      mOutputLabel = outputLabel;
    }

    public String getCoreValue() {
      return mCoreValue;
    }

    /**
     * Exact, case-sensitive lookup of a backend value; returns null for anything else.
     */
    public static AssignmentType valueOfCore(String coreValue) {
      for (AssignmentType policy : values()) {
        if (coreValue.equals(policy.getCoreValue())) {
          return policy;
        }
      }
      return null;
    }

    public String getOutputValue(Message msg) {
      return msg.get(mOutputLabel);
    }

    public static AssignmentType valueOfOutput(String outputValue, Message msg) {
      for (AssignmentType policy : values()) {
        // Labels are compared ignoring case, so any capitalisation of the localized word is
        // accepted.
        if (outputValue.equalsIgnoreCase(policy.getOutputValue(msg))) {
          return policy;
        }
      }
      return null;
    }

    /**
     * The core value must be permanent or temporary, because the result of valueOfCore is used
     * without a null check.
     */
    public static String getOutputValueOfCore(String coreValue, Message msg) {
      return valueOfCore(coreValue).getOutputValue(msg);
    }

    /**
     * Supplies the list of accepted labels shown when an assignment type is rejected.
     */
    public static String getOutputValues(Message msg) {
      List<String> msgValues = new ArrayList<String>();
      for (AssignmentType assignmentPolicy : AssignmentType.values()) {
        msgValues.add(assignmentPolicy.getOutputValue(msg));
      }
      return msgValues.toString();
    }
    
	public static AssignmentType getDefault() {
		return AssignmentType.TEMPORARY;
	}
  }

  /**
   * Backend power states running, powered_off and suspended with their labels. Unlike the two
   * enums above, valueOfOutput compares labels case-sensitively.
   */
  private enum PowerState {
    ON("running", "power_state_on"),
    OFF("powered_off", "power_state_off"),
    SUSPENDED("suspended", "power_state_suspended");

    private String mCoreValue;

    private String mOutputLabel;

    PowerState(String coreValue, String outputLabel) {
      mCoreValue = coreValue;
      mOutputLabel = outputLabel;
    }

    public String getCoreValue() {
      return mCoreValue;
    }

    public static PowerState valueOfCore(String coreValue) {
      for (PowerState powerState : values()) {
        if (coreValue.equals(powerState.getCoreValue())) {
          return powerState;
        }
      }
      return null;
    }

    public String getOutputValue(Message msg) {
      return msg.get(mOutputLabel);
    }

    /**
     * Labels must match exactly, including case.
     */
    public static PowerState valueOfOutput(String outputValue, Message msg) {
      for (PowerState powerState : values()) {
        if (outputValue.equals(powerState.getOutputValue(msg))) {
          return powerState;
        }
      }
      return null;
    }

    public static String getOutputValueOfCore(String coreValue, Message msg) {
      return valueOfCore(coreValue).getOutputValue(msg);
    }

    /**
     * Feeds pool_invalid_power_state with every accepted label, in declaration order.
     */
    public static String getOutputValues(Message msg) {
      List<String> msgValues = new ArrayList<String>();
      for (PowerState state : PowerState.values()) {
        msgValues.add(state.getOutputValue(msg));
      }
      return msgValues.toString();
    }

    /**
     * OFF is both the resetdata default and the value doCreatePool writes when no power state is
     * given.
     */
    public static PowerState getDefault() {
      return OFF;
    }
  }

  /**
   * Backend recycle policies snapshot, reuse and destroy with their labels. Parsing is
   * case-sensitive, and SNAPSHOT is the resetdata default.
   */
  private enum RecyclePolicy {
    SNAPSHOT("snapshot", "recycle_policy_snapshot"),
    REUSE("reuse", "recycle_policy_reuse"),
    DESTROY("destroy", "recycle_policy_destroy");

    private String mCoreValue;

    private String mOutputLabel;

    RecyclePolicy(String coreValue, String outputLabel) {
      mCoreValue = coreValue;
      mOutputLabel = outputLabel;
    }

    public String getCoreValue() {
      return mCoreValue;
    }

    public static RecyclePolicy valueOfCore(String coreValue) {
      for (RecyclePolicy recyclePolicy : values()) {
        if (coreValue.equals(recyclePolicy.getCoreValue())) {
          return recyclePolicy;
        }
      }
      return null;
    }

    public String getOutputValue(Message msg) {
      return msg.get(mOutputLabel);
    }

    public static RecyclePolicy valueOfOutput(String outputValue, Message msg) {
      for (RecyclePolicy recyclePolicy : values()) {
        if (outputValue.equals(recyclePolicy.getOutputValue(msg))) {
          return recyclePolicy;
        }
      }
      return null;
    }

    /**
     * getdata relies on this, so the stored poolRecyclePolicy must be one of the three core
     * values.
     */
    public static String getOutputValueOfCore(String coreValue, Message msg) {
      return valueOfCore(coreValue).getOutputValue(msg);
    }

    public static String getOutputValues(Message msg) {
      List<String> msgValues = new ArrayList<String>();
      for (RecyclePolicy policy : RecyclePolicy.values()) {
        msgValues.add(policy.getOutputValue(msg));
      }
      return msgValues.toString();
    }

    public static RecyclePolicy getDefault() {
      return SNAPSHOT;
    }
  }
}
