/*
 * String keys for Hyper-V provider settings: export folder, name, config and disk paths, and MAC
 * address.
 */
package com.sun.vda.service.api;

public interface HVConstants {

    public static final String HV_DESKTOP_PROVIDER = "HVDesktopProvider";
    public static final String HV_EXPORT_FOLDER = "HVExportFolder";
    public static final String HV_EXPORT_NAME = "HVExportName";
    public static final String HV_EXPORT_CONFIG_PATH = "HVConfigPath";
    public static final String HV_EXPORT_VHD_PATH = "HVHardDiskPath";
    /**
     * Unlike the keys above, this string lacks the HV prefix.
     */
    public static final String HV_MAC_ADDRESS = "MACAddress";
}
