/*
 * Stand-in for the VirtualBox web service, which no package registry serves: a hard disk, DVD or
 * floppy image known to the host model. A clone to a "VDI" hard disk writes that image file (a
 * dynamic VDI) on this machine's file system from the data the source has here: the volume an
 * "iSCSI" disk's target links to (the storage host stand-in's targets directory: the host setting
 * iscsiTargets, else as for the iscsiadm stand-in), or the source's own image file; a source with no data gives an empty image.
 */
package org.virtualbox.standin;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.virtualbox_3_0.MediaState;

/**
 * A medium of the media registry. Hard disks are "iSCSI" (usable once created, the target is
 * given by properties) or "VDI" (an image that a clone creates).
 */
public class Medium {

    public enum Kind { HARD_DISK, DVD, FLOPPY }

    private static final String TARGETS_VARIABLE = "STORAGEHOST_TARGETS";
    private static final String TARGETS_DEFAULT = "/tmp/storagehost/targets";
    private static final String VDI_TEXT = "<<< Sun VirtualBox Disk Image >>>\n";
    private static final int VDI_SIGNATURE = 0xbeda107f;
    private static final int VDI_HEADER_SIZE = 512;
    private static final int VDI_BLOCK_SIZE = 1024 * 1024;
    private static final int VDI_UNALLOCATED = -1;

    private final HostModel mModel;
    private final Kind mKind;
    private final String mId;
    private final String mLocation;
    private final String mFormat;
    private final Map<String, String> mProperties = new HashMap<String, String>();
    private MediaState mState;
    private long mLogicalSizeMB;
    private int mReadLocks;
    private boolean mRegistered = true;

    Medium(HostModel model, Kind kind, String id, String location, String format, MediaState state) {
        mModel = model;
        mKind = kind;
        mId = id;
        mLocation = location;
        mFormat = format;
        mState = state;
    }

    public Kind getKind() {
        return mKind;
    }

    public String getId() {
        return mId;
    }

    public String getLocation() {
        return mLocation;
    }

    public String getFormat() {
        return mFormat;
    }

    public long getLogicalSizeMB() {
        return mLogicalSizeMB;
    }

    void setLogicalSizeMB(long size) {
        mLogicalSizeMB = size;
    }

    public MediaState getState() {
        if (mState == MediaState.CREATED && mReadLocks > 0) {
            return MediaState.LOCKED_READ;
        }
        return mState;
    }

    public void setProperty(String name, String value) {
        if (mKind != Kind.HARD_DISK) {
            throw fault("Medium '" + mLocation + "' has no properties");
        }
        mProperties.put(name, value);
    }

    public void unlockRead() {
        if (mReadLocks == 0) {
            throw fault("Medium '" + mLocation + "' is not locked for reading");
        }
        mReadLocks--;
    }

    /** Ids of the machines that use this medium. */
    public List<String> getMachineIds() {
        List<String> ids = new ArrayList<String>();
        for (Machine machine : mModel.getAllMachines()) {
            if (machine.uses(this)) {
                ids.add(machine.getId());
            }
        }
        return ids;
    }

    /** Removes the medium from the media registry. */
    public void close() {
        if (!getMachineIds().isEmpty()) {
            throw fault("Medium '" + mLocation + "' is attached to virtual machine(s) " + getMachineIds());
        }
        if (getState() == MediaState.LOCKED_READ || mState == MediaState.LOCKED_WRITE) {
            throw fault("Medium '" + mLocation + "' is locked for " + (mReadLocks > 0 ? "reading" : "writing"));
        }
        if (mRegistered) {
            mRegistered = false;
            mModel.removeMedium(this);
        }
    }

    /**
     * Copies this hard disk into the target, which must not be in use.
     */
    public Progress cloneTo(final Medium target) {
        if (mKind != Kind.HARD_DISK || target.mKind != Kind.HARD_DISK) {
            throw fault("Only hard disks can be cloned");
        }
        if (mState != MediaState.CREATED) {
            throw fault("Medium '" + mLocation + "' is not accessible (state " + mState.value() + ")");
        }
        if (target.getState() != MediaState.NOT_CREATED
            && !(target.getState() == MediaState.CREATED && "iSCSI".equalsIgnoreCase(target.mFormat))) {
            throw fault("Medium '" + target.mLocation + "' cannot be written (state " + target.getState().value() + ")");
        }
        mReadLocks++;
        target.mState = MediaState.LOCKED_WRITE;
        return new Progress(mModel, mModel.getCloneMillis(), new Runnable() {
            public void run() {
                mReadLocks--;
                target.mState = MediaState.NOT_CREATED;
                target.mLogicalSizeMB = mLogicalSizeMB;
                if ("VDI".equalsIgnoreCase(target.mFormat)) {
                    target.mLogicalSizeMB = writeVdi(target.mLocation) / (1024 * 1024);
                }
                target.mState = MediaState.CREATED;
            }
        });
    }

    /** The file that holds this disk's data here, raw or as a VDI image, or null if there is none. */
    private File dataFile() {
        // For an iSCSI disk this stub reads the data from a local file, lunN under a folder named
        // by the TargetName property inside the targets directory, whereas VirtualBox reaches an
        // iSCSI target over the network. When TargetName is unset or no such file exists, the disk
        // counts as having no data, and a clone then writes an image with no allocated blocks.
        if ("iSCSI".equalsIgnoreCase(mFormat)) {
            String targets = mModel.getIscsiTargets() != null ? mModel.getIscsiTargets() : System.getenv(TARGETS_VARIABLE);
            File lun = new File(new File(targets != null ? targets : TARGETS_DEFAULT, mProperties.get("TargetName")),
                                "lun" + mProperties.get("LUN"));
            return mProperties.get("TargetName") != null && lun.isFile() ? lun : null;
        }
        File image = new File(mLocation);
        return image.isFile() ? image : null;
    }

    /**
     * Writes this disk's data as a dynamic VDI image with 1 MB blocks; blocks of zeros are left out.
     * Returns the image's disk size.
     */
    private long writeVdi(String path) {
        File source = dataFile();
        File file = new File(path);
        try {
            RandomAccessFile in = source == null ? null : new RandomAccessFile(source, "r");
            try {
                long[] vdiMap = in != null && isVdi(in) ? readVdiMap(in) : null;
                long size = mLogicalSizeMB * 1024 * 1024;
                if (in != null) {
                    size = Math.max(size, vdiMap != null ? vdiMap[0] : in.length());
                }
                int blocks = (int) ((size + VDI_BLOCK_SIZE - 1) / VDI_BLOCK_SIZE);
                long dataOffset = VDI_HEADER_SIZE + (blocks * 4L + 511) / 512 * 512;
                ByteBuffer map = ByteBuffer.allocate(blocks * 4).order(ByteOrder.LITTLE_ENDIAN);
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                RandomAccessFile out = new RandomAccessFile(file, "rw");
                try {
                    out.setLength(0);
                    byte[] block = new byte[VDI_BLOCK_SIZE];
                    int allocated = 0;
                    for (int i = 0; i < blocks; i++) {
                        if (in != null && readBlock(in, vdiMap, i, block) && !isZero(block)) {
                            out.seek(dataOffset + (long) allocated * VDI_BLOCK_SIZE);
                            out.write(block);
                            map.putInt(allocated++);
                        } else {
                            map.putInt(VDI_UNALLOCATED);
                        }
                    }
                    out.seek(0);
                    out.write(vdiHeader(size, blocks, allocated, dataOffset));
                    out.seek(VDI_HEADER_SIZE);
                    out.write(map.array());
                    out.setLength(dataOffset + (long) allocated * VDI_BLOCK_SIZE);
                    return size;
                } finally {
                    out.close();
                }
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        } catch (IOException e) {
            throw fault("Could not create the hard disk '" + path + "' (" + e.getMessage() + ")");
        }
    }

    private byte[] vdiHeader(long size, int blocks, int allocated, long dataOffset) {
        ByteBuffer header = ByteBuffer.allocate(VDI_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        header.put(VDI_TEXT.getBytes(StandardCharsets.US_ASCII));
        header.position(0x40);
        header.putInt(VDI_SIGNATURE).putInt(0x00010001).putInt(0x180).putInt(1).putInt(0);
        header.position(0x154);
        header.putInt(VDI_HEADER_SIZE).putInt((int) dataOffset);
        header.putInt(0).putInt(0).putInt(0).putInt(512).putInt(0);
        header.putLong(size).putInt(VDI_BLOCK_SIZE).putInt(0).putInt(blocks).putInt(allocated);
        UUID id = UUID.fromString(mId.replaceAll("[{}]", ""));
        header.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
        UUID snapshot = UUID.randomUUID();
        header.putLong(snapshot.getMostSignificantBits()).putLong(snapshot.getLeastSignificantBits());
        return header.array();
    }

    private static boolean isVdi(RandomAccessFile in) throws IOException {
        if (in.length() < VDI_HEADER_SIZE) {
            return false;
        }
        in.seek(0x40);
        return Integer.reverseBytes(in.readInt()) == VDI_SIGNATURE;
    }

    /** Disk size, then the file offset of each block (-1 if not allocated). */
    private static long[] readVdiMap(RandomAccessFile in) throws IOException {
        byte[] header = new byte[VDI_HEADER_SIZE];
        in.seek(0);
        in.readFully(header);
        ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        long mapOffset = fields.getInt(0x154) & 0xffffffffL;
        long dataOffset = fields.getInt(0x158) & 0xffffffffL;
        long blockSize = fields.getInt(0x178) & 0xffffffffL;
        int blocks = fields.getInt(0x180);
        if (blockSize != VDI_BLOCK_SIZE) {
            throw new IOException("unsupported VDI block size " + blockSize);
        }
        byte[] raw = new byte[blocks * 4];
        in.seek(mapOffset);
        in.readFully(raw);
        ByteBuffer entries = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        long[] map = new long[blocks + 1];
        map[0] = fields.getLong(0x170);
        for (int i = 0; i < blocks; i++) {
            long entry = entries.getInt() & 0xffffffffL;
            map[i + 1] = entry >= 0xfffffffeL ? -1 : dataOffset + entry * blockSize;
        }
        return map;
    }

    /** Reads block i, raw or through the VDI map; false if the source has no data there. */
    private static boolean readBlock(RandomAccessFile in, long[] vdiMap, int i, byte[] block) throws IOException {
        long offset = vdiMap == null ? (long) i * VDI_BLOCK_SIZE : i + 1 < vdiMap.length ? vdiMap[i + 1] : -1;
        if (offset < 0 || offset >= in.length()) {
            return false;
        }
        Arrays.fill(block, (byte) 0);
        in.seek(offset);
        int done = 0;
        while (done < block.length) {
            int n = in.read(block, done, block.length - done);
            if (n < 0) {
                break;
            }
            done += n;
        }
        return true;
    }

    private static boolean isZero(byte[] block) {
        for (byte b : block) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    private ModelFault fault(String text) {
        return new ModelFault(ModelFault.E_FAIL, "IMedium", text);
    }
}
