/*
 * Stand-in for the VirtualBox web service, which no package registry serves: a hard disk, DVD or
 * floppy image known to the host model.
 */
package org.virtualbox.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.virtualbox_3_0.MediaState;

/**
 * A medium of the media registry. Hard disks are "iSCSI" (usable once created, the target is
 * given by properties) or "VDI" (an image that a clone creates).
 */
public class Medium {

    public enum Kind { HARD_DISK, DVD, FLOPPY }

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
                target.mLogicalSizeMB = mLogicalSizeMB;
                target.mState = MediaState.CREATED;
            }
        });
    }

    private ModelFault fault(String text) {
        return new ModelFault(ModelFault.E_FAIL, "IMedium", text);
    }
}
