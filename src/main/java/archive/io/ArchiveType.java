/*
 * Archive formats ArchiveFile can open, each with its own reader.
 */
package archive.io;

public enum ArchiveType {
	Zip, GZip, Tar;
}
