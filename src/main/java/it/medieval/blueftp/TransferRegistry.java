package it.medieval.blueftp;

import java.util.HashMap;

import app.filesystem.FileListing;

/**
 * This class is an in-memory registry of the file transfer operations,
 * including the mode used for this operations (copy, move, etc...).
 * <p>
 * It is <i>synchronized</i> so it can be accessed by multiple concurrent threads.
 * </p>
 */
public final class TransferRegistry
{
    /**
     * The transfer mode.
     * <p>
     * <code>NONE</code> - No transfer mode.<br>
     * <code>MOVE</code> - Move transfer mode.<br>
     * <code>COPY</code> - Copy transfer mode.<br>
     * </p>
     */
    public enum TransferMode
    {
        NONE,
        MOVE,
        COPY
    }

    /**
     * The transfer registry itself, note that there are two columns for each entry:
     * <ul>
     * <li><code>Integer</code> - The key of the transfer operation.</li>
     * <li><code>FileListing</code> - The files of the transfer operation.</li>
     * </ul>
     */
    private final static HashMap< Integer, FileListing > entries = new HashMap<>();

    /**
     * The mode used for each transfer operation, note that there are two columns for each entry:
     * <ul>
     * <li><code>Integer</code> - The key of the transfer operation.</li>
     * <li><code>TransferMode</code> - The transfer mode.</li>
     * </ul>
     */
    private final static HashMap< Integer, TransferMode > modes = new HashMap<>();

    /**
     * This method clears a transfer registry entry.
     *
     * @param hash The key of the transfer operation.
     */
    public synchronized final static void clearEntry( final int hash )
    {
        // Stores nulls and does not remove the keys. contains then returns false, and getMode
        // returns NONE.
        entries.put( Integer.valueOf( hash ), null );
        modes.put( Integer.valueOf( hash ), null );
    }

    /**
     * This method gets a transfer registry entry.
     *
     * @param hash The key of the transfer operation.
     * @return The files for the transfer operation associated with the key, null otherwise.
     */
    public synchronized final static FileListing get( final int hash )
    {
        return entries.get( Integer.valueOf( hash ) );
    }

    /**
     * This method gets the mode used for a transfer operation.
     *
     * @param hash The key of the transfer operation.
     * @return The transfer mode for the operation associated with the key, NONE otherwise.
     */
    public synchronized final static TransferMode getMode( final int hash )
    {
        final TransferMode mode = modes.get( Integer.valueOf( hash ) );

        return ( mode != null ) ? mode : TransferMode.NONE;
    }

    /**
     * This method checks if an entry exists in the transfer registry.
     *
     * @param hash The key of the transfer operation.
     * @return True if the key has a transfer operation associated, false otherwise.
     */
    public synchronized final static boolean contains( final int hash )
    {
        // An entry counts as present only if its listing is not null, so a cleared key is not
        // present.
        return ( entries.get( Integer.valueOf( hash ) ) != null );
    }

    /**
     * This method adds an entry in the transfer registry.
     *
     * @param hash The key of the transfer operation.
     * @param files The list of files for the transfer operation.
     * @param mode The transfer operation mode.
     */
    public synchronized final static void putWithMode( final int hash, final FileListing files, final TransferMode mode )
    {
        entries.put( Integer.valueOf( hash ), files );
        modes.put( Integer.valueOf( hash ), mode );
    }

    /**
     * This method adds an entry in the transfer registry.
     *
     * @param hash The key of the transfer operation.
     * @param files The list of files for the transfer operation.
     */
    public synchronized final static void putEntry( final int hash, final FileListing files )
    {
        // The mode is left as it was, so an older mode for the same key stays in force.
        entries.put( Integer.valueOf( hash ), files );
    }
}
