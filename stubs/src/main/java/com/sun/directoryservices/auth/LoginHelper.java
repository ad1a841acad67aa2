/*
 * Stand-in for the directory client library (com.sun.directoryservices), which no package
 * registry serves: logs users in to the directory and changes their passwords, through JNDI.
 */
package com.sun.directoryservices.auth;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryService;
import com.sun.directoryservices.service.DirectoryServiceException;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

/**
 * Finds a user by the "auth.USER_ID_FILTER" filters ("$user" stands for the user id, "$name" for
 * the part before '@') below the base DNs of the service, then binds as the entry found.
 * Controls given to an operation override those of the service.
 */
public class LoginHelper {

    /** Response control of a bind whose password has expired. */
    private static final String PASSWORD_EXPIRED_CONTROL = "2.16.840.1.113730.3.4.4";

    /** Active Directory bind errors: password expired (532), must be changed (773). */
    private static final String[] AD_PASSWORD_CHANGE_ERRORS = {"data 532", "data 773"};

    private static final int CODE_INVALID_CREDENTIALS = 49;

    private DirectoryService mService;

    public LoginHelper(DirectoryService service) {
        mService = service;
    }

    /**
     * Logs the user in and, if the credential holds a new password, changes the password
     * ("auth.PASSWORD_UPDATE_MODE" ldapuser: an LDAP modify of userPassword as the user; kpasswd:
     * DirectoryService.changeKerberosPassword before the login).
     *
     * @return a response with the user's full DN under "result.AUTH_DN"
     * @throws AuthenticationException if the user is not found, is ambiguous, or the password
     * is refused
     * @throws PasswordChangeRequiredException if the directory asks for a new password and
     * "auth.PASSWORD_CHANGE_REQUIRED" is not set
     */
    public DirectoryResponse authenticate(Credential cred, DirectoryControls controls)
            throws DirectoryServiceException {
        List<String> dns = findUser(cred, controls);
        if (dns.isEmpty()) {
            throw new AuthenticationException("User not found: " + cred.getUser(), response(CODE_INVALID_CREDENTIALS, controls));
        }
        if (dns.size() > 1 && !Boolean.TRUE.equals(getValue("auth.ATTEMPT_DISAMBIGUATION", controls))) {
            throw new AuthenticationException("User id is ambiguous: " + cred.getUser(), response(CODE_INVALID_CREDENTIALS, controls));
        }
        char[] password = cred.getPassword();
        if (password == null || password.length == 0) {
            // an empty password would make an unauthenticated bind, which servers accept
            throw new AuthenticationException("No password", response(CODE_INVALID_CREDENTIALS, controls));
        }

        AuthenticationException refused = null;
        for (String dn : dns) {
            LdapContext ctx = null;
            try {
                if (cred.getNewPassword() != null && "kpasswd".equals(getValue("auth.PASSWORD_UPDATE_MODE", controls))) {
                    // Kerberos changes the password with the old one, also one that must be changed
                    mService.changeKerberosPassword(dn, password, cred.getNewPassword());
                    password = cred.getNewPassword();
                }
                ctx = mService.createUserContext(dn, password);
                if (isPasswordExpired(ctx.getResponseControls())
                        && !Boolean.TRUE.equals(getValue("auth.PASSWORD_CHANGE_REQUIRED", controls))) {
                    throw new PasswordChangeRequiredException("Password change required: " + dn, response(CODE_INVALID_CREDENTIALS, controls));
                }
                if (cred.getNewPassword() != null && password != cred.getNewPassword()) {
                    changePassword(ctx, dn, cred.getNewPassword(), controls);
                }
                DirectoryResponse response = response(0, controls);
                response.setResultData("result.AUTH_DN", dn);
                return response;
            } catch (javax.naming.AuthenticationException e) {
                String message = String.valueOf(e.getMessage());
                for (String error : AD_PASSWORD_CHANGE_ERRORS) {
                    if (message.contains(error)) {
                        PasswordChangeRequiredException pce = new PasswordChangeRequiredException(message, response(CODE_INVALID_CREDENTIALS, controls));
                        pce.setRootCause(e);
                        throw pce;
                    }
                }
                refused = new AuthenticationException(message, response(CODE_INVALID_CREDENTIALS, controls));
                refused.setRootCause(e);
            } catch (NamingException e) {
                throw mService.toDirectoryServiceException(e);
            } finally {
                if (ctx != null) {
                    try {
                        ctx.close();
                    } catch (NamingException e) {
                        // the login is decided already
                    }
                }
            }
        }
        throw refused;
    }

    /**
     * @return a response with the full DNs of the matching entries under "result.USERSEARCH_DN",
     * none if no entry matches
     * @throws DirectoryServiceException with code DirectoryResponse.USER_NOT_FOUND if none match
     * a user id with a domain ("name@domain"), so that the caller may search again without it
     */
    public DirectoryResponse searchForUser(Credential cred, DirectoryControls controls)
            throws DirectoryServiceException {
        List<String> dns = findUser(cred, controls);
        if (dns.isEmpty() && cred.getUser().contains("@") && !cred.hasSystemAttribute("SYSTEM_IGNORE_DOMAIN")) {
            throw new DirectoryServiceException("User not found: " + cred.getUser(),
                                                response(DirectoryResponse.USER_NOT_FOUND, controls));
        }
        DirectoryResponse response = response(0, controls);
        response.setResultData("result.USERSEARCH_DN", dns.toArray(new String[dns.size()]));
        return response;
    }

    private List<String> findUser(Credential cred, DirectoryControls controls) throws DirectoryServiceException {
        String user = cred.getUser();
        int at = user.indexOf('@');
        String name = at < 0 ? user : user.substring(0, at);
        String userId = cred.hasSystemAttribute("SYSTEM_IGNORE_DOMAIN") ? name : user;

        String[] filters = getValues("auth.USER_ID_FILTER", controls);
        StringBuilder filter = new StringBuilder("(|");
        for (String f : filters) {
            filter.append(f.replace("$user", escape(userId)).replace("$name", escape(name)));
        }
        filter.append(")");

        List<String> dns = new ArrayList<String>();
        for (String base : mService.getBaseDNs()) {
            for (SearchResult sr : mService.searchFull(base, 2, filter.toString(), new String[0])) {
                dns.add(sr.getNameInNamespace());
            }
        }
        return dns;
    }

    private void changePassword(LdapContext ctx, String dn, char[] newPassword, DirectoryControls controls)
            throws NamingException {
        ModificationItem[] mods = {
            new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("userPassword", new String(newPassword)))
        };
        ctx.modifyAttributes(new LdapName(dn), mods);
    }

    private static boolean isPasswordExpired(Control[] responseControls) {
        if (responseControls != null) {
            for (Control c : responseControls) {
                if (PASSWORD_EXPIRED_CONTROL.equals(c.getID())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Escapes a value for an LDAP filter (RFC 4515). */
    private static String escape(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*':  sb.append("\\2a"); break;
                case '(':  sb.append("\\28"); break;
                case ')':  sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    private Object getValue(String key, DirectoryControls controls) {
        Object value = controls == null ? null : controls.getValue(key);
        return value != null ? value : mService.getGlobalControls().getValue(key);
    }

    private String[] getValues(String key, DirectoryControls controls) {
        String[] values = controls == null ? null : controls.getValues(key);
        return values != null ? values : mService.getGlobalControls().getValues(key);
    }

    private DirectoryResponse response(int code, DirectoryControls controls) throws DirectoryServiceException {
        return new DirectoryResponse(code, controls);
    }
}
