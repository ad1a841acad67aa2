package com.oracle.sgd.vsbim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides parameters to the Oracle VDI VSB.
 * Parameters may be specified as part of a properties file called
 * "oracle-vdi-vsb.properties" in the classpath of the application.
 * When this is found, values within are used in order to modify the behaviour
 * of the application.
 *
 * The following table illustrates how properties found in the properties file
 * override the default values of the program:
 * <table cellpadding="2" cellspacing="0" border="1">
 *    <tr><th>Variable</th><th>Property Name</th><th>Default Value</th></tr>
 *    <tr><td>trustStore</td><td>truststore</td><td>Not set</td></tr>
 *    <tr><td>trustStorePassword</td><td>storepass</td><td>Not set</td></tr>
 *    <tr><td>timeHostUnavailable</td><td>timehostunavailable</td><td>
 *              60 (seconds)</td></tr>
 *    <tr><td>loadBalancingPolicy</td><td>loadbalancingpolicy</td><td>
 *              ROUND_ROBIN</td></tr>
 *    <tr><td>connectionTimeout</td><td>connectiontimeout</td><td>
 *              30 (seconds)</td></tr>
 *    <tr><td>readTimeout</td><td>readtimeout</td><td>
 *              90 (seconds)</td></tr>
 *    <tr><td>preferredHosts</td><td>preferredhosts</td><td>
 *              Not set</td></tr>
 *    <tr><td>failoverHosts</td><td>failoverhosts</td><td>
 *              Not set</td></tr>
 *    <tr><td>useDomain</td><td>usedomain</td><td>
 *              Not set</td></tr>
 * </table>
 */
public final class OracleVDIVirtualServerBrokerProperties
{
    /**
     * Created on the first getInstance call and shared afterwards. The bundle is read only in the
     * constructor, so later edits to the file are not seen by this instance.
     */
    private static OracleVDIVirtualServerBrokerProperties instance = null;
    /**
     * Null when no bundle was found. Every getter checks this first and returns its default, an
     * empty list or null.
     */
    private ResourceBundle properties;

    private static final Logger logger =
            Logger.getLogger(OracleVDIVirtualServerBrokerProperties.class.
                    getName());
    private static final String PROPERTIES_FILENAME =
            "com/oracle/sgd/vsbim/oracle-vdi-vsb";

    private static final String TRUSTSTORE = "truststore";
    private static final String TRUSTSTORE_PASSWORD = "storepass";
    private static final String TIME_HOST_UNAVAILABLE = "timehostunavailable";
    private static final String LOAD_BALANCING_POLICY = "loadbalancingpolicy";
    private static final String PREFERRED_HOSTS = "preferredhosts";
    private static final String FAILOVER_HOSTS = "failoverhosts";
    private static final String CONNECTION_TIMEOUT = "connectiontimeout";
    private static final String USE_DOMAIN = "usedomain";
    /**
     * Keys as they must appear in the properties file. getString throws MissingResourceException
     * for an absent key, and each getter treats that as "not set".
     */
    private static final String READ_TIMEOUT = "readtimeout";

    /*
     * Default values for property fields.
     * Seconds are converted to milliseconds by getXXX() methods.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 30 * 1000;
    /**
     * Defaults and minima are held in milliseconds, while the file gives seconds. For this value
     * and for the connection timeout the default equals the minimum, so a value that is too small
     * gives the same result as an absent one.
     */
    private static final long DEFAULT_TIME_HOST_UNAVAILABLE = 60 * 1000L;
    private static final int DEFAULT_READ_TIMEOUT = 90 * 1000;

    /*
     * Minimum values for properties fields.
     * Values lower than these minima will be ignored and the minima used
     * instead.  Seconds are converted to milliseconds by getXXX() methods.
     */
    private static final int MINIMUM_CONNECTION_TIMEOUT = 30 * 1000;
    private static final int MINIMUM_TIME_HOST_UNAVAILABLE = 60 * 1000;
    /**
     * The read timeout minimum (30000) is lower than its default (90000), so a value of 10 seconds
     * gives 30000, not 90000.
     */
    private static final int MINIMUM_READ_TIMEOUT = 30 * 1000;
    
    private static final LoadBalancingPolicyEnum DEFAULT_LOADBALANCING_POLICY =
            LoadBalancingPolicyEnum.ROUND_ROBIN;

    /**
     * Private, so instances come only through getInstance. A missing bundle is not an error: it is
     * logged, and defaults are used.
     */
    private OracleVDIVirtualServerBrokerProperties()
    {
        try
        {
            this.properties = ResourceBundle.getBundle(
                    OracleVDIVirtualServerBrokerProperties.PROPERTIES_FILENAME);
        } catch (final MissingResourceException e)
        {
            this.properties = null;
            logger.log(Level.WARNING,
                    "Could not find a properties file for the Virtual Server " +
                    "Broker.  Default values will be used.");
        }
    }

    /**
     * Yields an OracleVDIVirtualServerBrokerProperties object.
     * If one does not previously exist, then it will be created.
     * @return An OracleVDIVirtualServerBrokerProperties object.
     */
    public static synchronized OracleVDIVirtualServerBrokerProperties getInstance()
    {
        // Synchronized so that two first callers cannot each build their own instance.
        if (instance == null)
        {
            instance = new OracleVDIVirtualServerBrokerProperties();
        }
        return instance;
    }

    /**
     * Yields the truststore file defined in the properties file.
     * @return   A truststore to be used for certificate verification,
     *         or <code>null</code> if not present.
     */
    public File getTrustStore()
    {
        if (this.properties == null)
        {
            return null;
        }

        try
        {
            final File truststore =
                    new File(this.properties.getString(
                            OracleVDIVirtualServerBrokerProperties.TRUSTSTORE));
            // The path must exist, be a regular file and be readable. Otherwise the result is null
            // and no custom trust store applies.
            if (truststore.exists() && truststore.isFile() &&
                    truststore.canRead())
            {
                logger.log(Level.FINER, "Loaded truststore file {0}",
                        truststore);
                return truststore;
            } else
            {
                logger.log(Level.WARNING, "Couldnt load the truststore from " +
                        "{0}", this.properties.getString(
                                OracleVDIVirtualServerBrokerProperties.TRUSTSTORE));
                return null;
            }
        } catch (final MissingResourceException e)
        {
            logger.log(Level.FINE, "The truststore filename was not " +
                    "present in the properties file.  Not using a custom truststore.");
            return null;
        }
    }

    /**
     * Yields the truststore password present in the properties file.
     * If the property names a readable file, the first line of that file
     * is used as the password.
     * @return   The truststore password to be used for certificate
     *         verification, or <code>null</code> if not present.
     */
    public String getTrustStorePassword()
    {
        if (this.properties == null)
        {
            return null;
        }

        try
        {
            final String trustStorePasswordProperty =
                    this.properties.getString(
                            OracleVDIVirtualServerBrokerProperties.TRUSTSTORE_PASSWORD);
            final File trustStorePasswordFile =
                    new File(trustStorePasswordProperty);

            // If the property value is not a readable path, it is taken as the password itself.
            // Otherwise only the first line of that file is used.
            if (!trustStorePasswordFile.canRead())
            {
                return trustStorePasswordProperty;
            } else
            {
                logger.log(Level.FINER, "Reading truststore password "
                        + "from file {0}", trustStorePasswordFile);
            }

            String trustStorePassword = null;
            BufferedReader br = null;
            try
            {
                br = new BufferedReader(new FileReader(trustStorePasswordFile));
                // readLine gives null for an empty file, and an IOException also leaves null. A
                // failed read never falls back to the property text.
                trustStorePassword = br.readLine();
                br.close();
            } catch (final IOException e)
            {
                logger.log(Level.SEVERE,
                        "There was a problem reading the truststore password file.", e);
            } finally
            {
                try
                {
                    if (br != null)
                    {
                        br.close();
                    }
                } catch (final IOException e)
                {
                    logger.log(Level.WARNING,
                            "Couldn't close the truststore " + "password file cleanly.", e);
                }
            }
            return trustStorePassword;

        } catch (final MissingResourceException e)
        {
            // An absent key gives null, the same as a missing bundle.
            return null;
        }
    }

    /**
     * Returns the value for timeHostUnavailable.
     * This value will be in milliseconds.
     *
     * NB: The value cannot be below the constant
     *     MINIMUM_TIME_HOST_UNAVAILABLE otherwise that will be
     *     returned.
     * @return A long indicating the number of milliseconds a host is
     *         considered unavailable.
     */
    public long getTimeHostUnavailable()
    {
        if (this.properties == null)
        {
            logger.log(Level.FINER, "Got default TimeHostUnavailable of {0} milliseconds.", DEFAULT_TIME_HOST_UNAVAILABLE);
            return DEFAULT_TIME_HOST_UNAVAILABLE;
        }
        try
        {
            // The file value is whole seconds. 45 becomes 45000, which is below the 60000 minimum,
            // so 60000 is returned; 120 gives 120000. The product is computed as an int before
            // widening to long, so values above 2147483 seconds overflow.
            final long milliSeconds =
                    Integer.valueOf(this.properties.getString(
                            OracleVDIVirtualServerBrokerProperties.TIME_HOST_UNAVAILABLE))
                            * 1000;
            if (milliSeconds >= MINIMUM_TIME_HOST_UNAVAILABLE)
            {
                logger.log(Level.FINER, "Got TimeHostUnavailable of {0} milliseconds from properties file.", milliSeconds);
                return milliSeconds;
            } else
            {
                logger.log(Level.WARNING,
                        "TimeHostUnavailable value specified in the properties "
                        + "file was below the minumum timeout permitted ({0}).  Using "
                        + "minimum value.", MINIMUM_TIME_HOST_UNAVAILABLE);
                return MINIMUM_TIME_HOST_UNAVAILABLE;
            }
        } catch (final NumberFormatException e)
        {
            // Text that is not a plain integer, such as "60.5", an empty value or a value with
            // trailing spaces, gives the default.
            logger.log(Level.WARNING,
                    "TimeHostUnavailable in the properties file "
                    + "was invalid.  Using default value.");
            return DEFAULT_TIME_HOST_UNAVAILABLE;
        } catch (final MissingResourceException e)
        {
            logger.log(Level.FINE,
                    "TimeHostUnavailable was not present in "
                    + "the properties file.  Using default value.");
            return DEFAULT_TIME_HOST_UNAVAILABLE;
        }
    }

    /**
     * Returns the loadbalancing policy to be used.
     *
     * If there is an error in reading the file, or it is not
     * present, then the default value is used.  If it is present, but invalid
     * then the default value is also used.
     *
     * @return The loadbalancing policy to use.
     */
    public LoadBalancingPolicyEnum getLoadBalancingPolicy()
    {
        if (this.properties == null)
        {
            return DEFAULT_LOADBALANCING_POLICY;
        }
        try
        {
            // valueOf is case-sensitive and needs the exact constant name, so "round_robin" throws
            // IllegalArgumentException and the default is used.
            final LoadBalancingPolicyEnum lbpe =
                    LoadBalancingPolicyEnum.valueOf(
                            this.properties.getString(
                                    OracleVDIVirtualServerBrokerProperties.LOAD_BALANCING_POLICY));
            logger.log(Level.FINER, "Got loadbalancing policy of {0} from properties file.", lbpe);
            return lbpe;
        } catch (final IllegalArgumentException e)
        {
            logger.log(Level.WARNING,
                    "The load balancing policy present in the "
                    + "properties file was invalid.  Using default value"); return DEFAULT_LOADBALANCING_POLICY;
        } catch (final MissingResourceException e)
        {
            // An absent key falls back to the default without logging.
            return DEFAULT_LOADBALANCING_POLICY;
        }

    }

    /**
     * Returns the connection timeout period to be used.
     * This value will be in milliseconds.
     *
     * NB: The value cannot be below the constant
     *     MINIMUM_CONNECTION_TIMEOUT otherwise that will be
     *     returned.
     *
     * If there is an error in reading the file, or it is not
     * present, then the default value is used.  If it is present, but invalid
     * then the default value is also used.
     *
     * @return The number of milliseconds to wait for servers
     *         to respond before failure.
     */
    public int getConnectionTimeout()
    {
        if (this.properties == null)
        {
            logger.log(Level.FINER, "Got default connection timeout of {0} milliseconds.", DEFAULT_CONNECTION_TIMEOUT);
            return DEFAULT_CONNECTION_TIMEOUT;
        }
        try
        {
            // Seconds times 1000. 20 gives 20000, which is below the 30000 minimum, so 30000 is
            // returned; 45 gives 45000. Values above 2147483 seconds overflow the int.
            final int milliSeconds =
                    Integer.valueOf(this.properties.getString(
                            OracleVDIVirtualServerBrokerProperties.CONNECTION_TIMEOUT))
                            * 1000;
            if (milliSeconds >= MINIMUM_CONNECTION_TIMEOUT)
            {
                logger.log(Level.FINER, "Got connection timeout of {0} milliseconds from properties file.", milliSeconds);
                return milliSeconds;
            } else
            {
                logger.log(Level.WARNING,
                        "The connection timeout value specified in the properties "
                        + "file was below the minumum timeout permitted ({0}).  Using "
                        + "minimum value.", MINIMUM_CONNECTION_TIMEOUT);
                return MINIMUM_CONNECTION_TIMEOUT;
            }
        } catch (final NumberFormatException e)
        {
            logger.log(Level.WARNING,
                    "The default connection timeout present in the "
                    + "properties file was invalid.  Using default value.");
            return DEFAULT_CONNECTION_TIMEOUT;
        } catch (final MissingResourceException e)
        {
            logger.log(Level.FINE,
                    "The default connection timeout was not "
                    + "specified in the properties file.  Using default value.");
            return DEFAULT_CONNECTION_TIMEOUT;
        }
    }

    /**
     * Returns the read timeout period to be used.
     * This value will be in milliseconds.
     *
     * NB: The value cannot be below the constant
     *     MINIMUM_READ_TIMEOUT otherwise that will be
     *     returned.
     *
     * If there is an error in reading the file, or it is not
     * present, then the default value is used.  If it is present, but invalid
     * then the default value is also used.
     *
     * @return The number of milliseconds to wait for servers
     *         to respond before failure.
     */
    public int getReadTimeout()
    {
        if (this.properties == null)
        {
            logger.log(Level.FINER, "Got default read timeout of {0} milliseconds.", DEFAULT_READ_TIMEOUT);
            return DEFAULT_READ_TIMEOUT;
        }
        try
        {
            // Same conversion as the connection timeout: 60 gives 60000, and 10 gives 10000, which
            // is raised to the 30000 minimum.
            final int milliSeconds =
                    Integer.valueOf(this.properties.getString(
                            OracleVDIVirtualServerBrokerProperties.READ_TIMEOUT))
                            * 1000;
            if (milliSeconds >= MINIMUM_READ_TIMEOUT)
            {
                logger.log(Level.FINER, "Got read timeout of {0} milliseconds from properties file.", milliSeconds);
                return milliSeconds;
            } else
            {
                logger.log(Level.WARNING,
                        "The read timeout value specified in the properties "
                        + "file was below the minumum timeout permitted ({0}).  Using "
                        + "minimum value.", MINIMUM_READ_TIMEOUT);
                return MINIMUM_READ_TIMEOUT;
            }
        } catch (final NumberFormatException e)
        {
            logger.log(Level.WARNING,
                    "The default read timeout present in the "
                    + "properties file was invalid.  Using default value.");
            return DEFAULT_READ_TIMEOUT;
        } catch (final MissingResourceException e)
        {
            logger.log(Level.FINE,
                    "The default read timeout was not "
                    + "specified in the properties file.  Using default value.");
            return DEFAULT_READ_TIMEOUT;
        }
    }

    /**
     * Returns the preferred hosts that should be use.
     * @return   preferredHosts A List of the preferred server names.
     */
    public List<String> getPreferredHosts()
    {
        // A new empty list is returned whenever the file or key is missing, never null, so callers
        // can modify the result.
        if (this.properties == null)
        {
            return new ArrayList<String>();
        }

        try
        {
            // Entries are trimmed and lower-cased, and blank ones are dropped, so " HostA,,hostb "
            // yields [hosta, hostb]. An empty value yields an empty list.
            final List<String> preferredHosts =
                    this.parseHostsString(this.properties.getString(
                            OracleVDIVirtualServerBrokerProperties.PREFERRED_HOSTS));
            logger.log(Level.FINER, "Retrieved preferred hosts from the properties file: {0}", preferredHosts);
            return preferredHosts;
        } catch (final MissingResourceException e)
        {
            logger.log(Level.FINE, "The preferred hosts list was not " +
                    "specified in the properties file.");
            return new ArrayList<String>();
        }
    }

    /**
     * Returns the failover hosts that should be use.
     * @return   failoverHosts A List of the failover server names.
     */
    public List<String> getFailoverHosts()
    {
        if (this.properties == null)
        {
            return new ArrayList<String>();
        }

        try
        {
            // Parsed by the same rules as the preferred hosts.
            final List<String> failoverHosts =
                    this.parseHostsString(this.properties.getString(
                            OracleVDIVirtualServerBrokerProperties.FAILOVER_HOSTS));
            logger.log(Level.FINER, "Retrieved failover hosts from the properties file: {0}", failoverHosts);
            return failoverHosts;
        } catch (final MissingResourceException e)
        {
            logger.log(Level.FINE, "The failover hosts list was not " +
                    "specified in the properties file.");
            return new ArrayList<String>();
        }
    }

    /**
     * Returns whether the domain should be used.
     * @return A Boolean indicating whether the domain should be
     *         used, or <code>null</code> if not present.
     */
    public Boolean getUseDomain()
    {
        // Three outcomes: null when the file or key is absent, true only for "true" in any letter
        // case, and false for any other text, including "yes" or "1".
        if (this.properties == null)
        {
            return null;
        }
        try
        {
            final Boolean useDomain =
                    Boolean.valueOf(this.properties.getString(
                            OracleVDIVirtualServerBrokerProperties.USE_DOMAIN));
            logger.log(Level.FINER, "Got use domain value of {0} from properties file.", useDomain);
            return useDomain;
        } catch (final MissingResourceException e)
        {
            return null;
        }

    }

    private List<String> parseHostsString(final String input)
    {
        return UtilityFunctions.parseCommaSeperatedStringOfHosts(input);
    }

}
