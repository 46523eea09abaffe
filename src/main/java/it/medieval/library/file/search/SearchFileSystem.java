package it.medieval.library.file.search;

import it.medieval.library.file.FileFormat;
import it.medieval.library.file.FileItem;
import it.medieval.library.file.FileListing;
import it.medieval.library.file.FileSystem;
import it.medieval.library.file.Filename;
import it.medieval.library.file.Pathname;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * FileSystem fittizio per la descrizione unificata plug&play di tutti gli item da considerare
 * nella traduzione di un percorso in un riferimento ad un filesystem reale.
 */
public final class SearchFileSystem extends FileSystem {

    /**
     * Definisce il riferimento al filesystem reale originale.
     */
    private final FileSystem orig;

    /**
     * Contiene il FileListing da cui creare questo oggetto.
     */
    private final FileListing seed;

    /**
     * FileListing root fittizio.
     */
    private final FileListing root;

    /**
     * Indice dei virtual item della root per nome.
     */
    private final HashMap<String, SearchFileItem> hash;

    /**
     * Item trovati da findMatch() corrispondenti esattamente al nome cercato.
     */
    private final ArrayList<SearchFileItem> match_full;

    /**
     * Item trovati da findMatch() contenuti nel percorso cercato.
     */
    private final ArrayList<SearchFileItem> match_path;

    /**
     * Tutti i risultati di findMatch().
     */
    private final ArrayList<SearchFileItem>[] match;

    /**
     * Costruttore, importa il FileListing specificato.
     */
    public SearchFileSystem(FileListing listing) {
        // Builds a flat virtual root with one entry for each item of the seed listing. Clashing
        // names get a "[n] " prefix.
        super();
        // getOriginal() on the seed's filesystem resolves through nested search filesystems.
        this.orig = listing.getFileSystem().getOriginal();
        this.seed = listing;
        this.root = new FileListing(this, null);
        this.hash = new HashMap<String, SearchFileItem>();
        this.match_full = new ArrayList<SearchFileItem>();
        this.match_path = new ArrayList<SearchFileItem>();
        // Order matters: deleteMatch walks match_full first and then match_path.
        this.match = new ArrayList[] {
            this.match_full,
            this.match_path
        };
        for (FileItem oit : this.seed.getItems()) {
            hashing(oit, null);
        }
    }

    /**
     * Implementazione del recupero del filesystem originale.
     */
    @Override
    public final FileSystem getOriginal() {
        return this.orig;
    }

    /**
     * Implementazione dell'elenco di file.
     */
    @Override
    public final FileListing getListing(Pathname pathname) throws Exception {
        Record rec = findByPathname(pathname);
        if (rec == null) {
            // An unresolved path is treated as the virtual root, so the returned listing gets a
            // default Pathname.
            pathname = null;
        }
        FileListing real_listing;
        if (rec == null) {
            real_listing = this.root;
        } else {
            // Non-root paths are listed by the owning real filesystem, using the translated path.
            real_listing = rec.oit.getFileSystem().getListing(rec.opath);
        }
        Pathname new_path = new Pathname(pathname);
        FileListing ret = new FileListing(this, new_path);
        for (FileItem item : real_listing.getItems()) {
            ret.addItem(new SearchFileItem(
                item,
                this,
                ret,
                new_path,
                item.getItemname(),
                item.getFormat()));
        }
        return ret;
    }

    /**
     * Implementazione della creazione di una nuova directory.
     */
    @Override
    public final boolean createPath(Pathname pathname, String name) throws Exception {
        Record rec = findByPathname(pathname);
        if (rec == null) {
            return false;
        } else {
            return rec.oit.getFileSystem().createPath(rec.opath, name);
        }
    }

    /**
     * Implementazione della cancellazione di un item.
     */
    @Override
    public final boolean delete(Pathname pathname, String name) throws Exception {
        Record rec;

        // Ricerca path o parte di esso
        rec = findByPathname(pathname);

        // Ricerca item
        if (rec == null) {
            // When the path is at root level, the name itself is looked up as a virtual root entry
            // and then replaced by the real item's name. For example, "[1] a.txt" becomes "a.txt".
            rec = findByItemname(name);
            if (rec != null) {
                name = rec.oit.getItemname();
            }
        }

        // Conclusione
        if (rec != null && rec.oit.getFileSystem().delete(rec.opath, name)) {
            // The internal indexes are updated only after the real delete succeeds.
            deleteInternal(rec.oit.getFileSystem(), rec.opath, name);
            return true;
        } else {
            return false;
        }

    }

    /**
     * Implementazione della rinominamento di un item.
     */
    @Override
    public final boolean rename(Pathname pathname, String oldName, String newName)
    throws Exception {
        Record rec;

        // Ricerca path o parte di esso
        rec = findByPathname(pathname);

        // Ricerca item
        if (rec == null) {
            rec = findByItemname(oldName);
            if (rec != null) {
                oldName = rec.oit.getItemname();
            }
        }

        // Conclusione
        if (rec != null && rec.oit.getFileSystem().rename(rec.opath, oldName, newName)) {
            // The virtual entries are renamed only after the real rename succeeds, so a failure
            // leaves the index untouched.
            renameInternal(rec.oit.getFileSystem(), rec.opath, oldName, newName);
            return true;
        } else {
            return false;
        }

    }

    /**
     * Implementazione dell'apertura dell'input stream sequenziale.
     */
    @Override
    public final InputStream openInputStream(Pathname pathname, Filename name)
    throws Exception {
        Record rec;

        // Ricerca path o parte di esso
        rec = findByPathname(pathname);

        // Ricerca item
        if (rec == null) {
            rec = findByItemname(name.toString());
            if (rec != null) {
                // The virtual name is swapped for the original Filename before the call is
                // delegated.
                name = rec.oit.getFilename();
            }
        }

        // Conclusione
        return rec == null ? null : rec.oit.getFileSystem().openInputStream(rec.opath, name);
    }

    /**
     * Implementazione dell'apertura dell'input stream sequenziale.
     */
    @Override
    public final InputStream openInputStream(Pathname pathname, Filename name, long length)
    throws Exception {
        Record rec;

        // Ricerca path o parte di esso
        rec = findByPathname(pathname);

        // Ricerca item
        if (rec == null) {
            rec = findByItemname(name.toString());
            if (rec != null) {
                name = rec.oit.getFilename();
            }
        }

        // Conclusione
        return rec == null
            ? null
            : rec.oit.getFileSystem().openInputStream(rec.opath, name, length);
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
        Record rec;

        // Ricerca path o parte di esso
        rec = findByPathname(pathname);

        // Ricerca item
        if (rec == null) {
            rec = findByItemname(name.toString());
            if (rec != null) {
                name = rec.oit.getFilename();
            }
        }

        // Conclusione
        return rec == null
            ? null
            : rec.oit.getFileSystem().openOutputStream(rec.opath, name, format);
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
        Record rec;

        // Ricerca path o parte di esso
        rec = findByPathname(pathname);

        // Ricerca item
        if (rec == null) {
            rec = findByItemname(name.toString());
            if (rec != null) {
                name = rec.oit.getFilename();
            }
        }

        // Conclusione
        return rec == null
            ? null
            : rec.oit.getFileSystem().openOutputStream(rec.opath, name, format, length);
    }

    /**
     * Implementazione dell'apertura dell'output stream sequenziale.
     */
    @Override
    public final OutputStream openOutputStream(
        Pathname pathname,
        Filename name,
        FileFormat format,
        long length, long datetime)
    throws Exception {
        Record rec;

        // Ricerca path o parte di esso
        rec = findByPathname(pathname);

        // Ricerca item
        if (rec == null) {
            rec = findByItemname(name.toString());
            if (rec != null) {
                name = rec.oit.getFilename();
            }
        }

        // Conclusione
        return rec == null
            ? null
            : rec.oit.getFileSystem().openOutputStream(rec.opath, name, format, length, datetime);
    }

    /**
     * Implementazione della verifica se il filesystem permette di creare pi&ugrave; stream di
     * uscita contemporaneamente.
     */
    @Override
    public final boolean singleOperation(Pathname pathname) {
        try {
            Record rec;

            // Ricerca path o parte di esso
            rec = findByPathname(pathname);

            // Conclusione
            return rec == null ? false : rec.oit.getFileSystem().singleOperation(rec.opath);
        } catch (Throwable e) {
            // Any failure during resolution, including an unknown root folder, reports false.
            return false;
        }
    }

    /**
     * Implementazione della verifica di accesso in scrittura al path richiesto.
     */
    @Override
    public final boolean canWrite(Pathname pathname) {
        try {
            Record rec;

            // Ricerca path o parte di esso
            rec = findByPathname(pathname);

            // Conclusione
            return rec == null ? false : rec.oit.getFileSystem().canWrite(rec.opath);
        } catch (Throwable e) {
            // Unknown paths or errors are reported as not writable.
            return false;
        }
    }

    /**
     * Chiusura (nulla da fare).
     */
    @Override
    public final void close() throws IOException { }

    /**
     * Raccoglie gli SearchFileItem che corrispondono all'item indicato o che si trovano al suo
     * interno. Funzione riservata alla classe.
     */
    protected final synchronized void findMatch(FileSystem system, Pathname pathname, String name) {
        clearMatch();
        // The pathname is cloned so that adding the name does not change the caller's Pathname.
        Pathname pathtest = pathname.clone();
        pathtest.addLevel(name);
        for (SearchFileItem sit : this.hash.values()) {
            FileItem oit = sit.getOriginal();
            if (system == oit.getFileSystem()) {
                Pathname p = oit.getPathname();
                // Root entries lying at or under the affected path go into match_path.
                if (p.startsWith(pathtest)) {
                    this.match_path.add(sit);
                }
                // Root entries that are the affected item itself go into match_full. The name
                // comparison ignores case.
                if (pathname.equals(p) && name.equalsIgnoreCase(oit.getItemname())) {
                    this.match_full.add(sit);
                }
            }
        }
    }

    /**
     * Pulisce il contenuto attuale di findMatch(). Funzione riservata alla classe.
     */
    protected final synchronized void clearMatch() {
        this.match_full.clear();
        this.match_path.clear();
    }

    /**
     * Cancella il risultati dell'ultima esecuzione di findMatch(). Funzione riservata alla classe.
     */
    protected final synchronized void deleteMatch() {
        for (ArrayList<SearchFileItem> loop : this.match) {
            for (SearchFileItem sit : loop) {
                // An item can sit in both lists. The second removal is then a no-op.
                this.hash.remove(sit.getItemname());
                this.root.delItem(sit);
            }
        }
    }

    /**
     * Rinomina il risultati dell'ultima esecuzione di findMatch(). Funzione riservata alla classe.
     */
    protected final synchronized void renameMatch(String newName, int level) {
        for (SearchFileItem sit : this.match_full) {
            FileItem oit = sit.getOriginal();
            oit.setItemname(newName);
            // Re-hashing can give the renamed entry a fresh "[n] " prefix if the new name clashes.
            hashing(oit, sit);
        }
        for (SearchFileItem sit : this.match_path) {
            FileItem oit = sit.getOriginal();
            // Entries nested under the renamed item get one path level renamed, at the depth of
            // the renamed item.
            oit.renamePathLevel(newName, level);
        }
    }

    /**
     * Cancella l'oggetto SearchFileItem dal FileListing e dagli indici di questo FileSystem.
     * Funzione riservata alla classe.
     */
    protected final synchronized void deleteInternal(
        FileSystem system,
        Pathname pathname,
        String name)
    {
        final SearchFileSystem fileSystem;
        // When the seed comes from another search filesystem, that one's index is updated as well.
        // Both are matched before either is changed.
        if (this.seed.getFileSystem() instanceof SearchFileSystem) {
            fileSystem = (SearchFileSystem) this.seed.getFileSystem();
        } else {
            fileSystem = null;
        }
        if (fileSystem != null) {
            fileSystem.findMatch(system, pathname, name);
        }
        findMatch(system, pathname, name);
        if (fileSystem != null) {
            fileSystem.deleteMatch();
        }
        deleteMatch();
        if (fileSystem != null) {
            fileSystem.clearMatch();
        }
        clearMatch();
    }

    /**
     * Rinomina l'oggetto SearchFileItem nel FileListing e negli indici di questo FileSystem.
     * Funzione riservata alla classe.
     */
    protected final synchronized void renameInternal(
        FileSystem system,
        Pathname pathname,
        String oldName,
        String newName)
    {
        final SearchFileSystem fileSystem;
        if (this.seed.getFileSystem() instanceof SearchFileSystem) {
            fileSystem = (SearchFileSystem) this.seed.getFileSystem();
        } else {
            fileSystem = null;
        }
        if (fileSystem != null) {
            fileSystem.findMatch(system, pathname, oldName);
        }
        findMatch(system, pathname, oldName);
        // The level used is the depth of the parent path, which is the position of the renamed
        // component inside descendant paths.
        final int level = pathname.deepLevel();
        if (fileSystem != null) {
            fileSystem.renameMatch(newName, level);
        }
        renameMatch(newName, level);
        if (fileSystem != null) {
            fileSystem.clearMatch();
        }
        clearMatch();
    }

    /**
     * Trova un nome identificativo libero per l'uso dello SearchFileItem passato in input e lo
     * registra nella root e nell'indice.
     */
    private final void hashing(FileItem oit, SearchFileItem sit) {

        // Rimuove dalla tabella di hasing
        if (sit != null) {
            // The stale key is removed first so the entry does not clash with its own old name.
            this.hash.remove(sit.getItemname());
        }

        // Rileva il nome del virtual item
        int counter = 0;
        String name = itemName(oit, counter);
        // Counts up until the name is free. For example, a second "a.txt" becomes "[1] a.txt" and
        // a third becomes "[2] a.txt".
        while (this.hash.containsKey(name)) {
            name = itemName(oit, ++counter);
        }

        // Registrazione
        if (sit == null) {
            sit = new SearchFileItem(oit, this, this.root, null, name, oit.getFormat());
            this.root.addItem(sit);
        } else {
            sit.setItemname(name);
        }
        this.hash.put(name, sit);

    }

    /**
     * Trova lo SearchFileItem radice del Pathname specificato e il Pathname reale necessario per
     * accedere all'oggetto. Restituisce i parametri di output direttamente nell'oggetto Record,
     * puo' restituire null.
     */
    private final synchronized Record findByPathname(Pathname pathname) throws Exception {
        // Null or root means the path resolves to the virtual root, and callers treat that as
        // having no real target.
        if (pathname == null || pathname.isRoot()) {
            return null;
        } else {
            SearchFileItem sit;
            FileItem oit;
            Pathname opath;
            final String[] level = pathname.getLevels();
            // The first level is a virtual root name. An unknown name or a non-folder throws
            // instead of returning null.
            sit = this.hash.get(level[0]);
            if (sit == null) {
                throw new Exception(
                    "SearchFileSystem->findByPathname) Can't find virtual folder at root level!");
            } else if (!sit.isPath()) {
                throw new Exception(
                    "SearchFileSystem->findByPathname) The item found is not a folder!");
            } else {
                oit = sit.getOriginal();
                // The remaining levels are appended under the real item's own path. For example,
                // "/[1] docs/x" maps to the docs item's path plus "x".
                opath = oit.asPathname();
                for (int i = 1; i < level.length; i++) {
                    opath.addLevel(level[i]);
                }
            }
            return new Record(sit, oit, opath);
        }
    }

    /**
     * Trova lo SearchFileItem della root con il nome specificato e il Pathname reale necessario
     * per accedere all'oggetto. Restituisce i parametri di output direttamente nell'oggetto
     * Record, puo' restituire null.
     */
    private final synchronized Record findByItemname(String itemname) throws Exception {
        // An empty or null name returns null, but a name that is not in the index throws.
        if (itemname == null || itemname.length() <= 0) {
            return null;
        } else {
            SearchFileItem sit;
            FileItem oit;
            sit = this.hash.get(itemname);
            if (sit == null) {
                throw new Exception(
                    "SearchFileSystem->findByItemname) Can't find virtual item at root level!");
            } else {
                oit = sit.getOriginal();
            }
            // opath is the parent path of the real item, not the item's own path.
            return new Record(sit, oit, oit.getPathname());
        }
    }

    /**
     * Calcola il nome virtuale di un item, preceduto da "[n] " se counter e' positivo.
     */
    private static final String itemName(FileItem item, int counter) {
        if (counter > 0) {
            return "[" + Integer.toString(counter) + "] " + item.getItemname();
        } else {
            return item.getItemname();
        }
    }

    /**
     * Definisce l'oggetto di restituzione dei metodi findByPathname() e findByItemname().
     */
    private static final class Record {

        public final SearchFileItem sit;
        public final FileItem oit;
        public final Pathname opath;

        public Record(SearchFileItem searchItem, FileItem originalItem, Pathname originalPath) {
            super();
            sit = searchItem;
            oit = originalItem;
            opath = originalPath;
        }

    }

}
