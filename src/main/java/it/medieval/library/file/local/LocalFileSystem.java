package it.medieval.library.file.local;

import it.medieval.library.common.DateFileOutputStream;
import it.medieval.library.file.FileFormat;
import it.medieval.library.file.FileListing;
import it.medieval.library.file.FileSystem;
import it.medieval.library.file.Filename;
import it.medieval.library.file.Pathname;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * FileSystem connesso al filesystem locale tradizionale mediante oggetti File di Java. Implementa
 * l'astrazione del filesystem locale di cui la classe File fornisce le funzionalita'. Nessuna
 * traduzione della root viene effettuata, qui " /" rappresenta " /" sul filesystem reale.
 */
public final class LocalFileSystem extends FileSystem {

    /**
     * Singletone dell'istanza.
     */
    private static LocalFileSystem _instance = null;

    /**
     * Restituisce l'interfaccia di questo singleton.
     *
     * @return Singleton.
     */
    public static final synchronized LocalFileSystem getInstance() {
        // Lazy creation under the class lock, so concurrent first calls get the same instance.
        if (_instance == null) {
            _instance = new LocalFileSystem();
        }
        return _instance;
    }

    /**
     * Implementazione dell'elenco di file.
     */
    @Override
    public final FileListing getListing(Pathname pathname) throws Exception {
        if (pathname == null) {
            // A null pathname falls back to a default Pathname, which is then listed like any
            // other.
            pathname = new Pathname();
        }
        final LocalFileListing listing;
        final File root;
        final File[] list;
        root = new File(pathname.toString());
        // listFiles() returns null when the path is not a readable directory. That case yields
        // null rather than an empty listing.
        list = root.listFiles();
        if (list != null) {
            listing = new LocalFileListing(this, pathname, root);
            for (File f : list) {
                // Null entries in the array are skipped.
                if (f != null) {
                    listing.addItem(new LocalFileItem(
                        this,
                        listing,
                        listing.getInternalPathname(),
                        f.getName(),
                        f));
                }
            }
            return listing;
        } else {
            return null;
        }
    }

    /**
     * Implementazione dell'apertura dell'input stream sequenziale.
     */
    @Override
    public final InputStream openInputStream(
        Pathname pathname,
        Filename name)
    throws Exception {
        final File f = new File(pathname.toString(), name.toString());
        return new FileInputStream(f);
    }

    /**
     * Implementazione dell'apertura dell'input stream sequenziale.
     */
    @Override
    public final InputStream openInputStream(
        Pathname pathname,
        Filename name,
        long length)
    throws Exception {
        // The length hint is ignored because a local file stream needs no declared size.
        return openInputStream(pathname, name);
    }

    /**
     * Implementazione dell'apertura dell'output stream sequenziale.
     */
    @Override
    public final OutputStream openOutputStream(
        Pathname pathname,
        Filename name,
        FileFormat format)
    throws Exception {
        // -1 marks length and date as not given.
        return openOutputStream(pathname, name, format, -1, -1);
    }

    /**
     * Implementazione dell'apertura dell'output stream sequenziale.
     */
    @Override
    public final OutputStream openOutputStream(
        Pathname pathname,
        Filename name,
        FileFormat format,
        long length)
    throws Exception {
        return openOutputStream(pathname, name, format, length, -1);
    }

    /**
     * Implementazione dell'apertura dell'output stream sequenziale.
     */
    @Override
    public final OutputStream openOutputStream(
        Pathname pathname,
        Filename name,
        FileFormat format,
        long length,
        long datetime)
    throws Exception {
        final File f = new File(pathname.toString(), name.toString());
        if (!f.exists()) {
            // The file is created up front if it is missing, and the return value of createNewFile
            // is not checked. An existing file is opened as is.
            f.createNewFile();
        }
        return new DateFileOutputStream(f, datetime);
    }

    /**
     * Implementazione della creazione di una nuova directory.
     */
    @Override
    public final boolean createPath(Pathname pathname, String name) throws Exception {
        final File f = new File(pathname.toString(), name);
        // An existing directory counts as success. An existing plain file under that name makes
        // mkdir fail and return false.
        return f.exists() && f.isDirectory() ? true : f.mkdir();
    }

    /**
     * Implementazione della rinominamento di un item.
     */
    @Override
    public final boolean rename(Pathname pathname, String oldName, String newName)
    throws Exception {
        final File f = new File(pathname.toString(), oldName);
        return f.renameTo(new File(pathname.toString(), newName));
    }

    /**
     * Implementazione della cancellazione di un item.
     */
    @Override
    public final boolean delete(Pathname pathname, String name) throws Exception {
        final File f = new File(pathname.toString(), name);
        // Deleting something that does not exist counts as success. A non-empty directory makes
        // File.delete return false.
        return !f.exists() ? true : f.delete();
    }

    /**
     * Implementazione della verifica se il filesystem permette di creare pi&ugrave; stream di
     * uscita contemporaneamente.
     */
    @Override
    public final boolean singleOperation(Pathname pathname) {
        // Always false for the local filesystem.
        return false;
    }

    /**
     * Implementazione della verifica di accesso in scrittura al path richiesto.
     */
    @Override
    public final boolean canWrite(Pathname pathname) {
        try {
            // A null pathname is checked as "/". Any error, including a SecurityException, reports
            // the path as not writable.
            return new File(pathname == null ? "/" : pathname.toString()).canWrite();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Chiusura (nessuna azione).
     */
    @Override
    public final void close() throws IOException { }

    /**
     * Costruttore.
     */
    private LocalFileSystem() {
        super();
    }

}
