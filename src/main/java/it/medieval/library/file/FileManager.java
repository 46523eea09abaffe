/*
 * Tracks where a browser is: a current file system and path, plus stacks of earlier ones so that
 * entering another file system can be undone. Path navigation edits the current Pathname in place,
 * and then refresh asks the current file system for a new listing, published through an atomic
 * reference. lock_config guards the current pair, both stacks, and the count of search file
 * systems on the route, which the path string shows. close shuts every stacked file system and
 * then the current one.
 */
package it.medieval.library.file;

import it.medieval.blueftp.R;
import app.support.ResourceUtils;
import it.medieval.library.file.search.SearchFileSystem;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicReference;

public final class FileManager implements Closeable {
	/**
	 * Guards the indented fields below; listing is kept apart in an AtomicReference.
	 */
	private final Object lock_config = new Object();
		private FileSystem cur_fsys;
		private Pathname cur_path;
		private final Stack<FileSystem> prev_fsys;
		private final Stack<Pathname> prev_path;
		/**
		 * Number of SearchFileSystem entries among the current and stacked file systems; push adds
		 * to it and pop subtracts.
		 */
		private int cnt_search;
	private final AtomicReference<FileListing> listing;
	
	public FileManager(final FileSystem initial_fsys, final Pathname initial_path) {
		cur_fsys = initial_fsys;
		cur_path = Pathname.clone(initial_path);
		
		prev_fsys = new Stack<FileSystem>();
		prev_path = new Stack<Pathname>();
		
		listing = new AtomicReference<FileListing>();
	}
	
	public final void push(final FileSystem new_fsys, final Pathname new_path) {
		// The path is copied so that later navigation can't change the caller's Pathname.
		final Pathname new_pathname = new Pathname(new_path); // copy path
		
		synchronized (lock_config) {
			if (new_fsys instanceof SearchFileSystem) {
				cnt_search++;
			}
			
			{
				final Pathname old_path = new Pathname(cur_path);
				prev_fsys.push(cur_fsys);
				prev_path.push(old_path);
			}
			
			cur_fsys = new_fsys;
			cur_path = new_pathname;
		}
	}
	
	public final boolean popUntil(final FileSystem check_fsys) {
		synchronized (lock_config) {
			if (cur_fsys == check_fsys) {
				return true;
			} else if (!prev_fsys.contains(check_fsys)) {
				return false;
			} else {
				do {
					pop();
				} while (cur_fsys != check_fsys);
				
				return true;
			}
		}
	}
	
	public final FileSystem getFilesystem() {
		synchronized (lock_config) {
			return cur_fsys;
		}
	}
	
	public final Pathname getPathname() {
		return new Pathname(fastPathname());
	}
	
	public final String getPathnameString() {
		final String path_string;
		
		final FileSystem fsys = getFilesystem();
		if (fsys instanceof SearchFileSystem) {
			// Prefixes the formatted search-count text; for example, after two nested searches the
			// count is 2.
			path_string =
				String.format(ResourceUtils.getString2(R.string.path_search), Integer.valueOf( getSearchCount() )) + fastPathname().toString();
		} else {
			path_string = fastPathname().toString();
		}
			
		return path_string;
	}
	
	public final boolean isRoot() {
		synchronized (lock_config) {
			if (	(prev_path.isEmpty())	&&
					(cur_path.isRoot())		) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	public final FileListing getListing() {
		return listing.get();
	}
	
	public final void enterLevel(final String sub_path) throws Exception {
		// Adds the level to the live current path; refresh runs only when the change was accepted.
		final boolean success = fastPathname().addLevel(sub_path);
		
		if (success) {
			refresh();
		}
	}
	
	public final void leaveLevel() throws Exception {
		final boolean success;
		
		// Inside a file system, go up one level; at its root, return to the previous file system
		// instead.
		if (!fastPathname().isRoot()) {
			success = fastPathname().upLevel();
		} else {
			success = pop();
		}
		
		if (success) {
			refresh();
		}
	}
	
	public final void gotoLevel(final String level_n) throws Exception {
		fastPathname().setPathname(level_n);
		refresh();
	}
	
	public final void refresh() throws Exception {
		listing.set( getFilesystem().getListing( fastPathname() ) );
	}
	
	public final boolean canWrite() {
		return getFilesystem().canWrite(  fastPathname()  );
	}
	
	@Override
	public final void close() throws IOException {
		final FileSystem old_fsys;
		final ArrayList<FileSystem> old_list;
		
		synchronized (lock_config) {
			old_fsys = cur_fsys;
			// Stacked file systems are copied under the lock and closed after it, with their
			// errors ignored; an IOException from the current one reaches the caller.
			old_list = new ArrayList<FileSystem>(prev_fsys);
			cnt_search = 0;
			
			prev_fsys.clear();
			prev_path.clear();
		}
		
		for (FileSystem fsys : old_list) {
			try {
				fsys.close();
			} catch (Throwable t) {
				// ignore any error
			}
		}
		
		old_fsys.close();
	}
	
	private final boolean pop() {
		synchronized (lock_config) {
			if ( ( prev_fsys.isEmpty() ) || ( prev_path.isEmpty() ) ) {
				return false;
			}
			
			if (cur_fsys instanceof SearchFileSystem) {
				cnt_search--;
			}
			
			cur_fsys = prev_fsys.pop();
			cur_path = prev_path.pop();
			
			return true;
		}
	}
	
	/**
	 * Returns the live current path, not a copy, so callers change the current position through
	 * it.
	 */
	private final Pathname fastPathname() {
		synchronized (lock_config) {
			return cur_path;
		}
	}

	private final int getSearchCount() {
		synchronized (lock_config) {
			return cnt_search;
		}
	}
}
