/*
 * Base for file operations. It holds a running flag, the progress listener, and the state, source,
 * destination and progress fields that subclasses set before calling doCallback. Every field
 * access is synchronized on the instance, so another thread can read progress or call cancel while
 * execute runs. Subclasses poll isRunning to know when to stop.
 */
package it.medieval.library.file_operation;

import it.medieval.library.file.Filename;
import it.medieval.library.file.Pathname;

public class Operation
{    
    private boolean          running;
    private IOperationProgress callback;
    private String           cur_state;
    private Pathname         src_path;
    private Filename         src_file;
    private Pathname         dst_path;
    private Filename         dst_file;
    private long             pos_cur;
    private long             pos_tot;

    
    /**
     * Subclasses call this first and give up when it returns false, which happens while the flag
     * is still set. The flag is cleared only by cancel or by a subclass calling setRunning(false).
     */
    public boolean execute(final IOperationProgress callback)
    {
        if (isRunning()) {
            return false;
        }
        else {
            setRunning(true);
        }
        
        this.callback = callback;
        
        return true;
    }
    
    /**
     * Only clears the flag; work stops at the subclass's next isRunning check.
     */
    public final void cancel()
    {
        setRunning(false);
    }
    
    public final synchronized String getState()
    {
        return this.cur_state;
    }
    
    public final synchronized Pathname getSourcePath()
    {
        return this.src_path;
    }
    
    public final synchronized Filename getSourceFile()
    {
        return this.src_file;
    }
    
    public final synchronized Pathname getDestinationPath()
    {
        return this.dst_path;
    }
    
    public final synchronized Filename getDestinationFile()
    {
        return this.dst_file;
    }
    
    public final synchronized long getProgressPosition()
    {
        return this.pos_cur;
    }
    
    public final synchronized long getProgressTotal()
    {
        return this.pos_tot;
    }
    
    protected Operation()
    {
    }
    
    /**
     * Builds the snapshot under the instance lock, so all the fields it reads come from one
     * moment. The listener runs while that lock is held, so getters called from other threads wait
     * until onProgress returns. Without a listener, no snapshot is built.
     */
    protected final void doCallback()
    {
        if (this.callback == null) {
            return;
        }
        
        synchronized (this) {
            this.callback.onProgress(new OperationState(this.cur_state, this.src_path, this.src_file, this.dst_path, this.dst_file, this.pos_cur, this.pos_tot));
        }
    }
    
    protected final synchronized boolean isRunning()
    {
        return this.running;
    }
    
    protected final synchronized void setRunning(final boolean value)
    {
        this.running = value;
    }
    
    protected final synchronized void setState(final String value)
    {
        this.cur_state = value;
    }
    
    protected final synchronized void setSourcePath(final Pathname value)
    {
        this.src_path = value;
    }
    
    protected final synchronized void setSourceFile(final Filename value)
    {
        this.src_file = value;
    }
    
    protected final synchronized void setDestinationPath(final Pathname value)
    {
        this.dst_path = value;
    }
    
    protected final synchronized void setDestinationFile(final Filename value)
    {
        this.dst_file = value;
    }
    
    protected final synchronized void setProgressPosition(final long value)
    {
        this.pos_cur = value;
    }
    
    protected final synchronized void setProgressTotal(final long value)
    {
        this.pos_tot = value;
    }
}
