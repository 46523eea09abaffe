/*
 * Deletes every directory and file in a listing through each item's file system, descending into a
 * directory only when deleting it directly fails, then trying again. Before each step it sets the
 * source path and name on the base Operation and fires the progress callback. Every step checks
 * isRunning first, so a cancel stops the walk.
 */
package it.medieval.library.file_operation;

import it.medieval.library.file.FileItem;
import it.medieval.library.file.FileListing;
import it.medieval.library.file.Pathname;

public final class DeleteOperation extends Operation
{
    private final FileListing source;
    
    
    public DeleteOperation(final FileListing source)
    {
        this.source = source;
    }

    @Override
    public final boolean execute(final IOperationProgress callback)
    {
        if (!super.execute(callback)) {
            return false;
        }
        
        deleteListing(this.source);
        
        return true;
    }
    
    /**
     * Directories go before files, and the running check before each item lets a cancel stop the
     * loop between items.
     */
    private final void deleteListing(final FileListing source)
    {
        for (FileItem i : source.getPaths()) {
            if (isRunning()) {
                deletePath(i);
            }
        }
        
        for (FileItem i : source.getFiles()) {
            if (isRunning()) {
                deleteFile(i);
            }
        }        
    }
    
    private final void deleteFile(final FileItem item)
    {
        if (!isRunning()) {
            return;
        }
        
        setSourcePath(item.getPathname());
        setSourceFile(item.getFilename());
        
        doCallback();
        
        try {
            item.getFileSystem().delete(item.getPathname(), item.getItemname());
        }
        catch (final Throwable e) { }
    }
    
    private final void deletePath(final FileItem item)
    {
        if (!isRunning()) {
            return;
        }
        
        setSourcePath(item.getPathname());
        setSourceFile(null);
        
        doCallback();
        
        // If the first delete succeeds the method ends here; a false result or a thrown error
        // leads to emptying the directory and deleting it again.
        boolean delete = false;
        
        try {
            delete = item.getFileSystem().delete(item.getPathname(), item.getItemname());
        }
        catch (final Throwable e) { }
        
        if (delete) {
            return;
        }
        
        final Pathname spath = item.getPathname();
        
        try {
            // Steps into the directory so its listing can be read, and steps back up before the
            // final delete; a failed listing is ignored and the second delete is still tried.
            spath.addLevel(item.getItemname());
            
            setSourcePath(spath);
            setSourceFile(null);
            
            doCallback();
            
            try {
                deleteListing(item.getFileSystem().getListing(spath));
            }
            catch (final Throwable e) { }
            
            spath.upLevel();
            
            setSourcePath(spath);
            setSourceFile(null);
            
            doCallback();
            
            item.getFileSystem().delete(item.getPathname(), item.getItemname());
        }
        catch (final Throwable e) { }
    }
}
