/*
 * Lets the gateway list and start a user's desktops through the VDI client web service. initialise
 * must run first: it builds the load balancer, the TLS context and the service, and keeps the
 * guest pool. listVirtualServers and startVirtualServer each pass a lambda to invoke. invoke takes
 * a host, has createPort build a port for it, logs on, runs the lambda and logs off. Results come
 * back as DesktopInfo and become string maps through toProperties, and startVirtualServer later
 * reads the same keys back from the map it is given.
 */
package com.oracle.sgd.vsbim;

import com.sun.vda.client.jaxws.DesktopInfo;
import com.sun.vda.client.jaxws.VDICenterClientService;
import com.sun.vda.client.jaxws.VDIClientWebService;
import com.sun.vda.client.jaxws.WebServiceClientException_Exception;
import com.sun.xml.ws.developer.JAXWSProperties;
import com.tarantella.tta.webservices.vsbim.UserCredentials;
import com.tarantella.tta.webservices.vsbim.VirtualServerBroker;
import com.tarantella.tta.webservices.vsbim.VirtualServerBrokerException;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;

/**
 * The virtual server broker that the gateway host loads. It hands out the desktops of the VDI
 * client web service. Each request takes a web service host from the load balancer, logs the
 * user on, runs one operation and logs off again. A host that cannot be reached is marked as
 * unavailable and the next host is tried.
 */
public class OracleVDIVirtualServerBroker implements VirtualServerBroker
{
    private static final Logger logger =
            Logger.getLogger(OracleVDIVirtualServerBroker.class.getName());

    /**
     * Path of the web service on each host. A host is configured as host[:port], which is
     * reached over https, or as a base URL such as http://host:port.
     */
    private static final String SERVICE_PATH = "/VDICenterClientService";
    private static final String DEFAULT_SCHEME = "https://";

    /*
     * Names of the desktop properties handed to the host beside those of VDIConstants.
     */
    private static final String DESKTOP_ID = "id";
    private static final String DESKTOP_NAME = "name";
    private static final String POOL_NAME = "pool";

    /**
     * These four fields are set only by initialise, so calling any other method before it
     * dereferences null.
     */
    private OracleVDIVirtualServerBrokerProperties properties;
    private WebServiceLoadBalancer loadBalancer;
    private SSLContext sslContext;
    private VDICenterClientService service;
    /**
     * The pool started from when the user chose no desktop, or null.
     */
    private String guestPool;

    /**
     * One call on a logged-on port.
     */
    private interface Operation<T>
    {
        /**
         * Runs between logon and logoff on the same port. A WebServiceClientException_Exception
         * thrown here ends invoke at once, with no failover to another host.
         */
        public T call(VDIClientWebService port) throws WebServiceClientException_Exception;
    }

    @Override
    public void initialise(final Map<String, String> parameters)
            throws VirtualServerBrokerException
    {
        // The broker settings come from the shared properties instance, not from the parameters
        // map, which supplies only the guest pool.
        this.properties = OracleVDIVirtualServerBrokerProperties.getInstance();
        this.loadBalancer = new WebServiceLoadBalancer(this.properties.getPreferredHosts(),
                this.properties.getFailoverHosts(), this.properties.getLoadBalancingPolicy());

        final File trustStore = this.properties.getTrustStore();
        // With no trust store configured, the no-argument trust manager is used, and the trust
        // store password is read only when a store is set.
        final CustomX509TrustManager trustManager = trustStore == null
                ? new CustomX509TrustManager()
                : new CustomX509TrustManager(trustStore, this.properties.getTrustStorePassword());
        try
        {
            this.sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // lets the platform pick one. Every port built by createPort uses this context's
            // socket factory.
            this.sslContext.init(null, new TrustManager[] {trustManager}, null);
        } catch (final GeneralSecurityException e)
        {
            throw new VirtualServerBrokerException("Could not set up TLS.", e);
        }

        this.service = new VDICenterClientService();
        // A missing entry leaves guestPool null, so a start with no chosen desktop then calls
        // startDesktopFromPool with null.
        this.guestPool = parameters.get(VDIConstants.GUEST_POOL);
    }

    @Override
    public List<Map<String, String>> listVirtualServers(final UserCredentials credentials)
            throws VirtualServerBrokerException
    {
        // Each assignment becomes its own map; an empty assignment list gives an empty list rather
        // than null.
        final List<Map<String, String>> virtualServers = new ArrayList<Map<String, String>>();
        for (final DesktopInfo desktop : this.invoke(credentials,
                port -> port.getAssignments()))
        {
            virtualServers.add(this.toProperties(desktop));
        }
        return virtualServers;
    }

    @Override
    public Map<String, String> startVirtualServer(final UserCredentials credentials,
            final Map<String, String> virtualServer) throws VirtualServerBrokerException
    {
        // A null map means no desktop was chosen, so the guest pool is used. Otherwise the id wins
        // when present. Example: {id=null, pool=Office} from toProperties gives
        // startDesktopFromPool("Office"), while {id=d7, pool=Office} gives startDesktop("d7").
        final String desktopId = virtualServer == null ? null : virtualServer.get(DESKTOP_ID);
        final String poolName = virtualServer == null ? this.guestPool
                : virtualServer.get(POOL_NAME);
        // The started desktop goes through the same toProperties as a listed one, so the caller
        // gets the same keys back.
        return this.toProperties(this.invoke(credentials, port -> desktopId != null
                ? port.startDesktop(desktopId) : port.startDesktopFromPool(poolName)));
    }

    /**
     * Runs the operation for the user on the next available host. A fault of the service ends
     * the call; a host that cannot be reached is marked as unavailable, and the next one is
     * tried until the load balancer has none left.
     */
    private <T> T invoke(final UserCredentials credentials, final Operation<T> operation)
            throws VirtualServerBrokerException
    {
        // Only a return or an exception leaves this loop. After an unreachable host it goes round
        // again with whatever host requestHost gives next.
        while (true)
        {
            final String host = this.loadBalancer.requestHost();
            // A fresh port for each attempt, so each host gets its own endpoint address and its
            // own session cookie.
            final VDIClientWebService port = this.createPort(host);
            try
            {
                port.logon(this.getUserName(credentials), credentials.getPassword(),
                        credentials.getToken());
                try
                {
                    return operation.call(port);
                } finally
                {
                    // logoff runs whether the operation returns or throws. If logoff itself
                    // throws, that exception replaces the operation's result or exception, as
                    // Java's finally rules require.
                    port.logoff();
                }
            } catch (final WebServiceClientException_Exception e)
            {
                // The host was reached and answered with a fault, so no other host is tried. This
                // covers faults from logon, from the operation and from logoff alike.
                logger.log(Level.WARNING, "The web service on {0} refused the request:{1}",
                        new Object[] {host, UtilityFunctions.getExceptionStack(e)});
                throw new VirtualServerBrokerException(e.getMessage(), e);
            } catch (final WebServiceException e)
            {
                // Only a WebServiceException caused by an IOException, such as a refused
                // connection, counts as an unreachable host. Any other cause ends the call just as
                // a fault does.
                if (!(e.getCause() instanceof IOException))
                {
                    throw new VirtualServerBrokerException(e.getMessage(), e);
                }
                logger.log(Level.WARNING, "Could not reach the web service on {0}:{1}",
                        new Object[] {host, UtilityFunctions.getExceptionStack(e)});
                // Which hosts are unavailable is kept by the load balancer alone; this class holds
                // no list of its own.
                this.loadBalancer.markHostAsUnavailable(host);
            }
        }
    }

    private VDIClientWebService createPort(final String host)
    {
        // Each call asks the shared service for a new port proxy, so the request context settings
        // below apply to this proxy only.
        final VDIClientWebService port = this.service.getVDICenterClientPort();
        final Map<String, Object> context = ((BindingProvider) port).getRequestContext();
        context.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
                (host.contains("://") ? host : DEFAULT_SCHEME + host) + SERVICE_PATH);
        // The service keeps the logged-on user in a session, which a cookie carries.
        context.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, Boolean.TRUE);
        // The JAX-WS runtime reads both timeouts as milliseconds.
        context.put(JAXWSProperties.CONNECT_TIMEOUT, this.properties.getConnectionTimeout());
        context.put(JAXWSProperties.REQUEST_TIMEOUT, this.properties.getReadTimeout());
        context.put(JAXWSProperties.SSL_SOCKET_FACTORY, this.sslContext.getSocketFactory());
        return port;
    }

    /**
     * The user name, qualified as user@domain if the domain is to be used.
     */
    private String getUserName(final UserCredentials credentials)
    {
        // Boolean.TRUE.equals treats a null setting as false. Example: user user1, domain corp and
        // useDomain true give user1@corp; a null domain, or useDomain false or null, gives just
        // user1.
        if (Boolean.TRUE.equals(this.properties.getUseDomain())
                && credentials.getDomain() != null)
        {
            return credentials.getUser() + "@" + credentials.getDomain();
        }
        return credentials.getUser();
    }

    private Map<String, String> toProperties(final DesktopInfo desktop)
    {
        // Every key is always put, so a value missing from the DesktopInfo appears as a key with a
        // null value rather than as an absent key.
        final Map<String, String> desktopProperties = new HashMap<String, String>();
        desktopProperties.put(DESKTOP_ID, desktop.getDesktopId());
        desktopProperties.put(DESKTOP_NAME, desktop.getDesktopName());
        desktopProperties.put(POOL_NAME, desktop.getPoolName());
        desktopProperties.put(VDIConstants.DESKTOP_TYPE,
                getDesktopType(desktop.getDesktopProviderType()));
        desktopProperties.put(VDIConstants.DESKTOP_CONNECTION_INFO, desktop.getDesktopAddress());
        return desktopProperties;
    }

    /**
     * Maps the type of a desktop provider to the desktop type passed on to the runtimes.
     */
    private static String getDesktopType(final String desktopProviderType)
    {
        // Calling equals on the literal keeps a null provider type from throwing. Null or unknown
        // types fall through to the generic type; for example, "TSDesktopProvider" gives the
        // terminal services type.
        if ("VBDesktopProvider".equals(desktopProviderType))
        {
            return VDIConstants.VIRTUALBOX_DESKTOP_TYPE;
        }
        if ("HVDesktopProvider".equals(desktopProviderType))
        {
            return VDIConstants.HYPERV_DESKTOP_TYPE;
        }
        if ("VCDesktopProvider".equals(desktopProviderType))
        {
            return VDIConstants.VCENTER_DESKTOP_TYPE;
        }
        if ("TSDesktopProvider".equals(desktopProviderType))
        {
            return VDIConstants.TERMINALSERVICES_DESKTOP_TYPE;
        }
        return VDIConstants.GENERIC_DESKTOP_TYPE;
    }
}
