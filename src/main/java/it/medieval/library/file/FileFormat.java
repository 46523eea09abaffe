package it.medieval.library.file;

/**
 * DEFAULT is what FileItem uses when no format is given.
 */
public enum FileFormat {
	DEFAULT	,
	DEFLATE32	,
	DEFLATE64	,
	GIF,	// Graphic Interchange Format
	VCARD	// vCard
}
