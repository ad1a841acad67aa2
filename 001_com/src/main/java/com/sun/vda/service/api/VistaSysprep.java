/*
 * Builds, edits and serializes a Windows unattended-setup XML document held in mDocument. The
 * document is either parsed from caller-supplied text or loaded from a bundled default resource
 * and then filled with an administrator password, a license key and a domain or workgroup join.
 * Lookups go through findComponent, which picks a settings element by its pass attribute and a
 * component by its name attribute, and recursiveFindElement, which searches inside that component
 * for a tag. The administrator, auto-logon and domain passwords are switched in place between
 * Utilities.encrypt and Utilities.decrypt forms, and the inherited encrypted flag records which
 * form the document holds, so each content getter converts first and then serializes. Extras
 * (first logon commands and auto logon) are added only when requested, and they need a target
 * platform.
 */
package com.sun.vda.service.api;

import com.sun.vda.service.util.Utilities;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VistaSysprep extends Sysprep {
    private static final String SYSPREP_FILE_NAME = "unattend.xml";
    private static final String UNATTEND_XML = "/com/sun/vda/service/util/" + SYSPREP_FILE_NAME;
    /**
     * Single shared DOM that every getter and setter reads and mutates in place, so a getter that
     * converts passwords or adds extras changes the document for all later calls.
     */
    private Document mDocument;

    // constructor for parsing unattend.xml content
    public VistaSysprep(String xmlContent, boolean isEncrypted, SysprepPlatform target) throws ServiceException {
        setTargetPlatform(target);
        setEncrypted(isEncrypted);
        // The passwords are assumed to already be in the form isEncrypted states; the getters
        // decide whether to convert from that flag alone.
        mDocument = loadXmlFromString(xmlContent);
    }

    // constructor for default unattended sysprep with administrator password and license key
    public VistaSysprep(String password, String licenseKey, SysprepPlatform target) throws ServiceException {
        setTargetPlatform(target);
        // Marked encrypted up front because the administrator and domain passwords written below
        // are stored already encrypted.
        setEncrypted(true);
        // Must run before the setters below, which all write into mDocument.
        loadDefaultUnattend();
        setAdminPassword(Utilities.encrypt(password));
        setLicense(licenseKey);
        // Strips wcm:action from each SynchronousCommand under FirstLogonCommands in the default
        // template.
        removeAttribNS();
    }

    // constructor for default unattended domain sysprep with initial domain settings
    public VistaSysprep(String password, String licenseKey, String domainName, String domainAdminUsername, String domainAdminPassword,
                        SysprepPlatform target) throws ServiceException
    {
        this(password, licenseKey, target);
        // Runs after the base constructor has loaded the template, which carries both join forms;
        // this keeps the domain form, and the workgroup constructor keeps the other.
        setDomainInfo(domainName, domainAdminUsername, domainAdminPassword);
    }

    // constructor for default unattended workgroup sysprep with initial workgroup value
    public VistaSysprep(String password, String licenseKey, String workGroupName, SysprepPlatform target) throws ServiceException {
        this(password, licenseKey, target);
        setWorkGroupInfo(workGroupName);
    }

    public boolean isVirtualBox() {
        return getTargetPlatform().equals(SysprepPlatform.VBox_20) ||
                getTargetPlatform().equals(SysprepPlatform.VBox_30);
    }

    @Override
    public boolean isWindowsXP() {
        return false;
    }

    @Override
    public String getDomainName() {
        String domainName = null;
        try {
            // Reads Domain from the UnattendedJoin component of the specialize pass; when several
            // Domain tags exist, recursiveFindElement returns the one from the first subtree
            // holding exactly one.
            Element domainElement = findComponentElement("specialize", "Microsoft-Windows-UnattendedJoin", "Domain");
            if (null != domainElement) {
                domainName = domainElement.getTextContent();
            }
        } catch (Exception e) {
            ; // return null instead of an exception
        }
        return domainName;
    }

    @Override
    public String getSysprepFileName() {
        return SYSPREP_FILE_NAME;
    }

    /**
     * Returns a decrypted version of the content for viewing by the administrator,
     * including the first logon commands and the auto logon settings.
     *
     * @return decrypted file version as string
     */
    @Override
    public String getDecryptedContentWithExtras() throws ServiceException {
        if (isEncrypted()) {
            // Decrypting rewrites the password elements in mDocument and clears the flag, so the
            // document stays in plaintext after this call until getEncryptedContent runs.
            decryptPasswords();
        }
        // Extras are added after decryption, so setAutoLogon copies the plaintext administrator
        // password into the auto logon Value.
        return getXmlContent(true);
    }

    @Override
    public String getDecryptedContent() throws ServiceException {
        if (isEncrypted()) {
            decryptPasswords();
        }
        return getXmlContent(false);
    }

    @Override
    public String getEncryptedContent() throws ServiceException {
        if (!isEncrypted()) {
            // Also covers an auto logon password that an earlier getDecryptedContentWithExtras
            // call added as an extra.
            encryptPasswords();
        }
        return getXmlContent(false);
    }

    private String getXmlContent(boolean withExtras) throws ServiceException {
        String result;
        try {
            // Checked before any edits, so a missing platform leaves the document untouched; this
            // ServiceException is caught just below and rethrown wrapped as error_unattend_xml.
            if (withExtras && (null == getTargetPlatform())) {
                throw new ServiceException("The SysprepPlatform must be specified to generate extras!");
            }

            if (withExtras) {
                // Repeat calls do not duplicate anything: both methods add only the elements or
                // commands they do not find.
                setLoginCommands();
                setAutoLogon();
            }

            result = formatOutputString();

        } catch (Exception e) {
            // throwing logs at FINER level, so the cause shows only with that level enabled; the
            // original exception is kept as the cause of the rethrown one.
            Logger.getLogger(getClass().getName()).throwing("VistaSysprepFile", "getXmlContent", e);
            throw new ServiceException("error_unattend_xml", e);
        }

        return result;
    }

    private void encryptPasswords() {
        Element e;
        String value;

        // Each of the three elements is optional and a missing one is skipped; the flag is set
        // whatever was found.
        e = getAdministratorPassword();
        if (null != e) {
            value = Utilities.encrypt(e.getTextContent());
            e.setTextContent(value);
        }
        
        e = getAutoLogonPassword();
        if (null != e) {
            value = Utilities.encrypt(e.getTextContent());
            e.setTextContent(value);
        }
        
        e = getDomainPassword();
        if (null != e) {
            value = Utilities.encrypt(e.getTextContent());
            e.setTextContent(value);
        }

        setEncrypted(true);
    }

    private void decryptPasswords() {
        Element e;
        String value;

        // Mirror of encryptPasswords: decrypts each present element in place and clears the flag
        // even when none were found.
        e = getAdministratorPassword();
        if (null != e) {
            value = Utilities.decrypt(e.getTextContent());
            e.setTextContent(value);
        }
        
        e = getAutoLogonPassword();
        if (null != e) {
            value = Utilities.decrypt(e.getTextContent());
            e.setTextContent(value);
        }
        
        e = getDomainPassword();
        if (null != e) {
            value = Utilities.decrypt(e.getTextContent());
            e.setTextContent(value);
        }
        setEncrypted(false);
    }

    private void setLicense(String key) {
        // Writes the first Key element found inside Microsoft-Windows-Setup for the windowsPE
        // pass.
        updateComponentElement("windowsPE", "Microsoft-Windows-Setup", "Key", key);
    }

    private void setAdminPassword(String val) {
        Element e;
        e = findComponentElement("oobeSystem", "Microsoft-Windows-Shell-Setup", "AdministratorPassword");
        // The Value under AdministratorPassword receives the text exactly as passed in, already
        // encrypted by the constructor; nothing here creates these elements, so the template
        // supplies them.
        e = (Element) e.getElementsByTagName("Value").item(0);
        e.setTextContent(val);
        
        // the Password element also takes the administrator password
        e = findComponentElement("oobeSystem", "Microsoft-Windows-Shell-Setup", "Password");
        e = (Element) e.getElementsByTagName("Value").item(0);
        e.setTextContent(val);
    }

    private void setDomainInfo(String domain, String username, String password) {
        Element e;
        Element identification;
        Element credentials;

        // remove the join workgroup element and fill in the required fields for joining the domain
        identification = findComponentElement("specialize", "Microsoft-Windows-UnattendedJoin", "Identification");
        // Removing JoinWorkgroup leaves JoinDomain as the only join choice under Identification.
        identification.removeChild(identification.getElementsByTagName("JoinWorkgroup").item(0));

        credentials = findComponentElement("specialize", "Microsoft-Windows-UnattendedJoin", "Credentials");
        e = (Element) credentials.getElementsByTagName("Domain").item(0);
        e.setTextContent(domain);
        e = (Element) credentials.getElementsByTagName("Username").item(0);
        e.setTextContent(username);
        e = (Element) credentials.getElementsByTagName("Password").item(0);
        // Only the password is encrypted; the domain and username stay as given, matching what
        // getDomainPassword later converts.
        e.setTextContent(Utilities.encrypt(password));
        // JoinDomain receives the same domain name as the Domain element under Credentials.
        e = (Element) identification.getElementsByTagName("JoinDomain").item(0);
        e.setTextContent(domain);
    }

    private void setWorkGroupInfo(String workGroup) {
        Element e;
        Element identification;
        Node node;

        // remove the credentials and join domain elements and fill in the required fields for joining a workgroup
        identification = findComponentElement("specialize", "Microsoft-Windows-UnattendedJoin", "Identification");
        // Credentials and JoinDomain are both looked up under Identification and removed from it,
        // leaving JoinWorkgroup as the only join choice.
        node = identification.getElementsByTagName("Credentials").item(0);
        identification.removeChild(node);
        node = identification.getElementsByTagName("JoinDomain").item(0);
        identification.removeChild(node);

        e = (Element) identification.getElementsByTagName("JoinWorkgroup").item(0);
        e.setTextContent(workGroup);
    }

    private Element getAdministratorPassword() {
        Element e;
        e = findComponentElement("oobeSystem", "Microsoft-Windows-Shell-Setup", "AdministratorPassword");
        if (null != e) {
            // Returns the first Value under AdministratorPassword; null when the component or
            // AdministratorPassword is absent.
            return (Element) e.getElementsByTagName("Value").item(0);
        }
        return null;
    }

    private Element getDomainPassword() {
        Element e;
        e = findComponentElement("specialize", "Microsoft-Windows-UnattendedJoin", "Credentials");
        if (null != e) {
            return (Element) e.getElementsByTagName("Password").item(0);
        }
        return null;
    }

    private Element getAutoLogonPassword() {
        Element e;
        // Follows AutoLogon, then Password, then Value, returning null if any step is missing, so
        // documents without auto logon are skipped by encryption and decryption.
        e = findComponentElement("oobeSystem", "Microsoft-Windows-Shell-Setup", "AutoLogon");
        if (null != e) {
            e = (Element) e.getElementsByTagName("Password").item(0);
            if (null != e) {
                e = (Element) e.getElementsByTagName("Value").item(0);      // MS plaintext spec wants a Value element
                return e;
            }
        }
        
        return null;
    }

    @Override
    public void setComputerName(String name) {
        Element e;
        // Searches the whole document rather than one component, so the first subtree holding
        // exactly one ComputerName decides which element is set.
        e = recursiveFindElement(mDocument.getDocumentElement(), "ComputerName");
        e.setTextContent(name);
    }
    
    private void setAutoLogon() {
        Element autoLogon;
        Element e;

        // Each child of AutoLogon is created only if missing; existing values are kept, apart from
        // Enabled, which is always forced to true, and a LogonCount below one.
        autoLogon = findComponentElement("oobeSystem", "Microsoft-Windows-Shell-Setup", "AutoLogon");
        if (null == autoLogon) {
            // create AutoLogon element in the shell setup component
            e = findComponent("oobeSystem", "Microsoft-Windows-Shell-Setup");
            autoLogon = mDocument.createElement("AutoLogon");
            e.appendChild(autoLogon);
        }

        e = (Element) autoLogon.getElementsByTagName("Enabled").item(0);
        if (null == e) {
            e = mDocument.createElement("Enabled");
            autoLogon.appendChild(e);
        }
        e.setTextContent("true");

        Element logonCount = (Element) autoLogon.getElementsByTagName("LogonCount").item(0);
        if (null == logonCount) {
            logonCount = mDocument.createElement("LogonCount");
            logonCount.setTextContent("1");
            autoLogon.appendChild(logonCount);
        }
        // make sure the logon count is at least 1
        int logonNum = Integer.valueOf(logonCount.getTextContent()).intValue();
        if (logonNum < 1) {
            logonCount.setTextContent("1");
        }

        e = (Element) autoLogon.getElementsByTagName("Username").item(0);
        if (null == e) {
            e = mDocument.createElement("Username");
            // Default account name used when the document has none.
            e.setTextContent("Administrator");
            autoLogon.appendChild(e);
        }

        Element password = (Element) autoLogon.getElementsByTagName("Password").item(0);
        if (null == password) {
            Element value;

            password = mDocument.createElement("Password");

            // create Value element containing the administrator's password
            value = mDocument.createElement("Value");
            // Copied in whatever form the document holds; on the getDecryptedContentWithExtras
            // path it is already plaintext, which the PlainText value of true declares.
            e = getAdministratorPassword();
            if (null != e) {
                value.setTextContent(e.getTextContent());
            }
            
            // create PlainText element containing "true"
            e = mDocument.createElement("PlainText");
            e.setTextContent("true");

            password.appendChild(value);
            // Value is appended before PlainText, fixing that child order inside Password.
            password.appendChild(e);

            autoLogon.appendChild(password);
        }
    }

    private void setLoginCommands() {
        // Makes FirstLogonCommands end with a VirtualBox completion command (only for VirtualBox
        // targets) followed by a shutdown command, numbering new entries after the highest
        // existing Order.
        Element commands = findComponentElement("oobeSystem", "Microsoft-Windows-Shell-Setup", "FirstLogonCommands");

        if (null == commands) {
            // add commands element containing all commands as children
            Element e = findComponent("oobeSystem", "Microsoft-Windows-Shell-Setup");
            commands = mDocument.createElement("FirstLogonCommands");
            // A new list gets Orders 1 and 2 for VirtualBox targets, or just the shutdown at Order
            // 1 otherwise.
            if (isVirtualBox()) {
                Element syncCommand1 = sysprepDoneCommand(1);
                Element syncCommand2 = shutdownCommand(2);
                commands.appendChild(syncCommand1);
                commands.appendChild(syncCommand2);
            } else {
                Element cmd = shutdownCommand(1);
                commands.appendChild(cmd);
            }

            e.appendChild(commands);

        } else {
            NodeList commandList;
            Element e;
            int order;
            int currentOrder;
            Element vboxControl = null;
            Element shutdown = null;

            commandList = commands.getElementsByTagName("SynchronousCommand");

            currentOrder = 0;
            // check existing commands and separate VBox commands and shutdown
            for (int i = 0; i < commandList.getLength(); i++) {
                e = (Element) commandList.item(i);
                
                //do this before anything else
                e.removeAttribute("wcm:action");
                
                // Tracks the largest Order seen, not the number of commands; non-numeric Order
                // text throws NumberFormatException, which getXmlContent wraps.
                order = Integer.valueOf(e.getElementsByTagName("Order").item(0).getTextContent());
                if (order > currentOrder) {
                    currentOrder = order;
                }

                e = (Element) e.getElementsByTagName("CommandLine").item(0);
                if (null != e) {
                    // Matching is on exact CommandLine text, so a command that differs even in
                    // spacing is not recognised and a new one is appended.
                    if (e.getTextContent().equals(getVBoxControlCommand())) {
                        vboxControl = e;
                    } else if (e.getTextContent().equals("shutdown -s -f -t 45")) {
                        shutdown = e;
                    }
                }
            }

            // Example: existing Orders 1 and 3 with neither command and a VirtualBox target: the
            // completion command gets 4, currentOrder becomes 4, and the shutdown gets 5.
            if (null == vboxControl) {
                if (isVirtualBox()) {
                    Element control = sysprepDoneCommand(currentOrder+1);
                    commands.appendChild(control);
                    // Bumped so a shutdown appended next takes the following number.
                    currentOrder++;
                }
            }

            if (null == shutdown) {
                Element cmdShutdown = shutdownCommand(currentOrder+1);
                commands.appendChild(cmdShutdown);
            }
        }
    }

    private Element sysprepDoneCommand(int order) {
        // The command line comes from getVBoxControlCommand, the same value setLoginCommands
        // compares against to detect an existing entry.
        return getSyncCommand(getVBoxControlCommand(),
                "DO NOT REMOVE! Used by VDC to determine if sysprep has finished.",
                Integer.toString(order));
    }

    private Element shutdownCommand(int order) {
        // This exact string is also what setLoginCommands matches to find an existing shutdown, so
        // the two must stay identical.
        return getSyncCommand("shutdown -s -f -t 45",
                "DO NOT REMOVE! Initiates a desktop shutdown.",
                Integer.toString(order));
    }

    private void removeAttribNS()
    {
        NodeList commandList;
        Element commands;
        Element synchCommand;

        commands = findComponentElement("oobeSystem", "Microsoft-Windows-Shell-Setup", "FirstLogonCommands");
        if (null != commands) {
            commandList = commands.getElementsByTagName("SynchronousCommand");

            for (int i = 0; i < commandList.getLength(); i++) {
                synchCommand = (Element) commandList.item(i);
                // removeAttribute takes the qualified name literally; it removes an attribute
                // written as wcm:action and does nothing when none is present.
                synchCommand.removeAttribute("wcm:action");
            }
        }
    }

    private Element getSyncCommand(String cmdLine, String description, String order) {
        Element epmethod;
        Element e;

        // Elements are created without a namespace, in CommandLine, Description, Order order; the
        // caller appends the result where it belongs.
        epmethod = mDocument.createElement("SynchronousCommand");

        e = mDocument.createElement("CommandLine");
        e.setTextContent(cmdLine);
        epmethod.appendChild(e);

        e = mDocument.createElement("Description");
        e.setTextContent(description);
        epmethod.appendChild(e);

        e = mDocument.createElement("Order");
        e.setTextContent(order);
        epmethod.appendChild(e);

        return epmethod;
    }

    private void updateComponentElement(String pass, String component, String tag, String value) {
        Element e;
        e = findComponentElement(pass, component, tag);
        e.setTextContent(value);
    }

    private Element findComponent(String pass, String componentName) {
        NodeList settings;
        NodeList components;
        Element component;
        Element e;

        // Walks all settings elements in document order, matches components inside by their name
        // attribute, and returns the first hit. getAttribute yields an empty string for a missing
        // attribute, so such elements never match a non-empty name.
        settings = mDocument.getElementsByTagName("settings");
        for (int i = 0; i < settings.getLength(); i++) {
            e = (Element) settings.item(i);
            
            if (e.getAttribute("pass").equals(pass)) {
                components = e.getElementsByTagName("component");
                for (int j = 0; j < components.getLength(); j++) {
                    component = (Element) components.item(j);
                    
                    if (component.getAttribute("name").equals(componentName)) {
                        return component;
                    }
                }
            }
        }

        // Null when the pass or component is missing, and findComponentElement passes that null
        // on.
        return null;
    }

    private Element findComponentElement(String pass, String componentName, String tagName) {
        Element e;
        Element component = findComponent(pass, componentName);
        
        if (null != component) {
            e = recursiveFindElement(component, tagName);
            return e;
        }

        return null;
    }

    private Element recursiveFindElement(Element node, String tag) {
        NodeList elements;
        NodeList children;
        Node n;
        Element e = null;

        // recursively find child elements until we find the target
        elements = node.getElementsByTagName(tag);
        // Example: if the subtree holds one match it is returned at once; with two matches in
        // separate children, each child is tried in turn and the first child subtree with exactly
        // one match wins; with none, the whole subtree is walked and null comes back.
        if (elements.getLength() == 1) {
            return (Element) elements.item(0);
        }

        children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            n = children.item(i);
            // Only element children are searched; text and comment nodes are skipped.
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                e = recursiveFindElement((Element) children.item(i), tag);
                if (null != e) {
                    return e;
                }
            }
        }

        return e;
    }

    private void loadDefaultUnattend() throws ServiceException {
    	try {
	    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        DocumentBuilder db = dbf.newDocumentBuilder();
			// Loaded from the classpath; a missing resource or a parse error surfaces as a
			// ServiceException carrying only the message, not the cause.
			mDocument = db.parse(getClass().getResourceAsStream(UNATTEND_XML));
		} catch (Exception e) {
			throw new ServiceException(e.getMessage());
		}
    }

    private Document loadXmlFromString(String content) throws ServiceException {
        Document document;
        try {
    		// setFeature throws ParserConfigurationException when the parser lacks a feature, and
    		// that is wrapped below the same way as a parse error.
    		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    	// keep external entities and DTDs out of the parsed content
	    	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    	dbf.setXIncludeAware(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // The string is encoded as UTF-8 bytes and parsed as a byte stream.
            ByteArrayInputStream contentStream = new ByteArrayInputStream(content.getBytes("UTF-8"));
            document = db.parse(contentStream);
        } catch (Exception e) {
            Logger.getLogger(this.getClass().getName()).throwing("VistaSysprep", "loadXmlFromString", e);
            throw new ServiceException("error_unattend_xml", e);
        }
        return document;
    }

    /**
     * Package-private; serializes the current mDocument without an XML declaration and with
     * indentation, so the output reflects every in-place edit made so far.
     */
    String formatOutputString() throws ServiceException {
        String returnXmlString = "";
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
	    	transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	    	transformer.setOutputProperty(OutputKeys.INDENT, "yes");

	    	StringWriter writer = new StringWriter();
	    	StreamResult streamResult = new StreamResult(writer);
	        transformer.transform(new DOMSource(mDocument), streamResult);

	        returnXmlString = writer.toString();

        } catch (Exception e) {
        	Logger.getLogger(this.getClass().getName()).throwing("VistaSysprep", "formatOutputString", e);
        	throw new ServiceException("error_unattend_xml", e);
        }
        return returnXmlString;
    }
}
