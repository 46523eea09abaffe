/*
 * Presents a phone's phonebook data over OBEX as a read-only three-level virtual tree: storages at
 * the root, phonebooks and full-phonebook files inside each storage, and single vCards inside each
 * phonebook. Display paths are turned into device paths through pathMap, which the constructor
 * fills for the fixed levels and VcardListing extends with each card it lists. listFolder builds
 * the first two levels locally and fetches a vcard-listing at the third, while openStream asks for
 * either a whole phonebook or one card. A card can only be opened after its phonebook has been
 * listed, because until then it has no mapping.
 */
package bluetooth.obex;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import app.filesystem.ArchiveType;
import app.filesystem.DottedName;
import app.filesystem.FileListing;
import app.filesystem.FilePath;
import bluetooth.obex2.AlternateObexClient;
import lombok.SneakyThrows;
import obex.ObexSession;
import obex.Target;

public final class PhonebookFileSystem extends AbstractObexFileSystem {
    
    /**
     * storageNames and telecomPaths are parallel arrays, as are phonebookNames and phonebookPaths;
     * entries at the same index belong together.
     */
    private static final String[] storageNames   = new String[]{"Internal memory", "SIM card 1",  "SIM card 2"};
    private static final String[] telecomPaths   = new String[]{"telecom",         "SIM1/telecom", "SIM2/telecom"};
    private static final String[] phonebookNames = new String[]{"Phone Book (PB)",
                                                                "Incoming Calls History (ICH)",
                                                                "Outgoing Calls History (OCH)",
                                                                "Missed Calls History (MCH)",
                                                                "Combined Calls History (CCH)"};
    private static final String[] phonebookPaths = new String[]{"pb", "ich", "och", "mch", "cch"};
    private static final byte[] VCARD_LISTING = "x-bt/vcard-listing\0".getBytes();
    private static final byte[] PHONEBOOK = "x-bt/phonebook\0".getBytes();
    private static final byte[] VCARD = "x-bt/vcard\0".getBytes();
    
    private final AlternateObexClient client;
    
    private final int vcardVersion;
    private final int nameOrder;
    /**
     * Maps display paths to device paths. It is filled by the constructor, extended by
     * VcardListing.parseVcardListing and cleared on close.
     */
    protected final HashMap<String, String> pathMap;
    
    public PhonebookFileSystem(final AlternateObexClient transport, final int vcardVersion, final int nameOrder) {
        super(transport);
        this.client = transport;
        
        this.vcardVersion = vcardVersion;
        this.nameOrder = nameOrder;
        this.pathMap = new HashMap<>();
        // For each storage it maps the storage itself and, for each phonebook, both the folder and
        // the full file; for example "SIM card 1/Missed Calls History (MCH)" maps to
        // "SIM1/telecom/mch" and "SIM card 1/[FULL] Missed Calls History (MCH).vcf" maps to
        // "SIM1/telecom/mch.vcf".
        for (int i = 0; i < storageNames.length; i++) {
            this.pathMap.put(storageNames[i], telecomPaths[i]);
            for (int j = 0; j < phonebookNames.length; j++) {
                this.pathMap.put(storageNames[i] + "/" + phonebookNames[j], telecomPaths[i] + "/" + phonebookPaths[j]);
                this.pathMap.put(storageNames[i] + "/" + "[FULL] " + phonebookNames[j] + ".vcf", telecomPaths[i] + "/" + phonebookPaths[j] + ".vcf");
            }
        }
    }
    
    /**
     * Lookup is by exact display string, so a path that was never registered gives null.
     */
    private final FilePath translatePath(final FilePath currentFolder) {
        if (currentFolder == null) return null;
        final String mapped = pathMap.get(currentFolder.asString());
        return mapped != null ? new FilePath(mapped) : null;
    }

    @Override
    @SneakyThrows
    public final FileListing listFolder(final FilePath currentFolder) {
        
        // The root is built without any device traffic: one folder per storage.
        if (FilePath.isNullOrEmpty(currentFolder)) {
            final FileListing list = new VcardListing(this, currentFolder);
            for (final String storageName : storageNames) {
                list.add(new ObexVirtualEntry(this, list, currentFolder, storageName, true));
            }
            return list;
        }
        // At depth 1 the remote is moved into the storage's telecom folder, and each phonebook is
        // listed twice: as a folder of cards and as a "[FULL] ... .vcf" file holding the whole
        // phonebook.
        if (currentFolder.getDepth() == 1) {
            final FilePath tmp = translatePath(currentFolder);
            if (tmp == null) {
                throw new Exception("Cannot translate (1): " + currentFolder.toString());
            } else {
                if (tmp.asString().toLowerCase().endsWith(".vcf")) {
                    throw new Exception("Not a folder (1): " + currentFolder.toString());
                }
                changeFolder(tmp);
            }
            final FileListing list = new VcardListing(this, currentFolder);
            for (final String item : phonebookNames) {
                list.add(new ObexVirtualEntry(this, list, currentFolder, item, true));
                list.add(new ObexVirtualEntry(this, list, currentFolder, "[FULL] " + item + ".vcf", false));
            }
            return list;
        }
        // At depth 2 the device path is split into its folder and last segment; for example
        // "Internal memory/Phone Book (PB)" gives tmp "telecom/pb", entry "pb" and parent
        // "telecom".
        if (currentFolder.getDepth() == 2) {
            final FilePath tmp = translatePath(currentFolder);
            if (tmp == null) {
                throw new Exception("Cannot translate (2): " + currentFolder.toString());
            }
            if (tmp.asString().toLowerCase().endsWith(".vcf")) {
                throw new Exception("Not a folder (2): " + currentFolder.toString());
            }
            final String entry;
            {
                final FilePath parent = new FilePath(tmp);
                entry = parent.getName();
                parent.removeLastSegment();
                changeFolder(parent);
            }

            final ObexSession session = client.getClient();
            final byte[] headerId = VCARD_LISTING;
            final int offset = -1;
            try {
                buffer.reset();
                byte[] data;
                {
                    // The request sends tag 1 set to 0 and tag 4 set to 0xFFFF, the same tag 4
                    // value openStream sends for a full phonebook.
                    final Target target = new Target();
                    target.putByte(1, 0);
                    target.putShort(4, 0xFFFF);
                    data = session.getData(entry, offset, headerId, target);
                }
                if (data != null) {
                    // getData returns the first chunk and getChunk returns the following ones
                    // until null, all of them appended to the buffer.
                    do {
                        buffer.write(data);
                    } while ((data = session.getChunk()) != null);
                }
            } finally {
                // The operation is ended even when reading fails, so the session can accept the
                // next request.
                session.endOperation();
            }
            // An empty reply gives an empty listing instead of a parse error.
            if (buffer.size() > 0) {
                // Parsing also registers each card's display path in pathMap, which openStream
                // needs later.
                return VcardListing.parseVcardListing(this, currentFolder, tmp, nameOrder, buffer.getInputStream());
            } else {
                return new VcardListing(this, currentFolder);
            }
        } 
        // Paths deeper than two levels have no listing and give null.
        return null;
    }
    
    @Override
    @SneakyThrows
    public final InputStream openStream(final FilePath path, final DottedName entry, final long offset) {
        // The display path of the file is translated first; only paths mapped to a .vcf device
        // path can be opened.
        if (path == null || entry == null) return null;
        final FilePath currentFile = new FilePath(path);
        currentFile.append(entry.toString());
        final FilePath tmp = translatePath(currentFile);
        if (tmp == null) {
            throw new Exception("Cannot translate (O): " + currentFile.toString());
        }
        if (!tmp.asString().toLowerCase().endsWith(".vcf")) {
            throw new Exception("Not a file (O): " + currentFile.toString());
        }

        // The depth of the containing folder picks the request. Depth 1 is a full-phonebook file,
        // requested by its whole device path such as "telecom/pb.vcf" without changing folder.
        // Depth 2 is one card: for a device path such as "telecom/pb/1.vcf" the remote is moved to
        // "telecom/pb" and "1.vcf" is requested.
        final int mode = path.getDepth();
        if (mode == 1 || mode == 2) {
            final Target target = new Target();
            // tag 7 carries the requested vCard version; other versions send nothing
            switch (vcardVersion) {
                case 1:
                    target.putByte(7, 1);
                    break;
                case 0:
                    target.putByte(7, 0);
                    break;
                default:
            }
            if (mode == 1) {
                final byte[] headerId = PHONEBOOK;
                target.putShort(4, 0xFFFF);
                return client.openInputStreamFull(tmp.asString(), (int) offset, headerId, target);
            } else {
                final byte[] headerId = VCARD;
                final String entry0;
                {
                    final FilePath lastEntry = new FilePath(tmp);
                    entry0 = lastEntry.getName();
                    lastEntry.removeLastSegment();
                    changeFolder(lastEntry);
                }
                return client.openInputStreamFull(entry0, (int) offset, headerId, target);
            }
        }
        // Other depths have no file to open and give null.
        return null;
    }
    
    @Override
    public final OutputStream openOutput(final FilePath path, final DottedName entry, final ArchiveType archiveType, final long offset, final long length) {
        return null;
    }

    @Override
    public final boolean rename(final FilePath path, final String title, final String newTitle) {
        return false;
    }
    
    /**
     * Clearing pathMap also drops the card mappings added by listings, so cards must be listed
     * again before they can be opened.
     */
    @Override
    public final void close() {
        super.close();
        pathMap.clear();
    }
    
    /**
     * Writing is never offered; openOutput above returns null.
     */
    @Override
    public final boolean canWrite(final FilePath path) {
        return false;
    }

    /**
     * Returns true without contacting the device; delete below does the same.
     */
    @Override
    public final boolean createFolder(final FilePath path, final String title) {
        return true;
    }

    @Override
    public final boolean delete(final FilePath path, final String title) {
        return true;
    }
    
}
