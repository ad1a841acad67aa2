package com.sun.vda.service.storage;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.api.SshCertificate;
import com.sun.vda.service.persistence.PersistentStorage;
import com.sun.vda.service.vbox.SshCommandResult;
import com.sun.vda.service.vbox.SshServer;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
*  StorageFactory - a pattern class used to instantiate correct Storage class
*  (ZfsStorage, AmberStorage) depending on storage type found at a given IP address
*/
public class StorageFactory {
    public static Storage getStorage(String sStorageID) throws ServiceException {
        Storage storage = null;
        PersistentStorage vault = PersistentStorage.getFromDB(sStorageID);
        // Returns null when no storage with this id is stored.
        if (vault != null) {
            return getStorage(vault);
        }
        return storage;
    }
    
    public static Storage getStorage(PersistentStorage vault) throws ServiceException   {
        Storage storage = null;
        // Unknown type strings give null, so callers must check the result.
        String sType = vault.getType();
        if (sType.equals("AMBER")) {
            storage = new AmberStorage(vault);
        } else if (sType.equals("AMBER_COMSTAR_Q3")) {
            storage = new AmberQ3Storage(vault);
        } else if (sType.equals("ZFS")) {
            storage = new ZfsStorage(vault);
        }
        return storage;
    }

    /*
    * Create Storage
    *
    * If the storage is not a known type of storage it will return null
    *
    * @param sStorageIP              The hostname or IP address of the Storage to look for
    * @param nSshPort                The Ssh port of the storage
    * @param sUsername               The Username to log into the storage with
    * @param sPassword               The Password for the supplied Username
    * @param serverCert              The SSH server certificate
    * @param sDiskType               The disk format type
    */
    public static Storage getStorage(String sStorageIP, int nSshPort, String sUsername, String sPassword, SshCertificate serverCert, String sDiskType) throws ServiceException {
        boolean supportsWriteCache = false;
        // Detection opens an SSH session. Amber types open further sessions to read the version
        // for COMSTAR and write cache support.
        String sType = detectStorageType(sStorageIP, nSshPort, sUsername, sPassword, serverCert);
        Storage storage = null;

        if (sType.equals("ZFS")) {
            storage = new ZfsStorage(sStorageIP, nSshPort, sUsername, sPassword, serverCert, sDiskType);
        } else if (sType.equals("AMBER")) {
            storage = new AmberStorage(sStorageIP, nSshPort, sUsername, sPassword, serverCert, sDiskType);
            Hashtable<String, Object> optionals = new Hashtable<String, Object>();
            supportsWriteCache = supportsWriteCache(sStorageIP, nSshPort, sUsername, sPassword, serverCert);
            // Amber variants carry enableWriteCache as an optional, derived from the version black
            // list.
            optionals.put("enableWriteCache", new Boolean(supportsWriteCache));
            ((AmberStorage) storage).setOptionals(optionals);
        } else if (sType.equals("AMBER_COMSTAR_Q3")){
            storage = new AmberQ3Storage(sStorageIP, nSshPort, sUsername, sPassword, serverCert, sDiskType);
            Hashtable<String, Object> optionals = new Hashtable<String, Object>();
            supportsWriteCache = supportsWriteCache(sStorageIP, nSshPort, sUsername, sPassword, serverCert);
            optionals.put("enableWriteCache", new Boolean(supportsWriteCache));
            ((AmberQ3Storage) storage).setOptionals(optionals);
        }
        return storage;
    }

    /*
    * Get the ssh server certificate
    *
    * @param sTargetIP               The hostname or IP address of the Storage to look for
    * @param nTargetPort             The port number for the SSH connection
    * @return SshCertificate         The Ssh Certificate
    */
    public static SshCertificate getCertificate(String sTargetIP, int nTargetPort) throws ServiceException {
        return SshServer.getCertificate(sTargetIP, nTargetPort);
    }

    /*
    * Get Pools
    *
    * Returns a list of pool names
    *
    * @param sStorageIP              The hostname or IP address of the Storage to look for
    * @param nSshPort                The Ssh port of the storage
    * @param sUsername               The Username to log into the storage with
    * @param sPassword               The Password for the supplied Username
    * @param serverCert              The SSH server certificate
    * @return List of pool names
    */
    public static LinkedList<String> getPools(String sStorageIP, int nSshPort, String sUsername, String sPassword, SshCertificate serverCert) throws ServiceException {
        String sType = detectStorageType(sStorageIP, nSshPort, sUsername, sPassword, serverCert);
        if (sType.equals("ZFS")) {
            String sGetPools = "zpool list -H";
            LinkedList<String> llNames = new LinkedList<String>();
            SshCommandResult result = SshServer.executeCommand(sGetPools, sStorageIP, nSshPort, sUsername, sPassword, serverCert);

            Collection<String> strOutput = result.getOutput();
            // A non-zero exit code or missing output yields an empty list, not an error.
            if (result.getExitCode() == 0 && strOutput != null) {
                for (String sLine: result.getOutput()) {
                    // "zpool list -H" prints no header and starts each line with the pool name, so
                    // only the first token of each line is kept.
                    llNames.add(new StringTokenizer(sLine).nextToken() );
                }
            }
            return llNames;
        } else if (sType.equals("AMBER") || sType.equals("AMBER_COMSTAR_Q3")){
            String sGetPools = "script run('cd /') ; run('shares') ;stdout = run('list') ; print(stdout)";
            LinkedList<String> llNames = new LinkedList<String>();
            SshCommandResult result = SshServer.executeCommand(sGetPools, sStorageIP, nSshPort, sUsername, sPassword, serverCert);

            Collection<String> strOutput = result.getOutput();
            if (result.getExitCode() == 0 && strOutput != null) {
                for (String sLine: result.getOutput()) {
                    // Amber output is taken as one share name per line, unchanged.
                    llNames.add(sLine);
                }
            }
            return llNames;
        } else {
            throw new ServiceException("error_internal", new Object[0]);
        }
    }

    public static String detectStorageType(String targetName, int nTargetPort, String sUsername, String sPassword, SshCertificate serverCert) throws ServiceException {
        String sType = null;
        String sDetectPlatformCommand = "echo";
        SshCommandResult result = SshServer.executeCommand(sDetectPlatformCommand, targetName, nTargetPort, sUsername, sPassword, serverCert);

        // A storage on which "echo" exits with 0 is treated as ZFS. Every other storage is treated
        // as Amber, and its appliance version decides between the COMSTAR and the older variant.
        if (result.getExitCode() == 0 )
        {
            return sType = "ZFS";
        } else if (supportsComstar(targetName, nTargetPort, sUsername, sPassword, serverCert)) {
            return sType = "AMBER_COMSTAR_Q3";
        } else {
            return sType = "AMBER";
        }
    }

    private static boolean supportsWriteCache(String targetName, int sshPort, String sUsername, String sPassword, SshCertificate serverCert) {
        //create black list of versions which do not support writeCache for iscsitadm
        String current_Version = getVersion(targetName, sshPort,sUsername,sPassword, serverCert);
        Vector<String> black_list = new Vector<String>();
        black_list.add("2008.10.23,1-0");
        black_list.add("2008.11.20.0.1,1-1.0");
        black_list.add("2008.11.20.0.1,1-1.1");
        // Versions on this list get the write cache disabled; every other version string gets it
        // enabled.
        if(black_list.contains(current_Version))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    private static boolean supportsComstar(String targetName, int sshPort, String sUsername, String sPassword, SshCertificate serverCert){
        String current_Version = getVersion(targetName, sshPort, sUsername, sPassword, serverCert);
        // Expects a version beginning "YYYY.MM". The major part is the text before the first dot,
        // and the minor part is the two characters after it. Example: "2009.09.x" gives 2009 and
        // 9, which supports COMSTAR; "2008.10.23,1-0" gives 2008, which does not.
        if (current_Version.indexOf(".") < 0) {
            return false;
        }
        int major_version = Integer.parseInt(current_Version.substring(0, current_Version.indexOf(".")));
        int minor_version = Integer.parseInt(current_Version.substring(current_Version.indexOf(".") + 1,current_Version.indexOf(".") + 3));
        if(major_version > 2009)
        {
            return true;
        }
        else if(major_version == 2009){
                if(minor_version >= 9){
                    return true;
                }
                else{
                    return false;
                }

        }
        else{
            return false;
        }
    }

    private static String getVersion(String targetName, int sshPort, String sUsername, String sPassword, SshCertificate serverCert){
        String s_Version = "";
        try {
            String sGetVersionCommand = "script run('cd /') ; run('configuration') ;run('version') ; stdout = run('get version') ; print(stdout)";
            SshCommandResult result = SshServer.executeCommand(sGetVersionCommand, targetName, sshPort, sUsername, sPassword, serverCert);
            if (result.getExitCode() == 0){

                Collection col = result.getOutput();
                String s;
                for (Iterator i = col.iterator(); i.hasNext();) {
                    s = (String) i.next();
                    if(s.contains("version")){
                        // Returns the trimmed text after the first '=' of the first output line
                        // containing "version". If no line matches, or the command fails or
                        // throws, the initial value is returned.
                        s_Version = (s.substring(s.indexOf("=")+1)).trim();
                        return s_Version;
                    }
                }
                
            }

        } catch (Exception ex) {
            Logger.getLogger(StorageFactory.class.getName()).log(Level.SEVERE, null, ex);
        }
        return s_Version;
    }
}
