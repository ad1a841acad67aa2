/*
 * Stand-in for a storage server (a ZFS host or a storage appliance), which is a device and not
 * rebuilt: the pools of the storage host stand-in with their volumes, snapshots, clones, file
 * systems and iSCSI logical units, kept in memory. The data of each volume and snapshot is a
 * sparse file, <dataDir>/zvol/rdsk/<pool>/<name>, and each exported logical unit a link to it,
 * <dataDir>/targets/<iqn>/lun<n>, which the iscsiadm stand-in (stubs/src/main/sh) opens.
 * Space is counted by volume size; a clone shares its origin's and counts nothing.
 */
package storagehost;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The datasets of all pools. Callers lock the instance for the whole of a command.
 */
class Pools {

    static final String VOLUME = "volume";
    static final String FILESYSTEM = "filesystem";
    static final String SNAPSHOT = "snapshot";

    private static final String[] UNITS = {"K", "M", "G", "T", "P", "E"};

    /** A pool: its size, the space already used when the stand-in starts, its mount point. */
    static class Pool {
        final String mName;
        final long mSize;
        final long mBaseUsed;
        final String mMountpoint;

        Pool(String name, long size, long baseUsed, String mountpoint) {
            mName = name;
            mSize = size;
            mBaseUsed = baseUsed;
            mMountpoint = mountpoint;
        }
    }

    /** A volume, file system or snapshot below a pool. */
    static class Dataset {
        final String mName;
        final String mType;
        final long mVolsize;
        final long mSeq;
        String mOrigin;
        /** The iSCSI name of a volume shared by zfs set shareiscsi=on. */
        String mIqn;
        Path mFile;
        /** Properties set on the dataset (zfs set, appliance set). */
        final Map<String, String> mProps = new TreeMap<String, String>();
        /** The links of the logical units that export the volume. */
        final List<Path> mLinks = new ArrayList<Path>();

        Dataset(String name, String type, long volsize, long seq) {
            mName = name;
            mType = type;
            mVolsize = volsize;
            mSeq = seq;
        }
    }

    private final Map<String, Pool> mPools = new LinkedHashMap<String, Pool>();
    private final TreeMap<String, Dataset> mDatasets = new TreeMap<String, Dataset>();
    private final Path mVolumeDir;
    private final Path mTargetDir;
    private long mSeq = 0;

    Pools(Path dataDir) {
        mVolumeDir = dataDir.resolve("zvol/rdsk");
        mTargetDir = dataDir.resolve("targets");
    }

    void addPool(Pool pool) {
        mPools.put(pool.mName, pool);
    }

    Map<String, Pool> getPools() {
        return mPools;
    }

    Pool getPool(String name) {
        return mPools.get(name);
    }

    /** The dataset of that name, or null; a pool's name gives null too. */
    Dataset get(String name) {
        return mDatasets.get(name);
    }

    /** The dataset of that name; fails with the message zfs prints. */
    Dataset find(String name) {
        Dataset dataset = mDatasets.get(name);
        if (dataset == null) {
            throw new Shell.Failure(1, "cannot open '" + name + "': dataset does not exist");
        }
        return dataset;
    }

    /** The datasets of a pool, in name order, snapshots included. */
    List<Dataset> list(String pool) {
        List<Dataset> list = new ArrayList<Dataset>();
        for (Dataset dataset : mDatasets.values()) {
            if (poolOf(dataset.mName).equals(pool)) {
                list.add(dataset);
            }
        }
        return list;
    }

    static String poolOf(String name) {
        int end = name.indexOf('/');
        if (end < 0) {
            end = name.indexOf('@');
        }
        return (end < 0) ? name : name.substring(0, end);
    }

    long used(Pool pool) {
        long used = pool.mBaseUsed;
        for (Dataset dataset : list(pool.mName)) {
            // Only volumes that are not clones count, each by its full volsize; snapshots, clones
            // and file systems count nothing even after their data changes, unlike ZFS, which
            // counts the blocks they hold.
            if (dataset.mType.equals(VOLUME) && dataset.mOrigin == null) {
                used += dataset.mVolsize;
            }
        }
        return used;
    }

    long available(Pool pool) {
        return Math.max(0, pool.mSize - used(pool));
    }

    /** The mount point of a pool or file system: its own, or its parent's and its name. */
    String mountpoint(String name) {
        Pool pool = mPools.get(name);
        if (pool != null) {
            return pool.mMountpoint;
        }
        Dataset dataset = mDatasets.get(name);
        if (dataset == null || !dataset.mType.equals(FILESYSTEM)) {
            return "-";
        }
        String own = dataset.mProps.get("mountpoint");
        if (own != null) {
            return own;
        }
        String parent = name.substring(0, name.lastIndexOf('/'));
        return mountpoint(parent) + name.substring(name.lastIndexOf('/'));
    }

    private void checkNew(String name) {
        int slash = name.lastIndexOf('/');
        if (slash <= 0 || slash == name.length() - 1) {
            throw new Shell.Failure(1, "cannot create '" + name + "': invalid dataset name");
        }
        String parent = name.substring(0, slash);
        if (!mPools.containsKey(parent)
                && (!mDatasets.containsKey(parent) || !mDatasets.get(parent).mType.equals(FILESYSTEM))) {
            throw new Shell.Failure(1, "cannot create '" + name + "': parent does not exist");
        }
        if (mDatasets.containsKey(name)) {
            throw new Shell.Failure(1, "cannot create '" + name + "': dataset already exists");
        }
    }

    Dataset createVolume(String name, long size) throws IOException {
        checkNew(name);
        if (size <= 0) {
            throw new Shell.Failure(1, "cannot create '" + name + "': volume size must be a positive number");
        }
        Pool pool = mPools.get(poolOf(name));
        if (size > available(pool)) {
            throw new Shell.Failure(1, "cannot create '" + name + "': out of space");
        }
        Dataset volume = add(new Dataset(name, VOLUME, size, ++mSeq));
        try (RandomAccessFile file = new RandomAccessFile(volume.mFile.toFile(), "rw")) {
            file.setLength(0);
            file.setLength(size);
        }
        return volume;
    }

    Dataset createFilesystem(String name) {
        checkNew(name);
        // A file system here is only an entry in the map: no directory is created and nothing is
        // mounted, and its mount point is only reported.
        Dataset filesystem = new Dataset(name, FILESYSTEM, 0, ++mSeq);
        mDatasets.put(name, filesystem);
        return filesystem;
    }

    /** Snapshot of a volume ("pool/volume@name"), a copy of its data. */
    Dataset snapshot(String name) throws IOException {
        // Only volumes can be snapshotted in this stub, so a file system's name fails as a missing
        // dataset, while ZFS snapshots file systems too; the snapshot is a full copy of the file
        // rather than copy-on-write.
        int at = name.indexOf('@');
        Dataset volume = (at < 0) ? null : mDatasets.get(name.substring(0, at));
        if (volume == null || !volume.mType.equals(VOLUME) || at == name.length() - 1) {
            throw new Shell.Failure(1, "cannot create snapshot '" + name + "': dataset does not exist");
        }
        if (mDatasets.containsKey(name)) {
            throw new Shell.Failure(1, "cannot create snapshot '" + name + "': dataset already exists");
        }
        Dataset snapshot = add(new Dataset(name, SNAPSHOT, volume.mVolsize, ++mSeq));
        copy(volume.mFile, snapshot.mFile, volume.mVolsize);
        return snapshot;
    }

    /** A new volume that starts as a copy of the snapshot. */
    Dataset clone(String snapshotName, String name) throws IOException {
        Dataset snapshot = mDatasets.get(snapshotName);
        if (snapshot == null || !snapshot.mType.equals(SNAPSHOT)) {
            throw new Shell.Failure(1, "cannot open '" + snapshotName + "': dataset does not exist");
        }
        checkNew(name);
        if (!poolOf(name).equals(poolOf(snapshotName))) {
            throw new Shell.Failure(1, "cannot create '" + name + "': source and target pools differ");
        }
        Dataset clone = add(new Dataset(name, VOLUME, snapshot.mVolsize, ++mSeq));
        clone.mOrigin = snapshotName;
        // The clone gets its own full copy of the snapshot's data instead of sharing blocks with
        // it, so writes to it never touch the snapshot's file.
        copy(snapshot.mFile, clone.mFile, snapshot.mVolsize);
        return clone;
    }

    /** Puts the volume back to the snapshot, which must be its latest. */
    void rollback(String snapshotName) throws IOException {
        Dataset snapshot = mDatasets.get(snapshotName);
        if (snapshot == null || !snapshot.mType.equals(SNAPSHOT)) {
            throw new Shell.Failure(1, "cannot open '" + snapshotName + "': dataset does not exist");
        }
        Dataset volume = mDatasets.get(snapshotName.substring(0, snapshotName.indexOf('@')));
        // There is no -r here: any later snapshot always fails the rollback, where zfs rollback -r
        // would destroy them and go on.
        for (Dataset other : snapshotsOf(volume.mName)) {
            if (other.mSeq > snapshot.mSeq) {
                throw new Shell.Failure(1, "cannot rollback to '" + snapshotName
                    + "': more recent snapshots exist\nuse '-r' to force deletion of the following snapshots:\n"
                    + other.mName);
            }
        }
        copy(snapshot.mFile, volume.mFile, volume.mVolsize);
    }

    List<Dataset> snapshotsOf(String volume) {
        List<Dataset> snapshots = new ArrayList<Dataset>();
        for (Dataset dataset : mDatasets.subMap(volume + "@", volume + "A").values()) {
            snapshots.add(dataset);
        }
        return snapshots;
    }

    /** Destroys a dataset that has no children, snapshots or clones. */
    void destroy(String name) throws IOException {
        Dataset dataset = find(name);
        // There is no -r or -R here: the first child, snapshot or clone found stops the destroy,
        // and only that one is named in the message.
        for (Dataset other : mDatasets.values()) {
            if (other.mName.startsWith(name + "/") || other.mName.startsWith(name + "@")) {
                throw new Shell.Failure(1, "cannot destroy '" + name + "': " + dataset.mType
                    + " has children\nuse '-r' to destroy the following datasets:\n" + other.mName);
            }
            if (name.equals(other.mOrigin)) {
                throw new Shell.Failure(1, "cannot destroy '" + name
                    + "': snapshot has dependent clones\nuse '-R' to destroy the following datasets:\n"
                    + other.mName);
            }
        }
        unexport(dataset);
        if (dataset.mFile != null) {
            Files.deleteIfExists(dataset.mFile);
        }
        mDatasets.remove(name);
    }

    /** Exports the volume as logical unit lun of each of the targets. */
    void export(Dataset volume, List<String> iqns, long lun) throws IOException {
        unexport(volume);
        for (String iqn : iqns) {
            Path link = mTargetDir.resolve(iqn).resolve("lun" + lun);
            Files.createDirectories(link.getParent());
            Files.deleteIfExists(link);
            Files.createSymbolicLink(link, volume.mFile.toAbsolutePath());
            volume.mLinks.add(link);
        }
    }

    void unexport(Dataset volume) throws IOException {
        for (Path link : volume.mLinks) {
            Files.deleteIfExists(link);
        }
        volume.mLinks.clear();
    }

    private Dataset add(Dataset dataset) throws IOException {
        dataset.mFile = mVolumeDir.resolve(dataset.mName);
        Files.createDirectories(dataset.mFile.getParent());
        mDatasets.put(dataset.mName, dataset);
        return dataset;
    }

    /** Copies the data, leaving the blocks that hold only zeros as holes. */
    private static void copy(Path from, Path to, long length) throws IOException {
        byte[] block = new byte[1024 * 1024];
        try (RandomAccessFile in = new RandomAccessFile(from.toFile(), "r");
             RandomAccessFile out = new RandomAccessFile(to.toFile(), "rw")) {
            out.setLength(0);
            out.setLength(length);
            for (long offset = 0; offset < length; offset += block.length) {
                int count = (int) Math.min(block.length, length - offset);
                in.seek(offset);
                in.readFully(block, 0, count);
                for (int i = 0; i < count; i++) {
                    if (block[i] != 0) {
                        out.seek(offset);
                        out.write(block, 0, count);
                        break;
                    }
                }
            }
        }
    }

    /** A size as zfs prints it: bytes below 1K, else three digits and a unit (1.50G, 110G). */
    static String human(long bytes) {
        if (bytes < 1024) {
            return Long.toString(bytes);
        }
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        String number = (value < 10) ? String.format(Locale.ROOT, "%.2f", value)
            : (value < 100) ? String.format(Locale.ROOT, "%.1f", value)
            : String.format(Locale.ROOT, "%.0f", value);
        return number + UNITS[unit];
    }

    /** Reads a size: bytes, or a number with B, K, M, G, T, P or E. */
    static long parseSize(String text) {
        String value = text.trim().toUpperCase();
        int unit = "BKMGTPE".indexOf(value.charAt(value.length() - 1));
        if (unit < 0) {
            return Long.parseLong(value);
        }
        return Math.round(Double.parseDouble(value.substring(0, value.length() - 1)) * Math.pow(1024, unit));
    }
}
