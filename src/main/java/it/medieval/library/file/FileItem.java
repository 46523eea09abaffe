/*
 * Abstract base for an entry in a directory listing, holding the file system, listing, directory
 * path, name and format it belongs to. Subclasses supply the kind, size, time and permission
 * queries. Equality is based on the file system, the path and the exact name. getItemhash is a
 * case-insensitive hash of the name, kept in step with each rename. sameOrigin compares the items
 * returned by getOriginal, which is the item itself unless a subclass overrides it.
 */
package it.medieval.library.file;

public abstract class FileItem {
	protected final FileSystem fsystem;
	protected final FileListing flisting;
	protected final FileFormat format;
	protected final Pathname path;
	/**
	 * Changes only through setItemname, which also recomputes hash; the other fields are fixed.
	 */
	protected String name;
	
	private int hash;

	// --------------------------------------------------------------------------------
	// API
	// --------------------------------------------------------------------------------
	public FileItem(final FileSystem 	filesystem		,
					final FileListing 	filelisting		,
					final Pathname 		pathname		,
					final String 		itemname) {
		
		this(filesystem, filelisting, pathname, itemname, FileFormat.DEFAULT);
	}
	
	public FileItem(final FileSystem 	filesystem		,
					final FileListing 	filelisting		,
					final Pathname 		pathname		,
					final String 		itemname		,
					final FileFormat 	itemformat) {
		
		this.fsystem = filesystem;
		this.flisting = filelisting;
		
		// Null arguments fall back to DEFAULT, an empty Pathname and an empty name, so path and
		// name are never null.
		this.format = (itemformat != null)	? itemformat : FileFormat.DEFAULT;
		this.path = (pathname != null)		? pathname : new Pathname();
		this.name = (itemname != null)		? itemname : ""; //$NON-NLS-1$
		
		this.hash = calculateHash(this.name);
	}
	
	/**
	 * Lower-cases first, so "A.TXT" and "a.txt" share a hash even though equals compares names
	 * case-sensitively.
	 */
	public static final int calculateHash(final String name) {
		return (name != null) ? name.toLowerCase().hashCode() : 0;
	}
	
	public final FileSystem getFileSystem() {
		return fsystem;
	}
	
	public final FileListing getFileListing() {
		return flisting;
	}
	
	/**
	 * Returns a copy; changes to it don't reach this item.
	 */
	public final Pathname getPathname() {
		return new Pathname(path);
	}
	
	/**
	 * Unlike getPathname, this edits the item's own path in place.
	 */
	public boolean renamePathLevel(final String nname, final int level) {
		return path.renamePathLevel(nname, level);
	}
	
	public final String getItemname() {
		return name;
	}
	
	public final int getItemhash() {
		return hash;
	}
	
	public final Filename getFilename() {
		return new Filename(name);
	}
	
	public boolean setItemname(final String nname) {
		if (nname != null) {
			name = nname;
			hash = calculateHash(name);
			return true;
		} else {
			return false;
		}
	}
	
	public final FileFormat getFormat() {
		return format;
	}
	
	public abstract boolean isPath();
	
	public abstract boolean isFile();
	
	public abstract long getSize();
	
	public abstract long getLastModified();
	
	public abstract boolean isHidden();
	
	public abstract boolean isDeletable();
	
	public abstract boolean isReadable();

	public abstract boolean isWritable();
	
	public abstract boolean isExecutable();

	@Override
	public final boolean equals(final Object obj) {
		return	(obj == this)									? true	:
				(obj == null)									? false	:
				(obj instanceof FileItem)	? sEquals(this, (FileItem)obj)	:
												false;
	}
	
	public final boolean sameOrigin(final FileItem obj) {
		final FileItem these_orig = getOriginal();
		// A null other item gives false, because equals rejects null.
		final FileItem other_orig = (obj != null) ? obj.getOriginal() : null;
		return these_orig.equals(other_orig);
	}
	
	public final boolean sameOrigin(final FileSystem f_sys, final Pathname path, final String name) {
		final FileItem these_orig = getOriginal();
		return sEquals(these_orig, f_sys, path, name);
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	public FileItem getOriginal() {
		return this;
	}
	
	/**
	 * Adds the name as the last level of a copy of the path; for example, levels a and b plus
	 * c.txt give a, b, c.txt.
	 */
	public final Pathname asPathname() {
		final Pathname pathname = getPathname();
		pathname.addLevel(name);
		return pathname;
	}
	
	// --------------------------------------------------------------------------------
	// PROTECTED
	// --------------------------------------------------------------------------------	
	protected static final boolean sEquals(final FileItem obj1, final FileItem obj2) {
		// Compares the fields directly; format and listing play no part in equality.
		return ( (obj1.fsystem.equals(obj2.fsystem)) &&	(obj1.path.equals(obj2.path)) && (obj1.name.equals(obj2.name)) );
	}
	
	protected static final boolean sEquals(final FileItem obj1, final FileSystem f_sys, final Pathname path, final String name) {
		return ( (obj1.fsystem.equals(f_sys)) &&	(obj1.path.equals(path)) && (obj1.name.equals(name)) );
	}
}
