package archive.zip;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Vector;
import java.io.BufferedInputStream;

/**
 * Holds the Central Directory Record. Any information related to Zip file is stored in this object.
 */
final class CentralDirectory {
	/**
	 * This vector hold all of the file headers (
	 * {@link CentralFileHeader} ), which point to the file data.
	 */
	protected final Vector<CentralFileHeader> fileHeaders;

	/**
	 * This map is used to quickly find the header for the specific file name.
	 */
	protected final HashMap<String, CentralFileHeader> fileHeaderMap;

	/**
	 * Constructs an object with file headers vector and file header map.
	 */
	public CentralDirectory() {
		this.fileHeaders = new Vector<CentralFileHeader>();
		this.fileHeaderMap = new HashMap<String, CentralFileHeader>();
	}

	/**
	 * Returns the CentralFileHeader for the specific position index.
	 */
	public final CentralFileHeader getFileHeader(int index) {
		// Indexes outside 0..size()-1 yield null instead of throwing, so callers must check the
		// result.
		if (index >= 0 && index < size()) {
			return (this.fileHeaders.elementAt(index));
		} else
			return null;
	}

	/**
	 * Returns true when one of file headers have the "encrypted bit" set.
	 */
	public final boolean hasEncryptedEntries() {
		// Only bit 0 of each header's flag is tested; the strong encryption bit alone does not
		// count here.
		for (int idx = 0; idx < this.fileHeaders.size(); idx++) {
			CentralFileHeader fh = this.fileHeaders.elementAt(idx);
			if (fh.generalPurposeFlag.isEncrypted()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads the Central Directory object from the provided input.
	 * 
	 * @param file
	 *            the input file
	 * @param diskNumber
	 *            the disk number where the central directory starts
	 * @param offset
	 *            the offset on disk number where the central directory
	 *            starts
	 * @param entries
	 *            the number of entries on this disk
	 * @return the central directory instance
	 * @throws IOException
	 */
	public static final CentralDirectory load(SplitFileSource file, int diskNumber, long offset, int entries)
			throws IOException {
		// The stream starts at the given disk, so offset is measured from the start of that disk's
		// part.
		InputStream in = file.openStream(diskNumber);
		try {
			CentralDirectory cd = new CentralDirectory();
			// A short skip means the stream ended before the directory start, so loading stops
			// rather than parsing from the wrong place.
			if (offset > 0L)
				if (in.skip(offset) < offset)
					throw new IOException("CentralDirectory->load) Can't move to the start of CentralDirectory data.");
			BufferedInputStream bis = new BufferedInputStream(in, 65536);
			// Entries are read back to back; a failing header throws and the whole load fails,
			// with the stream still closed by the finally block.
			for (int idx = 0; idx < entries; idx++) {
				CentralFileHeader fh = CentralFileHeader.load(bis);
				// Duplicate file names keep only the last header in the map, while the vector
				// keeps all of them in file order.
				cd.fileHeaderMap.put(fh.fileName, fh);
				cd.fileHeaders.addElement(fh);
			}
			return cd;
		} finally {
			in.close();
		}
	}

	/**
	 * Returns the number of headers hold by this object.
	 */
	public final int size() {
		return this.fileHeaders.size();
	}

	/**
	 * Writes this central directory to the output stream.
	 * 
	 * @param out
	 *            the output stream
	 * @throws IOException
	 */
	public final void write(OutputStream out) throws IOException {
		LittleEndianWriter elw = new LittleEndianWriter(out);
		for (int idx = 0; idx < this.fileHeaders.size(); idx++) {
			CentralFileHeader fh = this.fileHeaders.elementAt(idx);
			// Null entries are skipped, so the written count can be lower than size().
			if (fh != null) {
				fh.write(elw);
			}
		}
	}
}
