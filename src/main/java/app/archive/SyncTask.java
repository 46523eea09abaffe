package app.archive;

import app.ads.request.AdRequestSettings;
import app.content.ContentType;
import app.filesystem.DottedName;
import app.filesystem.FileItem;
import app.filesystem.FileListing;
import app.filesystem.FilePath;
import app.filesystem.FileSource;
import app.support.MediaScanner;

import bluetooth.obex.FolderListingFileSystem;
import bluetooth.obex.ObexOutboundFileSystem;
import bluetooth.obex.PhonebookFileSystem;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/** Task for copying or moving files and folders into a destination folder of a file source. */
public final class SyncTask extends ProgressTask
{
	/**
	 * Listing handed to processPlan by execute; replaceable through setPlan so the task can be run
	 * again.
	 */
	private       FileListing        plan;
	private final ConflictListener   resolver;
	private final FileSource         remote;
	/**
	 * Destination folder being written now; copyDirectory appends a segment before recursing and
	 * removes it afterwards, so it must be restored on every path.
	 */
	private final FilePath           destDir;
	private final FilePath           rootDir;
	/**
	 * Folders this task made directly under rootDir, so a later pass over the same source does not
	 * copy them into themselves.
	 */
	private final ArrayList<FilePath> createdDirs;
	private final String             fixedName;
	private final boolean            move;
	/**
	 * One 32 KB transfer buffer shared by all copies, so copies must never run concurrently on one
	 * task.
	 */
	private final byte[]             buffer;
	/** Cache for conflict resolution replies, indexed 0 for files and 1 for folders. */
	private final ConflictState.ConflictAction[] cachedResolutions;
	
	
	public SyncTask(final ConflictListener resolutionCallback, final FileListing localStructure,
			final FileSource remoteDir, final FilePath destinationFolder, final boolean moveFiles)
	{
		this(resolutionCallback, localStructure, remoteDir, destinationFolder, null, moveFiles);
	}
	
	
	public SyncTask(final ConflictListener resolutionCallback, final FileListing localStructure,
			final FileSource remoteDir, final FilePath destinationFolder, final String fixedFileName, final boolean moveFiles)
	{
		plan = localStructure;
		resolver = resolutionCallback;
		remote = remoteDir;
		// Copied so appending and removing segments never touches the caller's path.
		destDir = new FilePath(destinationFolder);
		rootDir = destDir.clone();
		createdDirs = new ArrayList<FilePath>();
		fixedName = fixedFileName;
		move = moveFiles;
		buffer = new byte[32768];
		cachedResolutions = new ConflictState.ConflictAction[2];
	}
	
	
	/**
	 * Handles all conflict resolution regarding the copy, including name and action.
	 * Returns the new name of the file/folder if should go ahead, or null if should skip.
	 */
	private final String resolveConflict(final boolean isFile, final FileItem newFile,
			final String name, final HashMap<String, FileItem> existingItems)
	{
		// file exists already?
		final String key = name.toLowerCase();
		// Keys are lower-cased names, so a name that differs only in case counts as a conflict.
		if (existingItems != null && existingItems.containsKey(key))
		{
			final FileItem oldFile = existingItems.get(key);
			final FileItem resolved = newFile.resolve();
			final boolean sameFiles = (oldFile != null) && resolved.equals(oldFile)
				&& (resolved.isFile() == oldFile.isFile())
				&& (resolved.isDirectory() == oldFile.isDirectory());
			
			// if same file and is move operation - nothing to do
			if (move & sameFiles) return null;
			
			if (resolver != null)
			{		
				// Selects the cache slot, 0 for files and 1 for folders, so one remembered answer
				// never applies to the other kind.
				final int slot = isFile ? 0 : 1;
				ConflictState.ConflictAction action = cachedResolutions[slot];
				if (action == null)
				{
					final ConflictState conflictState = new ConflictState(
							newFile,
							oldFile);
					// The listener answers on another thread; the task blocks here until
					// awaitAction returns.
					synchronized (conflictState)
					{
						// let the listener resolve the conflict
						resolver.onConflict(conflictState);
						
						// wait for the answer
						conflictState.awaitAction();
					}
					
					// retrieve user input
					action = conflictState.getAction();
					// Only an answer marked to repeat is cached; otherwise the next conflict asks
					// again.
					if (conflictState.isReplace())
						cachedResolutions[slot] = action;
				}
				
				// follow the user's command
				if (action == ConflictState.ConflictAction.RENAME)
					return makeUniqueName(name, existingItems);
				if (action == ConflictState.ConflictAction.SKIP)
					return null;
				
				// Overwriting a file with itself would truncate it while reading, so it is
				// skipped.
				if (action == ConflictState.ConflictAction.OVERWRITE && sameFiles & isFile)
					return null;
				
			}
			// simple automatic resolution
			else if (sameFiles && isFile)
				return null;
		}
		
		// in normal case, use original name
		return name;
	}
	
	
	/**
	 * Generates a unique name for (i.e. not duplicate of) a file/folder.
	 * 
	 * @param baseName Base name of the file.
	 * @return a unique variant of the base name (not containing duplicate).
	 */
	private static final String makeUniqueName(final String baseName,
			final HashMap<String, FileItem> existingItems)
	{
		//e.g. "Name.ext" becomes "[1] Name.ext", then "[2] Name.ext" etc.
		int i = 0;
		String name;
		// Starts at 1 and rises until the lower-cased candidate is free, e.g. "[1] a.txt" is
		// taken, so "[2] a.txt" is returned.
		do
			name = "[" + Integer.toString(++i) + "] " + baseName;
		while (existingItems.containsKey(name.toLowerCase()));
		
		return name;
	}
	
	
	/**
	 * Copies a single file into the destination folder.
	 * Uses conflict resolver when necessary.
	 */
	private final void copyFile(final FileItem file, final HashMap<String, FileItem> existingItems)
	{
		if (!isRunning()) return;
		// A fixed name bypasses conflict resolution entirely, so an existing item with that name
		// is written over.
		String newName = fixedName;
		if (newName == null)
		{
			// check if name is okay
			newName = resolveConflict(true, file, file.getName(), existingItems);
			if (newName == null) return;
		}
		
		// same source as destination: go through a temporary file
		final FileSource src = file.getSource();
		long fileSize;
		// Reading and writing the same source at once is avoided by staging through a local temp
		// file.
		if (src == remote && remote.singleOperation(destDir))
			fileSize = copyViaTempFile(file, newName);
		else
			fileSize = copyStream(file, newName);
		
		// A negative size means failure or cancellation, so nothing is listed and the original is
		// kept.
		if (fileSize >= 0 && existingItems != null)
		{
			// add the new file to the listing
			final String key = newName.toLowerCase();
			// The new entry lets later items in the same folder detect a conflict with it without
			// listing the folder again.
			if (!existingItems.containsKey(key))
				existingItems.put(key, new AdRequestSettings(true, remote, null, destDir, newName, System.currentTimeMillis(), fileSize));
		}
		
		// The original is removed only after a complete copy and only while the task is still
		// running.
		if (fileSize >= 0 && move && isRunning())
		{
			// remove original - only if the copy succeeded
			try
			{file.getSource().delete(file.copyPath(), file.getName());}
			// failures are ignored
			catch (final Throwable ignore){}
		}
	}
	
	
	private final long copyStream(final FileItem file, final String newName)
	{
		final DottedName name = new DottedName(newName);
		final FileItem oldSrc = file.resolve();
		
		// moving between two ContentType sources: try a plain rename first
		if (move && (oldSrc.getSource() instanceof ContentType) && (remote instanceof ContentType))
		{
			// If the rename fails or throws, the stream copy below still runs.
			try
			{
				// do fast rename
				setCurrentDir(file.copyPath());
				setCurrentItem(name);
				setBytesDone(0);
				// -1 reports an unknown total while the rename is in progress.
				setBytesTotal(-1);
				report(true);
				final File srcFile = new File(oldSrc.copyPath().toString(), oldSrc.getName());
				final File newFile = new File(destDir.toString(), newName);
				if (srcFile.renameTo(newFile))
					return newFile.length();
				// else continue with other solution
			}
			catch (final Throwable ignore){}
		}
		
		OutputStream out = null;
		InputStream in = null;
		try
		{
			out = remote.openOutput(destDir, name, file.getType(), file.getSize(), file.getLastModified());
			in = file.getSource().openStream(file.copyPath(), file.getDottedName(), file.getSize());
			// fall back to the stream's available bytes if no size is known
			long fullSize = file.getSize();
			// When the value is not positive, the stream's available byte count is used as the
			// total instead.
			if (fullSize <= 0) fullSize = in.available();
			
			long fileSize = 0, skipped = 0;
			setCurrentDir(file.copyPath());
			setCurrentItem(name);
			setBytesDone(0);
			setBytesTotal(fullSize);
			report(true);
			while (isRunning())
			{
				final int size = in.read(buffer);
				if (size <= 0) break;
				
				out.write(buffer, 0, size);
				skipped += size;
				fileSize += size;
				setBytesDone(skipped);
				report(false);
			}
			out.flush();
			
			// make the new file known to the media scanner
			if (remote == ContentType.getInstance())
			{
				MediaScanner.scanFile(new File(destDir.toString(), newName).toString());
			}

			// A copy stopped by cancellation returns -1, so the caller neither lists it nor
			// removes the source.
			return isRunning() ? fileSize : -1;
		}
		catch (final Throwable ignore){}
		finally {closeQuietly(out); closeQuietly(in);}
		
		return -1;
	}
	
	
	private static final void closeQuietly(final Closeable stream)
	{
		if (stream != null) try{stream.close();}catch (final Throwable muted){}
	}
	
	
	private final long copyViaTempFile(final FileItem file, final String newName)
	{
		final DottedName name = new DottedName(newName);
		final File tempFile;
		try
		{
			tempFile = File.createTempFile("blueftp", ".temp");
			if (!tempFile.exists()) tempFile.createNewFile();
			// Removal on exit is a backstop; the finally block below deletes the file as soon as
			// the copy ends.
			tempFile.deleteOnExit();
		}
		catch (final Throwable fileFail)
		{return -1;}
		
		long fileSize = -1;
		try
		{
			// source to temp file
			long skipped = 0;
			FileOutputStream outTmp = null;
			InputStream in2 = null;
			try
			{
				outTmp = new FileOutputStream(tempFile);
				in2 = file.getSource().openStream(file.copyPath(), file.getDottedName(), file.getSize());
				setCurrentItem(name);
				setCurrentDir(file.copyPath());
				setBytesDone(0);
				long fullSize = file.getSize();
				if (fullSize <= 0) fullSize = in2.available();
				// multiply by 2 since copying twice
				setBytesTotal((fullSize > 0) ? fullSize << 1 : -1L);
				report(true);
				while (isRunning())
				{
					final int size = in2.read(buffer);
					if (size <= 0) break;
					
					outTmp.write(buffer, 0, size);
					skipped += size;
					setBytesDone(skipped);
					report(false);
				}
				outTmp.flush();
			}
			catch (final Throwable copyFail)
			{
				return -1;
			}
			finally
			{closeQuietly(outTmp); closeQuietly(in2);}
			
			// if did not finish, do not continue
			if (!isRunning()) return -1;
			
			// temp file to destination
			long bytesMade = 0;
			OutputStream out = null;
			InputStream tmpIn = null;
			try
			{
				out = remote.openOutput(destDir, name, file.getType(), file.getSize(), file.getLastModified());
				tmpIn = new FileInputStream(tempFile);
				while (isRunning())
				{
					final int size = tmpIn.read(buffer);
					if (size <= 0) break;
					
					out.write(buffer, 0, size);
					bytesMade += size;
					// Continues from the first pass count so progress runs from half to the full
					// doubled total.
					skipped += size;
					setBytesDone(skipped);
					report(false);
				}
				out.flush();
			}
			catch (final Throwable copyFail)
			{
				bytesMade = -1;
			}
			finally
			{closeQuietly(out); closeQuietly(tmpIn);}

			if (bytesMade >= 0 && isRunning()) fileSize = bytesMade;
		}
		finally
		{
			try{tempFile.delete();}
			catch (final Throwable ignore){}
		}
		
		return fileSize;
	}
	
	
	/**
	 * Transfers an entire {@link FileListing} (or folder) into the current destination folder.
	 */
	private final void processPlan(final FileListing source)
	{
		setCurrentItem(null);
		setCurrentDir(destDir);
		// Long.MIN_VALUE marks the stage where the folder is being listed and no byte total
		// applies.
		setBytesTotal(Long.MIN_VALUE);
		report(true);

		// determine already existing files/folders quickly
		int cacheSize = source.getItems().size();
		HashMap<String, FileItem> existingItems = null;
		// If listing fails, existingItems stays null and every conflict check is skipped.
		if (cacheSize > 0) try
		{
			final Vector<FileItem> items = remote.listFolder(destDir).getItems();
			cacheSize = items.size();
			existingItems = new HashMap<String, FileItem>(cacheSize);
			final Iterator<FileItem> it = items.iterator();
			while (it.hasNext())
			{
				final FileItem item = it.next();
				existingItems.put(item.toString().toLowerCase(), item);
			}
		}
		catch (final Throwable ignore){}
		
		// first create all new folders
		for (final FileItem folder : source.getFolders())
		{
			if (!isRunning()) break;
			// skip folders this task created itself at the root level
			if (folder.getSource() == remote && createdDirs.contains(folder.childPath()))
				continue;
			
			copyDirectory(folder, existingItems);
		}
		
		// then copy the files
		for (final FileItem file : source.getFiles())
		{
			if (!isRunning()) break;
			
			copyFile(file, existingItems);
		}
	}
	
	
	/**
	 * Creates a folder in the destination and copies its contents into it.
	 */
	private final void copyDirectory(final FileItem folder, final HashMap<String, FileItem> existingItems)
	{
		if (!isRunning()) return;
		String name = folder.getName();
		final FilePath copyPath = folder.copyPath();
		
		// conflict resolution
		name = resolveConflict(false, folder, name, existingItems);
		if (name == null) return;
		
		// create dir
		try
		{
			// A false result from the remote aborts this folder and everything in it.
			if (!remote.createFolder(destDir, name))
				return;
			
			// Must be tested before the append below, while destDir still points at the
			// parent.
			final boolean rootLevel = destDir.equals(rootDir);
			copyPath.append(folder.getName());
			destDir.append(name);

			if (rootLevel)
				{
					// add it to list of folder to skip
					createdDirs.add(destDir.clone());
				}
			
			setCurrentItem(null);
			setCurrentDir(copyPath);
			setBytesTotal(1);
			setBytesDone(0);
			report(true);
			
			// copy in its contents
			try
			{
				processPlan(folder.getSource().listFolder(copyPath));
			}
			catch (final Throwable ignore){}
		
			// Restores both paths to the parent level before the listing and progress updates that
			// follow.
			destDir.removeLastSegment();
			copyPath.removeLastSegment();
			
			// add the new folder to the listing
			if (existingItems != null)
			{
				final String key = name.toLowerCase();
				if (!existingItems.containsKey(key))
					existingItems.put(key, new AdRequestSettings(false, remote, null, destDir, name, System.currentTimeMillis(), -1));
			}
			
			if (move && isRunning())
			{
				// remove the original folder
				try
				{folder.getSource().delete(folder.copyPath(), folder.getName());}
				// failures are ignored
				catch (final Throwable ignorable){}
			}
	
			setCurrentItem(null);
			setCurrentDir(copyPath);
			setBytesTotal(1);
			setBytesDone(0);
			report(true);
		}
		catch (final Throwable ignorable){}
	}
	
	
	/** Main method for the execution of the file transfer. */
	@Override
	public final boolean execute(final ProgressListener progressCb)
	{
		// A false result from the base class stops the run before any transfer begins.
		if (!super.execute(progressCb)) return false;
		
		// process the plan
		processPlan(plan);
		return true;
	}
	
	
	/**
	 * Returns whether the underlying file source of the destination is one of the supported kinds.
	 */
	public final boolean isSupportedRemote()
	{
		if (remote == null) return false;
		// The check is made on the unwrapped source, so a wrapper counts as the kind it wraps.
		final FileSource source = remote.unwrap();
		return (source instanceof ObexOutboundFileSystem)
				|| (source instanceof FolderListingFileSystem)
				|| (source instanceof PhonebookFileSystem);
	}
	
	
	/**
	 * Updates the upload plan (used for re-use of task).
	 */
	public final void setPlan(final FileListing updatedPlan)
	{
		plan = updatedPlan;
	}
}
