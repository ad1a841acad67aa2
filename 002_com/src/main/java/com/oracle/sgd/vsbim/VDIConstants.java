package com.oracle.sgd.vsbim;

/**
  * Provides constants names specific to the VDI VSBI.
  */
 public class  VDIConstants
{
    
    /*
     * These are the names of properties needed to be presented to Runtimes in
     * order for them to function correctly.
     */
    public static final String DESKTOP_CONNECTION_INFO = "desktop";
    /**
     * Property names and short type values passed on to Runtimes.
     */
    public static final String DESKTOP_TYPE = "desktopType";
    public static final String KIOSK_DESKTOP_TYPE = "kiosk";
    public static final String VIRTUALBOX_DESKTOP_TYPE = "vb";
    public static final String HYPERV_DESKTOP_TYPE = "hv";
    public static final String VCENTER_DESKTOP_TYPE = "vc";
    public static final String TERMINALSERVICES_DESKTOP_TYPE = "ts";
    public static final String GENERIC_DESKTOP_TYPE = "pc";

    /*
     * The prefix for properties that are specific to a particular VDI
     * implementation.
     */
    public static final String OPTIONAL_PROPERTIES_PREFIX = "vda.";
    /**
     * These names begin with OPTIONAL_PROPERTIES_PREFIX ("vda."). Keep that prefix when adding
     * further implementation-specific names.
     */
    public static final String ONE_TIME_USERNAME = "vda.subject";
    public static final String ONE_TIME_PASSWORD = "vda.credential";

    public static final String GUEST_POOL = "vda.guest.pool";
}
