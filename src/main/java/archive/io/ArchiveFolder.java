/*
 * Listing of one archive folder. getPath hands its path to the entries ArchiveFile adds.
 */
package archive.io;

import app.filesystem.FileListing;
import app.filesystem.FilePath;
import app.filesystem.FileSource;

final class ArchiveFolder extends FileListing {
	
	protected ArchiveFolder(FileSource source, FilePath path) {
		super(source, path);
	}
	
	protected final FilePath getPath() {
		return path;
	}
}
