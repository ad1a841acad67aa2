/*
 * Opens the machine304.xml resource through VBConfigFileFactory and checks the parsed settings,
 * then checks the OS type name mapping of VBConfigFileImpl304.convertToLegacy. The getters return
 * object types, so a setting that is absent comes back as null. An index past the last network
 * adapter, boot device or shared folder gives null rather than an exception.
 */
package com.sun.vda.service.vbox;

import java.io.File;

import org.junit.Assert;
import org.junit.Test;

public class VBConfigFileTest {

    @Test
    public void readMachineSettings() throws Exception {
        File file = new File(getClass().getResource("machine304.xml").toURI());
        VBConfigFile config = VBConfigFileFactory.openConfigFile(file);

        Assert.assertEquals("xpdesk", config.getName());
        Assert.assertEquals(VBDesktop.OSType.winxp, config.getOsType());
        // Sizes come back in bytes: 512 MB is 512 × 1048576 = 536870912.
        Assert.assertEquals(Long.valueOf(512L * 1048576L), config.getMemory());
        Assert.assertEquals(Long.valueOf(2), config.getProcessorCount());
        Assert.assertTrue(config.getHwVirtEnabled());
        Assert.assertEquals(Long.valueOf(16L * 1048576L), config.getVideoMemory());
        Assert.assertEquals("SATA", config.getHardDiskBus());
        Assert.assertEquals("PIIX4", config.getIdeController());
        Assert.assertEquals(Boolean.TRUE, config.getSATAEnabled());
        Assert.assertEquals(Boolean.FALSE, config.getIoApicEnabled());
        Assert.assertEquals("82540EM", config.getNetworkAdapterType(0));
        Assert.assertEquals("HOST", config.getNetworkAdapterAttachment(0));
        Assert.assertEquals("NAT", config.getNetworkAdapterAttachment(1));
        Assert.assertNull(config.getNetworkAdapterType(2));
        Assert.assertEquals("DVD", config.getBootDevice(1));
        Assert.assertNull(config.getBootDevice(2));
        Assert.assertEquals("/export/data", config.getSharedFolderPath(0));
        Assert.assertTrue(config.getSharedFolderWritable(0));
        Assert.assertNull(config.getSharedFolderName(1));
    }

    @Test
    public void convertToLegacyNamesOSType() {
        // Newer OS type names map to older short names, and Other maps to unknown.
        Assert.assertEquals("win2k8", VBConfigFileImpl304.convertToLegacy("Windows2008"));
        Assert.assertEquals("unknown", VBConfigFileImpl304.convertToLegacy("Other"));
    }
}
