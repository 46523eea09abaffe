package archive.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The SplitFileSource class combines several files into one large file (chain
 * of files) for reading.
 * <p>
 * This connection should be used for any ".z" files, as in this case there will
 * be a chain of files spread across DiskNumber attributes of all CentralFile
 * headers.
 * </p>
 */
final class SplitFileSource {
	/**
	 * Contains a list of all part files inside the chain.
	 */
	private File[] parts;

	/**
	 * Creates the connection to one file only. This does not automatically
	 * assume the extistence of any other files in the chain.
	 */
	public SplitFileSource(File f) {
		// A single-file source; loadParts can later grow it into a chain.
		this.parts = new File[]{ f };
	}

	/**
	 * Builds the chain of <code>numOfParts</code> parts. The given file becomes
	 * the last part; the others are named after it with the extensions ".z01",
	 * ".z02" and so on, and each of them must exist.
	 */
	public final void loadParts(int numOfParts) throws IOException {
		if (numOfParts > 1) {
			if ((this.parts != null) && (this.parts.length >= 1)) {
				// The given file is kept as the last part, which holds the end of the archive.
				File first = this.parts[this.parts.length - 1];
				if (first == null) { return; }
				this.parts = new File[numOfParts];
				this.parts[numOfParts - 1] = first;

				String firstName = first.toString();
				int len = firstName.lastIndexOf('.');
				if (len != -1) {
					// The extension is removed only when its dot lies after the last '/', so a dot
					// in a directory name is kept.
					int sep = firstName.lastIndexOf('/');
					if (len > sep) {
						firstName = firstName.substring(0, len);
					}
				}

				for (int i = 1; i < numOfParts; i++) {
					// Parts are numbered from 1 with at least two digits, for example 1 gives
					// ".z01" and 12 gives ".z12".
					String currentPostfix = ".z" + ((i < 10) ? "0" : "") + Integer.toString(i);
					try {
						parts[i - 1] = new File(firstName + currentPostfix);

						// A missing part is reported as an IOException naming the part number and
						// the total.
						if (!parts[i - 1].exists()) { throw new Exception("File does not exists!"); }
					} catch (Exception ex) {
						throw new IOException("MultipleFileConnection->loadChain) Can't open '" + currentPostfix
								+ "' part of the chain, chunk number " + Integer.toString(i) + " of "
								+ Integer.toString(numOfParts) + " (" + ex.getMessage() + ").");
					}
				}
			}
		}
	}

	/**
	 * <p>
	 * This method will open input stream, which can iterate through all parts of
	 * the chain.
	 * </P>
	 */
	public final InputStream openStream() throws FileNotFoundException {
		return openStream(0);
	}

	/**
	 * <p>
	 * This method will open input stream, which can iterate through all parts of
	 * the chain.
	 * </P>
	 */
	public final InputStream openStream(int floor) throws FileNotFoundException {
		// A multi-part chain is read through a stream that starts at part floor and spans the
		// remaining parts; with one part, floor is ignored.
		if (this.parts.length > 1) {
			return new SegmentedInputStream(
					this,
					openPart(floor),
					floor,
					parts.length);
		} else {
			return openPart(0);
		}
	}

	/**
	 * Opens the index-th part of the chain.
	 */
	protected final InputStream openPart(int index) throws FileNotFoundException {
		return new FileInputStream(this.parts[index]);
	}

	/**
	 * Returns the real path to the *.zip file.
	 */
	@Override
	public final String toString() {
		if (this.parts != null) {
			// The name returned is the last part, which is the given file.
			return (this.parts.length > 0) ? ((this.parts[this.parts.length - 1] != null) ? this.parts[this.parts.length - 1].toString()
					: null)
					: null;
		} else {
			return null;
		}
	}
}
