/*
 * Implements the revision sub-commands of the admin CLI: show, get and set properties, create,
 * clone to a pool desktop, copy to a desktop, export, delete and sysprep. Each do method reads its
 * operand and options through the SubCommand base, calls desktop, template or provider MBean
 * proxies obtained from the factory, and writes localized messages from the shared bundle to the
 * output or error writer. The methods share only that bundle and the property key constants, and
 * need no call order. Each returns an exit status: 0 on success, 1 for service errors and refused
 * sysprep, 2 where a revision or VB pool is not found. ServiceException is caught and reported,
 * while other exceptions propagate through throws Exception.
 */
package com.sun.vda.cli.vdaadm;

import com.sun.vda.cli.framework.Option;
import com.sun.vda.cli.framework.SubCommand;
import com.sun.vda.cli.framework.output.Message;
import com.sun.vda.cli.framework.output.OutputPropList;
import com.sun.vda.cli.framework.output.ReadableOutputFormatter;
import com.sun.vda.service.api.MBeanProxyFactory;
import com.sun.vda.service.api.ServiceException;

import java.io.InputStream;
import java.io.Writer;
import java.text.DateFormat;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Class that defines the revision sub command provided by the cli utility
 */

public class RevisionSubCommand extends SubCommand {

    /** Message bundle */
    private Message mMsgs = new Message("com.sun.vda.cli.CLIMessages");
    /**
     * Property keys as typed on the command line. REVISION_NAME_PROP and NAME_PROP hold the same
     * key, so create, export and get/set all read one "name" property; get and set translate these
     * keys into service attribute names, for example comment to description.
     */
    private static final String REVISION_NAME_PROP = 
                            "name";
    private static final String TEMPLATE_ID_PROP = 
                            "template";
    private static final String HOST_PROP = 
                            "hostname";
    private static final String PATH_PROP = 
                            "path";
    private static final String NAME_PROP = 
                            "name";
    private static final String COMMENT_PROP = 
                            "comment";
    /**
     * On get this key maps to the revisionIsMaster attribute; on set a "yes" value triggers
     * setMasterRevision instead of a plain attribute update.
     */
    private static final String IS_MASTER_PROP =
                            "is-master";
    
    /** Revision's readable properties **/
    private static Set<String> getValidRevisionProperties(){
        // A new set is built on each call and passed to Validator.validateProps, which checks the
        // given -p keys against it, so only name, comment and is-master are offered to get and
        // set; a key such as path is outside this set.
        Set s = new HashSet();
        s.add(NAME_PROP);
        s.add(COMMENT_PROP);
        s.add(IS_MASTER_PROP);
        return s;
    }

    /**
     * Shows revision's information
     *
     * @return exit status
     */
    public int doShowRevision(InputStream is, 
                              Writer os, Writer es, 
                              MBeanProxyFactory mp)
            throws Exception {
        int exitStatus = 0;
        try {
            // The operand is the revision id; it is used both to learn the provider type and to
            // fetch the full property map.
            String key = getOperandValue();
            // A first round trip fetches only desktopProviderType so Utilities.isVB can decide
            // which property list the second getInfo call requests and whether a provider
            // resources section is shown.
            LinkedList list = new LinkedList();
            list.add("desktopProviderType");
            boolean isVB = 
                Utilities.isVB(
                    mp.getDesktop().getInfo(
                                         key, 
                                         "revision", 
                                         list));
            // Four sub-lists are nested under the main list; the order of addProperty calls fixes
            // the printed order: general info, guest OS, provider resources (VB only), then
            // virtual machine.
            OutputPropList mainList = new OutputPropList();
            OutputPropList resList = new OutputPropList();
            OutputPropList osList = new OutputPropList();
            OutputPropList genList = new OutputPropList();
            OutputPropList machineList = new OutputPropList();
            mainList.addProperty(mMsgs.get("general_info_label"),
                                 genList);
            mainList.addProperty(mMsgs.get("guest_os_label"),
                                 osList);
            if (isVB) {
                mainList.addProperty(mMsgs.get("provider_resources_label"),
                                     resList);   
            }
            mainList.addProperty(mMsgs.get("vm_label"), 
                                 machineList);
            // The VB list is the common list plus VB hardware keys; the HV list is exactly the
            // common list.
            LinkedList l = isVB ? getVBRevisionProperties() :
                                  getHVRevisionProperties();
            Map info = mp.getDesktop().getInfo(key, 
                                                "revision", 
                                                l);
            String revName = (String) info.get("name");
            // The timestamp is cast to Long and handed to DateFormat, which treats a Number as
            // milliseconds since the epoch and renders it in long date and long time style for the
            // default locale.
            Long timeCreation = (Long) info.get("revisionCreationTimestamp");
            String revCreation = DateFormat.getDateTimeInstance(
                                 DateFormat.LONG,
                                 DateFormat.LONG).format(timeCreation);
            String clonning = TemplateSubCommand.getCloningInPoolsString(info);
            genList.addProperty(mMsgs.get("name_label"), revName);
            genList.addProperty(mMsgs.get("creation_date"), 
                                              revCreation);
            genList.addProperty(mMsgs.get("cloning_in_pools"), 
                                                    clonning);
            // The three helpers fill their sub-lists from the same info map fetched above; the
            // resource section is filled only for VB, matching the earlier decision to add resList
            // to the main list.
            DesktopSubCommand.setGuestOsProperties(info, osList, false);
            DesktopSubCommand.setMachineConfigProperties(info, machineList);
            if (isVB) {
                DesktopSubCommand.setVBResourceProperties(info, resList, false);
            }
            ReadableOutputFormatter outputFormatter = 
                                new ReadableOutputFormatter(mainList);
            // The formatter renders the nested lists as one block of text written to the output
            // writer.
            os.write(outputFormatter.getOutput());
        } catch (ServiceException ex) {
            // On a service error the heading, a line break and the service message go to the error
            // writer and the method returns 1 directly instead of through exitStatus.
            writeMsg(es, mMsgs.get("template_show_error"));
            writeEndOfLine(es);
            writeMsg(es, ex.getMessage());
            return 1;
        }
        return exitStatus;
    }
  

    /**
     * Get values of revision specified properties
     *
     * @return exit status
     */
    public int doGetProps(InputStream is, Writer os, Writer es,
                          MBeanProxyFactory mp)
            throws Exception {
        int exitStatus = 0;
        try {
            // Only the first operand value is used as the revision id.
            String id = (String) getOperand().getValues().get(0);
            Option opt = getOption("p");
            Validator.validateProps(opt.getProperties(), 
                getValidRevisionProperties(), 
                    "revision_prop_invalid");
            LinkedList props = new LinkedList();
            // A non-null values list means the user named that property; each is translated to its
            // service attribute name. The list is built in the fixed order name, description,
            // revisionIsMaster, so output follows that order whatever order the user typed.
            if (opt.getProperty(NAME_PROP).getValues() != null) {
                props.add("name");
            }
            if (opt.getProperty(COMMENT_PROP).getValues() != null) {
                props.add("description");
            }
            if (opt.getProperty(IS_MASTER_PROP).getValues() != null) {
                props.add("revisionIsMaster");
            }
            // The template MBean is queried with the revision id and the translated keys; the
            // result is keyed by those same service names, which the loop below uses to look
            // values up.
            Hashtable result = mp.getTemplateMBean().
                                               getInfo(id, props);
            OutputPropList list = new OutputPropList();
            Iterator it = props.iterator();
            while (it.hasNext()) {
                String s = (String) it.next();
                if ("name".equals(s)) {
                    list.addProperty(mMsgs.get("name_label"), 
                                     (String) result.get(s));
                } else if ("description".equals(s)) {
                    list.addProperty(mMsgs.get("comment_label"), 
                                     (String) result.get(s));
                } else if ("revisionIsMaster".equals(s)) {
                       // getIsMaster maps the stored Boolean to a localized yes or no label, and a
                       // missing value prints as no.
                       String isMaster = getIsMaster((Boolean) result.get(s));
                    list.addProperty(mMsgs.get("is_master_label"), 
                                        isMaster);
                }
            }
            ReadableOutputFormatter outputFormatter = 
                               new ReadableOutputFormatter(list);           
            os.write(outputFormatter.getOutput());
        } catch (ServiceException e) {
            exitStatus = 1;
            writeMsg(es, mMsgs.get("revision_readdata_error"));
            writeEndOfLine(es);
            writeMsg(es, e.getMessage());
        }
        return exitStatus;
    }

    
    /**
     * Set values of revision specified properties
     *
     * @return exit status
     */
    public int doSetProps(InputStream is, Writer os, Writer es,
                          MBeanProxyFactory mp)
            throws Exception {
        int exitStatus = 0;
        // Tracks whether any update call went through, so the success message appears only then;
        // for example is-master=no alone performs no call and prints nothing.
        boolean changed = false;
        try {
            String id = (String) getOperand().getValues().get(0);
            Option opt = getOption("p");
            Validator.validateProps(opt.getProperties(), 
                getValidRevisionProperties(), 
                "revision_prop_invalid");
            Hashtable props = new Hashtable();
            if (opt.getProperty(NAME_PROP).getValues() != null) {
                // Only the first value given for a property is used, and a null value is skipped
                // without error.
                String name = (String) 
                              opt.getProperty(NAME_PROP).getValues().get(0);
                if (name != null) {
                    Validator.validateName(name, 
                    mMsgs.get("invalid_revision_name"));
                    props.put("name", name);
                }
            }
            if (opt.getProperty(COMMENT_PROP).getValues() != null) {
                String comment = (String) 
                                 opt.getProperty(COMMENT_PROP).
                                 getValues().get(0);
                if (comment != null) {
                    // The comment is stored under the service attribute description and, unlike
                    // the name, is not validated.
                    props.put("description", comment);
                }
            }
            if (opt.getProperty(IS_MASTER_PROP).getValues() != null) {
                String isMaster = (String) 
                                  opt.getProperty(IS_MASTER_PROP).
                                  getValues().get(0);
                // The value must pass the yes/no check; only "yes", compared case-insensitively,
                // calls setMasterRevision, and "no" makes no call at all.
                Validator.validateYesOrNo(isMaster, 
                    "invalid_revision_ismaster_value");
                if ("Yes".equalsIgnoreCase(isMaster)) {
                    // The master change is applied before the name and description update, so if
                    // setInfo then throws, the master change has already taken effect while the
                    // method reports an error and returns 1.
                    mp.getTemplateMBean().
                                       setMasterRevision(id);
                    changed = true;
                }
            }
            // Name and description are sent together in one setInfo call on the desktop proxy with
            // the object type "revision", and only when at least one was supplied.
            if (!props.isEmpty()) {
                mp.getDesktop().
                 setInfo(id, "revision", props);
                changed = true;
            }
            if (changed) {
                writeMsg(os, mMsgs.get("revision_setdata_success"));
            }
        }  catch (ServiceException e) {
            exitStatus = 1;
            writeMsg(es, mMsgs.get("template_setdata_error"));
            writeEndOfLine(es);
            writeMsg(es, e.getMessage());
        }
        return exitStatus;
    }

    /**
     * Gets isMaster = yes or no according to isMaster property
     *
     * @return localized yes or no label
     */
    private String getIsMaster (Boolean isMaster) {
        // Boolean.TRUE.equals makes a null argument take the no branch rather than throwing on
        // unboxing.
        String s = null;
        if (Boolean.TRUE.equals(isMaster)) {
            s = mMsgs.get("yes_label");
        } else {
            s = mMsgs.get("no_label");
        }
        return s;
    }
    
    /**
     * Creates revision
     *
     * @return exit status
     */
    public int doCreateRevision(InputStream is, Writer os, Writer es,
                                MBeanProxyFactory mp)
            throws Exception {
        // The status starts at 1 and becomes 0 only after createRevision returns, so a
        // ServiceException leaves 1 without further assignment.
        int exitStatus = 1;
        // Both the revision name and the template id come from named properties rather than from
        // the operand.
        String revName = getProperty(REVISION_NAME_PROP);
        String template = getProperty(TEMPLATE_ID_PROP);
        try {   
            // The service returns a job id; the success message reports the template id and that
            // job id.
            String newJobId = mp.getTemplateMBean().createRevision(template, revName);
            exitStatus = 0;
            writeMsg(os, mMsgs.get("revision_creating", 
                     template, newJobId));      
        } catch (ServiceException e) {
            writeMsg(es, mMsgs.get("revision_create_error"));
            writeEndOfLine(es);
            writeMsg(es, e.getMessage());
        }
        return exitStatus;
 
    }

    /**
     * Clones template desktop from revision
     *
     * @return exit status
     */
    public int doCloneDesktop(InputStream is, Writer os, Writer es,
                              MBeanProxyFactory mp) 
            throws Exception {
        int exitStatus = 1;
        // The revision id is the first operand value; the pool it belongs to is looked up before
        // cloning.
        String revId = (String) getOperand().getValues().get(0);
        LinkedList props = new LinkedList();
        props.add("poolId");
        try {
            Map result = mp.getDesktop().getInfo(revId, "revision", 
                props);
            String poolId = (String) result.get("poolId");
            // A revision whose info carries no poolId is reported as not found with exit status 2,
            // and no clone is attempted.
            if (poolId == null) {
                writeMsg(es, mMsgs.get("revision_not_found", revId));
                return 2;
            }
            // The clone needs both the pool id and the revision id; the returned job id is printed
            // on a second line.
            String newJobId = mp.getTemplateMBean().cloneDesktop(poolId, revId);
            exitStatus = 0;
            writeMsg(os, mMsgs.get("revision_clone_desktop_info"));
            writeEndOfLine(os);
            writeMsg(os, mMsgs.get("action_job_withid", newJobId));
        } catch (ServiceException ex) {
            writeMsg(es, mMsgs.get("revision_clone_desktop_error",
                                   revId));
            writeEndOfLine(es);
            writeMsg(es, ex.getMessage());
        }
        return exitStatus;
    }

    /**
     * Copies to desktop from revision
     *
     * @return exit status
     */
    public int doCopyToDesktop(InputStream is, Writer os, Writer es,
                               MBeanProxyFactory mp) 
            throws Exception {
        int exitStatus = 1;
        String revId = (String) getOperand().getValues().get(0);
        try {
            // The object type "revision" tells the shared template call that the id names a
            // revision; the returned job id is printed after the info message.
            String newJobId = mp.getTemplateMBean().copyTemplateOrRevisionToDesktop(
                              revId, "revision", null);
            exitStatus = 0;
            writeMsg(os, mMsgs.get("revision_copy_to_desktop_info"));
            writeEndOfLine(os);
            writeMsg(os, mMsgs.get("action_job_withid", newJobId));
        } catch (ServiceException ex) {
            writeMsg(es, mMsgs.get("revision_copy_to_desktop_error",
                                   revId));
            writeEndOfLine(es);
            writeMsg(es, ex.getMessage());
        }
        return exitStatus;
    }

    /**
     * Exports revision
     *
     * @return exit status
     */
    public int doExportRevision(InputStream is, Writer os, Writer es,
                                MBeanProxyFactory mp)
            throws Exception {
        int exitStatus = 0;
        String id = getOperandValue();
        // Host, path and name come from named properties; a missing name is filled in below from
        // the revision's own name.
        String host = getProperty(HOST_PROP);
        String path = getProperty(PATH_PROP);
        String name = getProperty(NAME_PROP);
        try {
            LinkedList props = new LinkedList();
            props.add("name");
            props.add("poolId");
            // One getInfo call fetches both the default name and the pool id used for the VB
            // check.
            Map info = mp.getTemplateMBean().getInfo(id, props);
            String poolId = (String) info.get("poolId");
            // Export is offered only for revisions in a VB pool; any other pool ends with status 2
            // before any file validation or export call.
            if (!PoolSubCommand.isVBPool(poolId, mp)) {
                writeMsg(es, mMsgs.get("desktop_vb_only"));
                exitStatus = 2;
                return exitStatus;
            } 
            if (name == null) {
                name = (String) info.get("name");
            }
            // The target files are validated before the export job starts, so a ServiceException
            // here means no export is started and the method returns 1.
            mp.getVBDesktopProvider().validateNewDesktopFiles(host, path, name);
            String jobId = mp.getDesktop().
                           export(id, "revision", 
                           host, path, name, true);
            writeMsg(os, mMsgs.get("revision_export_info"));
            writeEndOfLine(os);
            writeMsg(os, mMsgs.get("action_job_withid", jobId));
        } catch (ServiceException e) {
            exitStatus = 1;
            writeMsg(es, mMsgs.get("revision_export_error", id));
            writeEndOfLine(es);
            writeMsg(es, e.getMessage());
        }
        return exitStatus;
    }
    
    /**
     * Deletes template's revisions
     *
     * @return exit status
     */
    public int doDeleteRevision(InputStream is, Writer os, Writer es,
                                MBeanProxyFactory mp)
            throws Exception {
        int exitStatus = 0;
        // Every operand value is deleted independently: a failure sets the status to 1 but the
        // loop continues, so with three ids where the second fails, jobs start for the first and
        // third and the method returns 1.
        Iterator it = getOperand().getValues().iterator();
        while (it.hasNext()) {
            String revId = (String) it.next();
            try {
                String jobId = mp.getTemplateMBean().destroyTemplateOrRevision(revId);
                writeMsg(os, mMsgs.get("revision_deleting", 
                                       revId, jobId));
            } catch (ServiceException e) {
                exitStatus = 1;
                writeMsg(es, mMsgs.get("revision_delete_error", revId));
                writeEndOfLine(es);
                writeMsg(es, e.getMessage());
                // The extra line break keeps error blocks for successive ids on separate lines.
                writeEndOfLine(es);
            }
        }
        return exitStatus;    
    }

    /**
     * Performs sysprep operation 
     *
     * @return exit status
     */
    public int doSysprep(InputStream is, Writer os, Writer es,
                         MBeanProxyFactory mp)
            throws Exception {
        int exitStatus = 0;
        // Only the first operand value is used as the revision id.
        String revId = (String) getOperand().getValues().get(0);
        try {
            LinkedList props = new LinkedList();
            // Both flags are fetched in one call and checked below before any sysprep session
            // starts.
            props.add("templateSyspreppable");
            props.add("revisionHasSysprepSnapshot");
            Map info = 
                mp.getTemplateMBean().getInfo(revId, props);
            // A null map is treated as an unknown revision and ends with status 2.
            if (info == null) {
                writeMsg(es, mMsgs.get("revision_not_found", revId));
                return 2;
            }
            // The test compares by value, so any false value refuses the sysprep, and a missing
            // value lets it go ahead. Both refusals write to the output
            // stream and exit with 1, the same status as a service failure.
            if (Boolean.FALSE.equals(info.get("templateSyspreppable"))) {
                writeMsg(os, mMsgs.get("revision_cant_sysprep", 
                                       revId));
                writeEndOfLine(os);
                return 1;            
            }
            // Only an explicit true refuses as already sysprepped; a missing snapshot flag is
            // treated as not yet sysprepped and the session starts.
            if (Boolean.TRUE.equals(info.get(
                                "revisionHasSysprepSnapshot"))) {
                writeMsg(os, mMsgs.get("revision_already_syspreped",
                                       revId));
                writeEndOfLine(os);
                return 1;
            }                                                
            // The session start returns a job id, printed after the info line.
            String jobId = 
                mp.getTemplateMBean().
                                   startSysprepSession(revId);
            writeMsg(os, mMsgs.get("revision_sysprep_info", revId));
            writeEndOfLine(os);
            writeMsg(os, mMsgs.get("action_job_withid", jobId));  
        } catch (ServiceException e) {
            exitStatus = 1;
            writeMsg(es, mMsgs.get("revision_sysprep_error", revId));
            writeEndOfLine(es);
            writeMsg(es, e.getMessage());
        }
        return exitStatus;
    }
    
    /**
     * Returns a list of common Guest OS, Machine Configuration and Description
     * properties
     *
     * @return a list of common properties
     */ 
    private static LinkedList<String> getCommonProperties() {
        // A new list is built on each call, so the VB helper can append to its copy without
        // affecting later calls. The keys are grouped by the output section that reads them, and
        // the trailing timestamp and cloning keys feed the general info section.
        LinkedList<String> mList = new LinkedList<String>();
        // General Information
        mList.add("id");
        mList.add("externalId");
        mList.add("name");
        mList.add("desktopProviderType");
        mList.add("description");
        // Guest OS
        mList.add("desktopOs");
        // Machine Configuration
        mList.add("memorySize");
        mList.add("VideoMemory");
        mList.add("diskSize");
        mList.add("desktopStorageName");
        mList.add("desktopStorageId");
        mList.add("zfsPoolName");
        mList.add("storageType");
        // General Info
        mList.add("revisionCreationTimestamp");
        mList.add("cloningPools");
        mList.add("clonedDesktops");
        return mList;
    }
    
    /**
     * Returns a list of properties of the revisions on VB
     *
     * @return a list of VB-specific properties
     */ 
    private static LinkedList<String> getVBRevisionProperties() {
        // Appends VB hardware and controller keys to the common list; these are the values the VB
        // resource section reads.
        LinkedList<String> mList = getCommonProperties();
        mList.add("extraHardDisks");
        mList.add("IDEController");     
        mList.add("AudioController");
        mList.add("AudioEnabled");
        mList.add("NetworkAdapterType");
        mList.add("PAEEnabled");
        mList.add("ACPIEnabled");
        mList.add("IOApicEnabled");
        mList.add("HardwareVirtEnabled");
        mList.add("HwVirtNestedPaging");
        mList.add("HardDiskBus");
        return mList;
    }

    /**
     * Returns a list of properties of the revisions on HV
     *
     * @return a list of HV revision properties
     */ 
    private static LinkedList<String> getHVRevisionProperties() {
        // HV revisions request exactly the common properties, with nothing added.
        LinkedList<String> mList = getCommonProperties();
        return mList;
    }
    
}
