package it.medieval.library.file.local;

import it.medieval.library.file.FileListing;
import it.medieval.library.file.FileSystem;
import it.medieval.library.file.Pathname;

import java.io.File;

/**
 * FileListing connesso al filesystem locale tradizionale mediante oggetti File di Java. Implementa
 * l'astrazione della porzione di filesystem locale che la classe File fornisce mediante la scritura
 * di oggetti LocalFileItem.
 */
public final class LocalFileListing extends FileListing {

    /**
     * Oggetto File di Java che rappresenta la root del filesystem locale di cui e' elencato il
     * contenuto.
     */
    protected final File root;

    /**
     * Costruttore.
     *
     * @param filesystem FileSystem di pertinenza del FileListing.
     * @param pathname Pathname dell'elenco di file.
     * @param fileobject Root.
     */
    protected LocalFileListing(
        FileSystem filesystem,
        Pathname pathname,
        File fileobject)
    {
        // The root File is the directory whose listFiles() result filled this listing.
        super(filesystem, pathname);
        this.root = fileobject;
    }

    /**
     * Restituisce il lo stesso Pathname.
     *
     * @return Oggetto Pathname di questo LocalFileListing.
     */
    protected final Pathname getInternalPathname() {
        // Items in this listing share the listing's own Pathname object, not copies of it.
        return this.path;
    }

}
