/*
 * Builds, parses and renders the text of a Windows XP sysprep.inf answer file, held as named
 * sections of key/value properties. An instance is either filled with defaults by the private
 * constructor and then given an admin password, a license and workgroup or domain details, or
 * rebuilt from existing text by parseContents. Every section lives in mSections as a Section that
 * owns its own Properties copy. getSysprepContent walks the sections, lets each one render its
 * lines and convert passwords between encrypted and clear form, and may then add GuiRunOnce
 * commands.
 */
package com.sun.vda.service.api;

import com.sun.vda.service.util.Utilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * This class is responsible for generating a Windows XP sysprep file contents.
 *
 */
public class XpSysprep extends Sysprep {
    private static final String SYSPREP_FILE_NAME = "sysprep.inf";
    private static final String NEW_LINE_WIN = "\r\n";
    private static final String NEW_LINE_UNIX = "\n";
    private static final String TAB = "\t";
    /**
     * Each property line starts with CRLF plus a tab, so a section header and its properties come
     * out as separate indented lines with no trailing newline after the last one.
     */
    private static final String BEGIN_PROP = NEW_LINE_WIN + TAB;

    private static final String UNATTENDED = "Unattended";
    private static final String GUI_UNATTENDED = "GuiUnattended";
    private static final String USER_DATA = "UserData";
    private static final String SETUP_MGR = "SetupMgr";
    private static final String IDENTIFICATION = "Identification";
    private static final String NETWORKING = "Networking";
    private static final String GUI_RUN_ONCE = "GuiRunOnce";

    private static final String DATA = "Data"; // HyperV only
    private static final String TAPI_LOCATION = "TapiLocation"; // HyperV only
    private static final String REGIONAL_SETTINGS = "RegionalSettings"; // HyperV only

    private static final String UNATTEND_OEM_SKIP_EULA = "OemSkipEula";
    private static final String UNATTEND_INST_FILES_PATH = "InstallFilesPath";
    private static final String GUI_UNATTEND_ADMIN_PWORD = "AdminPassword";
    private static final String GUI_UNATTEND_ENC_ADMIN_PWORD = "EncryptedAdminPassword";

    private static final String GUI_UNATTEND_OEM_SKIP_REGIONAL = "OEMSkipRegional";
    private static final String GUI_UNATTEND_TIME_ZONE = "TimeZone";
    private static final String GUI_UNATTEND_OEM_SKIP_WELCOME = "OemSkipWelcome";
    private static final String GUI_UNATTEND_AUTO_LOGON = "AutoLogon";
    private static final String GUI_UNATTEND_AUTO_LOGON_COUNT = "AutoLogonCount";

    private static final String USER_DATA_PRODUCT_KEY = "ProductKey";
    private static final String USER_DATA_FULL_NAME = "FullName";
    private static final String USER_DATA_ORG_NAME = "OrgName";
    private static final String USER_DATA_COMP_NAME = "ComputerName";

    private static final String SETUP_MGR_DIST_FOLDER = "DistFolder";
    private static final String SETUP_MGR_DIST_SHARE = "DistShare";

    private static final String IDENT_JOIN_WORKGROUP = "JoinWorkgroup";
    private static final String IDENT_JOIN_DOMAIN = "JoinDomain";
    private static final String IDENT_DOMAIN_ADMIN = "DomainAdmin";
    private static final String IDENT_DOMAIN_PWORD = "DomainAdminPassword";

    private static final String NETWORK_INST_DEF_COMPS ="InstallDefaultComponents";

    private static final String AUTO_PARTITION = "AutoPartition"; // HyperV Only
    private static final String MS_DOS_INITIATED = "MSDosInitiated"; // HyperV Only
    private static final String UNATTENDED_INSTALL = "UnattendedInstall"; // HyperV Only
    private static final String EXTENDED_OEM_PARTITION = "ExtendedOemPartition"; // HyperV Only
    private static final String TARGET_PATH = "TargetPath"; // HyperV Only
    private static final String OEM_DUPLICATOR_STRING = "OEMDuplicatorString"; // HyperV Only
    private static final String COUNTRY_CODE = "CountryCode"; // HyperV Only
    private static final String LANGUAGE_GROUP = "LanguageGroup"; // HyperV Only
    private static final String LANGUAGE = "Language"; // HyperV Only

    private static final String UNATTEND_OEM_SKIP_EULA_DEF = "Yes";
    private static final String UNATTEND_INST_FILES_PATH_DEF = "C:\\sysprep\\i386";
    private static final String GUI_UNATTEND_ENC_ADMIN_PWORD_DEF = "NO";
    private static final String GUI_UNATTEND_OEM_SKIP_REGIONAL_DEF = "1";
    private static final String GUI_UNATTEND_TIME_ZONE_DEF = "85"; // GMT
    private static final String GUI_UNATTEND_OEM_SKIP_WELCOME_DEF = "1";
    private static final String GUI_UNATTEND_AUTO_LOGON_DEF = "Yes";
    private static final String GUI_UNATTEND_AUTO_LOGON_COUNT_DEF = "1";
    private static final String USER_DATA_PRODUCT_KEY_DEF = "";
    private static final String USER_DATA_FULL_NAME_DEF = "DefaultUser";
    private static final String USER_DATA_ORG_NAME_DEF = "Organization Name";
    private static final String USER_DATA_COMP_NAME_DEF = "*";
    private static final String SETUP_MGR_DIST_FOLDER_DEF = "C:\\sysprep\\i386";
    private static final String SETUP_MGR_DIST_SHARE_DEF = "windist";
    private static final String IDENT_JOIN_WORKGROUP_DEF = "WORKGROUP";
    private static final String NETWORK_INST_DEF_COMPS_DEF = "Yes";
    private static final String AUTO_PARTITION_DEF = "1";
    private static final String MS_DOS_INITIATED_DEF = "0";
    private static final String UNATTENDED_INSTALL_DEF = "Yes";
    private static final String EXTENDED_OEM_PARTITION_DEF = "1";
    private static final String TARGET_PATH_DEF = "\\WINDOWS";
    private static final String OEM_DUPLICATOR_STRING_DEF = "WindowsXP";
    private static final String COUNTRY_CODE_DEF = "1";
    private static final String LANGUAGE_GROUP_DEF = "1";
    private static final String LANGUAGE_DEF = "0409"; // English

    /**
     * Logger for parse diagnostics; it is obtained under the Sysprep class name, not this
     * subclass.
     */
    private Logger mLogger;
    /**
     * Sections keyed by their exact, case-sensitive name, so "[userdata]" and "[UserData]" would
     * be kept as two different sections; iteration order of this HashMap decides the order of
     * sections in the output.
     */
    private HashMap<String, Section> mSections;

    /**
     * Chooses at render time which Identification keys survive: true keeps JoinWorkgroup and drops
     * the domain keys, false does the reverse.
     */
    private boolean mWorkgroupSelected;
    private boolean mUseSysprep;

    /**
     * These Properties hold the defaults built in createDefaults; each is copied into its Section,
     * so the values written out come from mSections.
     */
    private Properties mUnattended;
    private Properties mGuiUnattended;
    private Properties mUserData;
    private Properties mSetupMgr;
    private Properties mIdentification;
    private Properties mNetworking;

    /**
     * Constructor called with domain name specified.
     *
     * @param admin
     *            clear admin password
     * @param license
     *            license key
     * @param domain
     *            domain name
     * @param domainAdmin
     *            domain administrator name
     * @param domainAdminPass
     *            clear domain administrator password
     * @param platform
     *            HyperV or Vbox
     */
    public XpSysprep(String admin, String license, String domain,
            String domainAdmin, String domainAdminPass,
            SysprepPlatform platform) {
        // Defaults, the encrypted admin password and the license are set first; the domain keys
        // are then added to the Identification section that already holds the default
        // JoinWorkgroup.
        this(admin, license, platform);
        setDomainName(domain);
        setDomainAdmin(domainAdmin);
        // The domain password is stored encrypted to match setEncrypted(true) in the private
        // constructor, so Section.getContent knows which direction to convert it.
        setDomainPassword(Utilities.encrypt(domainAdminPass));
        // With false here, getSysprepContent removes JoinWorkgroup (default "WORKGROUP") and keeps
        // JoinDomain, DomainAdmin and DomainAdminPassword.
        mWorkgroupSelected = false;
    }

    /**
     * Constructor called with workgroup specified.
     *
     * @param admin
     *            clear admin password
     * @param license
     *            license key
     * @param workgroup
     *            workgroup name
     * @param platform
     *            HyperV or VBox
     */
    public XpSysprep(String admin, String license, String workgroup,
            SysprepPlatform platform) {
        this(admin, license, platform);
        // Overwrites the default JoinWorkgroup value; no domain keys are set on this path.
        setWorkgroup(workgroup);
        mWorkgroupSelected = true;
    }

    /**
     * Constructs the XpSysprep from existing contents
     *
     * @param contents
     * @param encrypted
     * @param platform
     *            HyperV or VBox
     */
    public XpSysprep(String contents, boolean encrypted, SysprepPlatform platform) {
        mLogger = Logger.getLogger(Sysprep.class.getName());
        mSections = new HashMap<String, Section>();
        // Starts as workgroup; parseContents flips it to false if the text has a JoinDomain key.
        mWorkgroupSelected = true;
        mUseSysprep = false;
        // Platform must be set before parsing and before any rendering, since isHyperV and
        // isVirtualBox read it.
        setTargetPlatform(platform);
        // The caller states whether password values in the given text are already encrypted; no
        // defaults are built on this path, so only parsed sections exist.
        setEncrypted(encrypted);
        parseContents(contents);
    }

    private XpSysprep(String admin, String license, SysprepPlatform platform) {
        mLogger = Logger.getLogger(Sysprep.class.getName());
        mSections = new HashMap<String, Section>();
        mWorkgroupSelected = true;
        mUseSysprep = false;
        // Must come before createDefaults, which checks isHyperV to add the Data, TapiLocation and
        // RegionalSettings sections and the extra HyperV keys.
        setTargetPlatform(platform);
        // Marks stored passwords as encrypted because the admin password below, and any domain
        // password, are run through Utilities.encrypt before storing.
        setEncrypted(true);
        createDefaults();
        setAdminPassword(Utilities.encrypt(admin));
        setLicense(license);
    }

    /**
     * use this to check for WinXPsysprep class.
     *
     * @return true because this class was specific to OS by design
     */
    @Override
    public boolean isWindowsXP() {
        return true;
    }

    /**
     * Sets the computer name of the guest.
     *
     * @param computername
     */
    @Override
    public void setComputerName(String computername) {
        // Replaces the default "*" ComputerName in UserData.
        getSection(USER_DATA).setValue(USER_DATA_COMP_NAME, computername);
    }

    @Override
    public String getSysprepFileName() {
        return SYSPREP_FILE_NAME;
    }

    /**
     * Returns the sysprep content with decrypted passwords and with the
     * extra GuiRunOnce commands appended.
     *
     * @see com.sun.vda.service.api.Sysprep#getDecryptedContentWithExtras()
     */
    @Override
    public String getDecryptedContentWithExtras() throws ServiceException {
        // Extras on, encryption off: passwords come out in clear form and GuiRunOnce commands are
        // ensured; throws if no platform is set.
        return getSysprepContent(true, false);
    }

    @Override
    public String getDecryptedContent() throws ServiceException {
        // Generate sysprep file from cached Properties instances
        return getSysprepContent(false, false);
    }

    @Override
    public String getEncryptedContent() throws ServiceException {
        // Generate sysprep file from cached Properties instances
        return getSysprepContent(false, true);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // HELPER METHODS
    // ///////////////////////////////////////////////////////////////////////////
    /*
     * Parse out the settings from the content specified.
     */
    private void parseContents(String content) {
        // Tries Windows line endings first; if that yields fewer than two pieces, e.g. "a\nb"
        // gives one piece, the text is split again on "\n", giving two.
        String[] lines = content.split(NEW_LINE_WIN);
        if(lines.length < 2) {
            lines = content.split(NEW_LINE_UNIX);
        }

        Section section = null;
        for (int index = 0; index < lines.length; index++) {
            // Trimming lets indented lines such as "\tKey=Value" parse like unindented ones.
            String line = lines[index].trim();
            // Skip comments
            if (line.startsWith(";")) {
            }
            // Section name
            else if (line.startsWith("[") && line.endsWith("]")) {
                // "[UserData]" becomes "UserData"; getSection creates the section if it does not
                // exist, so unknown section names are kept and written back out.
                String sectionName = line.substring(1, line.length()-1);
                section = getSection(sectionName);
            }
            // property
            else if (line.contains("=")) {
                // Properties seen before any section header have nowhere to go and are only logged
                // at fine level.
                if (section == null) {
                    mLogger.fine("Property line without section in sysprep.");
                } else {
                    // Only the first '=' splits the line, so a value may itself contain '='.
                    // Spaces around the '=' are trimmed from the key and the value.
                    int equalIndex = line.indexOf('=');
                    String key = line.substring(0, equalIndex).trim();
                    String value = line.substring(equalIndex + 1, line.length()).trim();
                    // Surrounding double quotes are removed because getContent adds them back to
                    // every value on output.
                    value = stripQuotes(value);

                    section.setValue(key, value);

                    // Matching is case-insensitive, so "joindomain=X" also switches the identity
                    // to domain mode.
                    if (key.equalsIgnoreCase(IDENT_JOIN_DOMAIN)) {
                        mWorkgroupSelected = false;
                    }
                }
            } else if (line.length() > 0) {
                mLogger.fine("Unknown sysprep line: " + line);
            }
        }
    }

    /**
     * Removes one pair of enclosing double quotes, e.g. "\"Organization Name\"" becomes
     * "Organization Name" and "\"\"" becomes an empty string; values quoted on only one side stay
     * unchanged.
     */
    private String stripQuotes(String value) {
        if (value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * Creates the default sections, adding the HyperV only settings when
     * the target platform is HyperV.
     */
    private void createDefaults() {
        // The Data section and the HyperV keys below are only added when the platform is HyperV;
        // other platforms get the common sections only.
        if (isHyperV()) {
            Properties data = new Properties();
            data.setProperty(AUTO_PARTITION, AUTO_PARTITION_DEF);
            data.setProperty(MS_DOS_INITIATED, MS_DOS_INITIATED_DEF);
            data.setProperty(UNATTENDED_INSTALL, UNATTENDED_INSTALL_DEF);
            mSections.put(DATA, new Section(DATA, data));
        }

        // Unattended settings
        mUnattended = new Properties();
        mUnattended.setProperty(UNATTEND_OEM_SKIP_EULA, UNATTEND_OEM_SKIP_EULA_DEF);
        mUnattended.setProperty(UNATTEND_INST_FILES_PATH, UNATTEND_INST_FILES_PATH_DEF);
        if (isHyperV()) {
            mUnattended.setProperty(EXTENDED_OEM_PARTITION, EXTENDED_OEM_PARTITION_DEF);
            mUnattended.setProperty(TARGET_PATH, TARGET_PATH_DEF);
        }
        mSections.put(UNATTENDED, new Section(UNATTENDED, mUnattended));

        // GUI Unattend settings
        mGuiUnattended = new Properties();
        mGuiUnattended.setProperty(GUI_UNATTEND_ENC_ADMIN_PWORD, GUI_UNATTEND_ENC_ADMIN_PWORD_DEF);
        mGuiUnattended.setProperty(GUI_UNATTEND_OEM_SKIP_REGIONAL, GUI_UNATTEND_OEM_SKIP_REGIONAL_DEF);
        mGuiUnattended.setProperty(GUI_UNATTEND_TIME_ZONE, GUI_UNATTEND_TIME_ZONE_DEF);
        mGuiUnattended.setProperty(GUI_UNATTEND_OEM_SKIP_WELCOME, GUI_UNATTEND_OEM_SKIP_WELCOME_DEF);
        mGuiUnattended.setProperty(GUI_UNATTEND_AUTO_LOGON, GUI_UNATTEND_AUTO_LOGON_DEF);
        mGuiUnattended.setProperty(GUI_UNATTEND_AUTO_LOGON_COUNT, GUI_UNATTEND_AUTO_LOGON_COUNT_DEF);
        if (isHyperV()) {
            mGuiUnattended.setProperty(OEM_DUPLICATOR_STRING, OEM_DUPLICATOR_STRING_DEF);
        }
        mSections.put(GUI_UNATTENDED, new Section(GUI_UNATTENDED, mGuiUnattended));

        // User Data settings
        mUserData = new Properties();
        // The product key defaults to an empty string and is rendered as ProductKey="" until
        // setLicense replaces it.
        mUserData.setProperty(USER_DATA_PRODUCT_KEY, USER_DATA_PRODUCT_KEY_DEF);
        mUserData.setProperty(USER_DATA_FULL_NAME, USER_DATA_FULL_NAME_DEF);
        mUserData.setProperty(USER_DATA_ORG_NAME, USER_DATA_ORG_NAME_DEF);
        mUserData.setProperty(USER_DATA_COMP_NAME, USER_DATA_COMP_NAME_DEF);
        mSections.put(USER_DATA, new Section(USER_DATA, mUserData));

        // Setup Mgr settings
        mSetupMgr = new Properties();
        mSetupMgr.setProperty(SETUP_MGR_DIST_FOLDER, SETUP_MGR_DIST_FOLDER_DEF);
        mSetupMgr.setProperty(SETUP_MGR_DIST_SHARE, SETUP_MGR_DIST_SHARE_DEF);
        mSections.put(SETUP_MGR, new Section(SETUP_MGR, mSetupMgr));

        // TAPI Location settings - HyperV Only
        if (isHyperV()) {
            Properties locationProp = new Properties();
            locationProp.setProperty(COUNTRY_CODE, COUNTRY_CODE_DEF);
            mSections.put(TAPI_LOCATION, new Section(TAPI_LOCATION, locationProp));
        }

        // Regional Setttings - HyperV Only
        if (isHyperV()) {
            Properties regionProp = new Properties();
            regionProp.setProperty(LANGUAGE_GROUP, LANGUAGE_GROUP_DEF);
            regionProp.setProperty(LANGUAGE, LANGUAGE_DEF);
            mSections.put(REGIONAL_SETTINGS, new Section(REGIONAL_SETTINGS, regionProp));
        }

        // Networking Settings
        mNetworking = new Properties();
        mNetworking.setProperty(NETWORK_INST_DEF_COMPS, NETWORK_INST_DEF_COMPS_DEF);
        mSections.put(NETWORKING, new Section(NETWORKING, mNetworking));

        // Identification settings
        mIdentification = new Properties();
        // A default workgroup is always present; the domain constructor adds domain keys beside it
        // and rendering drops whichever side is not selected.
        mIdentification.setProperty(IDENT_JOIN_WORKGROUP, IDENT_JOIN_WORKGROUP_DEF);
        mSections.put(IDENTIFICATION, new Section(IDENTIFICATION, mIdentification));
    }

    /**
     * Only stored and returned here; nothing in this class reads it when building content.
     */
    public void setUseSysprep(boolean useSysprep){
        mUseSysprep = useSysprep;
    }

    public boolean getUseSysprep(){
        return mUseSysprep;
    }

    private boolean isVirtualBox() {
        return getTargetPlatform().equals(SysprepPlatform.VBox_20) ||
               getTargetPlatform().equals(SysprepPlatform.VBox_30);
    }
    private boolean isHyperV() {
        // Comparing from the constant side makes a null platform yield false instead of throwing.
        return SysprepPlatform.HyperV.equals(getTargetPlatform()) ;
    }

    private void setAdminPassword(String adminPassword) {
        // The caller passes an already encrypted value; getContent decrypts it for the clear
        // output.
        getSection(GUI_UNATTENDED).setValue(
                GUI_UNATTEND_ADMIN_PWORD, adminPassword);
    }

    private void setLicense(String license) {
        getSection(USER_DATA).setValue(USER_DATA_PRODUCT_KEY, license);
    }

    private void setDomainName(String domain) {
        getSection(IDENTIFICATION).setValue(IDENT_JOIN_DOMAIN, domain);
    }

    @Override
    public String getDomainName() {
        // Returns null when no JoinDomain key exists, for example on a workgroup instance.
        return getSection(IDENTIFICATION).getValue(IDENT_JOIN_DOMAIN);
    }

    private void setDomainAdmin(String domainAdmin) {
        getSection(IDENTIFICATION).setValue(IDENT_DOMAIN_ADMIN, domainAdmin);
    }

    private void setDomainPassword(String domainPassword) {
        getSection(IDENTIFICATION).setValue(IDENT_DOMAIN_PWORD, domainPassword);
    }

    public String getDomainPassword() {
        return getSection(IDENTIFICATION).getValue(IDENT_DOMAIN_PWORD);
    }

    private void setWorkgroup(String workgroup) {
        getSection(IDENTIFICATION).setValue(IDENT_JOIN_WORKGROUP, workgroup);
    }

    private String getSysprepContent(boolean includeExras, boolean encrypt) throws ServiceException {

        // Extras depend on the platform to choose between the VirtualBox and plain command lists,
        // so they are refused when none is set.
        if (includeExras && getTargetPlatform() == null) {
            throw new ServiceException("The SysprepPlatform must be specified to generate extras!");
        }

        // Manage whether to include workgroup or domain setting
        Section identProperties = getSection(IDENTIFICATION);
        // The removal changes the stored section itself, so once a key is dropped here it is also
        // gone from any later call.
        if (mWorkgroupSelected) {
            identProperties.remove(IDENT_JOIN_DOMAIN);
            identProperties.remove(IDENT_DOMAIN_ADMIN);
            identProperties.remove(IDENT_DOMAIN_PWORD);
        } else {
            identProperties.remove(IDENT_JOIN_WORKGROUP);
        }

        // Iterate through all sections and add to StringBuffer
        StringBuffer content = new StringBuffer("");

        content.append("; Generated by VDC.");
        content.append(NEW_LINE_WIN);

        Iterator iter = mSections.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            Section section = (Section)entry.getValue();
            content.append(section.getContent(includeExras, encrypt));
            // Two line breaks end the section's last property line and leave one blank line before
            // the next section.
            content.append(NEW_LINE_WIN);
            content.append(NEW_LINE_WIN);
        }

        if (includeExras) {
            // Runs after all sections are written; if a GuiRunOnce section was among them, its
            // commands were already ensured by Section.getContent.
            content = appendExtras(content);
        }

        return content.toString();
    }

    private Section getSection(String name) {
        // Lookup never returns null to callers: a missing name gets an empty section that is
        // stored, so it also shows up in the output.
        Section section = (Section) mSections.get(name);
        if (section == null) {
            section = new Section(name, null);
            mSections.put(name, section);
        }
        return section;
    }

    /**
     * Appends a GuiRunOnce section when the content has none, holding the
     * VirtualBox control command for VirtualBox guests and a shutdown command.
     */
    private StringBuffer appendExtras(StringBuffer inputBuffer) {
        // The test is a text search over the whole rendered buffer, so any occurrence of
        // "GuiRunOnce" skips adding the section.
        if (!inputBuffer.toString().contains(GUI_RUN_ONCE)) {
            inputBuffer.append("[" + GUI_RUN_ONCE + "]");

            // VirtualBox guests get the control command as Command0 and shutdown as Command1;
            // other platforms get only shutdown as Command0.
            if (isVirtualBox()) {
                inputBuffer.append(BEGIN_PROP).append("Command0").append("=").append(
                        "\"" + getVBoxControlCommand() + "\"");

                inputBuffer.append(BEGIN_PROP).append("Command1").append("=").append(
                "\"shutdown -s -f -t 45\"");
            } else {
                inputBuffer.append(BEGIN_PROP).append("Command0").append("=").append(
                "\"shutdown -s -f -t 45\"");
            }
        }
        return inputBuffer;
    }

    /**
     * One bracketed section of the file; it owns a private Properties copy so changes made through
     * it do not touch the map passed in.
     */
    private class Section {
        private String mName;
        private Properties mProperties;

        public Section(String name, Properties properties) {
            mName = name;
            mProperties = new Properties();
            // A null map, as passed by getSection, gives an empty section.
            if (properties != null)
                mProperties.putAll(properties);
        }

        public String getValue(String key) {
            return mProperties.getProperty(key);
        }

        public void setValue(String key, String value) {
            mProperties.setProperty(key, value);
        }

        public void remove(String key) {
            mProperties.remove(key);
        }

        /**
         * Renders the header and every property as Key="Value", converting password values to the
         * wanted form, and for GuiRunOnce with extras on adds missing run-once commands numbered
         * after the ones already present.
         */
        public String getContent(boolean extras, boolean encrypt) {
            StringBuffer sb = new StringBuffer("[" + mName + "]");

            Iterator iter = mProperties.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();

                // Encrypt passwords based on 'encrypt' flag
                if ((GUI_UNATTEND_ADMIN_PWORD.equals(key))
                        || (IDENT_DOMAIN_PWORD.equals(key))) {
                    // isEncrypted tells the stored form: stored clear and wanted encrypted means
                    // encrypt, stored encrypted and wanted clear means decrypt, and matching forms
                    // pass through unchanged.
                    if (encrypt && !isEncrypted()) {
                        value = Utilities.encrypt(value);
                    } else if (!encrypt && isEncrypted()) {
                        value = Utilities.decrypt(value);
                    }
                }
                // Every value is wrapped in double quotes, including empty ones, which stripQuotes
                // undoes when the text is parsed back.
                sb.append(BEGIN_PROP).append(key).append("=").append(
                        "\"" + value + "\"");
            }

            if (extras && mName.equalsIgnoreCase(GUI_RUN_ONCE)) {
                int commandCount = 0;
                // Looks for the first free number: with Command0 present, the loop stops at 1 and
                // the control command is written as Command1.
                if (!sb.toString().contains(getVBoxControlCommand()) && isVirtualBox()) {
                    while (sb.toString().contains("Command" + commandCount + "=")) {
                        commandCount++;
                    }
                    sb.append(BEGIN_PROP).append("Command" + commandCount).append("=").append(
                        "\"" + getVBoxControlCommand() + "\"");
                }

                // The count is raised once before searching, so when no control command was added
                // the shutdown gets at least number 1; e.g. on HyperV with only Command0 present,
                // it becomes Command1, and with no commands at all it also becomes Command1.
                if (!sb.toString().contains("shutdown -s -f -t 45")) {
                    commandCount++;
                    while (sb.toString().contains("Command" + commandCount + "=")) {
                        commandCount++;
                    }

                    sb.append(BEGIN_PROP).append("Command" + commandCount).append("=").append(
                    "\"shutdown -s -f -t 45\"");
                }
            }
            return sb.toString();
        }
    }
}
