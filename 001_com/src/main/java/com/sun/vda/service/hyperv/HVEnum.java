/*
 * Maps Hyper-V resource kinds to the values written into WQL filters and
 * Msvm_ResourceAllocationSettingData properties.
 */
package com.sun.vda.service.hyperv;

/**
 * Hyper-V enumerations.
 */
public class HVEnum
{
    /**
     * Known resource types.
     */
    enum ResourceType
    {
        Memory (4),
        EthernetAdapter(10),
        DVDDrive(16),
        StorageExtent(21),
        Disk(22);
        
        /**
         * label() renders this code as decimal text, so Disk gives "22", for WQL filters and
         * uint16 properties.
         */
        private int mCode;
        
        public int code ()
        {
            return mCode;
        }
        
        public String label ()
        {
            return String.valueOf(mCode);
        }
        
        ResourceType (int code)
        {
            mCode = code;
        }
    }
    
    /**
     * Known resource sub-types.
     */
    enum ResourceSubType
    {
        Memory ("Microsoft Virtual Machine Memory"),
        DiskPhysical("Microsoft Physical Disk Drive"),
        DVDSynthetic("Microsoft Synthetic DVD Drive"),
        DVDLogical("Microsoft Virtual CD/DVD Disk"),
        EthernetSynthetic("Microsoft Synthetic Ethernet Port");
        
        /**
         * Sent verbatim as the ResourceSubType string of a new allocation setting.
         */
        private String mLabel;
        
        public String label ()
        {
            return mLabel;
        }
        
        ResourceSubType (String label)
        {
            mLabel = label;
        }
    }
}
