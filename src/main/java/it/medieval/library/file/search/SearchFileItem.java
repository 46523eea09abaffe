package it.medieval.library.file.search;

import it.medieval.library.file.FileFormat;
import it.medieval.library.file.FileItem;
import it.medieval.library.file.FileListing;
import it.medieval.library.file.FileSystem;
import it.medieval.library.file.Pathname;

/**
 * Implementazione del FileItem per il FileSystem di ricerca. Semplice overloading, non si occupa
 * di alcuna implementazione ma, in ogni caso, restituisce le informazioni contenute nell'oggetto
 * originale.
 */
public final class SearchFileItem extends FileItem {

    /**
     * Item del filesystem originale da cui sono lette le informazioni.
     */
    private final FileItem original;

    /**
     * Costruttore.
     *
     * @param originalFileItem Oggetto originale.
     * @param filesystem FileSystem di pertinenza dell'item.
     * @param filelisting FileListing di pertinenza dell'item.
     * @param pathname Oggetto Pathname dell'oggetto.
     * @param itemname Nome dell'oggetto.
     */
    public SearchFileItem(
        FileItem originalFileItem,
        FileSystem filesystem,
        FileListing filelisting,
        Pathname pathname,
        String itemname)
    {
        super(filesystem, filelisting, pathname, itemname);
        // Always unwraps to the innermost item, so nested search filesystems never chain wrappers.
        this.original = originalFileItem.getOriginal();
    }

    /**
     * Costruttore.
     *
     * @param originalFileItem Oggetto originale.
     * @param filesystem FileSystem di pertinenza dell'item.
     * @param filelisting FileListing di pertinenza dell'item.
     * @param pathname Oggetto Pathname dell'oggetto.
     * @param itemname Nome dell'oggetto.
     * @param itemformat Formato dell'oggetto.
     */
    public SearchFileItem(
        FileItem originalFileItem,
        FileSystem filesystem,
        FileListing filelisting,
        Pathname pathname,
        String itemname,
        FileFormat itemformat)
    {
        super(filesystem, filelisting, pathname, itemname, itemformat);
        // Attribute queries below are all delegated to this unwrapped item.
        this.original = originalFileItem.getOriginal();
    }

    /**
     * Implementazione del recupero dell'item originale.
     */
    @Override
    public final FileItem getOriginal() { return this.original; }

    /**
     * Restituisce la verita' se l'item e' un file vero e proprio.
     */
    @Override
    public final boolean isFile() { return this.original.isFile(); }

    /**
     * Restituisce la verita' se l'item e' un path.
     */
    @Override
    public final boolean isPath() { return this.original.isPath(); }

    /**
     * Dimensione del file in byte.
     */
    @Override
    public final long getSize() { return this.original.getSize(); }

    /**
     * Data di ultima modifica in formato long.
     */
    @Override
    public final long getLastModified() { return this.original.getLastModified(); }

    /**
     * Stato nascosto impostato dal filesystem.
     */
    @Override
    public final boolean isHidden() { return this.original.isHidden(); }

    /**
     * Verifica di accesso in lettura all'item.
     */
    @Override
    public final boolean isReadable() { return this.original.isReadable(); }

    /**
     * Verifica di accesso in scrittura all'item.
     */
    @Override
    public final boolean isWritable() { return this.original.isWritable(); }

    /**
     * Verifica di possibilita' di cancellazione dell'item.
     */
    @Override
    public final boolean isDeletable() { return this.original.isDeletable(); }

    /**
     * Verifica di esecuzione dell'item.
     */
    @Override
    public final boolean isExecutable() { return this.original.isExecutable(); }

}
