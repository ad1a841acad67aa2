/*
 * Turns a Volume into a raw device path that can be used, and removes that access again. The
 * constructor decides once whether the volume's storage host is this machine. For a local host,
 * open() builds a zvol path directly. For a remote host, open() drives iscsiadm to list the
 * target, enable static discovery, add a static configuration for the target and poll until the
 * device appears. getPath() and getIqn() return what the last successful open() stored, and
 * close() removes the static configuration only for remote volumes that are not already closed.
 * All external work runs system commands and reads their standard output, and each failure point
 * raises a ServiceException carrying its own step code.
 */
package com.sun.vda.service.storage;

import com.sun.vda.service.api.ServiceException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resolves paths to block devices from volumes
 * Remote volumes are attached as iSCSI block devices,
 * local volumes are used directly through their zvol path
 */
public class BlockDevice {
    
    // iqn of the target
    private String msIqn;
    
    /**
     * Device path filled in by open(). It is null until open() has run, and it keeps its previous
     * value when open() throws before assigning it.
     */
    private String msPath;
    
    // name of the zfs volume to be connected
    private String msZfsVolumeName;
    
    // iscsi Volume
    private Volume mVolume;
    
    // true if the storage node of the volume is this host
    private boolean mbIsLocal = false; 
    
    /**
     * Keeps close() from removing the static configuration twice. open() clears it, and
     * close(String) sets it before running any command, so even a failed close counts as closed.
     */
    private boolean mbHasBeenClosed = false;
    
    /**
     * Prefix for local volumes: with pool "tank" and volume "vol1", open() builds
     * "/dev/zvol/rdsk/tank/vol1".
     */
    private static final String ZVOL_PATH = "/dev/zvol/rdsk/";
    
    /**
     * Absolute path of the iSCSI admin command, used for every list, modify, add and remove call
     * in this class.
     */
    private static final String ISCSIADM_PATH = "/usr/sbin/iscsiadm";
    
    // logging facility
    private Logger mLogger = Logger.getLogger(BlockDevice.class.getName());
    
    /**
     * Creates a block device object
     * 
     * @param volume to open
     * @throws com.sun.vda.service.api.ServiceException
     */
    public BlockDevice(Volume volume) throws ServiceException{
        mVolume = volume;
        msZfsVolumeName = volume.getName();
        // Locality is resolved only here. A later change of the storage's address is not seen by
        // open() or close() until a new BlockDevice is created.
        mbIsLocal = isLocal(mVolume.getStorage().getIpOrDnsName());
    }
    
    /**
     * Retrieves the path to the block device
     * 
     * @return path to the block device
     */
    public String getPath(){
        return msPath;
    }
    
    /**
     * Retrieves the target iqn
     * 
     * @return
     */
    public String getIqn(){
        return msIqn;
    }
    
    /**
     * Retrieves if the target is local or not
     * 
     * @return true if local, false otherwise
     */
    public boolean isLocal(){
        return mbIsLocal;
    }    
    
    /**
     * Opens the volume and retrieves the path to the block device
     * 
     * @param local not used
     * @throws com.sun.vda.service.api.ServiceException in case opening fails
     */
    public void open(boolean local) throws ServiceException{
        // Reset so that a device reopened after close() can be closed again.
        mbHasBeenClosed = false;
        // Refreshes the volume from persistence so that the iqn, LUN and storage read below are
        // current.
        mVolume.update();
        String iqn = "";
        String path = "";
        Storage storage = mVolume.getStorage();
        
        // handle local connections differently
        if(mbIsLocal){
            iqn = "";
            // Local volumes need no iSCSI access: the iqn stays empty and the zvol path is used as
            // is, without running any command.
            path = ZVOL_PATH + storage.getZfsPoolname() + "/" + msZfsVolumeName;
            msIqn = iqn;
            msPath = path;
            return;
        }
        
        // connect to the remote target using static discovery
        BufferedReader reader = null;
        iqn = mVolume.getIqn();
        // The architecture chooses the suffix appended to the device name below: "s2" on sparc and
        // "p0" everywhere else.
        boolean isSparc =  "sparc".equals(System.getProperty("os.arch"));
        
        try{
            String adress = "";
            // see if we can get the path in one try
            Process process = Runtime.getRuntime().exec(new String[]{ISCSIADM_PATH, "list", "target", "-S", iqn});
            reader = new BufferedReader( new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            boolean bTargetName = true;
            // The scan first looks for a "LUN:" line whose number equals the volume's LUN. It then
            // switches to reading device lines and stops at the next "LUN:" line, so only the
            // device listed under the matching LUN is taken.
            while(line != null && !(!bTargetName && line.contains("LUN:"))){
                if(bTargetName){
                    if(line.contains("LUN:")){
                        // Everything after "LUN:" must parse as a long. Otherwise
                        // NumberFormatException is thrown, and none of the catch blocks below
                        // handle it.
                        long lun = Long.parseLong(line.substring(line.indexOf("LUN:") + "LUN:".length()).trim());
                        if(lun == mVolume.getLun()){
                            bTargetName = false;
                        }
                    }
                }
                else{
                    if(line.contains("/dev/rdsk")){
                        // Takes the text from "/dev/rdsk" onward and swaps its last two characters
                        // for the suffix. For example, "/dev/rdsk/c2t1d0s2" stays
                        // "/dev/rdsk/c2t1d0s2" on sparc and becomes "/dev/rdsk/c2t1d0p0"
                        // elsewhere.
                        adress = line.substring(line.indexOf("/dev/rdsk")).trim();
                        if(isSparc){
                            path = adress.substring(0, adress.length() - 2) + "s2";
                        }
                        else{
                            path = adress.substring(0, adress.length() - 2) + "p0";
                        }
                    }
                }
                line = reader.readLine();
            }
            
            // error if the listing fails
            if (process.waitFor() != 0){
                throw new ServiceException("error_zfs_open", new Object[]{msZfsVolumeName, storage.getIpOrDnsName(), "1"});
            } 
            reader.close();
            
            // fill the values in the instance
            if(path.length() > 0){
                // Stores an early hit right away. The discovery and static configuration steps
                // below still run in that case.
                msIqn = iqn;
                msPath = path;
            }
            
            // enable static discovery
            process = Runtime.getRuntime().exec(new String[]{ISCSIADM_PATH, "modify", "discovery", "--static", "enable"});
            if (process.waitFor() != 0){
                throw new ServiceException("error_zfs_open", new Object[]{msZfsVolumeName, storage.getIpOrDnsName(), "2"});
            }      
            
            // add static configuration for the target address
            InetAddress addr = InetAddress.getByName(storage.getIpOrDnsName());
            String ip = addr.getHostAddress();
            
            process = Runtime.getRuntime().exec(new String[]{ISCSIADM_PATH, "add", "static-config", iqn + "," + ip});
            reader = new BufferedReader( new InputStreamReader(process.getInputStream()));
            line = reader.readLine();
            // there should be no output here
            if(line != null && line.length() > 0){
                throw new ServiceException("error_zfs_open", new Object[]{msZfsVolumeName, storage.getIpOrDnsName(), "3"});
            }
            if (process.waitFor() != 0){
                throw new ServiceException("error_zfs_open", new Object[]{msZfsVolumeName, storage.getIpOrDnsName(), "4"});
            }   
            reader.close();
            
            // now we try to get the path again several times
            int tryNo = 10;
            // Polls at most 10 times, sleeping before each listing so the new device has time to
            // appear. The loop ends as soon as a path is parsed, and it does not run at all if the
            // first listing already found one.
            while(tryNo > 0 && path.length() == 0){
                Storage.sleep(1);
                tryNo--;
                process = Runtime.getRuntime().exec(new String[]{ISCSIADM_PATH, "list", "target", "-S", iqn});
                reader = new BufferedReader( new InputStreamReader(process.getInputStream()));
                line = reader.readLine();
                bTargetName= true;
                while(line != null && !(!bTargetName && line.contains("LUN:"))){
                    if(bTargetName){
                        if(line.contains("LUN:")){
                            long lun = Long.parseLong(line.substring(line.indexOf("LUN:") + "LUN:".length()).trim());
                            if(lun == mVolume.getLun()){
                                bTargetName = false;
                            }
                        }
                    }
                    else{
                        if(line.contains("/dev/rdsk")){
                            adress = line.substring(line.indexOf("/dev/rdsk")).trim();
                            if(isSparc){
                                path = adress.substring(0, adress.length() - 2) + "s2";
                            }
                            else{
                                path = adress.substring(0, adress.length() - 2) + "p0";
                            }
                        }
                    }
                    line = reader.readLine();
                }

                if (process.waitFor() != 0){
                    throw new ServiceException("error_zfs_open", new Object[]{msZfsVolumeName, storage.getIpOrDnsName(), "5"});
                }    
                reader.close();
            }
            // If every attempt ends without a device line, open() fails with the same step code as
            // a failed listing.
            if(path.length() == 0){
                throw new ServiceException("error_zfs_open", new Object[]{msZfsVolumeName, storage.getIpOrDnsName(), "5"});
            }
        }
        catch(InterruptedException e){
            mLogger.log(Level.SEVERE, null, e);
            throw new ServiceException("error_zfs_open", new Object[]{msZfsVolumeName, storage.getIpOrDnsName(), "6"});
        }
        catch(IOException e){
            mLogger.log(Level.SEVERE, null, e);
            throw new ServiceException("error_zfs_open", new Object[]{msZfsVolumeName, storage.getIpOrDnsName(), "7"});
        }
        
        finally{
            // Runs on every exit path. Closing an already closed reader does nothing. Any
            // exception from close, including when no reader was created, is dropped so it cannot
            // replace the exception already being thrown.
            try{
                reader.close();
            }
            catch(Exception ee){}
        }
        
        // fill the values in the instance
        msIqn = iqn;
        // Reached only when no exception was thrown, so after a failure msIqn and msPath keep
        // their previous values.
        msPath = path;
    }
    
    /**
     * Closes the instance and remvoes resources allocated to the block device
     * 
     * @throws com.sun.vda.service.api.ServiceException in case resources are still busy
     */
    public void close() throws ServiceException{
        // Local volumes have no static configuration to remove. A second close() without a reopen
        // in between does nothing.
        if(!mbIsLocal && !mbHasBeenClosed){
            close(msIqn);
        }
    }  
    
    /**
     * Closes the volume and remvoes resources allocated to the block device
     * 
     * @param name static configuration of the target to remove
     * @throws com.sun.vda.service.api.ServiceException in case resources are still busy
     */
    public void close(String name) throws ServiceException{
        // Set before any command runs, so close() will not try again after this call fails.
        mbHasBeenClosed = true;
        String line = "";
        BufferedReader reader = null;
        Storage storage = mVolume.getStorage();
        
        try{
            // see if we can do one simple remove
            Process process = Runtime.getRuntime().exec(new String[]{ISCSIADM_PATH, "remove", "static-config", name});
            reader = new BufferedReader( new InputStreamReader(process.getInputStream()));
            line = reader.readLine();
            
            // there should be no output here
            if(line != null && line.length() > 0){
                throw new ServiceException("error_zfs_close", new Object[]{name, storage.getIpOrDnsName(), "1"});
            }

            // error if the remove fails
            if (process.waitFor() != 0){
                throw new ServiceException("error_zfs_close", new Object[]{name, storage.getIpOrDnsName(), "2"});
            }   
            
            // now try to clean out devfs
            process = Runtime.getRuntime().exec(new String[]{"/usr/sbin/devfsadm", "-C"});
            if (process.waitFor() != 0){
                throw new ServiceException("error_zfs_close", new Object[]{name, storage.getIpOrDnsName(), "3"});
            }              
        }
        catch(InterruptedException e){
            mLogger.log(Level.SEVERE, null, e);
            throw new ServiceException("error_zfs_close", new Object[]{name, storage.getIpOrDnsName(), "4"});
        }
        catch(IOException e){
            mLogger.log(Level.SEVERE, null, e);
            throw new ServiceException("error_zfs_close", new Object[]{name, storage.getIpOrDnsName(), "5"});
        }
        
        finally{
            try{
                reader.close();
            }
            catch(Exception ee){}
        }
    } 
    
    /**
     * Checks if a node is local or remote
     * 
     * @param ipOrDnsName of node
     * @return true if local, false otherwise
     */
    private boolean isLocal(String ipOrDnsName){
        Boolean bLocal = false;
        InetAddress addresses[] = null;
        
        try{
            // retrieve addresses
            addresses = InetAddress.getAllByName(ipOrDnsName);
            for(int i = 0; i < addresses.length; i++){
                if(NetworkInterface.getByInetAddress(addresses[i]) != null){
                    bLocal = true;
                    break;
                }
            }
        }
        
        // in case we fail we return false
        catch(Exception e){
            // Any failure, such as a host name that cannot be resolved, yields false instead of an
            // exception.
            return false;
        }
        return bLocal;
    }    
    
    /**
    * Retrieves the iqn of the local initiator node
    * 
    * @return iqn of the initiator node, empty if none is listed
    * @throws com.sun.vda.service.api.ServiceException if it cannot retrieve iqn
    */
    public static String getNodeName() throws ServiceException{
        // Stays empty when no output line contains "iqn.".
        String name = "";
        BufferedReader reader = null;

        try {
            String line = "";
            Process process = Runtime.getRuntime().exec(new String[]{ISCSIADM_PATH, "list", "initiator-node"});

            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            line = reader.readLine();

            // look for the line holding the initiator iqn
            while(line != null){
                if(line.contains("iqn."))
                {
                    // Keeps the text after the first colon only. For example, the line "Initiator
                    // node name: iqn.x:y" yields "iqn.x:y", because later colons are part of the
                    // name.
                    name = line.substring(line.indexOf(":") + 1).trim();  
                    break;
                }
                line = reader.readLine();
            }
        }
        catch(IOException e){
            Logger.getLogger(BlockDevice.class.getName()).log(Level.SEVERE, null, e);
            // Failing to start or read the command is logged and rethrown as a ServiceException
            // without the cause attached.
            throw new ServiceException("Error during node name retrieval", new Object[0]);
        }
        finally {
            try{
                reader.close();
            }
            catch(Exception ee){}
        }
        return name;
    }
}
