/*
 * Resolves a folder on a file server into the one Hyper-V configuration file and the one virtual
 * hard disk it must hold, and throws a ServiceException for any other layout. getExportPaths
 * validates the host and path through MultiHostDesktopProviderBaseImpl, builds the local full path
 * and calls getSingleFile once for each sub folder. validateExportDir runs the same check and
 * drops the result. getValidExportFolders lists the directories below a path and keeps, in sorted
 * order, those that getExportPaths accepts.
 */
package com.sun.vda.service.hyperv.vhd;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.MultiHostDesktopProviderBaseImpl;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * A folder holding one virtual machine exported by Hyper-V, read from a file server:
 *
 * <pre>
 *   &lt;name&gt;/Virtual Machines/&lt;id&gt;.exp      configuration
 *   &lt;name&gt;/Virtual Hard Disks/&lt;disk&gt;.vhd   hard disk
 * </pre>
 *
 * A desktop is imported from exactly one configuration and one hard disk, so a folder with
 * more of either is not a valid export folder.
 */
public class HVExportFolder
{
    private static final String CONFIG_FOLDER = "Virtual Machines";
    private static final String HARD_DISK_FOLDER = "Virtual Hard Disks";
    private static final String CONFIG_EXTENSION = ".exp";
    private static final String HARD_DISK_EXTENSION = ".vhd";

    /**
     * The files of an export folder, with full local paths.
     */
    public static class ExportPaths
    {
        public String name;
        public String configPath;
        public String hardDiskPath;

        @Override
        public String toString()
        {
            return "[" + name + "][" + configPath + "][" + hardDiskPath + "]";
        }
    }

    /**
     * Checks that the folder of the file server is a valid export folder.
     *
     * @param host file server, null for a local path
     * @param path folder of the exported machine
     * @throws ServiceException if it is not
     */
    public static void validateExportDir(String host, String path) throws ServiceException
    {
        // The paths that are found are discarded; only the exception matters here.
        getExportPaths(host, path);
    }

    /**
     * Gets the configuration and hard disk of an export folder.
     *
     * @param host file server, null for a local path
     * @param path folder of the exported machine
     * @throws ServiceException if the folder is not a valid export folder
     */
    public static ExportPaths getExportPaths(String host, String path) throws ServiceException
    {
        MultiHostDesktopProviderBaseImpl.validateNFSPath(host, path);
        File folder = new File(MultiHostDesktopProviderBaseImpl.constructFullPath(host, path));

        ExportPaths paths = new ExportPaths();
        // The export's name is the last part of the folder path, for example "Win7" for a folder
        // ending in /exports/Win7.
        paths.name = folder.getName();
        paths.configPath = getSingleFile(folder, CONFIG_FOLDER, CONFIG_EXTENSION);
        paths.hardDiskPath = getSingleFile(folder, HARD_DISK_FOLDER, HARD_DISK_EXTENSION);
        return paths;
    }

    /**
     * Lists the valid export folders below a folder of a file server, by name. Other folders
     * are skipped.
     *
     * @param server file server, null for a local path
     * @param path folder holding the export folders
     */
    public static LinkedList<ExportPaths> getValidExportFolders(String server, String path)
        throws ServiceException
    {
        MultiHostDesktopProviderBaseImpl.validateNFSPath(server, path);
        // Only directories are listed, so plain files next to the export folders never reach
        // getExportPaths.
        File[] folders = new File(MultiHostDesktopProviderBaseImpl.constructFullPath(server, path))
            .listFiles(new FileFilter() {
                public boolean accept(File file)
                {
                    return file.isDirectory();
                }
            });
        // File sorts by path, which gives the result its by-name order.
        Arrays.sort(folders);

        LinkedList<ExportPaths> exports = new LinkedList<ExportPaths>();
        for (File folder : folders) {
            try {
                // The folder path is already a full local path, so it is passed with a null host
                // and is validated and built again as a local path. Any ServiceException drops
                // just this folder.
                exports.add(getExportPaths(null, folder.getPath()));
            } catch (ServiceException e) {
                // not an export folder
            }
        }
        return exports;
    }

    /*
     * Full path of the one file with the extension (any case) in the sub folder.
     */
    private static String getSingleFile(File folder, String subFolder, final String extension)
        throws ServiceException
    {
        File[] files = new File(folder, subFolder).listFiles(new FileFilter() {
            public boolean accept(File file)
            {
                // The test lower-cases the file name, so "disk.VHD" matches ".vhd". Directories
                // and files with other extensions do not count.
                return file.isFile() && file.getName().toLowerCase().endsWith(extension);
            }
        });
        // A missing sub folder makes listFiles return null. That case, no match and several
        // matches all give the same error, which names the folder and the sub folder at fault.
        if (files == null || files.length != 1) {
            throw new ServiceException("error_hv_invalid_export_folder",
                                       new Object[]{folder.getPath(), subFolder});
        }
        return files[0].getPath();
    }
}
