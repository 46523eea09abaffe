package it.medieval.library.file.local;

import it.medieval.library.file.FileFormat;
import it.medieval.library.file.FileItem;
import it.medieval.library.file.FileListing;
import it.medieval.library.file.FileSystem;
import it.medieval.library.file.Pathname;

import java.io.File;

/**
 * FileItem connesso al filesystem locale tradizionale mediante oggetti File di Java. Implementa
 * l'astrazione della singola risorsa sul filesystem locale.
 */
public class LocalFileItem extends FileItem {

    /**
     * Oggetto File di Java che rappresenta la risorsa del filesystem nativo.
     */
    protected File file;

    /**
     * Costruttore.
     *
     * @param filesystem     FileSystem di pertinenza dell'item.
     * @param filelisting    FileListing di pertinenza dell'item.
     * @param pathname       Oggetto Pathname dell'oggetto.
     * @param itemname       Nome dell'oggetto.
     * @param fileobject     Oggetto File di Java che rappresenta l'elemento.
     * @param format         Formato dell'oggetto.
     *
     */
    public LocalFileItem(
        FileSystem filesystem,
        FileListing filelisting,
        Pathname pathname,
        String itemname,
        File fileobject,
        FileFormat format)
    {
        // The format is passed to FileItem unchanged, and the File is stored only after the base
        // state is set up.
        super(filesystem, filelisting, pathname, itemname, format);
        this.file = fileobject;
    }

    /**
     * Costruttore.
     *
     * @param filesystem     FileSystem di pertinenza dell'item.
     * @param filelisting    FileListing di pertinenza dell'item.
     * @param pathname       Oggetto Pathname dell'oggetto.
     * @param itemname       Nome dell'oggetto.
     * @param fileobject     Oggetto File di Java che rappresenta l'elemento.
     *
     */
    public LocalFileItem(
        FileSystem filesystem,
        FileListing filelisting,
        Pathname pathname,
        String itemname,
        File fileobject)
    {
        // This variant leaves the format to whatever FileItem sets when none is given.
        super(filesystem, filelisting, pathname, itemname);
        this.file = fileobject;
    }

    @Override
    public final boolean renamePathLevel(String newName, int level) {
        if (!super.renamePathLevel(newName, level)) {
            return false;
        } else {
            // After the base class renames one level of the path, the File is rebuilt from the
            // updated path and name, so the stat calls below match the new location.
            this.file = new File(this.path.toString(), this.name);
            return true;
        }
    }

    @Override
    public final boolean setItemname(String newName) {
        if (!super.setItemname(newName)) {
            return false;
        } else {
            // The parent directory stays the same and only the last component changes. If the base
            // rename fails, the old File is kept.
            this.file = new File(this.file.getParent(), newName);
            return true;
        }
    }

    @Override
    public final boolean isFile() { return this.file.isFile(); }

    @Override
    public final boolean isPath() { return this.file.isDirectory(); }

    @Override
    public final long getSize() { return this.file.length(); }

    @Override
    public final long getLastModified() { return this.file.lastModified(); }

    @Override
    public final boolean isHidden() { return this.file.isHidden(); }

    @Override
    public final boolean isReadable() { return this.file.canRead(); }

    @Override
    public final boolean isWritable() { return this.file.canWrite(); }

    /**
     * Deletability is tied to write permission on the item itself, not on its parent directory.
     */
    @Override
    public final boolean isDeletable() { return isWritable(); }

    /**
     * Always false, whatever the platform permissions say.
     */
    @Override
    public final boolean isExecutable() { return false; }

}
