/*
 * Holds the address of the WS-Management endpoint of a Windows host and runs the WMI queries that
 * probe the host and read its name, CPU load and memory. Every query is an EnumerateQuery against
 * Aliases.WMICIMV2 with this connection. The account is not sent with the query. It is kept in the
 * shared CREDENTIALS map, and the process-wide Authenticator installed in the static block reads
 * that map when the HTTP layer asks for a login. Creating a connection is what makes its account
 * usable, and the connection built last for a host and port sets the account for every connection
 * to that host and port.
 */
package com.sun.vda.service.hyperv.wsman;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.vbox.HostMetrics;

import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The WS-Management service of a Windows host, at https://<host>:<port>/wsman, and the account
 * used there. The account is handed to the WS-Management client through the process's
 * Authenticator, by host and port; a later connection to the same host and port with another
 * account replaces it.
 */
public class WSManConnection {

    /**
     * Accounts by "host:port", shared by all connections.
     */
    private static final Map<String, PasswordAuthentication> CREDENTIALS = new Hashtable<String, PasswordAuthentication>();

    static {
        // This replaces any default Authenticator of the JVM. Credentials are looked up by the
        // requesting host and port, and an unknown pair yields null, so no login is offered.
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return CREDENTIALS.get(getKey(getRequestingHost(), getRequestingPort()));
            }
        });
    }

    private String mIpOrDns;
    private String mURI;
    private String mSystemName;
    private Logger mLogger = Logger.getLogger(WSManConnection.class.getName());

    public WSManConnection(String ipOrDns, int port, String user, String password) {
        mIpOrDns = ipOrDns;
        mURI = "https://" + ipOrDns + ":" + port + "/wsman";
        // A null password is stored as an empty char array.
        CREDENTIALS.put(getKey(ipOrDns, port),
                        new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray()));
    }

    private static String getKey(String host, int port) {
        // The host is lower-cased, so "HOST1" and "host1" share one entry. String.valueOf turns a
        // null host into "null" instead of failing.
        return String.valueOf(host).toLowerCase() + ":" + port;
    }

    public String getIpOrDns() {
        return mIpOrDns;
    }

    /**
     * @return the destination URL of the WS-Management service
     */
    public String getURI() {
        return mURI;
    }

    /**
     * Checks that the host answers a WMI query.
     *
     * @return false when the host cannot be queried
     * @throws ServiceException error_authentication_failed when the host refuses the account
     */
    public boolean checkConnection() throws ServiceException {
        try {
            EnumerateQuery query = new EnumerateQuery(this, Aliases.WMICIMV2, "Win32_OperatingSystem");
            query.addField("Name");
            query.execute();
            // The result is true only when at least one Win32_OperatingSystem instance came back.
            return query.getResult().hasNext();
        } catch (ServiceException e) {
            // The loop walks the whole cause chain because the IOException carrying HTTP 401 may
            // be wrapped several levels deep. Only that case becomes an authentication error; any
            // other failure returns false.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof IOException && String.valueOf(t.getMessage()).contains("HTTP response code: 401")) {
                    throw new ServiceException("error_authentication_failed", new Object[] {mIpOrDns}, e);
                }
            }
            mLogger.fine("WS-Management connection check of " + mIpOrDns + " failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * @param timeout milliseconds the host has to answer
     * @return true when the host answered a WMI query in time
     */
    public boolean pingConnection(int timeout) {
        EnumerateQuery query = new EnumerateQuery(this, Aliases.WMICIMV2, "Win32_OperatingSystem");
        query.addField("Name");
        // The milliseconds become whole seconds with a floor of 1: 1500 ms gives 1, and 500 ms
        // also gives 1.
        query.setTimeout(Math.max(1, timeout / 1000));
        try {
            query.execute();
            return true;
        } catch (ServiceException e) {
            return false;
        }
    }

    /**
     * The computer name of the host (Win32_ComputerSystem Name, else Win32_OperatingSystem
     * CSName), read once and then kept.
     *
     * @return the name, or null while the host cannot be queried
     */
    public synchronized String getSystemName() {
        // A name that is already cached is returned without a query. While both lookups yield
        // nothing the field stays null, and every call queries the host again.
        if (mSystemName == null) {
            mSystemName = getFirstValue("Win32_ComputerSystem", "Name");
        }
        if (mSystemName == null) {
            mSystemName = getFirstValue("Win32_OperatingSystem", "CSName");
        }
        return mSystemName;
    }

    private String getFirstValue(String wmiClass, String field) {
        EnumerateQuery query = new EnumerateQuery(this, Aliases.WMICIMV2, wmiClass);
        query.addField(field);
        try {
            query.execute();
            Iterator<Map<String, String>> it = query.getResult();
            if (it.hasNext()) {
                String value = it.next().get(field);
                // An empty value counts as missing, so getSystemName falls back to the next
                // source.
                if (value != null && value.length() > 0) {
                    return value;
                }
            }
        } catch (ServiceException e) {
            mLogger.fine("Error reading " + wmiClass + "." + field + " of " + mIpOrDns + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * CPU load as used percent of a total of 100 (the mean LoadPercentage of the processors) and
     * memory as in getMemoryMetrics.
     */
    public HostMetrics getMetrics() throws ServiceException {
        HostMetrics memory = getMemoryMetrics();

        EnumerateQuery query = new EnumerateQuery(this, Aliases.WMICIMV2, "Win32_Processor");
        query.addField("LoadPercentage");
        query.execute();
        long load = 0;
        int count = 0;
        Iterator<Map<String, String>> it = query.getResult();
        while (it.hasNext()) {
            String value = it.next().get("LoadPercentage");
            // A processor that reports no load is left out of the mean
            if (value != null && value.length() > 0) {
                load += Long.parseLong(value);
                count++;
            }
        }
        // The mean uses integer division: loads 10 and 35 give 45 / 2 = 22. When no processor
        // reports a load the result is 0, so there is no division by zero.
        return new HostMetrics(100, count == 0 ? 0 : load / count, memory.getMemoryTotal(),
                               memory.getMemoryFree(), memory.getMemoryUsed());
    }

    /**
     * Physical memory in bytes (Win32_OperatingSystem TotalVisibleMemorySize and
     * FreePhysicalMemory, which are in KB); the CPU values are 0.
     */
    public HostMetrics getMemoryMetrics() throws ServiceException {
        String total = "TotalVisibleMemorySize";
        String free = "FreePhysicalMemory";
        EnumerateQuery query = new EnumerateQuery(this, Aliases.WMICIMV2, "Win32_OperatingSystem");
        query.addField(total);
        query.addField(free);
        query.execute();
        Iterator<Map<String, String>> it = query.getResult();
        if (!it.hasNext()) {
            throw new ServiceException("No memory information from " + mIpOrDns);
        }
        Map<String, String> props = it.next();
        try {
            // The fields are in KB, so 8388608 KB becomes 8589934592 bytes. A missing field makes
            // parseLong throw NumberFormatException, which is reported as invalid memory
            // information.
            long totalBytes = Long.parseLong(props.get(total)) * 1024L;
            long freeBytes = Long.parseLong(props.get(free)) * 1024L;
            return new HostMetrics(0, 0, totalBytes, freeBytes, totalBytes - freeBytes);
        } catch (NumberFormatException e) {
            throw new ServiceException("Invalid memory information from " + mIpOrDns, e);
        }
    }
}
