/*
 * Serves test configuration values by key, loading them once on first lookup. The bundled
 * TestConfig.properties on the classpath supplies defaults. A readable /etc/testconfig.properties
 * overrides them key by key. The constants name the keys for database, virtualization server,
 * directory and token settings. Lookups return a string, an int or a char array, and throw when
 * the key is absent.
 */
package com.sun.vda.service.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * 
 * The TestConfig class is used by all unit tests to query the configuration items.
 * The values of the configuration items are looked up in the following order,
 * <ol>
 * <li> /etc/testconfig.properties
 * <li> TestConfig.properties 
 * </ol>
 */
public class TestConfig {

    /**
     * These hold key names only; the values come from the property files.
     */
    public static final String VDA_SCHEMA_LOCATION = "VDA_SCHEMA_LOCATION";
    public static final String MYSQL_SERVER = "MYSQL_SERVER";
    public static final String MYSQL_SERVER_PORT = "MYSQL_SERVER_PORT";
    public static final String MYSQL_USER = "MYSQL_USER";
    public static final String MYSQL_PASSWORD = "MYSQL_PASSWORD";
    public static final String VDA_DB_NAME = "VDA_DB_NAME";
    
    public static final String VC_SERVER = "VC_SERVER";
    public static final String VC_PORT = "VC_PORT";
    public static final String VC_USER = "VC_USER";
    public static final String VC_PASSWORD = "VC_PASSWORD";
    
    public static final String AD_HOST = "AD_HOST";
    public static final String AD_PORT = "AD_PORT";
    public static final String AD_INFO = "AD_INFO";
    public static final String AD_USER = "AD_USER";   
    public static final String AD_PASSWORD = "AD_PASSWORD";
    public static final String AD_USER_NAME = "AD_USER_NAME";
    public static final String AD_USER_ID = "AD_USER_ID";
    public static final String AD_USER_LONG_ID = "AD_USER_LONG_ID";
    public static final String AD_USER_DN = "AD_USER_DN";
    public static final String AD_GROUP_NAME = "AD_GROUP_NAME";
    public static final String AD_GROUP_DN = "AD_GROUP_DN";
    public static final String AD_DOMAIN_USERS_DN = "AD_DOMAIN_USERS_DN";
    public static final String AD_GROUP_USER_DN = "AD_GROUP_USER_DN";
    public static final String AD_GROUP_USER_ID = "AD_GROUP_USER_ID";
    public static final String AD_FILTER_USER_DN_IN = "AD_FILTER_USER_DN_IN";
    public static final String AD_FILTER_USER_DN_OUT = "AD_FILTER_USER_DN_OUT";
    public static final String AD_FILTER_NAME = "AD_FILTER_NAME";
    public static final String AD_FILTER_STRING = "AD_FILTER_STRING";
    public static final String AD_URLFILTER_USER_DN_IN = "AD_URLFILTER_USER_DN_IN";
    public static final String AD_URLFILTER_USER_DN_OUT = "AD_URLFILTER_USER_DN_OUT";
    public static final String AD_URLFILTER_NAME = "AD_URLFILTER_NAME";
    public static final String AD_URLFILTER_STRING = "AD_URLFILTER_STRING";
    
    public static final String TOKEN_SMARTCARD_ID = "TOKEN_SMARTCARD_ID";
    public static final String TOKEN_PSEUDO_ID = "TOKEN_PSEUDO_ID";
    
    private static final String CUSTOM_PROPS_LOCATION = "/etc/testconfig.properties";
    /**
     * Null until the first lookup, which triggers readConfigItems.
     */
    private static Properties mTestConfigProps;
        
    public static void readConfigItems() {
        try {
            // Load property values from properties file in the class package
            Properties inTestConfigProps = new Properties();
            inTestConfigProps.load(TestConfig.class.
                    getResourceAsStream("/com/sun/vda/service/util/TestConfig.properties"));            
            
            // The bundled values become defaults rather than a copy. getProperty falls back to
            // them for keys the custom file lacks, while keys it defines take precedence.
            mTestConfigProps = new Properties(inTestConfigProps);
            
            //  Check if custom properties file for configuration items exists.
            File customPropsFile = new File(CUSTOM_PROPS_LOCATION);
            
            // canRead is false when the file is absent or unreadable, and the tests then run on
            // bundled values alone.
            if (customPropsFile.canRead()) {
                mTestConfigProps.load(new FileInputStream(customPropsFile));
            }            
        
        } catch (IOException e) {
            // The checked exception becomes an unchecked one so callers need no throws clause;
            // only the cause's message text is carried over.
            throw new RuntimeException("Can not initialize test config: " + e.getMessage());
        }
        
    }
    
    public static String getConfigItem(String key) {
        // Loads only once; calling readConfigItems directly again rebuilds the set from both
        // files.
        if (mTestConfigProps == null) {
            readConfigItems();
        }
        
        // Example: a custom file defining only VC_PORT gives that value for VC_PORT, and bundled
        // values for every other key.
        String configItem = (String) mTestConfigProps.getProperty(key);
        if (configItem == null) {
            // A missing key fails with its name and this class, instead of handing null to the
            // test.
            throw new MissingResourceException("Can not find value for key: " + key, 
                TestConfig.class.getName(), key);
        }
        
        return configItem;            
    }
    
    public static int getIntegerItem(String key) {
        // Parses the string, so a non-numeric value throws NumberFormatException; the Integer is
        // then unboxed to int.
        return new Integer(TestConfig.getConfigItem(key));
    }
    
    public static char[] getCharArray(String key) {
        String s = TestConfig.getConfigItem(key);
        // toCharArray returns a new array on each call, so a caller may clear it without changing
        // the stored value.
        return s.toCharArray();
    }
}
