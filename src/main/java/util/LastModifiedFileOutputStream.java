package util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Like FileOutputStream except this sets the output file's last-modified
 * time to a given value when the stream is closed.
 */
public final class LastModifiedFileOutputStream extends FileOutputStream {
    
    
    /**
     * The stream's target file, kept so its timestamp can be set after closing.
     */
    private final File file;
    /**
     * Milliseconds since the epoch; zero or negative leaves the timestamp untouched.
     */
    private final long lastModified;
    
    
    public LastModifiedFileOutputStream(
        File file, long lastModified
    ) throws FileNotFoundException {
        // Opens and truncates the file at once; a missing directory or an unwritable path throws
        // FileNotFoundException here.
        super(file);
        
        // remember file settings
        this.file = file;
        this.lastModified = lastModified;
    }
    
    
    @Override
    public final void close() throws IOException {
        try {
            // The stream is closed first so a late flush cannot overwrite the timestamp set below.
            super.close();
        } finally {
            // if last modified time was provided
            if (lastModified > 0) {
                // A failure to set the time is swallowed so that it never hides an IOException
                // thrown by the close.
                try {
                    // apply it to the file
                    file.setLastModified(lastModified);
                } catch (Throwable ignored) {}
            }
        }
    }
    
}
