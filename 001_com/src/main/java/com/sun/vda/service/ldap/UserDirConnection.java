/*
 * Connects to an LDAP or Active Directory user directory and answers login, password change, user
 * lookup, domain listing and SSL certificate discovery requests. getInstance creates one shared
 * instance that keeps the connection settings and a connected DirectoryService. resetConnection
 * disconnects it and clears the shared instance, so the next getInstance builds a new one.
 * createDirService builds the DirectoryControls from global properties and the auth mode, first
 * discovering a base DN through a plain connection when none is given. searchForUser drives the
 * LoginHelper, retrying with the domain part ignored for user@domain ids, and getDomains keeps its
 * directory search result in a CacheMap until flushCaches.
 */
package com.sun.vda.service.ldap;

import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.auth.LoginHelper;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.extentions.FlushCacheOp;
import com.sun.directoryservices.service.ConnectionException;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryService;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NameNotFoundException;
import com.sun.directoryservices.service.ServiceURLFactory;
import com.sun.directoryservices.util.CacheMap;
import com.sun.vda.service.adapter.GlobalPropertyAdapter;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.ServiceModule;
import com.sun.vda.service.core.UserDirectoryHost;
import com.sun.vda.service.persistence.PersistentUserDirectory;
import com.sun.vda.service.persistence.PersistentUserDirectoryHost;
import com.sun.vda.service.util.CustomTrustManager;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Logger;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;
import javax.net.ssl.SSLHandshakeException;

/**
 * This class establishes a connection to a user directory.
 *
 */
public class UserDirConnection {  
  
  // class constants
  public static final String DEFAULT_GROUP_OBJECT_FILTER =
    "(|(objectclass=group)(objectclass=groupofnames)(objectclass=groupofuniquenames))";
  /**
   * getGroupSearchFilter ANDs the filled-in result with the group object filter, so a search for
   * "ab*" matches any listed naming attribute equal to the wildcard pattern "ab*".
   */
  public static final String DEFAULT_GROUP_SEARCH_FILTER =  // $SEARCH_STRING gets replaced with search string
    "(|(dc=$SEARCH_STRING)(o=$SEARCH_STRING)(ou=$SEARCH_STRING)(cn=$SEARCH_STRING)(uid=$SEARCH_STRING)(mail=$SEARCH_STRING))";
  /**
   * Comma-separated lists like this one are split on ATTRIBUTE_SEPARATOR without trimming, so a
   * space after a comma would become part of the next attribute name.
   */
  public static final String DEFAULT_GROUP_MEMBER_ATTR = "member,uniquemember";
  public static final String DEFAULT_GROUP_SHORT_ATTR = "primaryGroupToken";

  /**
   * The negated clause drops computer entries even when they also match one of the person or user
   * classes listed before it.
   */
  public static final String DEFAULT_USER_OBJECT_FILTER = 
    "(&(|(objectclass=user)(objectclass=person)(objectclass=inetOrgPerson)(objectclass=organizationalPerson))(!(objectclass=computer)))";
  public static final String DEFAULT_USER_SEARCH_FILTER =  // $SEARCH_STRING gets replaced with search string
    "(|(cn=$SEARCH_STRING)(uid=$SEARCH_STRING)(mail=$SEARCH_STRING))";
  /**
   * Passed as search.OBJECT_MEMBER_ATTRS, the attributes on a user entry that point at its groups.
   */
  public static final String DEFAULT_USER_MEMBER_ATTR = "memberof,primaryGroupID";
  
  public static final String DEFAULT_CONTAINER_OBJECT_FILTER = 
    "(|(objectclass=domain)(objectclass=organization)(objectclass=organizationalUnit)(objectclass=container))";
  public static final String DEFAULT_CONTAINER_SEARCH_FILTER =    // $SEARCH_STRING gets replaced with search string
    "(|(cn=$SEARCH_STRING)(dc=$SEARCH_STRING)(ou=$SEARCH_STRING))";

  /**
   * getUserIdSearchFilters turns each name into one clause, so the default gives two clauses, one
   * on uid and one on sAMAccountName.
   */
  public static final String DEFAULT_USER_UID_ATTR = "uid,sAMAccountName";
  
  /**
   * Only getDefaultAttributes reads this, and there the ldapDefaultAttributes module parameter can
   * override it.
   */
  public static final String DEFAULT_ATTR = "dc,o,ou,cn,uid,mail,member,uniquemember," +
                                     "memberof,sAMAccountName,primaryGroupToken,primaryGroupID";

  /**
   * Unlike the filter and attribute defaults, the nesting depth is never looked up in the global
   * properties.
   */
  public static final int DEFAULT_NESTED_GROUP_DEPTH = 3;
  
  /**
   * getDomainList runs a subtree search under this root for entries matching the filter below,
   * reading the two attributes below, whose values are DNs turned into domain names.
   */
  private static final String DOMAIN_SEARCH_ROOT = "CN=Configuration";
  private static final String DOMAIN_SEARCH_FILTER = "(objectCategory=nTDSDSA)";
  private static final String DOMAIN_ATTR = "msDS-HasDomainNCs";
  private static final String REPLICA_ATTR = "hasPartialReplicaNCs";
  
  private static final String ATTRIBUTE_SEPARATOR = ",";
  private static final String SEARCH_PLACE_HOLDER = "$SEARCH_STRING";
  /**
   * Written literally into the first-pass user id filters; this class never replaces these tokens
   * with an actual user name itself.
   */
  private static final String USERNAME_PLACEHOLDER = "$user";
  /**
   * Used instead of USERNAME_PLACEHOLDER only in the second searchForUser pass that ignores the
   * domain part.
   */
  private static final String FULLNAME_PLACEHOLDER = "$name";
  /**
   * searchForUser keeps a DirectoryServiceException with this response code as a retryable failed
   * search and rethrows any other code at once.
   */
  private static final int FAILED_SEARCH_CODE = 110;
  /**
   * Passed as the Kerberos security level for Kerberos and PublicKey connections.
   */
  private static final String AUTH_QOP = "auth";
  
  // 	Operation Timeout
  private static final long DEFAULT_OPERATION_TIMEOUT = 120;
  
  /**
   * JNDI environment key naming the socket factory class; the SSL factory is set for Secure mode
   * and the TLS client certificate factory for PublicKey mode.
   */
  private static final String JNDI_SOCKET_FACTORY = "java.naming.ldap.factory.socket";
  private static final String SSL_SOCKET_FACTORY = "com.sun.vda.service.util.CustomSSLSocketFactory";
  private static final String TLS_SOCKET_FACTORY = "com.sun.vda.service.ldap.ClientCertTLSSocketFactory";

  /**
   * Identifies the CacheMap created in the constructor, whose only entry in this class is the
   * domain list under DOMAINS_CACHE_KEY.
   */
  private static final String USERDIR_CACHE_ID = "cache.id.UserDirConnection";
  private static final String DOMAINS_CACHE_KEY = "cache.key.DOMAINS";
  
  private static Logger mLogger= Logger.getLogger(UserDirConnection.class.getName());
  /**
   * Set to null by resetConnection; methods using it assume a live instance.
   */
  private DirectoryService mDirService;
  /**
   * The base DN the server reports, used to make user DNs relative, whereas mDirInfo keeps the
   * baseDn argument as given, possibly empty.
   */
  private String           mBaseDn;
  private String           mAuthType;
  private Collection<UserDirectoryHost> mHosts;
  private String           mDirInfo;
  private String           mUsername;
  /**
   * A private copy of the caller's password, kept so getDomainList can open a second connection
   * with the same credentials.
   */
  private char[]           mPassword;
  private String           mDnsUrl;
  private CacheMap<String,Object> mDirCache;

  /**
   * Shared instance guarded by the synchronized getInstance and resetConnection.
   */
  private static UserDirConnection       mInstance = null;

  /**
   * This constructor establishes the connection.
   *
   * @param auth                - "Anonymous", "Simple", "Secure", "Kerberos" or "PublicKey"
   * @param hosts               - list of UserDirectoryHost
   * @param baseDn              - base dn for directory
   * @param username            - user name
   * @param password            - password
   * @param dnsUrl              - dns url
   */
  private UserDirConnection(String auth,
                          Collection<UserDirectoryHost> hosts,
                          String baseDn,
                          String username,
                          char[] password,
			  String dnsUrl)
    throws ServiceException {
    // All constructor arguments are kept so getDomainList can reconnect with exactly the same
    // settings.
    mAuthType = auth;
    mHosts = hosts;
    mDirInfo = baseDn;
    mUsername = username;
    
    // Copying lets the caller clear its own array afterwards; a null password leaves mPassword
    // null.
    if (password != null) {
      mPassword = new char[password.length];
      System.arraycopy(password, 0, mPassword, 0, password.length);
    } 
    
    mDnsUrl = dnsUrl;
    
    // Forest mode with checkAllHosts false, so the returned service stays connected for later
    // calls.
    mDirService = createDirService(auth, hosts, baseDn, username, password, dnsUrl, true, false);

    // The first reported base DN wins; with none reported, the empty string is used.
    String[] baseDNs = mDirService.getBaseDNs();
    if (baseDNs != null && baseDNs.length > 0)
      mBaseDn = baseDNs[0];
    else 
      mBaseDn = "";
    
    // The cache id property separates this cache from other CacheMap instances.
    Hashtable<String,Object> props = new Hashtable<String,Object>();
    props.put("cache.CACHE_ID", USERDIR_CACHE_ID);
    mDirCache = new CacheMap(props); 
  }

  /**
   * Arguments only matter on the first call after startup or after resetConnection; while an
   * instance exists they are ignored and the existing one is returned.
   */
  public static synchronized UserDirConnection getInstance(String auth,
                          Collection<UserDirectoryHost> hosts,
                          String baseDn,
                          String username,
                          char[] password,
			  String dnsUrl)
    throws ServiceException {
    if (mInstance == null){
      mInstance = new UserDirConnection(auth, hosts, baseDn, username, password, dnsUrl);
    }

    return mInstance;
  }

  /**
   * This method establishes a connection with the directory.
   *
   * @param auth                - "Anonymous", "Simple", "Secure", "Kerberos" or "PublicKey"
   * @param hosts               - list of UserDirectoryHost
   * @param baseDn              - base dn for directory
   * @param username            - user name
   * @param password            - password
   * @param dnsUrl              - dns url
   */
  public static DirectoryService createDirService(
      String auth,
      Collection<UserDirectoryHost> hosts,
      String baseDn,
      String username,
      char[] password,
      String dnsUrl,
      boolean isForest,
      boolean checkAllHosts)
    throws ServiceException {
    // Stays null when the DirectoryService constructor throws, so the catch block falls back to
    // dirControls.
    DirectoryService dirService = null;
    DirectoryControls dirControls = new DirectoryControls();
    
    try {
      // Realm-specific control parameters
      dirControls.addAll(getSearchAttributes());
      // With the default uid attributes this adds "(uid=$user)" and "(sAMAccountName=$user)" as
      // alternative id filters.
      dirControls.add(createAttribute("auth.USER_ID_FILTER", getUserIdSearchFilters(USERNAME_PLACEHOLDER)));
      dirControls.add("service.OPERATION_TIMEOUT", Long.valueOf(DEFAULT_OPERATION_TIMEOUT));
      dirControls.add("auth.ATTEMPT_DISAMBIGUATION", Boolean.valueOf(false));

      // Only plain LDAP modes discover a base DN from the server; Kerberos and PublicKey fall back
      // to "", which also becomes their default user domain and URL input.
      if (baseDn == null || baseDn.length() == 0) {
        if (auth.equals("Anonymous") || auth.equals("Simple")
                  || auth.equals("Secure")) {
          baseDn = getBaseDN(auth, hosts);
          mLogger.finest("base dn="+baseDn);
        } else {
          baseDn = "";
        }
      }
    
      // isForest only matters for Kerberos and PublicKey, where it selects the forest or
      // single-domain protocol.
      String connectionUrl = getConnectionUrl(auth, hosts, baseDn, isForest);
      mLogger.finest("connection url="+connectionUrl);
      dirControls.add("service.SERVICE_URLS", connectionUrl);
    
      // Anonymous and PublicKey connections get no credential control.
      if (auth.equals("Simple") || auth.equals("Secure") 
             || auth.equals("Kerberos")) {
        dirControls.add("service.AUTHENTICATION_CREDENTIALS", new Credential(username, password, true));
      }

      // Kerberos-based modes change passwords through kpasswd; all other modes change them as an
      // LDAP user.
      if (auth.equals("Kerberos") || auth.equals("PublicKey")) {
        dirControls.add("auth.USER_DEFAULT_DOMAIN", baseDn);
        dirControls.add("service.KRB_SECURITY_LEVEL", AUTH_QOP);
        dirControls.add("auth.PASSWORD_UPDATE_MODE", "kpasswd");
      } else {
        dirControls.add("auth.PASSWORD_UPDATE_MODE", "ldapuser");
      }
    
      if (auth.equals("PublicKey")) {
        dirControls.add(JNDI_SOCKET_FACTORY, TLS_SOCKET_FACTORY);
      } else if (auth.equals("Secure")) {
        dirControls.add(JNDI_SOCKET_FACTORY, SSL_SOCKET_FACTORY);
      }

      // Passing this flag makes the service check each host instead of stopping at the first
      // reachable one.
      dirControls.add("service.CHECK_ALL_HOSTS", Boolean.valueOf(checkAllHosts));

      // Each host's stored certificate is trusted only for this check; the finally block removes
      // them again even when connect throws, so they never outlive the call.
      if (checkAllHosts && (auth.equals("PublicKey") || auth.equals("Secure"))) {
        for (UserDirectoryHost tldh : hosts) {
          CustomTrustManager.addTemporaryCertificate((X509Certificate)tldh.getCertificate());
        }
      }
    
      // connect
      try {
        dirService = new DirectoryService(dirControls);
        dirService.connect();
      } finally {
        if (checkAllHosts && (auth.equals("PublicKey") || auth.equals("Secure"))) {
          for (UserDirectoryHost tldh : hosts) {
            CustomTrustManager.removeTemporaryCertificate((X509Certificate)tldh.getCertificate());
          }
        }
      }
      
      // A check-only call hands back a disconnected service, useful only to prove the settings
      // work.
      if (checkAllHosts) {
        dirService.disconnect();
      }
      
      return dirService;
    } catch (DirectoryServiceException e) {
      mLogger.throwing("UserDirConnection", "createDirService", e);
      
      // The service's global controls describe the attempt more completely once it exists, so they
      // are preferred when building the simplified error.
      DirectoryControls controls = dirService == null ? dirControls : dirService.getGlobalControls();
      throw new ServiceException("error_userdir_connection",
                                 LdapTools.simplifyDirectoryServiceException(e, controls));
    }
  }
  
  /**
   * Connects with only a URL and no credentials to read the server's naming contexts; any
   * DirectoryServiceException is logged and "" returned, so the caller continues with an empty
   * base DN.
   */
  private static String getBaseDN(String auth, Collection<UserDirectoryHost> hosts) {
    String baseDn = "";
    
    try {
      String connectionUrl = getConnectionUrl(auth, hosts, "", false);

      // connect
      DirectoryControls controls = new DirectoryControls();
      controls.add("service.SERVICE_URLS", connectionUrl);
      DirectoryService service = new DirectoryService(controls);
      service.connect();
      
      String[] baseDNs = service.getBaseDNs();
      if (baseDNs != null && baseDNs.length > 0)
        baseDn = baseDNs[0];
            
      service.disconnect();
    } catch (DirectoryServiceException dse) {
      mLogger.throwing("UserDirConnection", "getBaseDN", dse);
    }

    return baseDn;
  }

  /**
   * PublicKey and Kerberos use the AD forest or domain protocol, Secure uses LDAPS, and anything
   * else uses LDAP; auth values other than the five known ones get an empty URL.
   */
  private static String getConnectionUrl(String auth, Collection<UserDirectoryHost> hosts, String baseDn, boolean isForest) {
    ServiceURLFactory.Protocol protocol;
    ServiceURLFactory.Auth authMech;

    // Build Services URL
    if (auth.equals("PublicKey")) {
      protocol = isForest ? ServiceURLFactory.Protocol.AD_FOREST : ServiceURLFactory.Protocol.AD_DOMAIN;
      authMech = ServiceURLFactory.Auth.CLIENT_CERT;
    } else if (auth.equals("Kerberos")) {
      protocol = isForest ? ServiceURLFactory.Protocol.AD_FOREST : ServiceURLFactory.Protocol.AD_DOMAIN;
      authMech = ServiceURLFactory.Auth.DEFAULT;
    } else if (auth.equals("Secure")) {
      protocol = ServiceURLFactory.Protocol.LDAPS;
      authMech = ServiceURLFactory.Auth.DEFAULT;
    } else {
      protocol = ServiceURLFactory.Protocol.LDAP;
      authMech = ServiceURLFactory.Auth.DEFAULT;
    }

    ServiceURLFactory urlFactory = ServiceURLFactory.createFactory(protocol, authMech);
    String connectionUrl = "";
    
    if (auth.equals("Anonymous") || auth.equals("Simple") || auth.equals("Secure")) {
      // Host strings keep the collection's iteration order, e.g. host "dc1" with port 389 becomes
      // "dc1:389".
      String[] hostList = new String[hosts.size()];
      int ind = 0;
      for (UserDirectoryHost tldh : hosts) {
        StringBuffer buf = new StringBuffer(tldh.getIpOrDns()).append(":").append(tldh.getPort());
        hostList[ind++] = buf.toString();
      }

      connectionUrl = urlFactory.generateURL(hostList, baseDn);
    } else if (auth.equals("Kerberos") || auth.equals("PublicKey")) {
        // Kerberos and PublicKey URLs come from the base DN alone, so the hosts collection is
        // ignored in those modes.
        connectionUrl = urlFactory.generateURL(baseDn);
    }
    
    return connectionUrl;
  }
  
  /** 
   * This method is used to login a user via username & password.
   * This method returns the dn the user. See searchForUser().
   */
  public String loginUser(String username, char[] password)
    throws DirectoryServiceException {
    // Authenticates rather than just searching, so a wrong password fails; the result is the DN
    // with the base DN stripped.
    return searchForUser(username, password, null, true, false);
  }

  /** 
   * This method is used to set a user's password from the current
   * to the new password.
   */
  public String changeUserPassword(String username, char[] password, char[] newPassword)
      throws DirectoryServiceException {
    // Runs the same authenticated two-pass flow, with the new password and the password-change
    // control added.
    return searchForUser(username, password, newPassword, true, true);
  }

  /** 
   * This method is used to obtain a user's dn with his userId & password,
   * and optionally set the password if changePwd is true.
   * If the password is incorrect or if the user id is not found, the method
   * will throw a DirectoryServiceException.
   */
  public String searchForUser(String username, char[] password, char[] newPassword, boolean authenticate, boolean changePwd)
      throws DirectoryServiceException {
    // Returns null, without throwing, when the directory answers without success or without a DN
    // and no exception was raised.
    mLogger.finest("start searchForUser authenticate="+authenticate+" changePwd="+changePwd);
    String userDn = null;
    DirectoryResponse resp = null;
    
    LoginHelper loginHelper = getDirService().getLoginHelper();
    Credential cred = new Credential(username, password, false);
    
    // A new password is attached only when changing, and is ignored if it is null.
    if (changePwd && newPassword != null)
      cred.setNewPassword(newPassword);
    
    AuthenticationException authEx = null;
    DirectoryServiceException dsEx = null;

    // Fresh controls per call; the second pass adds to this same object, so the password-change
    // control carries over.
    DirectoryControls authControls = new DirectoryControls();
    if (changePwd) {
      authControls.add("auth.PASSWORD_CHANGE_REQUIRED", Boolean.valueOf(true));
    }
    
    // First pass: try with entire username
    try {
      if (authenticate) {
        mLogger.finest("start loginHelper.authenticate for username="+username);
        resp = loginHelper.authenticate(cred, authControls);
        mLogger.finest("end loginHelper.authenticate");
      } else {
        mLogger.finest("start loginHelper.searchForUser for username="+username);
        resp = loginHelper.searchForUser(cred, authControls);
        mLogger.finest("end loginHelper.searchForUser");
      }

      // Authentication yields a single DN under result.AUTH_DN, while a plain search yields an
      // array under result.USERSEARCH_DN of which the first entry is taken.
      if (resp != null && resp.isSuccess()) {
        if (authenticate) {
          userDn = (String)resp.getResultData("result.AUTH_DN");
        } else {
          String [] dns = (String[])resp.getResultData("result.USERSEARCH_DN");
          if ( dns.length > 0){
            userDn = dns[0];
          }
        }
        
        if (userDn != null) {
          mLogger.finest("searchForUser for "+username+" succeeds -> DN=" + userDn);
          // The stored base DN is removed here, so callers always receive DNs relative to
          // getBaseDn.
          userDn = LdapTools.getDnWithoutBase(userDn, getBaseDn()); 
        }
      }
    } catch (AuthenticationException authExcept) {
      // Held rather than thrown so the domain-less retry below can still run.
      authEx = authExcept;
    } catch (DirectoryServiceException ldapExcept) {
      // Only the failed-search code allows a retry; any other directory error aborts at once.
      if (ldapExcept.getDirectoryResponse().getCode() != FAILED_SEARCH_CODE)
        throw ldapExcept;
      dsEx = ldapExcept;
    }

    // if fail and userid contains '@', retry ignoring the domain part
    if ((authenticate && authEx != null && username.contains("@")) || 
        (!authenticate && dsEx != null && userDn == null && username.contains("@"))) {
      
      // The retry runs only when the id contains '@' and the first pass failed in the way matching
      // its mode: an AuthenticationException when authenticating, or a failed-search exception
      // with no DN when searching. Clearing both here means only second-pass errors are reported.
      authEx = null;
      dsEx = null;
      
      // The flag attribute on the credential and the "$name" filters ask the login helper to match
      // the id without its domain part.
      cred.addSystemAttribute(new BasicAttribute("SYSTEM_IGNORE_DOMAIN"));
      authControls.add(createAttribute("auth.USER_ID_FILTER", getUserIdSearchFilters(FULLNAME_PLACEHOLDER)));
      
      try {
        if (authenticate) {
          mLogger.finest("start loginHelper.authenticate for username="+username+" and SYSTEM_IGNORE_DOMAIN");
          resp = loginHelper.authenticate(cred, authControls);
          mLogger.finest("end loginHelper.authenticate");
        } else {
          mLogger.finest("start loginHelper.searchForUser for username="+username+" and SYSTEM_IGNORE_DOMAIN");
          resp = loginHelper.searchForUser(cred, authControls);
          mLogger.finest("end loginHelper.searchForUser");
        }

        if (resp != null && resp.isSuccess()) {
          if (authenticate) {
            userDn = (String)resp.getResultData("result.AUTH_DN");
          } else {
            String [] dns = (String[])resp.getResultData("result.USERSEARCH_DN");
            if ( dns.length > 0){
              userDn = dns[0];
            }
          }
          
          if (userDn != null) {
            mLogger.finest("searchForUser for "+username+" succeeds -> DN=" + userDn);
            userDn = LdapTools.getDnWithoutBase(userDn, getBaseDn()); 
          }
        }
      } catch (AuthenticationException authExcept) {
        authEx = authExcept;
      } catch (DirectoryServiceException dsexcept) {
        // Unlike the first pass, every DirectoryServiceException is kept here regardless of its
        // code, and it is thrown below.
        dsEx = dsexcept;
      }
    }

    // An authentication failure takes precedence when both kinds of exception are set.
    if (authEx != null)
      throw authEx;
    if (dsEx != null)
      throw dsEx;

    mLogger.finest("end searchForUser");
    
    return userDn;
  }


  /** 
   * This method checks the directory servers and return the ip_or_dns, port and certificate info
   * @return a list of Hashtable map containing the read LDAP entry attributes
   */
  public static LinkedList<Hashtable<String,Object>> getSSLHosts(String auth,  
                                                       Collection<UserDirectoryHost> hosts,
                                                       String baseDn)
          throws ServiceException {
    // Probes every host over SSL or TLS and collects the certificates the trust manager rejected
    // as unknown, each as a map with host, port, certificate and order.
    LinkedList<Hashtable<String,Object>> results = new LinkedList<Hashtable<String,Object>>();

    DirectoryControls dirControls = new DirectoryControls();
    DirectoryService dirService = null;
    
    try {
      String connectionUrl = getConnectionUrl(auth, hosts, baseDn, true);
      mLogger.finest("connection url="+connectionUrl);
      dirControls.add("service.SERVICE_URLS", connectionUrl);
    
      if (auth.equals("PublicKey")) {
        dirControls.add(JNDI_SOCKET_FACTORY, TLS_SOCKET_FACTORY);
      } else if (auth.equals("Secure")) {
        dirControls.add(JNDI_SOCKET_FACTORY, SSL_SOCKET_FACTORY);
      }

      // No temporary certificates are trusted here, so the handshake fails for every host whose
      // certificate is unknown and the certificate can be read from the failure.
      dirControls.add("service.CHECK_ALL_HOSTS", Boolean.valueOf(true));
 
      // connect
      dirService = new DirectoryService(dirControls);
      DirectoryResponse resp = null;
      ConnectionException savedEx = null;
      
      // A connect failure is expected when certificates are unknown; its response still holds the
      // per-host results, and the exception is kept for rethrowing later.
      try {
        resp = dirService.connect();
        dirService.disconnect();
      } catch (ConnectionException ce) {
        resp = ce.getDirectoryResponse();
        savedEx = ce;
      }
      
      // The per-host check results live under response.CONNCHECK, one response for each host
      // tried.
      resp = (DirectoryResponse)resp.getResponse("response.CONNCHECK");
      int ind = 0;
      for (DirectoryResponse r : resp.getAllResponses()) {
        Hashtable<String,Object> map = new Hashtable<String,Object>();
        String ip_or_dns_port = (String)r.getResultData("response.HOST");
        // Entries without a colon, or starting with one, are skipped; "dc1:636" gives host "dc1"
        // and port 636.
        int i = ip_or_dns_port.indexOf(":");
        if (i <= 0) continue;
      
        String ip_or_dns = ip_or_dns_port.substring(0, i);
        Integer port = Integer.parseInt(ip_or_dns_port.substring(i+":".length()));
        Exception e = (Exception)r.getResultData("response.EXCEPTION");
        // Hosts that connected, or failed for reasons other than communication or connection
        // errors, are skipped.
        if (e == null || !(e instanceof CommunicationException || e instanceof ConnectionException))
          continue;
          
        Throwable t = ((NamingException)e).getRootCause();
        if (t == null || !(t instanceof SSLHandshakeException)) {
          continue;
        }
        
        // The expected chain is a root cause of SSLHandshakeException whose own cause is the trust
        // manager's CertificateNotFoundException carrying the server certificate.
        t = t.getCause();
        
        if (t == null || !(t instanceof CustomTrustManager.CertificateNotFoundException)) {
          // Any other certificate error aborts the whole probe with its message instead of being
          // skipped.
          if (t != null && t instanceof CertificateException) {
            throw new ServiceException("error_userdir_ssl_cert", new String[] {t.getMessage()});
          }
          
          continue;
        }
        
        X509Certificate cert = ((CustomTrustManager.CertificateNotFoundException)t).getCertificate();
        map.put("UserDirIpOrDns", ip_or_dns);
        map.put("UserDirPort", port);
        map.put("UserDirSslCertificate", cert);
        // ind counts only hosts that produced a certificate, so orders run 0, 1, 2 among the
        // results.
        map.put("UserDirHostOrder", Integer.valueOf(ind++));
      
        results.add(map);
      
        // Finding at least one new certificate clears the connect failure, so that failure is
        // rethrown only when no host yielded a certificate.
        savedEx = null;
      }
      
      if (savedEx != null) {
        throw savedEx;
      }
      
      // We may have new hosts, but no new certificates
      if (hosts != null && results.isEmpty()) {
        // Falls back to certificates already stored in the database for hosts whose address and
        // port both match, numbered in stored host order.
        PersistentUserDirectory persistentObj = PersistentUserDirectory.getFromDB();
        if (persistentObj != null) {
          ind = 0;
          for (PersistentUserDirectoryHost pudh : persistentObj.getPersistentUserDirectoryHosts()) {
            for (UserDirectoryHost host : hosts) {
              if (pudh.getIpOrDns().equals(host.getIpOrDns()) && pudh.getPort() == host.getPort()) {
                Hashtable<String,Object> map = new Hashtable<String,Object>();
                map.put("UserDirIpOrDns", pudh.getIpOrDns());
                map.put("UserDirPort", pudh.getPort());
                map.put("UserDirSslCertificate", pudh.getCertificate());
                map.put("UserDirHostOrder", Integer.valueOf(ind++));
      
                results.add(map);
              }
            }
          }
        }
      }
      
      return results;
    } catch (DirectoryServiceException e) {
      mLogger.throwing("UserDirConnection", "getSSLHosts", e);
      
      DirectoryControls controls = dirService == null ? dirControls : dirService.getGlobalControls();
      throw new ServiceException("error_userdir_connection",
                                 LdapTools.simplifyDirectoryServiceException(e, controls));
    } catch (NamingException e) {
      // Reports the naming error by its message alone, without the simplified directory details
      // used above.
      mLogger.throwing("UserDirConnection", "getSSLHosts", e);

      throw new ServiceException(e.getMessage());
    }
  }

  /**
   * This method closes the connection.
   */
  public synchronized void resetConnection() {
    // Caches are flushed only after a successful disconnect; a failure skips the flush but is only
    // logged.
    if (mDirService != null) {
      try {
        mDirService.disconnect();
        flushCaches();
      } catch (DirectoryServiceException e) {
        mLogger.throwing("UserDirConnection", "resetConnection", e);
      }
    }

    // Cleared in every case, so the next getInstance builds a new connection.
    mDirService = null;
    mInstance = null;
  }
  
  /**
   * This method flushes the dir service cache.
   */
  public synchronized void flushCaches()
    throws DirectoryServiceException {
    // Clears the service's lookup cache and then this class's own cache, forcing getDomains to
    // query the directory again.
    FlushCacheOp flushCacheOp = new FlushCacheOp(FlushCacheOp.Cache.LOOKUP, new DirectoryControls());
    mDirService.extendedOperation(flushCacheOp);
    mDirCache.flush();
  }
  
  /**
   * This method gets the domains from the user directory
   */
  public List<String> getDomains()
    throws ServiceException {
    // A cache read error falls back to a fresh query without storing it again, while a failed
    // store is only logged and the fresh list is still returned.
    List<String> result = null;
    if (mDirCache.containsKey(DOMAINS_CACHE_KEY)) {
      try {
        result = (List<String>)mDirCache.get(DOMAINS_CACHE_KEY);
      } catch (Exception e) {
        mLogger.finest("Error reading domains from cache");
        mLogger.throwing("UserDirConnection", "getDomains", e);
        result = getDomainList();
      }
    } else {
      result = getDomainList();
      try {
        mDirCache.put(DOMAINS_CACHE_KEY, result);
      } catch (Exception e) {
        mLogger.finest("Error setting domains in cache");
        mLogger.throwing("UserDirConnection", "getDomains", e);
      }
    }
        
    return result;
  }
    
  private List<String> getDomainList()
    throws ServiceException {
    // Orders names with more dot-separated labels first, then alphabetically, so "a.b.com"
    // precedes "b.com", and "b.com" precedes "x.com".
    Comparator byNumberAndName = new Comparator<String> () {
      @Override
      public int compare(String s1, String s2) {
        int n1 = s1.split("\\.").length;
        int n2 = s2.split("\\.").length;

        if (n1 == n2)
          return s1.compareTo(s2);
        else if (n1 > n2)
          return -1;
        else 
          return 1;
      }
    };

    // Being a set, it also drops domains reported more than once, e.g. by several directory
    // servers.
    TreeSet<String> result = new TreeSet<String>(byNumberAndName);

    // top-level & leaf domains
    try {
      // Opens a separate single-domain connection with the stored settings rather than reusing
      // mDirService.
      DirectoryService svc = createDirService(mAuthType, mHosts, mDirInfo, mUsername, mPassword, mDnsUrl, false, false);
      
      // scope 2 = subtree
      for (Iterator<?> it = svc.search(DOMAIN_SEARCH_ROOT, 2, 
                                            DOMAIN_SEARCH_FILTER, new String[] {DOMAIN_ATTR, REPLICA_ATTR}).iterator(); it.hasNext();) {
        // Values of both attributes are merged into one set, and DNs from which getDomainFromDn
        // gets no domain are skipped.
        SearchResult sr = (SearchResult) it.next();
        Attributes attrs = sr.getAttributes();
        Attribute attr1 = attrs.get(DOMAIN_ATTR);
        if (attr1 != null) {
          NamingEnumeration<String> enu = (NamingEnumeration<String>)attr1.getAll();
          while (enu.hasMoreElements()) {
            String domain = LdapTools.getDomainFromDn(enu.nextElement());
            if (domain != null)
              result.add(domain);
          }
        }

        Attribute attr = attrs.get(REPLICA_ATTR);
        if (attr != null) {
          NamingEnumeration<String> enu = (NamingEnumeration<String>)attr.getAll();
          while (enu.hasMoreElements()) {
            String domain = LdapTools.getDomainFromDn(enu.nextElement());
            if (domain != null)
              result.add(domain);
          }
        }
      }

      svc.disconnect();
    } catch (NameNotFoundException e) {
      mLogger.finest("domain list cannot be found.");
    } catch (NamingException e) {
      mLogger.throwing("UserDirConnection", "getDomainList", e);

      // The cause's text is preferred because it usually names the underlying failure more
      // precisely.
      String msg = e.getCause() != null ? e.getCause().toString() : e.toString();
      throw new ServiceException(msg);
    }

    mLogger.finest("domain list="+result.toString());
    
    // The copy keeps the comparator's order.
    return new ArrayList<String>(result);
  }

  /**
   * Builds one multi-valued attribute, one value for each array element in array order.
   */
  private static Attribute createAttribute(String id, String[] values) {
    Attribute result = new BasicAttribute(id);
    for (String s : values)
      result.add(s);

    return result;
  }
  
  /**
   * Gathers the search-related controls, reading each filter or attribute list from the global
   * properties at call time, so property changes affect only later connections.
   */
  private static Attributes getSearchAttributes()
          throws ServiceException {
    // Search Controls
    Attribute groupMemAttrs = createAttribute("search.GROUP_MEMBER_ATTRS", getGroupMemberAttrs().split(ATTRIBUTE_SEPARATOR));
    Attribute groupShortAttrs = createAttribute("search.GROUP_SHORT_ATTRS", getGroupShortAttrs().split(ATTRIBUTE_SEPARATOR));
    Attribute groupObjFilter = createAttribute("search.GROUP_OBJECT_FILTER", new String[] {getGroupObjectFilter()});
    Attribute userMemAttrs = createAttribute("search.OBJECT_MEMBER_ATTRS", getUserMemberAttrs().split(ATTRIBUTE_SEPARATOR));
    Attribute userObjFilter = createAttribute("search.USER_OBJECT_FILTER", new String[] {getUserObjectFilter()});
    Attribute nestedDepth = new BasicAttribute("search.NESTED_GROUP_DEPTH", Integer.valueOf(DEFAULT_NESTED_GROUP_DEPTH));
    
    Attributes dirControls = new BasicAttributes();
    dirControls.put(groupMemAttrs);
    dirControls.put(groupShortAttrs);
    dirControls.put(groupObjFilter);
    dirControls.put(userMemAttrs);
    dirControls.put(userObjFilter);
    dirControls.put(nestedDepth);
    
    return dirControls;
  }

  /**
   * This method returns the connection.
   */
  public DirectoryService getDirService() {
    // Returns null after resetConnection until getInstance builds a new instance.
    return mDirService;
  }

  /**
   * This method gets the base DN.
   */
  public String getBaseDn() {
    return mBaseDn;
  }
  
  /** 
   * This method returns true if the directory service has been initialized.
   */
  public static boolean hasInstance() {
    // Becomes false again after resetConnection.
    return mInstance != null;
  }

  /**
   * Hard-coded password.
   */
  public static final char[] PASSWORD = "password-placeholder".toCharArray();
  
  // get directory preferences
  public static String getUserObjectFilter() {
    // The global property ldapUserObjectFilter overrides the default when present.
    return getGlobalProperty("ldapUserObjectFilter", DEFAULT_USER_OBJECT_FILTER);
  }

  public static String getUserSearchFilter(String search) {
    String userFilter = getGlobalProperty("ldapUserSearchFilter", DEFAULT_USER_SEARCH_FILTER);
    // The escaped search text fills every placeholder, e.g. "a(b" becomes "a\28b", and the result
    // has the form "(&" + objectFilter + searchFilter + ")".
    return "(&"+getUserObjectFilter()+userFilter.replace(SEARCH_PLACE_HOLDER, escapeSearchString(search))+")";
  }

  // escapes filter metacharacters in a search string, keeping '*' as wildcard
  private static String escapeSearchString(String search) {
    // A null search string is returned unchanged.
    if (search == null)
      return null;
    StringBuilder sb = new StringBuilder(search.length());
    for (int i = 0; i < search.length(); i++) {
      char c = search.charAt(i);
      switch (c) {
        // Each character is handled once, so the backslash inserted by an escape is never escaped
        // again; "a\b" becomes "a\5cb".
        case '\\': sb.append("\\5c"); break;
        case '(':  sb.append("\\28"); break;
        case ')':  sb.append("\\29"); break;
        case '\0': sb.append("\\00"); break;
        default:   sb.append(c);
      }
    }
    return sb.toString();
  }

  public static String getUserMemberAttrs() {
    return getGlobalProperty("ldapUserMemberAttributes", DEFAULT_USER_MEMBER_ATTR);
  }

  public static String getGroupObjectFilter() {
    return getGlobalProperty("ldapGroupObjectFilter", DEFAULT_GROUP_OBJECT_FILTER);
  }

  public static String getGroupSearchFilter(String search) {
    String groupFilter = getGlobalProperty("ldapGroupSearchFilter", DEFAULT_GROUP_SEARCH_FILTER);
    // Built like the user filter, but with the group object filter and the group search pattern.
    return "(&"+getGroupObjectFilter()+groupFilter.replace(SEARCH_PLACE_HOLDER, escapeSearchString(search))+")";
  }

  public static String getGroupMemberAttrs() {
    return getGlobalProperty("ldapGroupMemberAttributes", DEFAULT_GROUP_MEMBER_ATTR);
  }

  public static String getGroupShortAttrs() {
    return getGlobalProperty("ldapGroupShortAttributes", DEFAULT_GROUP_SHORT_ATTR);
  }

  public static String getContainerObjectFilter() {
    return getGlobalProperty("ldapContainerObjectFilter", DEFAULT_CONTAINER_OBJECT_FILTER);
  }

  public static String getContainerSearchFilter(String search) {
    String userFilter = getGlobalProperty("ldapContainerSearchFilter", DEFAULT_CONTAINER_SEARCH_FILTER);
    // Built like the user filter, but with the container object filter and the container search
    // pattern.
    return "(&"+getContainerObjectFilter()+userFilter.replace(SEARCH_PLACE_HOLDER, escapeSearchString(search))+")";
  }
  
  public static String getUserUidAttrs() {
    return getGlobalProperty("ldapUserIdAttributes", DEFAULT_USER_UID_ATTR);
  }

  /**
   * The adapter is given a map from key to default; a ServiceException from the lookup also yields
   * the default.
   */
  private static String getGlobalProperty(String key, String dflt) {
    try {
      Hashtable<String,String> filter = new Hashtable<String,String>();
      filter.put(key, dflt);
      return (String)(new GlobalPropertyAdapter()).getProperties(filter).get(key);
    } catch (ServiceException e) {
      return dflt;
    }
  }
  
  public static String[] getUserIdAttributes() {
    return getUserUidAttrs().split(ATTRIBUTE_SEPARATOR);
  }
  
  /**
   * The user id is inserted without escaping; for "$user" and the default attributes this returns
   * "(uid=$user)" and "(sAMAccountName=$user)".
   */
  public static String[] getUserIdSearchFilters(String userid) {
    String[] uidAttrs = getUserUidAttrs().split(ATTRIBUTE_SEPARATOR);
    String[] results = new String[uidAttrs.length];
    for (int i=0; i<uidAttrs.length; i++) {
      results[i] = "("+uidAttrs[i]+"=" + userid + ")";
    }
  
    return results;
  }
  
  public static String[] getDefaultAttributes() {
    // Read from the service module parameters rather than the global properties, unlike the other
    // settings.
    return ServiceModule.getParameters().getProperty("ldapDefaultAttributes", DEFAULT_ATTR).split(ATTRIBUTE_SEPARATOR);
  }
}
