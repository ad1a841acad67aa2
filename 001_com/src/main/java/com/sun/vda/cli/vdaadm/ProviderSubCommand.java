/*
 * Implements the administration commands for desktop providers. They list, show, create, change
 * and delete providers, and manage each provider's hosts, storages, templates, unmanaged desktops
 * and networks. Most do* methods follow one path: read the provider name from the operand, find it
 * with getDesktopProvider, check its "type" with isVC, isVB, isHV or isTS, then call the matching
 * MBean from the MBeanProxyFactory. Results go to the output writer as tables or property lists
 * built from the shared bundle mMsgs, and failures go to the error writer. Return values are 0 on
 * success, 1 when a service call fails or the work only partly succeeds, and 2 mostly for unknown
 * providers, wrong provider types or conflicting options.
 */
package com.sun.vda.cli.vdaadm;

import com.sun.vda.cli.framework.Option;
import com.sun.vda.cli.framework.SubCommand;
import com.sun.vda.cli.framework.output.Message;
import com.sun.vda.cli.framework.output.OutputPropList;
import com.sun.vda.cli.framework.output.OutputTable;
import com.sun.vda.cli.framework.output.OutputTextList;
import com.sun.vda.cli.framework.output.ParseableOutputFormatter;
import com.sun.vda.cli.framework.output.ReadableOutputFormatter;
import com.sun.vda.service.api.Credentials;
import com.sun.vda.service.api.MBeanProxyFactory;
import com.sun.vda.service.api.MultiHostDesktopProviderBaseMBean;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.api.SshCertificate;
import com.sun.vda.service.api.TSDesktopProviderMBean;
import com.sun.vda.service.util.CertImport;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ProviderSubCommand extends SubCommand {
    
    /**
     * Maps each maintenance state between two forms. The first constructor argument is the value
     * the service reports in a host's "MaintenanceStatus" field. The second is the mMsgs key used
     * to display that state.
     */
    protected enum MaintenanceState {        
        FAILED ("MaintenanceStatusFailed",      "maintenance_state_failed"),
        PREPARING ("MaintenanceStatusPreparing",       "maintenance_state_preparing"),
        MAINTENANCE ("MaintenanceStatusMaintenance",  "maintenance_state_maintenance"),
        SCHEDULED ("MaintenanceStatusScheduled",      "maintenance_state_scheduled");
        
        private MaintenanceState(String coreValue, String messageKey) {
            mCoreValue = coreValue;
            mOutputLabel = messageKey;
        }        
        
        public String getCoreValue() {
            return mCoreValue;
        }
        /**
         * Resolves the label through the given bundle on each call, so the text comes from that
         * bundle and is not fixed in the constant.
         */
        public String getOutputValue(Message msg) {
            return msg.get(mOutputLabel);
        }

        /**
         * Reverse lookup from displayed text. Each constant's label is resolved through msg and
         * compared exactly with value, so the caller must pass the same bundle that produced the
         * text. Returns null when no label matches. value must not be null, because equals is
         * called on it.
         */
        public static MaintenanceState valueFromOutput(String value, Message msg) {
            for (MaintenanceState m : MaintenanceState.values()) {
                if (value.equals(m.getOutputValue(msg))) {
                    return m;
                }
            }

            return null;
        }

        /**
         * Turns a service value into display text in one step. coreValue must equal one of the
         * four core values: valueFromCore returns null otherwise, and its result is used without a
         * check. listHosts calls this only for responsive hosts whose info holds
         * "MaintenanceStatus".
         */
        public static String getOutputValueFromCore(String coreValue, Message msg) {
            return valueFromCore(coreValue).getOutputValue(msg);
        }

        /**
         * Scans the four constants in declaration order. An unknown or null value yields null,
         * because the constant's own value is the receiver of equals. For example,
         * "MaintenanceStatusScheduled" gives SCHEDULED.
         */
        public static MaintenanceState valueFromCore(String value) {
            for (MaintenanceState m : MaintenanceState.values()) {
                if (m.getCoreValue().equals(value)) {
                    return m;
                }
            }

            return null;
        }

        // private instance variables 
        private String mCoreValue;
        /**
         * Holds a message key, not display text; getOutputValue resolves it against a bundle.
         */
        private String mOutputLabel;
    }

    
    /**
     * Port used when no port property is given, both when creating a VC provider and in
     * getSslPort. doAddHost uses its own literal 443 instead of this constant.
     */
    private static final Integer DEFAULT_SSL_PORT = 443;
    /**
     * Placeholder for table cells and property values that have nothing to show. It is used for
     * rows of providers whose data could not be read, for the storage column of TS providers, and
     * for empty pool lists.
     */
    private static final String EMPTY_VALUE = "-";
    /**
     * Written between output blocks, for example between a property list and the certificate
     * printed after it.
     */
    private static final String NEW_LINE = "\n";
    
    // options
    private static final String HOST_OPT = "h";  
    /**
     * STORAGE_OPT, SHUTDOWN_OPT and SUBNET_OPT share the letter "s". Each is read only by a
     * command that gives it its own meaning: the storage host in the storage property commands,
     * the flag that selects REBOOT_MIGRATE in doMigrateHost, and the subnet in doRenameNetwork.
     */
    private static final String STORAGE_OPT = "s"; 
    private static final String SHUTDOWN_OPT = "s";  
    private static final String ZFSPOOL_OPT = "z";
    private static final String NAME_OPT = "n";
    private static final String SUBNET_OPT = "s";
    
    // properties    
    private static final String NAME_PROP = "name";
    /**
     * These are property names inside the "p" option. Every command treats
     * getProperty(...).getValues() returning null as "property not given", and otherwise reads the
     * first value.
     */
    private static final String PORT_PROP = "port";
    private static final String COMMENT_PROP = "comment";
    private static final String HOST_PROP = "host";
    private static final String OLD_HOST_PROP = "oldhost";
    private static final String USERNAME_PROP = "username";
    private static final String PASSWORD_PROP = "password";
    /**
     * Asks for the password interactively. Commands that accept it reject it with status 2 when it
     * is given together with the password property.
     */
    private static final String PASSWORD_PROMPT_PROP = "password-prompt";
    private static final String CERTIFICATE_PROP = "certificate";
    private static final String SSHPORT_PROP = "sshport";
    private static final String SSHCERTIFICATE_PROP = "sshcertificate";
    private static final String ZFSPOOL_PROP = "zfspool";
    /**
     * oldhost and oldzfspool identify the storage being replaced in doReplaceStorage. host and
     * zfspool name the new storage.
     */
    private static final String OLD_ZFSPOOL_PROP = "oldzfspool";
        

    /**
     * Bundle shared by every method for headers, labels and messages. Some keys take arguments,
     * which are filled in through get(key, args...).
     */
    private Message mMsgs = new Message("com.sun.vda.cli.CLIMessages");
        
    /**
     * Finds a provider by exact, case-sensitive name. It fetches info for all providers (null
     * filter) and returns the first table whose "name" equals name. A null name returns null
     * without calling the service, and no match also returns null. Callers in this class read the
     * "id", "type" and "description" entries of the returned table.
     */
    public static Hashtable<String, Object> getDesktopProvider(String name, 
                                         MBeanProxyFactory proxyFactory)
        throws ServiceException {

        if (null != name) {

            LinkedList<Hashtable<String, Object>> desktopProviders = 
                proxyFactory.getDesktopProviderMgr()
                            .getDesktopProvidersInfo(null);
            for (Hashtable<String, Object> desktopProvider: 
                 desktopProviders) {
                 if (name.equals(desktopProvider.get("name"))) {
                     return desktopProvider;
                 } 
            }
        }

        return null;
    }

    /**
     * Performs the same lookup and reduces the result to its "id" entry. It returns null when no
     * provider matches or the name is null.
     */
    public static String getDesktopProviderId(String name, 
                                              MBeanProxyFactory proxyFactory)
        throws ServiceException {

        Hashtable desktopProvider = getDesktopProvider(name, proxyFactory);
        if (desktopProvider != null) {
            return (String) desktopProvider.get("id");
        } else {
            return null;
        }
    }

    /**
     * Each of the four type tests compares the provider's "type" entry with a fixed string. The
     * entry must be present, because equals is called on it. A provider can match at most one
     * test, so the if/else chains in this class take at most one branch.
     */
    public static boolean isVC(Hashtable<String, Object> desktopProvider) {
        return desktopProvider.get("type").equals("VCDesktopProvider");
    }

    public static boolean isVB(Hashtable<String, Object> desktopProvider) {
        return desktopProvider.get("type").equals("VBDesktopProvider");
    }

    public static boolean isHV(Hashtable<String, Object> desktopProvider) {
        return desktopProvider.get("type").equals("HVDesktopProvider");
    }

    public static boolean isTS(Hashtable<String, Object> desktopProvider) {
        return desktopProvider.get("type").equals("TSDesktopProvider");
    }
    /**
     * Builds the provider overview table. Providers of the four types are fetched separately and
     * concatenated. For each provider, host CPU, host memory and storage are summed and shown as
     * truncated percentages, together with desktop counts. A ServiceException for one provider
     * only turns its row into dashes and queues a warning, so the other rows still print. Warnings
     * go to the error writer after the table and make the result 1. A failure while fetching the
     * lists writes no table and returns 1.
     */
    public int doListProviders(InputStream input, Writer output, Writer error,
                               MBeanProxyFactory proxyFactory)
        throws Exception {

        int returnStatus = 0;

        try {
            // Appropriate formatting for table display
            OutputTable table = new OutputTable();
            // Seven columns are declared here, so every addRow below, including the failure row,
            // must supply exactly seven cells.
            table.addColumn(mMsgs.get("table_name_header"), 21, true);
            table.addColumn(mMsgs.get("table_type_header"), 26, false);
            table.addColumn(mMsgs.get("table_desktops_total_header"), 7, false);
            table.addColumn(mMsgs.get("table_desktops_used_header"), 7, false);
            table.addColumn(mMsgs.get("table_cpu_header"), 16, false);
            table.addColumn(mMsgs.get("table_mem_header"), 15, false);
            table.addColumn(mMsgs.get("table_storage_header"), 15, false);

            // Reading data
            LinkedList<Hashtable<String, Object>> desktopProviders = 
                new LinkedList<Hashtable<String, Object>>();
            // The four fetches fix the row order: VB providers first, then VC, HV and TS. Only
            // these four type strings are requested.
            desktopProviders.addAll(proxyFactory.getDesktopProviderMgr()
                                                .getDesktopProvidersInfo("VBDesktopProvider"));
            desktopProviders.addAll(proxyFactory.getDesktopProviderMgr()
                                                .getDesktopProvidersInfo("VCDesktopProvider"));
            desktopProviders.addAll(proxyFactory.getDesktopProviderMgr()
                                                .getDesktopProvidersInfo("HVDesktopProvider"));
            desktopProviders.addAll(proxyFactory.getDesktopProviderMgr()
                                                .getDesktopProvidersInfo("TSDesktopProvider"));

            LinkedList<String> warns = new LinkedList<String>();

            for (Hashtable<String, Object> desktopProvider: desktopProviders) {
                String id = (String)desktopProvider.get("id");
                String name = (String)desktopProvider.get("name");

                // Each provider has its own try block, so one unreachable provider does not abort
                // the listing of the others.
                try {
                    // These are the attribute keys for HV, VB and TS hosts and storages. The VC
                    // branch swaps in its own keys, so the same summing loops below serve both key
                    // sets.
                    String HOST_CPU_USED = "HostCpuUsage";
                    String HOST_CPU_CAPACITY = "HostCpuTotal";
                    String HOST_MEM_USED = "HostMemoryUsed";
                    String HOST_MEM_CAPACITY = "HostMemoryTotal";
                    String STORAGE_TOTAL = "storageSize";
                    String STORAGE_AVAILABLE = "storageAvailable";

                    LinkedList<Hashtable<String, Object>> hosts =
                        new LinkedList<Hashtable<String, Object>>();

                    LinkedList<Hashtable<String, Object>> storages =
                        new LinkedList<Hashtable<String, Object>>();

                    Hashtable<String, Object> info = null;

                    // VC providers expose hosts as compute resources and storage as datastores.
                    // All three calls take only the provider id.
                    if (isVC(desktopProvider)) {
                        HOST_CPU_USED = "runtime.cpu.overallUsage";
                        HOST_CPU_CAPACITY = "summary.effectiveCpu";
                        HOST_MEM_USED = "runtime.memory.overallUsage";
                        HOST_MEM_CAPACITY = "summary.effectiveMemory";
                        STORAGE_TOTAL = "datastoreSize";
                        STORAGE_AVAILABLE = "datastoreFreeSpace";

                        hosts = proxyFactory.getVCDesktopProvider()
                                            .getComputeResources(id);
                        storages = proxyFactory.getVCDesktopProvider()
                                               .getStoragesInfo(id);
                        info = proxyFactory.getVCDesktopProvider()
                                            .getDesktopsInfo(id);
                    } else if (isHV(desktopProvider)) {
                        // HV and VB providers use the same three calls. Desktops are counted for
                        // the provider as a whole through the "resourceTypeDesktopProvider" scope.
                        hosts = proxyFactory.getHVDesktopProvider()
                                            .getHosts(id,
                                                      new LinkedList<String>());
                        storages = proxyFactory.getHVDesktopProvider()
                                               .getStorages(id,
                                                            new LinkedList<String>());
                        info = proxyFactory.getHVDesktopProvider()
                                            .getDesktopsInfo("resourceTypeDesktopProvider", 
                                                             id);
                     } else if (isVB(desktopProvider)) {
                        hosts = proxyFactory.getVBDesktopProvider()
                                            .getHosts(id,
                                                      new LinkedList<String>());
                        storages = proxyFactory.getVBDesktopProvider()
                                               .getStorages(id,
                                                            new LinkedList<String>());
                        info = proxyFactory.getVBDesktopProvider()
                                           .getDesktopsInfo("resourceTypeDesktopProvider", 
                                                             id);
                     } else if (isTS(desktopProvider)) {
                         // TS providers have no storages here, so storages stays empty and the
                         // storage sums remain zero. Sessions take the place of desktops.
                         hosts = proxyFactory.getTSDesktopProvider().getHosts(
                             id, new LinkedList<String>());
                         info = proxyFactory.getTSDesktopProvider()
                             .getSessionsInfo(
                                 "resourceTypeDesktopProvider", id);
                         
                         // Session counts are written into info under the desktop keys so the
                         // shared code below can read them. For example, 10 sessions with 3
                         // disconnected store 10 total and 7 assigned.
                         int numSessions = (Integer)info.get(
                             "TSNumberOfSessions");
                         int numDisconnectedSessions = (Integer)info.get(
                             "TSNumberOfDisconnectedSessions");
                         int numAssignedSessions = 
                             numSessions - numDisconnectedSessions;
                         
                         info.put("numberOfDesktops",
                                  numSessions);
                         info.put("numberOfAssignedDesktops",
                                  numAssignedSessions);                         
                     }

                    // Sums are kept as long across all hosts. The percentages computed from them
                    // use integer division and are therefore truncated.
                    long cpuUsed = 0;
                    long cpuCapacity = 0;
                    long memUsed = 0;
                    long memCapacity = 0;
                    long storageCapacity = 0;
                    long storageAvailable = 0;
                    long storageUsed = 0;

                    // Calculating CPU and Memory
                    for (Hashtable<String, Object> host: hosts) {
                        // Hosts flagged unresponsive are skipped completely, so they add neither
                        // usage nor capacity. A missing flag counts as responsive.
                        Boolean unresponsive = 
                            (Boolean)host.get("HostUnresponsive");
                        if (null != unresponsive && unresponsive.booleanValue()) {
                            continue;
                        }
                        // Every responsive host must carry all four attributes as numbers, since
                        // they are unboxed without a null check. VC capacity arrives as Integer;
                        // the others arrive as Long.
                        cpuUsed += ((Long)host.get(HOST_CPU_USED)).longValue();
                        if (isVC(desktopProvider)) {
                            // vCenter CPU is Integer, not Long
                            cpuCapacity += 
                                ((Integer)host.get(HOST_CPU_CAPACITY)).longValue();
                        } else {
                            cpuCapacity += ((Long)host.get(HOST_CPU_CAPACITY)).longValue();
                        }
                        memUsed += ((Long)host.get(HOST_MEM_USED)).longValue();
                        memCapacity += ((Long)host.get(HOST_MEM_CAPACITY)).longValue();
                    }

                    // Computes a truncated percentage with a zero guard. For example, 1999 MHz
                    // used of 6000 gives 199900 / 6000 = 33. When no responsive host reports
                    // capacity, the result is 0 instead of a division by zero.
                    Long cpuUsage = (cpuCapacity == 0) ? 0 : ((cpuUsed * 100) / cpuCapacity);
                    Long memUsage = (memCapacity == 0) ? 0 : ((memUsed * 100) / memCapacity);

                    // Calculating Storage
                    for (Hashtable<String, Object> storage: storages) {
                        // The same skip rule applies to storages, using the "StorageUnresponsive"
                        // flag; a missing flag counts as responsive.
                        Boolean unresponsive = (Boolean)storage.get("StorageUnresponsive");
                        if (null != unresponsive && unresponsive.booleanValue()) {
                            continue;
                        }
                        storageCapacity += ((Long)storage.get(STORAGE_TOTAL)).longValue();
                        storageAvailable += ((Long)storage.get(STORAGE_AVAILABLE)).longValue();
                    }

                    // Used space is derived as capacity minus available, both summed over
                    // responsive storages. For example, totals of 500 and 200 give 300 used and
                    // 30000 / 500 = 60 percent.
                    storageUsed = storageCapacity - storageAvailable;
                    Long storageUsage = (storageCapacity == 0) ? 0 : ((storageUsed * 100) / storageCapacity);

                    // Calculating Desktops
                    int numDesktops = ((Integer)info.get("numberOfDesktops")).intValue();
                    int numAssignedDesktops = ((Integer)info.get("numberOfAssignedDesktops")).intValue();

                    // Formatting output
                    String storageUsageColumn = storageUsage + "% (" + Utilities.getHumanReadableSizeFromBytes(storageUsed) + ")";
                    // TS providers have no storage, so the computed value is replaced by the
                    // placeholder rather than showing 0%.
                    if (isTS(desktopProvider)) {
                        storageUsageColumn = EMPTY_VALUE;
                    }
                    String type = getProviderTypeLabel(desktopProvider);
                    // The type column shows a localized label from getProviderTypeLabel. CPU and
                    // memory columns combine the percentage with the absolute used amount.
                    table.addRow(new String[]{name,
                                              type,
                                              Integer.toString(numDesktops),
                                              Integer.toString(numAssignedDesktops),
                                              cpuUsage + "% (" + Utilities.getHumanReadableSizeFromMHz(cpuUsed) + ")",
                                              memUsage + "% (" + Utilities.getHumanReadableSizeFromBytes(memUsed) + ")",
                                              storageUsageColumn});
                } catch (ServiceException ex) {
                    // The failure row keeps the provider name and blanks the other six columns so
                    // the table stays aligned.
                    table.addRow(new String[]{name, EMPTY_VALUE, EMPTY_VALUE, EMPTY_VALUE, EMPTY_VALUE, EMPTY_VALUE, EMPTY_VALUE});
                    warns.add(mMsgs.get("provider_list_item_problem", name, ex.getMessage()));
                }
            }

            // Display in the expected format
            output.write((parseableOption())?
                         new ParseableOutputFormatter(table).getOutput():
                         new ReadableOutputFormatter(table).getOutput());

            // A blank line on output separates the table from the warnings, while the warnings
            // themselves go to the error writer.
            if (!warns.isEmpty()) {
                output.write(NEW_LINE);
                for (String warn : warns) {
                    writeMsg(error, warn);
                }

                returnStatus = 1; // We couldn't read the information for some of the desktop providers
            }
        } catch (com.sun.vda.service.api.ServiceException e) {
            // Reached when fetching one of the four provider lists fails. Any such failure happens
            // before anything is written to output.
            writeMsg(error, mMsgs.get("provider_readdata_error"));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            returnStatus = 1;
        }

        return returnStatus;
    }


    /**
     * Maps the provider type to a localized label. For a type outside the four, it returns the raw
     * "desktopProviderType" entry instead of a message.
     */
    private String getProviderTypeLabel(Hashtable<String, Object> desktopProvider) {
        String type = null;

        if (isVC(desktopProvider)) {
            type = "provider_vc";
        }

        if (isVB(desktopProvider)) {
            type = "provider_vb";
        }

        if (isHV(desktopProvider)) {
            type = "provider_hv";
        }

        if (isTS(desktopProvider)) {
            type = "provider_ts";
        }

        if (null == type) {
            return (String)desktopProvider.get("desktopProviderType");   
        }

        return mMsgs.get(type);
    }


    /**
     * Creates an HV provider from the "p" option. name is required and comment defaults to "". An
     * existing provider with the same name stops the command with status 2 before anything is
     * created. A service failure gives status 1.
     */
    public int doCreateHVProvider(InputStream input, Writer output, 
                                  Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {

        int returnStatus = 0;

        Option opt = getOption("p");

        try { 
            // Expects the option parser to have supplied a name value; get(0) reads the first one.
            String name = (String)opt.getProperty("name").getValues().get(0);

            if (getDesktopProvider(name, proxyFactory) != null) {
                writeMsg(error, mMsgs.get("provider_create_error"));
                writeEndOfLine(error);
                writeMsg(error, mMsgs.get("provider_create_exist"));
                return 2;
            }

            List values = opt.getProperty("comment").getValues();
            // A missing comment becomes the empty string, so the service never receives null for
            // it.
            String comment = (values == null) ? "" : (String)values.get(0);
   
            proxyFactory.getDesktopProviderMgr().createHVDesktopProvider(name, comment);

            writeMsg(output, mMsgs.get("provider_create_success", name));
        } catch (ServiceException e) {
            writeMsg(error, mMsgs.get("provider_create_error"));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            returnStatus = 1;
        }

        return returnStatus;
    }

    /**
     * Creates a VC provider only after proving the connection works. The server's SSL certificate
     * is fetched at the given or default port and packed with the credentials. check() then
     * verifies them, the certificate is shown, and only then is the provider created with that
     * same certificate. A failing check raises ServiceException, which is reported with status 1
     * and leaves nothing created.
     */
    public int doCreateVCProvider(InputStream input, Writer output, 
                                  Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {

        int returnStatus = 0;
        Option opt = getOption("p");

        try { 
            // Searching for args
            String name = (String)opt.getProperty("name").getValues().get(0);

            if (getDesktopProvider(name, proxyFactory) != null) {
                writeMsg(error, mMsgs.get("provider_create_error"));
                writeEndOfLine(error);
                writeMsg(error, mMsgs.get("provider_create_exist"));
                return 2;
            }

            String hostOrDns =
                (String)opt.getProperty(HOST_PROP).getValues().get(0);
            String username =
                (String)opt.getProperty(USERNAME_PROP).getValues().get(0);
            // When no password property is given, the user is prompted through getFromInput, and
            // the prompt names the host.
            String password = (opt.getProperty(PASSWORD_PROP).getValues() != null)? 
                (String)opt.getProperty(PASSWORD_PROP).getValues().get(0):
                getFromInput(input, output, mMsgs.get("enter_password", hostOrDns));

            Integer port = DEFAULT_SSL_PORT;
            if (opt.getProperty(PORT_PROP).getValues() != null) {
                port = 
                    (Integer)opt.getProperty(PORT_PROP).getValues().get(0);
            }

            List values = opt.getProperty(COMMENT_PROP).getValues();
            String comment = (values == null) ? "" : (String)values.get(0);

            // The certificate is fetched before the check, so the check and the stored provider
            // both use the certificate seen at this moment.
            X509Certificate cert = proxyFactory.getVCDesktopProvider()
                                               .getSslCertificate(hostOrDns,
                                                                  port);

            Credentials credentials = new Credentials(username, password);

            credentials.setSSLCertificate(cert);
            credentials.setSSLPort(port);

            // Checking credentials and certificate
            proxyFactory.getVCDesktopProvider()
                        .check(hostOrDns, credentials);

            // The certificate is printed only after a successful check, so it is shown once it is
            // known to work.
            showCertificate(output, cert);

            // Everything is ok, creating the desktop provider
            proxyFactory.getDesktopProviderMgr().
                createVCDesktopProvider(name,
                                       comment,
                                       hostOrDns,
                                       port.intValue(),
                                       username,
                                       password,
                                       cert);

            writeMsg(output, mMsgs.get("provider_create_success", name));
        } catch (ServiceException e) {
            writeMsg(error, mMsgs.get("provider_create_error"));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            returnStatus = 1;
        }

        return returnStatus;
    }

    /**
     * Creates a VB provider from name and comment. Unlike the HV and TS variants, the comment is
     * read before the duplicate-name check; the outcome is the same, status 2 for an existing
     * name.
     */
    public int doCreateVBProvider(InputStream input, Writer output, 
                                  Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {

        int returnStatus = 0;
        Option opt = getOption("p");

        try {
            // Searching for args
            String name =
                (String)opt.getProperty(NAME_PROP).getValues().get(0);

            List values = opt.getProperty(COMMENT_PROP).getValues();
            String comment = (values == null) ? "" : (String)values.get(0);

            if (getDesktopProvider(name, proxyFactory) != null) {
                writeMsg(error, mMsgs.get("provider_create_error"));
                writeEndOfLine(error);
                writeMsg(error, mMsgs.get("provider_create_exist"));
                return 2;
            }

            // Creating provider
            proxyFactory.getDesktopProviderMgr()
                        .createVBDesktopProvider(name, comment);

            // Information
            writeMsg(output, mMsgs.get("provider_create_success", name));
        } catch (ServiceException e) {
            writeMsg(error, mMsgs.get("provider_create_error"));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            returnStatus = 1;
        }

        return returnStatus;
    }

    /**
     * Mirrors HV creation for TS providers. A duplicate name gives status 2, a missing comment
     * becomes "", and a service failure gives 1.
     */
    public int doCreateTSProvider(InputStream input, Writer output, 
                                  Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {
        int returnStatus = 0;
        Option opt = getOption("p");

        try { 
            // Searching for args
            String name = (String)opt.getProperty("name").getValues().get(0);

            if (getDesktopProvider(name, proxyFactory) != null) {
                writeMsg(error, mMsgs.get("provider_create_error"));
                writeEndOfLine(error);
                writeMsg(error, mMsgs.get("provider_create_exist"));
                return 2;
            }

            List values = opt.getProperty("comment").getValues();
            String comment = (values == null) ? "" : (String)values.get(0);
   
            proxyFactory.getDesktopProviderMgr().createTSDesktopProvider(
                name, comment);

            writeMsg(output, mMsgs.get("provider_create_success", name));
        } catch (ServiceException e) {
            writeMsg(error, mMsgs.get("provider_create_error"));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            returnStatus = 1;
        }

        return returnStatus;
    }

    /**
     * Adds a host to a VB, HV or TS provider named by the operand. The credentials carry the SSL
     * certificate fetched at the HTTPS port, default 443, and VB hosts also carry an SSH
     * certificate and port, default 22. The host is checked for access before addHost, so a
     * failing check adds nothing and ends with status 1.
     */
    public int doAddHost(InputStream input, Writer output, 
                         Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {

        int returnStatus = 0;

        try {
            // Provider exists?
            String name = (String)getOperand().getValues().get(0);
            Hashtable desktopProvider = getDesktopProvider(name, proxyFactory); 

            if (desktopProvider == null) {
                writeMsg(error, mMsgs.get("provider_not_found", name));
                return 2;
            }
            
            // VC providers and any other type are refused with status 2 before any option is read.
            if (!isVB(desktopProvider) && !isHV(desktopProvider) &&
                !isTS(desktopProvider)) {
                writeMsg(error, mMsgs.get("provider_hv_vb_ts_only"));
                return 2;
            }

            String id = (String)desktopProvider.get("id");

            // Getting options
            Option opt = getOption("p");

            String hostOrDns =
                (String)opt.getProperty(HOST_PROP).getValues().get(0);
            String username =
                (String)opt.getProperty(USERNAME_PROP).getValues().get(0);
            String password =
                (opt.getProperty(PASSWORD_PROP).getValues()  != null)? 
                (String)opt.getProperty(PASSWORD_PROP).getValues().get(0):
                getFromInput(input, output, mMsgs.get("enter_password", hostOrDns));
            // These defaults apply when the port or sshport property is absent. run is not read
            // later in this method.
            Integer port = 443;
            Integer sshPort = 22;
            Boolean run = new Boolean(false);

            if (opt.getProperty(PORT_PROP).getValues() != null) {
                port =  (Integer)opt.getProperty(PORT_PROP).getValues().get(0);
            }

            if (opt.getProperty(SSHPORT_PROP).getValues() != null) {
                sshPort = (Integer)opt.getProperty(SSHPORT_PROP).getValues().get(0);
            }

            // The SSL certificate is fetched through the VB MBean for every provider type that
            // reaches this point.
            X509Certificate cert = proxyFactory.getVBDesktopProvider()
                                              .getSslCertificate(hostOrDns, port);

            // Collecting parameters in credentials
            Credentials credentials = new Credentials(username, password);
            credentials.setSSLCertificate(cert);
            credentials.setSSLPort(port);

            MultiHostDesktopProviderBaseMBean mbean = null;

            // Only VB hosts get SSH credentials; HV and TS hosts use the SSL credentials alone.
            // Because of the type check above, the final else is reached only for TS.
            if (isVB(desktopProvider)) {
                 mbean = proxyFactory.getVBDesktopProvider();
                 credentials.setSSHCertificate(
                     mbean.getSshCertificate(hostOrDns, sshPort));
                 credentials.setSSHPort(sshPort);
            } else if (isHV(desktopProvider)) {
                mbean = proxyFactory.getHVDesktopProvider();
            } else {
                mbean = proxyFactory.getTSDesktopProvider();
            }

            // The access check comes first and the add second. An exception from the check skips
            // addHost entirely.
            mbean.checkHostIsAccessible(id, hostOrDns, credentials);
            mbean.addHost(id, hostOrDns, credentials);

            writeMsg(output, mMsgs.get("provider_addhost_success"));
        } catch (ServiceException e) {
            writeMsg(error, mMsgs.get("provider_addhost_error"));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            returnStatus = 1;
        }
        return returnStatus;
    }

    /**
     * Prints an SSH host key as a nested property list of issuer host, key and fingerprint. It
     * always uses the readable formatter, even when parseable output is requested.
     */
    private void showSshCertificate(Writer output,
                                   SshCertificate cert) 
        throws java.io.IOException {
        OutputPropList props = new OutputPropList();
        OutputPropList subprops = new OutputPropList();
        subprops.addProperty(mMsgs.get("issued_by_label"), cert.sHost);
        subprops.addProperty(mMsgs.get("key_label"), cert.sKey);
        subprops.addProperty(mMsgs.get("fingerprint_label"), cert.sFingerprint);
        props.addProperty(mMsgs.get("ssh_certificate_label"), subprops);
        output.write((new ReadableOutputFormatter(props)).getOutput());
    }
    
    /**
     * Returns the first password property value, or prompts for a password naming the given host
     * when the property is absent.
     */
    private String getPassword(InputStream input, 
            Writer output, Option opt, String hostOrDnsOrAddress)
        throws IOException {
        String password = null;
        password = (opt.getProperty(PASSWORD_PROP).getValues() != null)?
            (String)opt.getProperty(PASSWORD_PROP).getValues().get(0):
            getFromInput(input, output, mMsgs.get("enter_password", 
                hostOrDnsOrAddress));
        return password; 
    }
    
    /**
     * Returns the first port property value, or DEFAULT_SSL_PORT when the property is absent. The
     * Integer is unboxed to int on return.
     */
    private int getSslPort(Option opt) {
        Integer port = DEFAULT_SSL_PORT;
        if (opt.getProperty(PORT_PROP).getValues() != null) {
            port = 
                (Integer)opt.getProperty(PORT_PROP).getValues().get(0);
        }
        return port;
    }

    /**
     * Removes the hosts named by the host option from a VB, HV or TS provider through removeHosts.
     * VB and HV pass verifyEnabled true, so enabled hosts are refused. TS passes false, so its
     * hosts are removed whatever their enabled flag. Any other type gives status 2.
     */
    public int doRemoveHost(InputStream input, Writer output, 
                            Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {
        try {
            // Is it a desktop provider?
            String name = (String)getOperand().getValues().get(0);
            Hashtable desktopProvider = getDesktopProvider(name, proxyFactory);

            if (desktopProvider == null) {
                writeMsg(error, mMsgs.get("provider_not_found", name));
                return 2;
            }

            String id = (String)desktopProvider.get("id");
            List hosts = getOption(HOST_OPT).getValues();

            // For VB and HV remove hosts performs same
            if (isVB(desktopProvider)) {
                return removeHosts(proxyFactory.getVBDesktopProvider(),
                                   id, hosts, true, output, error);
            } else if (isHV(desktopProvider)) {
                return removeHosts(proxyFactory.getHVDesktopProvider(),
                                   id, hosts, true, output, error);
            } else if (isTS(desktopProvider)) {
                return removeHosts(proxyFactory.getTSDesktopProvider(),
                                   id, hosts, false, output, error);
            } else {
                writeMsg(error, mMsgs.get("provider_hv_vb_ts_only"));
                return 2;
            }
        } catch (ServiceException e) {
            // This catch covers failures before removeHosts runs, such as the provider lookup,
            // because removeHosts handles its own ServiceException. The message lists all
            // requested hosts.
            writeMsg(error, mMsgs.get("provider_removehost_error", getOption(HOST_OPT).getValues().toString()));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            return 1;
        }
    }


    /**
     * For each requested name, finds the first provider host whose "ipOrDnsName" matches ignoring
     * case. If verifyEnabled is set and that host is enabled, the host is recorded instead of
     * removed; otherwise removeHost is called with its id. Afterwards, names that matched nothing
     * are reported and set status 1. Any enabled host that was refused makes the method return 1.
     */
    public int removeHosts(MultiHostDesktopProviderBaseMBean mbean,
                           String providerId, 
                           List<String> hosts, boolean verifyEnabled,
                           Writer output, Writer error)
        throws Exception {
 
        // Assuming errors will be never thrown for null params
        int status = 0;

        try {
            // Only the name and enabled fields are requested here. The host "id" passed to
            // removeHost is read from the same tables without being listed.
            LinkedList<String> fields = new LinkedList<String>();
            fields.add("ipOrDnsName");
            fields.add("enabled");

            LinkedList<Hashtable<String,Object>> providerHosts = 
                mbean.getHosts(providerId, fields);

            ArrayList<String> removedHosts = new ArrayList<String>();
            ArrayList<String> enabledHosts = new ArrayList<String>();

            // Removing hosts
            for (String host:hosts) {
                for (Hashtable<String,Object> desktopProviderHost: providerHosts) {
                    if (host.equalsIgnoreCase((String)desktopProviderHost.get("ipOrDnsName"))) {
                        // The "enabled" value must be present as a Boolean when verifyEnabled is
                        // true. With false, short-circuit && means it is never read.
                        if (verifyEnabled && ((Boolean)desktopProviderHost.get("enabled")).booleanValue()) {
                            enabledHosts.add(host);
                        } else {
                            mbean.removeHost(providerId, (String)desktopProviderHost.get("id"));
                            removedHosts.add(host);
                        }

                        // break stops at the first match, so each requested name acts on at most
                        // one provider host.
                        break;
                    }
                }
            }

            // Status after removal
            hosts.removeAll(removedHosts);
            // After both lists are removed from hosts, which is the list passed in and is changed
            // in place, what remains are names that matched no host. For example, a request for
            // [a, b, c] where a is enabled, b disabled and c unknown: b is removed, a goes to
            // enabledHosts, and hosts ends as [c].
            hosts.removeAll(enabledHosts);

            if (hosts.size() != 0) {
                writeMsg(error, mMsgs.get("provider_removehost_error", hosts.toString()));
                status = 1;
            }

            if (enabledHosts.size() != 0) {
                writeMsg(error, mMsgs.get("provider_removehost_enabled", enabledHosts.toString()));
                return 1;
            }

            if (removedHosts.size() != 0) {
                writeMsg(output, mMsgs.get("provider_removehost_success", removedHosts.toString()));
            }
        } catch (ServiceException e) {
            writeMsg(error, mMsgs.get("provider_removehost_error", hosts.toString()));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            status = 1;
        }

        return status;
    }

    /**
     * Enables hosts of VB or HV providers through enableHost. TS providers get their own
     * not-applicable message and VC providers the HV/VB-only message, both with status 2.
     */
    public int doEnableHost(InputStream input, Writer output, 
                            Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {
        try {
            // Is it a desktop provider?
            String name = (String)getOperand().getValues().get(0);
            Hashtable desktopProvider = getDesktopProvider(name, proxyFactory);

            if (desktopProvider == null) {
                writeMsg(error, mMsgs.get("provider_not_found", name));
                return 2;
            }

            if (isTS(desktopProvider)) {
                writeMsg(error, mMsgs.get("provider_ts_not_applicable"));
                return 2;
            }
            
            String id = (String)desktopProvider.get("id");
            // The host option may carry several names; all of them are handed to enableHost, which
            // works through them one by one.
            List hosts = getOption(HOST_OPT).getValues();
            
            // For VB and HV enable host performs same
            if (isVB(desktopProvider)) {
                return enableHost(proxyFactory.getVBDesktopProvider(),
                                   id, hosts, output, error);
            } else if (isHV(desktopProvider)) {
                return enableHost(proxyFactory.getHVDesktopProvider(),
                                   id, hosts, output, error);
            } else {
                writeMsg(error, mMsgs.get("provider_hv_vb_only"));
                return 2;
            }
        } catch (ServiceException e) {
            writeMsg(error, mMsgs.get("provider_general_enablehost_error"));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            return 1;
        }
    }

    /**
     * For each requested name, the first provider host whose "ipOrDnsName" matches ignoring case
     * gets setHostInfo with {"enabled": true}. Names that matched nothing remain in hosts and are
     * reported with status 1. Matched names are reported as successful even when others failed.
     */
    public int enableHost(MultiHostDesktopProviderBaseMBean mbean, String providerId,
                          List<String> hosts, Writer output, Writer error)
        throws Exception {

        // Assuming errors will never be thrown from client
        int returnStatus = 0;

        try {
            // Changes to the desktop provider
            Hashtable<String,Object> props = new Hashtable<String,Object>();
            // One props table is sent for every matched host. It is not changed inside the loop,
            // so each call sends the same single change.
            props.put("enabled", true);

            // Available hosts
            LinkedList<String> fields = new LinkedList<String>();
            fields.add("ipOrDnsName");

            LinkedList<Hashtable<String,Object>> providerHosts = 
                mbean.getHosts(providerId, fields);

            ArrayList<String> modifiedHosts = new ArrayList<String>();
            for (String host:hosts) { 
                 for (Hashtable<String,Object> desktopProviderHost: providerHosts) {
                     if (host.equalsIgnoreCase((String)desktopProviderHost.get("ipOrDnsName"))) {
                         mbean.setHostInfo((String)desktopProviderHost.get("id"), props);
                         modifiedHosts.add(host);
                         break;
                      }
                  }
            }

            // What are the errors?
            hosts.removeAll(modifiedHosts);

            // Example: a request for [a, x] where only a exists. a is enabled, hosts shrinks to
            // [x], the error lists [x], the success message lists [a], and the status is 1.
            if (hosts.size() != 0) {
                writeMsg(error, mMsgs.get("provider_enablehost_error", 
                                          hosts.toString()));
                returnStatus = 1;
            }

            if (modifiedHosts.size() != 0) {
                writeMsg(output, mMsgs.get("provider_enablehost_success",
                                           modifiedHosts.toString()));
            }
        } catch (ServiceException e) {
            writeMsg(error, mMsgs.get("provider_general_enablehost_error"));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            returnStatus = 1;
        } 

        return returnStatus;
    }

    /**
     * Disables hosts of VB or HV providers through disableHost, with the same type rules and
     * status codes as doEnableHost.
     */
    public int doDisableHost(InputStream input, Writer output, 
                             Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {
        try {
            // Is it a desktop provider?
            String name = (String)getOperand().getValues().get(0);
            Hashtable desktopProvider = getDesktopProvider(name, proxyFactory);

            if (desktopProvider == null) {
                writeMsg(error, mMsgs.get("provider_not_found", name));
                return 2;
            }

            if (isTS(desktopProvider)) {
                writeMsg(error, mMsgs.get("provider_ts_not_applicable"));
                return 2;
            }
            
            String id = (String)desktopProvider.get("id");
            List hosts = getOption(HOST_OPT).getValues();
            
            // For VB and HV disable host performs same
            if (isVB(desktopProvider)) {
                return disableHost(proxyFactory.getVBDesktopProvider(),
                                   id, hosts, output, error);
            } else if (isHV(desktopProvider)) {
                return disableHost(proxyFactory.getHVDesktopProvider(),
                                   id, hosts, output, error);
            } else {
                writeMsg(error, mMsgs.get("provider_hv_vb_only"));
                return 2;
            }
        } catch (ServiceException e) {
            writeMsg(error, mMsgs.get("provider_general_disablehost_error"));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            return 1;
        }
    }

    /**
     * Works like enableHost with "enabled" set to false: first case-insensitive match per name,
     * unmatched names reported with status 1, and matched names reported as successful.
     */
    public int disableHost(MultiHostDesktopProviderBaseMBean mbean, String providerId, 
                           List<String> hosts, Writer output, Writer error)
        throws Exception {

        // Assuming errors will never be thrown from client
        int returnStatus = 0;

        try {
            // Changes to the desktop provider
            Hashtable<String,Object> props = new Hashtable<String, Object>();
            props.put("enabled", false);

            // Available hosts
            LinkedList<String> fields = new LinkedList<String>();
            fields.add("ipOrDnsName");

            LinkedList<Hashtable<String,Object>> providerHosts = 
                mbean.getHosts(providerId, fields);

            ArrayList<String> modifiedHosts = new ArrayList<String>();
            for (String host:hosts) { 
                 for (Hashtable<String,Object> desktopProviderHost: providerHosts) {
                     if (host.equalsIgnoreCase((String)desktopProviderHost.get("ipOrDnsName"))) {
                         mbean.setHostInfo((String)desktopProviderHost.get("id"), props);
                         modifiedHosts.add(host);
                         break;
                      }
                  }
            }

            // What are the errors?
            hosts.removeAll(modifiedHosts);

            // Names still in hosts after removing the modified ones matched no provider host; they
            // are reported together in one error line.
            if (hosts.size() != 0) {
                writeMsg(error, mMsgs.get("provider_disablehost_error", 
                                          hosts.toString()));
                returnStatus = 1;
            }

            if (modifiedHosts.size() != 0) {
                writeMsg(output, mMsgs.get("provider_disablehost_success",
                                           modifiedHosts.toString()));
            }
        } catch (ServiceException e) {
            writeMsg(error, mMsgs.get("provider_general_disablehost_error"));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            returnStatus = 1;
        } 

        return returnStatus;
    }

    /**
     * Starts the migration of one host of a VB provider and prints the returned job id. The host
     * is found by case-insensitive name. The type is COLD_MIGRATE, or REBOOT_MIGRATE when the
     * shutdown option is present. The current time in milliseconds is passed along with the
     * request.
     */
    public int doMigrateHost(InputStream input, Writer output, 
                             Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {

        int status = 0;
        // These start empty so the catch block can use hostName whatever point the failure
        // happened at. An empty hostId after the search means no host matched.
        String name = "";
        String hostId = "";
        String hostName = "";
        try {
            // Is it a vb desktop provider?
            name = (String)getOperand().getValues().get(0);
            Hashtable desktopProvider = getDesktopProvider(name, proxyFactory);

            if (desktopProvider == null) {
                writeMsg(error, mMsgs.get("provider_not_found", name));
                return 2;
            }
        
            if (!isVB(desktopProvider)) {
                writeMsg(error, mMsgs.get("provider_vb_only"));
                return 2;
            }

            String id = (String)desktopProvider.get("id");
            hostName = (String)getOption(HOST_OPT).getValues().get(0);

            String migrationType = "COLD_MIGRATE";
            if (getOption(SHUTDOWN_OPT).getValues() != null) {
                migrationType = "REBOOT_MIGRATE";
            }
            
            LinkedList<String> hostsAttr = new LinkedList<String>();
            hostsAttr.add("ipOrDnsName");
            LinkedList<Hashtable<String,Object>> hosts = 
                proxyFactory.getVBDesktopProvider().getHosts(id, hostsAttr);
            for (Hashtable<String,Object> host:hosts) {
                 // Server names are case insensitive, ignoring case from client
                 if (hostName.equalsIgnoreCase((String)host.get("ipOrDnsName"))) {
                     hostId = (String)host.get("id");
                     break;
                 }
            }

            // An unknown host gives status 1 here, while an unknown provider gave 2.
            if (hostId.length() == 0) {
                writeMsg(error, mMsgs.get("provider_migratehost_error", hostName));
                return 1;
            }

            // Migrating...
            String job = proxyFactory.getVBDesktopProvider().migrateHost(
                id, hostId, migrationType, new Date().getTime())  ;

            writeMsg(output, mMsgs.get("action_job_withid", job));
        } catch (ServiceException e) {
            writeMsg(error, mMsgs.get("provider_general_migratehost_error", hostName));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            status = 1;
        } 

        return status;
    }

    /**
     * Prints selected properties of one host of an HV or VB provider. Each "p" property that is
     * given selects one line: SSL port, SSH port or user name. The certificate and sshcertificate
     * properties fetch the live certificates from the host at its stored ports and print them
     * after the list. An unknown host gives status 1 and a wrong provider type 2.
     */
    public int doHostGetProps(InputStream input, Writer output, 
                              Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {

        int returnStatus = 0;
        String provider = "";
        String host = "";
        try {
            // Is it a desktop provider?
            provider = (String)getOperand().getValues().get(0);
            Hashtable desktopProvider = getDesktopProvider(provider, proxyFactory);

            if (desktopProvider == null) {
                writeMsg(error, mMsgs.get("provider_not_found", provider));
                return 2;
            }  

            if (isHV(desktopProvider) == false && isVB(desktopProvider) == false) {
                writeMsg(error, mMsgs.get("provider_generic_not_applicable"));
                return 2;
            }

            String id = (String)desktopProvider.get("id");

            // Common properties
            LinkedList<String> fields = new LinkedList<String>();
            fields.add("id");
            fields.add("ipOrDnsName");
            fields.add("sslPort");
            fields.add("sshPort");
            fields.add("userName");
            fields.add("sslCertificate");

            LinkedList<Hashtable<String, Object>> hosts = null;
            MultiHostDesktopProviderBaseMBean mp = null;   

            if (isVB(desktopProvider)) {
                 mp = proxyFactory.getVBDesktopProvider();
            } else {
                 mp = proxyFactory.getHVDesktopProvider();
            } 
            hosts = mp.getHosts(id, fields);
            
            host = (String)getOption(HOST_OPT).getValues().get(0);
            Hashtable<String, Object> theHost = null;
            // Takes the first host whose name matches the host option ignoring case.
            for (Hashtable<String, Object> h:hosts) {
                 if (host.equalsIgnoreCase((String)h.get("ipOrDnsName"))) {
                     theHost = h;
                     break;
                 }
            }

            if (theHost == null) {
                writeMsg(error, mMsgs.get("provider_host_not_found", host));
                return 1;
            }

            // Adding elements to the common properties
            OutputPropList props = new OutputPropList();

            Option opt = getOption("p");

            if (opt.getProperty(PORT_PROP).getValues() != null) {
                // sslPort was requested in fields and is unboxed directly, so it must be present
                // as an Integer; the same holds for sshPort below.
                props.addProperty(mMsgs.get("port_label"), Integer.toString(((Integer)theHost.get("sslPort")).intValue()));
            }

            if (opt.getProperty(SSHPORT_PROP).getValues() != null) {
                props.addProperty(mMsgs.get("ssh_port_label"), Integer.toString(((Integer)theHost.get("sshPort")).intValue()));
            }
            
            if (opt.getProperty(USERNAME_PROP).getValues() != null) {
                props.addProperty(mMsgs.get("username_label"), (String)theHost.get("userName"));
            }
            
            // The property list is always written, even when empty, before any certificate output.
            output.write(new ReadableOutputFormatter(props).getOutput());


             if (opt.getProperty(CERTIFICATE_PROP).getValues() != null) {
                 output.write(NEW_LINE);
                 int port = (Integer)theHost.get("sslPort");
                 // The certificate is fetched from the name the user typed rather than the stored
                 // "ipOrDnsName"; the two match only ignoring case.
                 X509Certificate cert = mp.getSslCertificate(host, port);
                 showCertificate(output, cert);
             }
             
             if (opt.getProperty(SSHCERTIFICATE_PROP).getValues() != null) {
                 output.write(NEW_LINE);
                 int sshPort = (Integer)theHost.get("sshPort");
                 SshCertificate sshCert = mp.getSshCertificate(host, sshPort);
                 showSshCertificate(output, sshCert);
             }
             
             
        } catch (com.sun.vda.service.api.ServiceException e) {
            writeMsg(error, mMsgs.get("provider_readdata_error"));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            returnStatus = 1;
        }

        return returnStatus;
    }

    /**
     * Updates one host of an HV or VB provider from the "p" properties: ports, user name, password
     * and, for the value "update", freshly fetched SSL or SSH certificates. Only properties that
     * are given are put into the table passed to setHostInfo, so absent ones are not sent. New
     * certificates are shown before the update is applied.
     */
    public int doHostSetProps(InputStream input, Writer output, 
                              Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {

        int returnStatus = 0;
        String provider = "";
        String host = "";

        try {
            // Is it a desktop provider?
            provider = (String)getOperand().getValues().get(0);
            Hashtable desktopProvider = getDesktopProvider(provider, proxyFactory);

            if (desktopProvider == null) {
                writeMsg(error, mMsgs.get("provider_not_found", provider));
                return 2;
            }  

            if (isHV(desktopProvider) == false && isVB(desktopProvider) == false) {
                writeMsg(error, mMsgs.get("provider_generic_not_applicable"));
                return 2;
            }

            String id = (String)desktopProvider.get("id");
            LinkedList<Hashtable<String, Object>> hosts = null;

            // Common properties
            LinkedList<String> fields = new LinkedList<String>();
            fields.add("id");
            fields.add("ipOrDnsName");
            fields.add("sslPort");
            fields.add("sshPort");
            MultiHostDesktopProviderBaseMBean mp = null;
            if (isVB(desktopProvider)) {
                 mp = proxyFactory.getVBDesktopProvider();
            } else {
                 mp = proxyFactory.getHVDesktopProvider();
            } 
            hosts = mp.getHosts(id, fields);

            host = (String)getOption(HOST_OPT).getValues().get(0);
            Hashtable<String, Object> theHost = null;
            for (Hashtable<String, Object> h:hosts) {
                 if (host.equalsIgnoreCase((String)h.get("ipOrDnsName"))) {
                     theHost = h;
                     break;
                 }
            }

            if (theHost == null) {
                writeMsg(error, mMsgs.get("provider_host_not_found", host));
                return 1;
            }

            Option opt = getOption("p");
            
            Hashtable<String, Object> props = new Hashtable<String, Object>();
                        
            // Zero marks a port that was not given. The certificate updates below then fall back
            // to the stored port.
            int port = 0;
            int sshPort = 0;
            
            if (opt.getProperty(PORT_PROP).getValues() != null) {
                 port = (Integer)opt.getProperty(PORT_PROP).getValues().get(0);
                 props.put("sslPort", port);
            }

            if (opt.getProperty(SSHPORT_PROP).getValues() != null) {
                 sshPort = (Integer)opt.getProperty(SSHPORT_PROP).getValues().get(0);
                 props.put("sshPort", sshPort);
            }
            
            if (opt.getProperty(USERNAME_PROP).getValues() != null) {
                 props.put("userName", opt.getProperty(USERNAME_PROP).getValues().get(0));
            }

            // Giving both password and password-prompt is rejected with status 2 before anything
            // is changed.
            if (opt.getProperty(PASSWORD_PROMPT_PROP).getValues() != null && opt.getProperty(PASSWORD_PROP).getValues() != null) {
                writeMsg(error, mMsgs.get("provider_setdata_password_error", 
                                                    PASSWORD_PROP, PASSWORD_PROMPT_PROP));
                return 2;
            }
            
            if (opt.getProperty(PASSWORD_PROP).getValues() != null) {
                 props.put("password", opt.getProperty(PASSWORD_PROP).getValues().get(0));
            }
            
            if (opt.getProperty(PASSWORD_PROMPT_PROP).getValues() != null) {
                 props.put("password", getFromInput(input, output, mMsgs.get("enter_password", host)));
            }
            

            if (opt.getProperty(CERTIFICATE_PROP).getValues() != null) {
                Object sslCertOption = opt.getProperty(CERTIFICATE_PROP).getValues().get(0);
                // Only the value "update" fetches a new certificate; any other value is ignored.
                // If port=8443 is given, the certificate comes from port 8443; without it, from
                // the stored sslPort.
                if ("update".equals(sslCertOption)) {
                    
                    if (port == 0) {
                        port = (Integer)theHost.get("sslPort");
                    }
                    
                    X509Certificate cert = mp.getSslCertificate(host, port);
                    props.put("sslCertificate", cert);
                    showCertificate(output, cert);
                    output.write(NEW_LINE);
                }
            }

            if (opt.getProperty(SSHCERTIFICATE_PROP).getValues() != null) {
                Object sshCertOption = opt.getProperty(SSHCERTIFICATE_PROP).getValues().get(0);
                // The SSH certificate follows the same rule, using the new sshport when given and
                // the stored one otherwise.
                if ("update".equals(sshCertOption)) {
                    if (sshPort == 0) {
                        sshPort = (Integer)theHost.get("sshPort");
                    }
                    SshCertificate sshCert = mp.getSshCertificate(host, sshPort);
                    props.put("sshCertificate", sshCert);
                    showSshCertificate(output, sshCert);
                    output.write(NEW_LINE);
                }
            }
            
            // All collected changes are applied in one call keyed by the host's id.
            mp.setHostInfo((String)theHost.get("id"), props);   
            
            writeMsg(error, mMsgs.get("provider_host_setdata_success"));        
        } catch (ServiceException e) {
            writeMsg(error, mMsgs.get("provider_host_setdata_error"));
            writeEndOfLine(error);
            writeMsg( error, e.getMessage());
            returnStatus = 1;
        }
        
        return returnStatus;
    }

    /**
     * Lists hosts of a VB, HV or TS provider. VB and HV share listHosts; TS uses listTSHosts,
     * which shows sessions instead of desktops. Any other type gives status 2.
     */
    public int doListHosts(InputStream input, Writer output, 
                           Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {

        int returnStatus = 0;

        try {
            // Is it a desktop provider?
            String name = (String)getOperand().getValues().get(0);
            Hashtable desktopProvider = getDesktopProvider(name, proxyFactory);

            if (desktopProvider == null) {
                writeMsg(error, mMsgs.get("provider_not_found", name));
                return 2;
            }

            if (!isVB(desktopProvider) && !isHV(desktopProvider) && 
                !isTS(desktopProvider)) {
                writeMsg(error, mMsgs.get("provider_hv_vb_ts_only"));
                return 2;
            }

            String id = (String)desktopProvider.get("id");

            // For VB and HV list hosts performs same
            if (isVB(desktopProvider)) {
                listHosts(proxyFactory.getVBDesktopProvider(), id, 
                          output, error);
            } else if (isHV(desktopProvider)) {
                listHosts(proxyFactory.getHVDesktopProvider(), id, 
                          output, error);
            } else if (isTS(desktopProvider)) {
                listTSHosts(proxyFactory.getTSDesktopProvider(), id, 
                              output, error);
            } 
        } catch (com.sun.vda.service.api.ServiceException e) {
            writeMsg(error, mMsgs.get("provider_readdata_error"));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            returnStatus = 1;
        }

        return returnStatus;
    }

    /**
     * Builds a host table with status, enabled flag, CPU, memory and desktop count. Each host
     * costs one extra getDesktopsInfo call scoped to that host's id. An unresponsive host shows
     * zeros and the unresponsive label. A responsive host shows the ok label, or its maintenance
     * state label when "MaintenanceStatus" is present.
     */
    private void listHosts(MultiHostDesktopProviderBaseMBean mbean, 
                           String providerId, Writer output, Writer error)
        throws com.sun.vda.service.api.ServiceException, Exception {

        OutputTable table  = new OutputTable();
        table.addColumn(mMsgs.get("table_name_header"), 20, true);
        table.addColumn(mMsgs.get("table_status_header"), 14, false);
        table.addColumn(mMsgs.get("table_enabled_header"), 9, false);
        table.addColumn(mMsgs.get("table_cpu_header"), 18, false);
        table.addColumn(mMsgs.get("table_mem_header"), 18, false);
        table.addColumn(mMsgs.get("table_desktops_header"), 10, false);

        // Physical hosts    
        // Reading and formatting data
        LinkedList<String> prop = new LinkedList<String>();
        prop.add("id");
        prop.add("HostCpuUsage");
        prop.add("HostCpuTotal");
        prop.add("HostMemoryTotal");
        prop.add("HostMemoryUsed");
        prop.add("enabled");
        prop.add("ipOrDnsName");
        prop.add("MaintenanceStatus");
        
        LinkedList<Hashtable<String,Object>> hosts =
            mbean.getHosts(providerId, prop);
        
        for (Hashtable<String,Object> host: hosts) {
            
            Hashtable desktopsInfo = mbean.getDesktopsInfo("resourceTypeHost", (String)host.get("id"));
            int desktops = ((Integer)desktopsInfo.get("numberOfDesktops")).intValue();
            // Both enabled and HostUnresponsive are unboxed directly, so both must be present for
            // every host.
            boolean enabled = (Boolean)host.get("enabled");
        
            Long cpuUsage = new Long(0);
            Long cpuTotal = new Long(0);
            Long memUsage = new Long(0);
            Long memTotal = new Long(0);
            String status = mMsgs.get("unresponsive_label");
            boolean unresponsive = (Boolean)host.get("HostUnresponsive");
            if (!unresponsive) {
                cpuUsage = (Long)host.get("HostCpuUsage");
                cpuTotal = (Long)host.get("HostCpuTotal");
                memUsage = (Long)host.get("HostMemoryUsed");
                memTotal = (Long)host.get("HostMemoryTotal");
                status = mMsgs.get("ok_label");
                if(host.containsKey("MaintenanceStatus")) {
                    status = MaintenanceState.getOutputValueFromCore((String)host.get("MaintenanceStatus"), mMsgs);
                }
            }
        
            // Example: 750 of 3000 MHz gives 25 percent. Zero totals, including those left for
            // unresponsive hosts, show 0 percent.
            Long cpu = new Long(cpuTotal == 0? 0:((cpuUsage * 100)/cpuTotal));
            Long mem = new Long(memTotal == 0? 0:(memUsage * 100)/memTotal);
        
            table.addRow(new String[] {
                (String)host.get("ipOrDnsName"), 
                status, 
                                       mMsgs.get(enabled?"enabled_label":"disabled_label"),
                cpu + "% (" + Utilities.getHumanReadableSizeFromMHz(cpuUsage) + ")",
                mem + "% (" + Utilities.getHumanReadableSizeFromBytes(memUsage) + ")",
                Integer.toString(desktops)
            });
        }

        // Flushing results
        output.write((parseableOption())?
                     new ParseableOutputFormatter(table).getOutput():
                     new ReadableOutputFormatter(table).getOutput());

    }
    
    /**
     * TS variant of listHosts. Its columns show active and disconnected session counts from a
     * per-host getSessionsInfo call. There is no enabled or maintenance column.
     */
    private void listTSHosts(TSDesktopProviderMBean mbean, 
                             String providerId, Writer output, Writer error)
        throws com.sun.vda.service.api.ServiceException, Exception {

        OutputTable table  = new OutputTable();
        table.addColumn(mMsgs.get("table_name_header"), 14, true);
        table.addColumn(mMsgs.get("table_status_header"), 11, false);
        table.addColumn(mMsgs.get("table_cpu_header"), 16, false);
        table.addColumn(mMsgs.get("table_mem_header"), 16, false);
        table.addColumn(mMsgs.get("active_label"), 10, false);
        table.addColumn(mMsgs.get("disconnected_label"), 13, false);

        // Physical hosts    
        // Reading and formatting data
        LinkedList<String> prop = new LinkedList<String>();
        prop.add("id");
        prop.add("HostCpuUsage");
        prop.add("HostCpuTotal");
        prop.add("HostMemoryTotal");
        prop.add("HostMemoryUsed");
        prop.add("enabled");
        prop.add("ipOrDnsName");

        LinkedList<Hashtable<String,Object>> hosts =
            mbean.getHosts(providerId, prop);

        for (Hashtable<String,Object> host: hosts) {

            Hashtable<String, Object> serverInfo = 
                mbean.getSessionsInfo("resourceTypeHost",
                                      (String)host.get("id"));
            int numSessions = (Integer)serverInfo.get(
                "TSNumberOfSessions");
            int numDisconnectedSessions = (Integer)serverInfo.get(
                "TSNumberOfDisconnectedSessions");
            // Active sessions are derived from the totals: for example, 12 sessions with 5
            // disconnected give 7 active.
            int numActiveSessions = numSessions - numDisconnectedSessions;

            Long cpuUsage = new Long(0);
            Long cpuTotal = new Long(0);
            Long memUsage = new Long(0);
            Long memTotal = new Long(0);
            Boolean unresponsive = 
                (Boolean)host.get("HostUnresponsive");

            // HostUnresponsive must be present, since booleanValue is called on it.
            if (!unresponsive.booleanValue()) {
                cpuUsage = (Long)host.get("HostCpuUsage");
                cpuTotal = (Long)host.get("HostCpuTotal");
                memUsage = (Long)host.get("HostMemoryUsed");
                memTotal = (Long)host.get("HostMemoryTotal");
            }

            Long cpu = new Long(cpuTotal == 0? 0:((cpuUsage * 100)/cpuTotal));
            Long mem = new Long(memTotal == 0? 0:(memUsage * 100)/memTotal);

            table.addRow(new String[] {
                (String)host.get("ipOrDnsName"), 
                unresponsive.booleanValue() ? mMsgs.get("unresponsive_label") : 
                                              mMsgs.get("ok_label"),
                cpu + "% (" + Utilities.getHumanReadableSizeFromMHz(cpuUsage) + ")",
                mem + "% (" + Utilities.getHumanReadableSizeFromBytes(memUsage) + ")",
                Integer.toString(numActiveSessions),
                Integer.toString(numDisconnectedSessions)
            });
        }

        // Flushing results
        output.write((parseableOption())?
                     new ParseableOutputFormatter(table).getOutput():
                     new ReadableOutputFormatter(table).getOutput());

    }  
    
    /**
     * Adds a storage host and pool to a VB or HV provider. The credentials carry the host's SSH
     * certificate, fetched at the port property or 22. The storage is checked before it is added.
     * Then the SSH certificate is printed and a success message follows.
     */
    public int doAddStorage(InputStream input, Writer output, 
                            Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {

        int status = 0;

        try {
            String name = (String)getOperand().getValues().get(0);
            Hashtable desktopProvider = getDesktopProvider(name, proxyFactory);

            if (desktopProvider == null) {
                writeMsg(error, mMsgs.get("provider_not_found", name));
                return 2;
            }

            MultiHostDesktopProviderBaseMBean mbean = null;

            if (isVB(desktopProvider)) {
                mbean = proxyFactory.getVBDesktopProvider();
            } else if (isHV(desktopProvider)) {
                mbean = proxyFactory.getHVDesktopProvider();
            } else {
                writeMsg(error, mMsgs.get("provider_hv_vb_only"));
                return 2;
            }

            String id = (String)desktopProvider.get("id");

            Option opt = getOption("p");
            
            String host = (String)opt.getProperty(HOST_PROP).getValues().get(0);
            String username = 
                (String)opt.getProperty(USERNAME_PROP).getValues().get(0);
            String password = 
                (opt.getProperty(PASSWORD_PROP).getValues() != null)? 
                (String)opt.getProperty(PASSWORD_PROP).getValues().get(0):
                getFromInput(input, output, mMsgs.get("enter_password", host));
            String pool =
                (String)opt.getProperty(ZFSPOOL_PROP).getValues().get(0);
            Integer sshPort = 22;
            // In this command the port property means the SSH port, not the SSL port.
            if (opt.getProperty(PORT_PROP).getValues() != null) {
                sshPort = 
                    (Integer)opt.getProperty(PORT_PROP).getValues().get(0);
            }

            SshCertificate cert = mbean.getSshCertificate(host, sshPort);

            Credentials credentials = new Credentials(username, password);
            credentials.setSSHCertificate(cert);
            credentials.setSSHPort(sshPort);
            
            // Checking if we have access to the storage
            mbean.checkStorage(id, host, credentials, pool);

            // Adding storage
            mbean.addStorage(id, host, credentials, pool);
            
            // Ok, showing the certificate to the client
            OutputPropList props = new OutputPropList();
            OutputPropList subprops = new OutputPropList();
            subprops.addProperty(mMsgs.get("issued_by_label"), cert.sHost);
            subprops.addProperty(mMsgs.get("key_label"), cert.sKey);
            subprops.addProperty(mMsgs.get("fingerprint_label"), cert.sFingerprint);
            props.addProperty(mMsgs.get("certificate_label"), subprops);
            output.write((new ReadableOutputFormatter(props)).getOutput());
             
            // Last success message
            writeMsg(output, mMsgs.get("provider_addstorage_success"));
        } catch (ServiceException e) {
            writeMsg(error, mMsgs.get("provider_addstorage_error"));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            status = 1;
        } 

        return status;
    }

    /**
     * Replaces a storage of a VB or HV provider. The old storage is found by oldhost and
     * oldzfspool, ignoring case, and must be disabled. Then the new host's SSH certificate is
     * shown and replaceStorage starts a job whose id is printed. A missing or still enabled old
     * storage gives status 1.
     */
    public int doReplaceStorage(InputStream input, Writer output, Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {

        int status = 0;
        try {
            String name = (String)getOperand().getValues().get(0);
            Hashtable desktopProvider = getDesktopProvider(name, proxyFactory);
            if (desktopProvider == null) {
                writeMsg(error, mMsgs.get("provider_not_found", name));
                return 2;
            }

            MultiHostDesktopProviderBaseMBean mp = null;
            if (isVB(desktopProvider)) {
                mp = proxyFactory.getVBDesktopProvider();
            } else if (isHV(desktopProvider)) {
                mp = proxyFactory.getHVDesktopProvider();
            } else {
                writeMsg(error, mMsgs.get("provider_hv_vb_only"));
                return 2;
            }
                
            Option opt = getOption("p");
            String host = (String)opt.getProperty(HOST_PROP).getValues().get(0);
            String oldHost = 
                (String)opt.getProperty(OLD_HOST_PROP).getValues().get(0);
            String pool = 
                (String)opt.getProperty(ZFSPOOL_PROP).getValues().get(0);
            String oldPool = 
                (String)opt.getProperty(OLD_ZFSPOOL_PROP).getValues().get(0);
            String username =
                (String)opt.getProperty(USERNAME_PROP).getValues().get(0);
            String password = 
                (opt.getProperty(PASSWORD_PROP).getValues() != null)? 
                (String)opt.getProperty(PASSWORD_PROP).getValues().get(0):
                getFromInput(input, output, mMsgs.get("enter_password", host));
            Integer sshPort = 22;
            if (opt.getProperty(PORT_PROP).getValues() != null) {
                sshPort = 
                    (Integer)opt.getProperty(PORT_PROP).getValues().get(0);
            }
            
            String providerId = (String)desktopProvider.get("id");

            // The certificate is fetched from the new host before the old storage is searched, so
            // an unreachable new host fails the command first.
            SshCertificate cert = mp.getSshCertificate(host, sshPort);

            Credentials creds = new Credentials(username, password);
            creds.setSSHCertificate(cert);
            creds.setSSHPort(sshPort);
            
            // Searching the old storage
            String storageId = "";
            Boolean storageEnabled = new Boolean(true);

            LinkedList<String> attrs = new LinkedList<String>();
            attrs.add("ipOrDnsName");
            attrs.add("zfsPoolName");
            attrs.add("StorageEnabled");
            for (Iterator i = mp.getStorages(providerId, attrs).iterator(); i.hasNext(); ) {
                Hashtable h = (Hashtable)i.next();
                String hostOrDns = (String)h.get("ipOrDnsName");
                String poolName = (String)h.get("zfsPoolName");
                if (oldHost.equalsIgnoreCase(hostOrDns) && oldPool.equalsIgnoreCase(poolName)) {
                    storageId = (String)h.get("id");
                    // StorageEnabled must be present for the matched storage, since it is unboxed
                    // below.
                    storageEnabled = (Boolean)h.get("StorageEnabled");
                    break;
                }
            }

            if (storageId.length() == 0) {
                writeMsg(error, mMsgs.get("provider_replacestorage_error"));
                return 1;
            }

            // An enabled storage is refused; it must be disabled before it can be replaced.
            if (storageEnabled.booleanValue()) {
                writeMsg(error, mMsgs.get("provider_replacestorage_error"));
                writeMsg(error, mMsgs.get("provider_replacestorage_enabled_error"));
                return 1;
            }         

            // Ok, showing the certificate to the client
            OutputPropList props = new OutputPropList();
            OutputPropList subprops = new OutputPropList();
            subprops.addProperty(mMsgs.get("issued_by_label"), cert.sHost);
            subprops.addProperty(mMsgs.get("key_label"), cert.sKey);
            subprops.addProperty(mMsgs.get("fingerprint_label"), cert.sFingerprint);
            props.addProperty(mMsgs.get("certificate_label"), subprops);
            output.write((new ReadableOutputFormatter(props)).getOutput());

            // Replacing...
            String job = mp.replaceStorage(providerId, storageId, 
                                               host, creds, pool); 

            writeMsg(output, mMsgs.get("action_job_withid", job));
        } catch (ServiceException e) {
            writeMsg(error, mMsgs.get("provider_replacestorage_error"));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            status = 1;
        }

        return status;
    }

    /**
     * Removes the first storage of a VB or HV provider whose host and pool match the options
     * ignoring case, and returns 0 right after. When none matches, the status is 2.
     */
    public int doRemoveStorage(InputStream input, Writer output, 
                               Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {

        int status = 0;

        try {
            String name = (String)getOperand().getValues().get(0);
            Hashtable desktopProvider = getDesktopProvider(name, proxyFactory);

            if (desktopProvider == null) {
                writeMsg(error, mMsgs.get("provider_not_found", name));
                return 2;
            }

            MultiHostDesktopProviderBaseMBean mbean = null;

            if (isVB(desktopProvider)) {
                mbean = proxyFactory.getVBDesktopProvider();
            } else if (isHV(desktopProvider)) {
                mbean = proxyFactory.getHVDesktopProvider();
            } else {
                writeMsg(error, mMsgs.get("provider_hv_vb_only"));
                return 2;
            }

            String id = (String)desktopProvider.get("id");
            String hostOrDns = 
                (String)getOption(HOST_OPT).getValues().get(0);
            String pool = 
                (String)getOption(ZFSPOOL_OPT).getValues().get(0);

            // Removing storage
            LinkedList<Hashtable<String,Object>> storages = 
                mbean.getStorages(id, new LinkedList<String>());

            for (Hashtable<String,Object> storage: storages) {
                String h = (String)storage.get("ipOrDnsName");
                String p = (String)storage.get("zfsPoolName");

                // equalsIgnoreCase with a null argument returns false, so entries lacking a host
                // or pool name never match.
                if (hostOrDns.equalsIgnoreCase(h) && pool.equalsIgnoreCase(p)) {
                    mbean.removeStorage(id, (String)storage.get("id"));
                    writeMsg(output, mMsgs.get("provider_removestorage_success"));

                    return status;
                }
            }

            // Storage not found
            writeMsg(error, mMsgs.get("provider_storage_pool_not_found", hostOrDns, pool));
            status = 2;
        } catch (ServiceException e) {
            writeMsg(error, mMsgs.get("provider_removestorage_error"));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            status = 1;
        }

        return status;
    }

    /**
     * Lists storages. For VC providers it shows datastores with name, id, capacity, usage and VM
     * count. For VB and HV providers it shows host, status, enabled flag, pool, capacity, used
     * space and volume count. TS providers are refused with status 2. The table is printed in
     * parseable or readable form.
     */
    public int doListStorage(InputStream input, Writer output, 
                             Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {

        int status = 0;

        try {
            String name = (String)getOperand().getValues().get(0);

            Hashtable desktopProvider = getDesktopProvider(name, proxyFactory);

            if (desktopProvider == null) {
                writeMsg(error, mMsgs.get("provider_not_found", name));
                return 2;
            }
 
            if (isTS(desktopProvider)) {
                writeMsg(error, mMsgs.get("provider_ts_not_applicable"));
                return 2;
            }

            String id = (String)desktopProvider.get("id");
            
            OutputTable table = new OutputTable();

            if (isVC(desktopProvider)) {
                table.addColumn(mMsgs.get("table_name_header"), 30, true);
                table.addColumn(mMsgs.get("table_id_header"), 15, false);
                table.addColumn(mMsgs.get("table_capacity_header"), 10, false);
                table.addColumn(mMsgs.get("table_usage_header"), 15, false);
                table.addColumn(mMsgs.get("table_desktops_header"), 10, false);

                Long totCapacity = 0L;
                Long totUsage = 0L;

                LinkedList<Hashtable<String,Object>> storages = 
                    proxyFactory.getVCDesktopProvider().getStoragesInfo(id);

                for (Hashtable<String,Object> storage: storages) {
                    Long tot = (Long)storage.get("datastoreSize");
                    // Example: a datastore of size 1000 with 250 free gives 750 used and 75
                    // percent. Zero-size datastores show 0 percent.
                    Long used = tot - (Long)storage.get("datastoreFreeSpace");
                    Long usage = (tot == 0 ? 0 : ((used * 100)/tot));
                    
                    table.addRow(new String[]{
                        (String)storage.get("name"),
                        (String)storage.get("id"), 
                        Utilities.getHumanReadableSizeFromBytes(tot),
                        Long.toString(usage) + "% (" + Utilities.getHumanReadableSizeFromBytes(used) + ")",
                        storage.get("datastoreNumVms").toString()});
                }
            } else if (isVB(desktopProvider) || isHV(desktopProvider)) {
                // Physical storages
                LinkedList<String> attrs = new LinkedList<String>();
                attrs.add("volumeCount");
                attrs.add("storageSize");
                attrs.add("storageAvailable");
                attrs.add("zfsPoolName");
                attrs.add("storageSize");
                attrs.add("ipOrDnsName");
                attrs.add("StorageEnabled");

                LinkedList<Hashtable<String,Object>> storages = null;
                if (isVB(desktopProvider)) {
                    storages = proxyFactory.getVBDesktopProvider().getStorages(id, attrs);
                 } else { 
                    storages = proxyFactory.getHVDesktopProvider().getStorages(id, attrs);
                 } 
                 table.addColumn(mMsgs.get("table_host_header"), 16, true);
                 table.addColumn(mMsgs.get("table_status_header"), 14, false);
                 table.addColumn(mMsgs.get("table_enabled_header"), 9, false);
                 table.addColumn(mMsgs.get("table_zfspool_header"), 14, false);
                 table.addColumn(mMsgs.get("table_capacity_header"), 10, false);
                 table.addColumn(mMsgs.get("table_usage_header"), 10, false);
                 table.addColumn(mMsgs.get("table_desktops_header"), 10, false);
            
                 for (Hashtable<String,Object> storage: storages) {
                     String hostOrDns = (String)storage.get("ipOrDnsName");
                     boolean enabled = ((Boolean)storage.get("StorageEnabled")).booleanValue();
                 
                     String pool = "";
                     Long cap = new Long(0);
                     Long used = new Long(0);
                     Long desktops = new Long(0);
                     Boolean unreachable = (Boolean)storage.get("StorageUnresponsive");
                     // Unreachable storages show an empty pool name and zero sizes.
                     // StorageUnresponsive must be present, since it is unboxed. In this branch
                     // the usage column holds used bytes rather than a percentage.
                     if (!unreachable) {
                         pool = (String)storage.get("zfsPoolName");
                         cap = (Long)storage.get("storageSize");
                         used = cap - (Long)storage.get("storageAvailable");
                         desktops = (Long)storage.get("volumeCount");
                     }
                 
                     table.addRow(
                         new String [] {hostOrDns, 
                                        mMsgs.get(unreachable?"unresponsive_label":"ok_label"),
                                        mMsgs.get(enabled?"enabled_label":"disabled_label"), 
                                        pool,
                    Utilities.getHumanReadableSizeFromBytes(cap),
                    Utilities.getHumanReadableSizeFromBytes(used),
                    desktops.toString()
                 });
            }
        } 

        // Flushing results
        output.write((parseableOption())?
                    new ParseableOutputFormatter(table).getOutput():
                    new ReadableOutputFormatter(table).getOutput());
        } catch (ServiceException e) {
            writeMsg(error, mMsgs.get("provider_readdata_error"));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            status = 1;
        }

        return status;
    }

    /**
     * Looks up one storage by host and pool, ignoring case, and starts a "SUSPEND" migration job
     * for it with the current time, then prints the job id. An unknown storage gives status 2.
     */
    public int doSuspendStorage(InputStream input, Writer output, 
                                Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {

        int status = 0;

        try {
            String name = (String)getOperand().getValues().get(0);
            Hashtable desktopProvider = getDesktopProvider(name, proxyFactory);

            if (desktopProvider == null) {
                writeMsg(error, mMsgs.get("provider_not_found", name));
                return 2;
            }

            MultiHostDesktopProviderBaseMBean mbean = null;

            if (isVB(desktopProvider)) {
                mbean = proxyFactory.getVBDesktopProvider();
            } else if (isHV(desktopProvider)) {
                mbean = proxyFactory.getHVDesktopProvider();
            } else {
                writeMsg(error, mMsgs.get("provider_hv_vb_only"));
                return 2;
            }

            String id = (String)desktopProvider.get("id");
            String hostOrDns = (String)getOption(HOST_OPT).getValues().get(0);
            String pool = (String)getOption(ZFSPOOL_OPT).getValues().get(0);

            // Searching the storage
            LinkedList<Hashtable<String,Object>> storages = 
                mbean.getStorages(id, new LinkedList<String>());

            String storageId = "";

            for (Hashtable<String,Object> storage: storages) {
                String h = (String)storage.get("ipOrDnsName");
                String p = (String)storage.get("zfsPoolName");

                if (hostOrDns.equalsIgnoreCase(h) && pool.equalsIgnoreCase(p)) {
                    storageId = (String)storage.get("id");
                    break;
                }
            }

            if (storageId.length() == 0) {
                writeMsg(error, mMsgs.get("provider_storage_pool_not_found", hostOrDns, pool));
                return 2;
            }

            // Migrating volumes and suspending storage
            String job = mbean.migrateStorage(id, storageId, "SUSPEND", new Date().getTime());
            writeMsg(output, mMsgs.get("action_job_withid", job));
        } catch (ServiceException e) {
            writeMsg(error, mMsgs.get("provider_suspendstorage_error"));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            status = 1;
        }

        return status;
    }

    /**
     * Turns a storage on or off depending on the command name: a name containing "enable" sets
     * "StorageEnabled" true, and any other name sets it false. Nothing is printed on success.
     */
    public int doSwitchStorage(InputStream input, Writer output, 
                               Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {

        int status = 0;

        try {
            String name = (String)getOperand().getValues().get(0);
            Hashtable desktopProvider = getDesktopProvider(name, proxyFactory);

            if (desktopProvider == null) {
                writeMsg(error, mMsgs.get("provider_not_found", name));
                return 2;
            }

            MultiHostDesktopProviderBaseMBean mbean = null;

            if (isVB(desktopProvider)) {
                mbean = proxyFactory.getVBDesktopProvider();
            } else if (isHV(desktopProvider)) {
                mbean = proxyFactory.getHVDesktopProvider();
            } else {
                writeMsg(error, mMsgs.get("provider_hv_vb_only"));
                return 2;
            }

            String id = (String)desktopProvider.get("id");
            String hostOrDns = (String)getOption(HOST_OPT).getValues().get(0);
            String pool = (String)getOption(ZFSPOOL_OPT).getValues().get(0);

            // Searching the storage
            LinkedList<Hashtable<String,Object>> storages = 
                mbean.getStorages(id, new LinkedList<String>());

            String storageId = "";
         
            for (Hashtable<String,Object> storage: storages) {
                String h = (String)storage.get("ipOrDnsName");
                String p = (String)storage.get("zfsPoolName");

                if (hostOrDns.equalsIgnoreCase(h) && pool.equalsIgnoreCase(p)) {
                    storageId = (String)storage.get("id");
                    break;
                }
            }

            if (storageId.length() == 0) {
                writeMsg(error, mMsgs.get("provider_storage_pool_not_found", hostOrDns, pool));
                return 2;
            }

            // Enabled or disabled depending on the command name
            Hashtable<String,Object> props = new Hashtable<String,Object>();
            // Example: a name containing "enable" gives true. "disable" does not contain "enable",
            // so it gives false.
            props.put("StorageEnabled", 
                getCommandName().contains("enable"));
            mbean.setStorageInfo(storageId, props);
        } catch (ServiceException e) {
            writeMsg(error, mMsgs.get("provider_suspendstorage_error"));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            status = 1;
        }
        return status;
    }

    /**
     * Prints selected properties of one storage of an HV or VB provider. The storage is found by
     * matching the storage option against "ipOrDnsName" ignoring case; when one host has several
     * pools, the first listed wins. The port line is the SSH port, and the certificate property
     * prints the live SSH certificate.
     */
    public int doStorageGetProps(InputStream input, Writer output, 
                                 Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {
    
        int returnStatus = 0;
        String provider = "";
        String host = "";

        try {
            // Is it a desktop provider?
            provider = (String)getOperand().getValues().get(0);
            Hashtable desktopProvider = getDesktopProvider(provider, proxyFactory);

            if (desktopProvider == null) {
                writeMsg(error, mMsgs.get("provider_not_found", provider));
                return 2;
            }  

            if (isHV(desktopProvider) == false && isVB(desktopProvider) == false) {
                writeMsg(error, mMsgs.get("provider_generic_not_applicable"));
                return 2;
            }

            String id = (String)desktopProvider.get("id");

            // Common properties
            LinkedList<String> fields = new LinkedList<String>();
            fields.add("id");
            fields.add("ipOrDnsName");
            fields.add("sshPort");
            fields.add("userName");
            fields.add("zfsPoolName");
            
            LinkedList<Hashtable<String, Object>> hosts = null;
            MultiHostDesktopProviderBaseMBean mp = null;   

            if (isVB(desktopProvider)) {
                 mp = proxyFactory.getVBDesktopProvider();
            } else {
                 mp = proxyFactory.getHVDesktopProvider();
            }
            hosts = mp.getStorages(id, fields);
            
            host = (String)getOption(STORAGE_OPT).getValues().get(0);
            Hashtable<String, Object> theHost = null;
            for (Hashtable<String, Object> h:hosts) {
                 if (host.equalsIgnoreCase((String)h.get("ipOrDnsName"))) {
                     theHost = h;
                     break;
                 }
            }

            if (theHost == null) {
                writeMsg(error, mMsgs.get("provider_storage_not_found", host));
                return 1;
            }

            // Adding elements to the common properties
            OutputPropList props = new OutputPropList();
            Option opt = getOption("p");

            if (opt.getProperty(PORT_PROP).getValues() != null) {
                props.addProperty(mMsgs.get("port_label"), Integer.toString(((Integer)theHost.get("sshPort")).intValue()));
            }

            if (opt.getProperty(USERNAME_PROP).getValues() != null) {
                props.addProperty(mMsgs.get("username_label"), (String)theHost.get("userName"));
            }
            
            // The literal "zfspool" is the same text as ZFSPOOL_PROP.
            if (opt.getProperty("zfspool").getValues() != null) {
                props.addProperty(mMsgs.get("zfspool_label"), (String)theHost.get("zfsPoolName"));
            }
            
            output.write(new ReadableOutputFormatter(props).getOutput());

             if (opt.getProperty(CERTIFICATE_PROP).getValues() != null) {
                 output.write(NEW_LINE);
                 int sshPort = ((Integer)theHost.get("sshPort")).intValue();
                 SshCertificate cert = mp.getSshCertificate(host, sshPort);
                 showSshCertificate(output, cert);
             }
        } catch (com.sun.vda.service.api.ServiceException e) {
            writeMsg(error, mMsgs.get("provider_readdata_error"));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            returnStatus = 1;
        }
        return returnStatus;
    }

    /**
     * Updates the credentials and pool of one storage. Each credential part falls back to its
     * stored value when not given, so setStorageInfo always receives a full set: SSH port, user
     * name, password and a freshly fetched SSH certificate. changedCredentials records whether
     * anything connection-related was given, and only then is the certificate shown.
     */
    public int doStorageSetProps(InputStream input, Writer output, 
                                 Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {
                                     
        int returnStatus = 0;
        String provider = "";
        String host = "";

        try {
            // Is it a desktop provider?
            provider = (String)getOperand().getValues().get(0);
            Hashtable desktopProvider = getDesktopProvider(provider, proxyFactory);

            if (desktopProvider == null) {
                writeMsg(error, mMsgs.get("provider_not_found", provider));
                return 2;
            }  

            if (isHV(desktopProvider) == false && isVB(desktopProvider) == false) {
                writeMsg(error, mMsgs.get("provider_generic_not_applicable"));
                return 2;
            }

            String id = (String)desktopProvider.get("id");
            LinkedList<Hashtable<String, Object>> hosts = null;

            // Common properties
            LinkedList<String> fields = new LinkedList<String>();
            fields.add("id");
            fields.add("ipOrDnsName");
            fields.add("sshPort");
            fields.add("userName");
            // The stored password is requested so it can be reused when no new one is given.
            fields.add("password");
            fields.add("zfsPoolName");

            MultiHostDesktopProviderBaseMBean mp = null;
            if (isVB(desktopProvider)) {
                 mp = proxyFactory.getVBDesktopProvider();
            } else {
                 mp = proxyFactory.getHVDesktopProvider();
            } 
            hosts = mp.getStorages(id, fields);

            host = (String)getOption(STORAGE_OPT).getValues().get(0);
            Hashtable<String, Object> theHost = null;
            for (Hashtable<String, Object> h:hosts) {
                 if (host.equalsIgnoreCase((String)h.get("ipOrDnsName"))) {
                     theHost = h;
                     break;
                 }
            }

            if (theHost == null) {
                writeMsg(error, mMsgs.get("provider_storage_not_found", host));
                return 1;
            }

            Option opt = getOption("p");
            
            boolean changedCredentials = false;
            String username = null; String pwd = null;
            int sshPort = 0;

            // SSH port
            if (opt.getProperty(PORT_PROP).getValues() != null) {
                 sshPort = (Integer)opt.getProperty(PORT_PROP).getValues().get(0);
                 changedCredentials = true;
            } else {
                 sshPort = ((Integer)theHost.get("sshPort")).intValue();
            }
            
            // username
            if (opt.getProperty(USERNAME_PROP).getValues() != null) {
                 username = (String)opt.getProperty(USERNAME_PROP).getValues().get(0);
                 changedCredentials = true;
            } else {
                 username = (String)theHost.get("userName");
            }
            
            // password
            if (opt.getProperty(PASSWORD_PROMPT_PROP).getValues() != null && opt.getProperty(PASSWORD_PROP).getValues() != null) {
                writeMsg(error, mMsgs.get("provider_setdata_password_error", 
                                                    PASSWORD_PROP, PASSWORD_PROMPT_PROP));
                return 2;
            }
            
            // A given password and the prompt are mutually exclusive, checked above, so at most
            // one of these two blocks sets pwd.
            if (opt.getProperty(PASSWORD_PROP).getValues() != null) {
                 pwd = (String)opt.getProperty(PASSWORD_PROP).getValues().get(0);
            }
            
            // CTRL-D is like getFromInput passing null
            if (opt.getProperty(PASSWORD_PROMPT_PROP).getValues() != null) {
                 pwd = getFromInput(input, output, mMsgs.get("enter_password", host));
            }

            // A given or entered password counts as a credential change; otherwise the stored
            // password is used.
            if (pwd != null) {
                changedCredentials = true;
            } else {
                pwd = (String)theHost.get("password");
            }

            // Certificate
            if (opt.getProperty(CERTIFICATE_PROP).getValues() != null) {
                Object sslCertOption = opt.getProperty(CERTIFICATE_PROP).getValues().get(0);
                if ("update".equals(sslCertOption)) {
                    changedCredentials = true;
                }
            }

            // The certificate is fetched on every run, even when nothing changed, at the port
            // chosen above.
            SshCertificate cert = mp.getSshCertificate(host, sshPort);
            Credentials creds = new Credentials(username, pwd);
            creds.setSSHCertificate(cert);
            creds.setSSHPort(sshPort);

            // Storage pool
            String zfspool = null;
            // A new pool name must appear in the pool list read from the host with the new
            // credentials, matched exactly through contains; otherwise the status is 2 and nothing
            // is changed.
            if (opt.getProperty(ZFSPOOL_PROP).getValues() != null) {
                zfspool = (String)opt.getProperty(ZFSPOOL_PROP).getValues().get(0);
                LinkedList<String> pools = mp.getZfsPools(host, creds);
                if (pools.contains(zfspool) == false) {
                    writeMsg(error, mMsgs.get("provider_storage_zfspool_not_found", zfspool, host));
                    return 2;
                }
            } else {
                zfspool = (String)theHost.get("zfsPoolName");
            }

            String storageId = (String)theHost.get("id");
            if (changedCredentials) {
                 // Credentials changed, showing the certificate
                 showSshCertificate(output, cert);
                 output.write(NEW_LINE);
            }

            mp.setStorageInfo(storageId, host, creds, zfspool);
            writeMsg(error, mMsgs.get("provider_storage_setdata_success"));        
        } catch (ServiceException e) {
            writeMsg(error, mMsgs.get("provider_storage_setdata_error"));
            writeEndOfLine(error);
            writeMsg( error, e.getMessage());
            returnStatus = 1;
        }
        return returnStatus;
    }

    /**
     * Updates a VC provider. Each given property goes into props under the service's key ("name",
     * "ipOrDns", "port", "userName", "password", "description"), and setInfo applies them in one
     * call. A new host, or certificate=update, fetches the SSL certificate from the host and port
     * that will be in effect, falling back to stored values for whichever was not given.
     */
    public int doSetVCProps(InputStream input, Writer output, 
                            Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {

        int status = 0;

        try {
            // Is it a desktop provider?
            String name = (String)getOperand().getValues().get(0);
            Hashtable desktopProvider = getDesktopProvider(name, proxyFactory);

            if (desktopProvider == null) {
                writeMsg(error, mMsgs.get("provider_not_found", name));
                return 2;
            }

            if (!isVC(desktopProvider)) {
                writeMsg(error, mMsgs.get("provider_vc_only"));
                return 2;
            }
            
            Option opt = getOption("p");
            Hashtable<String, Object> props = new Hashtable<String, Object>();

            boolean changedCertificate = false;

            String id = (String)desktopProvider.get("id");
            // The current settings supply the host named in the password prompt and the fallbacks
            // for fetching the certificate.
            Hashtable<String, Object> currentProps = 
                proxyFactory.getVCDesktopProvider().getInfo(id);

            // New name?
            if (opt.getProperty(NAME_PROP).getValues() != null) {
                props.put("name", 
                          (String)opt.getProperty(NAME_PROP).getValues().get(0));
            }

            // New host or port?
            String hostOrDns = null;
            // Zero means no port was given, which later selects the stored port.
            int port = 0;
            if (opt.getProperty(HOST_PROP).getValues() != null) {
                hostOrDns = 
                    (String)opt.getProperty(HOST_PROP).getValues().get(0);
                props.put("ipOrDns", hostOrDns);
                changedCertificate = true;
            }

            if (opt.getProperty(PORT_PROP).getValues() != null) {
                port = 
                (Integer)opt.getProperty(PORT_PROP).getValues().get(0);
                props.put("port", port);
            }

            // New username/password
            if (opt.getProperty(USERNAME_PROP).getValues() != null) {
                props.put("userName", 
                          opt.getProperty(USERNAME_PROP).getValues().get(0));
            }

            if (opt.getProperty(PASSWORD_PROMPT_PROP).getValues() != null && opt.getProperty(PASSWORD_PROP).getValues() != null) {
                writeMsg(error, mMsgs.get("provider_setdata_password_error", 
                                                    PASSWORD_PROP, PASSWORD_PROMPT_PROP));
                return 2;
            }

            if (opt.getProperty(PASSWORD_PROP).getValues() != null) {
                props.put("password", 
                     opt.getProperty(PASSWORD_PROP).getValues().get(0));
            }

            if (opt.getProperty(PASSWORD_PROMPT_PROP).getValues() != null) {
                // The prompt names the new host if one was given, otherwise the stored one.
                if (hostOrDns == null) {
                    hostOrDns = 
                      (String)currentProps.get("ipOrDns");
                }
                props.put("password",
                    getFromInput(input, output, mMsgs.get("enter_password", hostOrDns)));
            }

            if (opt.getProperty(COMMENT_PROP).getValues() != null) {
                props.put("description", 
                          opt.getProperty(COMMENT_PROP).getValues().get(0));
            }
            
            // New certificate?
            if (opt.getProperty(CERTIFICATE_PROP).getValues() != null) {
                String sslCertOption = 
                    (String)opt.getProperty(CERTIFICATE_PROP).getValues().get(0);
                if (sslCertOption.equals("update")) {
                    changedCertificate = true;
                }
            }

            if (changedCertificate) {
                // Host or dns name changed?
                hostOrDns = (hostOrDns == null)? 
                    (String)currentProps.get("ipOrDns"): 
                    hostOrDns;
                // Example: the host changes and no port is given. The certificate is then fetched
                // from the new host at the stored port.
                port = (port == 0)? (Integer)currentProps.get("port"):
                                    port;
                 
                // Getting and showing new certificate
                X509Certificate cert = 
                proxyFactory.getVCDesktopProvider().getSslCertificate(hostOrDns, port);
                props.put("certificate", cert);
                showCertificate(output, cert);
            }
             
            // Setting new properties
            proxyFactory.getVCDesktopProvider().setInfo(id, props);
             
            // Last success message
            writeMsg(error, mMsgs.get("provider_setdata_success"));
        } catch (ServiceException e) {
            writeMsg(error, mMsgs.get("provider_setdata_error"));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            status = 1;
        } 

        return status;
    }

    /**
     * Prints selected VC settings from getInfo. The comment comes from the provider listing's
     * "description". The certificate is fetched live from the stored host and port and printed
     * after the list.
     */
    public int doGetVCProps(InputStream input, Writer output, 
                            Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {

        int status = 0;

        try {
            // Is it a desktop provider?
            String name = (String)getOperand().getValues().get(0);
            Hashtable desktopProvider = getDesktopProvider(name, proxyFactory);

            if (desktopProvider == null) {
                writeMsg(error, mMsgs.get("provider_not_found", name));
                return 2;
            }

            if (!isVC(desktopProvider)) {
                writeMsg(error, mMsgs.get("provider_vc_only"));
                return 2;
            }
            
            String id = (String)desktopProvider.get("id");
            OutputPropList props = new OutputPropList();
            Option opt = getOption("p");
            Hashtable<String, Object> info = proxyFactory.getVCDesktopProvider().getInfo(id);

            // Printing...
            if (opt.getProperty(HOST_PROP).getValues() != null) { 
                props.addProperty(
                    mMsgs.get("host_label_small"), (String)info.get("ipOrDns"));
            }
            
            if (opt.getProperty(PORT_PROP).getValues() != null) {
                props.addProperty(
                    mMsgs.get("port_label"), Integer.toString(((Integer)info.get("port")).intValue()));
            }

            if (opt.getProperty(USERNAME_PROP).getValues() != null) {
                props.addProperty(
                    mMsgs.get("username_label"), (String)info.get("userName"));
            }

            if (opt.getProperty(COMMENT_PROP).getValues() != null) {
                props.addProperty(
                    mMsgs.get("comments_label_small"), (String)desktopProvider.get("description"));
            }
 
            output.write(new ReadableOutputFormatter(props).getOutput());

            if (opt.getProperty(CERTIFICATE_PROP).getValues() != null) {
                String h = (String)info.get("ipOrDns");
                Integer p = (Integer)info.get("port");
                X509Certificate cert = 
                    proxyFactory.getVCDesktopProvider().getSslCertificate(h, p);
                showCertificate(output, cert);
            }
        
        } catch (ServiceException e) {
            writeMsg(error, mMsgs.get("provider_readdata_error"));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            status = 1;
        } 

        return status;
    }
    
    
    /**
     * Delegates to doSetProps with the VB MBean and type string. The same pattern holds for the HV
     * and TS variants below. The type string must equal the provider's "type" entry.
     */
    public int doSetVBProps(InputStream input, Writer output, 
                            Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {
        return doSetProps(proxyFactory.getVBDesktopProvider(), 
                          input, output, error, proxyFactory, 
                          "VBDesktopProvider");
    }

    public int doSetHVProps(InputStream input, Writer output, 
                            Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {
        return doSetProps(proxyFactory.getHVDesktopProvider(), 
                          input, output, error, proxyFactory,
                          "HVDesktopProvider");
    }

    public int doSetTSProps(InputStream input, Writer output, 
                            Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {
        return doSetProps(proxyFactory.getTSDesktopProvider(), 
                          input, output, error, proxyFactory,
                          "TSDesktopProvider");
    }    
    
    /**
     * Sets the name and description of an HV, VB or TS provider through setInfo on the given
     * MBean, after checking that the named provider has exactly the expected type. The status is 2
     * when the provider is not found or has another type.
     */
    public int doSetProps(MultiHostDesktopProviderBaseMBean mp, InputStream input, 
                          Writer output, Writer error, MBeanProxyFactory proxyFactory, String type)
        throws Exception {

        int status = 0;
        try {
            // Is it a desktop provider?
            String name = (String)getOperand().getValues().get(0);
            Hashtable desktopProvider = getDesktopProvider(name, proxyFactory);

            if (desktopProvider == null) {
                writeMsg(error, mMsgs.get("provider_not_found", name));
                return 2;
            }
            
            if (!type.equals(desktopProvider.get("type"))) {
                writeMsg(error, mMsgs.get("provider_generic_not_applicable"));
                return 2;
            }
            
            Option opt = getOption("p");
            Hashtable<String, Object> props = new Hashtable<String, Object>();

            if (opt.getProperty(NAME_PROP).getValues() != null) {
                props.put("name", 
                          (String)opt.getProperty(NAME_PROP).getValues().get(0));
            }

            if (opt.getProperty(COMMENT_PROP).getValues() != null) {
                props.put("description", 
                          opt.getProperty(COMMENT_PROP).getValues().get(0));
            }
            // When neither name nor comment is given, an empty table is still sent.
            mp.setInfo((String)desktopProvider.get("id"), props);

            // Last success message
            writeMsg(output, mMsgs.get("provider_setdata_success"));
        } catch (ServiceException e) {
            writeMsg(error, mMsgs.get("provider_setdata_error"));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            status = 1;
        } 

        return status;
    }

    /**
     * Each get variant passes its type string to doGetProps, which refuses providers of any other
     * type.
     */
    public int doGetVBProps(InputStream input, Writer output, 
                          Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {
        return doGetProps(input, output, error, proxyFactory, "VBDesktopProvider");
    }

    public int doGetTSProps(InputStream input, Writer output, 
                            Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {
        return doGetProps(input, output, error, proxyFactory, "TSDesktopProvider");            
    }

    public int doGetHVProps(InputStream input, Writer output, 
                          Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {
        return doGetProps(input, output, error, proxyFactory, "HVDesktopProvider");
    }

    /**
     * Only the comment property is supported here. When it is not requested, an empty property
     * list is written.
     */
    public int doGetProps(InputStream input, Writer output, 
                          Writer error, MBeanProxyFactory proxyFactory, String type)
        throws Exception {

        int status = 0;
        try {
            // Is it a desktop provider?
            String name = (String)getOperand().getValues().get(0);
            Hashtable desktopProvider = getDesktopProvider(name, proxyFactory);

            if (desktopProvider == null) {
                writeMsg(error, mMsgs.get("provider_not_found", name));
                return 2;
            }
            
            if (!type.equals(desktopProvider.get("type"))) {
                writeMsg(error, mMsgs.get("provider_generic_not_applicable"));
                return 2;
            }

            OutputPropList props = new OutputPropList();
            if (getOption("p").getProperty(COMMENT_PROP).getValues() != null) {
                props.addProperty(
                   mMsgs.get("comments_label_small"),
                   (String)desktopProvider.get("description"));
            }
            output.write(new ReadableOutputFormatter(props).getOutput());
        } catch (ServiceException e) {
            writeMsg(error, mMsgs.get("provider_readdata_error"));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            status = 1;
        } 

        return status;
    }
    
    /**
     * Shows a summary of one provider as a property list. For VC: server, datacenters, pools, and
     * a storage block with count, capacity and a percentage. For VB and HV: pools, host totals and
     * storage through addMultiHostProviderProperties. For TS: the same without storage, plus
     * active and disconnected session counts. Every type ends with the comment from the info's
     * "description".
     */
    public int doShowProvider(InputStream input, Writer output, Writer error,
                              MBeanProxyFactory proxyFactory)
        throws Exception {

        int returnStatus = 0;

        try {
            // Is it a desktop provider?
            String name = (String)getOperand().getValues().get(0);
            Hashtable desktopProvider = getDesktopProvider(name, proxyFactory);

            if (desktopProvider == null) {
                writeMsg(error, mMsgs.get("provider_not_found", name));
                return 2;
            }
            
            String id = (String)desktopProvider.get("id");
            // Reading properties
            Hashtable<String, Object> info = new Hashtable<String, Object>();
            OutputPropList props = new OutputPropList();

            if (isVC(desktopProvider)) {
                info = proxyFactory.getVCDesktopProvider().getInfo(id);
                props.addProperty(mMsgs.get("table_server_header"), 
                                  (String)info.get("ipOrDns"));

                // Datacenters
                LinkedList<Hashtable<String,Object>> datacenters = 
                    proxyFactory.getVCDesktopProvider().getDatacenters(id);
                OutputTextList dcs = new OutputTextList();
                for (Hashtable<String,Object> dc: datacenters) {
                    dcs.addText((String)dc.get("name"));
                }
                props.addProperty(mMsgs.get("table_datacenters_header"), dcs);

                // Pools
                LinkedList<Hashtable<String,Object>> pools = 
                    proxyFactory.getVCDesktopProvider().getPools(id);
                // An empty pool list shows the placeholder instead of an empty text list.
                if (pools.isEmpty()) {
                    props.addProperty(mMsgs.get("table_pools_header"), EMPTY_VALUE);
                } else {
                    OutputTextList rps = new OutputTextList();
                    for (Hashtable<String,Object> pool: pools) {
                        rps.addText(pool.get("name").toString());
                    }
                    props.addProperty(mMsgs.get("table_pools_header"), rps);
                }

                OutputTable hosts = new OutputTable();
                hosts.addColumn(mMsgs.get("table_name_header"), 24, true);
                hosts.addColumn(mMsgs.get("table_cpu_used_header"), 15, false);
                hosts.addColumn(mMsgs.get("table_mem_used_header"), 15, false);

                LinkedList<Hashtable<String,Object>> computeResources = 
                    proxyFactory.getVCDesktopProvider().getComputeResources(id);
 
                for (Hashtable<String,Object> resource: computeResources) {
                    Long cpuUsage =  (Long)resource.get("runtime.cpu.overallUsage");
                    Integer cpuCapacity = (Integer)resource.get("summary.effectiveCpu");
                    Long memUsage = (Long)resource.get("runtime.memory.overallUsage");
                    Long memCapacity = (Long)resource.get("summary.effectiveMemory");

                    Long cpu = (cpuCapacity == 0 ? 0 : ((cpuUsage * 100)/cpuCapacity));
                    Long mem = (memCapacity == 0 ? 0 : ((memUsage * 100)/memCapacity));

                    hosts.addRow(new String[]{
                        (String)resource.get("name"),
                        cpu + "% (" + Utilities.getHumanReadableSizeFromMHz(cpuUsage) + ")",
                        mem + "% (" + Utilities.getHumanReadableSizeFromBytes(memUsage) + ")"
                    });
                }

                // Storages
                Long storageTot = new Long(0);
                Long storageUsed = new Long(0);
                
                Integer numStorages = new Integer(0);
                LinkedList<Hashtable<String,Object>> storagesInfo = 
                    proxyFactory.getVCDesktopProvider().getStoragesInfo(id);

                // Getting the values for display and calculating storage
                for (Hashtable<String,Object> storage: storagesInfo) {
                    // Every datastore is counted, and all of them add to both sums.
                    numStorages = Integer.valueOf(numStorages + 1);
                    storageTot = storageTot + (Long)storage.get("datastoreSize");
                    storageUsed = storageUsed + (Long)storage.get("datastoreFreeSpace");
                }

                Long available = storageTot - storageUsed;
                // Example: a total of 1000 with free-space entries summing to 400 gives 600 and 60
                // percent.
                Long usage = (storageTot == 0)? 0 :
                              (available * 100)/ storageTot;

                // Adding the result to the output
                OutputPropList storages = new OutputPropList();
                storages.addProperty(mMsgs.get("num_storages_label"), Integer.toString(numStorages));
                storages.addProperty(mMsgs.get("tot_capacity_label"), Utilities.getHumanReadableSizeFromBytes(storageTot));
                storages.addProperty(mMsgs.get("usage_label"), Long.toString(usage) + "%");
                props.addProperty(mMsgs.get("storage_label"), storages);
            } else if (isVB(desktopProvider)) {
                info = proxyFactory.getVBDesktopProvider().getInfo(id);
                addMultiHostProviderProperties(proxyFactory.getVBDesktopProvider(), 
                                                id, true, props);
            } else if (isHV(desktopProvider)) {
                info = proxyFactory.getHVDesktopProvider().getInfo(id);
                addMultiHostProviderProperties(proxyFactory.getHVDesktopProvider(), 
                                                id, true, props);
            } else if (isTS(desktopProvider)) {
                // Generic information
                info = proxyFactory.getTSDesktopProvider().getInfo(id);
                addMultiHostProviderProperties(proxyFactory.getTSDesktopProvider(), 
                                                id, false, props);

                // Sessions
                Hashtable<String, Object> sessionsInfo = 
                    proxyFactory.getTSDesktopProvider().getSessionsInfo(
                        "resourceTypeDesktopProvider", id);
                // Example: 20 sessions with 4 disconnected show 16 active and 4 disconnected.
                int numSessions = ((Integer)sessionsInfo.get(
                    "TSNumberOfSessions")).intValue();
                int numDiscSessions = ((Integer)sessionsInfo.get(
                    "TSNumberOfDisconnectedSessions")).intValue();
                
                // We display only the active server sessions
                int numActSessions = numSessions - numDiscSessions;

                props.addProperty(mMsgs.get("active_sessions_label"),
                    Integer.toString(numActSessions));
                props.addProperty(mMsgs.get("disconnected_sessions_label"),
                    Integer.toString(numDiscSessions));
            }

            // info is replaced by getInfo in each of the four branches. For any other type it
            // stays the empty table created above.
            props.addProperty(mMsgs.get("comments_label"),
                      (String)info.get("description"));

            // Flushing results
            output.write(new ReadableOutputFormatter(props).getOutput());
        } catch (com.sun.vda.service.api.ServiceException e) {
            writeMsg(error, mMsgs.get("provider_readdata_error"));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            returnStatus = 1;
        }

        return returnStatus;
    }


    /**
     * Adds pools, host totals and, when hasStorage is set, storage totals to props. Unresponsive
     * hosts are left out of the CPU and memory sums. Every storage is counted, but only responsive
     * ones add capacity. doShowProvider passes false for TS providers.
     */
    private void addMultiHostProviderProperties(MultiHostDesktopProviderBaseMBean mbean, 
                                                String providerId, 
                                                boolean hasStorage, OutputPropList props)
        throws com.sun.vda.service.api.ServiceException, IOException {

        // Physical hosts    
        // Reading and formatting data
        Long cpuUsed = new Long(0);
        Long cpuCapacity = new Long(0);
        Long memUsed = new Long(0);
        Long memCapacity = new Long(0);

        LinkedList<Hashtable<String,Object>> hosts = mbean.getHosts(providerId, 
                                                                    new LinkedList<String>());

        for (Hashtable<String,Object> host: hosts) {
             // HostUnresponsive must be present for every host, since it is unboxed directly.
             boolean unresponsive = 
                ((Boolean)host.get("HostUnresponsive")).booleanValue();
             if (!unresponsive) {
                 cpuUsed = cpuUsed + (Long)host.get("HostCpuUsage");
                 cpuCapacity = cpuCapacity + (Long)host.get("HostCpuTotal");
                 memUsed = memUsed + (Long)host.get("HostMemoryUsed");
                 memCapacity = memCapacity + (Long)host.get("HostMemoryTotal");
             }
        }
            
        // Example: 400 used of 1600 gives 25 percent. A zero capacity gives 0 instead of a
        // division by zero.
        Long cpu = cpuCapacity == 0 ?
            0 : ((cpuUsed * 100)/cpuCapacity);
        Long mem = memCapacity == 0 ?
            0 : ((memUsed * 100)/memCapacity);
            
        // Getting the pools
        LinkedList<Hashtable<String,Object>> pools = mbean.getPools(providerId);
        
        if (pools.isEmpty()) {
            props.addProperty(mMsgs.get("table_pools_header"), EMPTY_VALUE);
        } else {
            OutputTextList rps = new OutputTextList();
            for (Hashtable<String,Object> pool: pools) {
                rps.addText(pool.get("name").toString());
            }
            props.addProperty(mMsgs.get("table_pools_header"), rps);
        }
        
        // Adding physical hosts to the common properties
        OutputPropList hs = new OutputPropList();
        hs.addProperty(mMsgs.get("cpu_usage_label"), cpu + "%");
        hs.addProperty(mMsgs.get("tot_mem_label"), Utilities.getHumanReadableSizeFromBytes(memCapacity));
        hs.addProperty(mMsgs.get("mem_usage_label"), mem + "%");
        props.addProperty(mMsgs.get("table_hosts_header"), hs);

        if (hasStorage) {
            Long storageCapacity = new Long(0);
            Long storageAvailable = new Long(0);
            Long storageUsed = new Long(0);
        
            int numStorages = 0;
            LinkedList<Hashtable<String,Object>> storages = mbean.getStorages(providerId, new LinkedList<String>());
            for (Hashtable<String,Object> storage: storages) {
                // Example: three storages, one of them unresponsive, give a count of 3 with the
                // capacity of the other two.
                numStorages++;
                Boolean unresponsive = (Boolean)storage.get("StorageUnresponsive");
                if (!unresponsive.booleanValue()) {
                    storageCapacity += (Long)storage.get("storageSize");
                    storageAvailable += (Long)storage.get("storageAvailable");
                }
            }
        
            storageUsed = storageCapacity - storageAvailable;
            Long usage = (storageCapacity == 0) ?
                0 : ((storageUsed * 100)/storageCapacity);
            
            OutputPropList sto = new OutputPropList();
            sto.addProperty(mMsgs.get("num_storages_label"), Integer.toString(numStorages));
            sto.addProperty(mMsgs.get("tot_capacity_label"), Utilities.getHumanReadableSizeFromBytes(storageCapacity));
            sto.addProperty(mMsgs.get("usage_label"), usage + "%");
            props.addProperty(mMsgs.get("storage_label"), sto);
        }
    }

    /**
     * Deletes each provider named in the operands. VC, VB and HV providers that still have pools
     * are left in place and reported. TS providers are destroyed without that check. Unknown names
     * are reported as errors. The status is 2 when any name was not removed and 1 on a service
     * failure.
     */
    public int doDeleteProviders(InputStream input, Writer output, 
                                 Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {

        int returnStatus = 0;
        // The names not processed are worked out by removing the handled ones from this list
        // afterwards.
        List<String> pools = getOperand().getValues();
        ArrayList<String> removedPools = new ArrayList<String>();
        ArrayList<String> errorPools = new ArrayList<String>();
        
        try {
            Hashtable desktopProvider = null;

            for (String name: pools) {
                desktopProvider = getDesktopProvider(name, proxyFactory); 
                if (null != desktopProvider) {
                    String id = (String)desktopProvider.get("id");

                    if (isVC(desktopProvider)) {
                        // Deleting...
                        if (!proxyFactory.getVCDesktopProvider().getPools(id).isEmpty()) {
                            errorPools.add(name);
                        } else {
                            proxyFactory.getDesktopProviderMgr().destroyVCDesktopProvider(id);
                            removedPools.add(name);
                        }
                    } else if (isVB(desktopProvider)) {
                        if (!proxyFactory.getVBDesktopProvider().getPools(id).isEmpty()) {
                            errorPools.add(name);
                        } else {     
                            proxyFactory.getDesktopProviderMgr().destroyVBDesktopProvider(id);
                            removedPools.add(name);
                        }
                    } else if (isHV(desktopProvider)) {
                        if (!proxyFactory.getHVDesktopProvider().getPools(id).isEmpty()) {
                            errorPools.add(name);
                        } else {     
                            proxyFactory.getDesktopProviderMgr().destroyHVDesktopProvider(id);
                            removedPools.add(name);
                        }
                    } else if (isTS(desktopProvider)) {
                        // Deleting...
                        proxyFactory.getDesktopProviderMgr().destroyTSDesktopProvider(id);
                        removedPools.add(name);
                    }
                }
            }

            // Getting what we actually processed
            pools.removeAll(removedPools);
            // Example: operands [a, b, c] where a is removed, b has pools and c is unknown. pools
            // ends as [c], both error messages print, the status is 2, and success is reported for
            // [a].
            pools.removeAll(errorPools);

            if (pools.size() != 0) {
                writeMsg(error, mMsgs.get("provider_remove_error", pools.toString()));
                returnStatus = 2;
            }

            if (errorPools.size() != 0) {
                writeMsg(error, mMsgs.get("provider_remove_has_pools", errorPools.toString()));
                returnStatus = 2;
            }

            if (removedPools.size() != 0) {
                writeMsg(output, mMsgs.get("provider_remove_success", removedPools.toString()));
            }
        } catch (com.sun.vda.service.api.ServiceException e) {
            // On failure, names already removed are excluded, and the rest, including ones never
            // reached, are listed as failed.
            pools.removeAll(removedPools);
            writeMsg(error, mMsgs.get("provider_remove_error", pools.toString()));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            returnStatus = 1;
        }

        return returnStatus;
    }

    /**
     * Lists the templates of a provider. VC rows show name, external id and path. VB and HV rows
     * show name and id. TS providers are refused with status 2. The VC path column is added after
     * the first two, so it comes last in each row.
     */
    public int doListTemplates(InputStream input, Writer output, 
                               Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {
        
        int returnStatus = 0;

        try {
            // Is it a desktop provider?
            String name = (String)getOperand().getValues().get(0);
            Hashtable desktopProvider = getDesktopProvider(name, proxyFactory);  

            if (desktopProvider == null) {
                writeMsg(error, mMsgs.get("provider_not_found", name));
                return 2;
            }

            if (isTS(desktopProvider)) {
                writeMsg(error, mMsgs.get("provider_ts_not_applicable"));
                return 2;
            }
    
            String id = (String)desktopProvider.get("id");

            OutputTable table = new OutputTable();
            table.addColumn(mMsgs.get("table_name_header"), 20, true);
            table.addColumn(mMsgs.get("table_id_header"), 15, true);
 
            // Getting the list of templates
            LinkedList<String> props = new LinkedList<String>();
            props.add("name");

            if (isVC(desktopProvider)) {
                props.add("vmTemplatePath");
                props.add("externalId");
 
                LinkedList<Hashtable<String,Object>> templates = 
                    proxyFactory.getVCDesktopProvider().getTemplates(id, props);

                // Formatting the output, only for VC now
                table.addColumn(mMsgs.get("table_path_header"), 45, true);
                for (Hashtable<String,Object> template: templates) {
                    // vmTemplatePath holds path elements, which are joined below under a leading
                    // "/".
                    LinkedList<String> path = (LinkedList<String>)template.get(
                        "vmTemplatePath");
                    // Template's path must start with "/"
                    String fullPath = "/" + Utilities.join(path, "/");
                    table.addRow(new String[] {
                       (String)template.get("name"), 
                      
                       (String)template.get("externalId"),
                       fullPath});
                }
            } else {
                // For VB and HV the template id is requested as well. A provider of any other type
                // gets an empty table.
                props.add("id");

                LinkedList<Hashtable<String,Object>> templates = new LinkedList<Hashtable<String,Object>>();

                if (isVB(desktopProvider)) {
                    templates = proxyFactory.getVBDesktopProvider().getTemplates(id, props);
                } else if (isHV(desktopProvider)) {
                    templates = proxyFactory.getHVDesktopProvider().getTemplates(id, props);
                }

                for (Hashtable<String,Object> template: templates) {
                    table.addRow(new String[] {
                        (String)template.get("name"),
                        (String)template.get("id")});
                }
            }

            // Printing table
            output.write((parseableOption())?
                        new ParseableOutputFormatter(table).getOutput():
                        new ReadableOutputFormatter(table).getOutput());
        } catch (com.sun.vda.service.api.ServiceException e) {
            writeMsg(error, mMsgs.get("provider_list_templates_error"));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            returnStatus = 1;
        }

        return returnStatus;
    }
    
    /**
     * Lists unmanaged desktops of VC, HV or VB providers. VC rows show name, external id and path.
     * HV and VB rows show host, name and external id. Other types are refused with status 2.
     */
    public int doListUnmanaged(InputStream input, Writer output, 
                               Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {
        
        int returnStatus = 0;

        try {
            // Is it a desktop provider?
            String name = (String)getOperand().getValues().get(0);
            Hashtable desktopProvider = getDesktopProvider(name, proxyFactory);

            if (desktopProvider == null) {
                writeMsg(error, mMsgs.get("provider_not_found", name));
                return 2;
            }
    
            if (!isVC(desktopProvider) && !isHV(desktopProvider) && !isVB(desktopProvider)) {
                writeMsg(error, mMsgs.get("provider_vc_only"));
                return 2;
            }

            String id = (String)desktopProvider.get("id");

            OutputTable table = new OutputTable();

            // For HV and VB the host column is added first, so it leads each row.
            if (isHV(desktopProvider) || isVB(desktopProvider)) {
               table.addColumn(mMsgs.get("table_host_header"), 20, true);
            }

            table.addColumn(mMsgs.get("table_name_header"), 20, true);
            table.addColumn(mMsgs.get("table_id_header"), 15, true);

            // Getting the list of desktops plus formatting the output,
            if (isVC(desktopProvider)) {
                table.addColumn(mMsgs.get("table_path_header"), 45, true);
                LinkedList<Hashtable<String,Object>> errors = 
                    proxyFactory.getVCDesktopProvider().getUnmanagedDesktops(id);
                for (Hashtable<String,Object> template: errors) {
                    // Desktops without a path get an empty path column
                    LinkedList<String> path = 
                        (LinkedList<String>)template.get("vmTemplatePath");
                    String fullPath = (path == null) ? "" : "/" + Utilities.join(path, "/");
                    table.addRow(new String[] {
                        (String)template.get("name"),
                        (String)template.get("externalId"),
                        fullPath});
                }
            } else if (isHV(desktopProvider)) {
                LinkedList<Hashtable<String, Object>> errors = 
                    proxyFactory.getHVDesktopProvider().getUnmanagedDesktops(id);
                for (Hashtable<String, Object> host: errors) {
                    table.addRow(new String[] {
                        (String)host.get("ipOrDnsName"),
                        (String)host.get("name"),
                        (String)host.get("externalId")});
                }
            } else if (isVB(desktopProvider)) {
                LinkedList<Hashtable<String, Object>> errors = 
                    proxyFactory.getVBDesktopProvider().getUnmanagedDesktops(id);
                for (Hashtable<String, Object> host: errors) {
                    table.addRow(new String[] {
                        (String)host.get("ipOrDnsName"),
                        (String)host.get("name"),
                        (String)host.get("externalId")});
                }
            }

            // Printing
            output.write((parseableOption())?
                         new ParseableOutputFormatter(table).getOutput():
                         new ReadableOutputFormatter(table).getOutput());
        } catch (com.sun.vda.service.api.ServiceException e) {
            writeMsg(error, mMsgs.get("provider_list_unmanaged_error"));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            returnStatus = 1;
        }

        return returnStatus;
    }

    /**
     * Lists the networks of a VB or HV provider with name, subnet and an availability text built
     * from the hosts on which the network is unavailable.
     */
    public int doListNetworks(InputStream input, Writer output, 
                              Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {
        
        int returnStatus = 0;

        try {
            // Is it a desktop provider?
            String name = (String)getOperand().getValues().get(0);
            Hashtable desktopProvider = getDesktopProvider(name, proxyFactory);

            if (desktopProvider == null) {
                writeMsg(error, mMsgs.get("provider_not_found", name));
                return 2;
            }
    
            if (!isVB(desktopProvider) && !isHV(desktopProvider)) {
                writeMsg(error, mMsgs.get("provider_hv_vb_only"));
                return 2;
            }


            String id = (String)desktopProvider.get("id");

            // Formatting output
            OutputTable table = new OutputTable();
            table.addColumn(mMsgs.get("table_name_header"), 15, true);
            table.addColumn(mMsgs.get("table_subnet_header"), 15, false);
            table.addColumn(mMsgs.get("table_availability_header"), 40, false);

            LinkedList<Hashtable<String,Object>> networks = null;
            if (isVB(desktopProvider)) {
                networks = proxyFactory.getVBDesktopProvider().getNetworks(id, false);
            } else if (isHV(desktopProvider)) {
                networks =  proxyFactory.getHVDesktopProvider().getNetworks(id, false);
            }

            for (Hashtable<String,Object> network: networks) {
                String hostsStatus = null;
                // A null or empty list means the network is available everywhere. Otherwise the
                // names are joined with ", ": for example, [h1, h2] becomes "h1, h2". The first
                // next() cannot fail, since the list is known to be non-empty.
                LinkedList<String> hosts = (LinkedList<String>)network.get("unavailable");
                if (hosts == null || hosts.size() == 0) {
                    hostsStatus = mMsgs.get("provider_network_all_available");
                } else {
                    Iterator<String> hostsList = hosts.iterator();
                    StringBuilder hostsInline = new StringBuilder(hostsList.next());
                    while (hostsList.hasNext()) {
                        hostsInline.append(", ").append(hostsList.next());
                    }
                    hostsStatus = mMsgs.get("provider_network_some_unavailable",
                                            hostsInline.toString());
                }
                
                // Adding row to table
                table.addRow(new String [] 
                    {(String)network.get("name"),
                     (String)network.get("subnet"),
                     hostsStatus});
            }

             // Printing
            output.write((parseableOption())?
                         new ParseableOutputFormatter(table).getOutput():
                         new ReadableOutputFormatter(table).getOutput());
        } catch (com.sun.vda.service.api.ServiceException e) {
            writeMsg(error, mMsgs.get("provider_readdata_error"));
            writeEndOfLine(error);
            writeMsg( error, e.getMessage());
            returnStatus = 1;
        }
        
        return returnStatus;
    }
    
    /**
     * Renames the network whose subnet is given by the subnet option to the name given by the name
     * option, for VB or HV providers. The subnet must match one of the provider's networks
     * exactly. An unknown subnet throws ServiceException, which the catch below turns into the
     * usual error and status 1.
     */
    public int doRenameNetwork(InputStream input, Writer output, 
                               Writer error, MBeanProxyFactory proxyFactory)
        throws Exception {

        int returnStatus = 0;

        try {
            // Is it a desktop provider?
            String name = (String)getOperand().getValues().get(0);
            Hashtable desktopProvider = getDesktopProvider(name, proxyFactory);

            if (desktopProvider == null) {
                writeMsg(error, mMsgs.get("provider_not_found", name));
                return 2;
            }
    
            if (!isVB(desktopProvider) && !isHV(desktopProvider)) {
                writeMsg(error, mMsgs.get("provider_hv_vb_only"));
                return 2;
            }

            // Checking if subnet exists
            String subnet = (String)getOption(SUBNET_OPT).getValues().get(0);

            MultiHostDesktopProviderBaseMBean mp = 
                (isVB(desktopProvider)) ? proxyFactory.getVBDesktopProvider() :
                                          proxyFactory.getHVDesktopProvider();

            LinkedList<Hashtable<String,Object>> networks = 
                mp.getNetworks(
                    (String)desktopProvider.get("id"), false);

            boolean found = false;
            for (Hashtable<String,Object> network: networks) {
                 if (subnet.equals((String)network.get("subnet"))) {
                     found = true;
                     break;
                 }
            }
            
            if (!found) {
                throw 
                    new ServiceException(mMsgs.get("provider_rename_network_nosuchsubnet"));
            }
            
            // Renaming, then success
            mp.renameNetwork(subnet, 
                              (String)getOption(NAME_OPT).getValues().get(0));

            writeMsg(output, mMsgs.get("provider_rename_network_success")); 
        } catch (com.sun.vda.service.api.ServiceException e) {
            writeMsg(error, mMsgs.get("provider_rename_network_error"));
            writeEndOfLine(error);
            writeMsg(error, e.getMessage());
            returnStatus = 1;
        }

        return returnStatus;
    }
       
    /**
     * Prints out an SSL certificate
     */
    private void showCertificate(Writer output, X509Certificate cert) 
        throws Exception {

        OutputPropList props = new OutputPropList();
        OutputPropList subprops = new OutputPropList();

        // The digest is computed through CertImport with the "MD5" algorithm name.
        subprops.addProperty(mMsgs.get("md5_label"), CertImport.getDigest(cert, "MD5"));
        // The issuer name is taken in RFC 1779 string form, and the Utilities helpers read
        // company, city, state and country from it.
        String principals = cert.getIssuerX500Principal().getName("RFC1779");
        subprops.addProperty(mMsgs.get("company_label"), 
                             Utilities.getCompanyFromCertificate(principals)); 
        subprops.addProperty(mMsgs.get("city_label"),
                             Utilities.getCityFromCertificate(principals)); 
        subprops.addProperty(mMsgs.get("state_label"),
                             Utilities.getStateFromCertificate(principals)); 
                             subprops.addProperty(mMsgs.get("country_label"),
                             Utilities.getCountryFromCertificate(principals)); 
        props.addProperty(mMsgs.get("certificate_label"), subprops);
        output.write((new ReadableOutputFormatter(props)).getOutput());
    }
}
