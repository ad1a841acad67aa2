/*
 * Runs the vda-db-status command and turns its colon- and newline-separated standard output into
 * string tables. getConfigurationInfo runs the command with info and parsable options and reads
 * the first two fields. getStatus runs it again in parsable mode. It then calls
 * getConfigurationInfo, which runs the command a second time, to choose between one row per line
 * for a cluster or a single name and status pair. A command invocation failure is wrapped in a
 * ServiceException.
 */
package com.sun.vda.service.adapter;

import com.sun.cacao.invocation.InvocationException;
import com.sun.cacao.invocation.InvocationStatus;
import com.sun.cacao.invocation.InvokeCommand;
import com.sun.vda.service.api.DatabaseStatusMBean;
import com.sun.vda.service.api.ServiceException;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.StringTokenizer;

public class DatabaseStatusAdapter implements DatabaseStatusMBean {

    private static final String VDA_DB_STATUS_CMD = "/opt/SUNWvda/sbin/vda-db-status";
    private static final String OPTION_INFO = "-i";
    private static final String OPTION_PARSABLE = "-x";
    private static final String DELIMITER = ":";
    private static final String NEWLINE = "\n";
    private static final String DB_CONFIG_CLUSTER = "Cluster";


    /**
     * Strip the trailing newline characters from the string
     */
    String stripTrailingCRs(String in) {
        String out = in;
        while (out.endsWith(NEWLINE)) {
            out = out.substring(0, out.length()-1);
        }
        return out;
    }


    @Override
    public Hashtable<String, String> getConfigurationInfo() throws ServiceException {
        Hashtable<String, String> configHash = new Hashtable<String,String>();
        try {
            String[] command = {VDA_DB_STATUS_CMD, OPTION_INFO, OPTION_PARSABLE};
            InvocationStatus status = InvokeCommand.execute(command, null);
            // Stripping first keeps a trailing newline out of the last field, so output "A:B\n"
            // yields config type "A" and host type "B".
            String info = stripTrailingCRs(status.getStdout());

            StringTokenizer st = new StringTokenizer(info, DELIMITER);

            // StringTokenizer skips empty tokens, so empty output or output made only of colons
            // throws. A missing second field just leaves DatabaseHostType out of the table.
            if (st.hasMoreTokens()) {
                configHash.put("DatabaseConfigType", st.nextToken());
            } else {
                throw new ServiceException("error_servicestatus_getDatabaseConfigurationInfo");
            }
            if (st.hasMoreTokens()) {
                configHash.put("DatabaseHostType", st.nextToken());
            }

        } catch (InvocationException e) {
            throw new ServiceException("error_servicestatus_getDatabaseConfigurationInfo", e);
        }
        return configHash;
    }


    @Override
    public LinkedList<Hashtable<String, String>> getStatus() throws ServiceException {
        LinkedList<Hashtable<String, String>> statusList = new LinkedList<Hashtable<String, String>>();

        try {
            String[] command = {VDA_DB_STATUS_CMD, OPTION_PARSABLE};
            InvocationStatus status = InvokeCommand.execute(command, null);
            String info = status.getStdout();

            // Splitting on newlines skips blank lines; output with no non-blank line reaches the
            // error branch below.
            StringTokenizer st = new StringTokenizer(info, NEWLINE);

            if (st.hasMoreTokens()) {

                // This runs the command again, and the config type is compared with "Cluster"
                // ignoring case.
                String configType = getConfigurationInfo().get("DatabaseConfigType");
                if (configType.equalsIgnoreCase(DB_CONFIG_CLUSTER)) {

                    // Each line must have at least four colon-separated fields. Fewer makes
                    // nextToken throw NoSuchElementException, which is unchecked and is not
                    // wrapped. Extra fields are ignored.
                    while (st.hasMoreTokens()) {
                        String entry = st.nextToken();
                        StringTokenizer st2 = new StringTokenizer(entry, DELIMITER);
                        Hashtable<String, String> statusHash = new Hashtable<String,String>();
                        statusHash.put("NodeType", st2.nextToken());
                        statusHash.put("NodeIpOrName", st2.nextToken());
                        statusHash.put("NodeId", st2.nextToken());
                        statusHash.put("NodeStatus", stripTrailingCRs(st2.nextToken()));
                        statusList.add(statusHash);
                    }

                } else {

                    Hashtable<String, String> statusHash = new Hashtable<String,String>();
                    // nextToken(DELIMITER) switches this tokenizer to ':' alone, so the first
                    // field runs from the start of the output to the first colon. The second field
                    // runs to the next colon or the end. For "host:up\n" that gives "host", and
                    // "up" after stripping.
                    statusHash.put("NodeIpOrName", st.nextToken(DELIMITER));
                    statusHash.put("NodeStatus", stripTrailingCRs(st.nextToken(DELIMITER)));
                    statusList.add(statusHash);
                }

            } else {
                // Reached when the status output has no non-blank line.
                throw new ServiceException("error_servicestatus_getDatabaseStatus");
            }

        } catch (InvocationException e) {
            throw new ServiceException("error_servicestatus_getDatabaseStatus", e);
        }

        return statusList;
    }

}
