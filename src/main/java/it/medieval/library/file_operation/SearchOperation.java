/*
 * Searches a directory tree from a starting path and collects each directory and file the search
 * parameters match into a listing, which getResult returns once the run ends. The mutable path
 * field follows the descent, growing by one level for each directory entered and shrinking again
 * on return. Progress position counts matches, progress total counts examined items, and a state
 * string marks the phase.
 */
package it.medieval.library.file_operation;

import it.medieval.blueftp.SearchParameters;
import it.medieval.library.file.FileItem;
import it.medieval.library.file.FileListing;
import it.medieval.library.file.FileSystem;
import it.medieval.library.file.Pathname;
import it.medieval.library.file.local.LocalFileSystem;

public final class SearchOperation extends Operation
{
    private static final String PATH_FIRST = "path_first", PATH_UPDATE = "path_update";
    /**
     * Checked only for items on the local file system; a directory under these roots is neither
     * matched nor entered.
     */
    private static final Pathname[] FORBIDDEN = { new Pathname("/dev"), new Pathname("/sys"), new Pathname("/proc") };
    
    private final FileSystem system;
    private final SearchParameters params;
    private final Pathname path;
    private final FileListing search;
    private FileListing result;
    /**
     * cur counts matches and tot counts examined items; both are reset at the start of each run.
     */
    private long cur, tot;
    
    
    public SearchOperation(final FileSystem file_system, final Pathname search_path, final SearchParameters search_parameters)
    {
        this.system  = file_system;
        this.params  = search_parameters;
        this.path    = new Pathname(search_path);
        this.search  = new FileListing(file_system, search_path);
    }
    
    /**
     * Synchronizes on the search listing, the same lock setResult uses; the result stays null
     * until a run finishes.
     */
    public final FileListing getResult()
    {
        synchronized (this.search) {
            return this.result;
        }
    }

    @Override
    public final boolean execute(final IOperationProgress callback)
    {
        if (!super.execute(callback)) {
            return false;
        }
        
        // Clears any earlier result so readers see null while the search runs, and empties the
        // listing of an earlier run.
        setResult(null);
        this.search.getItems().clear();
        this.search.getPaths().clear();
        this.search.getFiles().clear();
        
        // Reset old values
        //
        setSourcePath(this.path);
        setState(PATH_FIRST);
        this.cur = (long)0;
        this.tot = (long)0;
        
        // Listing errors are ignored
        //
        try {
            searchListing(this.system.getListing(this.path));
        }
        catch (final Throwable e) { }
        
        // Publish the result
        //
        setResult(this.search);
        // Clearing the flag lets this instance be executed again.
        setRunning(false);
        
        return true;
    }
    
    /*
     * Ricerca in questa Path
     */
    private final void searchListing(final FileListing source)
    {
        for (FileItem i : source.getPaths()) {
            if (isRunning()) {
                searchPath(i);
            }
        }
        
        for (FileItem i : source.getFiles()) {
            if (isRunning()) {
                searchFile(i);
            }
        }        
    }
    
    private final void searchPath(final FileItem item)
    {
        if (!isRunning() || isForbidden(item)) {
            return;
        }
        
        // A directory is added to the result when it matches, but it is entered either way.
        if (params.match(item)) {
            this.search.addItem(item);
            setProgressPosition(++this.cur);
        }
        
        this.path.addLevel(item.getItemname());
        
        setProgressTotal(++this.tot);
        setState(PATH_UPDATE);
        doCallback();
        
        // Listing errors are swallowed so that upLevel below still restores the path for the
        // caller's next sibling.
        try {
            searchListing(item.getFileSystem().getListing(this.path));
        }
        catch (final Throwable e) { }
        
        this.path.upLevel();
    }
    
    private final void searchFile(final FileItem item)
    {
        if (!isRunning()) {
            return;
        }

        if (params.match(item)) {
            this.search.addItem(item);
            setProgressPosition(++this.cur);
        }
        
        // The first file after the start turns PATH_FIRST into PATH_UPDATE; later files set the
        // state to null until a directory sets PATH_UPDATE again. The identity test works because
        // the state holds the same constant reference.
        setState((getState() == PATH_FIRST ? PATH_UPDATE : null));
        setProgressTotal(++this.tot);
        
        doCallback();
    }
    
    private static final boolean isForbidden(final FileItem item)
    {
        if (item == null) {
            return false;
        }
        
        // The test uses the original item, so matches seen through another file system still
        // resolve to local paths; it is the item's own path, so /dev, /sys and /proc themselves
        // are skipped.
        final FileItem original = item.getOriginal();
        
        if (original.getFileSystem() == LocalFileSystem.getInstance()) {
            final Pathname test = original.asPathname();
            
            for (int i = 0; i < FORBIDDEN.length; i++) {
                if (test.startsWith(FORBIDDEN[i])) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    private final void setResult(final FileListing value)
    {
        synchronized (this.search) {
            this.result = value;
        }
    }
}
