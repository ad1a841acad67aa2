/*
 * Implements the template subcommands of the vdaadm command line: showing and listing, reading and
 * writing properties, power actions, deletion, revert, export, ISO mounting and copying. Each
 * public do* method reads its operands and properties from the SubCommand base, calls a remote
 * service through one of the MBeanProxyFactory proxies, and writes localized text from the shared
 * mMsgs bundle to out or err. The shared return-code convention is 0 for success, 2 for an operand
 * that is malformed, not found or in the wrong state, and 1 for a ServiceException. Other
 * exceptions leave the method through its throws clause. Much of the property mapping and
 * formatting is handed to DesktopSubCommand, because templates use the desktop property
 * vocabulary.
 */
package com.sun.vda.cli.vdaadm;

import com.sun.vda.cli.framework.Option;
import com.sun.vda.cli.framework.SubCommand;
import com.sun.vda.cli.framework.output.Message;
import com.sun.vda.cli.framework.output.OutputPropList;
import com.sun.vda.cli.framework.output.OutputTable;
import com.sun.vda.cli.framework.output.ParseableOutputFormatter;
import com.sun.vda.cli.framework.output.ReadableOutputFormatter;
import com.sun.vda.service.api.MBeanProxyFactory;
import com.sun.vda.service.api.ServiceException;

import java.io.InputStream;
import java.io.Writer;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subcommand handling the template operations.
 */
public class TemplateSubCommand extends SubCommand {
    /**
     * Every message this class writes is looked up here by key, some with extra arguments such as
     * a template name, id list or job id.
     */
    private Message mMsgs = new Message("com.sun.vda.cli.CLIMessages");

    /* Local option name constants */
    private static final String POWEROFF_OPT = "p";

    /* other property names */
    private static final String HOST_PROP = "hostname";
    /**
     * Together with HOST_PROP above, these are keys passed to getProperty. Export and mount read
     * host and path, export and copy-from-revision read name, and only copy-from-revision reads
     * revision.
     */
    private static final String PATH_PROP = "path";
    private static final String NAME_PROP = "name";
    private static final String REVISION_PROP = "revision";

    /**
     * Templates are checked against the desktop property set, so get and set accept exactly the
     * names DesktopSubCommand allows for desktops.
     */
    private static Set<String> getValidTemplateProperties() {
        return DesktopSubCommand.getValidDesktopProperties();
    }

    /**
     * Makes two getInfo calls on the same template name: a small one to learn the provider type,
     * then a full one whose key list depends on that type. The sections are added to root in the
     * order general, guest OS, provider resources (VB only), virtual machine. Returns 0, or 1 on a
     * ServiceException.
     */
    public int doShowTemplate(InputStream in, Writer out,
            Writer err, MBeanProxyFactory factory) throws Exception {

        int ret = 0;
        try {
            // The single operand is the template name, which is passed to getInfo directly instead
            // of being resolved to an id first.
            String templateName = getOperandValue();

            // Determine if VB or HV by reading the prop desktopProviderType.
            LinkedList getProps = new LinkedList();
            getProps.add("desktopProviderType");
            // Only desktopProviderType is requested here, because the larger key list fetched
            // below has to be chosen from this answer.
            boolean isVB = Utilities.isVB(factory.getDesktop().getInfo(templateName, "template", getProps));

            // Construct OutputPropList.
            OutputPropList root = new OutputPropList();
            OutputPropList resProps = new OutputPropList();
            OutputPropList osProps = new OutputPropList();
            OutputPropList generalProps = new OutputPropList();
            OutputPropList machineProps = new OutputPropList();
            // The order of these addProperty calls is the order in which sections are added to
            // root; the resources section is skipped for non-VB templates.
            root.addProperty(mMsgs.get("general_info_label"), generalProps);
            root.addProperty(mMsgs.get("guest_os_label"), osProps);
            if (isVB) {
                root.addProperty(mMsgs.get("provider_resources_label"), resProps);
            }
            root.addProperty(mMsgs.get("vm_label"), machineProps);

            // Set properties to get.
            LinkedList propsToGet = isVB ? getVBTemplateProperties() : getHVTemplateProperties();

            // The VB key list is the 23 common keys plus 11 hardware keys, and the HV list is the
            // common keys alone. Either way the map holds templateRevisionMasterName and
            // cloningPools, which are read below.
            Map poolInfo = factory.getDesktop().getInfo(templateName, "template", propsToGet);
            DesktopSubCommand.setGeneralProperties(poolInfo, generalProps, false);
            DesktopSubCommand.setGuestOsProperties(poolInfo, osProps, true);
            DesktopSubCommand.setMachineConfigProperties(poolInfo, machineProps);
            if (isVB) {
                DesktopSubCommand.setVBResourceProperties(poolInfo, resProps, true);
            }
            // Set Master revision
            String masterRevisionName = (String)poolInfo.get("templateRevisionMasterName");
            // Get cloning pools as a single string.
            String cloningPoolsString = getCloningInPoolsString(poolInfo);
            // Add these to the general hardware property list
            generalProps.addProperty(mMsgs.get("master_revision"), masterRevisionName);
            // The master revision name and the comma-joined cloning pool names are appended after
            // the general properties filled in by DesktopSubCommand.
            generalProps.addProperty(mMsgs.get("cloning_in_pools"), cloningPoolsString);
            // Write output.
            ReadableOutputFormatter formatter = new ReadableOutputFormatter(root);
            // Show always uses the readable formatter; unlike listing revisions, it has no
            // parseable branch.
            out.write(formatter.getOutput());
        } catch (ServiceException e) {
            // Error reporting follows the pattern used throughout this class: a fixed message, an
            // end of line, then the service's own message, with return code 1.
            String msg = mMsgs.get("template_show_error");
            writeMsg(err, msg);
            writeEndOfLine(err);
            msg = e.getMessage();
            writeMsg(err, msg);
            ret = 1;
        }
        return ret;
    }

    /**
     * Get cloning pools as single string.
     */
    public static String getCloningInPoolsString(Map<String, Object> poolInfo) {
        // Each element of cloningPools is cast to a Hashtable and its poolName is collected. For
        // example, pools named A and B give the string "A, B".
        LinkedList cloningPools = (LinkedList)poolInfo.get("cloningPools");
        LinkedList cloningPoolNames = new LinkedList();
        Iterator i2 = cloningPools.iterator();
        while (i2.hasNext()) {
            Hashtable nextCloningPool = (Hashtable)i2.next();
            String name = (String)nextCloningPool.get("poolName");
            cloningPoolNames.add(name);
        }
        return Utilities.join(cloningPoolNames, ", ");
    }

    /**
     * Builds a five-column table with one row per revision of the named template, and prints it in
     * parseable or readable form depending on the parseable option.
     */
    public int doListRevisions(InputStream in, Writer out,
            Writer err, MBeanProxyFactory factory) throws Exception {

        int ret = 0;

        // Only the first operand value is used, as the template name.
        List operandValues = super.getOperand().getValues();
        String templateName = (String)operandValues.get(0);

        try {
            // Create table for output.
            OutputTable table = new OutputTable();
            // Add column headers to output table.
            table.addColumn(mMsgs.get("table_name_header"), 23, true);
            // Widths are 23, 6, 18, 7 and 26. Only the name column, added just above, passes true
            // as the third argument.
            table.addColumn(mMsgs.get("table_id_header"), 6, false);
            table.addColumn(mMsgs.get("table_creation_date_header"), 18, false);
            table.addColumn(mMsgs.get("table_master_revision_header"), 7, false);
            table.addColumn(mMsgs.get("table_cloned_desktops_header"), 26, false);

            // Get properties.
            LinkedList propsToGet = new LinkedList();
            propsToGet.add("id");
            propsToGet.add("name");
            propsToGet.add("revisionCreationTimestamp");
            propsToGet.add("revisionIsMaster");
            propsToGet.add("clonedDesktops");

            // Each element of the returned collection is handled as a Hashtable keyed by the names
            // requested just above.
            Collection revisions = factory.getTemplateMBean().getTemplateRevisions(templateName, propsToGet);
            Iterator i = revisions.iterator();
            while (i.hasNext()) {
                Hashtable nextRevision = (Hashtable)i.next();
                String id = (String)nextRevision.get("id");
                String name = (String)nextRevision.get("name");
                // The helpers turn raw values into display text: a null timestamp becomes "-", a
                // null or false master flag becomes the "no" label, and a null or empty cloned
                // list becomes "-".
                String creationDate = getCreationDate((Long)nextRevision.get("revisionCreationTimestamp"));
                String isMaster = getIsMaster((Boolean)nextRevision.get("revisionIsMaster"));
                String cloned = getClonedDesktops((Collection)nextRevision.get("clonedDesktops"));
                // Values must be in the same order as the columns added above: name first, then
                // id, date, master flag and cloned desktops.
                table.addRow(new String[] {name, id, creationDate, isMaster, cloned});
            }
            // Get which format to use (parseable or readable)
            out.write((parseableOption() ? new ParseableOutputFormatter(table)
                    : new ReadableOutputFormatter(table)).getOutput());
        } catch (ServiceException e) {
            String msg = mMsgs.get("pool_readdata_error");
            writeMsg(err, msg);
            writeEndOfLine(err);
            msg = e.getMessage();
            writeMsg(err, msg);
            ret = 1;
        }
        return ret;
    }

    /**
     * Returns creation date as a string.
     */
    public String getCreationDate(Long date) {
        // The timestamp is taken as milliseconds since the epoch and formatted with short date and
        // short time styles of the default locale and time zone. Null returns "-" early, without
        // formatting.
        String ret = "-";
        if (date == null) {
            return ret;
        } else {
            Date creationDate = new Date(date.longValue());
            ret = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT).format(creationDate);
        }
        return ret;
    }

    /**
     * Returns yes if true and no if false.
     */
    private String getIsMaster (Boolean master) {
        // Comparing against Boolean.TRUE makes null behave like false, so a missing flag prints
        // the "no" label.
        if (Boolean.TRUE.equals(master)) {
            return mMsgs.get("yes_label");
        } else {
            return mMsgs.get("no_label");
        }
    }

    /**
     * Get cloned desktops as a single string.
     */
    private String getClonedDesktops (Collection<Hashtable<String, String>> clonedDesktops) {
        // Each entry contributes its poolName and numberOfDesktops as "name(count)". For example,
        // P1 with "3" and P2 with "5" give "P1(3), P2(5)". Null or empty input gives "-".
        if ((clonedDesktops != null) && (clonedDesktops.size() != 0)) {
            List desktopNames = new LinkedList();
            Iterator i = clonedDesktops.iterator();
            while (i.hasNext()) {
                Hashtable nextDesktop = (Hashtable)i.next();
                String name = (String)nextDesktop.get("poolName");
                String number = (String)nextDesktop.get("numberOfDesktops");
                desktopNames.add(name + "(" + number + ")");
            }
            return Utilities.join(desktopNames, ", ");
        } else {
            return "-";
        }
    }

    // Get selected properties of a Template
    public int doGetProps(InputStream in, Writer out,
            Writer err, MBeanProxyFactory factory) throws Exception {

        // Validates the requested names, resolves the template name to a pool id only to learn the
        // provider type, then asks getInfo by name for the mapped keys. Returns 2 without printing
        // anything on stdout if the name is unknown.
        int ret = 0;
        try {
            List operandValues = super.getOperand().getValues();
            String name = (String)operandValues.get(0);
            // Option "p" carries the list of property names to read; it is the same letter that
            // doStopTemplate reads as the power-off flag.
            Option getOption = getOption("p");
            List propertiesToGet = getOption.getProperties();

            // Validation runs before any service call, so names outside the desktop property set
            // are handled before the server is contacted.
            Validator.validateProps(
                    propertiesToGet, getValidTemplateProperties(),
                    "template_prop_invalid");
            String id = DesktopSubCommand.getPoolId(name, "template", factory);
            // pool id found?
            if (id == null) {
                String msg = mMsgs.get("template_not_found", name);
                writeMsg(err, msg);
                return 2;
            }

            Map poolInfo = DesktopSubCommand.getPool(id, factory);
            String desktopProviderType = (String)poolInfo.get("type");
            // The provider type string from getPool picks the extra read mappings: VB and HV each
            // add their own keys, while TS and any other type get only the common ones.
            boolean isVB = "VBDesktopProvider".equals(desktopProviderType);
            boolean isHV = "HVDesktopProvider".equals(desktopProviderType);
            boolean isTS = "TSDesktopProvider".equals(desktopProviderType);

            // Map common properties
            LinkedList readProps = new LinkedList();
            readProps.addAll(DesktopSubCommand.mapCommonReadProperties(getOption));
            if (isVB) {
                readProps.addAll(DesktopSubCommand.mapVBReadProperties(getOption));
            } else if (isHV) {
                readProps.addAll(DesktopSubCommand.mapHVReadProperties(getOption));
            } else if (isTS) {
            }

            // Get selected properties
            Hashtable<String, Object> selectedProps = factory.getDesktop().getInfo(name, "template", readProps);

            OutputPropList root = new OutputPropList();
            // mapReadValues pairs each requested key with its value from selectedProps; the
            // result, cast back to OutputPropList, replaces the empty root.
            root = (OutputPropList) DesktopSubCommand.mapReadValues(root, readProps, selectedProps);
            // Write output.
            ReadableOutputFormatter formatter = new ReadableOutputFormatter(root);
            out.write(formatter.getOutput());
        } catch (ServiceException e) {
            String msg = mMsgs.get("template_readdata_error");
            writeMsg(err, msg);
            writeEndOfLine(err);
            msg = e.getMessage();
            writeMsg(err, msg);
            ret = 1;
        }

        return ret;
    }

    // Set selected properties of a Template
    public int doSetProps(InputStream in, Writer out,
            Writer err, MBeanProxyFactory factory) throws Exception {

        // Validates the property names, checks that the template exists, then sends all mapped
        // values to the service in one setInfo call. Only VB templates add provider-specific write
        // mappings on top of the common ones.
        int ret = 0;
        try {
            List operandValues = super.getOperand().getValues();
            String name = (String)operandValues.get(0);
            Option setOption = getOption("p");
            List propertiesToSet = setOption.getProperties();

            Validator.validateProps(
                    propertiesToSet, getValidTemplateProperties(),
                    "template_prop_invalid");

            // Get pool id corresponding to name
            String id = DesktopSubCommand.getPoolId(name, "template", factory);
            // pool id found?
            if (id == null) {
                String msg = mMsgs.get("template_not_found", name);
                writeMsg(err, msg);
                // This return happens inside the try block but without a ServiceException, so the
                // caller gets 2 and nothing is written to out.
                return 2;
            }

            Map poolInfo = DesktopSubCommand.getPool(id, factory);
            String desktopProviderType = (String)poolInfo.get("type");

            boolean isVB = "VBDesktopProvider".equals(desktopProviderType);

            Hashtable templateProperties = new Hashtable();
            templateProperties.putAll(DesktopSubCommand.mapCommonWriteProperties(setOption));
            if (isVB) {
                templateProperties.putAll(DesktopSubCommand.mapVBWriteProperties(setOption));
            }

            // Make a single call to setInfo to set properties to save time.
            if (!templateProperties.isEmpty()) {
                factory.getDesktop().setInfo(name, "template", templateProperties);
                String msg = mMsgs.get("template_setdata_success");
                writeMsg(out, msg);
            }
        } catch (ServiceException e) {
            String msg = mMsgs.get("template_setdata_error");
            writeMsg(err, msg);
            writeEndOfLine(err);
            msg = e.getMessage();
            writeMsg(err, msg);
            ret = 1;
        }

        return ret;
    }

    /**
     * Works in two passes: first every operand is checked to be an integer id that getInfo finds,
     * then the survivors are deleted one by one, each as a separate job. Valid ids are still
     * deleted when other operands fail validation, leaving the code at 2. The validation calls sit
     * outside any try block, so a ServiceException there propagates to the caller.
     */
    public int doDeleteTemplate(InputStream in, Writer out,
            Writer err, MBeanProxyFactory factory) throws Exception {

        int ret = 0;
        List operandValues = super.getOperand().getValues();

        /* current template id */
        String desktopId = null;

        /* Properties for subsequent mbean operations */
        LinkedList idAndName = new LinkedList();
        idAndName.add("id");
        idAndName.add("name");

        /* template ids to be deleted */
        List desktopIds = new LinkedList();
        /* template ids which are not Integer */
        List invalidDesktopIds = new LinkedList();
        /* Retrieve and validate the template ids */
        Iterator i = operandValues.iterator();
        while (i.hasNext()) {
            desktopId = (String)i.next();
            // Non-numeric operands are set aside without a service call and are reported together
            // after the loop.
            if (Utilities.isInteger(desktopId)) {
                Map templateInfo = factory.getTemplateMBean().getInfo(desktopId, idAndName);
                // template found?
                if (templateInfo == null) {
                    String msg = mMsgs.get("template_not_found", desktopId);
                    writeMsg(err, msg);
                    ret = 2;
                    continue;
                } else {
                    desktopIds.add(desktopId);
                }
            } else {
                invalidDesktopIds.add(desktopId);
            }
        }

        if (!invalidDesktopIds.isEmpty()) {
            String msg;
            writeEndOfLine(err);
            // The list is printed with List.toString, so operands "abc" and "x1" appear as "[abc,
            // x1]".
            msg = mMsgs.get("template_invalid_id", invalidDesktopIds.toString());
            writeMsg(err,msg);
            ret = 2;
        }

        // Deletion starts only after all validation messages have been written.
        i = desktopIds.iterator();
        while (i.hasNext()) {
            desktopId = (String)i.next();
            try {
                String jobId = factory.getTemplateMBean().destroyTemplateOrRevision(desktopId);
                // The job id for each deleted template is written to err, not out.
                writeMsg(err, mMsgs.get("template_delete_job", desktopId, jobId));
            } catch (ServiceException e) {
                String msg;
                msg = mMsgs.get("template_delete_error", desktopId);
                writeMsg(err, msg);
                writeEndOfLine(err);
                msg = e.getMessage();
                writeMsg(err, msg);
                ret = 1;
                // Returning here means ids after the failing one are not attempted and the result
                // is 1, even if earlier deletions succeeded.
                return ret;
            }
        }

        return ret;
    }

    /**
     * Filters the operands into existing integer ids, reports unknown and non-numeric ones with
     * code 2, and still starts the valid ones in one batched call. A ServiceException during
     * either the checks or the start gives 1.
     */
    public int doStartTemplate(InputStream in, Writer out, Writer err,
        MBeanProxyFactory factory) throws Exception {

        int ret = 0;
        try {

            List operandValues = super.getOperand().getValues();

            /* Properties for subsequent mbean operations */
            LinkedList idProp = new LinkedList();
            idProp.add("id");

            /* templates that will be started*/
            LinkedList startTemplateIds = new LinkedList();
            /* templates ids that are not integers */
            LinkedList invalidTemplateIds = new LinkedList();

            Iterator i = operandValues.iterator();
            while (i.hasNext()) {
                String templateId = (String)i.next();
                if (Utilities.isInteger(templateId)) {
                    Map templateInfo = factory.getTemplateMBean().getInfo(templateId, idProp);
                    // template found?
                    if (templateInfo == null) {
                        String msg = mMsgs.get("template_not_found", templateId);
                        writeMsg(err, msg);
                        ret = 2;
                    } else {
                        startTemplateIds.add(templateId);
                    }
                } else {
                    invalidTemplateIds.add(templateId);
                }
            }

            /* Inform about the invalid template id */
            if (!invalidTemplateIds.isEmpty()) {
                writeEndOfLine(err);
                String msg = mMsgs.get("template_invalid_id", invalidTemplateIds.toString());
                writeMsg(err, msg);
                ret = 2;
            }

            if (!startTemplateIds.isEmpty()) {
                // All valid ids go in a single call scoped to "template", so the service reports a
                // single job message rather than one per template.
                factory.getPool().startDesktops(startTemplateIds, "template");
                String msg = mMsgs.get("action_job");
                writeMsg(out, msg);
            }
        } catch (ServiceException e) {
            String msg;
            msg = mMsgs.get("template_start_error");
            writeMsg(err, msg);
            writeEndOfLine(err);
            msg = e.getMessage();
            writeMsg(err, msg);
            ret = 1;
        }
        return ret;
    }

    /**
     * Stops templates either by powering them off, when the power-off option is given, or by
     * shutting them down. Each template's current power state is checked first: power-off accepts
     * running, paused or stuck, while shutdown accepts only running. Ids that fail the check are
     * reported with code 2, but the others are still acted on.
     */
    public int doStopTemplate(InputStream in, Writer out, Writer err,
        MBeanProxyFactory factory) throws Exception {

        int ret = 0;
        try {
            List operandValues = super.getOperand().getValues();
            LinkedList idAndPowerProp = new LinkedList();
            idAndPowerProp.add("id");
            idAndPowerProp.add("desktopPowerState");

            /* templates that will be stopped or shut down */
            LinkedList stopTemplateIds = new LinkedList();
            /* templates that are invalid */
            LinkedList invalidTemplateIds = new LinkedList();
            /* templates in wrong state for operation */
            LinkedList invalidStateTemplateIds = new LinkedList();


            Option powerOffOption = getOption(POWEROFF_OPT);
            boolean powerOff = false;

            // Only the presence of values matters; their content is ignored, so any value turns on
            // power-off.
            if (powerOffOption.getValues() != null) {
                powerOff = true;
            }

            Map templateInfo;
            Iterator i = operandValues.iterator();
            while (i.hasNext()) {
                String templateId = (String)i.next();
                if (Utilities.isInteger(templateId)) {
                    templateInfo = factory.getTemplateMBean().getInfo(templateId, idAndPowerProp);
                    // template found?
                    if (templateInfo == null) {
                        String msg = mMsgs.get("template_not_found", templateId);
                        writeMsg(err, msg);
                        ret = 2;
                    } else {
                        String powerState = (String) templateInfo.get("desktopPowerState");
                        // For example, a paused template is accepted with power-off but goes to
                        // the invalid-state list without it, and a template in any other state is
                        // always rejected.
                        if (("desktopPowerStateRunning".equals(powerState) ||
                             "desktopPowerStatePaused".equals(powerState) ||
                             "desktopPowerStateStuck".equals(powerState))
                            && powerOff) {
                            stopTemplateIds.add(templateId);
                        } else if (("desktopPowerStateRunning".equals(powerState))
                            && !powerOff) {
                            stopTemplateIds.add(templateId);
                        } else {
                            invalidStateTemplateIds.add(templateId);
                        }
                    }
                } else {
                    invalidTemplateIds.add(templateId);
                }
            }

             /* Inform about the invalid template id */
            if (!invalidTemplateIds.isEmpty()) {
                String msg = mMsgs.get("template_invalid_id", invalidTemplateIds.toString());
                // A leading newline character is used here in place of the writeEndOfLine call
                // used by the other methods.
                writeMsg(err, '\n' + msg);
                ret = 2;
            }

            /* Inform about the invalid template state */
            if (!invalidStateTemplateIds.isEmpty()) {
                // The expected states are turned into display text through getOutputValueFromCore.
                // The list always holds running, and with power-off also paused and stuck, so the
                // message matches the rule applied above.
                LinkedList expectedState = new LinkedList();
                String outputState = DesktopSubCommand.DesktopPowerState.getOutputValueFromCore("desktopPowerStateRunning", mMsgs);
                expectedState.add(outputState);
                if (powerOff) {
                    outputState = DesktopSubCommand.DesktopPowerState.getOutputValueFromCore("desktopPowerStatePaused", mMsgs);
                    expectedState.add(outputState);
                    outputState = DesktopSubCommand.DesktopPowerState.getOutputValueFromCore("desktopPowerStateStuck", mMsgs);
                    expectedState.add(outputState);
                    String msg = mMsgs.get("template_invalid_state", invalidStateTemplateIds.toString(), expectedState.toString());
                    writeMsg(err, '\n' + msg);
                } else {
                    String msg = mMsgs.get("template_invalid_state", invalidStateTemplateIds.toString(), expectedState.toString());
                    writeMsg(err, '\n' + msg);
                }
                ret = 2;
            }

            // Power-off maps to stopDesktops and plain stop maps to shutdownDesktops, each as one
            // batched call for all accepted ids.
            if (!stopTemplateIds.isEmpty()) {
                if (powerOff) {
                    factory.getPool().stopDesktops(stopTemplateIds, "template");
                } else {
                    factory.getPool().shutdownDesktops(stopTemplateIds, "template");
                }
                String msg = mMsgs.get("action_job");
                writeMsg(out, msg);
            }
        } catch (ServiceException e) {
            String msg;
            msg = mMsgs.get("template_stop_error");
            writeMsg(err, msg);
            writeEndOfLine(err);
            msg = e.getMessage();
            writeMsg(err, msg);
            ret = 1;
        }
        return ret;
    }

    /**
     * Same validate-then-batch flow as start, ending in one resetDesktops call for all existing
     * integer ids.
     */
    public int doRestartTemplate(InputStream in, Writer out, Writer err,
        MBeanProxyFactory factory) throws Exception {

        int ret = 0;
        try {

            List operandValues = super.getOperand().getValues();

            /* Properties for subsequent mbean operations */
            LinkedList idProp = new LinkedList();
            idProp.add("id");

            /* templates that will be restarted*/
            LinkedList restartTemplateIds = new LinkedList();
            /* templates ids that are not integers */
            LinkedList invalidTemplateIds = new LinkedList();

            Iterator i = operandValues.iterator();
            while (i.hasNext()) {
                String templateId = (String)i.next();
                if (Utilities.isInteger(templateId)) {
                    Map templateInfo = factory.getTemplateMBean().getInfo(templateId, idProp);
                    // template found?
                    if (templateInfo == null) {
                        String msg = mMsgs.get("template_not_found", templateId);
                        writeMsg(err, msg);
                        ret = 2;
                    } else {
                        restartTemplateIds.add(templateId);
                    }
                } else {
                    invalidTemplateIds.add(templateId);
                }
            }

            /* Inform about the invalid template id */
            if (!invalidTemplateIds.isEmpty()) {
                writeEndOfLine(err);
                String msg = mMsgs.get("template_invalid_id", invalidTemplateIds.toString());
                writeMsg(err, msg);
                ret = 2;
            }

            if (!restartTemplateIds.isEmpty()) {
                factory.getPool().resetDesktops(restartTemplateIds, "template");
                String msg = mMsgs.get("action_job");
                writeMsg(out, msg);
            }
        } catch (ServiceException e) {
            String msg;
            msg = mMsgs.get("template_restart_error");
            writeMsg(err, msg);
            writeEndOfLine(err);
            msg = e.getMessage();
            writeMsg(err, msg);
            ret = 1;
        }
        return ret;
    }

    /**
     * Same validate-then-batch flow as start, ending in one suspendDesktops call for all existing
     * integer ids.
     */
    public int doSuspendTemplate(InputStream in, Writer out, Writer err,
        MBeanProxyFactory factory) throws Exception {

        int ret = 0;
        try {

            List operandValues = super.getOperand().getValues();

            /* Properties for subsequent mbean operations */
            LinkedList idProp = new LinkedList();
            idProp.add("id");

            /* templates that will be suspended */
            LinkedList suspendTemplateIds = new LinkedList();

            /* templates ids that are not integers */
            LinkedList invalidTemplateIds = new LinkedList();

            Iterator i = operandValues.iterator();
            while (i.hasNext()) {
                String templateId = (String)i.next();
                if (Utilities.isInteger(templateId)) {
                    Map templateInfo = factory.getTemplateMBean().getInfo(templateId, idProp);
                    // template found?
                    if (templateInfo == null) {
                        String msg = mMsgs.get("template_not_found", templateId);
                        writeMsg(err, msg);
                        ret = 2;
                    } else {
                        suspendTemplateIds.add(templateId);
                    }
                } else {
                    invalidTemplateIds.add(templateId);
                }
            }

            /* Inform about the invalid template id */
            if (!invalidTemplateIds.isEmpty()) {
                writeEndOfLine(err);
                String msg = mMsgs.get("template_invalid_id", invalidTemplateIds.toString());
                writeMsg(err, msg);
                ret = 2;
            }

            if (!suspendTemplateIds.isEmpty()) {
                factory.getPool().suspendDesktops(suspendTemplateIds, "template");
                String msg = mMsgs.get("action_job");
                writeMsg(out, msg);
            }
        } catch (ServiceException e) {
            String msg;
            msg = mMsgs.get("template_start_error");
            writeMsg(err, msg);
            writeEndOfLine(err);
            msg = e.getMessage();
            writeMsg(err, msg);
            ret = 1;
        }
        return ret;
    }

    /**
     * The operand name goes straight to revertTemplate, and the returned job id is printed with
     * the name. There is no local existence check; failures come back only as a ServiceException,
     * giving 1.
     */
    public int doRevertTemplate(InputStream in, Writer out,
            Writer err, MBeanProxyFactory factory) throws Exception {

        int ret = 0;
        String templateName = getOperandValue();

        try {
            String jobId = factory.getTemplateMBean().revertTemplate(templateName);
            writeMsg(out, mMsgs.get("template_revert_job", templateName, jobId));
        } catch (ServiceException e) {
            String msg = mMsgs.get("template_revert_error", templateName);
            writeMsg(err, msg);
            writeEndOfLine(err);
            msg = e.getMessage();
            writeMsg(err, msg);
            ret = 1;
        }
        return ret;
    }

    /**
     * Exports only templates whose pool is a VB pool; any other pool gives the desktop_vb_only
     * message and code 2. The target file name defaults to the template's own name when no name
     * property is given.
     */
    public int doExportTemplate(InputStream in, Writer out, Writer err,
        MBeanProxyFactory factory) throws Exception {
        int ret = 0;
        String templateId = null;
        String hostName = getProperty(HOST_PROP);
        String path = getProperty(PATH_PROP);
        String saveAsPrefix = getProperty(NAME_PROP);

        /* Assumed that the operand has only one value i.e nargs = 1 */
        templateId = getOperandValue();

        try {
            /* Properties for subsequent mbean operations */
            LinkedList optionProp = new LinkedList();
            optionProp.add("name");
            optionProp.add("poolId");

            // Name and poolId are requested because they are the only two values used: poolId for
            // the VB check and name as the default prefix.
            Map templateInfo = factory.getTemplateMBean().getInfo(templateId, optionProp);
            // template found?
            if (templateInfo == null) {
                writeMsg(err, mMsgs.get("template_not_found", templateId));
                return 2;
            }
            String poolId = (String)templateInfo.get("poolId");
            if (PoolSubCommand.isVBPool(poolId, factory)) {
                if (saveAsPrefix == null) {
                    saveAsPrefix = (String)templateInfo.get("name");
                }
                // The target host, path and prefix are validated before the export job is started,
                // so a ServiceException here means no job was created and the method returns 1.
                factory.getVBDesktopProvider().validateNewDesktopFiles(hostName, path, saveAsPrefix);

                String jobId = factory.getDesktop().export(templateId, "template", hostName, path, saveAsPrefix, true);
                writeMsg(out, mMsgs.get("template_export_info"));
                writeEndOfLine(out);
                String msg = mMsgs.get("action_job_withid", jobId);
                writeMsg(out, msg);
            } else {
                String msg = mMsgs.get("desktop_vb_only");
                writeMsg(err, msg);
                ret = 2;
                return ret;
            }
        } catch (ServiceException e) {
            String msg = mMsgs.get("template_export_error", templateId);
            writeMsg(err, msg);
            writeEndOfLine(err);
            msg = e.getMessage();
            writeMsg(err, msg);
            ret = 1;
        }
        return ret;
    }

    /**
     * Mounts the ISO image at the given host and path on the template identified by the single
     * operand; the template is not checked beforehand.
     */
    public int doMountIso(InputStream in, Writer out,
            Writer err, MBeanProxyFactory factory) throws Exception {

        int ret = 0;
        String templateId = null;
        String hostName = getProperty(HOST_PROP);
        String path = getProperty(PATH_PROP);

        /* Assumed that the operand has only one value i.e nargs = 1 */
        templateId = getOperandValue();

        try {
            factory.getDesktop().mountISOImage(templateId, "template", hostName, path);
            String msg = mMsgs.get("mount_success", templateId);
            writeMsg(out, msg);
        } catch (ServiceException e) {
            String msg = mMsgs.get("mount_error", templateId);
            writeMsg(err, msg);
            writeEndOfLine(err);
            msg = e.getMessage();
            writeMsg(err, msg);
            ret = 1;
        }
        return ret;
    }

    /**
     * Unmount needs only the template id; any failure is reported through the ServiceException
     * path with code 1.
     */
    public int doUnmountIso(InputStream in, Writer out,
            Writer err, MBeanProxyFactory factory) throws Exception {

        int ret = 0;

        String templateId = null;
        templateId = getOperandValue();

        try {
            factory.getDesktop().unmountISOImage(templateId, "template");
            String msg = mMsgs.get("unmount_success", templateId);
            writeMsg(out, msg);
        } catch (ServiceException e) {
            String msg = mMsgs.get("unmount_error", templateId);
            writeMsg(err, msg);
            writeEndOfLine(err);
            msg = e.getMessage();
            writeMsg(err, msg);
            ret = 1;
        }
        return ret;
    }

    /**
     * Starts a job that copies the template to a desktop, passing null as the third argument, and
     * prints the job id on out.
     */
    public int doCopyToDesktop(InputStream in, Writer out,
            Writer err, MBeanProxyFactory factory) throws Exception {

        int ret = 0;
        List operandValues = super.getOperand().getValues();
        String templateId = (String)operandValues.get(0);

        try {
            String jobId = factory.getTemplateMBean().copyTemplateOrRevisionToDesktop(templateId, "template", null);
            writeMsg(out, mMsgs.get("template_copy_to_desktop_info"));
            writeEndOfLine(out);
            String msg = mMsgs.get("action_job_withid", jobId);
            writeMsg(out, msg);
        } catch (ServiceException e) {
            String msg = mMsgs.get("template_copy_to_desktop_error", templateId);
            writeMsg(err, msg);
            writeEndOfLine(err);
            msg = e.getMessage();
            writeMsg(err, msg);
            ret = 1;
        }
        return ret;
    }

    /**
     * Takes no operand; both the source revision id and the new template name come from
     * properties, and the returned job id is printed.
     */
    public int doCopyFromRevision(InputStream in, Writer out,
            Writer err, MBeanProxyFactory factory) throws Exception {

        int ret = 0;
        String newTemplateName = getProperty(NAME_PROP);
        String revisionId = getProperty(REVISION_PROP);

        try {
            String jobId = factory.getTemplateMBean().copyRevisionToTemplate(revisionId, newTemplateName);
            writeMsg(out, mMsgs.get("template_create_from_revision_info"));
            writeEndOfLine(out);
            String msg = mMsgs.get("action_job_withid", jobId);
            writeMsg(out, msg);
        } catch (ServiceException e) {
            String msg = mMsgs.get("template_create_from_revision_error", revisionId);
            writeMsg(err, msg);
            writeEndOfLine(err);
            msg = e.getMessage();
            writeMsg(err, msg);
            ret = 1;
        }
        return ret;
    }


    // Private methods to get different property sets.

    /**
     * Returns common properties that have common meaning between HV and VB.
     */
    private static LinkedList <String> getCommonProperties() {
        // A new list is built on each call, so the keys that getVBTemplateProperties appends never
        // end up in the HV list. The 23 keys include templateRevisionMasterName and cloningPools,
        // which doShowTemplate reads directly.
        LinkedList <String> propsToGet = new LinkedList <String>();
        propsToGet.add("id");
        propsToGet.add("externalId");
        propsToGet.add("name");
        propsToGet.add("desktopProviderType");
        propsToGet.add("description");
        propsToGet.add("desktopState");
        propsToGet.add("desktopPowerState");
        propsToGet.add("desktopIp");
        propsToGet.add("desktopOs");
        propsToGet.add("memorySize");
        propsToGet.add("VideoMemory");
        propsToGet.add("diskSize");
        propsToGet.add("desktopHostId");
        propsToGet.add("desktopHostName");
        propsToGet.add("desktopStorageName");
        propsToGet.add("desktopStorageId");
        propsToGet.add("zfsPoolName");
        propsToGet.add("storageType");
        propsToGet.add("mountedISO");
        propsToGet.add("templateRevisions");
        propsToGet.add("templateRevisionMasterName");
        propsToGet.add("cloningPools");
        propsToGet.add("clonedDesktops");
        return propsToGet;
    }

    /**
     * Returns VB template properties.
     */
    private static LinkedList<String> getVBTemplateProperties() {
        // Appends 11 VB-only hardware keys to a fresh common list, 34 keys in all.
        LinkedList<String> propsToGet = getCommonProperties();
        propsToGet.add("extraHardDisks");
        propsToGet.add("IDEController");
        propsToGet.add("AudioController");
        propsToGet.add("AudioEnabled");
        propsToGet.add("NetworkAdapterType");
        propsToGet.add("PAEEnabled");
        propsToGet.add("ACPIEnabled");
        propsToGet.add("IOApicEnabled");
        propsToGet.add("HardwareVirtEnabled");
        propsToGet.add("HwVirtNestedPaging");
        propsToGet.add("HardDiskBus");
        return propsToGet;
    }

    /**
     * Returns HV template properties
     */
    private static LinkedList <String> getHVTemplateProperties() {
        // HV templates fetch exactly the common set, with no provider-specific keys.
        return getCommonProperties();
    }

}
