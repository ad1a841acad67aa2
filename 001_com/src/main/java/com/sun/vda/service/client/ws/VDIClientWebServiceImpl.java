/*
 * Exposes the vda-client commands as SOAP operations. Each call rebuilds a textual vda-client
 * request from stored credentials and hands it to the same handlers (QueryDesktops, StartDesktop,
 * ChangePassword, GetInfo), then parses their CSV or name=value text answers into JAX-WS types.
 * logon authenticates, stores a ClientSession under a random UUID and returns that UUID as a
 * cookie. Every later call finds its session through the cookie in the shared session map, and
 * only getInfo also works without one. Handler errors become faults whose client exit code is
 * encoded in the message.
 */
package com.sun.vda.service.client.ws;

import au.com.bytecode.opencsv.CSVReader;

import com.sun.vda.client.jaxws.DesktopInfo;
import com.sun.vda.client.jaxws.Property;
import com.sun.vda.client.jaxws.VDIClientWebService;
import com.sun.vda.client.jaxws.WebServiceClientException;
import com.sun.vda.client.jaxws.WebServiceClientException_Exception;
import com.sun.vda.service.api.ClientExitCode;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.client.ChangePassword;
import com.sun.vda.service.client.ClientRequest;
import com.sun.vda.service.client.ClientRequestWorker;
import com.sun.vda.service.client.GetInfo;
import com.sun.vda.service.client.PropertiesBuilder;
import com.sun.vda.service.client.QueryDesktops;
import com.sun.vda.service.client.StartDesktop;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.persistence.PersistenceException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

/**
 * The client web service. Each web method runs through the client request handlers that also
 * serve the local vda-client requests. The user logged on is kept in a session between calls,
 * which a cookie names.
 */
@WebService(endpointInterface = "com.sun.vda.client.jaxws.VDIClientWebService",
            targetNamespace = "http://vda.sun.com/client/jaxws",
            serviceName = "VDICenterClientService",
            portName = "VDICenterClientPort")
public class VDIClientWebServiceImpl
    implements VDIClientWebService
{
    /**
     * Written by logon into Set-Cookie and searched for by getSessionId in the Cookie headers.
     */
    private final static String SESSION_COOKIE = "VDACLIENTSESSION";
    
    /**
     * Shared by every call to the single published instance, which the publisher's pool may run on
     * several threads at once; only logoff removes entries.
     */
    private Map<String, ClientSession> mSessions = new ConcurrentHashMap<String, ClientSession>();
    
    /**
     * Injected by JAX-WS; it yields the message context of the request being served, from which
     * cookies are read and into which response headers are written.
     */
    @Resource
    private WebServiceContext mContext;
    
    @Override
    public void logon(String user, String password, String token)
        throws WebServiceClientException_Exception
    {
        // The credentials are checked with a QueryDesktops request before anything is stored, so a
        // failed logon leaves no session behind.
        ClientSession session = new ClientSession(user, password, token);
        try {
            ClientRequest request = session.newRequest(QueryDesktops.COMMAND);
            ClientRequestWorker worker = new ClientRequestWorker(null);
            // Authentication runs only when the worker reports that the request needs it.
            if (worker.requiresAuthentication(request)) {
                worker.authenticate(request);
            }
        }
        catch (ServiceException | PersistenceException | IOException e) {
            throw newFault(e);
        }
        // A random UUID names the session and is the only value returned to the client, so the
        // credentials stay in the server's map.
        String sessionId = UUID.randomUUID().toString();
        mSessions.put(sessionId, session);
        // Sets the response headers to a single Set-Cookie of VDACLIENTSESSION=<uuid>, which the
        // client must send back in its Cookie header on later calls.
        mContext.getMessageContext().put(MessageContext.HTTP_RESPONSE_HEADERS,
            Collections.singletonMap("Set-Cookie",
                                     Collections.singletonList(SESSION_COOKIE + "=" + sessionId)));
    }
    
    @Override
    public void logoff()
    {
        // Without a cookie, or with an unknown id, this does nothing, so logoff never fails.
        String sessionId = getSessionId();
        if (sessionId != null) {
            mSessions.remove(sessionId);
        }
    }
    
    @Override
    public List<DesktopInfo> getAssignments()
        throws WebServiceClientException_Exception
    {
        ClientSession session = getSession();
        List<DesktopInfo> result = new ArrayList<DesktopInfo>();
        try {
            // Rows of pool, desktop name, desktop id, assignment and runnable
            for (String[] row : readRows(new QueryDesktops().execute(
                     session.newRequest(QueryDesktops.COMMAND)))) {
                // Column 2 is the id and column 1 the name, matching newDesktopInfo's parameter
                // order. Empty CSV fields become null, and no address is known before a start. A
                // pool name that findPool cannot match makes it throw, failing the whole list.
                result.add(newDesktopInfo(findPool(row[0]), emptyToNull(row[2]),
                                          emptyToNull(row[1]), null));
            }
        }
        catch (ServiceException | PersistenceException | IOException e) {
            throw newFault(e);
        }
        return result;
    }
    
    @Override
    public DesktopInfo startDesktop(String desktopId)
        throws WebServiceClientException_Exception
    {
        // Only a desktop id is given, so the pool must come from the desktop record; see start.
        return start(ClientRequest.DESKTOP, desktopId, null);
    }
    
    @Override
    public DesktopInfo startDesktopFromPool(String poolName)
        throws WebServiceClientException_Exception
    {
        // The pool name serves both as the request argument and as the fallback for the pool
        // lookup.
        return start(ClientRequest.POOL, poolName, poolName);
    }
    
    @Override
    public void resetDesktop(String desktopId)
        throws WebServiceClientException_Exception
    {
        ClientSession session = getSession();
        try {
            // The reset happens only if the id appears among the caller's own QueryDesktops rows
            // (column 2 is the id), so ids outside the logged-on user's list are refused.
            for (String[] row : readRows(new QueryDesktops().execute(
                     session.newRequest(QueryDesktops.COMMAND)))) {
                if (row[2].equals(desktopId)) {
                    CoreFactory.newDesktop(desktopId).reset();
                    return;
                }
            }
            // Reached when no row matches; newFault turns this into an ERROR fault.
            throw new ServiceException("No desktop found for {0}", new Object[] {desktopId});
        }
        catch (ServiceException | PersistenceException | IOException e) {
            throw newFault(e);
        }
    }
    
    @Override
    public String changePassword(String newPassword)
        throws WebServiceClientException_Exception
    {
        ClientSession session = getSession();
        try {
            String answer = new ChangePassword().execute(
                session.newRequest(ChangePassword.COMMAND, ClientRequest.NEW_PASSWORD, newPassword));
            // Stored only after the handler succeeded, so later requests of this session carry the
            // new password, while a failure keeps the old one.
            session.mPassword = newPassword;
            return answer;
        }
        catch (ServiceException | PersistenceException | IOException e) {
            throw newFault(e);
        }
    }
    
    /**
     * Answers the info of the vda-client "info" request, which needs no logon. The query's
     * properties are passed as request arguments, and only the requested properties are
     * returned, or all if none are requested.
     */
    @Override
    public List<Property> getInfo(List<Property> query, List<String> requestedProps)
        throws WebServiceClientException_Exception
    {
        // An anonymous session carries no credentials, since append skips null values.
        ClientSession session = findSession();
        if (session == null) {
            session = new ClientSession(null, null, null);
        }
        List<String> arguments = new ArrayList<String>();
        // Each property becomes a name, value pair of arguments. For example, name os with value x
        // gives the arguments os, x, which newRequest turns into " os=x"; a null value drops the
        // pair.
        if (query != null) {
            for (Property property : query) {
                arguments.add(property.getName());
                arguments.add(property.getValue());
            }
        }
        List<Property> result = new ArrayList<Property>();
        try {
            String answer = new GetInfo().execute(
                session.newRequest(GetInfo.COMMAND, arguments.toArray(new String[0])));
            for (Map.Entry<String, String> entry : readProperties(answer).entrySet()) {
                // A null or empty requestedProps keeps every answered property. Otherwise, names
                // not asked for are dropped, and requested names the answer lacks are simply
                // absent; HashMap order leaves the result order unfixed.
                if (requestedProps == null || requestedProps.isEmpty() ||
                    requestedProps.contains(entry.getKey())) {
                    Property property = new Property();
                    property.setName(entry.getKey());
                    property.setValue(entry.getValue());
                    result.add(property);
                }
            }
        }
        catch (ServiceException | PersistenceException | IOException e) {
            throw newFault(e);
        }
        return result;
    }
    
    ////////////////////////////////////////////////////////////////////////
    // Private methods
    ////////////////////////////////////////////////////////////////////////
    
    /**
     * Starts the desktop that the "start" request finds for the argument given.
     */
    private DesktopInfo start(String argument, String value, String poolName)
        throws WebServiceClientException_Exception
    {
        // The session is checked before the handler runs, so a caller without one gets an
        // AUTHENTICATION_FAILED fault.
        ClientSession session = getSession();
        try {
            Map<String, String> answer = readProperties(new StartDesktop().execute(
                session.newRequest(StartDesktop.COMMAND, argument, value)));
            // The handler answers name=value lines, of which only the desktop id and address are
            // used.
            String desktopId = answer.get(PropertiesBuilder.DESKTOP_ID);
            Desktop desktop = CoreFactory.newDesktop(desktopId);
            // The pool comes from the desktop record when one exists. Otherwise it is looked up by
            // name; for startDesktop that name is null, which findPool matches to no pool, ending
            // in error_pool_not_found.
            return newDesktopInfo((desktop != null) ? desktop.getPool() : findPool(poolName),
                                  desktopId, null, answer.get(PropertiesBuilder.DESKTOP_ADDRESS));
        }
        catch (ServiceException | PersistenceException | IOException e) {
            throw newFault(e);
        }
    }
    
    private DesktopInfo newDesktopInfo(Pool pool, String desktopId, String desktopName,
                                       String desktopAddress)
        throws ServiceException
    {
        DesktopInfo info = new DesktopInfo();
        info.setDesktopId(desktopId);
        info.setDesktopName(desktopName);
        // Both the pool name and the provider type are taken from the pool.
        info.setPoolName(pool.getName());
        info.setDesktopProviderType(CoreFactory.getDesktopProviderType(pool.getDesktopProvider()));
        info.setDesktopAddress(desktopAddress);
        return info;
    }
    
    /**
     * The pool of the name given; the handlers answer pool names, while new Pool takes an id.
     */
    private static Pool findPool(String name)
        throws ServiceException
    {
        // Locked-down pools are searched too. The first pool whose name equals the given one is
        // returned, and a null name matches none.
        for (Pool pool : CoreFactory.getAllPools(CoreFactory.INCLUDE_LOCKED_DOWN_POOLS)) {
            if (pool.getName().equals(name)) {
                return pool;
            }
        }
        throw new ServiceException("error_pool_not_found");
    }
    
    /**
     * The session of the caller; a fault if the caller has not logged on.
     */
    private ClientSession getSession()
        throws WebServiceClientException_Exception
    {
        ClientSession session = findSession();
        if (session == null) {
            // The message carries the AUTHENTICATION_FAILED exit code, which newFault(String)
            // decodes back into the fault info.
            throw newFault(ClientExitCode.encode(ClientExitCode.AUTHENTICATION_FAILED,
                                                 "Not logged on."));
        }
        return session;
    }
    
    private ClientSession findSession()
    {
        String sessionId = getSessionId();
        return (sessionId != null) ? mSessions.get(sessionId) : null;
    }
    
    @SuppressWarnings("unchecked")
    private String getSessionId()
    {
        Map<String, List<String>> headers = (Map<String, List<String>>)
            mContext.getMessageContext().get(MessageContext.HTTP_REQUEST_HEADERS);
        // Every Cookie header, and every ';'-separated cookie in it, is scanned; the first
        // VDACLIENTSESSION with a value wins. For example, "a=1; VDACLIENTSESSION=abc" splits into
        // "a=1" and "VDACLIENTSESSION=abc", giving abc.
        List<String> cookieHeaders = headers.get("Cookie");
        if (cookieHeaders != null) {
            for (String cookieHeader : cookieHeaders) {
                for (String cookie : cookieHeader.split(";")) {
                    // Splitting at the first '=' only keeps any '=' inside the value. A cookie
                    // without '=' yields one part and is skipped by the length check.
                    String[] nameValue = cookie.trim().split("=", 2);
                    if (nameValue[0].equals(SESSION_COOKIE) && nameValue.length == 2) {
                        return nameValue[1];
                    }
                }
            }
        }
        return null;
    }
    
    private WebServiceClientException_Exception newFault(Exception e)
    {
        // Wraps any handler or persistence error with the generic ERROR exit code and the
        // exception's message.
        return newFault(ClientExitCode.encode(ClientExitCode.ERROR, e.getMessage()));
    }
    
    private WebServiceClientException_Exception newFault(String message)
    {
        WebServiceClientException faultInfo = new WebServiceClientException();
        // The exit code is recovered from the encoded message, so both the fault info and the
        // exception message carry it.
        faultInfo.setClientExitCode(ClientExitCode.decode(message).value());
        faultInfo.setMessage(message);
        return new WebServiceClientException_Exception(message, faultInfo);
    }
    
    private static List<String[]> readRows(String csv)
        throws IOException
    {
        // Each CSV record of the handler's answer becomes one row array, in answer order.
        return new CSVReader(new StringReader(csv)).readAll();
    }
    
    /**
     * Reads the name=value lines of a handler's answer.
     */
    private static Map<String, String> readProperties(String answer)
    {
        Map<String, String> properties = new HashMap<String, String>();
        // A line "a=b=c" gives a -> "b=c". Lines without '=', or starting with it, are skipped,
        // and a repeated name keeps its last value.
        for (String line : answer.split("\n")) {
            int separator = line.indexOf('=');
            if (separator > 0) {
                properties.put(line.substring(0, separator), line.substring(separator + 1));
            }
        }
        return properties;
    }
    
    private static String emptyToNull(String value)
    {
        // The value must not be null; only the empty string is mapped.
        return (value.length() == 0) ? null : value;
    }
    
    /**
     * The credentials a client logged on with, which each request to a handler carries.
     */
    static class ClientSession
    {
        private String mUser;
        /**
         * Rewritten by changePassword after a successful change, so it is not final.
         */
        private String mPassword;
        private String mToken;
        
        ClientSession(String user, String password, String token)
        {
            mUser = user;
            mPassword = password;
            mToken = token;
        }
        
        /**
         * Builds a request line "command name=value ..." as a vda-client sends it, from the
         * session's credentials and the name/value pairs given.
         */
        ClientRequest newRequest(String command, String... arguments)
            throws IOException
        {
            // Credentials come first in the line, before the command's own arguments, and null
            // ones are left out.
            StringBuilder line = new StringBuilder(command);
            append(line, ClientRequest.USER, mUser);
            append(line, ClientRequest.PASSWORD, mPassword);
            append(line, ClientRequest.TOKEN, mToken);
            // Arguments are read as name, value pairs; an odd trailing argument is ignored.
            for (int i = 0; i + 1 < arguments.length; i += 2) {
                append(line, arguments[i], arguments[i + 1]);
            }
            return new ClientRequest(new StringReader(line.toString()));
        }
        
        private static void append(StringBuilder line, String name, String value)
        {
            if (name != null && value != null) {
                line.append(' ').append(name).append('=');
                // Backslashes are escaped before spaces so that the backslash added in front of a
                // space is not doubled: "a b\c" becomes "a\ b\\c".
                line.append(value.replace("\\", "\\\\").replace(" ", "\\ "));
            }
        }
    }
}
