/*
 * Stand-in for the directory client library (com.sun.directoryservices), which no package
 * registry serves: a connection to an LDAP directory. The work is handed on to the JDK's JNDI
 * LDAP provider. The Active Directory domain and its Kerberos sign-in (the
 * "service.KRB_SECURITY_LEVEL" control, directory types Kerberos and PublicKey) are a sign-in
 * service that is not rebuilt: a URL without a host (a domain or forest URL) goes to the LDAP
 * server that the system property "com.sun.directoryservices.domains" names for its domain
 * ("example.test=localhost:1389,other.test=host:port"), a Kerberos bind is a simple bind of the
 * user's entry, a user whose entry has "pwdLastSet: 0" is refused as that directory refuses him
 * (error 49, data 773), and a Kerberos password change (kpasswd) replaces userPassword and
 * pwdLastSet as the user.
 */
package com.sun.directoryservices.service;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.auth.LoginHelper;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.extentions.FlushCacheOp;
import com.sun.directoryservices.search.DirectoryAttribute;
import com.sun.directoryservices.search.QueryHelper;
import com.sun.directoryservices.util.CacheMap;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * A connection to one of the servers of "service.SERVICE_URLS", bound with
 * "service.AUTHENTICATION_CREDENTIALS" (anonymous without). The servers are tried in order; with
 * "service.CHECK_ALL_HOSTS" every server is tried and each must answer. DNs given to the
 * operations are relative to the base DN of the URL; DNs in results are full.
 */
public class DirectoryService {

    /** LDAP result codes used when JNDI reports none. */
    private static final int CODE_NO_SUCH_OBJECT = 32;
    private static final int CODE_INVALID_CREDENTIALS = 49;
    private static final int CODE_OTHER = 80;
    private static final int CODE_CONNECT_ERROR = 91;

    /** Connect timeout in milliseconds without "service.OPERATION_TIMEOUT". */
    private static final long DEFAULT_CONNECT_TIMEOUT = 120000;

    private static final Pattern LDAP_ERROR_CODE = Pattern.compile("error code (\\d+)");

    /** The system property that points domains (and their forests) at LDAP servers. */
    public static final String DOMAINS_PROPERTY = "com.sun.directoryservices.domains";

    /** How the domain's server answers a bind whose password must be changed. */
    private static final String MUST_CHANGE_BIND_ERROR = "[LDAP: error code 49 - AcceptSecurityContext error, data 773]";

    /** Milliseconds between 1601-01-01 (the epoch of pwdLastSet) and 1970-01-01. */
    private static final long FILETIME_EPOCH_MILLIS = 11644473600000L;

    private DirectoryControls mGlobalControls;
    private List<String[]> mUrls = new ArrayList<String[]>();
    private LdapContext mContext;
    private String mHostUrl;
    private String mBaseDn = "";
    private String[] mBaseDNs;
    private CacheMap<String, Attributes> mLookupCache = new CacheMap<String, Attributes>(new Hashtable<String, Object>());

    public DirectoryService(DirectoryControls controls) throws DirectoryServiceException {
        mGlobalControls = controls;
        Object urls = controls.getValue("service.SERVICE_URLS");
        for (String url : String.valueOf(urls).trim().split("\\s+")) {
            // scheme://host:port/DN
            int i = url.indexOf("://");
            if (urls == null || i <= 0) {
                throw new DirectoryServiceException("Invalid service URL: " + url, newResponse(CODE_OTHER));
            }
            String rest = url.substring(i + 3);
            int slash = rest.indexOf('/');
            String hostPort = slash < 0 ? rest : rest.substring(0, slash);
            String dn = slash < 0 ? "" : ServiceURLFactory.decodeDn(rest.substring(slash + 1));
            if (hostPort.length() == 0) {
                hostPort = getDomainServer(dn);
            }
            mUrls.add(new String[] {url.substring(0, i), hostPort, dn});
        }
    }

    public DirectoryControls getGlobalControls() {
        return mGlobalControls;
    }

    public LoginHelper getLoginHelper() {
        return new LoginHelper(this);
    }

    public QueryHelper getQueryHelper() {
        return new QueryHelper(this);
    }

    /**
     * Connects and binds. The response holds the connected "host:port" under "response.HOST" and,
     * under "response.CONNCHECK", one response per server tried (its "response.HOST" and, if it
     * failed, the JNDI exception under "response.EXCEPTION").
     *
     * @throws ConnectionException if no server could be bound to, or with
     * "service.CHECK_ALL_HOSTS" if one could not; it holds the same response
     */
    public synchronized DirectoryResponse connect() throws DirectoryServiceException {
        boolean checkAll = Boolean.TRUE.equals(mGlobalControls.getValue("service.CHECK_ALL_HOSTS"));
        Credential credential = (Credential) mGlobalControls.getValue("service.AUTHENTICATION_CREDENTIALS");

        DirectoryResponse check = newResponse(0);
        NamingException lastError = null;
        String connectedHost = null;
        for (String[] url : mUrls) {
            String scheme = url[0];
            String hostPort = url[1];
            if (hostPort.length() > 0 && hostPort.lastIndexOf(':') <= hostPort.lastIndexOf(']')) {
                hostPort += "ldaps".equalsIgnoreCase(scheme) ? ":636" : ":389";
            }
            String hostUrl = scheme + "://" + hostPort;
            DirectoryResponse hostResponse;
            try {
                if (url[1].length() == 0) {
                    throw new CommunicationException("No directory server is set for the domain of "
                            + url[2] + " (" + DOMAINS_PROPERTY + ")");
                }
                String principal = credential == null ? null : credential.getUser();
                if (principal != null && isKerberos()) {
                    principal = findPrincipalDn(hostUrl, url[2], principal);
                }
                LdapContext ctx = createContext(hostUrl, principal,
                        credential == null ? null : credential.getPassword());
                // An anonymous context has not talked to the server yet; reading the root entry
                // does (and gives the naming contexts).
                Attribute namingContexts;
                try {
                    namingContexts = ctx.getAttributes("", new String[] {"namingContexts"}).get("namingContexts");
                } catch (NamingException e) {
                    ctx.close();
                    throw e;
                }
                hostResponse = newResponse(0);
                if (mContext == null) {
                    mBaseDNs = getBaseDNs(url[2], namingContexts);
                    mContext = ctx;
                    mHostUrl = hostUrl;
                    mBaseDn = url[2];
                    connectedHost = hostPort;
                } else {
                    ctx.close();
                }
            } catch (NamingException e) {
                hostResponse = newResponse(getCode(e));
                hostResponse.setResultData("response.EXCEPTION", e);
                lastError = e;
            }
            hostResponse.setResultData("response.HOST", hostPort);
            check.addResponse(hostResponse);
            if (mContext != null && !checkAll) {
                break;
            }
        }

        boolean failed = mContext == null || (checkAll && lastError != null);
        DirectoryResponse response = newResponse(failed ? getCode(lastError) : 0);
        response.setResponse("response.CONNCHECK", check);
        if (failed) {
            disconnect();
            ConnectionException ce = new ConnectionException(
                    "Cannot connect to the directory: " + lastError.getMessage(), response);
            ce.setRootCause(lastError);
            throw ce;
        }
        response.setResultData("response.HOST", connectedHost);
        return response;
    }

    public synchronized void disconnect() throws DirectoryServiceException {
        LdapContext ctx = mContext;
        mContext = null;
        if (ctx != null) {
            try {
                ctx.close();
            } catch (NamingException e) {
                throw toDirectoryServiceException(e);
            }
        }
    }

    /**
     * @return the base DN of the connected URL or, if it has none, the naming contexts the
     * server reports
     */
    public String[] getBaseDNs() {
        return mBaseDNs == null ? new String[0] : mBaseDNs;
    }

    /**
     * @param scope 0 object, 1 one level, 2 subtree
     */
    public List<SearchResult> search(String base, int scope, String filter, String[] attrs)
            throws DirectoryServiceException {
        return searchFull(getFullDn(base), scope, filter, attrs);
    }

    /**
     * Reads the attributes of an entry; the result is cached until a FlushCacheOp for LOOKUP.
     *
     * @return a response with the Attributes (of DirectoryAttribute) under "result.LOOKUP"
     */
    public DirectoryResponse lookup(String dn, String[] attrs) throws DirectoryServiceException {
        String fullDn = getFullDn(dn);
        String key = fullDn + "|" + (attrs == null ? "*" : String.join(",", attrs));
        Attributes result = mLookupCache.get(key);
        if (result == null) {
            result = new BasicAttributes(true);
            try {
                Attributes read;
                synchronized (this) {
                    read = getContext().getAttributes(new LdapName(fullDn), attrs);
                }
                NamingEnumeration<? extends Attribute> all = read.getAll();
                while (all.hasMore()) {
                    Attribute attr = all.next();
                    DirectoryAttribute copy = new DirectoryAttribute(attr.getID());
                    for (int i = 0; i < attr.size(); i++) {
                        copy.add(attr.get(i));
                    }
                    result.put(copy);
                }
            } catch (NamingException e) {
                throw toDirectoryServiceException(e);
            }
            mLookupCache.put(key, result);
        }
        DirectoryResponse response = newResponse(0);
        response.setResultData("result.LOOKUP", result);
        return response;
    }

    public synchronized DirectoryResponse delete(String dn) throws DirectoryServiceException {
        try {
            LdapName name = new LdapName(getFullDn(dn));
            // JNDI's delete of an absent entry succeeds; the directory answers it with "no such object".
            getContext().getAttributes(name, new String[0]);
            getContext().destroySubcontext(name);
        } catch (NamingException e) {
            throw toDirectoryServiceException(e);
        }
        return newResponse(0);
    }

    public DirectoryResponse extendedOperation(FlushCacheOp op) throws DirectoryServiceException {
        if (op.getCache() == FlushCacheOp.Cache.LOOKUP) {
            mLookupCache.flush();
        }
        return newResponse(0);
    }

    /**
     * @return the full DN of a DN relative to the base DN of the connection; a DN that ends with
     * the base DN is full already
     */
    public String getFullDn(String dn) {
        if (dn == null || dn.length() == 0) {
            return mBaseDn;
        }
        if (mBaseDn.length() == 0 || endsWithBaseDn(dn)) {
            return dn;
        }
        return dn + "," + mBaseDn;
    }

    private boolean endsWithBaseDn(String dn) {
        try {
            // an LdapName counts its RDNs from the right: the base DN is its start
            return new LdapName(dn).startsWith(new LdapName(mBaseDn));
        } catch (NamingException e) {
            return false;
        }
    }

    /**
     * Searches below a full DN; the results are read completely.
     */
    public List<SearchResult> searchFull(String fullBase, int scope, String filter, String[] attrs)
            throws DirectoryServiceException {
        List<SearchResult> results = new ArrayList<SearchResult>();
        SearchControls controls = new SearchControls(scope, 0, (int) getTimeoutMillis(), attrs, false, false);
        try {
            synchronized (this) {
                NamingEnumeration<SearchResult> answer = getContext().search(new LdapName(fullBase), filter, controls);
                try {
                    while (answer.hasMore()) {
                        results.add(answer.next());
                    }
                } catch (PartialResultException e) {
                    // referrals to other servers are not followed
                }
            }
        } catch (NamingException e) {
            throw toDirectoryServiceException(e);
        }
        return results;
    }

    /**
     * Opens a separate context bound as the given DN on the connected server, with the settings
     * of this service. The caller closes it.
     */
    public LdapContext createUserContext(String dn, char[] password) throws NamingException {
        if (mHostUrl == null) {
            throw new CommunicationException("Not connected");
        }
        return createContext(mHostUrl, dn, password);
    }

    /**
     * Changes a password as Kerberos does (kpasswd): the old password is checked by a bind that
     * is taken also when the password must be changed, then the user's entry gets the new
     * userPassword and a current pwdLastSet.
     */
    public void changeKerberosPassword(String dn, char[] password, char[] newPassword) throws NamingException {
        if (mHostUrl == null) {
            throw new CommunicationException("Not connected");
        }
        LdapContext ctx = createSimpleContext(mHostUrl, dn, password);
        try {
            long pwdLastSet = (System.currentTimeMillis() + FILETIME_EPOCH_MILLIS) * 10000;
            ctx.modifyAttributes(new LdapName(dn), new ModificationItem[] {
                new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("userPassword", new String(newPassword))),
                new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pwdLastSet", String.valueOf(pwdLastSet)))
            });
        } finally {
            ctx.close();
        }
    }

    /**
     * Turns a JNDI exception into the exception of this library, with the LDAP result code.
     */
    public DirectoryServiceException toDirectoryServiceException(NamingException e) {
        if (e instanceof DirectoryServiceException) {
            return (DirectoryServiceException) e;
        }
        DirectoryServiceException dse;
        try {
            DirectoryResponse response = newResponse(getCode(e));
            if (e instanceof javax.naming.NameNotFoundException) {
                dse = new NameNotFoundException(e.getMessage(), response);
            } else if (e instanceof CommunicationException || e instanceof ServiceUnavailableException) {
                dse = new ConnectionException(e.getMessage(), response);
            } else {
                dse = new DirectoryServiceException(e.getMessage(), response);
            }
        } catch (DirectoryServiceException failed) {
            dse = failed;
        }
        dse.setRootCause(e);
        return dse;
    }

    /**
     * @return the LDAP result code of a JNDI exception
     */
    public static int getCode(NamingException e) {
        if (e instanceof DirectoryServiceException) {
            return ((DirectoryServiceException) e).getDirectoryResponse().getCode();
        }
        Matcher m = LDAP_ERROR_CODE.matcher(String.valueOf(e == null ? null : e.getMessage()));
        if (m.find()) {
            return Integer.parseInt(m.group(1));
        }
        if (e instanceof javax.naming.NameNotFoundException) {
            return CODE_NO_SUCH_OBJECT;
        }
        if (e instanceof javax.naming.AuthenticationException) {
            return CODE_INVALID_CREDENTIALS;
        }
        if (e instanceof CommunicationException || e instanceof ServiceUnavailableException) {
            return CODE_CONNECT_ERROR;
        }
        return CODE_OTHER;
    }

    private DirectoryResponse newResponse(int code) throws DirectoryServiceException {
        return new DirectoryResponse(code, mGlobalControls);
    }

    private LdapContext getContext() throws DirectoryServiceException {
        if (mContext == null) {
            throw new ConnectionException("Not connected", newResponse(CODE_CONNECT_ERROR));
        }
        return mContext;
    }

    private long getTimeoutMillis() {
        Object timeout = mGlobalControls.getValue("service.OPERATION_TIMEOUT");
        return timeout == null ? 0 : Long.parseLong(String.valueOf(timeout)) * 1000;
    }

    private boolean isKerberos() {
        return mGlobalControls.getValue("service.KRB_SECURITY_LEVEL") != null;
    }

    /**
     * Binds; a Kerberos bind of an entry whose password must be changed ("pwdLastSet: 0") is
     * refused as the domain's server refuses it.
     */
    private LdapContext createContext(String hostUrl, String principal, char[] password) throws NamingException {
        LdapContext ctx = createSimpleContext(hostUrl, principal, password);
        if (principal != null && password != null && isKerberos()) {
            Attribute pwdLastSet = ctx.getAttributes(new LdapName(principal), new String[] {"pwdLastSet"}).get("pwdLastSet");
            if (pwdLastSet != null && "0".equals(String.valueOf(pwdLastSet.get()))) {
                ctx.close();
                throw new javax.naming.AuthenticationException(MUST_CHANGE_BIND_ERROR);
            }
        }
        return ctx;
    }

    /**
     * @return the DN of the entry of a Kerberos principal ("name@DOMAIN" or "name"), found below
     * the base DN by the "auth.USER_ID_FILTER" filters with the name; a DN stays as it is
     */
    private String findPrincipalDn(String hostUrl, String baseDn, String principal) throws NamingException {
        if (principal.indexOf('=') >= 0) {
            return principal;
        }
        int at = principal.indexOf('@');
        String name = at < 0 ? principal : principal.substring(0, at);
        StringBuilder filter = new StringBuilder("(|");
        String[] filters = mGlobalControls.getValues("auth.USER_ID_FILTER");
        for (int i = 0; filters != null && i < filters.length; i++) {
            filter.append(filters[i].replace("$user", "{0}").replace("$name", "{0}"));
        }
        filter.append(")");
        LdapContext ctx = createSimpleContext(hostUrl, null, null);
        List<String> dns = new ArrayList<String>();
        try {
            SearchControls controls = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, (int) getTimeoutMillis(), new String[0], false, false);
            NamingEnumeration<SearchResult> answer = ctx.search(new LdapName(baseDn), filter.toString(), new Object[] {name}, controls);
            while (answer.hasMore()) {
                dns.add(answer.next().getNameInNamespace());
            }
        } finally {
            ctx.close();
        }
        if (dns.size() != 1) {
            throw new javax.naming.AuthenticationException("[LDAP: error code 49 - No single entry for " + principal + "]");
        }
        return dns.get(0);
    }

    /**
     * @return "host:port" of the server that DOMAINS_PROPERTY names for the domain of a DN
     * (its DC labels), "" if none
     */
    private static String getDomainServer(String dn) {
        StringBuilder domain = new StringBuilder();
        try {
            for (Rdn rdn : new LdapName(dn).getRdns()) {
                if ("DC".equalsIgnoreCase(rdn.getType())) {
                    domain.insert(0, domain.length() == 0 ? "" : ".").insert(0, rdn.getValue());
                }
            }
        } catch (NamingException e) {
            return "";
        }
        for (String entry : System.getProperty(DOMAINS_PROPERTY, "").split(",")) {
            int eq = entry.indexOf('=');
            if (eq > 0 && entry.substring(0, eq).trim().equalsIgnoreCase(domain.toString())) {
                return entry.substring(eq + 1).trim();
            }
        }
        return "";
    }

    private LdapContext createSimpleContext(String hostUrl, String principal, char[] password) throws NamingException {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, hostUrl);
        for (String key : mGlobalControls.getKeys()) {
            if (key.startsWith("java.naming.")) {
                env.put(key, mGlobalControls.getValue(key));
            }
        }
        // With a connect timeout JNDI completes the TLS handshake while connecting, so that a
        // handshake error is always the root cause of the connect error.
        long timeout = getTimeoutMillis();
        env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(timeout > 0 ? timeout : DEFAULT_CONNECT_TIMEOUT));
        if (timeout > 0) {
            env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(timeout));
        }
        if (principal != null && password != null) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, principal);
            env.put(Context.SECURITY_CREDENTIALS, new String(password));
        } else {
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        }
        return new InitialLdapContext(env, null);
    }

    private static String[] getBaseDNs(String urlDn, Attribute namingContexts) throws NamingException {
        if (urlDn.length() > 0) {
            return new String[] {urlDn};
        }
        List<String> dns = new ArrayList<String>();
        for (int i = 0; namingContexts != null && i < namingContexts.size(); i++) {
            dns.add(String.valueOf(namingContexts.get(i)));
        }
        return dns.toArray(new String[dns.size()]);
    }
}
