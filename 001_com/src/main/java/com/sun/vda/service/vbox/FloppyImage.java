package com.sun.vda.service.vbox;

import com.sun.vda.service.api.ServiceException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

/**
 * Utility class for manipulating floppy images
 *
 */
public class FloppyImage {
	/**
	 * Names are 11 bytes in packed 8.3 form: an 8-character space-padded base, then a 3-character
	 * extension with no dot. They are copied raw into the 11-byte name field of a root directory
	 * entry.
	 */
	private static final String SYSPREP_FILE_XP = "SYSPREP INF";
	private static final String SYSPREP_FILE_VISTA = "UNATTENDXML";
	private static final String BATCH_FILE = "DATADISKBAT";
	/**
	 * Generated image names take the form /tmp/<random UUID>.img.
	 */
	private static final String TMP_PATH = "/tmp/";
	private static final String FILE_EXT = ".img";
	
	/* Name of floppy image file */
	private String mImageFilename;
	/* List of files to place on floppy */
	private List<FileImpl> mFiles;
	/* Flag indicating whether this operating system is WindowsXP */
	private boolean mIsWindowsXp;
	
	/**
	 * Internal embedded class for add files into the floppy image
	 *
	 */
	class FileImpl {
		private String mFilename;
		private String mFileContent;
		
		public FileImpl(final String filename, final String fileContent) {
			this.mFilename = filename;
			this.mFileContent = fileContent;
		}
		
		public String getName() {
			return this.mFilename;
		}
		
		public String getContent() {
			return this.mFileContent;
		}
	}
	
	/* Debug Mode: Set to true for verbose Mode */
	private boolean debug = false;
	
	/** Table for lookup file's first sector number. */
	private Hashtable<String, Integer> mFirstSectorLookup = new Hashtable<String, Integer>();
	
	/* FAT16/12 Constants */
	private static final String OEM_NAME = "MSDOS4.1";
	/**
	 * VOL_LABEL must stay 11 bytes and FS_TYPE 8 bytes, the widths of the boot-sector fields at
	 * offsets 43 and 54. The boot code starts right after, at 62.
	 */
	private static final String VOL_LABEL = "NO NAME    ";
	private static final String FS_TYPE = "FAT12   ";
	/**
	 * Geometry of a 1.44 MB disk: 2880 sectors of 512 bytes is 1,474,560 bytes. getFAT and
	 * getDataSectors repeat these numbers as literals, so a change here must be made there too.
	 */
	private static final int DEF_BYTES_PER_SEC = 512;
	private static final int DEF_SEC_PER_CLUSTER = 1;	
	private static final int DEF_RSVD_SEC_CNT = 1;  // must be non zero
	private static final int DEF_NUM_FATS = 2;
	/**
	 * 224 entries of 32 bytes fill exactly 14 sectors, the size getRootDirectory allocates.
	 */
	private static final int DEF_ROOT_ENT_CNT = 224;
	private static final int DEF_TOTAL_SEC = 2880;
	private static final int DEF_SEC_PER_TRACK = 2880;
	/**
	 * Each FAT copy is 9 sectors (4608 bytes). At 12 bits per entry that holds 3072 entries,
	 * enough for the 2847 data clusters.
	 */
	private static final int DEF_FAT_SIZE = 9;
	private static final int DEF_NUM_HEADS = 1;
	
	// Boot code and messages taken from a generated disk image.
	private static final byte[] BOOT_SEC_EXTRA = {0x33, (byte) 0xc9, (byte) 0x8e, (byte) 0xd1, (byte) 0xbc,
				(byte) 0xf0, 0x7b, (byte) 0x8e, (byte) 0xd9, (byte) 0xb8, 0x00, 0x20, (byte) 0x8e, (byte) 0xc0,
				(byte) 0xfc, (byte) 0xbd, 0x00, 0x7c, 0x38, 0x4e, 0x24, 0x7d, 0x24, (byte) 0x8b, (byte) 0xc1,
				(byte) 0x99, (byte) 0xe8, 0x3c, 0x01, 0x72, 0x1c, (byte) 0x83, (byte) 0xeb, 0x3a, 0x66,
				(byte) 0xa1, 0x1c, 0x7c, 0x26, 0x66, 0x3b, 0x07, 0x26, (byte) 0x8a, 0x57, (byte) 0xfc, 0x75,
				0x06, (byte) 0x80, (byte) 0xca, 0x02, (byte) 0x88, 0x56, 0x02, (byte) 0x80, (byte) 0xc3,
				0x10, 0x73, (byte) 0xeb, 0x33, (byte) 0xc9, (byte) 0x8a, 0x46, 0x10, (byte) 0x98, (byte) 0xf7,
				0x66, 0x16, 0x03, 0x46, 0x1c, 0x13, 0x56, 0x1e, 0x03, 0x46, 0x0e, 0x13, (byte) 0xd1, (byte) 0x8b,
				0x76, 0x11, 0x60, (byte) 0x89, 0x46, (byte) 0xfc, (byte) 0x89, 0x56, (byte) 0xfe, (byte) 0xb8, 0x20, 0x00,
				(byte) 0xf7, (byte) 0xe6, (byte) 0x8b, 0x5e, 0x0b, 0x03, (byte) 0xc3, 0x48, (byte) 0xf7, (byte) 0xf3, 0x01, 0x46,
				(byte) 0xfc, 0x11, 0x4e, (byte) 0xfe, 0x61, (byte) 0xbf, 0x00, 0x00, (byte) 0xe8, (byte) 0xe6, 0x00, 0x72,
				0x39, 0x26, 0x38, 0x2d, 0x74, 0x17, 0x60, (byte) 0xb1, 0x0b, (byte) 0xbe, (byte) 0xa1, 0x7d, (byte) 0xf3, (byte) 0xa6,
				0x61, 0x74, 0x32, 0x4e, 0x74, 0x09, (byte) 0x83, (byte) 0xc7, 0x20, 0x3b, (byte) 0xfb, 0x72, (byte) 0xe6, (byte) 0xeb,
				(byte) 0xdc, (byte) 0xa0, (byte) 0xfb, 0x7d, (byte) 0xb4, 0x7d, (byte) 0x8b, (byte) 0xf0, (byte) 0xac, (byte) 0x98, 0x40, 0x74,
				0x0c, 0x48, 0x74, 0x13, (byte) 0xb4, 0x0e, (byte) 0xbb, 0x07, 0x00, (byte) 0xcd, 0x10, (byte) 0xeb, (byte) 0xef, (byte) 0xa0,
				(byte) 0xfd, 0x7d, (byte) 0xeb, (byte) 0xe6, (byte) 0xa0, (byte) 0xfc, 0x7d, (byte) 0xeb, (byte) 0xe1, (byte) 0xcd, 0x16, (byte) 0xcd,
				0x19, 0x26, (byte) 0x8b, 0x55, 0x1a, 0x52, (byte) 0xb0, 0x01, (byte) 0xbb, 0x00, 0x00, (byte) 0xe8, 0x3b, 0x00,
				0x72, (byte) 0xe8, 0x5b, (byte) 0x8a, 0x56, 0x24, (byte) 0xbe, 0x0b, 0x7c, (byte) 0x8b, (byte) 0xfc, (byte) 0xc7, 0x46,
				(byte) 0xf0, 0x3d, 0x7d, (byte) 0xc7, 0x46, (byte) 0xf4, 0x29, 0x7d, (byte) 0x8c, (byte) 0xd9, (byte) 0x89, 0x4e,
				(byte) 0xf2, (byte) 0x89, 0x4e, (byte) 0xf6, (byte) 0xc6, 0x06, (byte) 0x96, 0x7d, (byte) 0xcb, (byte) 0xea, 0x03,
				0x00, 0x00, 0x20, 0x0f, (byte) 0xb6, (byte) 0xc8, 0x66, (byte) 0x8b, 0x46, (byte) 0xf8,
				0x66, 0x03, 0x46, 0x1c, 0x66, (byte) 0x8b, (byte) 0xd0, 0x66, (byte) 0xc1, (byte) 0xea, 0x10,
				(byte) 0xeb, 0x5e, 0x0f, (byte) 0xb6, (byte) 0xc8, 0x4a, 0x4a, (byte) 0x8a, 0x46, 0x0d, 0x32, (byte) 0xe4,
				(byte) 0xf7, (byte) 0xe2, 0x03, 0x46, (byte) 0xfc, 0x13, 0x56, (byte) 0xfe, (byte) 0xeb, 0x4a,
				0x52, 0x50, 0x06, 0x53, 0x6a, 0x01, 0x6a, 0x10, (byte) 0x91, (byte) 0x8b, 0x46,
				0x18, (byte) 0x96, (byte) 0x92, 0x33, (byte) 0xd2, (byte) 0xf7, (byte) 0xf6, (byte) 0x91, (byte) 0xf7, (byte) 0xf6, 0x42,
				(byte) 0x87, (byte) 0xca, (byte) 0xf7, 0x76, 0x1a, (byte) 0x8a, (byte) 0xf2, (byte) 0x8a, (byte) 0xe8, (byte) 0xc0,
				(byte) 0xcc, 0x02, 0x0a, (byte) 0xcc, (byte) 0xb8, 0x01, 0x02, (byte) 0x80, 0x7e, 0x02,
				0x0e, 0x75, 0x04, (byte) 0xb4, 0x42, (byte) 0x8b, (byte) 0xf4, (byte) 0x8a, 0x56, 0x24, (byte) 0xcd, 0x13,
				0x61, 0x61, 0x72, 0x0b, 0x40, 0x75, 0x01, 0x42, 0x03, 0x5e, 0x0b, 0x49, 0x75, 0x06, (byte) 0xf8,
				(byte) 0xc3, 0x41, (byte) 0xbb, 0x00, 0x00, 0x60, 0x66, 0x6a,
				0x00, (byte) 0xeb, (byte) 0xb0, 0x4e, 0x54, 0x4c, 0x44, 0x52, 0x20,
				0x20, 0x20, 0x20, 0x20, 0x20, 0x0d, 0x0a, 0x52, 0x65, 0x6d, 0x6f, 0x76, 0x65, 0x20, 0x64,
				0x69, 0x73, 0x6b, 0x73, 0x20, 0x6f, 0x72, 0x20, 0x6f, 0x74, 0x68, 0x65, 0x72, 0x20, 0x6d, 0x65,
				0x64, 0x69, 0x61, 0x2e, (byte) 0xff, 0x0d, 0x0a, 0x44,
				0x69, 0x73, 0x6b, 0x20, 0x65, 0x72, 0x72, 0x6f, 0x72, (byte) 0xff, 0x0d, 0x0a, 0x50,
				0x72, 0x65, 0x73, 0x73, 0x20, 0x61, 0x6e, 0x79, 0x20, 0x6b, 0x65, 0x79, 0x20, 0x74, 0x6f,
				0x20, 0x72, 0x65, 0x73, 0x74, 0x61, 0x72, 0x74, 0x0d, 0x0a, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, (byte) 0xac, (byte) 0xcb, (byte) 0xd8};
	
	//Boot Section Values
	private static byte[] jmpBoot = {(byte) 0xEB, 0x3C, (byte) 0x90};
	/**
	 * 8 bytes, filling offsets 3 to 10 exactly.
	 */
	private static byte[] oemName = OEM_NAME.getBytes();
	/**
	 * Multi-byte fields are little-endian, so 512 becomes {0x00, 0x02}.
	 */
	private static byte[] bytesPerSect = getBytesFromInt(2, DEF_BYTES_PER_SEC);
	private static byte[] secPerCluster = {(byte) DEF_SEC_PER_CLUSTER};
	private static byte[] reservedSecCount = getBytesFromInt(2, DEF_RSVD_SEC_CNT);
	private static byte[] numFATs = {(byte) DEF_NUM_FATS};
	private static byte[] rootEntCount = getBytesFromInt(2, DEF_ROOT_ENT_CNT);
	private static byte[] totSectors16 = getBytesFromInt(2, DEF_TOTAL_SEC); // 0x0b40
	/**
	 * Must match the first byte of each FAT, which getFAT also sets to 0xf0.
	 */
	private static byte[] media = {(byte) 0xf0};
	private static byte[] bFATsz16 = {(byte) DEF_FAT_SIZE, 0x00};
	private static byte[] secPerTrack = getBytesFromInt(2, DEF_SEC_PER_TRACK); // 0x0b40
	private static byte[] numHeads = getBytesFromInt(2, DEF_NUM_HEADS);
	private static byte[] hiddenSec = {0x00, 0x00 , 0x00, 0x00};
	private static byte[] totSec32 = {0x00, 0x00 , 0x00, 0x00};
	private static byte[] drvNum = {(byte) 0x80};
	private static byte[] reserved = {0x00};
	private static byte[] bootSig = {0x29};
	private static byte[] volId = {(byte) 0xD0, 0x48, (byte) 0xBF, (byte) 0xF0};
	private static byte[] volLabel = VOL_LABEL.getBytes();
	private static byte[] fsType = FS_TYPE.getBytes();
	/**
	 * Bytes 510 and 511 must hold 0x55 0xAA for the sector to be recognised as a boot sector.
	 */
	private static byte[] bootSecSig = {(byte) 0x55, (byte) 0xaa};

	
	/**
	 * Creates a new <code>FloppyImage</code>
	 * @param imageFileName (optional) File path and name to save Floppy Image
	 * @param windowsXp whether using WindowsXP
	 * @param sysprepContent content for the sysprep file to be added to floppy image
	 * @param batchContent contents for the batch file to be added to floppy image
	 */
	public FloppyImage(final String imageFileName, final boolean windowsXp,
			final String sysprepContent, final String batchContent) {
		// Insertion order fixes both the order of root directory entries and which clusters each
		// file gets; the sysprep file comes first.
		this.mFiles = new ArrayList<FileImpl>();
			
		mIsWindowsXp = windowsXp;
		// A null name is replaced with a random file under /tmp, so mImageFilename is never null
		// after construction.
		setImageFileName(imageFileName);
			
		addSysprepFile(sysprepContent);
		// Null content skips the file, and no entry is written for it.
		addFile(BATCH_FILE, batchContent);
	}
	
	/**
	 * Creates a new <code>FloppyImage</code>
	 * @param windowsXp whether using WindowsXP
	 * @param sysprepContent content for the sysprep file to be added to floppy image
	 * @param batchContent contents for the batch file to be added to floppy image
	 */
	public FloppyImage(final boolean windowsXp, final String sysprepContent,
			final String batchContent) {
		this(null, windowsXp, sysprepContent, batchContent);
	}
	
	/**
	 * Set the path and file name of the floppy image to be created
	 * @param filename path and filename
	 */
	private void setImageFileName(final String filename) {
		this.mImageFilename = filename;
		
		if (this.mImageFilename == null) {
			/* Create image filename using random GUID */
			StringBuilder sbFilename = new StringBuilder();
			sbFilename.append(TMP_PATH).append(UUID.randomUUID().toString());
			sbFilename.append(FILE_EXT);
			this.mImageFilename = sbFilename.toString();
		}
	}
	
	/**
	 * Adds the sysprep file to the image, named according to the operating system.
	 * @param fileContent
	 */
	private void addSysprepFile(final String fileContent) {
		String filename = (mIsWindowsXp) ? SYSPREP_FILE_XP : SYSPREP_FILE_VISTA;
		addFile(filename, fileContent);
	}
	
	/**
	 * Add a file to the Floppy Image
	 * @param filename name of the file
	 * @param fileContent content of the file
	 */
	private void addFile(String filename, String fileContent) {
		// If either value is null the call is silently ignored.
		if (filename != null && fileContent != null) {
			FileImpl fileImpl = new FileImpl(filename, fileContent);
			this.mFiles.add(fileImpl);
		}
	}
	/**
	 * Writes the floppy image containing the added files.
	 * @return The path and filename of the created floppy image.
	 * @throws ServiceException if the image could not be written
	 */
	
	public String create()
		throws ServiceException {
		FileOutputStream fos = null;
		
		try {
			if(mImageFilename == null){
		        mImageFilename = TMP_PATH + UUID.randomUUID().toString() + FILE_EXT;
		    }
			
			// The file is written in disk order: boot sector (1 sector), two FAT copies (18), root
			// directory (14), then data (2847), totalling exactly 2880 sectors.
			File fOutFile = new File(mImageFilename);
			if(fOutFile.exists()){
				fOutFile.delete();
			}

			/* ########### Open Output stream ########### */
			fos = new FileOutputStream(fOutFile);
			
			/* ########### Write bootsection ########### */
			fos.write(getBootSection());
			
			/* ########### Write File Allocation Table (x2) ########### */
			byte[] binFat = getFAT();
			
			// Both copies are identical, matching DEF_NUM_FATS. getFAT must run before
			// getRootDirectory and getDataSectors, because only it fills mFirstSectorLookup.
			fos.write(binFat);
			fos.write(binFat);
			
			/* ########### Write Root Directory ########### */
			fos.write(getRootDirectory());
			
			/* ########### Write Data Sectors ########### */
			fos.write(getDataSectors());
		} catch(Exception ex) {
			// Any failure, including content too large for the data area, surfaces as
			// ServiceException. A partly written file stays on disk until destroy() is called.
			throw new ServiceException(null, null, ex);
		} finally {
			// Close errors are ignored and never replace an exception from the try block.
			try {
				if (fos != null) {
					fos.close();
				}
			} catch(IOException ioe) { }
		}
		
		return this.mImageFilename;
	}
	
	/**
	 * Destroys the floppy image file of this <code>FloppyImage</code>,
	 * if it exists.
	 *
	 */
	public void destroy() {
		// Uses the same path create() wrote to. Does nothing if the file is absent, and a failed
		// delete is not reported.
		File f = new File(mImageFilename);
		if (f.exists()) {
			f.delete();
		}
	}

	
	/* Generate Boot Section */
	private byte[]  getBootSection(){
		//TODO: Get these values from the constants set up above.
		 byte[] bootSection = new byte[512];
			
			// Offsets are the fixed FAT boot parameter positions. Each array must fit before the
			// next offset, since addBytes copies without checks.
			addBytes(0, bootSection, jmpBoot);	
			addBytes(3, bootSection, oemName);
			addBytes(11, bootSection, bytesPerSect);
			addBytes(13, bootSection, secPerCluster);
			addBytes(14, bootSection, reservedSecCount);
			addBytes(16, bootSection, numFATs);
			addBytes(17, bootSection, rootEntCount);
			addBytes(19, bootSection, totSectors16);
			addBytes(21, bootSection, media);
			addBytes(22, bootSection, bFATsz16);
			addBytes(24, bootSection, secPerTrack);
			addBytes(26, bootSection, numHeads);
			addBytes(28, bootSection, hiddenSec);
			addBytes(32, bootSection, totSec32);
			addBytes(36, bootSection, drvNum);
			addBytes(37, bootSection, reserved);
			addBytes(38, bootSection, bootSig);
			addBytes(39, bootSection, volId);
			addBytes(43, bootSection, volLabel);
			addBytes(54, bootSection, fsType);
			// The boot code must end by offset 509, or the signature written next overwrites its
			// tail.
			addBytes(62, bootSection, BOOT_SEC_EXTRA);
			addBytes(510, bootSection, bootSecSig);
			
			return bootSection;
	}
	
	/* Generate File Allocation Table */
	private byte[] getFAT(){
		//TODO: These should be constants declared at top.
		int bytesPerSec = 512;
	    int totalSec = 2880;
	    int sectorsPerFAT = 9;
	    int numOfFATs = 2;
	    int sectorsPerCluster = 1;
	    int rootEntryCount = 224;

	    // Root directory sectors, rounded up: (224*32 + 511)/512 = 14. First data sector = 1 + 2*9
	    // + 14 = 33, leaving 2880 - 33 = 2847 data sectors.
	    int rootDirCount = (rootEntryCount * 32 + bytesPerSec - 1)/bytesPerSec;
	    int firstDataSec = 1 + numOfFATs * sectorsPerFAT + rootDirCount;
	    int totalDataSec = totalSec - firstDataSec;
	    int totalDataClust = totalDataSec/sectorsPerCluster;
	    
		// One FAT copy: 9 sectors, 4608 bytes, every entry starting as zero (free).
		byte[] FAT = new byte[512 * 9];
		// First byte is the media descriptor
		byte[] t = {(byte) 0xf0, (byte) 0xff, (byte) 0xff};
		// Entries 0 and 1 are reserved: 0xf0 0xff 0xff packs 0xFF0 (media byte) and 0xFFF.
		addBytes(0, FAT, t);
		
		// Cluster numbering starts at 2. Files get consecutive clusters in list order with no
		// gaps.
		int currSectIdx = 2;
			
		// For each file, loop through each sector occupied by the file
	    for(FileImpl file : mFiles){
	    	// Keyed by name, so names must be unique; a duplicate would overwrite the earlier
	    	// start cluster.
	    	mFirstSectorLookup.put(file.getName(), currSectIdx);
	    	int fileLength = file.getContent().getBytes().length;
	    	
	    	debug("File '" + file.getName() + "'");
	    	debug("   Length: " + fileLength + " bytes");    	
	    	// Sectors taken = 1 + whole sectors in the byte length: 0 bytes takes 1, 1000 bytes
	    	// takes 2. An exact multiple of 512 still gets one more.
	    	int sectCount = 1 + fileLength/(bytesPerSec);
	    	debug("   Sectors: " + sectCount);	
	    	debug(" ");
	    	
	    	for(int x = 0; x < sectCount; x++){
	    		debug("Current Sector: " + currSectIdx);
	    		// Each FAT12 entry takes 12 bits
	    		int startLoc = currSectIdx + currSectIdx / 2;
	    		debug("startLoc: " + startLoc);

	    		// Existing bytes are read so the nibble shared with the neighbouring entry
	    		// survives.
	    		byte startLo = FAT[startLoc];
	    		byte startHi = FAT[startLoc + 1];
	
	    		byte endLo;
	    		byte endHi;
	    		
	    		// The file's last cluster gets the end-of-chain value 0xFFF.
	    		if(x == sectCount - 1){
	    			// Write FFF
	    			if((currSectIdx) % 2 == 0){
	    				// The next entry's nibble in the upper byte is still zero here, because
	    				// clusters are filled in increasing order.
	    				endHi = (byte) 0x0f;
	    				endLo = (byte) 0xff;
	    			}
	    			else{
	    				endHi = (byte) 0xff;
		    			// Keeps the low nibble that belongs to the previous even entry.
		    			endLo = (byte) (startLo | (byte) 0xf0);
	    			}
	    		}
	    		else{
	    			// A non-last cluster points to currSectIdx + 1; for example, cluster 2 gives
	    			// bytes 3 and 4 = 0x03, 0x00. OR-ing works because each entry's bits are
	    			// written once, in increasing order.
	    			if ((currSectIdx) % 2 == 0) {
		    			// Even entry: value goes into the low 12 bits

		    			// Get last 12 bits
		    			byte[] t1 = getBytesFromInt(2, currSectIdx + 1);

		    			endHi =(byte) (t1[1]);
		    			endLo = (byte) (t1[0]);

		    			// Mask with startHex
		    			endHi = (byte) ((endHi & 0xff) | (startHi & 0xff));
		    			endLo = (byte) ((endLo & 0xff) | (startLo & 0xff));
		    		} else {
		    			// Odd entry: value goes into the high 12 bits

		    			// Start with sector#+1
		    			byte[] t1 = getBytesFromInt(2, currSectIdx + 1);

		    			// The low 4 bits of lo go into the high nibble of the first byte,
		    			// the remaining bits fill the second byte
		    			byte hi = t1[1];
		    			byte lo = t1[0];

		    			// Example: cluster 3 pointing to 4 gives byte 4 = (previous low nibble) |
		    			// 0x40 and byte 5 = 0x00.
		    			endLo = (byte) ((startLo | lo << 4) & 0xff);
		    			endHi = (byte) (hi << 4 | (lo & 0xff) >> 4);
		    		}
	    		}
	    		FAT[startLoc] = endLo;
	    		FAT[startLoc + 1] = endHi;
	    		currSectIdx++;
	    	}
	    }
		
		return FAT;
	}
	
	/* Generat Root Directory */
	private byte[]  getRootDirectory(){
		// Size of rootdir is 512*14
		int ROOT_DIR_SIZE = 512 * 14;

		byte[] bootSection = new byte[ROOT_DIR_SIZE];
		
		int start = 0;
		// starting byte position is hex

		for (FileImpl f : mFiles) {
			// Copied raw, so it must be exactly 11 bytes; a longer name spills into the attribute
			// byte.
			byte[] filename = f.getName().getBytes();
			// 0x20 is the archive attribute, a plain file.
			byte[] attr = {(byte) 0x20};
			byte[] reserved = {0x00};
			byte[] crtTimeTenths = {0x00};
			// Fixed timestamps, identical for every file.
			byte[] crtTime = {(byte) 0x5a, (byte) 0xbf};
			byte[] crtDate = {(byte) 0xf3, (byte) 0x38};
			byte[] lstAccDate = {(byte) 0xf3, (byte) 0x38};
			byte[] fstClusHI = {(byte) 0x00, (byte) 0x00};
			byte[] wrtTime = {(byte) 0x7d, (byte) 0xa1};
			byte[] wrtDate = {(byte) 0xf3, (byte) 0x38};
			byte[] fstClusLO = getBytesFromInt(2, mFirstSectorLookup.get(f.getName()).intValue());
			byte[] fileSize = getBytesFromInt(4, f.getContent().getBytes().length);

			// Field offsets within a 32-byte entry. start advances 32 per file, so at most 224
			// files fit.
			addBytes((0x00 + start), bootSection, filename);
			addBytes((0x0B + start), bootSection, attr);
			addBytes((0x0C + start), bootSection, reserved);
			addBytes((0x0D + start), bootSection, crtTimeTenths);
			addBytes((0x0E + start), bootSection, crtTime);
			addBytes((0x10 + start), bootSection, crtDate);
			addBytes((0x12 + start), bootSection, lstAccDate);
			addBytes((0x14 + start), bootSection, fstClusHI);
			addBytes((0x16 + start), bootSection, wrtTime);
			addBytes((0x18 + start), bootSection, wrtDate);
			addBytes((0x1A + start), bootSection, fstClusLO);
			addBytes((0x1C + start), bootSection, fileSize);
			// multiple files, incrementing start point.
			start = start + 0x20;
		}
		return bootSection;
	}
	
	/* Generat Data Sectors */
	private byte[] getDataSectors(){
		//TODO: Fro constants defined at top.
	    int bytesPerSec = 512;
	    int totalSec = 2880;
	    int sectorsPerFAT = 9;
	    int numOfFATs = 2;
	    int sectorsPerCluster = 1;
	    int rootEntryCount = 224;
	    int startSectorNum = 2;

	    // Same layout numbers as getFAT: 2847 data sectors in a 1,457,664-byte buffer, written in
	    // full even when mostly empty.
	    int rootDirCount = (rootEntryCount * 32 + bytesPerSec - 1)/bytesPerSec;
	    int firstDataSec = 1 + numOfFATs * sectorsPerFAT + rootDirCount;
	    int totalDataSec = totalSec - firstDataSec;
	    
		byte[] dataSect = new byte[512 * totalDataSec];
		
		for (FileImpl f : mFiles) {
			// Get the first sector number
			int firstSecNum = mFirstSectorLookup.get(f.getName()).intValue();
			
			// Cluster 2 is the first data sector: offset = (cluster - 2) * 512, so cluster 4
			// starts at byte 1024.
			int offset = (firstSecNum - startSectorNum) * 512;

			// Write content
			byte[] content = f.getContent().getBytes();
			// Content past the end of the data area throws ArrayIndexOutOfBoundsException, which
			// create() wraps.
			addBytes(offset, dataSect, content);
		}
		
		return dataSect;
	}

	/**
	 * Overwrites whatever is already at those positions. There is no bounds check, so an overrun
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private void addBytes(int start, byte[] sector, byte[] bytes) {
		for (int x = 0; x < bytes.length; x++) {
			sector[start + x] = bytes[x];

		}
	}
	
	/**
	 * Prints only when the debug field is set, and it starts false.
	 */
	private void debug(String s) {
		if (debug) {
			System.out.println("[DEBUG] " + s);
		}
	}
	/**
	 * Little-endian: 2880 with size 2 gives {0x40, 0x0B}. Size 2 keeps only the low 16 bits. Any
	 * size other than 2 or 4 returns that many zero bytes.
	 */
	public static byte[] getBytesFromInt(int size, int num) {
		byte[] bytes = new byte[size];

		switch (size) {
			case (2): {
				bytes[0] = (byte) (num & 0x000000ff);
				bytes[1] = (byte) ((num & 0x0000ff00) >>> 8);
				break;
			}
			case (4): {
				bytes[0] = (byte) (num & 0x000000ff);
				bytes[1] = (byte) ((num & 0x0000ff00) >>> 8);
				bytes[2] = (byte) ((num & 0x00ff0000) >>> 16);
				bytes[3] = (byte) ((num & 0xff000000) >>> 24);
				break;
			}
		}
		return bytes;
	}
	
	/**
	 * Single-digit codes get a leading zero, so 5 prints as 0x05.
	 */
	public static void printHex(byte[] array) {
		System.out.print("Bytes: ");
		for (int x = 0; x < array.length; x++) {
			String code = Integer.toHexString(array[x]).toUpperCase();
			String print = "0x";
			if (code.length() == 1) {
				print += ("0" + code + " ");
			} else {
				print += (code + " ");
			}
			System.out.print(print);
		}
		System.out.println();
	}
	
	public static void printBinary(byte[] array) {
		System.out.print("Binary: ");
		for (int x = 0; x < array.length; x++) {
			String binary = Integer.toString(array[x], 2);
			String print = (binary + " ");

			System.out.print(print);
		}
		System.out.println();
	}


	/*
	 * Demo the floppy generator
	 */
	public static void main(String[] args) {
		try {
			String filename = "/tmp/floppy.img";
			String testFile = "/tmp/sysprep_big.inf";
			
			// Null batch content means only the XP sysprep file goes on the image.
			FloppyImage floppy = new FloppyImage(filename, true, getFileContent(testFile), null);
			floppy.create();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Line breaks are normalised to CRLF, including one after the last line. A missing file throws
	 * IOException.
	 */
	private static String getFileContent(String filename) throws IOException {
		StringBuilder sb = new StringBuilder();
		String content = null;
		BufferedReader br = new BufferedReader(new FileReader(filename));
		String line = null;
		while ((line = br.readLine()) != null) {
			sb.append(line).append("\r\n");
		}

		return sb.toString();
	}
}
