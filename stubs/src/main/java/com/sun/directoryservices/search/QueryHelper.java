/*
 * Stand-in for the directory client library (com.sun.directoryservices), which no package
 * registry serves: object type, filter and group membership checks, through JNDI.
 */
package com.sun.directoryservices.search;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryService;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NameNotFoundException;
import com.sun.directoryservices.service.ServiceURLFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

/**
 * Checks on entries, by the search controls of the service: "search.USER_OBJECT_FILTER",
 * "search.GROUP_OBJECT_FILTER", the member attributes of groups ("search.GROUP_MEMBER_ATTRS"),
 * the group attributes of members ("search.OBJECT_MEMBER_ATTRS", such as memberOf and
 * primaryGroupID), the short group ids ("search.GROUP_SHORT_ATTRS", such as primaryGroupToken)
 * and "search.NESTED_GROUP_DEPTH". DNs are relative to the base DN of the service.
 */
public class QueryHelper {

    private static final int SCOPE_OBJECT = 0;

    private DirectoryService mService;

    public QueryHelper(DirectoryService service) {
        mService = service;
    }

    public boolean isUserObject(String dn) throws NamingException {
        return matches(dn, (String) getControls().getValue("search.USER_OBJECT_FILTER"));
    }

    public boolean isGroupObject(String dn) throws NamingException {
        return matches(dn, (String) getControls().getValue("search.GROUP_OBJECT_FILTER"));
    }

    /**
     * @param filter an LDAP filter, or an LDAP URL ("ldap:///base??scope?filter", RFC 4516) whose
     * base and scope (base, one or sub) the entry must lie in as well
     * @return true if the entry exists and matches the LDAP filter
     */
    public boolean matches(String dn, String filter) throws NamingException {
        try {
            if (filter.regionMatches(true, 0, "ldap", 0, 4) && filter.contains("://")) {
                String[] parts = filter.substring(filter.indexOf('/', filter.indexOf("://") + 3) + 1).split("\\?", -1);
                LdapName base = new LdapName(mService.getFullDn(ServiceURLFactory.decodeDn(parts[0])));
                LdapName entry = new LdapName(mService.getFullDn(dn));
                String scope = parts.length > 2 ? parts[2] : "";
                if (!entry.startsWith(base) || (scope.equalsIgnoreCase("base") && entry.size() != base.size())
                        || (scope.equalsIgnoreCase("one") && entry.size() != base.size() + 1)) {
                    return false;
                }
                filter = parts.length > 3 && parts[3].length() > 0 ? ServiceURLFactory.decodeDn(parts[3]) : "(objectClass=*)";
            }
            return !mService.searchFull(mService.getFullDn(dn), SCOPE_OBJECT, filter, new String[0]).isEmpty();
        } catch (NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @return true if the user is a member of the group, directly or through groups nested up to
     * "search.NESTED_GROUP_DEPTH" levels below it
     */
    public boolean isMemberOf(String userDn, String groupDn) throws NamingException {
        DirectoryControls controls = getControls();
        String[] memberAttrs = controls.getValues("search.GROUP_MEMBER_ATTRS");
        String[] shortAttrs = controls.getValues("search.GROUP_SHORT_ATTRS");
        String[] objectMemberAttrs = controls.getValues("search.OBJECT_MEMBER_ATTRS");
        Object depthValue = controls.getValue("search.NESTED_GROUP_DEPTH");
        int depth = depthValue == null ? 0 : Integer.parseInt(String.valueOf(depthValue));

        LdapName user = new LdapName(mService.getFullDn(userDn));

        // The groups the user entry names (memberOf) and its short group ids (primaryGroupID).
        Set<Object> userValues = new HashSet<Object>();
        Attributes userAttrs = read(user, objectMemberAttrs);
        for (String id : objectMemberAttrs) {
            for (String value : values(userAttrs, id)) {
                userValues.add(value);
                LdapName name = toName(value);
                if (name != null) {
                    userValues.add(name);
                }
            }
        }

        String[] groupAttrIds = concat(memberAttrs, shortAttrs);
        Set<LdapName> seen = new HashSet<LdapName>();
        List<LdapName> level = new ArrayList<LdapName>();
        level.add(new LdapName(mService.getFullDn(groupDn)));
        for (int i = 0; i <= depth && !level.isEmpty(); i++) {
            List<LdapName> next = new ArrayList<LdapName>();
            for (LdapName group : level) {
                if (!seen.add(group)) {
                    continue;
                }
                if (userValues.contains(group)) {
                    return true;
                }
                Attributes groupAttrs = read(group, groupAttrIds);
                for (String id : shortAttrs) {
                    for (String value : values(groupAttrs, id)) {
                        if (userValues.contains(value)) {
                            return true;
                        }
                    }
                }
                for (String id : memberAttrs) {
                    for (String value : values(groupAttrs, id)) {
                        LdapName member = toName(value);
                        if (user.equals(member)) {
                            return true;
                        }
                        if (member != null) {
                            next.add(member);
                        }
                    }
                }
            }
            level = next;
        }
        return false;
    }

    private DirectoryControls getControls() {
        return mService.getGlobalControls();
    }

    /** Reads attributes of an entry by its full DN; an entry that does not exist has none. */
    private Attributes read(LdapName dn, String[] attrs) throws DirectoryServiceException {
        try {
            List<SearchResult> results = mService.searchFull(dn.toString(), SCOPE_OBJECT, "(objectClass=*)", attrs);
            return results.isEmpty() ? new BasicAttributes(true) : results.get(0).getAttributes();
        } catch (NameNotFoundException e) {
            return new BasicAttributes(true);
        }
    }

    private static List<String> values(Attributes attrs, String id) throws NamingException {
        List<String> result = new ArrayList<String>();
        Attribute attr = attrs.get(id);
        for (int i = 0; attr != null && i < attr.size(); i++) {
            result.add(String.valueOf(attr.get(i)));
        }
        return result;
    }

    private static LdapName toName(String dn) {
        try {
            return new LdapName(dn);
        } catch (InvalidNameException e) {
            return null;
        }
    }

    private static String[] concat(String[] a, String[] b) {
        String[] result = new String[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
