/*
 * Wraps a backing file item so it appears under a virtual source, parent, path and name, while
 * forwarding every attribute query to the backing item. resolve hands back that backing item.
 */
package app.virtualfs;

import app.filesystem.ArchiveType;
import app.filesystem.FileItem;
import app.filesystem.FileListing;
import app.filesystem.FilePath;
import app.filesystem.FileSource;

public final class VirtualItem extends FileItem
{
		private final FileItem delegate;
		
		public VirtualItem(final FileItem delegateItem, final FileSource fileSource, final FileListing parent, final FilePath path, final String name, final ArchiveType archiveType) {
			super(fileSource, parent, path, name, archiveType);
			// Resolving at construction means wrapping another VirtualItem stores its backing
			// item, not the wrapper, so wrappers do not nest.
			delegate = delegateItem.resolve();
		}
		
		@Override public final long getLastModified() { return delegate.getLastModified(); }
		@Override public final long getSize() { return delegate.getSize(); }
		
		@Override public final boolean isDeletable() { return delegate.isDeletable(); }
		@Override public final boolean isExecutable() { return delegate.isExecutable(); }
		@Override public final boolean isFile() { return delegate.isFile(); }
		@Override public final boolean isHidden() { return delegate.isHidden(); }
		@Override public final boolean isDirectory() { return delegate.isDirectory(); }
		@Override public final boolean isReadable() { return delegate.isReadable(); }
		@Override public final boolean isWritable() { return delegate.isWritable(); }
		
		/**
		 * VirtualFileSystem depends on this to get from a virtual entry to the item and source
		 * that really hold the data.
		 */
		@Override public final FileItem resolve() { return delegate; }
}
