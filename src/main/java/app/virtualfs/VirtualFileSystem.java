/*
 * Presents a flat root folder made from the items of a given listing, giving each a unique
 * root-level name, and forwards file operations to the sources that really hold those items. A
 * path below the root is resolved by looking up its first segment among the root items, taking
 * that item's backing item, and appending the remaining segments to the backing item's child path.
 * Calls that have no path fall back to looking up the name among root items. After a successful
 * rename or delete, the virtual entries that point at the changed entry or lie beneath it are
 * found, then updated or dropped. This happens in this filesystem and, when the wrapped listing
 * itself comes from a VirtualFileSystem, in that parent too. The match lists are shared scratch
 * state, so collect, apply and clear must run in that order under the object's lock.
 */
package app.virtualfs;

import app.filesystem.ArchiveType;
import app.filesystem.DottedName;
import app.filesystem.FileItem;
import app.filesystem.FileListing;
import app.filesystem.FilePath;
import app.filesystem.FileSource;
import archive.AccessException;
import archive.FsAccessException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public final class VirtualFileSystem extends FileSource
{
	/**
	 * Root of this filesystem, with a null path; it holds the VirtualItem registered for each root
	 * entry.
	 */
	private final FileListing rootListing;
	/**
	 * Unwrapped source of the wrapped listing, returned by unwrap.
	 */
	private final FileSource backing;
	/**
	 * The listing passed at construction; its source is checked to see whether a parent
	 * VirtualFileSystem must be updated too.
	 */
	private final FileListing rootFolder;
	/**
	 * Maps each unique root name, possibly carrying a "[n] " prefix, to its root VirtualItem; the
	 * key always equals that item's current name.
	 */
	private final HashMap<String, VirtualItem> itemsByName;
	/**
	 * Filled by collectMatches, consumed by applyRename or removeMatchedItems, then emptied by
	 * clearMatches.
	 */
	private final ArrayList<VirtualItem> exactMatches, prefixMatches;
	/**
	 * Both match lists in one array so removeMatchedItems can walk them together; an item present
	 * in both is processed twice.
	 */
	private final ArrayList<VirtualItem>[] matchLists;

	public VirtualFileSystem(final FileListing root)
	{
		backing = root.getSource().unwrap();
		rootFolder = root;
		rootListing = new FileListing(this, null);
		
		itemsByName = new HashMap<String, VirtualItem>();
		exactMatches = new ArrayList<VirtualItem>();
		prefixMatches = new ArrayList<VirtualItem>();
		matchLists = new ArrayList[]{ exactMatches, prefixMatches };
		
		// Items are registered in listing order, so the first of two equal names keeps it and the
		// second becomes "[1] name".
		for (final FileItem item : root.getItems()) registerItem(item, null);
	}
	
	@Override public final void close() { }
	
	@Override public final FileSource unwrap() { return backing; }

	@Override
	public final FileListing listFolder(FilePath path)
	{
		// An unknown first segment throws out of this method through sneakyThrow; a null or empty
		// path resolves to null, which means the root.
		final Resolved resolved = resolveByPath(path);
		// Clearing the path makes the new listing get a null path, the same as the root listing.
		if (resolved == null) path = null;
		final FileListing children = resolved == null ? rootListing : resolved.backing.getSource().listFolder(resolved.path);
		if (children == null) return null;

		// Each child is wrapped with this filesystem as its source, so later operations on it come
		// back through the path resolution here; children keep their backing names.
		final FilePath copiedPath = new FilePath(path);
		final FileListing listing = new FileListing(this, copiedPath);
		for (final FileItem item : children.getItems())
			listing.add(new VirtualItem(item, this, listing, copiedPath, item.getName(), item.getType()));

		return listing;
	}
	
	@Override
	public final InputStream openStream(final FilePath path, DottedName dottedName, final long offset) throws FsAccessException, AccessException, IOException
	{
		Resolved resolved = resolveByPath(path);
		if (resolved == null)
		{
			// No path means a root item addressed by its unique name; the dotted name is swapped
			// for the backing item's own, because the virtual name may carry a "[n] " prefix the
			// backing source does not know.
			resolved = resolveByItemName(dottedName.toString());
			if (resolved != null) dottedName = resolved.backing.getDottedName();
		}
		return resolved == null ? null : resolved.backing.getSource().openStream(resolved.path, dottedName, offset);
	}
	
	@Override
	public final OutputStream openOutput(final FilePath path, DottedName dottedName, final ArchiveType archiveType, final long offset, final long size) throws IOException
	{
		// Same fallback as openStream: without a path, the unique root name is mapped back to the
		// backing item and its real dotted name.
		Resolved resolved = resolveByPath(path);
		if (resolved == null)
		{
			resolved = resolveByItemName(dottedName.toString());
			if (resolved != null) dottedName = resolved.backing.getDottedName();
		}
		return resolved == null ? null : resolved.backing.getSource().openOutput(resolved.path, dottedName, archiveType, offset, size);
	}
	
	@Override
	public final boolean canWrite(final FilePath path)
	{
		// Any failure, including an unknown root name, reads as not writable; the root itself is
		// never writable because it resolves to null.
		try {
			final Resolved resolved = resolveByPath(path);
			return resolved == null ? false : resolved.backing.getSource().canWrite(resolved.path);
		} catch (Throwable ignored) {} return false;
	}
	
	@Override
	public final boolean singleOperation(final FilePath path)
	{
		try {
			final Resolved resolved = resolveByPath(path);
			return resolved == null ? false : resolved.backing.getSource().singleOperation(resolved.path);
		} catch (Throwable ignored) {} return false;
	}
	
	@Override
	public final boolean rename(final FilePath path, String name, final String newName)
	{
		// For a root item, the name is replaced by the backing name so the backing source renames
		// its real entry.
		Resolved resolved = resolveByPath(path);
		if (resolved == null)
		{
			resolved = resolveByItemName(name);
			if (resolved != null) name = resolved.backing.getName();
		}
		
		// The backing rename runs first; virtual entries are updated only when it succeeds.
		if (resolved == null || !resolved.backing.getSource().rename(resolved.path, name, newName)) return false;
		renameMatches(resolved.backing.getSource(), resolved.path, name, newName);
		return true;
	}

	@Override
	public final boolean createFolder(final FilePath path, final String name)
	{
		// Folders can only be created inside a resolved folder; at the root this returns false.
		final Resolved resolved = resolveByPath(path);
		return resolved == null ? false : resolved.backing.getSource().createFolder(resolved.path, name);
	}

	@Override
	public final boolean delete(final FilePath path, String name)
	{
		Resolved resolved = resolveByPath(path);
		if (resolved == null)
		{
			resolved = resolveByItemName(name);
			if (resolved != null) name = resolved.backing.getName();
		}
		
		// Virtual entries are dropped only after the backing source reports a successful delete.
		if (resolved == null || !resolved.backing.getSource().delete(resolved.path, name)) return false;
		removeMatches(resolved.backing.getSource(), resolved.path, name);
		return true;
	}
	
	@Override
	public final FilePath resolvePath(final FilePath path) {
		try {
			// A null or empty path resolves to null, so the field access throws and the catch
			// returns null; unknown root names also return null.
			return resolveByPath(path).path;
		} catch (Throwable ignored) {} return null;
	}
	
	/*_____________________________________________________________________________ resolve/rename/remove helpers _____/ */
	
	private final synchronized Resolved resolveByItemName(final String nameToCheck)
	{
		// Null or empty names give null, which callers treat as not found.
		if (nameToCheck == null || nameToCheck.length() <= 0) return null;
		final VirtualItem item = itemsByName.get(nameToCheck);
		// The lookup is exact, so a duplicate must be given with its prefix, as in "[1] name".
		if (item == null) throw sneakyThrow(new Exception("SearchFileSystem->findByItemname) Can't find virtual item at root level!"));
		final FileItem backing = item.resolve();
		// The returned path is the one the backing item reports for itself, not the virtual root.
		return new Resolved(item, backing, backing.copyPath());
	}
	
	/**
	 * Example: segments ["[1] Docs", "a", "b"] look up "[1] Docs", check that it is a directory,
	 * take its backing child path and append "a" then "b".
	 */
	private final synchronized Resolved resolveByPath(final FilePath path)
	{
		if (path == null || path.isEmpty()) return null;
		final String[] segments = path.getSegments();

		final VirtualItem item = itemsByName.get(segments[0]);
		if (item == null) throw sneakyThrow(new Exception("SearchFileSystem->findByPathname) Can't find virtual folder at root level!"));
		if (!item.isDirectory()) throw sneakyThrow(new Exception("SearchFileSystem->findByPathname) The item found is not a folder!"));

		final FileItem backing = item.resolve();
		final FilePath remaining = backing.childPath();
		
		for (int i = 1; i < segments.length; i++) remaining.append(segments[i]);
		return new Resolved(item, backing, remaining);
	}
	
	private final void registerItem(final FileItem item, VirtualItem matched)
	{
		// Dropping the old key first lets a re-registered item keep its own name instead of
		// clashing with itself and getting a prefix.
		if (matched != null) itemsByName.remove(matched.getName());

		// Duplicate names at root level get a "[n] " prefix
		int counter = 0;
		String name = uniqueItemName(item, counter);

		while (itemsByName.containsKey(name)) name = uniqueItemName(item, ++counter);

		// New items are added to the root listing; an existing item is renamed in place and keeps
		// its listing position.
		if (matched == null) rootListing.add(matched = new VirtualItem(item, this, rootListing, null, name, item.getType()));
		else matched.rename(name);
		itemsByName.put(name, matched);
	}

	private static final String uniqueItemName(final FileItem item, final int cnt)
	{
		// cnt 0 gives "name", cnt 2 gives "[2] name".
		if (cnt > 0) return "[" + Integer.toString(cnt) + "] " + item.getName();
		return item.getName();
	}
	
	protected final synchronized void renameMatches(final FileSource source, final FilePath path, final String oldName, final String newName)
	{
		// When the wrapped listing comes from another VirtualFileSystem, that filesystem holds
		// entries for the same backing items and must be updated as well.
		final VirtualFileSystem parentVfs = rootFolder.getSource() instanceof VirtualFileSystem
			? (VirtualFileSystem)rootFolder.getSource() : null;
		
		// Matches are collected in both filesystems before anything changes, so each search
		// compares against the old name.
		if (parentVfs != null) parentVfs.collectMatches(source, path, oldName);
		collectMatches(source, path, oldName);
		// The folder's depth tells applyRename where the renamed segment sits in the paths of
		// items beneath it.
		final int depth = path.getDepth();
		
		if (parentVfs != null) parentVfs.applyRename(newName, depth);
		applyRename(newName, depth);
		// Clearing afterwards leaves no stale matches for the next operation.
		if (parentVfs != null) parentVfs.clearMatches();
		clearMatches();
	}
	
	protected final synchronized void removeMatches(final FileSource source, final FilePath path, final String oldName)
	{
		final VirtualFileSystem parentVfs = rootFolder.getSource() instanceof VirtualFileSystem
			? (VirtualFileSystem)rootFolder.getSource() : null;
		
		// Matches are gathered in both filesystems before either one removes anything.
		if (parentVfs != null) parentVfs.collectMatches(source, path, oldName);
		collectMatches(source, path, oldName);
		
		if (parentVfs != null) parentVfs.removeMatchedItems();
		removeMatchedItems();
		if (parentVfs != null) parentVfs.clearMatches();
		clearMatches();
	}

	protected final synchronized void clearMatches()
	{
		exactMatches.clear();
		prefixMatches.clear();
	}
	
	protected final synchronized void applyRename(final String newName, final int depth)
	{
		for (final VirtualItem current : exactMatches)
		{
			final FileItem backing = current.resolve();
			// The backing item is renamed first, so registerItem derives the new unique name from
			// it, possibly with a fresh "[n] " prefix.
			backing.rename(newName);
			registerItem(backing, current);
		}

		for (final VirtualItem current : prefixMatches)
		{
			final FileItem backing = current.resolve();
			// Items inside a renamed folder keep their own names and only have the folder segment
			// at that depth replaced.
			backing.setPathSegment(newName, depth);
		}
	}
	
	protected final synchronized void removeMatchedItems()
	{
		for (ArrayList<VirtualItem> matchList : matchLists)
			for (final VirtualItem current : matchList)
			{
				// The name is read before removal and must still match the map key, which
				// registerItem keeps true.
				itemsByName.remove(current.getName());
				rootListing.remove(current);
			}
	}

	// Collects items that are the named entry itself (exact) or lie below it (prefix)
	protected final synchronized void collectMatches(final FileSource source, final FilePath path, final String oldName)
	{
		// Starts from empty lists, so matches from an earlier call never carry over.
		clearMatches();
		
		// The path is cloned so appending the old name does not change the caller's path.
		final FilePath oldPath = path.clone();
		oldPath.append(oldName);

		for (final VirtualItem current : itemsByName.values())
		{
			final FileItem backing = current.resolve();
			// Only items from the same source object can refer to the changed entry.
			if (source != backing.getSource()) continue;
			
			final FilePath backingPath = backing.copyPath();
			// Prefix matches are items whose backing path lies under the changed entry, such as
			// the contents of a renamed folder.
			if (backingPath.startsWith(oldPath)) prefixMatches.add(current);
			// An exact match is the entry itself: same containing path, and a name that matches
			// while ignoring case.
			if (path.equals(backingPath) && oldName.equalsIgnoreCase(backing.getName())) exactMatches.add(current);
		}
	}
	
	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
	{
		// Generic casts are erased, so no cast check happens at runtime; the declared
		// RuntimeException is never returned and only lets callers write "throw sneakyThrow(...)".
		throw (T) thrown;
	}
	
	/**
	 * Result of a lookup: the virtual root item, its backing item, and the path to use with the
	 * backing item's source.
	 */
	private static final class Resolved { public final VirtualItem item; public final FileItem backing; public final FilePath path;
		public Resolved(final VirtualItem item, final FileItem backing, final FilePath path) { this.item = item; this.backing = backing; this.path = path; } }
}
