/*
 * Implements the get, set and reset actions for the global settings of the command-line tool. Each
 * action is driven by which properties the user named under the option "p". Every action checks
 * each known property in turn, maps the command-line name to the field name the global-property
 * service uses, and makes one batched call through the MBeanProxyFactory: getProperties with a
 * table of field/value pairs, setProperties with new values, or resetProperties with a list of
 * field names. Three private enums translate between the stored "enabled"/"disabled" values and
 * localized labels from the message bundle in mMsgs. Each action returns 0 on success and 1 when
 * the service throws ServiceException; set also returns 2 for invalid enabled/disabled input.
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
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * SettingsSubCommand provides the implementation of global
 * settings CLI subcommand/s
 */
public class SettingsSubCommand extends SubCommand {
    /**
     * Command-line property names as the user types them under option "p". Several differ from the
     * service field names they map to, so each method does its own translation.
     */
    private static final String CLIENT_AUTH_PROP = "clientauthentication";
    /**
     * Maps to the service field "vboxConnectTimeout" in all three methods; the dotted form is only
     * the command-line name.
     */
    private static final String VBOX_WS_CONNECT_TIMEOUT =
                                            "vbox.connect.timeout";
    /**
     * Maps to the service field "vboxRequestTimeout"; keep the pair identical in get, set and
     * reset so a user name always reaches the same field.
     */
    private static final String VBOX_WS_REQUEST_TIMEOUT =
                                            "vbox.request.timeout";
    /**
     * Each LDAP constant below maps to a camel-case service field, for example
     * "ldap.user.object.filter" to "ldapUserObjectFilter". Properties such as "msiscsi.timeout"
     * and "hv.use.cached.ip" have no constant; they are repeated as literals, so renaming one
     * means editing every occurrence.
     */
    private static final String LDAP_USER_OBJECT_FILTER_PROP =
                                            "ldap.user.object.filter";
    private static final String LDAP_USER_SEARCH_FILTER_PROP =
                                            "ldap.user.search.filter";
    private static final String LDAP_USERID_SEARCH_ATTR_PROP =
                                            "ldap.userid.attributes";
    private static final String LDAP_USER_MEMBER_ATTR_PROP =
                                            "ldap.user.member.attributes";
    private static final String LDAP_GROUP_OBJECT_FILTER_PROP =
                                            "ldap.group.object.filter";
    private static final String LDAP_GROUP_SEARCH_FILTER_PROP =
                                            "ldap.group.search.filter";
    private static final String LDAP_GROUP_MEMBER_ATTR_PROP =
                                            "ldap.group.member.attributes";
    private static final String LDAP_GROUP_SHORT_ATTR_PROP =
                                            "ldap.group.short.attributes";
    private static final String LDAP_CONTAINER_OBJECT_FILTER_PROP =
                                            "ldap.container.object.filter";
    private static final String LDAP_CONTAINER_SEARCH_FILTER_PROP =
                                            "ldap.container.search.filter";
    private static final String LDAP_ATTR_PROP =
                                            "ldap.default.attributes";
    /**
     * Maps to the service field "SearchLdapWithWildCard", whose stored value goes through the
     * LdapSearchWildCard enum in both directions.
     */
    private static final String LDAP_SEARCH_WILDCARD_PROP =
                             "ldap.search.wildcard";
    /**
     * Message bundle used for output labels, success and error texts, and the enabled/disabled
     * labels. Set input is matched against these localized texts, so what a user may type depends
     * on the bundle contents.
     */
    private Message mMsgs = new Message("com.sun.vda.cli.CLIMessages");

   /** Gets the properties of the global setting
    *
    * @param input command line input
    * @param stdout standard output
    * @param stderr standard error
    * @param factory service proxy factory
    * @return  command exit code
    * @throws Exception
    */    
    public int doGetProps(InputStream input,
                      Writer      stdout,
                      Writer      stderr,
                      MBeanProxyFactory factory) throws Exception {
       
        // Stays 0 unless the service call fails; other exceptions are not caught here and leave
        // the method through its throws clause.
        int retCode = 0;
        
        try {
            // Maps service field name to a string value and is passed whole to getProperties.
            // Hashtable rejects null keys and values, so every value paired below must be a
            // non-null string.
            Hashtable fieldsToGet = new Hashtable();
            // All checks read this one option. A property counts as requested when getValues() is
            // not null, whatever values it carries; the values themselves are ignored by the get
            // action.
            Option option = getOption("p");

            // check for values and add all options to get call
            if (option.getProperty(CLIENT_AUTH_PROP).getValues() != null) {
                // The paired value is the stored form returned by getDefault().getValue(), which
                // is "enabled", not a localized label.
                fieldsToGet.put(
                            "clientauthentication",
                            ClientAuthentication.getDefault().getValue()
                             );
            }

            if (option.getProperty(VBOX_WS_CONNECT_TIMEOUT).getValues() !=
                                                                    null) {
                // String.valueOf(5000) yields the string "5000"; the timeout fields are paired
                // with decimal strings rather than Integer objects.
                fieldsToGet.put("vboxConnectTimeout",
                                String.valueOf(5000)
                               );
            }

            if (option.getProperty(VBOX_WS_REQUEST_TIMEOUT).getValues() !=
                                                                     null) {
                fieldsToGet.put("vboxRequestTimeout",
                                String.valueOf(10000)
                               );
            }

            // Literal property name with no constant; the same literal must also appear in the
            // output section below or the fetched value is never printed.
            if (option.getProperty("msiscsi.timeout").getValues()
                                                               != null) {
                fieldsToGet.put(
                            "msiscsi.timeout",
                            String.valueOf(30)
                           );
            }

            if (option.getProperty("msiscsi.retries").getValues()
                                                            != null) {
                fieldsToGet.put(
                            "msiscsi.retries",
                            String.valueOf(5)
                               );
            }

            if (option.getProperty("msiscsi.retry.interval").
                                   getValues() != null) {
                fieldsToGet.put(
                       "msiscsi.retry.interval",
                       String.valueOf(15)
                               );
            }

            if (option.getProperty("hv.use.cached.ip").
                                   getValues() != null) {
                // Paired with "enabled", the value of the HVUseCachedIP default.
                fieldsToGet.put(
                                "hv.use.cached.ip",
                                HVUseCachedIP.getDefault().getValue());
            }

            if (option.getProperty(LDAP_USER_OBJECT_FILTER_PROP).
                                                            getValues() != 
                                                            null) {
                // The LDAP filter and attribute-list strings below are paired verbatim with their
                // fields; nothing in this class parses or checks them.
                fieldsToGet.put(
                      "ldapUserObjectFilter",
                      "(&(|(objectclass=user)(objectclass=person)(objectclass=inetOrgPerson)(objectclass=organizationalPerson))(!(objectclass=computer)))"
                               );
            }

            if (option.getProperty(LDAP_USER_SEARCH_FILTER_PROP).
                                   getValues() != null) {
                // "$SEARCH_STRING" is literal text in these strings; no substitution of it happens
                // in this class.
                fieldsToGet.put(
                "ldapUserSearchFilter",
                "(|(cn=$SEARCH_STRING)(uid=$SEARCH_STRING)(mail=$SEARCH_STRING))"
                               );
            }

            if (option.getProperty(LDAP_USERID_SEARCH_ATTR_PROP).
                                   getValues() != null) {
                // Attribute lists are paired as single comma-separated strings, not as separate
                // entries.
                fieldsToGet.put(
                    "ldapUserIdAttributes",
                    "uid,sAMAccountName"
                               );
            }

            if (option.getProperty(LDAP_USER_MEMBER_ATTR_PROP).
                                   getValues() != null) {
                fieldsToGet.put(
                 "ldapUserMemberAttributes",
                 "memberof,primaryGroupID"
                               );
            }

            if (option.getProperty(LDAP_GROUP_OBJECT_FILTER_PROP).
                                       getValues() != null) {
                 fieldsToGet.put(
                    "ldapGroupObjectFilter",
                    "(|(objectclass=group)(objectclass=groupofnames)(objectclass=groupofuniquenames))"
                                );
            }

            if (option.getProperty(LDAP_GROUP_SEARCH_FILTER_PROP).
                                     getValues() != null) {
                fieldsToGet.put(
                    "ldapGroupSearchFilter",
                    "(|(dc=$SEARCH_STRING)(o=$SEARCH_STRING)(ou=$SEARCH_STRING)(cn=$SEARCH_STRING)(uid=$SEARCH_STRING)(mail=$SEARCH_STRING))"
                               );
            }

            if (option.getProperty(LDAP_GROUP_MEMBER_ATTR_PROP).
                                   getValues() != null) {
                fieldsToGet.put(
               "ldapGroupMemberAttributes",
               "member,uniquemember"
                               );
            }

            if (option.getProperty(LDAP_GROUP_SHORT_ATTR_PROP).
                                   getValues() != null) {
                fieldsToGet.put(
            "ldapGroupShortAttributes",
            "primaryGroupToken"
                               );
            }

            if (option.getProperty(LDAP_CONTAINER_OBJECT_FILTER_PROP).
                                   getValues() != null) {
                fieldsToGet.put(
             "ldapContainerObjectFilter",
             "(|(objectclass=domain)(objectclass=organization)(objectclass=organizationalUnit)(objectclass=container))"
                               );
            }

            if (option.getProperty(LDAP_CONTAINER_SEARCH_FILTER_PROP).
                getValues() != null) {
                fieldsToGet.put(
                "ldapContainerSearchFilter",
                "(|(cn=$SEARCH_STRING)(dc=$SEARCH_STRING)(ou=$SEARCH_STRING))"
                               );
            }

            if (option.getProperty(LDAP_ATTR_PROP).
                getValues() != null) {
                fieldsToGet.put(
           "ldapDefaultAttributes",
           "dc,o,ou,cn,uid,mail,member,uniquemember,memberof,sAMAccountName,primaryGroupToken,primaryGroupID"
                               );
            }

            if (option.getProperty(LDAP_SEARCH_WILDCARD_PROP).
                getValues() != null) {
                // The service field name differs in style from the others
                // ("SearchLdapWithWildCard"); it must match the key read back further down.
                fieldsToGet.put(
           "SearchLdapWithWildCard",
           LdapSearchWildCard.getDefault().getValue()
                              );
            }
            
            if (option.getProperty("storage.query.size.interval").
                getValues() != null) {
                // Paired with the string "180" made by String.valueOf.
                fieldsToGet.put(
           "storage.query.size.interval",
           String.valueOf(180)
                              );
            }            

            // One service call covers every requested field. If it throws ServiceException,
            // control jumps to the catch block before anything is written to stdout, so the user
            // sees no partial listing.
            Hashtable props = factory.
                              getGlobalProperty().
                              getProperties(fieldsToGet);
            // Entries are added in the order of the checks below, which differs from the request
            // order above: hv.use.cached.ip is listed second, right after client authentication.
            OutputPropList outputList = new OutputPropList();

            if (option.getProperty(CLIENT_AUTH_PROP).getValues() != null) {
                // getFromCore turns the stored string into a constant; a null from props.get or an
                // unrecognized value falls back to ENABLED, so a label is always printed. Example:
                // "disabled" maps to DISABLED, which prints the bundle text for "disabled_label".
                ClientAuthentication value =
                          ClientAuthentication.getFromCore((String)
                          props.get("clientauthentication")
                                                                    );
                outputList.addProperty(
                           mMsgs.get("setting_clientauth_label"),
                           value.getLabel(mMsgs)
                                      );
            }

            if (option.getProperty("hv.use.cached.ip").
                                   getValues() != null) {
                // Converted the same way as client authentication, so a missing or unknown stored
                // value prints as the enabled label.
                HVUseCachedIP value =
                          HVUseCachedIP.getFromCore((String)
                          props.get("hv.use.cached.ip")
                                                                    );
                // This entry's label is the property name itself rather than a text from the
                // message bundle.
                outputList.addProperty(
                           "hv.use.cached.ip",
                           value.getLabel(mMsgs)
                                      );
            }

            if (option.getProperty(VBOX_WS_CONNECT_TIMEOUT).getValues() !=
                                                                     null) {
                // The label comes from the bundle and the value is shown as returned. If the field
                // is absent, Hashtable.get gives null and that null is what reaches addProperty.
                outputList.addProperty(mMsgs.
                                       get("setting_vbox_connect_timeout_label"),
                    (String)props.get("vboxConnectTimeout")
                                        );
            }

            if (option.getProperty(VBOX_WS_REQUEST_TIMEOUT).getValues() !=
                                                                  null) {
                outputList.addProperty(mMsgs.
                                       get("setting_vbox_request_timeout_label"),
                    (String)props.get("vboxRequestTimeout")
                                        );
            }

            if (option.getProperty("msiscsi.timeout").getValues() !=
                                                                  null) {
                // The three msiscsi entries use their property names as labels and print the
                // returned strings unchanged.
                outputList.addProperty(
                    "msiscsi.timeout",
                    (String)props.get("msiscsi.timeout")
                                      );
            }
            if (option.getProperty("msiscsi.retries").getValues() !=
                                                                  null) {
                outputList.addProperty(
                    "msiscsi.retries",
                    (String)props.get("msiscsi.retries")
                                      );
            }
            if (option.getProperty("msiscsi.retry.interval").getValues() !=
                                                                  null) {
                outputList.addProperty(
                    "msiscsi.retry.interval",
                    (String)props.get("msiscsi.retry.interval")
                                      );
            }

            if (option.getProperty(LDAP_USER_OBJECT_FILTER_PROP).
                                                          getValues() !=
                                                                  null) {
                // The LDAP entries below print the returned strings exactly as stored, each under
                // its own bundle label.
                outputList.addProperty(mMsgs.
                                       get("setting_ldap_user_object_filter_label"),
                    (String)props.get("ldapUserObjectFilter")
                                         );
            }

            if (option.getProperty(LDAP_USER_SEARCH_FILTER_PROP).getValues() !=
                                                                   null) {
                outputList.addProperty(mMsgs.
                                       get("setting_ldap_user_search_filter_label"),
                    (String)props.get("ldapUserSearchFilter")
                                         );
            }

           if (option.getProperty(LDAP_USERID_SEARCH_ATTR_PROP).getValues()
                != null) {
                outputList.addProperty(mMsgs.
                                       get("setting_ldap_userid_search_attr_label"),
                    (String)props.get("ldapUserIdAttributes")
                                       );
           }

            if (option.getProperty(LDAP_USER_MEMBER_ATTR_PROP).getValues() !=
                                                                    null) {
                outputList.addProperty(mMsgs.
                                       get("setting_ldap_user_member_attr_label"),
                    (String)props.get("ldapUserMemberAttributes")
                                       );
            }

            if (option.getProperty(LDAP_GROUP_OBJECT_FILTER_PROP).getValues() !=
                                                                    null) {
                outputList.addProperty(mMsgs.
                                       get("setting_ldap_group_object_filter_label"),
                    (String)props.get("ldapGroupObjectFilter")
                                       );
            }

            if (option.getProperty(LDAP_GROUP_SEARCH_FILTER_PROP).getValues() !=
                                                                    null) {
                outputList.addProperty(mMsgs.
                                       get("setting_ldap_group_search_filter_label"),
                    (String)props.get("ldapGroupSearchFilter")
                                      );
            }

            if (option.getProperty(LDAP_GROUP_MEMBER_ATTR_PROP).getValues() !=
                                                                      null) {
                outputList.addProperty(mMsgs.
                                       get("setting_ldap_group_member_attr_label"),
                    (String)props.get("ldapGroupMemberAttributes")
                                      );
            }

            if (option.getProperty(LDAP_GROUP_SHORT_ATTR_PROP).getValues() !=
                                                                     null) {
                outputList.addProperty(mMsgs.
                                       get("setting_ldap_group_short_attr_label"),
                    (String)props.get("ldapGroupShortAttributes")
                                       );
            }

            if (option.getProperty(LDAP_CONTAINER_OBJECT_FILTER_PROP).getValues() !=
                                                                     null) {
                outputList.addProperty(mMsgs.
                                       get("setting_ldap_container_object_filter_label"),
                        (String)props.get("ldapContainerObjectFilter")
                                     );
            }

            if (option.getProperty(LDAP_CONTAINER_SEARCH_FILTER_PROP).getValues() !=
                                                                     null) {
                outputList.addProperty(mMsgs.
                                       get("setting_ldap_container_search_filter_label"),
                        (String)props.get("ldapContainerSearchFilter")
                                     );
            }

            if (option.getProperty(LDAP_ATTR_PROP).getValues() !=
                                                                 null) {
                // Label key has no "_label" suffix, unlike its neighbours; the key must exist in
                // the bundle under exactly this name.
                outputList.addProperty(mMsgs.get("setting_ldap_default_attr"),
                    (String)props.get("ldapDefaultAttributes"));
            }

            if (option.getProperty(LDAP_SEARCH_WILDCARD_PROP).getValues() !=
                                                                 null) {
                // Same fallback rule as the other enums: a null or unknown stored value is shown
                // as the enabled label.
                LdapSearchWildCard value =
                          LdapSearchWildCard.getFromCore((String)
                          props.get("SearchLdapWithWildCard")
                                                                    );
                outputList.addProperty(
                           mMsgs.get("setting_ldap_search_wildcard_label"),
                           value.getLabel(mMsgs)
                                      );
            }
            
            if (option.getProperty("storage.query.size.interval").getValues() != 
                                                                        null) {
                // The property name doubles as the bundle key for this entry's label.
                outputList.addProperty(
                           mMsgs.get("storage.query.size.interval"),
                           (String)props.get("storage.query.size.interval")
                );
            }
            // The whole list is rendered and written in one call, only after every requested entry
            // has been added.
            stdout.write(new ReadableOutputFormatter(outputList).getOutput());
        } catch (ServiceException e) {
            // Error output is the bundle's read-error text, a line break, then the service
            // exception's message.
            writeMsg(stderr, mMsgs.get("setting_read_error"));
            writeEndOfLine(stderr);
            writeMsg(stderr, e.getMessage());            
            // service error
            retCode = 1;
        }
       
        // Returns 0 after printing the listing, or 1 after a ServiceException.
        return retCode;        
    }

   /** Sets the properties of the global setting
    *
    * @param input command line input
    * @param stdout standard output
    * @param stderr standard error
    * @param factory service proxy factory
    * @return  command exit code
    * @throws Exception
    */
    public int doSetProps(InputStream input,
                      Writer      stdout,
                      Writer      stderr,
                      MBeanProxyFactory factory) throws Exception {
       
        // Exit code is 0 on success, 1 when the service throws, and 2 when an enabled/disabled
        // value cannot be matched; the 2 cases return directly from inside the try block.
        int retCode = 0;
        
        try {
            // Same option as the get action; only properties whose getValues() is non-null are
            // copied into the table.
            Option option = getOption("p");
            // Collects service field name to new string value. Only the properties the user
            // supplied are added, so setProperties receives only those fields.
            Hashtable props = new Hashtable();

            // check for values and add all options to set call, if user
            // did not input it we will ignore it
            if (option.getProperty(CLIENT_AUTH_PROP).
                                   getValues() != null) {
                // Only the first value of the property is used; any further values given for it
                // are ignored.
                String value = (String)option.getProperty(CLIENT_AUTH_PROP).
                                                          getValues().
                                                          get(0);
                // toValue compares the input case-insensitively with the localized labels. If the
                // bundle text for "enabled_label" were "Enabled", input "ENABLED" would give
                // "enabled"; input matching neither label gives null.
                String clientAuthValue = ClientAuthentication.toValue(mMsgs, value);

                // Validation happens before the single setProperties call, so returning here saves
                // nothing from this command, including properties already placed in the table.
                if (clientAuthValue == null) {
                    // The message is given the accepted choices as the lowercased labels joined by
                    // "|".
                    writeMsg(stderr, mMsgs.get("setting_clientauth_invalid",
                                               ClientAuthentication.getValidValues(mMsgs)));
                    // input error
                    return 2;
                }

                props.put("clientauthentication",
                          clientAuthValue);
            }

            if (option.getProperty("hv.use.cached.ip").
                                   getValues() != null) {
                // First value only, converted from a label to the stored form exactly as for
                // client authentication.
                String value =
                       (String)option.
                                getProperty("hv.use.cached.ip").
                                                          getValues().
                                                          get(0);
                String useCachedValue = HVUseCachedIP.toValue(mMsgs, value);

                if (useCachedValue == null) {
                    // Uses the generic enable/disable error text, naming the property and listing
                    // the two accepted labels.
                    writeMsg(stderr,
                             mMsgs.
                             get("invalid_enable_disable",
                             "hv.use.cached.ip",
                             HVUseCachedIP.getValidValues(mMsgs)));
                    // Invalid input exit code, returned before any property is sent to the
                    // service.
                    return 2;
                }

                props.put("hv.use.cached.ip",
                                                        useCachedValue);
            }

            if (option.getProperty(VBOX_WS_CONNECT_TIMEOUT).
                                   getValues() != null) {
                // The cast requires the first value to be an Integer; a value of another type
                // raises ClassCastException, which the ServiceException handler does not catch.
                // The Integer is sent as a decimal string, for example 5000 becomes "5000".
                props.put("vboxConnectTimeout",
                    ((Integer)option.getProperty(VBOX_WS_CONNECT_TIMEOUT).getValues().
                                                get(0)).toString()
                         );
            }

            if (option.getProperty(VBOX_WS_REQUEST_TIMEOUT).
                                   getValues() != null) {
                // Same Integer-to-string conversion as the connect timeout.
                props.put("vboxRequestTimeout",
                    ((Integer)option.getProperty(VBOX_WS_REQUEST_TIMEOUT).getValues().
                                                get(0)).toString()
                         );
            }

            if (option.getProperty("msiscsi.timeout").
                                   getValues() != null) {
                // The msiscsi settings below are converted the same way, each under a field name
                // equal to its property name.
                props.put("msiscsi.timeout",
                    ((Integer)option.
                              getProperty("msiscsi.timeout").getValues().
                              get(0)).toString()
                         );
            }

            if (option.getProperty("msiscsi.retries").
                                   getValues() != null) {
                props.put("msiscsi.retries",
                    ((Integer)option.getProperty("msiscsi.retries").getValues().
                              get(0)).toString()
                         );
            }

           if (option.getProperty("msiscsi.retry.interval").
                                  getValues() != null) {
                props.put("msiscsi.retry.interval",
                    ((Integer)option.getProperty("msiscsi.retry.interval").getValues().
                              get(0)).toString()
                         );
           }

            if (option.getProperty(LDAP_USER_OBJECT_FILTER_PROP).getValues() !=
                                                                  null) {
                // LDAP filters and attribute lists are passed on as the user typed them. No syntax
                // check happens here; any rejection would come from the service as a
                // ServiceException.
                props.put("ldapUserObjectFilter",
                          (String)option.getProperty(LDAP_USER_OBJECT_FILTER_PROP).getValues().get(0)
                         );
            }

            if (option.getProperty(LDAP_USER_SEARCH_FILTER_PROP).getValues() !=
                                                             null) {
                props.put("ldapUserSearchFilter",
                          (String)option.getProperty(LDAP_USER_SEARCH_FILTER_PROP).getValues().get(0));

            }

            if (option.getProperty(LDAP_USERID_SEARCH_ATTR_PROP).getValues() !=
                                                                    null) {
               // Attribute lists stay one comma-separated string; the first value is the whole
               // list.
               props.put("ldapUserIdAttributes",
                         (String)option.getProperty(LDAP_USERID_SEARCH_ATTR_PROP).getValues().get(0));
            }

            if (option.getProperty(LDAP_USER_MEMBER_ATTR_PROP).getValues() !=
                                                                   null) {
                props.put("ldapUserMemberAttributes",
                    (String)option.getProperty(LDAP_USER_MEMBER_ATTR_PROP).getValues().get(0));
            }

            if (option.getProperty(LDAP_GROUP_OBJECT_FILTER_PROP).getValues() !=
                                                                    null) {
                props.put("ldapGroupObjectFilter",
                (String)option.getProperty(LDAP_GROUP_OBJECT_FILTER_PROP).getValues().get(0));
            }

            if (option.getProperty(LDAP_GROUP_SEARCH_FILTER_PROP).getValues() !=
                                                                   null) {
                props.put("ldapGroupSearchFilter",
                         (String)option.getProperty(LDAP_GROUP_SEARCH_FILTER_PROP).getValues().get(0));
            }

            if (option.getProperty(LDAP_GROUP_MEMBER_ATTR_PROP).getValues() !=
                                                                  null) {
                props.put("ldapGroupMemberAttributes",
                         (String)option.getProperty(LDAP_GROUP_MEMBER_ATTR_PROP).getValues().get(0));
            }

            if (option.getProperty(LDAP_GROUP_SHORT_ATTR_PROP).getValues() !=
                                                                  null) {
                props.put("ldapGroupShortAttributes",
                         (String)option.getProperty(LDAP_GROUP_SHORT_ATTR_PROP).getValues().get(0));
            }

            if (option.getProperty(LDAP_CONTAINER_OBJECT_FILTER_PROP).getValues() !=
                                                                  null) {
                props.put("ldapContainerObjectFilter",
                         (String)option.getProperty(LDAP_CONTAINER_OBJECT_FILTER_PROP).getValues().get(0));
            }

            if (option.getProperty(LDAP_CONTAINER_SEARCH_FILTER_PROP).getValues() !=
                                                                  null) {
                props.put("ldapContainerSearchFilter",
                         (String)option.getProperty(LDAP_CONTAINER_SEARCH_FILTER_PROP).getValues().get(0));
            }

            if (option.getProperty(LDAP_ATTR_PROP).getValues() !=
                                                                 null) {
                props.put("ldapDefaultAttributes",
                         (String)option.getProperty(LDAP_ATTR_PROP).getValues().get(0));
            }

            if (option.getProperty(LDAP_SEARCH_WILDCARD_PROP).
                                   getValues() != null) {
                // The wildcard setting goes through LdapSearchWildCard.toValue, so it accepts the
                // same localized enabled/disabled labels as the other switches.
                String value = (String)option.getProperty(LDAP_SEARCH_WILDCARD_PROP).
                                                          getValues().
                                                          get(0);
                String searchWildValue = 
                        LdapSearchWildCard.toValue(mMsgs, value);

                // An unmatched label ends the command here with exit code 2 and nothing saved.
                if (searchWildValue == null) {
                    writeMsg(stderr, mMsgs.get("setting_ldap_search_wildcard_invalid",
                                               ClientAuthentication.getValidValues(mMsgs)));
                    return 2;
                }

                // Stored under the service field name "SearchLdapWithWildCard", the same key the
                // get action reads.
                props.put("SearchLdapWithWildCard",
                                                        searchWildValue);
            }
            
            if (option.getProperty("storage.query.size.interval").
                getValues() != null) {
                // Integer-to-string conversion like the timeouts; the cast has the same type
                // requirement.
                props.put(
                       "storage.query.size.interval",
                       ((Integer)option.getProperty("storage.query.size.interval").
                        getValues().get(0)).toString()
                );
            }

            // One call saves every collected entry together. If no known property was supplied,
            // the call is still made, with an empty table.
            factory.getGlobalProperty().setProperties(props);
            // Printed only when setProperties returns without throwing.
            writeMsg(stdout, mMsgs.get("setting_save_success"));
        } catch (ServiceException e) {
            // Same three-part error output as the get action, with the save-error text first.
            writeMsg(stderr, mMsgs.get("setting_save_error"));
            writeEndOfLine(stderr);
            writeMsg(stderr, e.getMessage());            
            retCode = 1;
        }
       
        // Reached with 0 or 1; the invalid-input exits with 2 returned earlier.
        return retCode;        
    }

   /** Resets the properties of the global setting
    *
    * @param input command line input
    * @param stdout standard output
    * @param stderr standard error
    * @param factory service proxy factory
    * @return  command exit code
    * @throws Exception
    */
    public int doResetProps(InputStream input,
                      Writer      stdout,
                      Writer      stderr,
                      MBeanProxyFactory factory) throws Exception { 

        // 0 on success, 1 when the service throws ServiceException.
        int retCode = 0;
        
        try {
            // Holds only service field names, no values; names are appended in the order the
            // checks below run.
            LinkedList fieldsToReset = new LinkedList();
            // A property is reset when it appears with non-null values under this option; its
            // values are not read.
            Option option = getOption("p");

            // check for values and add all options to reset call, if user
            // did not input it we will ignore it
            if (option.getProperty(CLIENT_AUTH_PROP).
                                   getValues() != null) {
                // Field names here must match those used by get and set, for example
                // "vboxConnectTimeout" for "vbox.connect.timeout".
                fieldsToReset.add("clientauthentication");
            }

            if (option.getProperty(VBOX_WS_CONNECT_TIMEOUT).
                                   getValues() != null) {
                fieldsToReset.add("vboxConnectTimeout");
            }

            if (option.getProperty(VBOX_WS_REQUEST_TIMEOUT).
                                   getValues() != null) {
                fieldsToReset.add("vboxRequestTimeout");
            }

            if (option.getProperty("msiscsi.timeout").
                                   getValues() != null) {
                // The msiscsi properties reset under field names equal to their property names.
                fieldsToReset.add("msiscsi.timeout");
            }

            if (option.getProperty("msiscsi.retries").
                                   getValues() != null) {
                fieldsToReset.add("msiscsi.retries");
            }

           if (option.getProperty("msiscsi.retry.interval").
                                  getValues() != null) {
                fieldsToReset.add("msiscsi.retry.interval");
           }

            if (option.getProperty(LDAP_USER_OBJECT_FILTER_PROP).getValues() !=
                                                                           null) {
                // LDAP names are translated to the same camel-case service fields the set action
                // writes.
                fieldsToReset.add("ldapUserObjectFilter");
            }

            if (option.getProperty(LDAP_USER_SEARCH_FILTER_PROP).getValues() !=
                                                             null) {
                fieldsToReset.add("ldapUserSearchFilter");
            }

            if (option.getProperty(LDAP_USERID_SEARCH_ATTR_PROP).getValues() !=
                                                             null) {
                fieldsToReset.add("ldapUserIdAttributes");
            }

            if (option.getProperty(LDAP_USER_MEMBER_ATTR_PROP).getValues() !=
                                                             null) {
                fieldsToReset.add("ldapUserMemberAttributes");
            }


            if (option.getProperty(LDAP_GROUP_OBJECT_FILTER_PROP).getValues() !=
                                                                    null) {
                fieldsToReset.add("ldapGroupObjectFilter");
            }

            if (option.getProperty(LDAP_GROUP_SEARCH_FILTER_PROP).getValues() !=
                                                               null) {
                fieldsToReset.add("ldapGroupSearchFilter");
            }

            if (option.getProperty(LDAP_GROUP_MEMBER_ATTR_PROP).getValues() !=
                                                                 null) {
                fieldsToReset.add("ldapGroupMemberAttributes");
            }

            if (option.getProperty(LDAP_GROUP_SHORT_ATTR_PROP).getValues() !=
                                                                 null) {
                fieldsToReset.add("ldapGroupShortAttributes");
            }

            if (option.getProperty(LDAP_CONTAINER_OBJECT_FILTER_PROP).getValues() !=
                                                                 null) {
                fieldsToReset.add("ldapContainerObjectFilter");
            }

            if (option.getProperty(LDAP_CONTAINER_SEARCH_FILTER_PROP).getValues() !=
                                                                 null) {
                fieldsToReset.add("ldapContainerSearchFilter");
            }

            if (option.getProperty(LDAP_ATTR_PROP).getValues() !=
                                                                 null) {
                fieldsToReset.add("ldapDefaultAttributes");
            }

            if (option.getProperty(LDAP_SEARCH_WILDCARD_PROP).
                                   getValues() != null) {
                // Uses the service field "SearchLdapWithWildCard", not the command-line name.
                fieldsToReset.add("SearchLdapWithWildCard");
            }

            if (option.getProperty("hv.use.cached.ip").
                                   getValues() != null) {
                // Checked near the end here, unlike in get and set, so its place in the list
                // differs; the list is only a set of names, so this order matters only if the
                // service depends on it.
                fieldsToReset.add("hv.use.cached.ip");
            }

            if (option.getProperty("storage.query.size.interval").
                                   getValues() != null) {
                fieldsToReset.add("storage.query.size.interval");
            }

            // One call resets every collected field; with no known property given, an empty list
            // is still passed.
            factory.getGlobalProperty().resetProperties(fieldsToReset);
            // Printed only after resetProperties returns without throwing.
            writeMsg(stdout, mMsgs.get("setting_reset_success"));
        } catch (ServiceException e) {
            // Same three-part error output, with the reset-error text first.
            writeMsg(stderr, mMsgs.get("setting_reset_error"));
            writeEndOfLine(stderr);
            writeMsg(stderr, e.getMessage());            
            retCode = 1;
        }
       
        // Returns 0 after a successful reset, otherwise 1.
        return retCode;
    }

    /**
     * Enumerated type for hv.use.cached.ip configuration
     * property.
     *
     */
    private enum HVUseCachedIP {
        // true
        ENABLED("enabled", "enabled_label"),
        // false 
        DISABLED("disabled", "disabled_label");

        /**
         * value is the stored form sent to and read from the service; label is a message-bundle
         * key, resolved to display text only when needed.
         */
        private final String value;
        private final String label;

        /**
         * Enum constructor; each constant fixes its stored value and bundle key once.
         */
        private HVUseCachedIP(String value, String label) {
            this.value = value;
            this.label = label;
        }

        /**
         * Looks the label key up in the given bundle on every call; nothing is cached, so output
         * follows whatever bundle is passed.
         */
        public String getLabel(Message msg) {
            return  msg.get(this.label);
        }

        public String getValue() {
            return value;
        }

        /**
         * Linear search over the two constants using case-sensitive equals. A null or unknown
         * value matches none, since equals(null) is false, and falls back to getDefault. Example:
         * "Disabled" with a capital D returns ENABLED.
         */
        public static HVUseCachedIP getFromCore(String value) {
            for (HVUseCachedIP prop : HVUseCachedIP.values()) {
                if (prop.getValue().equals(value)) {
                    return prop;
                }
            }
            return getDefault();
        }

        /**
         * ENABLED is used both as the value paired with the field in doGetProps and as the
         * fallback of getFromCore.
         */
        public static HVUseCachedIP getDefault() {
            return ENABLED;
        }

        /**
         * Case-insensitive match of user input against the two localized labels; ENABLED is tested
         * first. A null label matches neither, because equalsIgnoreCase(null) is false, so null is
         * returned and the caller reports invalid input.
         */
        public static String toValue(Message msgs, String label) {
            if (ENABLED.getLabel(msgs).equalsIgnoreCase(label)) {
                return ENABLED.getValue();
            } else if (DISABLED.getLabel(msgs).equalsIgnoreCase(label)) {
                return DISABLED.getValue();
            } else {
                return null;
            }
        }

        /**
         * Builds the help text of accepted input, for example bundle texts "Enabled" and
         * "Disabled" give "enabled|disabled". Labels are lowercased here, but toValue accepts any
         * case.
         */
        public static String getValidValues(Message msgs) {
            StringBuilder sb = new StringBuilder();
            sb.append(ENABLED.getLabel(msgs).toLowerCase()).append("|");
            sb.append(DISABLED.getLabel(msgs).toLowerCase());
            return sb.toString();
        }
    }

    /**
     * Enumerated type for LDAP wildcard search configuration
     * property.
     *
     */
    private enum LdapSearchWildCard {
        // true
        ENABLED("enabled", "enabled_label"),
        // false 
        DISABLED("disabled", "disabled_label");

        /**
         * Same pair as in the other enums: stored form plus bundle key for its display text.
         */
        private final String value;
        private final String label;

        private LdapSearchWildCard(String value, String label) {
            this.value = value;
            this.label = label;
        }

        /**
         * The display text comes from the bundle at call time, so it changes with the bundle
         * passed in.
         */
        public String getLabel(Message msg) {
            return  msg.get(this.label);
        }

        public String getValue() {
            return value;
        }

        /**
         * Maps the service value "SearchLdapWithWildCard" back to a constant with an exact,
         * case-sensitive comparison; null or anything unrecognized yields ENABLED.
         */
        public static LdapSearchWildCard getFromCore(String value) {
            for (LdapSearchWildCard prop : LdapSearchWildCard.values()) {
                if (prop.getValue().equals(value)) {
                    return prop;
                }
            }
            return getDefault();
        }

        /**
         * Default for this setting, also paired with the field in doGetProps.
         */
        public static LdapSearchWildCard getDefault() {
            return ENABLED;
        }

        /**
         * Returns "enabled" or "disabled" when the input equals a localized label, ignoring case;
         * otherwise null, which makes doSetProps exit with 2.
         */
        public static String toValue(Message msgs, String label) {
            if (ENABLED.getLabel(msgs).equalsIgnoreCase(label)) {
                return ENABLED.getValue();
            } else if (DISABLED.getLabel(msgs).equalsIgnoreCase(label)) {
                return DISABLED.getValue();
            } else {
                return null;
            }
        }

        /**
         * Produces the lowercased labels joined by "|", the same form as the other enums.
         */
        public static String getValidValues(Message msgs) {
            StringBuilder sb = new StringBuilder();
            sb.append(ENABLED.getLabel(msgs).toLowerCase()).append("|");
            sb.append(DISABLED.getLabel(msgs).toLowerCase());
            return sb.toString();
        }
    }

    /**
     * Enumerated type for client authentication configuration
     * property.
     *
     */
    private enum ClientAuthentication {
        // true
        ENABLED("enabled", "enabled_label"),
        // false 
        DISABLED("disabled", "disabled_label");

        /**
         * Stored "enabled"/"disabled" value and the bundle key of its label.
         */
        private final String value;
        private final String label;

        private ClientAuthentication(String value, String label) {
            this.value = value;
            this.label = label;
        }

        /**
         * Resolves this constant's label key in the given bundle on each call.
         */
        public String getLabel(Message msg) {
            return  msg.get(this.label);
        }

        public String getValue() {
            return value;
        }

        /**
         * Decodes the "clientauthentication" field returned by the service; exact match only, with
         * ENABLED as the fallback for null or unknown values.
         */
        public static ClientAuthentication getFromCore(String value) {
            for (ClientAuthentication prop : ClientAuthentication.values()) {
                if (prop.getValue().equals(value)) {
                    return prop;
                }
            }
            return getDefault();
        }

        /**
         * Default stored value, paired with the field in doGetProps and returned by getFromCore
         * when nothing matches.
         */
        public static ClientAuthentication getDefault() {
            return ENABLED;
        }

        /**
         * Converts a user-entered label to the stored value by case-insensitive comparison,
         * ENABLED first; returns null when neither label matches, including for null input.
         */
        public static String toValue(Message msgs, String label) {
            if (ENABLED.getLabel(msgs).equalsIgnoreCase(label)) {
                return ENABLED.getValue();
            } else if (DISABLED.getLabel(msgs).equalsIgnoreCase(label)) {
                return DISABLED.getValue();
            } else {
                return null;
            }
        }

        /**
         * Lists the two labels in lowercase separated by "|"; doSetProps passes this text to its
         * error messages.
         */
        public static String getValidValues(Message msgs) {
            StringBuilder sb = new StringBuilder();
            sb.append(ENABLED.getLabel(msgs).toLowerCase()).append("|");
            sb.append(DISABLED.getLabel(msgs).toLowerCase());
            return sb.toString();
        }
    }
}
