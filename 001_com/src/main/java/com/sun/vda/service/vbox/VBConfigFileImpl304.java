/*
 * Answers every getter by evaluating an absolute XPath expression against the parsed document.
 * getValue returns the first matching node's value or null, and getNodes, getMegabytes and
 * getBoolean build on it. Sizes stored in megabytes are scaled to bytes, and OS type ids are
 * mapped onto VBDesktop.OSType. The document is only read, so the getters may be called in any
 * order after construction.
 */
package com.sun.vda.service.vbox;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a machine settings file as written by VirtualBox 3.0.4 (settings
 * version 1.8). The document must have been parsed namespace unaware.
 */
public class VBConfigFileImpl304 implements VBConfigFile {
    /**
     * Bytes per megabyte, as RAM and VRAM are stored in megabytes: RAMSize="512" gives 512 *
     * 1048576 = 536870912 bytes.
     */
    private static final long ONE_MB = 1048576L;

    private Document mDocument;
    /**
     * XPath objects may not be used by several threads at once, so neither should one instance of
     * this class.
     */
    private XPath mXPath = XPathFactory.newInstance().newXPath();

    public VBConfigFileImpl304(Document document) {
        mDocument = document;
    }

    /**
     * Converts an OS type id of VirtualBox 3.0 (e.g. "WindowsXP") to the name
     * of the matching VBDesktop.OSType (e.g. "winxp"); any other id gives
     * "unknown".
     */
    public static String convertToLegacy(String osTypeId) {
        // Kept for any id not listed below, including null from a missing attribute.
        VBDesktop.OSType osType = VBDesktop.OSType.unknown;

        if ("WindowsNT4".equals(osTypeId)) {
            osType = VBDesktop.OSType.winnt4;
        } else if ("Windows2000".equals(osTypeId)) {
            osType = VBDesktop.OSType.win2k;
        } else if ("WindowsXP".equals(osTypeId)) {
            osType = VBDesktop.OSType.winxp;
        } else if ("Windows2003".equals(osTypeId)) {
            osType = VBDesktop.OSType.win2k3;
        } else if ("Windows2008".equals(osTypeId)) {
            osType = VBDesktop.OSType.win2k8;
        } else if ("WindowsVista".equals(osTypeId)) {
            osType = VBDesktop.OSType.winvista;
        } else if ("Windows7".equals(osTypeId)) {
            osType = VBDesktop.OSType.win7;
        } else if ("Ubuntu".equals(osTypeId)) {
            osType = VBDesktop.OSType.ubuntu;
        } else if ("Solaris".equals(osTypeId)) {
            osType = VBDesktop.OSType.solaris;
        } else if ("OpenSolaris".equals(osTypeId)) {
            osType = VBDesktop.OSType.opensolaris;
        }

        return osType.toString();
    }

    public String getName() {
        return getValue("/VirtualBox/Machine/@name");
    }

    public VBDesktop.OSType getOsType() {
        // A missing OSType attribute reaches convertToLegacy as null and yields the unknown type.
        return VBDesktop.OSType.valueOf(convertToLegacy(getValue("/VirtualBox/Machine/@OSType")));
    }

    public Long getMemory() {
        return getMegabytes("/VirtualBox/Machine/Hardware/Memory/@RAMSize");
    }

    public Long getProcessorCount() {
        String value = getValue("/VirtualBox/Machine/Hardware/CPU/@count");
        // A non-numeric count throws NumberFormatException.
        return value == null ? null : Long.valueOf(value);
    }

    public boolean getHwVirtEnabled() {
        // parseBoolean gives false for null, so an absent element counts as disabled; only "true",
        // in any letter case, enables it.
        return Boolean.parseBoolean(getValue("/VirtualBox/Machine/Hardware/CPU/HardwareVirtEx/@enabled"));
    }

    public Long getVideoMemory() {
        return getMegabytes("/VirtualBox/Machine/Hardware/Display/@VRAMSize");
    }

    /**
     * @return the bus ("IDE", "SATA" or "SCSI") of the controller that the
     * first hard disk is attached to.
     */
    public String getHardDiskBus() {
        // Takes the controller name of the first attachment in document order, at any depth below
        // Machine.
        String controller = getValue("/VirtualBox/Machine//HardDiskAttachment/@controller");
        if (controller == null) {
            return null;
        }

        NodeList controllers = getNodes("/VirtualBox/Machine//StorageController");
        for (int i = 0; i < controllers.getLength(); i++) {
            Element element = (Element) controllers.item(i);
            // Controllers are matched by name, and the type decides the bus: "AHCI" gives SATA,
            // "LsiLogic" or "BusLogic" gives SCSI, and any other type, such as "PIIX4", gives IDE.
            if (controller.equals(element.getAttribute("name"))) {
                String type = element.getAttribute("type");
                if ("AHCI".equals(type)) {
                    return "SATA";
                } else if ("LsiLogic".equals(type) || "BusLogic".equals(type)) {
                    return "SCSI";
                }
                return "IDE";
            }
        }

        // An attachment that names no declared controller yields null.
        return null;
    }

    public String getIdeController() {
        // Returns the type of the first IDE chipset controller found, or null when there is none.
        return getValue("/VirtualBox/Machine//StorageController"
                + "[@type='PIIX3' or @type='PIIX4' or @type='ICH6']/@type");
    }

    public String getAudioAdapterType() {
        return getValue("/VirtualBox/Machine/Hardware/AudioAdapter/@controller");
    }

    public Boolean getAudioAdapterEnabled() {
        return getBoolean("/VirtualBox/Machine/Hardware/AudioAdapter/@enabled");
    }

    public Boolean getSATAEnabled() {
        // Never null: true when at least one AHCI controller is declared.
        return getNodes("/VirtualBox/Machine//StorageController[@type='AHCI']").getLength() > 0;
    }

    public Boolean getHwVirtNestedPagingEnabled() {
        return getBoolean("/VirtualBox/Machine/Hardware/CPU/HardwareVirtExNestedPaging/@enabled");
    }

    public Boolean getPaeEnabled() {
        return getBoolean("/VirtualBox/Machine/Hardware/CPU/PAE/@enabled");
    }

    public Boolean getAcpiEnabled() {
        return getBoolean("/VirtualBox/Machine/Hardware/BIOS/ACPI/@enabled");
    }

    public Boolean getIoApicEnabled() {
        return getBoolean("/VirtualBox/Machine/Hardware/BIOS/IOAPIC/@enabled");
    }

    public String getNetworkAdapterType(int slot) {
        return getValue(getAdapterPath(slot) + "/@type");
    }

    public Boolean getNetworkAdapterEnabled(int slot) {
        return getBoolean(getAdapterPath(slot) + "/@enabled");
    }

    public String getNetworkAdapterAttachment(int slot) {
        String adapter = getAdapterPath(slot);
        // A missing adapter yields null, so callers can tell it apart from a NAT adapter.
        if (getNodes(adapter).getLength() == 0) {
            return null;
        }
        // HostInterface is the older name of the bridged attachment.
        if (getNodes(adapter + "/BridgedInterface | " + adapter + "/HostInterface").getLength() > 0) {
            return "HOST";
        }
        return "NAT";
    }

    public String getBootDevice(int position) {
        // Positions in the file count from 1, so position 0 selects Order[@position='1'].
        return getValue("/VirtualBox/Machine/Hardware/Boot/Order[@position='" + (position + 1) + "']/@device");
    }

    public String getSharedFolderName(int index) {
        return getValue(getSharedFolderAttribute(index, "name"));
    }

    public String getSharedFolderPath(int index) {
        return getValue(getSharedFolderAttribute(index, "hostPath"));
    }

    public boolean getSharedFolderWritable(int index) {
        // An absent folder or attribute gives null, which parseBoolean turns into false.
        return Boolean.parseBoolean(getValue(getSharedFolderAttribute(index, "writable")));
    }

    private String getAdapterPath(int slot) {
        // The slot goes in unchanged, so slot numbers are those written in the file, not shifted
        // like folder indexes.
        return "/VirtualBox/Machine/Hardware/Network/Adapter[@slot='" + slot + "']";
    }

    private String getSharedFolderAttribute(int index, String attribute) {
        // XPath positions count from 1, so index 0 selects the first SharedFolder element.
        return "/VirtualBox/Machine/Hardware/SharedFolders/SharedFolder[" + (index + 1) + "]/@" + attribute;
    }

    private Long getMegabytes(String expression) {
        String value = getValue(expression);
        // Uses long arithmetic; a non-numeric value throws NumberFormatException.
        return value == null ? null : Long.valueOf(value) * ONE_MB;
    }

    private Boolean getBoolean(String expression) {
        String value = getValue(expression);
        // Boolean.valueOf treats anything but "true", ignoring case, as false; only an absent
        // value gives null.
        return value == null ? null : Boolean.valueOf(value);
    }

    private String getValue(String expression) {
        try {
            // NODE yields the first match in document order; every expression here ends in an
            // attribute, whose node value is the attribute text.
            Node node = (Node) mXPath.evaluate(expression, mDocument, XPathConstants.NODE);
            return node == null ? null : node.getNodeValue();
        } catch (XPathExpressionException e) {
            // Expressions are built in this class, so a malformed one is rethrown unchecked, with
            // the expression as message.
            throw new IllegalArgumentException(expression, e);
        }
    }

    private NodeList getNodes(String expression) {
        try {
            return (NodeList) mXPath.evaluate(expression, mDocument, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException(expression, e);
        }
    }
}
