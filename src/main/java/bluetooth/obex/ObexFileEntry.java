/*
 * Represents one file or folder element from an OBEX folder-listing. parse reads the attributes of
 * the element under the parser's cursor (name, size, the three timestamps converted by OBEX_Utils,
 * and the user-perm letters), plus any text body, and builds an entry tied to its listing and
 * folder. The getters answer the file item queries from these stored values.
 */
package bluetooth.obex;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.filesystem.FileItem;
import app.filesystem.FileListing;
import app.filesystem.FilePath;
import app.filesystem.FileSource;
import it.medieval.library.bt_api.obex.OBEX_Utils;

final class ObexFileEntry extends FileItem implements ObexEntry {

    private final boolean folder;
    private final String contentText;
    /**
     * -1 when the listing gave no size attribute.
     */
    private final long size;
    /**
     * Timestamps stay 0 when the matching attribute is missing.
     */
    private final long created;
    private final long modified;
    private final long accessed;
    private final boolean readable;
    private final boolean writable;
    private final boolean deletable;
    
    private ObexFileEntry(final FileSource fs, final FileListing listing, 
                          final FilePath currentFolder,
                          final String name, final boolean folder, final String contentText,
                          final long size,
                          final long created,
                          final long modified,
                          final long accessed,
                          final String userPerm) {
        super(fs, listing, currentFolder, name);
        this.folder = folder;
        this.contentText = contentText;
        this.size = size;
        this.created = created;
        this.modified = modified;
        this.accessed = accessed;
        
        // Without a user-perm attribute, all three permissions default to true.
        boolean tR = true;
        boolean tW = true;
        boolean tD = true;
        // Each permission is set by whether its letter appears in either case anywhere in the
        // string; for example "RW" gives readable and writable but not deletable, and an empty
        // string gives none.
        if (userPerm != null) {
            tR = userPerm.indexOf('R') != -1
                 || userPerm.indexOf('r') != -1;
            
            tW = userPerm.indexOf('W') != -1
                 || userPerm.indexOf('w') != -1;
            
            tD = userPerm.indexOf('D') != -1
                 || userPerm.indexOf('d') != -1;
        }
        this.readable = tR;
        this.writable = tW;
        this.deletable = tD;
    }
    
    /**
     * Attribute names are matched ignoring case, and unknown attributes are ignored. The name
     * stays null when the element has no name attribute, and a null parser gives a null entry.
     */
    public static final ObexFileEntry parse(final XmlPullParser xs, final boolean folder, final FileSource fs, final FileListing list, final FilePath currentFolder) throws IOException, XmlPullParserException {
        if (xs == null) return null;
        final int nbAttrs = xs.getAttributeCount();
        String name = null;
        String content = null;
        long size = -1;
        long created = 0;
        long modified = 0;
        long accessed = 0;
        String userPerm = null;
        for (int i = 0; i < nbAttrs; i++) {
            final String tag = xs.getAttributeName(i);
            if (tag.equalsIgnoreCase("name")) {
                name = xs.getAttributeValue(i);
            } else if (tag.equalsIgnoreCase("size")) {
                // A non-numeric size throws NumberFormatException, which
                // FolderListing.parseListing wraps with the line number.
                size = Long.parseLong(xs.getAttributeValue(i));
            } else if (tag.equalsIgnoreCase("created")) {
                created = OBEX_Utils.parse(xs.getAttributeValue(i));
            } else if (tag.equalsIgnoreCase("modified")) {
                modified = OBEX_Utils.parse(xs.getAttributeValue(i));
            } else if (tag.equalsIgnoreCase("accessed")) {
                accessed = OBEX_Utils.parse(xs.getAttributeValue(i));
            } else if (tag.equalsIgnoreCase("user-perm")) {
                userPerm = xs.getAttributeValue(i);
            } 
        }
        // For a non-empty element the next token must be text, or require throws. The parser is
        // left on that text, so the caller's next nextTag reaches the closing tag.
        if (!xs.isEmptyElementTag()) {
            xs.next();
            xs.require(XmlPullParser.TEXT, null, null);
            content = xs.getText();
        }
        return new ObexFileEntry(fs, list, currentFolder,
                                 name, folder, content,
                                 size, created, modified, accessed,
                                 userPerm);
    }
    
    
    
    @Override
    public final long getLastModified() {
        return this.modified;
    }

    @Override
    public final long getSize() {
        return this.size;
    }

    @Override
    public final boolean isDeletable() {
        return this.deletable;
    }

    /**
     * The listing format carries no executable or hidden flag, so both are always false.
     */
    @Override
    public final boolean isExecutable() {
        return false;
    }

    @Override
    public final boolean isFile() {
        return !folder;
    }

    @Override
    public final boolean isHidden() {
        return false;
    }

    @Override
    public final boolean isDirectory() {
        return folder;
    }

    @Override
    public final boolean isReadable() {
        return readable;
    }

    @Override
    public final boolean isWritable() {
        return writable;
    }
    
}
