/*
 * Holds one file name and reads or rewrites its base name and extension, where an extension level
 * counts dots from the end: level 1 is the last dot, level 2 the one before it. A dot at the start
 * of the name never begins an extension, so a name such as ".profile" keeps its whole text as the
 * name. The stored name is never null.
 */
package it.medieval.library.file;

public final class Filename {
	/**
	 * Level used by every overload that takes none, meaning only the last extension.
	 */
	private static final int DEFAULT_LEVEL = 1;
	
	public static final String EXTENSION_STR = "."; //$NON-NLS-1$
	public static final char EXTENSION_CHR = '.';
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	
	private String file;
	
	public Filename() {
		file = EMPTY_STRING;
	}
	
	public Filename(final String full_filename) {
		setFilename(full_filename);
	}
	
	public Filename(final Filename filename) {
		file = (filename != null) ? filename.file : EMPTY_STRING;
	}
	
	@Override
	public final Filename clone() {
		// new String makes a separate copy of the text.
		return new Filename( new String(file) );
	}
	
	public static final Filename clone(final Filename filename) {
		return (filename != null) ? filename.clone() : new Filename();
	}
	
	public final boolean hasStartingDot() {
		return file.startsWith(EXTENSION_STR);
	}
	
	public final void setStartingDot(final boolean new_state) {
		// The XOR acts only when the current state differs from the requested one, so repeating a
		// call does nothing.
		if ( hasStartingDot() ^ new_state ) {
			if (new_state) {
				file = EXTENSION_STR + file;
			} else {
				file = file.substring(EXTENSION_STR.length());
			}
		}
	}
	
	public final String getName() {
		return getName(DEFAULT_LEVEL);
	}
	
	public final String getName(final int level) {
		final int idx = extensionIndex(file, level);
		// With no extension found, the whole name is returned; "a.tar.gz" gives "a.tar" at level 1
		// and "a" at level 2.
		return (idx != -1) ? file.substring(0, idx) : file;
	}
	
	public final void setName(final String new_name) {
		setName(DEFAULT_LEVEL, new_name);
	}
	
	public final void setName(final int level, final String new_name) {
		final int idx = extensionIndex(file, level);
		// Keeps everything from the extension dot onward and replaces what comes before it; null
		// clears the base name.
		file = ( (new_name != null) ? new_name : EMPTY_STRING ) + ( (idx != -1) ? file.substring(idx) : EMPTY_STRING );
	}
	
	public final String getExtension() {
		return getExtension(false);
	}
	
	public final String getExtension(final int level) {
		return getExtension(level, false);
	}
	
	public final String getExtension(final boolean withoutDot) {
		return getExtension(DEFAULT_LEVEL, withoutDot);
	}
	
	public final String getExtension(final int level, final boolean withoutDot) {
		final int idx = extensionIndex(file, level);
		// withoutDot skips the leading dot, giving "gz" instead of ".gz"; a name with no extension
		// gives an empty string.
		return (idx != -1) ? file.substring( idx + ( (withoutDot) ? 1 : 0 ) ) : EMPTY_STRING;
	}
	
	public final void setExtension(final String new_extension) {
		setExtension(DEFAULT_LEVEL, new_extension);
	}
	
	public final void setExtension(final int level, final String new_extension) {
		// A missing dot is added, so "txt" and ".txt" act the same; null removes the extension at
		// that level.
		final String ext = (	( new_extension != null ) ? cleanExtension(new_extension) : EMPTY_STRING	); 
		
		final int idx = extensionIndex(file, level);
		file = ( ( idx != -1 ) ? file.substring(0, idx) : file ) + ext;
	}
	
	public final String getFilename() {
		return file;
	}
	
	public final void setFilename(final String new_filename) {
		file = (new_filename != null) ? new_filename : EMPTY_STRING;
	}
	
	@Override
	public final String toString() {
		return getFilename();
	}
	
	@Override
	public final boolean equals(final Object obj) {
		// Also equal to a String with the same text, and hashCode matches that case because it is
		// the text's own hash.
		return	( obj == this )						? true :
				( obj == null )						? false :
				( obj instanceof String )			? file.equals( (String)obj ) :
				( obj instanceof Filename )			? file.equals( ((Filename)obj).file ) :
				false;
	}

	@Override
	public final int hashCode() {
		return file.hashCode();
	}
	
	// --------------------------------------------------------------------------------
	// PRIVATE
	// --------------------------------------------------------------------------------	
	
	private static final int extensionIndex(final String filename, final int level) {
		// -1 means no extension. Each pass searches left of the previous dot, and a dot at index
		// 0, or no dot at all, stops the search and keeps the last one found. Trace "a.tar.gz":
		// level 1 finds 5, level 2 finds 1, and level 3 finds nothing left of index 0, so it stays
		// at 1. A level of 0 or less returns -1.
		int last_found = -1;
		
		if (filename != null) {
			for (int i = 0; i < level; i++) {
				int prev_index = ( (last_found != -1) ? (last_found - 1) : last_found );
				int current_index = ( (prev_index != -1) ? filename.lastIndexOf(EXTENSION_CHR, prev_index) : filename.lastIndexOf(EXTENSION_CHR) );
				if (current_index <= 0) {
					break;
				} else {
					last_found = current_index;
				}
			}
		}
		
		return last_found;
	}
	
	private static final String cleanExtension(final String new_extension) {
		if (new_extension != null) {
			return	(	(new_extension.startsWith(EXTENSION_STR)) ? new_extension : (EXTENSION_STR + new_extension)	);
		} else {
			return EMPTY_STRING;
		}
	}
	
}
