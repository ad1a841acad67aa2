package com.sun.vda.service.ldap;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.vda.service.util.Utilities;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Class of different utilities related to the LDAP protocol
 *
 */
public class LdapTools {

    private static final int LDAP_SEARCH_TIME_LIMIT = 0;

    /**
     * Default ldaps port
     */
    public static final int LDAPS_DEFAULT_PORT = 636;


    // Separators for a host name and the port of a directory, for example:
    //  "<hostname>:<port>"
    public static final String HOST_PORT_SEPARATOR = ":";

    // The url separator
    public static final String URL_SEPARATOR = "/";

    // The domain separator
    public static final String DOMAIN_SEPARATOR = ".";



    // The dn component that specifies the domain root.
    // For example: "DC=example,DC=com"
    public static final String DOMAIN_DN_COMPONENT = "DC";

    // The prefix used for every component of a domain in a Distinguished Name.
    // For example, the Distinguished Name for the example.com domain is:
    // "DC=example,DC=com"
    public static final String DOMAIN_DN_PREFIX = DOMAIN_DN_COMPONENT + "=";

    public static final String DOMAIN_DN_SEPARATOR = ",";


    // Prefix used for every component of a computer in a Distinguished Name
    // For example, the Distinguished Name for the "hostname.example.com"
    // computer is "CN=hostname,OU=sales,DC=example,DC=com"
    public static final String COMPUTER_DN_PREFIX = "CN=";


    // Def for all computers in a directory. For example: "CN=Computers"
    public static final String COMPUTERS_DN = "CN=COMPUTERS";

    // The separator of the account and the realm name in the double realm
    // user names, for instance: "<account>@<REALM>"
    public static final String AD_REALM_SEPARATOR = "@";

    // Converts an Active Directory domain to a Distinguished Name
    //   For instance:
    //      sales.example.com -> DC=SALES,DC=EXAMPLE,DC=COM
    public static String getDnFromAdDomain( String adDomain) {

        String res = "";

        // Each dot becomes ",DC=". For example, "sales.example.com" gives
        // "DC=sales,DC=example,DC=com", which is then upper-cased.
        res = DOMAIN_DN_PREFIX + adDomain
            .replace( DOMAIN_SEPARATOR, DOMAIN_DN_SEPARATOR + DOMAIN_DN_PREFIX);

        return res.toUpperCase();
    }

    // Converts a Distinguished Name to an Active Directory domain
    //   For instance:
    //      DC=sales,DC=example,DC=com -> SALES.EXAMPLE.COM
    public static String getDomainFromDn( String dn) {

        try {

            LdapName ldapName = new LdapName( dn);

            List<String> components = new LinkedList<String>();

            // Iterate the ldap name from the leftmost component
            // to append every domain component

            for ( int i = ldapName.size() - 1; i >= 0; i--) {

                Rdn rdn = ldapName.getRdn( i);

                // The type match ignores case. Only components typed "DC" are kept;
                // CN, OU and the like are skipped.
                if ( rdn.getType().equalsIgnoreCase( DOMAIN_DN_COMPONENT)) {
                    components.add( rdn.getValue().toString());
                }

            }

            String domain = Utilities.join( components, DOMAIN_SEPARATOR);

            return domain.toUpperCase();

        } catch ( InvalidNameException e) {
            // An unparsable DN gives null rather than an exception.
            return null;
        }
    }


    // Normalizes an LDAP name. It removes all the spaces between the DNs.
    public static String normalizeDn( String dn) {

        StringBuffer res = new StringBuffer();

        try {
            LdapName ldapName = new LdapName( dn);

            // Iterate the ldap name from the leftmost component
            // to append every component
            for ( int i = ldapName.size() - 1; i >= 0; i--) {

                // A separator goes before every component but the first. Rdn.toString() re-emits
                // each component as type=value, so "CN=a, DC=b" becomes "CN=a,DC=b".
                if ( i != ldapName.size() - 1) {
                    res.append( DOMAIN_DN_SEPARATOR);
                }

                Rdn rdn = ldapName.getRdn( i);
                res.append( rdn.toString());
            }
        } catch ( InvalidNameException e) {
            // Do not throw an exception
        }

        // An unparsable DN yields an empty string, not null.
        return res.toString();
    }

    // Gets the value of the leftmost (most specific) component of the DN.
    public static String getNameFromDn( String dn) {

        String res = "";

        try {
            LdapName ldapName = new LdapName( dn);

            if ( ldapName.size() > 0) {
                res = ldapName.getRdn( ldapName.size() - 1).getValue().toString();
            }
        } catch ( InvalidNameException e) {
            // Do not throw an exception
        }

        // Falls back to the input when parsing fails, when the DN is empty or when the leftmost
        // value is empty. For example, "CN=host,DC=eng,DC=com" gives "host".
        if ( res.length() == 0) {
            // The name could not be parsed.
            res = dn;
        }

        return res;
    }

    /**
     * Removes the base dn from a distinguished name.
     *
     * @param dn the distinguished name. For example, "CN=host,DC=eng,DC=com"
     *
     * @param baseDn the base dn. For example: "DC=eng,DC=com"
     *
     * @return the dn minus the baseDn, or the dn if it does not end with the baseDn
     *
     */
    public static String getDnWithoutBase( String dn, String baseDn) {

        String res = dn;

        try {

            // LdapName.startsWith compares from index 0, the rightmost RDN, so it tests that the
            // DN text ends with the base. getSuffix(n) then keeps the leftmost part:
            // "CN=host,DC=eng,DC=com" minus "DC=eng,DC=com" gives "CN=host". A DN equal to the
            // base gives an empty string.
            LdapName ldapDn = new LdapName( dn);
            LdapName ldapBaseDn = new LdapName( baseDn);

            // Check that the dn ends with the base dn
            if ( ldapDn.startsWith( ldapBaseDn)) {

                // Remove the directory base domain name from the dn name
                res = ldapDn.getSuffix( ldapBaseDn.size()).toString();
            }

        } catch ( InvalidNameException e) {
            // On a parse error the DN is returned unchanged and the error is logged at FINER only.
            Logger.getLogger( LdapTools.class.getName()).throwing(
                "LdapTools", "getDnWithoutBase", e);
        }
        
        return res;
    }


    /**
     * Simplify the DirectoryServiceException thrown by a ldap binding operation
     * so the information that it contains is only the response code.
     * 
     * 
     * @param e the exception
     * @param controls the controls of the new response
     *
     * @return the simplified exception
     *
     */
    public static DirectoryServiceException simplifyDirectoryServiceException(
        DirectoryServiceException e, DirectoryControls controls) {

        // Only the response code of the original survives. The rest of its response is dropped,
        // the given controls are attached instead, and the message is kept.
        try {
            // Create a custom void ldap response that inherits the controls
            // that the binding operation had

            int code = e.getDirectoryResponse().getCode();

            DirectoryResponse directoryResponse = 
                new DirectoryResponse( code, controls);

            return new DirectoryServiceException(
                e.getMessage(), directoryResponse);
        } catch (DirectoryServiceException dse) {

            // This is executed when one of the operations throws
            // a checked error. Do not propagate it.

            Logger.getLogger( LdapTools.class.getName()).throwing(
                "LdapTools", "simplifyDirectoryServiceException", dse);

            // If rebuilding fails, the original exception is returned unchanged, so the caller
            // always gets an exception to throw.
            return e;
        }
    }
}
