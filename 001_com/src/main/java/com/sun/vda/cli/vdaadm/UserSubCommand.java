/*
 * Implements the user, token, group and directory subcommands of the admin command line, each as a
 * do method that takes input, output and error writers plus an MBeanProxyFactory and returns an
 * exit value. Each method reads its operand and options from the SubCommand base, resolves what
 * was typed into directory DNs, pool ids, desktop ids or token entries through the proxy, then
 * performs assign, unassign, register or property calls and writes localized text from mMsgs.
 * Tables and property lists go through a parseable or a readable formatter chosen by
 * parseableOption(). Exit value 0 marks success, 2 mostly marks bad input or an object that was
 * not found, and 1 marks a caught service failure. The private helpers getUserFromInput,
 * getTokenProps, getSearchGroups and getHosts perform the lookups these commands share.
 */
package com.sun.vda.cli.vdaadm;

import au.com.bytecode.opencsv.CSVReader;

import com.sun.vda.cli.framework.Option;
import com.sun.vda.cli.framework.SubCommand;
import com.sun.vda.cli.framework.output.Message;
import com.sun.vda.cli.framework.output.OutputPropList;
import com.sun.vda.cli.framework.output.OutputTable;
import com.sun.vda.cli.framework.output.ParseableOutputFormatter;
import com.sun.vda.cli.framework.output.ReadableOutputFormatter;
import com.sun.vda.service.api.MBeanProxyFactory;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.util.CertImport;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

/**
 * Apart from mMsgs the class keeps no fields, so every do method works only from the operand and
 * options it reads at call time and from what the proxy returns; calls to it can come in any
 * order.
 */
public class UserSubCommand extends SubCommand {

    /**
     * doUserSearch asks the directory for MAX_USER_RESULT + 1 entries, prints at most
     * MAX_USER_RESULT rows and writes the limit notice once the printed count reaches this number;
     * for example, 101 returned entries give 100 rows plus the notice.
     */
    private static final int MAX_USER_RESULT = 100;
    /**
     * Used as the result limit for getRegisteredTokens in both doTokenSearch and getTokenProps, so
     * getTokenProps can only find an exact name among the first MAX_TOKEN_RESULT entries the
     * search returns.
     */
    private static final int MAX_TOKEN_RESULT = 100;

    /**
     * Compared against CSV fields, stored user DNs and table cells to mean "no value"; getValue
     * turns it into "-" for display, while doUserShow and doTokenShow print it as a blank cell.
     */
    private static final String EMPTY_STRING = "";

    /**
     * Desktop ids given to the assign and unassign commands for users and tokens.
     */
    private static final String DESKTOP_OPT = "d";
    /**
     * Shares its letter with TOKEN_FILE_OPT; doDirectoryRemove reads it as the force flag and
     * doTokenCreate reads the same letter as the CSV file name.
     */
    private static final String FORCE_OPT = "f";
    /**
     * Option whose values carry the named sub-properties (user, comment, token-id, name,
     * search-filter and the directory settings) read through getProperty.
     */
    private static final String PROPERTY_OPT = "p";
    
    /**
     * Same letter as PROPERTY_OPT; the assign and unassign methods read it as a list of pool
     * names, the property methods as a property set, so which meaning applies depends on the
     * subcommand being run.
     */
    private static final String POOL_OPT = "p";
    
    private static final String TOKEN_READER_OPT = "r";
    /**
     * Names the CSV file that doTokenCreate reads row by row.
     */
    private static final String TOKEN_FILE_OPT = "f";
    /**
     * Its presence lets doTokenCreate update tokens that already exist instead of listing them as
     * existing.
     */
    private static final String TOKEN_OVERWRITE_OPT = "w";
    /**
     * Sub-property names under PROPERTY_OPT for token commands: the user to bind, the description
     * text, and the token name itself.
     */
    private static final String USER_PROP = "user";
    private static final String COMMENT_PROP = "comment";
    private static final String TOKENID_PROP = "token-id";
    
    /**
     * Sub-property names under PROPERTY_OPT for the directory commands; hosts and basedn apply to
     * the LDAP kinds, addomain to the others, username and password only where needsCredentials is
     * true.
     */
    private static final String USERNAME_PROP = "username";
    private static final String PASSWORD_PROP = "password";
    private static final String AUTHTYPE_PROP = "auth-type";
    private static final String HOSTS_PROP = "hosts";
    private static final String BASEDN_PROP = "basedn";
    private static final String ADDOMAIN_PROP = "addomain";
    
    /**
     * Used as the user search text when wildcard search is off and nothing was typed, and as the
     * group filter when doGroupCreate gets no search-filter.
     */
    private static final String DEFAULT_FILTER = "(objectClass=none)";
    private static final String NAME_PROP = "name";
    private static final String SEARCHFILTER_PROP = "search-filter";

    /**
     * Column positions inside one doTokenCreate CSV row, read as token id, comment, user id; rows
     * with fewer than three fields are reported by their first field instead of being processed.
     */
    private static final int TOKENID_COLUMN = 0;
    private static final int COMMENT_COLUMN = 1;
    private static final int USER_COLUMN = 2;

    /**
     * Ports getHosts fills in when a host entry has no ":port" part: 636 when the directory uses
     * SSL (isSecure), otherwise 389.
     */
    private static final int DEFAULT_LDAP_PORT = 389;
    private static final int DEFAULT_LDAPS_PORT = 636;

    /**
     * Splits "host:port" in getHosts and joins host and port back into one string when hosts are
     * listed.
     */
    private static final String HOST_PORT_SEPARATOR = ":";

    /**
     * Maps each directory authentication mode between the value the service stores (the core
     * value, e.g. "Simple") and the localized label the admin sees and types, which is looked up
     * by key in Message. The predicates below group the modes for the add and set-props checks.
     */
    private enum AuthenticationType {     //authentication types
        ANONYMOUS ("Anonymous", "directory_authtype_anonymous"), 
        SIMPLE ("Simple", "directory_authtype_simple"),  
        SECURE ("Secure", "directory_authtype_secure"), 
        KERBEROS ("Kerberos", "directory_authtype_kerberos"), 
        PUBLICKEY ("PublicKey", "directory_authtype_publickey");
        
        private String mCoreValue;
        private String mOutputLabel;
        
        private AuthenticationType(String value, String label) {
            mCoreValue = value;
            mOutputLabel = label;
        }
        
        public String getCoreValue() {
            return mCoreValue;
        }
        
        /**
         * Reverse lookup by stored value, used on what getInfo returns for UserDirAuthType;
         * returns null for a value matching no constant, and value must not be null since equals
         * is called on it.
         */
        public static AuthenticationType valueOfCore(String value) {
            for (AuthenticationType type: AuthenticationType.values()) {
                if (value.equals(type.getCoreValue())) {
                    return type;
                }
            }

            return null;

        }

        /**
         * Returns the localized label, so the text depends on the message bundle in use, not on
         * the constant's name.
         */
        public String getOutputValue(Message msgs) {
            return msgs.get(mOutputLabel);
        }
        
        /**
         * Matches what the admin typed against each localized label with exact, case-sensitive
         * equals; null means the text named no mode, which doDirectoryAdd and doDirectorySetProps
         * report with exit value 2.
         */
        public static AuthenticationType valueOfOutput(String value, Message msgs) {
            for (AuthenticationType type: AuthenticationType.values()) {
                if (value.equals(type.getOutputValue(msgs))) {
                    return type;
                }
            }

            return null;
            
        }
        
        /**
         * Goes through valueOfCore, so it expects a stored value that names one of the constants.
         */
        public static String getOutputValueOfCore(String value, Message msgs) {
            return valueOfCore(value).getOutputValue(msgs);
        }
        
        /**
         * Builds the labels in declaration order and returns the list's toString form, for example
         * "[label1, label2, ...]" with five entries, suitable for a help or error message.
         */
        public static String getOutputValues(Message msgs) {
            ArrayList<String> values = new ArrayList<String>();
            
            for (AuthenticationType type: AuthenticationType.values()) {
                values.add(type.getOutputValue(msgs));
            }
            
            return values.toString();
        }

        /**
         * True only when both modes lie in the same family: {ANONYMOUS, SIMPLE, SECURE} or
         * {KERBEROS, PUBLICKEY}. SIMPLE to SECURE gives true, SIMPLE to KERBEROS gives false, and
         * a mode to itself gives true; doDirectorySetProps refuses cross-family changes.
         */
        public boolean isNewTypeValid(AuthenticationType newType) {
            
            return (((this.equals(ANONYMOUS) || 
                            this.equals(SIMPLE) || 
                            this.equals(SECURE)) && 
                        (newType.equals(ANONYMOUS) || 
                            newType.equals(SIMPLE) ||
                            newType.equals(SECURE))) ||
                        ((this.equals(KERBEROS) || 
                            this.equals(PUBLICKEY)) &&
                            (newType.equals(KERBEROS) || 
                                newType.equals(PUBLICKEY))));              
        }
        
        /**
         * Only PUBLICKEY takes its hosts from getSSLHosts on the domain instead of a hosts
         * property.
         */
        public boolean isPublicKey() {
            return this.equals(PUBLICKEY);
        }
        
        /**
         * SECURE and PUBLICKEY use SSL: getHosts fetches a certificate per host for them and the
         * add and set-props commands print each certificate.
         */
        public boolean isSecure() {
            return (this.equals(SECURE) || this.equals(PUBLICKEY));
        }
        
        /**
         * The three LDAP modes take hosts and a base DN; KERBEROS and PUBLICKEY take an AD domain
         * instead, stored in the same UserDirInfo attribute.
         */
        public boolean isLdap() {
            return (this.equals(SECURE) || 
                    this.equals(SIMPLE) ||
                    this.equals(ANONYMOUS));
        }
        
        /**
         * SIMPLE, SECURE and KERBEROS require a username and a non-empty password; ANONYMOUS and
         * PUBLICKEY reject both.
         */
        public boolean needsCredentials() {
            return (this.equals(SECURE) || 
                    this.equals(SIMPLE) ||
                    this.equals(KERBEROS));
        }
        
    }
    
    /**
     * Looks up every user-facing string by key, with optional arguments filled in, from the CLI
     * message bundle.
     */
    private Message mMsgs;

    public UserSubCommand() {
        // The bundle name is fixed here and is the only state the constructor sets up.
        mMsgs = new Message("com.sun.vda.cli.CLIMessages");
    }

    /**
     * Returns the string at key, or "-" when the key is missing or maps to an empty string, so
     * table cells in doTokenSearch never show blank for a token with no user; the return type is
     * Object and callers cast it back to String.
     */
    private Object getValue(Hashtable table, String key) {
        String value = (String) table.get(key);
        return ((value != null) && (!value.equals(EMPTY_STRING))) ? value : "-";
    }
    
    /**
     * Turns what the admin typed into the text passed to getUsersAndGroups, following the global
     * SearchLdapWithWildCard setting. With wildcards on, "smith " becomes "*smith*", "sm*" passes
     * unchanged after trimming, and empty or null becomes "*". With wildcards off, empty or null
     * becomes DEFAULT_FILTER and any other text passes untouched and untrimmed.
     */
    private String getSearchCriteria(String searchText, MBeanProxyFactory proxy) {
        
        String searchCriteria = searchText;
        
        try {
            String attr = "SearchLdapWithWildCard";
            String enabled = "enabled";
            
            Hashtable attrPairs = new Hashtable();
            attrPairs.put(attr, enabled);
            
            // The map passed in names the property to read; the value read back is compared with
            // "enabled" to decide the mode.
            String wildCardSearch = (String)
                proxy.getGlobalProperty().getProperties(attrPairs).get(attr);
            
            if (wildCardSearch.equals(enabled)) {
                if ((searchCriteria != null) && 
                    (searchCriteria.length() != 0)) {
                
                    // Trimming happens only in wildcard mode, before the wrap, so the stars sit
                    // right against the text.
                    searchCriteria = searchCriteria.trim();
                
                    //if hand entered a * just pass it on
                    if (!searchCriteria.contains("*")) {
                        // Text that already holds a star is taken as the admin's own pattern and
                        // left as typed.
                        searchCriteria = "*" + searchCriteria + "*";
                    }
                
                } else {
                    //this is the equivalent to not specifying any filter
                    searchCriteria = "*";
                }
            } else {
                
                if ((searchCriteria == null) || (searchCriteria.length() == 0)) {
                    searchCriteria = DEFAULT_FILTER;
                }
            }
            
        } catch (ServiceException e) {}
        
        // If reading the global property throws ServiceException, the catch leaves searchCriteria
        // as it was, so the raw text, possibly null, is returned.
        return searchCriteria;
    }
    
    /**
     * Lists users and groups that match the optional operand in a name, kind, DN table; the text
     * first goes through getSearchCriteria, and only a ServiceException from the directory query
     * changes the exit value to 1.
     */
    public int doUserSearch(
            InputStream in,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws Exception {

        int exitValue = 0;
        
        //get user search text
        String userSearch = null;
        
        // The operand is optional; with no values userSearch stays null and getSearchCriteria
        // picks the default.
        if(getOperand().getValues() != null) {
            userSearch = (String) getOperand().getValues().get(0);
        }
        
        //Determine the filter to use
        String searchCriteria = getSearchCriteria(userSearch, proxy);
                
        try {            
            // The limit passed is one more than the printing cap; the loop below never prints more
            // than MAX_USER_RESULT rows.
            List userList = 
                proxy.getUserDir().getUsersAndGroups(searchCriteria, 
                MAX_USER_RESULT+1);

            OutputTable userTable = new OutputTable();
            userTable.addColumn(
                mMsgs.get("table_name_header"), 
                33, 
                true);
            userTable.addColumn(
                mMsgs.get("table_kind_header"), 
                7, 
                true);
            userTable.addColumn(
                mMsgs.get("table_dn_header"), 
                40, 
                true);
            
            String kindString;
            
            //only show the maximum number
            int counter = 0;
            
            Iterator iterator = userList.iterator();

            while (iterator.hasNext()) {
                Hashtable user = (Hashtable) iterator.next();

                // Entries past the cap are still read from the iterator but skipped, so counter
                // stops at MAX_USER_RESULT.
                if (counter < MAX_USER_RESULT) {

                    //set whether the user or group is from the local
                    //individual users directory or managed by a group assignment
                    String clientType = (String) user.get("PoolClientType");

                    // "LDAPUser" and "LDAPGroup" get their own kind labels; any other client type,
                    // including local groups, is labelled as a local group. A missing
                    // PoolClientType would make the equals call fail.
                    if (clientType.equals("LDAPUser"))
                        kindString = mMsgs.get("users_ldapuser_type");
                    else
                    if (clientType.equals("LDAPGroup"))
                        kindString = mMsgs.get("users_ldapgroup_type");
                    else
                        kindString = mMsgs.get("users_localgroup_type");

                    String[] values = new String[] {
                        (String) user.get("name"),
                        kindString,
                        (String) user.get("DN") };
                    userTable.addRow(values);

                    counter++;
                }
            }

            // parseableOption() picks the machine-readable formatter; both formatters take the
            // same table, so the rows do not change, only the layout.
            out.write((parseableOption())? 
                new ParseableOutputFormatter(userTable).getOutput() :
                new ReadableOutputFormatter(userTable).getOutput());

            //inform the user of a results that exceed the max number
            if (counter == MAX_USER_RESULT) {
                // Written after the table whenever exactly MAX_USER_RESULT rows were printed,
                // which happens whenever the directory returned at least that many.
                writeEndOfLine(out);
                writeMsg(out, mMsgs.get("user_search_maxreached", MAX_USER_RESULT));
            }
          
        } catch (ServiceException e) {
            // Service failures are reported as a localized header, a line break and the service's
            // own message, then exit value 1; every command below follows this pattern.
            writeMsg(errorOut, mMsgs.get("user_search_error"));
            writeEndOfLine(errorOut);
            writeMsg(errorOut, e.getMessage());
            exitValue = 1;
        }

        return exitValue;

    }
    
    /**
     * Assigns each user operand to every pool given with -p, then, for a single user, to each
     * desktop given with -d. Failures for one pool, user or desktop are reported and the loop goes
     * on, leaving exit value 2; a ServiceException stops the command with exit value 1.
     */
    public int doUserAssign(
            InputStream in,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws Exception {

        int exitValue = 0;

        try {

            List poolVals = getOption(POOL_OPT).getValues();
            List desktopVals = getOption(DESKTOP_OPT).getValues();
            List userVals = getOperand().getValues();

            // At least one of -p or -d is required; without either the command stops at once with
            // exit value 2.
            if ((poolVals == null) && (desktopVals == null)) {
                writeMsg(errorOut, mMsgs.get("user_assign_nooption"));
                exitValue = 2;
                return exitValue;
            }

            if (poolVals != null) {
                Iterator pools = poolVals.iterator();
                
                while (pools.hasNext()) {
                    String poolName = (String) pools.next();
                    // A null pool id means no pool carries that name; the pool is reported and
                    // skipped and the loop moves to the next pool.
                    String poolId = PoolSubCommand.getPoolId(poolName, proxy);

                    if (poolId != null) {
                        Iterator users = userVals.iterator();
                        while (users.hasNext()) {
                            String userId = (String) users.next();
                            
                            // Users are resolved again for each pool, so an unknown user produces
                            // one user_not_found message per pool given.
                            Hashtable user = getUserFromInput(proxy, userId);

                            if (user == null) {
                                writeMsg(errorOut, mMsgs.get("user_not_found", userId));
                                exitValue = 2;
                            } else {
                                String dn = (String) user.get("DN");
                                
                                //assign
                                proxy.getPoolDektopClient().assignPool(dn, poolId);
            
                                writeMsg(out, mMsgs.get("user_assignpool_success", userId, poolName));
                            }
                        }
                    } else {
                        writeMsg(errorOut, mMsgs.get("pool_not_found", poolName));
                        exitValue = 2;
                    }
                }
            }

            if (desktopVals != null) {
                // Desktop assignment accepts exactly one user operand; with two or more it writes
                // an error, sets exit value 2 and assigns no desktops, although the pool
                // assignments above have already been made.
                if (userVals.size() > 1) {
                    writeMsg(errorOut, mMsgs.get("user_assigndesktop_oneuser"));
                    exitValue = 2;
                } else {
                    String userId = (String) userVals.get(0);
            
                    Hashtable user = getUserFromInput(proxy, userId);

                    if (user == null) {
                        writeMsg(errorOut, mMsgs.get("user_not_found", userId));
                        exitValue = 2;
                    } else {
                    
                        //check whether we're assigning a user desktop
                        String clientType = (String) user.get("PoolClientType");

                        // Only individual directory users can hold desktops; groups and other
                        // client types are refused with exit value 2.
                        if (clientType.equals("LDAPUser")) {
                            Iterator desktops = desktopVals.iterator();
                            
                            LinkedList fields = new LinkedList();
                            fields.add("id");
                            fields.add("name");
                            
                            LinkedList invalidIds = new LinkedList();
                            
                            while (desktops.hasNext()) {
                                String desktopId = (String) desktops.next();

                                // Non-numeric ids are collected instead of being looked up, and
                                // are reported together after the loop.
                                if (Utilities.isInteger(desktopId)) {
                                
                                    // The desktop is fetched only to confirm it exists; a null
                                    // result means the id is unknown.
                                    Hashtable desktop = 
                                        proxy.getPool().getDesktop(null, desktopId, fields);

                                    if (desktop != null) {
                                        String dn = (String) user.get("DN");

                                        //assign
                                        proxy.getPoolDektopClient().assignDesktop(dn, desktopId);

                                        writeMsg(out, mMsgs.get("user_assigndesktop_success", userId, desktopId));
                                    } else {
                                        writeMsg(errorOut, mMsgs.get("desktop_not_found", desktopId));
                                        exitValue = 2;
                                    }
                                } else {
                                    invalidIds.add(desktopId);
                                }
                            }
                        
                            //report bad ids if necessary
                            if (!invalidIds.isEmpty()) {
                                // All non-numeric ids go into one message, e.g. "[abc, x1]", and
                                // set exit value 2 even if the numeric ones succeeded.
                                errorOut.write(mMsgs.get("desktop_invalid_id", invalidIds.toString()));
                                exitValue = 2;
                            }
                        } else {
                            writeMsg(errorOut, mMsgs.get("user_assigndesktop_notuser", userId));
                            exitValue = 2;
                        }
                    }
                }
            }
        } catch (ServiceException e) {
            writeMsg(errorOut, mMsgs.get("user_assign_error"));
            writeEndOfLine(errorOut);
            writeMsg(errorOut, e.getMessage());
            exitValue = 1;
        }

        return exitValue;
    }
    
    /**
     * Removes assignments from each user operand: with neither -p nor -d every pool and desktop
     * assignment is removed, otherwise only the named pools and desktops are. Users are resolved
     * to DNs through getUserDn; an unknown user sets exit value 2 and the next user is processed.
     */
    public int doUserUnassign(
            InputStream in,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws Exception {

        int exitValue = 0;

        try {
            List poolVals = getOption(POOL_OPT).getValues();
            List desktopVals = getOption(DESKTOP_OPT).getValues();
            List userVals = getOperand().getValues();

            // removeAll and the two flags are exclusive in effect: removeAll is true only when
            // both option lists are null, which makes both flags false.
            boolean assignedPools = (poolVals != null);
            boolean assignedDesktops = (desktopVals != null);
            boolean removeAll = (poolVals == null) && (desktopVals == null);

            Iterator users = userVals.iterator();
            
            while (users.hasNext()) {
                String userId = (String) users.next();
            
                String userDn = getUserDn(userId, proxy);

                if (userDn != null) {
                    if (removeAll) {
                        // The two counts are added so one check covers both kinds; a user with no
                        // pool and no desktop assignment gets user_unassign_not_done and exit
                        // value 2.
                        int removed = 
                            removeAllPoolAssignments(userDn, out, errorOut, proxy);

                        removed += 
                            removeAllDesktopAssignments(userDn, out, errorOut, proxy);

                        if (removed == 0) {
                            writeMsg(errorOut, mMsgs.get("user_unassign_not_done", userDn));
                            exitValue = 2;
                        }
                    }

                    if (assignedPools) {
                        // A fresh copy is passed per user because removePoolAssignments deletes
                        // matched names from the list it gets; with one shared list, the second
                        // user would only be checked against names the first user did not match.
                        removePoolAssignments(userDn, new LinkedList(poolVals), out, errorOut, proxy);
                    }

                    if (assignedDesktops) {
                        // Same per-user copy as for pools, since removeDesktopAssignments also
                        // deletes the ids it matches.
                        removeDesktopAssignments(userDn, new LinkedList(desktopVals), out, errorOut, proxy);
                    }
                } else {
                    writeMsg(errorOut, mMsgs.get("user_not_found", userId));
                    exitValue = 2;
                }
            }
        } catch (ServiceException e) {
            writeMsg(errorOut, mMsgs.get("user_unassign_error"));
            writeEndOfLine(errorOut);
            writeMsg(errorOut, e.getMessage());
            exitValue = 1;
        }

        return exitValue;
    }
    
    /**
     * Unassigns the user from those assigned pools whose name is in poolVals. Names are compared
     * because each assignment is read only for its pool id. Each matched name is removed from
     * poolVals, so the caller hands each user its own copy, and whatever is left is reported as
     * not assigned. The exit value is not affected.
     */
    public void removePoolAssignments(
            String userDn,
            List<String> poolVals,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws ServiceException, IOException {

        // Each assignment carries only a pool id here, so names are looked up per assignment
        // below.
        LinkedList assignedPools = proxy.getPoolDektopClient().getAssignedPools(userDn);

        LinkedList fields = new LinkedList();
        fields.add("name");

        Iterator assignmentIt = assignedPools.iterator();
            
        while (assignmentIt.hasNext()) {
            Hashtable assignment = (Hashtable) assignmentIt.next();
            String poolId = (String) assignment.get("id");
            
            // One getInfo call per assigned pool, asking only for the name field.
            Hashtable pool = proxy.getPool().getInfo(poolId, fields);
            String poolName = (String) pool.get("name");
            
            if (poolVals.contains(poolName)) {
                //unassign
                proxy.getPoolDektopClient().unassignPool(userDn, poolId);

                writeMsg(out, mMsgs.get("user_unassignpool_success", userDn, poolName));
                // List.remove drops only the first equal entry; if a pool name was given twice,
                // one copy stays and is reported as not assigned even though the pool was removed.
                poolVals.remove(poolName);
            }
        }

        if (poolVals.size() > 0)
            writeMsg(errorOut, mMsgs.get("user_unassign_not_assigned_pools", userDn, poolVals));
    }

    /**
     * Unassigns every pool the user holds and returns how many were removed, 0 when the user had
     * none; doUserUnassign adds this to the desktop count to decide whether anything was done.
     */
    public int removeAllPoolAssignments(
            String userDn,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws ServiceException, IOException {

        int removed = 0;

        LinkedList assignedPools = proxy.getPoolDektopClient().getAssignedPools(userDn);

        LinkedList fields = new LinkedList();
        fields.add("name");

        Iterator assignmentIt = assignedPools.iterator();
            
        while (assignmentIt.hasNext()) {
            Hashtable assignment = (Hashtable) assignmentIt.next();
            String poolId = (String) assignment.get("id");

            //get pool name
            Hashtable pool = proxy.getPool().getInfo(poolId, fields);
            
            //unassign
            proxy.getPoolDektopClient().unassignPool(userDn, poolId);

            // The pool info was fetched before the unassign call, so the name is already in hand
            // for the success message.
            String poolName = (String) pool.get("name");
            writeMsg(out, mMsgs.get("user_unassignpool_success", userDn, poolName));
            removed++;
        }

        return removed;
    }
    
    /**
     * Unassigns assigned desktops whose id appears in desktopVals, removing each matched id from
     * that list (the caller hands each user its own copy). Ids left over are reported as not
     * assigned. Ids are compared as strings, so "007" does not match an assignment "7".
     * Non-numeric ids are also reported separately.
     */
    public void removeDesktopAssignments(
            String userDn,
            List<String> desktopVals,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws ServiceException, IOException {

        //see if any bad ids
        LinkedList invalidIds = new LinkedList();

        // Non-numeric ids are only noted here; they stay in desktopVals, so unless an assignment
        // id equals one of them they also appear in the not-assigned message at the end.
        Iterator desktops = desktopVals.iterator();
                        
        while (desktops.hasNext()) {
            String desktopId = (String) desktops.next();

            if (!Utilities.isInteger(desktopId))
                invalidIds.add(desktopId);
        }

        //make sure the desktop is assigned
        LinkedList desktopDetails = proxy.getPoolDektopClient().getAssignedDesktops(userDn);

        Iterator desktopIt = desktopDetails.iterator();
            
        while (desktopIt.hasNext()) {
            Hashtable assignment = (Hashtable) desktopIt.next();
            String assignmentId = (String) assignment.get("id");

            // Matching is by string equality between the given ids and the ids on the user's
            // assignments.
            if (desktopVals.contains(assignmentId)) {
                //remove
                proxy.getPoolDektopClient().unassignDesktop(assignmentId);

                writeMsg(out, mMsgs.get("user_unassigndesktop_success", userDn, assignmentId));

                desktopVals.remove(assignmentId);
            }
        }

        //report bad ids if necessary
        if (!invalidIds.isEmpty()) {
            // Written with errorOut.write directly rather than writeMsg, the same way doUserAssign
            // reports bad ids.
            errorOut.write(mMsgs.get("desktop_invalid_id", invalidIds.toString()));
        }

        if (desktopVals.size() > 0) {
            writeMsg(errorOut, mMsgs.get("user_unassign_not_assigned_desktops", userDn, desktopVals));
        }
    }

    /**
     * Unassigns every desktop held by the user and returns the number removed; unassignDesktop
     * takes only the desktop id, not the user DN.
     */
    public int removeAllDesktopAssignments(
            String userDn,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws ServiceException, IOException {

        int removed = 0;
        
        LinkedList desktopDetails = proxy.getPoolDektopClient().getAssignedDesktops(userDn);

        Iterator desktopIt = desktopDetails.iterator();
            
        while (desktopIt.hasNext()) {
            Hashtable assignment = (Hashtable) desktopIt.next();
            String assignmentId = (String) assignment.get("id");

            //remove
            proxy.getPoolDektopClient().unassignDesktop(assignmentId);

            writeMsg(out, mMsgs.get("user_unassigndesktop_success", userDn, assignmentId));
            removed++;
        }

        return removed;
    }
    
    /**
     * Prints the pools and desktops that apply to one user or group. For an individual user each
     * row holds pool, desktop name, desktop id and where the assignment comes from; for other
     * client types only pool names are listed.
     */
    public int doUserShow(
            InputStream in,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws Exception {

        int exitValue = 0;
        
        // The operand is read before the try block, so only failures inside the try are turned
        // into user_show_error.
        String userId = (String) getOperand().getValues().get(0);

        try {
            Hashtable user = getUserFromInput(proxy, userId);
            
            if (user == null) {
                writeMsg(errorOut, mMsgs.get("user_not_found", userId));
                exitValue = 2;
            } else {
            
                String userDn = (String) user.get("DN");

                // Only the name field of the returned desktop info is used when rows are built
                // below.
                LinkedList fields = new LinkedList();
                fields.add("name");
                fields.add("assignmentType");
                fields.add("assignmentStatus");
                fields.add("desktopState");

                // Entries carrying an "id" key are desktop assignments; entries without one are
                // pool-level assignments and are shown with blank desktop cells.
                LinkedList assignmentDetails = proxy.getPoolDektopClient().getApplicableAssignedDesktops(userDn);

                String clientType = (String) user.get("PoolClientType");

                OutputTable userTable = new OutputTable();

                if (clientType.equals("LDAPUser")) {
                    userTable.addColumn(
                        mMsgs.get("table_pool_header"), 
                        25, 
                        true);
                    userTable.addColumn(
                        mMsgs.get("table_desktop_header"), 
                        30, 
                        true);
                    userTable.addColumn(
                        mMsgs.get("table_desktopid_header"), 
                        15, 
                        false);
                    userTable.addColumn(
                        mMsgs.get("table_kind_header"), 
                        25, 
                        false);

                    Iterator assignmentIt = assignmentDetails.iterator();

                    while (assignmentIt.hasNext()) {
                        Hashtable assignment = (Hashtable) assignmentIt.next();

                        if (assignment.containsKey("id")) {
                            String desktopId = (String) assignment.get("id");
                            
                            Hashtable desktop = 
                                proxy.getDesktop().getInfo(desktopId, "desktop", fields);

                            //get pool name
                            String poolName = (String) assignment.get("poolName");

                            //get desktop name
                            String desktopName = (String) desktop.get("name");

                            //set kind
                            String kind = getAssignmentOriginTypeLabel(assignment);
                    
                            // The kind cell is the full origin text from
                            // getAssignmentOriginTypeLabel, e.g. a group origin followed by ": "
                            // and the group name.
                            String[] values = new String[] { 
                                poolName,
                                desktopName,
                                desktopId,
                                kind };
                            userTable.addRow(values);
                        } else {
                            //set kind
                            String kind = getAssignmentOriginTypeLabel(assignment);
                            
                            String[] values = new String[] { 
                                (String) assignment.get("poolName"), 
                                EMPTY_STRING, 
                                EMPTY_STRING, 
                                kind };
                            userTable.addRow(values);
                        }
                    }
                } else {
                    // Groups and other non-user clients only have pool assignments shown, so the
                    // table has a single column.
                    userTable.addColumn(
                        mMsgs.get("table_pool_header"), 
                        25, 
                        true);

                    Iterator assignmentIt = assignmentDetails.iterator();
                
                    while (assignmentIt.hasNext()) {
                        Hashtable assignment = (Hashtable) assignmentIt.next();

                        String[] values = new String[] {(String) assignment.get("poolName") }; 
                        userTable.addRow(values);
                    }
                }

                out.write((parseableOption()) ? 
                    new ParseableOutputFormatter(userTable).getOutput() :
                    new ReadableOutputFormatter(userTable).getOutput());
            }
          
        } catch (ServiceException e) {
            writeMsg(errorOut, mMsgs.get("user_show_error"));
            writeEndOfLine(errorOut);
            writeMsg(errorOut, e.getMessage());
            exitValue = 1;
        }

        return exitValue;

    }
    
    /**
     * Lists the desktops assigned to one individual user with desktop name, id, pool name,
     * assignment kind and whether it is the default; for groups and other client types it writes
     * user_desktops_only_users and returns 2.
     */
    public int doUserDesktops(
            InputStream in,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws Exception {

        int exitValue = 0;
        
        String userId = (String) getOperand().getValues().get(0);

        try {
            Hashtable user = getUserFromInput(proxy, userId);

            if (user == null) {
                writeMsg(errorOut, mMsgs.get("user_not_found", userId));
                exitValue = 2;
            } else {
            
                String userDn = (String) user.get("DN");

                //check whether this is an individual user
                String clientType = (String) user.get("PoolClientType");
                if (clientType.equals("LDAPUser")) {
                    // poolId is requested so the pool name can be looked up, and assignmentType
                    // feeds the permanent-or-temporary label.
                    LinkedList fields = new LinkedList();
                    fields.add("name");
                    fields.add("assignmentType");
                    fields.add("poolId");

                    LinkedList desktopDetails = 
                        proxy.getPoolDektopClient().getAssignedDesktops(userDn);

                    OutputTable userTable = new OutputTable();
                    userTable.addColumn(
                        mMsgs.get("table_desktop_header"), 
                        20, 
                        true);
                    userTable.addColumn(
                        mMsgs.get("table_desktopid_header"), 
                        15, 
                        true);
                    userTable.addColumn(
                        mMsgs.get("table_pool_header"), 
                        25, 
                        true);
                    userTable.addColumn(
                        mMsgs.get("table_assignment_header"), 
                        10, 
                        false);
                        userTable.addColumn(
                        mMsgs.get("table_default_header"), 
                        10, 
                        false);

                    Iterator desktopIt = desktopDetails.iterator();
                
                    while (desktopIt.hasNext()) {
                        Hashtable desktopAssignment = (Hashtable) desktopIt.next();
                        String desktopId = (String) desktopAssignment.get("id");

                        //get the desktop assignment type
                        Hashtable desktopDisplayInfo = 
                            proxy.getDesktop().getInfo(desktopId, "desktop", fields);

                        //get pool name and id
                        String poolId = (String) desktopDisplayInfo.get("poolId");

                        // A separate pool lookup runs for every desktop row to turn poolId into a
                        // name.
                        LinkedList poolFields = new LinkedList();
                        poolFields.add("name");

                        Hashtable poolDetails = proxy.getPool().getInfo(poolId, poolFields);

                        //set type if permanent or temporary
                        String desktopType = 
                            PoolSubCommand.AssignmentType.getOutputValueOfCore(
                            (String)desktopDisplayInfo.get("assignmentType"), 
                                mMsgs);

                        //set if default
                        boolean isDefaultDesktop = ((Boolean) desktopAssignment.get("isDefaultDesktop")).booleanValue();
                        // The assignment must carry isDefaultDesktop as a Boolean; the unboxing
                        // above fails if it is missing, and a ServiceException is the only failure
                        // the catch handles.
                        String isDefault = (isDefaultDesktop) ? mMsgs.get("user_default_desktop_true") :
                            mMsgs.get("user_default_desktop_false");

                        String[] values = new String[] {
                            (String) desktopDisplayInfo.get("name"), //desktop
                            desktopId,
                            (String) poolDetails.get("name"), //pool
                            desktopType,
                            isDefault };

                        userTable.addRow(values);
                    }

                    out.write((parseableOption()) ? 
                        new ParseableOutputFormatter(userTable).getOutput() :
                        new ReadableOutputFormatter(userTable).getOutput());
                } else {
                    writeMsg(errorOut, mMsgs.get("user_desktops_only_users", userId));
                    exitValue = 2;
                }
            }
        } catch (ServiceException e) {
            writeMsg(errorOut, mMsgs.get("user_desktops_error"));
            writeEndOfLine(errorOut);
            writeMsg(errorOut, e.getMessage());
            exitValue = 1;
        }

        return exitValue;

    }

    /**
     * Marks one desktop as its user's default. The id must be an integer, the desktop must exist,
     * be assigned and have a permanent assignment; each failed check writes its own message and
     * returns 2. The catch takes any Exception, so unexpected errors also end with exit value 1.
     */
    public int doMakeDesktopDefault(
            InputStream in,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws Exception {

        int exitValue = 0;

        try {
            String desktopId = (String) getOperand().getValues().get(0);

            LinkedList fields = new LinkedList();
            fields.add("id");
            fields.add("assignmentStatus");
            fields.add("name");
            
            // The integer check runs before any service call, so an id like "12a" never reaches
            // the pool lookup.
            if (Utilities.isInteger(desktopId) == false) {
                    writeMsg(errorOut, mMsgs.get("user_invalid_desktopid", desktopId));
                exitValue = 2;
                return exitValue;
            }
            
            // getDesktop is called with null for its first argument and the id as the second; a
            // null result means no such desktop.
            Hashtable desktop = proxy.getPool().getDesktop(null, desktopId, fields);
            
            if (desktop == null) {
                writeMsg(errorOut, mMsgs.get("desktop_not_found", desktopId));
                exitValue = 2;
            } else {
                // assignmentStatus is unboxed directly, so the desktop info must carry it as a
                // Boolean.
                if ((Boolean) desktop.get("assignmentStatus")) {

                    LinkedList infoFields = new LinkedList();
                    infoFields.add("assignmentType");
                    infoFields.add("assignedUserDn");

                    Hashtable moreDesktopInfo = 
                        proxy.getDesktop().getInfo(desktopId, "desktop", infoFields);

                    //check if assignmentType is permanent
                    if (moreDesktopInfo.get("assignmentType").
                        toString().equals("permanent")) {
                    
                        // The user comes from the desktop's own assignedUserDn, so the command
                        // needs only the desktop id, not a user operand.
                        String userDn = (String) moreDesktopInfo.get("assignedUserDn");

                        proxy.getPoolDektopClient().setDefaultDesktop(userDn, desktopId);

                        writeMsg(out, mMsgs.get("make_desktop_default_success", desktopId));
                    } else {
                        writeMsg(errorOut, mMsgs.get("desktop_is_not_personal", desktopId));
                        exitValue = 2;
                    }
                } else {
                    writeMsg(errorOut, mMsgs.get("desktop_not_assigned", 
                        desktopId, (String) desktop.get("name")));
                    exitValue = 2;
                }
            }
        } catch (Exception e) {
            writeMsg(errorOut, mMsgs.get("make_desktop_default_error"));
            writeEndOfLine(errorOut);
            writeMsg(errorOut, e.getMessage());
            exitValue = 1;
        }

        return exitValue;

    }
    
    /**
     * Turns a desktop with a temporary assignment into a personal one; the checks mirror
     * doMakeDesktopDefault, except the assignment type must be "temporary" and no user DN is read.
     */
    public int doMakeDesktopPersonal(
            InputStream in,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws Exception {

        int exitValue = 0;

        try {
            String desktopId = (String) getOperand().getValues().get(0);

            LinkedList fields = new LinkedList();
            fields.add("id");
            fields.add("assignmentStatus");
            fields.add("name");
            
            if (Utilities.isInteger(desktopId) == false) {
                writeMsg(errorOut, mMsgs.get("user_invalid_desktopid", desktopId));
                exitValue = 2;
                return exitValue;
            }
            
            Hashtable desktop = proxy.getPool().getDesktop(null, desktopId, fields);

            if (desktop == null) {
                writeMsg(errorOut, mMsgs.get("desktop_not_found", desktopId));
                exitValue = 2;
            } else {
                if ((Boolean) desktop.get("assignmentStatus")) {

                    LinkedList infoFields = new LinkedList();
                    infoFields.add("assignmentType");

                    Hashtable moreDesktopInfo = 
                        proxy.getDesktop().getInfo(desktopId, "desktop", infoFields);

                    //check if assignmentType is temporary
                    if (moreDesktopInfo.get("assignmentType").
                        toString().equals("temporary")) {
                    
                        // Only the desktop id is passed; the assigned user is not looked up here.
                        proxy.getPoolDektopClient().makeDesktopPersonal(desktopId);

                        writeMsg(out, mMsgs.get("make_desktop_personal_success", desktopId));
                    } else {
                        writeMsg(errorOut, mMsgs.get("desktop_is_not_flexible", desktopId));
                        exitValue = 2;
                    }
                } else {
                    writeMsg(errorOut, mMsgs.get("desktop_not_assigned", 
                        desktopId, (String) desktop.get("name")));
                    exitValue = 2;
                }
            }
        } catch (Exception e) {
            writeMsg(errorOut, mMsgs.get("make_desktop_personal_error"));
            writeEndOfLine(errorOut);
            writeMsg(errorOut, e.getMessage());
            exitValue = 1;
        }

        return exitValue;

    }

    /**
     * Shortens token origins for doTokenShow: the origin label is split on ":" and if the first
     * piece equals tokenLabel only that piece is returned. So "<token label>: card.one" becomes
     * the token label alone, while "<group label>: staff" is returned whole.
     */
    private String getAssignmentKindLabel(Hashtable assignment, String tokenLabel) {

        String originType = getAssignmentOriginTypeLabel(assignment);

        //see if origin type is token
        String[] tokenInfo = originType.split(":");

        if (tokenInfo[0].equals(tokenLabel)) {
            return tokenInfo[0];
        } else {
            return originType;
        }
    }

    /**
     * Builds the kind text for an assignment from assignmentOriginType. Directory users get the
     * user label alone; tokens, directory groups and local groups get their label followed by ": "
     * and assignmentOriginName. An origin type matching none of the four stays as its raw value
     * and still gets ": " and the name appended.
     */
    private String getAssignmentOriginTypeLabel(Hashtable assignment) {

        String origin = (String) assignment.get("assignmentOriginType");
        String originName = null;
        boolean includeOriginName = true;

        if (origin.equals("LDAPUser")) {
            origin = mMsgs.get("user_assignment_origin_user");
            includeOriginName = false;
        } else
        if (origin.equals("Token")) {
            origin = mMsgs.get("user_assignment_origin_token");
        } else
        if (origin.equals("LDAPGroup")) {
            origin = mMsgs.get("user_assignment_origin_group");
        } else
        if (origin.equals("LocalGroup")) {
            origin = mMsgs.get("user_assignment_origin_custom_group");
        }

        if (includeOriginName) {
            originName = (String) assignment.get("assignmentOriginName");

            origin = origin + ": " + originName; 
        }

        return origin;
    }
    
    /**
     * Resolves typed input to a user or group entry. The encoded input is first tried as a user
     * id; if that gives no DN and the input contains "=", the input itself is used as a DN, so
     * "uid=u1,dc=example" works even without a matching user id. Returns null when neither route
     * yields a DN.
     */
    private Hashtable getUserFromInput(MBeanProxyFactory proxy, String input) 
        throws ServiceException {

        Hashtable user = null;
        
        // Escaping happens before both the user id lookup and the DN fallback, so a DN that holds
        // "*", "(" or ")" is passed on in escaped form.
        input = encodeQueryText(input);
        
        String dn = proxy.getUserDir().getDnFromUserId(input);

        // The "=" test is the only sign used to treat the input as a DN; any other input with no
        // matching user id ends as null.
        if ((dn == null) && (input.contains("="))) {
            dn = input;
        }
        
        if (dn != null) {
            user = proxy.getUserDir().getUserOrGroupInfo(dn);
        }
        
        return user;
    }
    
    /**
     * Wraps getUserFromInput and keeps only the DN attribute, returning null for an unknown user.
     */
    private String getUserDn(String userId, MBeanProxyFactory proxy) throws ServiceException {
        
        String userDn = null;
        
        Hashtable user = getUserFromInput(proxy, userId);
        
        if (user != null) {
            userDn = (String) user.get("DN");
        }
        
        return userDn;
        
    }
    
    /**
     * Registers smart-card tokens, either one at a time from -p properties or in bulk from a CSV
     * file given with -f, optionally overwriting existing ones with -w. Giving -f and -p together
     * is refused with exit value 2. With only -w set, none of the branches run and 0 is returned.
     * Any Exception, including a file that cannot be opened, ends with token_create_error and exit
     * value 1.
     */
    public int doTokenCreate(
            InputStream in,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws Exception {

        int exitValue = 0;
        
        try {
            //get the options
            Option properties = getOption(PROPERTY_OPT);
            
            Option csvFile = getOption(TOKEN_FILE_OPT);
            
            Option overwrite = getOption(TOKEN_OVERWRITE_OPT);
            
            // Uses non-short-circuit &, so all three option lists are read; the effect is the same
            // as && since the reads have no side effects here.
            if (properties.getValues() == null & csvFile.getValues() == null 
                & overwrite.getValues() == null) {
            
                writeMsg(errorOut, mMsgs.get("token_create_no_parameters"));
                exitValue = 2;
            } else
            if (csvFile.getValues() != null && properties.getValues() != null) {
                
                writeMsg(errorOut, mMsgs.get("token_create_multiple_operands"));
                exitValue = 2;
            } else
            if (csvFile.getValues() != null) {
                String fileName = (String) csvFile.getValues().get(0);
            
                // The CSV reader parses each line into fields, so quoted commas inside a comment
                // stay in one field.
                CSVReader reader = new CSVReader(new FileReader(fileName));
            
                String[] nextLine;
            
                LinkedList existingTokens = new LinkedList();
                LinkedList invalidTokens = new LinkedList();
                LinkedList invalidUsers = new LinkedList();
                
                // readNext returns null at end of file, which ends the loop; every row is handled
                // before any summary is written.
                while ((nextLine = reader.readNext()) != null) {
                
                    // A row with fewer than three fields is recorded by its first field in the
                    // invalid list and nothing else in it is used.
                    if (nextLine.length < 3) {
                        invalidTokens.add(nextLine[TOKENID_COLUMN]);
                    } else {
                        //next line read is [token id, comment, user uid]
                            
                        String userId = nextLine[USER_COLUMN];
                        String tokenName = nextLine[TOKENID_COLUMN];
                        
                        String tokenId = null;
                        
                        // Names must pass isSmartcardId, e.g. "card.one" passes while "card" (no
                        // dot) or "1card.one" (leading digit) are listed as invalid.
                        if (!isSmartcardId(tokenName)) {
                            invalidTokens.add(tokenName);
                        } else {
                            
                            Hashtable tokenInfo = getTokenProps(tokenName, proxy);

                            if (tokenInfo != null) {
                                // Without -w an existing token is listed and the rest of the row,
                                // including its user column, is skipped by continue.
                                if (overwrite.getValues() == null) {
                                    existingTokens.add(tokenName);
                                    continue;
                                } else {
                                    tokenInfo = getTokenProps(tokenName, proxy);
                                    tokenId = (String) tokenInfo.get("id");
                                    String oldUserDn = (String) tokenInfo.get("userDN");
                                    
                                    // With -w the existing entry keeps its other fields and only
                                    // its description is replaced by the row's comment before
                                    // being written back.
                                    tokenInfo.put("description", nextLine[COMMENT_COLUMN]);
                                    
                                    // setInfo is keyed by the token's name, while the assign and
                                    // unassign calls below use the id from the token entry.
                                    proxy.getPoolDektopClient().setInfo(tokenName, tokenInfo);

                                    // Any user already bound to the token is unassigned, so the
                                    // user column of the row decides the new binding; an empty
                                    // user column leaves the token unbound.
                                    if ((oldUserDn != null) && (!oldUserDn.equals(EMPTY_STRING))) {
                                        proxy.getPoolDektopClient().unassignTokenFromUser(tokenId, oldUserDn);
                                    }
                                }
                            } else {
                                // New tokens are registered with the row's comment, and the
                                // returned id is used for the user binding.
                                tokenId = proxy.getTokenMgr().registerToken(tokenName, nextLine[COMMENT_COLUMN]);
                            }

                            if (userId.equals(EMPTY_STRING) == false) {
                                // Unlike the -p path, the user column is looked up directly as a
                                // user id, with no escaping, no DN fallback and no check of the
                                // client type; an unknown user is listed but the token stays
                                // registered.
                                String userDn = proxy.getUserDir().getDnFromUserId(userId);

                                if (userDn != null) {
                                    proxy.getPoolDektopClient().assignTokenToUser(tokenId, userDn);
                                } else {
                                    invalidUsers.add(userId);
                                }
                            } 
                        }
                    }
                }
                
                // The three lists are written after the whole file has been processed, each one
                // setting exit value 2.
                if (existingTokens.size() > 0) {
                    writeMsg(errorOut, mMsgs.get("token_exist_list", existingTokens.toString()));
                    exitValue = 2;
                }
                
                if (invalidTokens.size() > 0) {
                    writeMsg(errorOut, mMsgs.get("token_invalid_list", invalidTokens.toString()));
                    exitValue = 2;
                }
                
                if (invalidUsers.size() > 0) {
                    writeMsg(errorOut, mMsgs.get("user_id_not_found", invalidUsers.toString()));
                    exitValue = 2;
                }
                
                // Written in every CSV case that reaches here, even after the error lists above.
                writeMsg(out, mMsgs.get("token_create_csv_success"));

            } else 
            if (properties.getValues() != null) {
                // token-id is required in the -p path; its first value is read without a null
                // check.
                String tokenName = (String) properties.getProperty(TOKENID_PROP).getValues().get(0);
                
                String description = EMPTY_STRING;
                if (properties.getProperty(COMMENT_PROP).getValues() != null) {
                    description = (String) properties.getProperty(COMMENT_PROP).getValues().get(0);
                }
                
                String user = null;
                if (properties.getProperty(USER_PROP).getValues() != null) {
                    user = (String) properties.getProperty(USER_PROP).getValues().get(0);
                }
                
                String userDn = null;

                // The user is resolved and checked before the token is registered, so an unknown
                // user or a non-user entry aborts with exit value 2 and registers nothing.
                if (user != null) {
                    Hashtable userEntry = getUserFromInput(proxy, user);
            
                    if (userEntry == null) {
                        writeMsg(errorOut, mMsgs.get("token_create_error"));
                        writeEndOfLine(errorOut);
                        writeMsg(errorOut, mMsgs.get("user_not_found", user));
                        exitValue = 2;
                        return exitValue;
                    }
                
                    //check whether we're assigning to a user
                    String clientType = (String) userEntry.get("PoolClientType");

                    if (!clientType.equals("LDAPUser")) {
                        writeMsg(errorOut, mMsgs.get("token_create_error"));
                        writeEndOfLine(errorOut);
                        writeMsg(errorOut, mMsgs.get("token_notuser", user));
                        exitValue = 2;
                        return exitValue;
                    }

                    userDn = (String) userEntry.get("DN");
                } 
                
                // The token is registered first, and assignTokenToUser is called afterwards with
                // the id this returns.
                String tokenId = proxy.getTokenMgr().registerToken(tokenName, description);
                
                //associate the token to the user
                if (userDn != null) {
                    proxy.getPoolDektopClient().assignTokenToUser(tokenId, userDn);
                }
                
                writeMsg(out, mMsgs.get("token_create_success", tokenName));
            }
                
        } catch (Exception e) {
            writeMsg(errorOut, mMsgs.get("token_create_error"));
            writeEndOfLine(errorOut);
            writeMsg(errorOut, e.getMessage());
            exitValue = 1;
        }
        
        return exitValue;
        
}

    /**
     * Changes properties of an existing token named by the operand: user binds it to an individual
     * directory user, comment sets the description and token-id renames it. A bad user is reported
     * with exit value 2 but the comment and name changes still go through.
     */
    public int doTokenSetProps(
            InputStream in,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws Exception {

        int exitValue = 0;

        // The operand is read outside the try block, so a failure there is not turned into
        // token_setprops_error.
        String tokenName = (String) getOperand().getValues().get(0);

        try {
            Hashtable tokenInfo = getTokenProps(tokenName, proxy);
            
            if (tokenInfo == null) {
                writeMsg(errorOut, mMsgs.get("token_not_found", tokenName));
                exitValue = 2;
                return exitValue;
            }
            
            Option tokenProperties = getOption(PROPERTY_OPT);
            
            String tokenId = (String) tokenInfo.get("id");
            
            boolean updated = false;
            
            // Assigning a new user does not unassign a previous one here; this method makes only
            // the assignTokenToUser call.
            if (tokenProperties.getProperty(USER_PROP).getValues() != null) {
                
                String user = (String) tokenProperties.getProperty(USER_PROP).getValues().get(0);
            
                Hashtable userEntry = getUserFromInput(proxy, user);
                
                if (userEntry == null) {
                    writeMsg(errorOut, mMsgs.get("user_not_found", user));
                    exitValue = 2;
                } else {
                    //check whether we're assigning to a user
                    String clientType = (String) userEntry.get("PoolClientType");

                    if (!clientType.equals("LDAPUser")) {
                        writeMsg(errorOut, mMsgs.get("token_notuser", user));
                        exitValue = 2;
                    } else {
                        String userDn = (String) userEntry.get("DN");

                        proxy.getPoolDektopClient().assignTokenToUser(tokenId, userDn);
                
                        updated = true;
                    }
                }
            }
            
            // Description and name go into one map and one setInfo call, keyed by the old name, so
            // a rename and a new comment are applied together.
            Hashtable propMap = new Hashtable();
            
            if (tokenProperties.getProperty(COMMENT_PROP).getValues() != null) {
                propMap.put("description", tokenProperties.getProperty(COMMENT_PROP).getValues().get(0));
            }
            if (tokenProperties.getProperty(TOKENID_PROP).getValues() != null) {
                propMap.put("name", tokenProperties.getProperty(TOKENID_PROP).getValues().get(0));
            }
            
            if (!propMap.isEmpty()) {
                proxy.getPoolDektopClient().setInfo(tokenName, propMap);
                updated = true;
            }
            
            // The success message appears only if at least one change was made; with no recognized
            // property the command prints nothing and returns 0.
            if (updated) {
                writeMsg(out, mMsgs.get("token_setprops_success"));
            }
                
        } catch (Exception e) {
            writeMsg(errorOut, mMsgs.get("token_setprops_error"));
            writeEndOfLine(errorOut);
            writeMsg(errorOut, e.getMessage());
            exitValue = 1;
        }

        return exitValue;
        
    }

    /**
     * Clears token properties named under -p: user removes the current user binding, comment
     * clears the description. Asking to unset a user on a token with no user changes nothing and,
     * if nothing else was asked, prints no message.
     */
    public int doTokenUnsetProps(
            InputStream in,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws Exception {

        int exitValue = 0;

        String tokenName = (String) getOperand().getValues().get(0);

        try {
            Hashtable tokenInfo = getTokenProps(tokenName, proxy);
            
            if (tokenInfo == null) {
                writeMsg(errorOut, mMsgs.get("token_not_found", tokenName));
                exitValue = 2;
                return exitValue;
            }
            
            Option tokenProperties = getOption(PROPERTY_OPT);
            
            String tokenId = (String) tokenInfo.get("id");

            boolean updated = false;
            
            if (tokenProperties.getProperty(USER_PROP).getValues() != null) {
                // The bound user comes from the token entry itself, so no user needs to be typed.
                String userDn = (String) tokenInfo.get("userDN");

                if (userDn != null) {
                    proxy.getPoolDektopClient().unassignTokenFromUser(tokenId, userDn);
                    updated = true;
                }
            }
            if (tokenProperties.getProperty(COMMENT_PROP).getValues() != null) {
                Hashtable propMap = new Hashtable();

                // The description is cleared by writing an empty string rather than removing the
                // field.
                propMap.put("description", "");
                
                proxy.getPoolDektopClient().setInfo(tokenName, propMap);
                updated = true;
            }
            
            if (updated) {
                writeMsg(out, mMsgs.get("token_unsetprops_success"));
            }
            
        } catch (Exception e) {
            writeMsg(errorOut, mMsgs.get("token_unsetprops_error"));
            writeEndOfLine(errorOut);
            writeMsg(errorOut, e.getMessage());
            exitValue = 1;
        }

        return exitValue;
        
    }

    /**
     * Prints only the token properties that were asked for, the bound user DN and the description,
     * always in readable format regardless of parseableOption().
     */
    public int doTokenGetProps(
            InputStream in,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws Exception {

        int exitValue = 0;

        String tokenName = (String) getOperand().getValues().get(0);

        try {
            Hashtable tokenInfo = getTokenProps(tokenName, proxy);
            
            if (tokenInfo == null) {
                writeMsg(errorOut, mMsgs.get("token_not_found", tokenName));
                exitValue = 2;
                return exitValue;
            }
            
            Option tokenProperties = getOption(PROPERTY_OPT);
            
            OutputPropList tokenList = new OutputPropList();
            
            if (tokenProperties.getProperty(USER_PROP).getValues() != null) {
                tokenList.addProperty(mMsgs.get("token_user"), (String) tokenInfo.get("userDN"));
            }
            if (tokenProperties.getProperty(COMMENT_PROP).getValues() != null) {
                tokenList.addProperty(mMsgs.get("token_comment"), (String) tokenInfo.get("description"));
            }

            out.write(new ReadableOutputFormatter(tokenList).getOutput());
                
        } catch (Exception e) {
            writeMsg(errorOut, mMsgs.get("token_readdata_error"));
            writeEndOfLine(errorOut);
            writeMsg(errorOut, e.getMessage());
            exitValue = 1;
        }

        return exitValue;
        
    }
    
    /**
     * Unregisters each token operand in turn. An unknown token sets exit value 2 and processing
     * continues, but any exception returns 1 at once, leaving the remaining tokens untouched.
     */
    public int doTokenRemove(
            InputStream in,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws Exception {

        int exitValue = 0;
        
        Iterator smartcards = getOperand().getValues().iterator();
        
        while (smartcards.hasNext()) {
            String tokenName = (String) smartcards.next();
        
            try {
                Hashtable tokenInfo = getTokenProps(tokenName, proxy);

                if (tokenInfo == null) {
                    writeMsg(errorOut, mMsgs.get("token_not_found", tokenName));
                    exitValue = 2;
                    continue;
                }
                
                // Unregistering uses the token's id from its entry, not the typed name.
                String tokenId = (String) tokenInfo.get("id");
                
                proxy.getTokenMgr().unregisterToken(tokenId);
                
                writeMsg(out, mMsgs.get("token_remove_success", tokenName));                
        
            } catch (Exception e) {
                writeMsg(errorOut, mMsgs.get("token_remove_error", tokenName));
                writeEndOfLine(errorOut);
                writeMsg(errorOut, e.getMessage());
                exitValue = 1;
                return exitValue;
            }
        }
        
        return exitValue;

    }

    /**
     * Lists registered tokens matching the optional operand, with name, user name and user DN; no
     * operand means an empty search text. At most MAX_TOKEN_RESULT tokens are shown and no notice
     * is written when the limit is reached.
     */
    public int doTokenSearch(
            InputStream in,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws Exception {

        int exitValue = 0;
        
        String tokenSearch = null;
        
        if (getOperand().getValues() == null) {
            tokenSearch = EMPTY_STRING;
        } else {
            tokenSearch = (String) getOperand().getValues().get(0);
        }
        
        try {
            
            OutputTable tokenTable = new OutputTable();
            tokenTable.addColumn(
                mMsgs.get("table_name_header"), 
                15, 
                true);
            tokenTable.addColumn(
                mMsgs.get("table_user_header"), 
                25, 
                true);
            tokenTable.addColumn(
                mMsgs.get("table_dn_header"), 
                40, 
                true);

            List tokens  = proxy.getTokenMgr().getRegisteredTokens(tokenSearch, false, MAX_TOKEN_RESULT);
            
            Iterator iterator = tokens.iterator();

            while (iterator.hasNext()) {
                
                Hashtable token = (Hashtable) iterator.next();

                // getValue shows "-" for a token with no user, so unbound tokens still fill every
                // column.
                String[] values = new String[] {
                    (String) token.get("name"),
                    (String) getValue(token, "userName"),
                    (String) getValue(token, "userDN") };
                tokenTable.addRow(values);
            }

            out.write((parseableOption())? 
                new ParseableOutputFormatter(tokenTable).getOutput() :
                new ReadableOutputFormatter(tokenTable).getOutput());

        } catch (Exception e) {
            writeMsg(errorOut, mMsgs.get("token_search_error"));
            writeEndOfLine(errorOut);
            writeMsg(errorOut, e.getMessage());
            exitValue = 1;
        }

        return exitValue;

    }

    /**
     * Assigns token operands to pools (-p) and, for a single token, to desktops (-d). Token names
     * are passed as the client id to assignPool and assignDesktop. Missing both options returns 1
     * here, where doUserAssign returns 2.
     */
    public int doTokenAssign(
            InputStream in,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws Exception {

        int exitValue = 0;

        try {
            List poolVals = getOption(POOL_OPT).getValues();
            List desktopVals = getOption(DESKTOP_OPT).getValues();
            List tokenVals = getOperand().getValues();
        
            if ((poolVals == null) && (desktopVals == null)) {
                writeMsg(errorOut, mMsgs.get("token_assign_nooption"));
                exitValue = 1;
                return exitValue;
            }

            if (poolVals != null) {
                Iterator pools = poolVals.iterator();
                
                while (pools.hasNext()) {
                
                    String poolName = (String) pools.next();
                    String poolId = PoolSubCommand.getPoolId(poolName, proxy);

                
                    if (poolId != null) {
                        Iterator tokens = tokenVals.iterator();
                        while (tokens.hasNext()) {
                            // Operands are token names; each one is looked up through
                            // getTokenProps and must match a registered name exactly.
                            String tokenId = (String) tokens.next();

                            Hashtable tokenInfo = getTokenProps(tokenId, proxy);

                            if (tokenInfo == null) {
                                writeMsg(errorOut, mMsgs.get("token_not_found", tokenId));
                                exitValue = 2;
                            } else {
                        
                                //assign
                                proxy.getPoolDektopClient().assignPool(tokenId, poolId);

                                writeMsg(out, mMsgs.get("token_assignpool_success", tokenId, poolName));
                            }
                        }
                    } else {
                        writeMsg(errorOut, mMsgs.get("pool_not_found", poolName));
                        exitValue = 2;
                    }
                }
            }

            if (desktopVals != null) {
                // Desktop assignment accepts one token only; with more, an error is written and
                // exit value 2 is set, but the pool assignments already made stay.
                if (tokenVals.size() > 1) {
                    writeMsg(errorOut, mMsgs.get("token_assigndesktop_oneuser"));
                    exitValue = 2;
                } else {
                    String tokenId = (String) tokenVals.get(0);
                    
                    LinkedList fields = new LinkedList();
                    fields.add("id");
                    fields.add("name");
            
                    Iterator desktops = desktopVals.iterator();
                    while (desktops.hasNext()) {
                        String desktopId = (String) desktops.next();

                        // Desktop ids are not integer-checked here; a null desktop lookup covers
                        // unknown ids.
                        Hashtable desktopInfo = 
                            proxy.getPool().getDesktop(null, desktopId, fields);

                        if (desktopInfo == null) {
                            writeMsg(errorOut, mMsgs.get("desktop_not_found", desktopId));
                            exitValue = 2;
                        } else {
                    
                            // The token is looked up again for every desktop, so an unknown token
                            // produces one message per existing desktop.
                            Hashtable tokenInfo = getTokenProps(tokenId, proxy);

                            if (tokenInfo == null) {
                                writeMsg(errorOut, mMsgs.get("token_not_found", tokenId));
                                exitValue = 2;
                            } else {
                        
                                //assign
                                proxy.getPoolDektopClient().assignDesktop(tokenId, desktopId);

                                writeMsg(out, mMsgs.get("token_assigndesktop_success", tokenId, desktopId));
                            }
                        }
                    }
                }
            }
        } catch (ServiceException e) {
            writeMsg(errorOut, mMsgs.get("token_assign_error"));
            writeEndOfLine(errorOut);
            writeMsg(errorOut, e.getMessage());
            exitValue = 1;
        }

        return exitValue;
    }

    /**
     * Removes token assignments. With neither -p nor -d every pool and desktop assignment of each
     * token is removed; with -p the named pools are removed from each token; with -d the named
     * desktops are unassigned for a single token.
     */
    public int doTokenUnassign(
            InputStream in,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws Exception {

        int exitValue = 0;

        try {
            List poolVals = getOption(POOL_OPT).getValues();
            List desktopVals = getOption(DESKTOP_OPT).getValues();
            List tokenVals = getOperand().getValues();

            if ((poolVals == null) && (desktopVals == null)) {
                Iterator tokens = tokenVals.iterator();
                
                while (tokens.hasNext()) {
                    String tokenId = (String) tokens.next();
                    
                    Hashtable tokenInfo = getTokenProps(tokenId, proxy);

                    if (tokenInfo == null) {
                        writeMsg(errorOut, mMsgs.get("token_not_found", tokenId));
                        exitValue = 2;
                    } else {
                        
                        // get pool and desktop assignments
                        LinkedList desktopDetails = 
                            proxy.getPoolDektopClient().getAssignedPools(tokenId);

                        // The pool success message carries the assignment id in place of a pool
                        // name.
                        Iterator desktopIt = desktopDetails.iterator();
                    
                        while (desktopIt.hasNext()) {
                            Hashtable assignment = (Hashtable) desktopIt.next();                            
                            String assignmentId = (String) assignment.get("id");
                            
                            //remove
                            proxy.getPoolDektopClient().unassignPool(tokenId, assignmentId);

                            writeMsg(out, mMsgs.get("token_unassignpool_success", tokenId, assignmentId));
                        }

                        // The same variable is reused for the desktop list after the pool pass has
                        // finished.
                        desktopDetails = 
                            proxy.getPoolDektopClient().getAssignedDesktops(tokenId);

                        desktopIt = desktopDetails.iterator();
                    
                        while (desktopIt.hasNext()) {
                            Hashtable assignment = (Hashtable) desktopIt.next();                            
                            String assignmentId = (String) assignment.get("id");
                            
                            //remove
                            proxy.getPoolDektopClient().unassignDesktop(assignmentId);

                            writeMsg(out, mMsgs.get("token_unassigndesktop_success", tokenId, assignmentId));
                        }
                    }
                }
            }
            
            if (poolVals != null) {
                Iterator pools = poolVals.iterator();
                
                while (pools.hasNext()) {
                
                    String poolName = (String) pools.next();
                    String poolId = PoolSubCommand.getPoolId(poolName, proxy);

                    // unassignPool is called for every existing token and found pool without first
                    // checking that the token holds that pool.
                    if (poolId != null) {
                        Iterator tokens = tokenVals.iterator();
                        
                        while (tokens.hasNext()) {
                            String tokenId = (String) tokens.next();
                            
                            Hashtable tokenInfo = getTokenProps(tokenId, proxy);

                            if (tokenInfo == null) {
                                writeMsg(errorOut, mMsgs.get("token_not_found", tokenId));
                                exitValue = 2;
                            } else {
                        
                                //unassign
                                proxy.getPoolDektopClient().unassignPool(tokenId, poolId);

                                writeMsg(out, mMsgs.get("token_unassignpool_success", tokenId, poolId));
                            }
                        }
                    } else {
                        writeMsg(errorOut, mMsgs.get("pool_not_found", poolName));
                        exitValue = 2;
                    }
                }
            }

            if (desktopVals != null) {
                // Only one token is allowed with -d; more set exit value 2 and no desktop is
                // unassigned.
                if (tokenVals.size() > 1) {
                    writeMsg(errorOut, mMsgs.get("token_assigndesktop_oneuser"));
                    exitValue = 2;
                } else {
                    String tokenId = (String) tokenVals.get(0);
                    
                    Hashtable tokenInfo = getTokenProps(tokenId, proxy);

                    if (tokenInfo == null) {
                        writeMsg(errorOut, mMsgs.get("token_not_found", tokenId));
                        exitValue = 2;
                    } else {
                        LinkedList fields = new LinkedList();
                        fields.add("id");
                        fields.add("name");
            
                        Iterator desktops = desktopVals.iterator();
                        while (desktops.hasNext()) {
                            String desktopId = (String) desktops.next();

                            Hashtable desktopInfo = 
                                proxy.getPool().getDesktop(null, desktopId, fields);

                            if (desktopInfo == null) {
                                writeMsg(errorOut, mMsgs.get("desktop_not_found", desktopId));
                                exitValue = 2;
                            } else {
                                //unassign
                                proxy.getPoolDektopClient().unassignDesktop(desktopId);

                                writeMsg(out, mMsgs.get("token_unassigndesktop_success", tokenId, desktopId));
                            }
                        }
                    }
                }
            }
        } catch (ServiceException e) {
            writeMsg(errorOut, mMsgs.get("token_unassign_error"));
            writeEndOfLine(errorOut);
            writeMsg(errorOut, e.getMessage());
            exitValue = 1;
        }

        return exitValue;
    }

    /**
     * Shows the pools and desktops that apply to one token, in the same four columns as
     * doUserShow, except that token origins are cut to the bare token label by
     * getAssignmentKindLabel.
     */
    public int doTokenShow(
            InputStream in,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws Exception {

        int exitValue = 0;
        
        try {
            String tokenId = (String) getOperand().getValues().get(0);
            
            Hashtable tokenInfo = getTokenProps(tokenId, proxy);

            if (tokenInfo == null) {
                writeMsg(errorOut, mMsgs.get("token_not_found", tokenId));
                exitValue = 2;
            } else {
                LinkedList fields = new LinkedList();
                fields.add("name");
                fields.add("assignmentType");
                fields.add("assignmentStatus");
                fields.add("desktopState");

                // get pool and desktop assignments
                LinkedList assignmentDetails = 
                    proxy.getPoolDektopClient().getApplicableAssignedDesktops(tokenId);

                OutputTable tokenTable = new OutputTable();
                tokenTable.addColumn(
                    mMsgs.get("table_pool_header"), 
                    25, 
                    true);
                tokenTable.addColumn(
                    mMsgs.get("table_desktop_header"), 
                    20, 
                    true);
                tokenTable.addColumn(
                    mMsgs.get("table_desktopid_header"), 
                    15, 
                    false);
                tokenTable.addColumn(
                    mMsgs.get("table_kind_header"), 
                    20, 
                    false);

                Iterator assignmentIt = assignmentDetails.iterator();

                while (assignmentIt.hasNext()) {
                    Hashtable assignment = (Hashtable) assignmentIt.next();

                    // Entries with an "id" are desktop assignments and get a desktop name lookup;
                    // the others are pool-level and get blank desktop cells.
                    if (assignment.containsKey("id")) {
                        String desktopId = (String) assignment.get("id");
                            
                        Hashtable desktopInfo = 
                            proxy.getDesktop().getInfo(desktopId, "desktop", fields);

                        //get pool name
                        String poolName = (String) assignment.get("poolName");

                        //get desktop name
                        String desktopName = (String) desktopInfo.get("name");

                        //set kind
                        String kind = getAssignmentKindLabel(assignment, mMsgs.get("user_assignment_origin_token"));
                            
                        String[] values = new String[] {
                            poolName, desktopName, desktopId, kind };
                        tokenTable.addRow(values);
                    } else {
                        //set kind
                        String kind = getAssignmentKindLabel(assignment, mMsgs.get("user_assignment_origin_token"));
                            
                        String[] values = new String[] {
                            (String) assignment.get("poolName"),
                            EMPTY_STRING,
                            EMPTY_STRING,
                            kind };
                        tokenTable.addRow(values);
                    }
                }

                out.write(
                    (parseableOption()) ? 
                    new ParseableOutputFormatter(tokenTable).getOutput() : 
                    new ReadableOutputFormatter(tokenTable).getOutput());
            }
          
        } catch (Exception e) {
            writeMsg(errorOut, mMsgs.get("token_show_error"));
            writeEndOfLine(errorOut);
            writeMsg(errorOut, e.getMessage());
            exitValue = 1;
        }

        return exitValue;

    }

    /**
     * Lists the desktops assigned to one token, in the same five columns as doUserDesktops; the
     * token name itself is passed as the client id to getAssignedDesktops.
     */
    public int doTokenDesktops(
            InputStream in,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws Exception {

        int exitValue = 0;
        
        String userId = (String) getOperand().getValues().get(0);
        
        try {
            Hashtable smartcardInfo = getTokenProps(userId, proxy);
            
            if (smartcardInfo == null) {
                writeMsg(errorOut, mMsgs.get("token_not_found", userId));
                exitValue = 2;
            } else {
                //get the token type
                String clientType = (String) smartcardInfo.get("PoolClientType");

                LinkedList fields = new LinkedList();
                fields.add("name");
                fields.add("assignmentType");
                fields.add("poolId");

                LinkedList desktopDetails = 
                    proxy.getPoolDektopClient().getAssignedDesktops(userId);

                // Unlike doUserDesktops, no client-type check is applied before building the
                // table.
                OutputTable userTable = new OutputTable();
                userTable.addColumn(
                    mMsgs.get("table_desktop_header"), 
                    20, 
                    true);
                userTable.addColumn(
                    mMsgs.get("table_desktopid_header"), 
                    15, 
                    true);
                userTable.addColumn(
                    mMsgs.get("table_pool_header"), 
                    25, 
                    true);
                userTable.addColumn(
                    mMsgs.get("table_assignment_header"), 
                    10, 
                    false);
                userTable.addColumn(
                    mMsgs.get("table_default_header"), 
                    10, 
                    false);

                Iterator desktopIt = desktopDetails.iterator();
                
                while (desktopIt.hasNext()) {
                    Hashtable desktopAssignment = (Hashtable) desktopIt.next();
                    String desktopId = (String) desktopAssignment.get("id");
                        
                    //get the desktop assignment type
                    Hashtable desktopDisplayInfo = 
                        proxy.getDesktop().getInfo(desktopId, "desktop", fields);

                    //get pool name and id
                    String poolId = (String) desktopDisplayInfo.get("poolId");
                        
                    LinkedList poolFields = new LinkedList();
                    poolFields.add("name");

                    Hashtable poolDetails = proxy.getPool().getInfo(poolId, poolFields);

                    //set if default
                    boolean isDefaultDesktop = ((Boolean) desktopAssignment.get("isDefaultDesktop")).booleanValue();
                    String isDefault = (isDefaultDesktop) ? mMsgs.get("user_default_desktop_true") :
                        mMsgs.get("user_default_desktop_false");

                    //set type if permanent or temporary
                    String desktopType = 
                        PoolSubCommand.AssignmentType.getOutputValueOfCore(
                        (String)desktopDisplayInfo.get("assignmentType"), 
                            mMsgs);

                    String[] values = new String[] {
                        (String) desktopDisplayInfo.get("name"), //desktop
                        desktopId,
                        (String) poolDetails.get("name"), //pool
                        desktopType,
                        isDefault };
                    userTable.addRow(values);
                }

                out.write((parseableOption()) ? 
                    new ParseableOutputFormatter(userTable).getOutput() :
                    new ReadableOutputFormatter(userTable).getOutput());
            }
        } catch (ServiceException e) {
            writeMsg(errorOut, mMsgs.get("token_desktops_error"));
            writeEndOfLine(errorOut);
            writeMsg(errorOut, e.getMessage());
            exitValue = 1;
        }

        return exitValue;

    }
    
    /**
     * Finds a token entry by exact name: the registered-token search may return several entries,
     * and only one whose name equals tokenName is returned. Null means no exact match among the
     * first MAX_TOKEN_RESULT results.
     */
    private Hashtable getTokenProps(
            String tokenName, 
            MBeanProxyFactory proxy) throws Exception {
        
        List tokens = proxy.getTokenMgr().getRegisteredTokens(tokenName, false, MAX_TOKEN_RESULT);
        
        Iterator iterator = tokens.iterator();
        
        while (iterator.hasNext()) {
            Hashtable token = (Hashtable) iterator.next();
            
            if (tokenName.equals((String) token.get("name"))) {
                return token;
            }
        }
        
        return null;
        
    }
    
    /**
     * Accepts a token name of at most 64 characters that fits the pattern below; null is rejected
     * without matching.
     */
    private static boolean isSmartcardId(String propValue) {

        boolean isSmartcard = false;

        if ((propValue != null) && (propValue.length() <= 64)) {
                // The pattern wants exactly one dot. Each side starts with a letter (left) or
                // alphanumeric (right), may hold letters, digits, "-" and "_" in between, and must
                // end alphanumeric. "ab.c1" and "a.b" match; "a-.b", "ab", "a.b.c" and "_a.b" do
                // not.
                isSmartcard = Pattern.matches("[A-Za-z]{1}([A-Za-z0-9\\-\\_]*" +
                "[A-Za-z0-9]{1})?[\\.]{1}[A-Za-z0-9]{1}([A-Za-z0-9\\-\\_]*" +
                "[A-Za-z0-9]{1})?", propValue);
        }

        return isSmartcard;
    }

    /**
     * Creates a search-filter group from -p properties: name is required, comment is optional and
     * search-filter falls back to DEFAULT_FILTER. The group is always created with the fixed
     * "AdvancedSearchFilterEditor" policy type.
     */
    public int doGroupCreate(
            InputStream in,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws Exception {

        int exitValue = 0;

        try {
            Option properties = getOption(PROPERTY_OPT);
            
            // The name property is read without a null check, so it must be given.
            String name = (String) properties.getProperty(NAME_PROP).getValues().get(0);

            String comment = null;
            
            String searchFilter = null;

            if (properties.getProperty(COMMENT_PROP).getValues() != null)
               comment = (String) properties.getProperty(COMMENT_PROP).getValues().get(0);

            if (properties.getProperty(SEARCHFILTER_PROP).getValues() != null) {
               searchFilter = (String) properties.getProperty(SEARCHFILTER_PROP).getValues().get(0);
            } else {
                searchFilter = DEFAULT_FILTER;
            }

            String policyType = "AdvancedSearchFilterEditor";
            
            proxy.getUserDir().createSearchFilterGroup(name, comment, searchFilter, policyType);

            writeMsg(out, mMsgs.get("create_group_success", name));
        } catch (ServiceException e) {
            writeMsg(errorOut, mMsgs.get("create_group_error"));
            writeEndOfLine(errorOut);
            writeMsg(errorOut, e.getMessage());
            exitValue = 1;
        }

        return exitValue;

    }
    
    /**
     * Deletes the named search-filter groups in one service call. Found groups are struck from the
     * operand list; whatever is left is reported as not found with exit value 2, while the found
     * groups are still deleted.
     */
    public int doGroupDelete(
            InputStream in,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws Exception {

        int exitValue = 0;
        
        try {
            LinkedList groupIds = new LinkedList();
            LinkedList groupNames = new LinkedList();
            
            List groupList = getOperand().getValues();
            
            // getSearchGroups returns groups in directory order, one entry per matching operand,
            // so a name typed twice yields the group twice.
            LinkedList groupsToDelete = this.getSearchGroups(groupList, proxy);
            
            Iterator groups = groupsToDelete.iterator();
            
            while (groups.hasNext()) {
                Hashtable group = (Hashtable) groups.next();

                groupIds.add((String)group.get("id"));
                groupNames.add((String) group.get("name"));
                
                //remove from list of operands
                String name = (String) group.get("name");
                // Removes the first equal entry from the operand list; a name typed twice that
                // matched is removed twice, once per returned entry, so nothing is left for it.
                groupList.remove(name);
            }

            if (groupList.size() > 0) {
                writeMsg(errorOut, mMsgs.get("group_not_found", groupList.toString()));
                exitValue = 2;
            }

            // Skipped when no operand matched, so an empty id list never reaches
            // deleteSearchFilterGroups.
            if (groupIds.size() > 0) {
                proxy.getUserDir().deleteSearchFilterGroups(groupIds);
                
                writeMsg(out, mMsgs.get("delete_group_success", groupNames));
            }
            
        } catch (ServiceException e) {
            writeMsg(errorOut, mMsgs.get("error_reading_data_group"));
            writeEndOfLine(errorOut);
            writeMsg(errorOut, e.getMessage());
            exitValue = 1;
        }

        return exitValue;

    }
    
    /**
     * Lists the names of all search-filter groups in a single-column table.
     */
    public int doGroupList(
            InputStream in,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws Exception {

        int exitValue = 0;
        
        try {
            OutputTable groupTable = new OutputTable();
        
            groupTable.addColumn(
                mMsgs.get("table_name_header"), 
                20, 
                true);
                        
            LinkedList groupList = proxy.getUserDir().getSearchFilterGroups();
            
            Iterator groups = groupList.iterator();
            while (groups.hasNext()) {
                Hashtable group = (Hashtable) groups.next();
                
                String name = (String) group.get("name"); 

                String[] values = new String[] { name };
                groupTable.addRow(values);
            }
            
            out.write((parseableOption()) ? 
                new ParseableOutputFormatter(groupTable).getOutput() :
                new ReadableOutputFormatter(groupTable).getOutput());

        } catch (ServiceException e) {
            writeMsg(errorOut, mMsgs.get("error_reading_data_group"));
            writeEndOfLine(errorOut);
            writeMsg(errorOut, e.getMessage());
            exitValue = 1;
        }

        return exitValue;

    }
    
    /**
     * Updates a search-filter group named by the operand: comment, search-filter and name under -p
     * become description, SearchFilterString and name. An unknown group returns 2; with no
     * recognized property nothing is written and 0 is returned.
     */
    public int doGroupSetProps(
            InputStream in,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws Exception {

        int exitValue = 0;
        
        try {
            String name = (String) getOperand().getValues().get(0);
            
            // Only confirms the group exists; the returned entry is not otherwise used.
            Hashtable groupInfo = getSearchGroups(name, proxy);
            
            if (groupInfo == null) {
                writeMsg(errorOut, mMsgs.get("group_not_found", name));
                exitValue = 2;
                return exitValue;
            }

            Hashtable propMap = new Hashtable();

            Option groupProperties = getOption(PROPERTY_OPT);
            
            if (groupProperties.getProperty(COMMENT_PROP).getValues() != null) {
                propMap.put("description", 
                    groupProperties.getProperty(COMMENT_PROP).getValues().get(0));
            }

            if (groupProperties.getProperty(SEARCHFILTER_PROP).getValues() != null) {
                propMap.put("SearchFilterString", 
                    groupProperties.getProperty(SEARCHFILTER_PROP).getValues().get(0));
            }
            
            if (groupProperties.getProperty(NAME_PROP).getValues() != null) {
                propMap.put("name", 
                    groupProperties.getProperty(NAME_PROP).getValues().get(0));
            }
            
            if (!propMap.isEmpty()) {
                // setInfo is keyed by the group's current name, so a rename and other changes are
                // applied in one call.
                proxy.getPoolDektopClient().setInfo(name, propMap);

                writeMsg(out, mMsgs.get("group_setprops_success"));
            }
                
        } catch (ServiceException e) {
            writeMsg(errorOut, mMsgs.get("error_reading_data_group"));
            writeEndOfLine(errorOut);
            writeMsg(errorOut, e.getMessage());
            exitValue = 1;
        }

        return exitValue;
        
    }
    
    /**
     * Prints the requested group properties, description and search filter, from the group entry,
     * always in readable format.
     */
    public int doGroupGetProps(
            InputStream in,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws Exception {

        int exitValue = 0;

        try {
            String name = (String) getOperand().getValues().get(0);
            
            Hashtable groupInfo = getSearchGroups(name, proxy);

            if (groupInfo == null) {
                writeMsg(errorOut, mMsgs.get("group_not_found", name));
                exitValue = 2;
                return exitValue;
            }

            Option groupProperties = getOption(PROPERTY_OPT);

            OutputPropList groupList = new OutputPropList();
            
            if (groupProperties.getProperty(COMMENT_PROP).getValues() != null) {
                groupList.addProperty(mMsgs.get("comments_label_small"), 
                    (String) groupInfo.get("description"));
            }
            if (groupProperties.getProperty(SEARCHFILTER_PROP).getValues() != null) {
                groupList.addProperty(mMsgs.get("searchfilter_label"), 
                    (String) groupInfo.get("SearchFilterString"));
            }

            out.write(new ReadableOutputFormatter(groupList).getOutput());
                
        } catch (ServiceException e) {
            writeMsg(errorOut, mMsgs.get("error_reading_data_group"));
            writeEndOfLine(errorOut);
            writeMsg(errorOut, e.getMessage());
            exitValue = 1;
        }

        return exitValue;
        
    }
    
    /**
     * Assigns each found group to each pool in -p. Unknown groups are reported first with exit
     * value 2 and then left out; for every found pool one success message lists all groups
     * assigned to it.
     */
    public int doGroupAssign(
            InputStream in,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws Exception {

        int exitValue = 0;

        try {

            List poolVals = getOption(POOL_OPT).getValues();
            List groupList = getOperand().getValues();
            
            LinkedList groupsToAssign = this.getSearchGroups(groupList, proxy);

            Iterator groups = groupsToAssign.iterator();
            while (groups.hasNext()) {
                Hashtable group = (Hashtable) groups.next();
                
                //remove from list of operands
                String name = (String) group.get("name");
                groupList.remove(name);
            }

            if (groupList.size() > 0) {
                writeMsg(errorOut, mMsgs.get("group_not_found", groupList.toString()));
                exitValue = 2;
            }

            // poolVals is iterated without a null check, so this command expects -p to be given.
            Iterator pools = poolVals.iterator();
            while (pools.hasNext()) {
                String poolName = (String) pools.next();
                String poolId = PoolSubCommand.getPoolId(poolName, proxy);

                if (poolId != null) {

                    LinkedList assignedGroups = new LinkedList();
                    
                    Iterator assignmentIt = groupsToAssign.iterator();

                    while (assignmentIt.hasNext()) {
                        Hashtable group = (Hashtable) assignmentIt.next();

                        String groupName = (String) group.get("name");
                        // Groups are identified to assignPool by name, not by id.
                        proxy.getPoolDektopClient().assignPool(groupName, poolId);
                        
                        assignedGroups.add((String) group.get("name"));
                    }
                    
                    if (assignedGroups.size() > 0) {
                        writeMsg(out, mMsgs.get("group_assignpool_success", 
                            assignedGroups.toString(), poolName));
                    }
                } else {
                    writeMsg(errorOut, mMsgs.get("pool_not_found", poolName));
                    exitValue = 2;
                }
            }
        } catch (ServiceException e) {
            writeMsg(errorOut, mMsgs.get("error_reading_data_group"));
            writeEndOfLine(errorOut);
            writeMsg(errorOut, e.getMessage());
            exitValue = 1;
        }

        return exitValue;
    }

    /**
     * Removes pool assignments from each found group: without -p every assigned pool is removed;
     * with -p only the named pools. An unknown pool sets exit value 1 here, while an unknown group
     * sets 2.
     */
    public int doGroupUnassign(
            InputStream in,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws Exception {

        int exitValue = 0;

        try {
            List poolVals = getOption(POOL_OPT).getValues();
            List groupList = getOperand().getValues();
            
            LinkedList groupsToUnassign = this.getSearchGroups(groupList, proxy);

            Iterator groups = groupsToUnassign.iterator();
            while (groups.hasNext()) {
                Hashtable group = (Hashtable) groups.next();
                
                //remove from list of operands
                String name = (String) group.get("name");
                groupList.remove(name);
            }

            if (groupList.size() > 0) {
                writeMsg(errorOut, mMsgs.get("group_not_found", groupList.toString()));
                exitValue = 2;
            }

            if (poolVals == null) {
                Iterator groupsToRemove = groupsToUnassign.iterator();
                while (groupsToRemove.hasNext()) {
                    Hashtable group = (Hashtable) groupsToRemove.next();

                    String name = (String) group.get("name");

                    LinkedList assignedPools = new LinkedList();

                    // The group name is the client id passed to getAssignedPools and unassignPool.
                    LinkedList pools = proxy.getPoolDektopClient().getAssignedPools(name);
                        
                    Iterator poolIt = pools.iterator();
            
                    while (poolIt.hasNext()) {
                        Hashtable pool = (Hashtable) poolIt.next();

                        proxy.getPoolDektopClient().unassignPool(name, (String)pool.get("id"));
                        assignedPools.add((String)pool.get("id"));
                    }

                    // The message lists the ids of the pools removed, not their names, and is
                    // written even when the group had none, showing "[]".
                    writeMsg(out, mMsgs.get("group_unassignpool_success", name, 
                        assignedPools.toString()));
                }
            } else {
            
                Iterator pools = poolVals.iterator();

                while (pools.hasNext()) {
                    String poolName = (String) pools.next();
                    String poolId = PoolSubCommand.getPoolId(poolName, proxy);

                    if (poolId != null) {

                        LinkedList assignedGroups = new LinkedList();

                        Iterator assignmentIt = groupsToUnassign.iterator();

                        while (assignmentIt.hasNext()) {
                            Hashtable group = (Hashtable) assignmentIt.next();

                            String groupName = (String) group.get("name");
                            proxy.getPoolDektopClient().unassignPool(groupName, poolId);

                            assignedGroups.add((String) group.get("name"));
                        }

                        if (assignedGroups.size() > 0) {
                            writeMsg(out, mMsgs.get("group_unassignpool_success", 
                                assignedGroups.toString(), poolName));
                        }
                    } else {
                        writeMsg(errorOut, mMsgs.get("pool_not_found", poolName));
                        exitValue = 1;
                    }
                }
            }
        } catch (ServiceException e) {
            writeMsg(errorOut, mMsgs.get("error_reading_data_group"));
            writeEndOfLine(errorOut);
            writeMsg(errorOut, e.getMessage());
            exitValue = 1;
        }

        return exitValue;
    }

    /**
     * Shows the pools a single search-filter group is assigned to, one pool name per row; an
     * unknown group returns 2.
     */
    public int doGroupShow(
            InputStream in,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws Exception {

        int exitValue = 0;

        try {
            String name = (String) getOperand().getValues().get(0);
            
            Hashtable groupInfo = getSearchGroups(name, proxy);
            
            if (groupInfo == null) {
                writeMsg(errorOut, mMsgs.get("group_not_found", name));
                exitValue = 2;
                return exitValue;
            }
            
            OutputTable groupTable = new OutputTable();
        
            groupTable.addColumn(
                mMsgs.get("table_pool_header"), 
                40, 
                true);
                        
            // Assignments are looked up by the group name from the stored entry, then each pool id
            // is resolved to a name below.
            LinkedList pools = proxy.getPoolDektopClient().getAssignedPools((String) groupInfo.get("name"));
            
            LinkedList fields = new LinkedList();
            fields.add("name");

            Iterator poolIt = pools.iterator();
                
            while (poolIt.hasNext()) {
                Hashtable assignment = (Hashtable) poolIt.next();

                String poolId = (String) assignment.get("id");
                Hashtable poolInfo = proxy.getPool().getInfo(poolId, fields);

                String[] values = new String[] { (String) poolInfo.get("name") };
                groupTable.addRow(values);
            }

            out.write((parseableOption()) ? 
                new ParseableOutputFormatter(groupTable).getOutput() :
                new ReadableOutputFormatter(groupTable).getOutput());

        } catch (ServiceException e) {
            writeMsg(errorOut, mMsgs.get("error_reading_data_group"));
            writeEndOfLine(errorOut);
            writeMsg(errorOut, e.getMessage());
            exitValue = 1;
        }

        return exitValue;
    }
    
    /**
     * Returns the groups whose name equals one of the given names, in the order the directory
     * lists the groups. A group is added once per equal name in the list, so duplicates in names
     * give duplicates in the result; names that match nothing are simply absent.
     */
    private LinkedList<Hashtable<String,Object>> getSearchGroups(
        List<String> names, MBeanProxyFactory proxy) throws Exception {
        
            LinkedList searchGroups = proxy.getUserDir().getSearchFilterGroups();
        
            LinkedList filteredList = new LinkedList();
            
            Iterator groups = searchGroups.iterator();
            while (groups.hasNext()) {
                Hashtable group = (Hashtable) groups.next();
                String groupName = (String)group.get("name");
                
                Iterator matches = names.iterator();
                while (matches.hasNext()) {
                    String name = (String) matches.next();
                    
                    if (name.equals(groupName)) {
                        filteredList.add(group);
                    }
                }
            }
            
            return filteredList;
    }
    
    /**
     * Single-name form: returns the first matching group or null when none matches.
     */
    private Hashtable<String, Object> getSearchGroups(String groupName, 
        MBeanProxyFactory proxy) throws Exception {
        
        LinkedList names = new LinkedList();
        names.add(groupName);
        
        LinkedList groups = getSearchGroups(names, proxy);
        
        if (groups.isEmpty()) {
            return null;
        } else {
            return (Hashtable)groups.get(0);
        }
        
    }

    /* Directory methods */
    public int doDirectoryAdd(
            InputStream in,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws Exception {

        // Creates the user directory from -p properties. After refusing with 1 if a directory
        // already exists, it parses auth-type, checks the location and credential properties that
        // fit the mode (each problem returns 2), tests connectivity, creates the directory, then
        // adds each host. A ServiceException after creation removes the new directory again.
        int exitValue = 0;
        
        Option properties = getOption(PROPERTY_OPT);
        
        boolean dirCreated = false;
        
        try {
            
            // Only one directory may exist; this check comes before any property is read.
            if (proxy.getUserDirMgr().existsUserDir()) {
                writeMsg(errorOut, mMsgs.get("directory_already_exists"));
                return 1;
            }
            
            //  parse required values
            String inputAuthType = (String) 
                properties.getProperty(AUTHTYPE_PROP).getValues().get(0);
            // auth-type must be given; the typed value is matched against the localized labels,
            // not the stored values.
            AuthenticationType authType = 
                AuthenticationType.valueOfOutput(inputAuthType, mMsgs);
            
            if (authType == null) {
                writeMsg(errorOut, 
                    mMsgs.get("directory_add_authtype_error", 
                    properties.getProperty(AUTHTYPE_PROP).getName()));
                exitValue = 2;
                return exitValue;
            }
            
            LinkedList hosts = new LinkedList();
            String basedn = "";
            
           // LDAP modes need hosts and reject addomain, with basedn optional and defaulting to
           // empty; other modes need addomain and reject hosts and basedn, and the domain is
           // carried in the same basedn variable.
           if (authType.isLdap()) {
                
                //make sure domain isn't set
                if (properties.getProperty(ADDOMAIN_PROP).getValues() != null) {
                    writeMsg(errorOut, mMsgs.get("directory_invalid_parameter", ADDOMAIN_PROP));
                    exitValue = 2;
                    return exitValue;
                }
             
                if (properties.getProperty(HOSTS_PROP).getValues() == null) {
                    writeMsg(errorOut, mMsgs.get("directory_add_prop_missing", 
                        properties.getProperty(HOSTS_PROP).getName(), inputAuthType));
                    exitValue = 2;
                    return exitValue;
                }
                
                // For SECURE a certificate is fetched for each host while the host list is built,
                // so an unreachable host can fail here with a ServiceException.
                hosts = getHosts(proxy, 
                    properties.getProperty(HOSTS_PROP).getValues(),
                    authType.isSecure());
                
                // An empty host list after parsing is treated as an invalid host value and returns
                // 2.
                if (hosts.isEmpty()) {
                    writeMsg(errorOut, 
                        mMsgs.get("directory_add_authtype_error", 
                        properties.getProperty(HOSTS_PROP).getName()));
                    exitValue = 2;
                    return exitValue;
                }
                
                //base dn
                if (properties.getProperty(BASEDN_PROP).getValues() != null) {
                    basedn = 
                        (String) properties.getProperty(BASEDN_PROP).getValues().get(0);
                }
            } else {
            
                //make sure hosts and basedn aren't set
                if (properties.getProperty(HOSTS_PROP).getValues() != null) {
                    writeMsg(errorOut, mMsgs.get("directory_invalid_parameter", HOSTS_PROP));
                    exitValue = 2;
                    return exitValue;
                }
                
                if (properties.getProperty(BASEDN_PROP).getValues() != null) {
                    writeMsg(errorOut, mMsgs.get("directory_invalid_parameter", BASEDN_PROP));
                    exitValue = 2;
                    return exitValue;
                }
                
                if (properties.getProperty(ADDOMAIN_PROP).getValues() == null) {
                    writeMsg(errorOut, mMsgs.get("directory_add_prop_missing", 
                        properties.getProperty(ADDOMAIN_PROP).getName(), inputAuthType));
                    exitValue = 2;
                    return exitValue;
                }
                                
                //domain
                basedn = (String) properties.getProperty(ADDOMAIN_PROP).getValues().get(0);
                
                // PUBLICKEY gets its host list from the domain; for KERBEROS the list stays empty.
                if (authType.isPublicKey()) {
                    hosts = proxy.getUserDirMgr().getSSLHosts(basedn);
                }
            }
            
            String username = "";
            // Blank username and password are passed for modes that take no credentials.
            char[] password = "".toCharArray();
            
            if (authType.needsCredentials()) {
                //username is required
                if (properties.getProperty(USERNAME_PROP).getValues() == null) {
                    writeMsg(errorOut, mMsgs.get("directory_add_prop_missing", 
                        properties.getProperty(USERNAME_PROP).getName(), inputAuthType));
                    exitValue = 2;
                    return exitValue;
                } else {
                    username = (String)properties.getProperty(USERNAME_PROP).getValues().get(0);
                }
                
                //make sure a password is present
                if (properties.getProperty(PASSWORD_PROP).getValues() == null) {
                    String msg = mMsgs.get("enter_password_empty");
                    // With no password property the password is read from input after the
                    // enter_password_empty prompt, so scripts can leave it off the command line.
                    String passwordRead = getFromInput(in, out, msg);
                    
                    password = passwordRead.toCharArray();
                } else {
                    password = 
                        ((String)properties.getProperty(PASSWORD_PROP).getValues().get(0)).toCharArray();
                }

                // An empty password, typed or given, returns 2 before any service call.
                if (password.length == 0) {
                    writeMsg(errorOut, mMsgs.get("directory_password_null"));
                    exitValue = 2;
                    return exitValue;
                }
            } else {
                
                //shouldn't get password or username
                if (properties.getProperty(PASSWORD_PROP).getValues() != null) {
                    // Modes without credentials refuse a password or username outright instead of
                    // ignoring them.
                    writeMsg(errorOut, mMsgs.get("directory_invalid_parameter", PASSWORD_PROP));
                    exitValue = 2;
                    return exitValue;
                }
                
                if (properties.getProperty(USERNAME_PROP).getValues() != null) {
                    writeMsg(errorOut, mMsgs.get("directory_invalid_parameter", USERNAME_PROP));
                    exitValue = 2;
                    return exitValue;
                }
            }
            
            //check connectivity
            proxy.getUserDirMgr().checkUserDirConnectivity(
                authType.getCoreValue(),
                hosts,
                basedn,
                username,
                password);
            
            //add the directory
            proxy.getUserDirMgr().createUserDir(
                authType.getCoreValue(),
                basedn,
                username,
                password);
                        
            // Connectivity is checked before createUserDir, and this flag is set only after
            // createUserDir returns, so a failed check leaves nothing to remove. Hosts are added
            // afterwards, and a failure while adding them makes the catch below destroy the
            // directory just created.
            dirCreated = true;
            
            // Host order comes from the UserDirHostOrder value getHosts set, i.e. the order the
            // hosts were typed.
            Iterator hostsIterator = hosts.iterator();
            
            while (hostsIterator.hasNext()) {
                Hashtable host = (Hashtable) hostsIterator.next();
                proxy.getUserDirMgr().addUserDirHost(
                    (String)host.get("UserDirIpOrDns"), 
                    (Integer)host.get("UserDirPort"),
                    (X509Certificate)host.get("UserDirSslCertificate"),
                    (Integer)host.get("UserDirHostOrder"));
                    
                // For SECURE and PUBLICKEY each host's certificate is printed after the host is
                // added.
                if (authType.isSecure()) {
                    this.showCertificate(out, (X509Certificate)host.get("UserDirSslCertificate"));
                }
            }
             
            //done
            writeMsg(out, mMsgs.get("directory_add_success"));
            
        } catch (ServiceException e) {
            
            // Errors while removing the directory are swallowed so the original failure is still
            // the one reported.
            try {
                if (dirCreated) {
                    proxy.getUserDirMgr().destroyUserDir();
                }
            } catch (ServiceException f) { }
            
            writeMsg(errorOut, mMsgs.get("directory_add_error"));
            writeEndOfLine(errorOut);
            writeMsg(errorOut, e.getMessage());
            exitValue = 1;
        }
        
        return exitValue;
    }

    /**
     * Removes the user directory. A missing directory returns 1; a directory in use returns 2
     * unless -f was given, which skips the in-use check.
     */
    public int doDirectoryRemove(
            InputStream in,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws Exception {

        int exitValue = 0;
        
        boolean forceRemove = false;
        if (getOption(FORCE_OPT).getValues() != null) {
            forceRemove = true;
        }
        
        try {
            if (proxy.getUserDirMgr().existsUserDir() == false) {
                writeMsg(errorOut, mMsgs.get("directory_not_exist"));
                exitValue = 1;
                return exitValue;
            }
            
            if (!forceRemove && proxy.getUserDirMgr().isUserDirInUse()) {
                writeMsg(errorOut, mMsgs.get("directory_remove_use"));
                exitValue = 2;
                return exitValue;
            }
            
            //remove the directory
            proxy.getUserDirMgr().destroyUserDir();
             
            //done
            writeMsg(out, mMsgs.get("directory_remove_success"));
            
        } catch (ServiceException e) {
            writeMsg(errorOut, mMsgs.get("directory_remove_error"));
            writeEndOfLine(errorOut);
            writeMsg(errorOut, e.getMessage());
            exitValue = 1;
        }

        return exitValue;

    }

    /**
     * Prints the requested directory properties. The stored auth type is always read, since it
     * decides whether basedn and hosts or addomain apply and whether a username is shown; it is
     * printed only if auth-type was asked for.
     */
    public int doDirectoryGetProps(
            InputStream in,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws Exception {

        int exitValue = 0;

        try {
            if (proxy.getUserDirMgr().existsUserDir() == false) {
                writeMsg(errorOut, mMsgs.get("directory_not_exist"));
                exitValue = 1;
                return exitValue;
            }

            Option dirProperties = getOption(PROPERTY_OPT);
                    
            LinkedList attrs = new LinkedList();
            // UserDirUsername and UserDirInfo are fetched only when a property needing them was
            // requested.
            attrs.add("UserDirAuthType");
            if (dirProperties.getProperty(USERNAME_PROP).getValues() != null) {
                attrs.add("UserDirUsername");
            }
            if (dirProperties.getProperty(ADDOMAIN_PROP).getValues() != null ||
                dirProperties.getProperty(BASEDN_PROP).getValues() != null) {
                attrs.add("UserDirInfo");
            }
            
            Hashtable dirInfo = proxy.getUserDir().getInfo(attrs);
            
            OutputPropList directoryList = new OutputPropList();

            AuthenticationType authType = 
                AuthenticationType.valueOfCore((String)dirInfo.get("UserDirAuthType"));
            
            if (dirProperties.getProperty(AUTHTYPE_PROP).getValues() != null) {
                directoryList.addProperty(mMsgs.get("directory_authtype"), 
                    authType.getOutputValue(mMsgs));
            }
                
            if (authType.isLdap()) {
                if (dirProperties.getProperty(BASEDN_PROP).getValues() != null) {
                    directoryList.addProperty(mMsgs.get("directory_basedn"), 
                        (String) dirInfo.get("UserDirInfo"));
                }

                if (dirProperties.getProperty(HOSTS_PROP).getValues() != null) {
                    LinkedList hosts = proxy.getUserDirMgr().getUserDirHosts();
                    
                    LinkedList hostAttr = new LinkedList();
                    hostAttr.add("UserDirIpOrDns");
                    hostAttr.add("UserDirPort");
                    hostAttr.add("UserDirHostOrder");
                    String hostString = "UserDirIpOrDns";
                    String portString = "UserDirPort";
                    String orderString = "UserDirHostOrder";

                    //order the hosts
                    TreeMap<Integer, String> treeMap = new TreeMap<Integer, String>();

                    // Each host id is resolved to host, port and order, then written as
                    // "host:port".
                    Iterator hostIterator = hosts.iterator();
            
                    while (hostIterator.hasNext()) {
                        String hostName = (String)hostIterator.next();                
                        Hashtable host = proxy.getUserDirMgr().getUserDirHostInfo(hostName, hostAttr);
            
                        String ipOrDns = (String)host.get(hostString);
                        int port = ((Integer)host.get(portString)).intValue();
                
                        String hostPort = ipOrDns + HOST_PORT_SEPARATOR + Integer.toString(port);
                        // The TreeMap sorts by UserDirHostOrder, so orders {1: "b:389", 0:
                        // "a:636"} print as a:636, b:389; two hosts with the same order keep only
                        // the later one.
                        treeMap.put((Integer)host.get(orderString), hostPort);
                    } 
                    
                    directoryList.
                        addProperty(mMsgs.get("directory_hosts"), treeMap.values());
                }
            } else {
                if (dirProperties.getProperty(ADDOMAIN_PROP).getValues() != null) {
                    directoryList.addProperty(mMsgs.get("directory_addomain"), 
                        (String) dirInfo.get("UserDirInfo"));
                }
            }
            
            // The username is shown only for modes that use credentials and only when asked for.
            if (authType.needsCredentials() && 
                dirProperties.getProperty(USERNAME_PROP).getValues() != null) {
                directoryList.addProperty(mMsgs.get("directory_username"), 
                    (String) dirInfo.get("UserDirUsername"));
            }

            out.write(new ReadableOutputFormatter(directoryList).getOutput());
                
        } catch (ServiceException e) {
            writeMsg(errorOut, mMsgs.get("directory_readdata_error"));
            writeEndOfLine(errorOut);
            writeMsg(errorOut, e.getMessage());
            exitValue = 1;
        }

        return exitValue;
        
    }

    /**
     * Changes directory settings. It reads the stored mode, location, username, password and
     * hosts, applies the -p changes over them, checks each change against the resulting mode,
     * tests connectivity with the merged values, writes only the changed attributes, and finally
     * replaces the host list if new hosts were given.
     */
    public int doDirectorySetProps(
            InputStream in,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws Exception {

        int exitValue = 0;

        try {
            if (proxy.getUserDirMgr().existsUserDir() == false) {
                writeMsg(errorOut, mMsgs.get("directory_not_exist"));
                exitValue = 1;
                return exitValue;
            }
            
            // The password is fetched too, so the connectivity check can use the stored one when
            // no new password is given.
            LinkedList attrs = new LinkedList();
            attrs.add("UserDirAuthType");
            attrs.add("UserDirInfo");
            attrs.add("UserDirUsername");
            attrs.add("UserDirPassword");
            
            Hashtable dirInfo = proxy.getUserDir().getInfo(attrs);
            
            AuthenticationType authType = 
                AuthenticationType.valueOfCore((String)dirInfo.get("UserDirAuthType"));
            String domainOrBasedn = (String)dirInfo.get("UserDirInfo");
            String username = (String)dirInfo.get("UserDirUsername");
            // The stored password is read as a char array, the same type that is written back.
            char[] password = (char[])dirInfo.get("UserDirPassword");
            
            //get the hosts
            LinkedList userDirHosts = proxy.getUserDirMgr().getUserDirHosts();

            LinkedList hostAttr = new LinkedList();
            hostAttr.add("UserDirIpOrDns");
            hostAttr.add("UserDirPort");
            hostAttr.add("UserDirHostOrder");   
            
            LinkedList hosts = new LinkedList();
                    
            Iterator existingHosts = userDirHosts.iterator();
            
            while (existingHosts.hasNext()) {
                String hostId = (String) existingHosts.next();
                // Existing hosts are loaded without certificates; they are used for the
                // connectivity check when no new hosts are given.
                hosts.add(proxy.getUserDirMgr().getUserDirHostInfo(hostId, hostAttr));
            }
            
            Option dirProperties = getOption(PROPERTY_OPT);
            
            Hashtable propTable = new Hashtable();
            boolean updateHosts = false;

            // Starts as the stored mode so all later checks use the resulting mode whether or not
            // auth-type is changed.
            AuthenticationType newAuthType = authType;
            
            if (dirProperties.getProperty(AUTHTYPE_PROP).getValues() != null) {
                newAuthType = AuthenticationType.valueOfOutput(
                    (String)dirProperties.getProperty(AUTHTYPE_PROP).getValues().get(0),
                        mMsgs);
                
                if (newAuthType == null) {
                    writeMsg(errorOut, 
                        mMsgs.get("directory_add_authtype_error", 
                        dirProperties.getProperty(AUTHTYPE_PROP).getName()));
                    exitValue = 2;
                    return exitValue;
                }
                
                //check if auth type can be changed without removing the directory first
                if (!authType.isNewTypeValid(newAuthType)) {
                    // A change across families, e.g. SIMPLE to KERBEROS, is refused with exit
                    // value 2; the message names both modes.
                    writeMsg(errorOut, 
                        mMsgs.get("directory_setprops_invalid_authtype",
                        authType.getOutputValue(mMsgs), 
                        newAuthType.getOutputValue(mMsgs)));
                    exitValue = 2;
                    return exitValue;
                }
                
                // Written only when auth-type was given, so propTable carries just the changed
                // attributes.
                propTable.put("UserDirAuthType", newAuthType.getCoreValue());
            }
            
            if (newAuthType.isLdap()) {
                //make sure domain isn't set
                if (dirProperties.getProperty(ADDOMAIN_PROP).getValues() != null) {
                    writeMsg(errorOut, mMsgs.get("directory_invalid_parameter", ADDOMAIN_PROP));
                    exitValue = 2;
                    return exitValue;
                }
                
                //base dn
                if (dirProperties.getProperty(BASEDN_PROP).getValues() != null) {
                    domainOrBasedn = 
                        (String) dirProperties.getProperty(BASEDN_PROP).getValues().get(0);
                    // The base DN is trimmed before it is stored, but the untrimmed value is used
                    // for the connectivity check.
                    propTable.put("UserDirInfo", domainOrBasedn.trim());
                }
                
                //hosts
                if (dirProperties.getProperty(HOSTS_PROP).getValues() != null) {
                    //check if there's a valid host specified
                    hosts = getHosts(proxy, 
                        dirProperties.getProperty(HOSTS_PROP).getValues(),
                        newAuthType.isSecure());
                    
                    // Marks that the stored hosts must be replaced after setInfo; the new list is
                    // also what the connectivity check uses.
                    updateHosts = true;
                    
                    if (hosts.isEmpty()) {
                        writeMsg(errorOut, 
                            mMsgs.get("directory_add_authtype_error", 
                            dirProperties.getProperty(HOSTS_PROP).getName()));
                        exitValue = 2;
                        return exitValue;
                    }
                }
            } else {
                //make sure hosts and basedn aren't set
                if (dirProperties.getProperty(HOSTS_PROP).getValues() != null) {
                    writeMsg(errorOut, mMsgs.get("directory_invalid_parameter", HOSTS_PROP));
                    exitValue = 2;
                    return exitValue;
                }
                
                if (dirProperties.getProperty(BASEDN_PROP).getValues() != null) {
                    writeMsg(errorOut, mMsgs.get("directory_invalid_parameter", BASEDN_PROP));
                    exitValue = 2;
                    return exitValue;
                }
                
                //domain
                if (dirProperties.getProperty(ADDOMAIN_PROP).getValues() != null) {
                    domainOrBasedn =
                        (String)dirProperties.getProperty(ADDOMAIN_PROP).getValues().get(0);
                    propTable.put("UserDirInfo", domainOrBasedn.trim());
                }
                
                if (newAuthType.isPublicKey()) {
                    // For PUBLICKEY the hosts come from the domain, new or stored, but updateHosts
                    // stays false, so the stored host entries are not replaced.
                    hosts = proxy.getUserDirMgr().getSSLHosts(domainOrBasedn);
                }
            }
            
            if (newAuthType.needsCredentials()) {

                //when switching from authentication type without credentials
                //username is required
                if (!authType.needsCredentials() &&
                    dirProperties.getProperty(USERNAME_PROP).getValues() == null) {
                    // A username is required only when moving from a mode without credentials; for
                    // a mode that already had one, the stored username stays.
                    writeMsg(errorOut, mMsgs.get("directory_add_prop_missing", 
                        dirProperties.getProperty(USERNAME_PROP).getName(), newAuthType.getOutputValue(mMsgs)));
                    exitValue = 2;
                    return exitValue;
                }
                
                // username
                if (dirProperties.getProperty(USERNAME_PROP).getValues() != null) {
                    // Giving a username always brings a password with it: typed from -p or read
                    // after a prompt, and it must not be empty.
                    username = (String)dirProperties.getProperty(USERNAME_PROP).getValues().get(0);
                    propTable.put("UserDirUsername", username);
                
                    //password
                    if (dirProperties.getProperty(PASSWORD_PROP).getValues() == null) {
                        String msg = mMsgs.get("enter_password_empty");
                        // Prompted the same way as in doDirectoryAdd when the password property is
                        // missing.
                        String passwordRead = getFromInput(in, out, msg);
                    
                        password = passwordRead.toCharArray();
                    } else { 
                        password = ((String)dirProperties.
                            getProperty(PASSWORD_PROP).getValues().get(0)).
                                toCharArray();
                    }
                
                    if (password.length == 0) {
                        writeMsg(errorOut, mMsgs.get("directory_password_null"));
                        exitValue = 2;
                        return exitValue;
                    }
                    propTable.put("UserDirPassword", password);
                } else {
                    if (dirProperties.getProperty(PASSWORD_PROP).getValues() != null) {
                        // A password alone, without a new username, replaces the stored password
                        // and keeps the stored username.
                        password = ((String)dirProperties.
                            getProperty(PASSWORD_PROP).getValues().get(0)).
                                toCharArray();

                        propTable.put("UserDirPassword", password);
                    }
                }
            } else {
                //shouldn't get password or username
                if (dirProperties.getProperty(PASSWORD_PROP).getValues() != null) {
                    writeMsg(errorOut, mMsgs.get("directory_invalid_parameter", PASSWORD_PROP));
                    exitValue = 2;
                    return exitValue;
                }
                
                if (dirProperties.getProperty(USERNAME_PROP).getValues() != null) {
                    writeMsg(errorOut, mMsgs.get("directory_invalid_parameter", USERNAME_PROP));
                    exitValue = 2;
                    return exitValue;
                }
                
                //if switching from auth type that has a username
                if (authType.needsCredentials()) {
                    // Moving from a mode with credentials to one without clears both stored values
                    // by writing empty ones.
                    username = "";
                    password = "".toCharArray();
                    
                    propTable.put("UserDirUsername", username);
                    propTable.put("UserDirPassword", password);
                }
            }
            
            //check connectivity
            proxy.getUserDirMgr().checkUserDirConnectivity(
                newAuthType.getCoreValue(),
                hosts,
                domainOrBasedn,
                username,
                password);
            
            //set
            proxy.getUserDir().setInfo(propTable);

            //update the hosts if needed
            if (updateHosts) {
                // Only reached when hosts were given for an LDAP mode: every stored host is
                // removed first, then the new ones are added in their typed order, after setInfo
                // has already succeeded.
                Iterator hostIterator = userDirHosts.iterator();

                while (hostIterator.hasNext()) {
                    String hostId = (String)hostIterator.next();
                    proxy.getUserDirMgr().removeUserDirHost(hostId);
                } 

                Iterator newHosts = hosts.iterator();
            
                while (newHosts.hasNext()) {
                    Hashtable host = (Hashtable) newHosts.next();
                    proxy.getUserDirMgr().addUserDirHost(
                        (String)host.get("UserDirIpOrDns"), 
                        (Integer)host.get("UserDirPort"),
                        (X509Certificate)host.get("UserDirSslCertificate"),
                        (Integer)host.get("UserDirHostOrder"));
                        
                    // Certificates are printed for SECURE hosts as they are added.
                    if (newAuthType.isSecure()) {
                        this.showCertificate(out, (X509Certificate)host.get("UserDirSslCertificate"));
                    }
                }
            }
             
            //done
            writeMsg(out, mMsgs.get("directory_setprops_success"));
            
        } catch (ServiceException e) {
            writeMsg(errorOut, mMsgs.get("directory_setprops_error"));
            writeEndOfLine(errorOut);
            writeMsg(errorOut, e.getMessage());
            exitValue = 1;
        }
        
        return exitValue;
    }

    /**
     * Prints all directory settings: auth type, then hosts sorted by order plus base DN for LDAP
     * modes, or the AD domain otherwise, then the username for modes that use credentials.
     */
    public int doDirectoryShow(
            InputStream in,
            Writer out,
            Writer errorOut,
            MBeanProxyFactory proxy) throws Exception {

        int exitValue = 0;

        try {
            if (proxy.getUserDirMgr().existsUserDir() == false) {
                writeMsg(errorOut, mMsgs.get("directory_not_exist"));
                exitValue = 1;
                return exitValue;
            }
            
            LinkedList attrs = new LinkedList();
            attrs.add("UserDirAuthType");
            attrs.add("UserDirInfo");
            attrs.add("UserDirUsername");
            
            Hashtable dirInfo = proxy.getUserDir().getInfo(attrs);
            
            OutputPropList directoryList = new OutputPropList();

            AuthenticationType authType = 
                AuthenticationType.valueOfCore((String)dirInfo.get("UserDirAuthType"));
                
            directoryList.addProperty(mMsgs.get("directory_authtype"), 
                authType.getOutputValue(mMsgs));
            
            if (authType.isLdap()) {
                //get the hosts
                LinkedList userDirHosts = proxy.getUserDirMgr().getUserDirHosts();

                LinkedList hostAttr = new LinkedList();
                hostAttr.add("UserDirIpOrDns");
                hostAttr.add("UserDirPort");
                hostAttr.add("UserDirHostOrder");
                String hostString = "UserDirIpOrDns";
                String portString = "UserDirPort";
                String orderString = "UserDirHostOrder";

                //order the hosts
                TreeMap<Integer, String> treeMap = new TreeMap<Integer, String>();

                Iterator hostIterator = userDirHosts.iterator();
            
                while (hostIterator.hasNext()) {
                    String hostId = (String)hostIterator.next();                
                    Hashtable host = proxy.getUserDirMgr().getUserDirHostInfo(hostId, hostAttr);
            
                    String ipOrDns = (String)host.get(hostString);
                    int port = ((Integer)host.get(portString)).intValue();
                
                    String hostPort = ipOrDns + HOST_PORT_SEPARATOR + Integer.toString(port);
                    // Same ordering as in doDirectoryGetProps: the host order value is the TreeMap
                    // key, so hosts print sorted by it.
                    treeMap.put((Integer)host.get(orderString), hostPort);
                } 
                    
                directoryList.
                    addProperty(mMsgs.get("directory_hosts"), treeMap.values());

                directoryList.addProperty(mMsgs.get("directory_basedn"), 
                    (String) dirInfo.get("UserDirInfo"));
                
            } else {
                directoryList.addProperty(mMsgs.get("directory_addomain"), 
                    (String) dirInfo.get("UserDirInfo"));
            }
            
            if (authType.needsCredentials()) {
                directoryList.addProperty(mMsgs.get("directory_username"), 
                    (String) dirInfo.get("UserDirUsername"));
            }

            out.write(new ReadableOutputFormatter(directoryList).getOutput());
                
        } catch (ServiceException e) {
            writeMsg(errorOut, mMsgs.get("directory_readdata_error"));
            writeEndOfLine(errorOut);
            writeMsg(errorOut, e.getMessage());
            exitValue = 1;
        }

        return exitValue;
    }
    
    /**
     * Parses "host" or "host:port" entries into host tables with UserDirIpOrDns, UserDirPort and
     * UserDirHostOrder, the order being the position in the input starting at 0. With useSsl each
     * entry also gets the certificate fetched from that host and port.
     */
    private LinkedList<Hashtable<String,Object>> getHosts(
            MBeanProxyFactory proxy,
            List<String> hostInput,
            boolean useSsl) throws ServiceException {
            
        LinkedList hosts = new LinkedList();
            
        Iterator hostList = hostInput.iterator();
        
        int order = 0;
        
        while (hostList.hasNext()) {
            String hostNameOrIp = (String) hostList.next();
            
            // Only the first colon splits host from port; "h:1:2" leaves "1:2" as the port text,
            // which fails to parse.
            int indexOfColon = hostNameOrIp.indexOf(HOST_PORT_SEPARATOR);
            
            int port = -1;
            String host = hostNameOrIp;
            
            if (indexOfColon == -1) {
                // No port given: "ldap1" becomes port 389, or 636 when useSsl is true.
                port = (useSsl)? DEFAULT_LDAPS_PORT : DEFAULT_LDAP_PORT;
            } else {
                host = hostNameOrIp.substring(0, indexOfColon);
                String portString = hostNameOrIp.substring(
                    indexOfColon + HOST_PORT_SEPARATOR.length());

                try {
                    // A port that is not a number, e.g. "ldap1:abc", is turned into a
                    // ServiceException with directory_invalid_host, which the callers report as a
                    // service error.
                    port = Integer.parseInt(portString);
                } catch (NumberFormatException e) {
                    throw new ServiceException(mMsgs.get("directory_invalid_host"));
                }
            }
            
            // Explicit and default ports alike go through Validator.validatePort before any
            // certificate is fetched.
            Validator.validatePort(port);
            
            Hashtable hostInfo = new Hashtable();
            
            if (useSsl) {
                hostInfo.put("UserDirSslCertificate", 
                    proxy.getUserDirMgr().getCertificate(host, port));
            }   
            
            hostInfo.put("UserDirIpOrDns", host);
            hostInfo.put("UserDirPort", port);
            // The post-increment gives the first host order 0, the second 1, and so on.
            hostInfo.put("UserDirHostOrder", order++);

            hosts.add(hostInfo);
        }
        
        return hosts;
            
    }
    
    /**
     * Prints one certificate as a nested property list: its MD5 digest plus company, city, state
     * and country read from the issuer's name.
     */
    private void showCertificate(Writer out, X509Certificate certificate)
        throws Exception {
        
        /* Format of certificate information
         * Certificate
         *   MD5 -> x
         *   Company -> x
         *   City -> x
         *   State -> x
         *   Country -> x
         */
        OutputPropList certificateInfo = new OutputPropList();
        OutputPropList detailsList = new OutputPropList();
        // The digest is computed by CertImport over the certificate with the "MD5" algorithm name.
        String md5 = CertImport.getDigest(certificate, "MD5");
        detailsList.addProperty(mMsgs.get("md5_label"), md5);

        //get the company, city, state and country

        String x500Principal = certificate.getIssuerX500Principal().getName(X500Principal.RFC1779);

        // The issuer name is rendered in RFC 1779 form, and each Utilities helper reads one field
        // out of that string.
        String company = Utilities.getCompanyFromCertificate(x500Principal);
        detailsList.addProperty(mMsgs.get("company_label"), company);

        String city = Utilities.getCityFromCertificate(x500Principal);
        detailsList.addProperty(mMsgs.get("city_label"), city);

        String state = Utilities.getStateFromCertificate(x500Principal);
        detailsList.addProperty(mMsgs.get("state_label"), state);

        String country = Utilities.getCountryFromCertificate(x500Principal);
        detailsList.addProperty(mMsgs.get("country_label"), country);

        // The details list is nested as the value of the certificate label, giving the two-level
        // layout described above.
        certificateInfo.addProperty(mMsgs.get("certificate_label"), detailsList);

        //show
        out.write(new com.sun.vda.cli.framework.output.ReadableOutputFormatter(certificateInfo).getOutput());
    }

    /**
     * Escapes "*", "(" and ")" as "\2a", "\28" and "\29", the LDAP filter escapes for those
     * characters, so typed text is matched literally; for example "a*(b)" becomes "a\2a\28b\29".
     * Other characters, including the backslash, pass unchanged.
     */
    private String encodeQueryText(String query) {
        
        //escape the following characters
        String encodedQuery = query.replace("*", "\\2a").
                replace("(", "\\28").
                replace(")", "\\29");
        
        return encodedQuery;
        
    }
}
