/*
 * Fixed snapshot of one progress report, created only from inside the package by
 * Operation.doCallback. The state and the progress numbers are kept as passed. The path and name
 * fields are new Pathname and Filename objects built from the passed values, which callers
 * sometimes set to null.
 */
package it.medieval.library.file_operation;

import it.medieval.library.file.Filename;
import it.medieval.library.file.Pathname;

public final class OperationState
{
    public final String   state;
    public final Pathname source_path;
    public final Filename source_file;
    public final Pathname destination_path;
    public final Filename destination_file;
    public final long     progress_current;
    public final long     progress_total;
    
    OperationState(final String state, final Pathname source_path, final Filename source_file, final Pathname destination_path, final Filename destination_file, final long progress_current, final long progress_total)
    {
        this.state            = state;
        this.source_path      = new Pathname(source_path);
        this.source_file      = new Filename(source_file);
        this.destination_path = new Pathname(destination_path);
        this.destination_file = new Filename(destination_file);
        this.progress_current = progress_current;
        this.progress_total   = progress_total;
    }
}
