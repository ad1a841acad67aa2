/*
 * Builds export folder trees under a JUnit temporary folder and runs HVExportFolder's validation,
 * path lookup and folder scan on them. Every tree gets a Virtual Machines folder holding one .exp
 * file and a Virtual Hard Disks folder holding the named disks. Only the disk count differs
 * between the trees: zero, one or two.
 */
package com.sun.vda.service.hyperv.vhd;

import com.sun.vda.service.api.ServiceException;

import java.io.File;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HVExportFolderTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void exportFolderNeedsOneConfigurationAndOneHardDisk() throws Exception {
        File valid = exportFolder("xpdesk", "disk.vhd");
        File twoDisks = exportFolder("twodisks", "a.vhd", "b.VHD");
        exportFolder("nodisk");

        HVExportFolder.validateExportDir(null, valid.getPath());
        // The null first argument is passed to every HVExportFolder call here; the expected paths
        // are the tree's own files, so the lookup must return full paths under the given folder.
        HVExportFolder.ExportPaths paths = HVExportFolder.getExportPaths(null, valid.getPath());
        Assert.assertEquals("xpdesk", paths.name);
        Assert.assertEquals(new File(valid, "Virtual Machines/1234.exp").getPath(), paths.configPath);
        Assert.assertEquals(new File(valid, "Virtual Hard Disks/disk.vhd").getPath(), paths.hardDiskPath);

        try {
            HVExportFolder.validateExportDir(null, twoDisks.getPath());
            Assert.fail("two hard disks accepted");
        } catch (ServiceException e) {
            Assert.assertEquals("error_hv_invalid_export_folder", e.getMessageCode());
        }

        // All three trees lie under the root, and only the one with exactly one disk may be
        // listed, so both the disk-less and the two-disk trees must be left out.
        Assert.assertEquals(1, HVExportFolder.getValidExportFolders(null, mFolder.getRoot().getPath()).size());
    }

    private File exportFolder(String name, String... disks) throws IOException {
        // newFolder with two names creates name/Virtual Machines, so its parent is the export
        // folder itself.
        File folder = mFolder.newFolder(name, "Virtual Machines").getParentFile();
        new File(folder, "Virtual Machines/1234.exp").createNewFile();
        new File(folder, "Virtual Hard Disks").mkdir();
        for (String disk : disks) {
            new File(folder, "Virtual Hard Disks/" + disk).createNewFile();
        }
        return folder;
    }
}
