/*
 * Copies the files and directories of a listing into a destination path on a target file system,
 * optionally deleting each source item after a successful copy so the whole acts as a move.
 * Directories are recreated with createPath and filled recursively, while the mutable target path
 * tracks the descent. Each file passes through a shared 32 KB buffer, either directly or staged in
 * a local temp file. Byte progress and the current source go out through the base Operation's
 * callback, and a cancel stops the copy between buffers.
 */
package it.medieval.library.file_operation;

import it.medieval.blueftp.MediaScanner;
import it.medieval.library.file.FileItem;
import it.medieval.library.file.FileListing;
import it.medieval.library.file.FileSystem;
import it.medieval.library.file.Filename;
import it.medieval.library.file.Pathname;
import it.medieval.library.file.local.LocalFileSystem;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class TransferOperation extends Operation
{
    private final FileSystem         target_fsys;
    private final Pathname           target_path;
    /**
     * The unchanged destination lets transferPath tell when a directory is being created directly
     * inside it.
     */
    private final Pathname           target_path_original;
    /**
     * Directories created directly in the destination. A source directory on the target file
     * system whose path is listed here is skipped, so copying /sd/x into /sd/x does not descend
     * into the new /sd/x/x copy.
     */
    private final ArrayList<Pathname> target_path_created;
    /**
     * When set, every copied file takes this name instead of its own.
     */
    private final Filename           target_file;
    private final FileListing   source;
    private final boolean            src_delete;
    private final byte[]             buffer;

    
    public TransferOperation(final FileListing source, final FileSystem destination_file_system, final Pathname destination_path, final boolean source_delete)
    {
        this(source, destination_file_system, destination_path, null, source_delete);
    }
    
    public TransferOperation(final FileListing source, final FileSystem destination_file_system, final Pathname destination_path, final Filename destination_file, final boolean source_delete)
    {
        this.source                = source;
        this.target_fsys           = destination_file_system;
        this.target_path           = new Pathname(destination_path);
        this.target_path_original  = this.target_path.clone();
        this.target_path_created   = new ArrayList<Pathname>();
        this.target_file           = destination_file;
        this.src_delete            = source_delete;
        this.buffer                = new byte[32768];
    }

    @Override
    public final boolean execute(final IOperationProgress callback)
    {
        if (!super.execute(callback)) {
            return false;
        }
        
        transferListing(this.source);
        
        return true;
    }
    
    private final void transferListing(final FileListing source)
    {
        for (FileItem i : source.getPaths()) {
            if (!isRunning()) {
                break;
            }
            if (i.getFileSystem() != target_fsys || !target_path_created.contains(i.asPathname())) {
                transferPath(i); 
            }
        }
        
        for (FileItem i : source.getFiles()) {
            if (!isRunning()) {
                break;
            }
            transferFile(i);
        }
    }
    
    private final void transferFile(final FileItem item)
    {
        if (!isRunning()) {
            return;
        }
        
        final boolean ok;
        
        // The same file system, plus singleOperation for the target path, selects the staged copy,
        // which closes its read stream before opening the write stream.
        if (item.getFileSystem() == target_fsys && target_fsys.singleOperation(target_path)) {
            ok = transferFileTemporary(item);
        }
        else {
            ok = transferFileStandard(item);
        }
        
        // The source is deleted only after a successful copy that was not cancelled, so it is kept
        // whenever a copy fails or stops early.
        if (ok && src_delete && isRunning()) {
            try {
                item.getFileSystem().delete(item.getPathname(), item.getItemname());
            }
            catch (final Throwable e) { }
        }
    }
    
    private final boolean transferFileStandard(final FileItem item)
    {
        final Filename fname = (this.target_file == null ? item.getFilename() : target_file);
        long cur = (long)0;
        OutputStream output = null;
        InputStream input = null;
        final boolean running;
        
        try {
            output = this.target_fsys.openOutputStream(this.target_path, fname, item.getFormat(), item.getSize(), item.getLastModified());
            input = item.getFileSystem().openInputStream(item.getPathname(), item.getFilename(), item.getSize());

            setSourceFile(fname);
            setSourcePath(item.getPathname());
            setProgressPosition(cur);
            // The total is input.available(), only an estimate by InputStream's contract, while
            // the position counts bytes actually written.
            setProgressTotal(input.available());
            doCallback();
                
            while (isRunning()) {
                final int readen = input.read(this.buffer);
                if (readen <= 0) {
                    break;
                }
                output.write(this.buffer, 0, readen);
                cur += (long)readen;
                setProgressPosition(cur);
                doCallback();
            }
                
            output.flush();
            // Closed here so a failed close (the end of an OBEX PUT) counts as a failed copy and
            // the source of a move is kept.
            output.close();
            
            // A copy into the local file system is handed to the media scanner with its full path.
            if (this.target_fsys == LocalFileSystem.getInstance()) {
                final File f = new File(this.target_path.toString(), fname.toString());
                MediaScanner.scanFile(f.toString());
            }
            
            running = isRunning();
        }
        catch (final Throwable e) {
            silentClose(output);
            silentClose(input);
            
            return false;
        }
        
        silentClose(output);
        silentClose(input);
        
        // Returns false after a cancel even when the streams closed cleanly, so transferFile keeps
        // the source of a partial copy.
        return running;
    }
    
    private final boolean transferFileTemporary(final FileItem item)
    {
        final Filename fname = (this.target_file == null ? item.getFilename() : target_file);
        long cur = (long)0;
        File temp;
        OutputStream output;
        InputStream input;
        
        try {
            // The staged copy fills a temp file from the source, closes both streams, streams the
            // temp file into the target, and deletes it only on success; deleteOnExit covers the
            // other exits.
            temp = File.createTempFile("blueftp", ".temp");
            if (!temp.exists()) {
                temp.createNewFile();
            }
            temp.deleteOnExit();
            // Assigned here so the catch blocks below can pass them to silentClose, as Java's
            // definite assignment rule requires.
            output = null;
            input = null;
        }
        catch (final Throwable e) {
            return false;
        }
            
        try {
            output = new FileOutputStream(temp);
            input = item.getFileSystem().openInputStream(item.getPathname(), item.getFilename(), item.getSize());

            setSourceFile(fname);
            setSourcePath(item.getPathname());
            setProgressPosition(cur);
            final int avail = input.available();
            // Bytes pass twice, into the temp file and out of it, so the total doubles and cur
            // keeps growing across both loops. For example, 1000 available bytes give a total of
            // 2000, with cur at 1000 after the first loop. A non-positive estimate is reported as
            // -1.
            setProgressTotal((avail > 0 ? avail << 1 : -1));
            doCallback();
                
            while (isRunning()) {
                final int readen = input.read(this.buffer);
                if (readen <= 0) {
                    break;
                }
                output.write(this.buffer, 0, readen);
                cur += (long)readen;
                setProgressPosition(cur);
                doCallback();
            }
                
            output.flush();
        }
        catch (final Throwable e) {
            silentClose(output);
            silentClose(input);
            
            return false;
        }
            
        silentClose(output);
        silentClose(input);

        // A cancel during the first loop stops before the target is opened, so nothing is written
        // there.
        if (!isRunning()) {
            return false;
        }
        
        output = null;
        input = null;

        try {
            output = this.target_fsys.openOutputStream(this.target_path, fname, item.getFormat(), item.getSize(), item.getLastModified());
            input = new FileInputStream(temp);

            while (isRunning()) {
                final int readen = input.read(this.buffer);
                if (readen <= 0) {
                    break;
                }
                output.write(this.buffer, 0, readen);
                cur += (long)readen;
                setProgressPosition(cur);
                doCallback();
            }
 
            output.flush();
            // A failed close (the end of an OBEX PUT) counts as a failed copy.
            output.close();
        }
        catch (final Throwable e) {
            silentClose(output);
            silentClose(input);
            
            return false;
        }
            
        silentClose(output);
        silentClose(input);
        
        if (!isRunning()) {
            return false;
        }
            
        try {
            temp.delete();
        }
        catch (final Throwable e) { }
        
        return true;
    }
    
    private final void transferPath(final FileItem item)
    {
        if (!isRunning()) {
            return;
        }
        
        final Pathname spath = item.getPathname();

        try {
            // If the directory cannot be created, all of its contents are skipped.
            if (!this.target_fsys.createPath(this.target_path, item.getItemname())) {
                return;
            }
            
            // Checked before descending, so only directories made directly in the original
            // destination are recorded.
            final boolean created_at_root = this.target_path.equals(this.target_path_original);
            
            spath.addLevel(item.getItemname());
            this.target_path.addLevel(item.getItemname());

            if (created_at_root) {
                this.target_path_created.add(this.target_path.clone());
            }
            
            setSourceFile(null);
            setSourcePath(spath);
            // Directory callbacks report zero progress, since no bytes move.
            setProgressTotal(0);
            setProgressPosition(0);
            doCallback();

            try {
                transferListing(item.getFileSystem().getListing(spath));
            }
            catch (final Throwable e) { }
            
            // Both paths step back up before the next sibling; listing errors are ignored, so this
            // step still runs.
            this.target_path.upLevel();
            spath.upLevel();

            // For a move, the source directory is deleted after its contents have been handled.
            if (src_delete && isRunning()) {
                try {
                    item.getFileSystem().delete(item.getPathname(), item.getItemname());
                }
                catch (final Throwable e) { }
            }
            
            setSourceFile(null);
            setSourcePath(spath);
            setProgressTotal(0);
            setProgressPosition(0);
                
            doCallback();
        }
        catch (final Throwable e) { }
    }
    
    /**
     * Closes when not null and swallows any error; it is used on every exit path, including after
     * an explicit close.
     */
    private final static void silentClose(final Closeable c)
    {
        if (c == null) {
            return;
        }
        
        try {
            c.close();
        }
        catch (final Throwable e) { }
    }
}
