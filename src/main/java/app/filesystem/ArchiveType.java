/*
 * Tags the kind of content an item or output carries; DEFAULT is the fallback.
 */
package app.filesystem;

public enum ArchiveType
{
	DEFAULT,
	DEFLATE32,
	DEFLATE64,
	
	GIF,
	VCARD;
}
