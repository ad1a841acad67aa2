package com.sun.vda.service.api;

/**
 * Every value here is a key or a value in the String-keyed attribute tables passed across the
 * service API. Callers compare the string values, not the constant names, so changing a value
 * changes the key itself.
 */
public interface PoolConstants {
	
	public static final String POOL_MIN_DESKTOPS = "poolMinDesktops";
	public static final String POOL_MAX_DESKTOPS = "poolMaxDesktops";
	public static final String POOL_PREF_DESKTOPS = "poolPrefDesktops";
	public static final String POOL_RECYCLE_POLICY = "poolRecyclePolicy";
	
	/**
	 * Allowed values of POOL_RECYCLE_POLICY. Compare them with equals().
	 */
	public static final String POOL_RECYCLE_DESTROY = "destroy"; //when the desktop has used and released it will be destroyed
	public static final String POOL_RECYCLE_SNAPSHOT = "snapshot"; //when the desktop has used and released it will be recreated from last snapshot/revision
	public static final String POOL_RECYCLE_REUSE = "reuse"; //the desktop can be reused without recreation
	
	public static final String POOL_IDLE_TIMEOUT = "poolIdleTimeout"; //time in seconds the desktop is allowed to idle
	public static final String POOL_MAX_AGE = "poolMaxAge"; //time in days the desktop is allowed to exist
	public static final String POOL_MAX_CLONE_JOBS = "poolMaxCloneJobs";
	public static final String POOL_CUSTOM_SPEC = "poolCustomSpec"; //VMWARE specific
	public static final String POOL_VM_PREFIX = "poolVmPrefix"; //prefix in VMWARE for vrtual machine
	public static final String POOL_DISABLE_ASSIGNMENTS = "poolDisableAssignments"; //logon ability for ordinary users (except users with elevated  privileges)
	public static final String POOL_DESKTOP_POWER_STATE = "poolDesktopPowerState"; //onilne or suspended or offline
	/**
	 * Allowed values of POOL_DESKTOP_POWER_STATE. The powered-off value is spelled "powered_off",
	 * with an underscore.
	 */
	public static final String POOL_DESKTOP_POWER_STATE_RUNNING = "running";
	public static final String POOL_DESKTOP_POWER_STATE_SUSPENDED = "suspended";
	public static final String POOL_DESKTOP_POWER_STATE_POWERED_OFF = "powered_off";
	public static final String POOL_AVAILABLE_RUNNING_DESKTOPS = "poolAvailableRunningDesktops";
	/**
	 * Any value above 0 turns the feature on.
	 */
	public static final int POOL_AVAILABLE_RUNNING_DESKTOPS_DEFAULT = 0; //this value means that that this feature is disable
	
	
	public static final String POOL_APPLY_SYSPREP = "poolApplySysprep"; //true if a system preparation sysprep will be applied to the pool clones
	public static final String POOL_ENABLE_AUTO_CLONING = "poolEnableAutoCloning"; //true for if NON-provisioned desktops should automatically cloned after power off
	
	//pool resource properties
	public static final String POOL_RESOURCE_NAME = "poolResourceName";
	public static final String POOL_RESOURCE_ID = "poolResourceId";
	public static final String POOL_RESOURCE_TYPE = "poolResourceType";
	/**
	 * Allowed values of POOL_RESOURCE_TYPE.
	 */
	public static final String POOL_RESOURCE_TYPE_COMPUTING_RESOURCE = "computing_resource";
	public static final String POOL_RESOURCE_TYPE_STORAGE = "storage";
	public static final String POOL_RESOURCE_TYPE_DATACENTER = "datacenter";
	public static final String POOL_RESOURCE_RESOURCE_POOL = "resource_pool";
	public static final String POOL_AVAILABLE_RESOURCES = "poolAvailableResources";
	public static final String POOL_UNRESPONSIVE_RESOURCES = "poolUnresponsiveResources";
	public static final String POOL_MISSING_RESOURCES = "poolMissingResources";
	
	//connetion
	public static final String POOL_WINDOWS_RDP_ENABLED = "poolWindowsRdpEnabled";
	public static final String POOL_HOST_NETWORKING_ENABLED = "poolHostNetworkingEnabled";
	
	//RDP Settings
	public static final String POOL_RDP_USE_SETTINGS = "poolRdpUseSettings";
	public static final String POOL_RDP_LOCALE = "poolRdpLocale";
	public static final String POOL_RDP_PULLDOWN_ENABLED = "poolRdpPulldownEnabled";
	public static final String POOL_RDP_COLOUR_DEPTH = "poolRdpColourDepth";
	public static final String POOL_RDP_WINDOW_ATTRS = "poolRdpWindowAttrs";
	public static final String POOL_RDP_KEYBOARD = "poolRdpKeyboard";
	public static final String POOL_RDP_REDIRECTION = "poolRdpRedirection";
	public static final String POOL_RDP_HOTDESKING_ENABLED = "poolRdpHotdeskingEnabled";
	public static final String POOL_RDP_COMPRESSION_ENABLED = "poolRdpCompressionEnabled";
	//page level 1: Connection
	public static final String POOL_RDP_COLOUR_DEPTH_8 = "8";
	public static final String POOL_RDP_COLOUR_DEPTH_15 = "15";
	public static final String POOL_RDP_COLOUR_DEPTH_16 = "16";
	public static final String POOL_RDP_COLOUR_DEPTH_24 = "24";
	public static final String POOL_RDP_COLOUR_DEPTH_32 = "32";
	//page level 1: Window Attributes
	public static final String POOL_RDP_ATTR_WALLPAPER = "wallpaper";
	public static final String POOL_RDP_ATTR_FULLWINDOWDRAG = "fullwindowdrag";
	public static final String POOL_RDP_ATTR_MENUANIMATIONS = "menuanimations";
	public static final String POOL_RDP_ATTR_THEMING = "theming";
	public static final String POOL_RDP_ATTR_CURSORSHADOW = "cursorshadow";
	public static final String POOL_RDP_ATTR_CURSORSETTINGS = "cursorsettings";
	//page level 1: Keyboard
	public static final String POOL_RDP_KEYBOARD_TYPE6 = "sun(type6)";
	public static final String POOL_RDP_KEYBOARD_TYPE6JP = "sun(type6jp)";
	public static final String POOL_RDP_KEYBOARD_KR = "sun(kr)";
	//page level 1: Redirection
	public static final String POOL_RDP_COMPORT = "comport:";
	public static final String POOL_RDP_DISK = "disk:";
	public static final String POOL_RDP_PRINTER = "printer:";
	public static final String POOL_RDP_SOUND = "sound:";
	public static final String POOL_RDP_SOUND_LOW = "low";
	public static final String POOL_RDP_SOUND_HIGH = "high";
	public static final String POOL_RDP_SOUND_OFF = "off";
	public static final String POOL_RDP_SCARD = "scard:";
	/**
	 * Smart card and USB share the same "on" value.
	 */
	public static final String POOL_RDP_SCARD_ON = "on";
	public static final String POOL_RDP_USB = "usb:";
	public static final String POOL_RDP_USB_ON = "on";
	/**
	 * The empty string marks a setting that is not set.
	 */
	public static final String POOL_RDP_UNSET = "";
	
	//Smart card actions
	public static final String POOL_CARD_REMOVED_ACTION = "poolCardRemovedAction";
	public static final String POOL_CARD_REMOVED_ACTION_IGNORE = "ignore";
	public static final String POOL_CARD_REMOVED_ACTION_RECYCLE = "recycle";
	public static final String POOL_CARD_REMOVED_ACTION_SHUTDOWN = "shutdown";
	public static final String POOL_CARD_REMOVED_ACTION_SUSPEND = "suspend";
	/**
	 * This is the same object as the IGNORE value, so changing that value changes the default too.
	 */
	public static final String POOL_CARD_REMOVED_ACTION_DEFAULT = POOL_CARD_REMOVED_ACTION_IGNORE;
	public static final String POOL_CARD_REMOVED_ACTION_TIMEOUT = "poolCardRemovedActionTimeout";
	/**
	 * This is an int default, while the timeout key above is a String.
	 */
	public static final int POOL_CARD_REMOVED_ACTION_TIMEOUT_DEFAULT = 300;
	
	//networks
	public static final String POOL_PRIMARY_NETWORK = "poolPrimaryNetworks";
	public static final String POOL_ENABLED_NETWORKS = "poolEnabledNetworks";
	
}
