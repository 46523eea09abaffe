/*
 * Gathers information about one item. For a directory it walks the tree counting subdirectories,
 * files and total file size; for a file it reads the whole content to compute MD5 and CRC32.
 * Results go out through the base Operation's progress fields and callback: directory counts are
 * packed into the progress total, and the digests are placed as hex text in the file names. A
 * shared counter limits how often callbacks fire.
 */
package it.medieval.library.file_operation;

import it.medieval.library.file.FileItem;
import it.medieval.library.file.FileListing;
import it.medieval.library.file.Filename;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.CRC32;

public final class InformationsOperation extends Operation
{
    /**
     * Masks applied to the shared counter: with 3, a file callback fires on every fourth read, and
     * with 15, a path callback fires on every sixteenth directory.
     */
    private static final long FILE_UPDATE_FREQ_MASK       = (long)3;
    private static final long PATH_UPDATE_FREQ_MASK       = (long)15;

    public final FileItem item;
    public final boolean is_file;
    public final boolean is_path;

    private long counter;
    private long num_path;
    private long num_file;
    private long cur_size;
    private long position;
    
    
    public InformationsOperation(final FileItem item)
    {
        this.item    = item;
        // Starts at -1 so the first increment gives 0, which passes the mask test; the first read
        // or first directory therefore always triggers a callback.
        this.counter = (long)-1;
        this.is_file = (item != null ? item.isFile() : false);
        this.is_path = (item != null ? item.isPath() : false);
    }

    @Override
    public final boolean execute(final IOperationProgress callback)
    {
        if (!super.execute(callback)) {
            return false;
        }
        
        if (this.item == null || (!this.is_file && !this.is_path)) {
            return true;
        }
        
        // A null state marks work in progress; the empty state set afterward, with a last path
        // callback carrying the final totals, marks the end. A file gets its empty state inside
        // calculateFile, only once hashing has finished.
        if (this.is_path) {
            setState(null);
            calculatePath(this.item);
            setState("");
            doPathCallback();
        }
        else if (this.is_file) {
            setState(null);
            calculateFile(this.item);
        }        
        
        return true;
    }
    
    private final void calculatePath(final FileItem item)
    {
        if (!isRunning()) {
            return;
        }
        
        FileListing source = null;
        
        try {
            source = item.getFileSystem().getListing(item.asPathname());
        }
        catch (final Throwable e) { }
        
        if (source == null || !isRunning()) {
            return;
        }
        
        // Every listed file is counted even when getSize fails; only positive sizes add to the
        // byte sum.
        for (FileItem i : source.getFiles()) {
            try {
                this.num_file++;
                
                if (!isRunning()) {
                    return;
                }
                
                final long temp = i.getSize();
                
                if (temp > (long)0) {
                    this.cur_size += temp;
                }
            }
            catch (final Throwable e) { }
        }
        
        if (!isRunning()) {
            return;
        }
        
        this.counter++;
        
        if ((this.counter & PATH_UPDATE_FREQ_MASK) == (long)0) {
            doPathCallback();
        }
        
        // num_path counts the subdirectories below the starting one, which is not counted itself.
        for (FileItem i : source.getPaths()) {
            this.num_path++;
            calculatePath(i);
        }
    }
    
    private final void calculateFile(final FileItem item)
    {
        if (!isRunning()) {
            return;
        }
        
        InputStream stream = null;
        
        try {
            final MessageDigest calc_md5 = MessageDigest.getInstance("MD5");
            final CRC32         calc_crc = new CRC32();
            final byte[]        buf      = new byte[4096];

            if (isRunning()) {
                stream = item.getFileSystem().openInputStream(item.getPathname(), item.getFilename(), item.getSize());
            }
                
            while (isRunning()) {
                final int len = stream.read(buf);
                if (len <= 0) {
                    break;
                }
                calc_md5.update(buf, 0, len);
                calc_crc.update(buf, 0, len);
                // The cast binds before the shift, so the position advances in 256-byte units: a
                // full 4096-byte read adds 16.
                this.position += (long)len >>> 8;
                this.counter++;
                if ((this.counter & FILE_UPDATE_FREQ_MASK) == (long)0) {
                    setProgressPosition(this.position);
                    doCallback();
                }
            }

            if (!isRunning()) {
                return;
            }

            // The MD5 hex goes into the source file name and the CRC32 hex into the destination
            // file name, and the empty state tells the listener the values are final.
            final String md5_value   = getHexString(calc_md5.digest());
            final String crc32_value = getHexString(calc_crc.getValue());
                    
            setDestinationFile(new Filename(crc32_value));
            setSourceFile(new Filename(md5_value));
            setState("");
                    
            doCallback();
        }
        catch (final Throwable e) { }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (final Throwable e) { }
            }
        }
    }
    
    /**
     * Sends directory totals: 3 subdirectories and 10 files give a total of (3 << 32) | 10, with
     * the summed file size as position.
     */
    private final void doPathCallback()
    {
        // Pack the two counters
        //
        setProgressTotal(((this.num_path & (long)0xFFFFFFFF) << 32) | (this.num_file & (long)0xFFFFFFFF));
        setProgressPosition(this.cur_size);
        doCallback();
    }
    
    /**
     * Writes the low 32 bits big-endian into four bytes, so 0x1A2B becomes "00001a2b".
     */
    private static final String getHexString(final long value)
    {
        final byte b[] = new byte[4];
        
        b[3] = (byte)(value         & (long)0xFF);
        b[2] = (byte)((value >> 8)  & (long)0xFF);
        b[1] = (byte)((value >> 16) & (long)0xFF);
        b[0] = (byte)((value >> 24) & (long)0xFF);
        
        return getHexString(b);
    }
    
    /**
     * Each byte gives two lowercase hex digits, padded with a leading zero, so 0x0F becomes "0f";
     * null or empty input gives an empty string.
     */
    private static final String getHexString(final byte[] data)
    {
        if (data == null || data.length <= 0) {
            return "";
        }
        
        final StringBuffer sb = new StringBuffer((data.length << 1));
            
        for (int i = 0; i < data.length; i++) {
            final int val = ((int)data[i] & 0xFF);
                
            if (val < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(val));
        }
            
        return sb.toString();
    }
}
