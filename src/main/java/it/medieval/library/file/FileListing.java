/*
 * Collects the items of one directory, keeping every item in insertion order and also placing each
 * one in a paths or a files vector according to its isPath answer.
 */
package it.medieval.library.file;

import java.util.Vector;

public class FileListing {
	protected final FileSystem fsys;
	protected final Pathname path;
	
	protected final Vector<FileItem> v_item;
	protected final Vector<FileItem> v_path;
	protected final Vector<FileItem> v_file;
	
	public FileListing(final FileSystem filesystem, final Pathname pathname) {
		this.fsys = filesystem;
		// Cloned so that later changes to the caller's Pathname don't move this listing.
		this.path = Pathname.clone(pathname);
		
		this.v_item = new Vector<FileItem>();
		this.v_path = new Vector<FileItem>();
		this.v_file = new Vector<FileItem>();
	}
	
	public final FileSystem getFileSystem() {
		return fsys;
	}
	
	public final Pathname getPathname() {
		return new Pathname(path);
	}

	public boolean isEmpty() {
		return v_item.isEmpty();
	}
	
	/**
	 * The getters return the live vectors, so changes made through them bypass the paths/files
	 * split that addItem keeps.
	 */
	public Vector<FileItem> getItems() {
		return v_item;
	}
	
	public Vector<FileItem> getPaths() {
		return v_path;
	}
	
	public Vector<FileItem> getFiles() {
		return v_file;
	}
	
	public void addAll(final FileListing listing) {
		if (listing != null) {
			// Items are added one by one so each is classified again; the other listing is left
			// unchanged.
			for (FileItem it : listing.v_item) {
				addItem(it);
			}
		}
	}
	
	public void addItem(final FileItem item) {
		if (item != null) {
			v_item.add(item);
			if (item.isPath()) {
				v_path.add(item);
			} else {
				v_file.add(item);
			}
		}
	}
	
	public void delItem(final FileItem item) {
		if (item != null) {
			// Vector.remove drops, from each vector, the first element equal to item by file
			// system, path and name.
			v_item.remove(item);
			v_path.remove(item);
			v_file.remove(item);
		}
	}
}
