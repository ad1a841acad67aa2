/*
 * Gives read access to a machine's settings whatever the settings version: VBConfigFileFactory
 * picks an implementation from the file's version, and callers read values through these getters.
 * Values absent from the file come back as null, except from the getters that return a primitive
 * boolean.
 */
package com.sun.vda.service.vbox;

/**
 * The settings of one virtual machine as read from a VirtualBox machine
 * settings file (XML). A getter returns null when the file does not hold the
 * value. Sizes are in bytes, as in the desktop properties.
 */
public interface VBConfigFile {

    public String getName();

    public VBDesktop.OSType getOsType();

    public Long getMemory();

    public Long getProcessorCount();

    /**
     * Returns a primitive, so an absent value cannot be told apart from false.
     */
    public boolean getHwVirtEnabled();

    public Long getVideoMemory();

    public String getHardDiskBus();

    public String getIdeController();

    public String getAudioAdapterType();

    public Boolean getAudioAdapterEnabled();

    public Boolean getSATAEnabled();

    public Boolean getHwVirtNestedPagingEnabled();

    public Boolean getPaeEnabled();

    public Boolean getAcpiEnabled();

    public Boolean getIoApicEnabled();

    public String getNetworkAdapterType(int slot);

    public Boolean getNetworkAdapterEnabled(int slot);

    /**
     * @return "HOST" for a bridged adapter, "NAT" for any other attachment.
     */
    public String getNetworkAdapterAttachment(int slot);

    /**
     * @param position - 0 for the first device of the boot order.
     */
    public String getBootDevice(int position);

    /**
     * Shared folders are counted from 0 in file order, for name, path and writable alike.
     */
    public String getSharedFolderName(int index);

    public String getSharedFolderPath(int index);

    /**
     * @return false when the folder does not exist.
     */
    public boolean getSharedFolderWritable(int index);
}
