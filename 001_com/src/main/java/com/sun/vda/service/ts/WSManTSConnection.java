/*
 * Runs queries and commands against one terminal server over WS-Management. These cover whether
 * the TermService service runs, which NLB or session-broker cluster the server belongs to, how
 * many sessions it has, and which RDP sessions exist; it can also log off or disconnect sessions.
 * Each instance wraps a WSManConnection taken from a static cache, so all instances built with the
 * same address, port and account share one underlying connection. Session counts come from WMI and
 * are adjusted by the operating system name, while the session list is parsed from the fixed-width
 * text output of the qwinsta command.
 */
package com.sun.vda.service.ts;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.hyperv.wsman.EnumerateQuery;
import com.sun.vda.service.hyperv.wsman.Query;
import com.sun.vda.service.hyperv.wsman.WSManConnection;
import com.sun.vda.service.hyperv.wsman.WindowsCommand;
import com.sun.vda.service.vbox.HostMetrics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class WSManTSConnection {

    private static final String QWINSTA_ACTIVE_STATE = "Active";
    private static final String QWINSTA_DISCONNECTED_STATE = "Disc";
    private static final String QWINSTA_CONNECTION_TYPE_RDP = "rdpwd";
    /**
     * The user-name column is read as substring(19, 40), 21 characters, and the ID and state
     * tokens from index 41 on.
     */
    private static final int QWINSTA_NAME_COL_INDEX = 20;
    private static final int QWINSTA_MAX_NAME_SIZE = 20;
    private static final String WINDOWS_2003_IDENTIFIER = "2003";
    private static final String WINDOWS_2008_IDENTIFIER = "2008";

    /**
     * Shared by all instances and keyed by address, port and account, so that a host added again
     * with another port or account gets a connection of its own. Access goes through the
     * synchronized getConnection, and nothing here removes entries.
     */
    private static final Map<String, WSManConnection> TS_CONNECTIONS = new Hashtable<>();

    private WSManConnection mConnection;
    /**
     * Named after WSManConnection, so warnings from this class appear under that logger.
     */
    private Logger mLogger = Logger.getLogger(WSManConnection.class.getName());

    public WSManTSConnection(String ipOrDns, int sslPort, String username, String password) {
        mConnection = getConnection(ipOrDns, sslPort, username, password);
    }

    /**
     * Static and synchronized, so two threads asking for the same key get one connection: the
     * first call creates and stores it, and later calls return the stored object.
     */
    private static synchronized WSManConnection getConnection(String ipOrDns, int sslPort, String username, String password) {
        String key = ipOrDns + ":" + sslPort + ":" + username + ":" + password;
        if (TS_CONNECTIONS.containsKey(key))
            return TS_CONNECTIONS.get(key);
        else {
            WSManConnection connection = new WSManConnection(ipOrDns, sslPort, username, password);
            TS_CONNECTIONS.put(key, connection);
            return connection;
        }
    }

    /**
     * A missing TermService entry counts as reachable; only a failed base check or a State other
     * than Running returns false.
     */
    public boolean checkConnection() throws ServiceException {
        // Check the connection on the underlying wsman connection
        if (!mConnection.checkConnection())
            return false;
        // Query the service to make sure the TS service is running
        String namespace = "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/cimv2/";
        String resourceUri = "Win32_Service";
        Query query = new Query(mConnection, namespace, resourceUri);
        query.addSelector("Name", "TermService");
        query.execute();
        Iterator<Map<String, String>> iter = query.getResult();
        if (iter.hasNext()) {
            Map<String, String> response = iter.next();
            String state = (String) response.get("State");
            if (!state.equals("Running"))
                return false;
        }
        return true;
    }
    
    public HostMetrics getMetrics() throws ServiceException {
        return mConnection.getMetrics();
    }

    /**
     * Starts from the server's own address and tries NLB first, preferring ClusterName and falling
     * back to ClusterIPAddress when the name is empty. The session-broker query runs only when the
     * NLB query throws; an NLB query that returns no rows or empty values leaves the server's own
     * address. If both queries throw, the result is again the server's address.
     */
    public String getClusterIpOrDns() {
        String clusterIpOrDns = mConnection.getIpOrDns();
        // Test for NLB
        String field = "SessionDirectoryClusterName";
        try {
            String namespace = "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/microsoftnlb/";
            String resourceUri = "*";
            String dialect = "http://schemas.microsoft.com/wbem/wsman/1/WQL";
            String filter = "select ClusterName from MicrosoftNLB_ClusterSetting";
            EnumerateQuery query = new EnumerateQuery(mConnection, namespace, resourceUri, dialect, filter);
            query.execute();
            Iterator<Map<String, String>> iter = query.getResult();
            if (iter.hasNext()) {
                Map<String, String> response = iter.next();
                String cluster = (String) response.get("ClusterName");
                if (cluster == null || cluster.length() == 0) {
                    cluster = (String) response.get("ClusterIPAddress");
                }
                if (cluster != null && cluster.length() > 0) {
                    clusterIpOrDns = cluster;
                }
            }
        } catch (ServiceException ex) {
            // Test for Terminal Services Session Broker (TSSB)
            try {
                String namespace = "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/cimv2/terminalservices/";
                String resourceUri = "Win32_TSSessionDirectory";
                Query query = new Query(mConnection, namespace, resourceUri);
                query.addSelector("SessionDirectoryActive", "1");
                query.addField(field);
                query.execute();
                Iterator<Map<String, String>> iter = query.getResult();
                if (iter.hasNext()) {
                    Map<String, String> response = iter.next();
                    // A broker entry with an empty SessionDirectoryClusterName is ignored, keeping
                    // the server address.
                    if (response.containsKey(field) && ((String) response.get(field)).length() > 0) {
                        clusterIpOrDns = (String) response.get(field);
                    }
                }
            } catch (ServiceException ex2) {
                clusterIpOrDns = mConnection.getIpOrDns();
            }
        }
        return clusterIpOrDns;
    }
    
    /**
     * Subtracts service-held sessions by OS name: on a 2008 server reporting TotalSessions 5 and
     * DisconnectedSessions 2 the result is 3 and 1, on 2003 only the total drops by one, and other
     * names are left as reported. Any failure, including the OS lookup, is logged and the counts
     * parsed so far, or zero, are returned, with both keys always present.
     */
    public Hashtable<String, Integer> getSessionCounts() throws ServiceException {
        int numSessions = 0, numDisconnectedSessions = 0;
        String namespace = "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/cimv2/";
        String resourceUri = "Win32_TerminalService";
        String name = "Name";
        String serviceName = "TermService";
        Query query = new Query(mConnection, namespace, resourceUri);
        query.addSelector(name, serviceName);
        try {
            query.execute();
            Iterator<Map<String, String>> iter = query.getResult();
            if (iter.hasNext()) {
                Map<String, String> resp = iter.next();
                String numDisconnected = (String) resp.get("DisconnectedSessions");
                numSessions = Integer.valueOf((String) resp.get("TotalSessions"));
                numDisconnectedSessions = Integer.valueOf(numDisconnected);
                // Leave out the sessions the service itself holds; their number depends on the OS version
                if (getOsName().contains(WINDOWS_2003_IDENTIFIER)) {
                    numSessions--;
                } else if (getOsName().contains(WINDOWS_2008_IDENTIFIER)) {
                    numSessions -= 2;
                    numDisconnectedSessions--;
                }
            }
        } catch (Exception ex) {
            mLogger.warning("Error getting session counts for server " + mConnection.getIpOrDns() + ": " + ex.getMessage());
        }
        Hashtable<String, Integer> counts = new Hashtable<>();
        counts.put("TSNumberOfSessions", numSessions);
        counts.put("TSNumberOfDisconnectedSessions", numDisconnectedSessions);
        return counts;
    }
    
    /**
     * Returns an empty list without running qwinsta when maxSessions is 0 or less, and otherwise
     * stops adding once the budget is used up. Any exception, including one from a line too short
     * for the fixed columns, is logged and ends parsing, returning the sessions collected so far.
     */
    public Collection<TSSession> getSessions(String filter, int maxSessions) throws ServiceException {
        List<TSSession> sessions = new ArrayList<>();
        WindowsCommand command = new WindowsCommand(mConnection, "qwinsta");
        try {
            if (maxSessions > 0) {
                command.execute();
                List<String> output = command.getStdout();
                int index = 0;
                for (String line : output) {
                    // Skips the header row of the qwinsta output.
                    if (index++ == 0)
                        continue;
                    // Parse the response
                    if (isRDPSession(line)) {
                        String unparsedUsername = line.substring(QWINSTA_NAME_COL_INDEX - 1, QWINSTA_NAME_COL_INDEX + QWINSTA_MAX_NAME_SIZE).trim();
                        if (unparsedUsername.length() == 0)
                            continue;
                        String[] tokens = line.substring(QWINSTA_NAME_COL_INDEX + QWINSTA_MAX_NAME_SIZE + 1).split("\\s+");
                        // Retrieve the ID and State
                        String id = "";
                        String state = "";
                        // The first all-digit token becomes the ID, and the first Active or Disc
                        // token after it sets the state and ends the scan; for tokens ["", "2",
                        // "Active", "rdpwd"] the leading empty token from split is skipped, the ID
                        // is 2 and the state TSSessionStateActive. A state token seen before any
                        // ID also ends the scan, leaving the ID empty.
                        for (int i = 0; i < tokens.length; i++) {
                            if (tokens[i].length() == 0) {
                                continue;
                            } else if (id.length() == 0 && tokens[i].matches("\\d+")) {
                                id = tokens[i];
                            } else if (state.length() == 0) {
                                if (tokens[i].equals(QWINSTA_ACTIVE_STATE)) {
                                    state = "TSSessionStateActive";
                                    break;
                                } else if (tokens[i].equals(QWINSTA_DISCONNECTED_STATE)) {
                                    state = "TSSessionStateDisconnected";
                                    break;
                                }
                            }
                        }
                        // Create the session object
                        TSSession session = new TSSession(id, unparsedUsername, state, mConnection.getIpOrDns());
                        // The filter is checked before the budget, so sessions that don't match
                        // never use it up.
                        if (matchesFilter(session, filter) && maxSessions > 0) {
                            sessions.add(session);
                            maxSessions--;
                        }
                    }
                }
            }
        } catch (Exception e) {
            mLogger.warning("Error getting session information for server " + mConnection.getIpOrDns() + ": " + e.getMessage());
        }
        return sessions;
    }

    /**
     * Runs logoff once per id in list order; the first failure stops the loop as a
     * ServiceException carrying the cause's message, with earlier ids already logged off.
     */
    public void logoffSessions(List<String> sessionIds) throws ServiceException {
        for (String id : sessionIds) {
            try {
                WindowsCommand logoffCommand = new WindowsCommand(mConnection, "logoff", id);
                logoffCommand.execute();
            } catch (Exception ex) {
                throw new ServiceException(ex.getMessage());
            }
        }
    }

    /**
     * Same pattern with tsdiscon: ids before a failing one stay disconnected and later ids are not
     * attempted.
     */
    public void disconnectSessions(List<String> sessionIds) throws ServiceException {
        for (String id : sessionIds) {
            try {
                WindowsCommand discCommand = new WindowsCommand(mConnection, "tsdiscon", id);
                discCommand.execute();
            } catch (Exception ex) {
                throw new ServiceException(ex.getMessage());
            }
        }
    }
    
    /**
     * Plain substring search over the whole line, not a column check, so any row containing rdpwd
     * or Disc passes.
     */
    private boolean isRDPSession(String line) {
        // Only rdp sessions and disconnected sessions are of interest
        if (!line.contains(QWINSTA_CONNECTION_TYPE_RDP) && !line.contains(QWINSTA_DISCONNECTED_STATE))
            return false;
        return true;
    }
    
    /**
     * Substring match on user name, server or ID; an empty filter matches every session because
     * every string contains the empty string.
     */
    private boolean matchesFilter(TSSession session, String filter) {
        if (!session.getUsername().contains(filter) && !session.getServer().contains(filter) && !session.getId().contains(filter))
            return false;
        return true;
    }

    /**
     * Returns the Name field of the first Win32_OperatingSystem instance, an empty string when
     * none is returned, and rethrows any failure as a ServiceException with the same message.
     */
    private String getOsName() throws ServiceException {
        String os = "";
        String namespace = "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/cimv2/";
        String resourceUri = "Win32_OperatingSystem";
        EnumerateQuery query = new EnumerateQuery(mConnection, namespace, resourceUri);
        String name = "Name";
        query.addField(name);
        try {
            query.execute();
            Iterator<Map<String, String>> iter = query.getResult();
            if (iter.hasNext()) {
                Map<String, String> osResp = iter.next();
                os = (String) osResp.get(name);
            }
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
        return os;
    }

    /**
     * Turns "<date>T<time>.<fraction>" into "<time> <date>", dropping the fraction; the input
     * needs a dot after the T or substring throws.
     */
    private String formatDatetime(String datetime) {
        String datepart = datetime.split("T")[0];
        String timepart = datetime.substring(datetime.indexOf("T") + 1, datetime.indexOf("."));
        return timepart + " " + datepart;
    }

    /**
     * Asks WMI for the accounts associated with the logon session through Win32_LoggedOnUser and
     * returns the Name of the first; with no match the logon id itself is returned.
     */
    private String resolveUsername(String logonId) throws Exception {
        // Escape the id so it cannot break out of the quoted WQL literal
        String escapedId = logonId == null ? null : logonId.replace("\\", "\\\\").replace("'", "\\'");
        String multipleResource="Associators of {Win32_LogonSession.LogonId='"+escapedId+"'} where AssocClass=Win32_LoggedOnUser Role=Dependent";
        EnumerateQuery query = new EnumerateQuery(mConnection, "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/cimv2/",
                "*", "http://schemas.microsoft.com/wbem/wsman/1/WQL", multipleResource);
        query.execute();
        Iterator<Map<String, String>> iter = query.getResult();
        if (iter.hasNext()) {
            Map<String, String> nameResp = iter.next();
            String name = (String) nameResp.get("Name");
            return name;
        }
        return logonId;
    }

}
