/*
 * Parses a vcard-listing XML reply into a listing of virtual .vcf entries, one per card element.
 * Each card gets a display name built from its name and handle according to the chosen naming
 * mode, and the display path is registered in the phonebook file system's pathMap, pointing at the
 * card's device path so that openStream can find it later.
 */
package bluetooth.obex;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

import app.filesystem.DottedName;
import app.filesystem.FileListing;
import app.filesystem.FilePath;
import app.filesystem.FileSource;

final class VcardListing extends FileListing {
    
    public VcardListing(final FileSource fs, final FilePath path) {
        super(fs, path);
    }
    
    /**
     * currentFolder is the display path of the phonebook and currentFile its device path;
     * fileNameMode picks how handles appear in names.
     */
    static final FileListing parseVcardListing(final PhonebookFileSystem pbfs, final FilePath currentFolder, final FilePath currentFile, final int fileNameMode, final InputStream content) throws Exception {
        final XmlPullParser xs = ObexXmlParsers.createParser(content);
        final FileListing list = new VcardListing(pbfs, currentFolder);
        try {
            xs.nextTag();
            xs.require(XmlPullParser.START_TAG, null, "vcard-listing");

            final int XS_END_TAG = XmlPullParser.END_TAG;
            final String tagName = "card";
            int nbAttrs;
            String name;
            String handle;
            for (int tag = xs.nextTag(); tag != XS_END_TAG; tag = xs.nextTag()) {
                // Only elements named exactly "card" (case-sensitive) become entries; other
                // children are stepped over.
                if (tagName.equals(xs.getName())) {
                    nbAttrs = xs.getAttributeCount();
                    name = null;
                    handle = null;
                    for (int i = 0; i < nbAttrs; i++) {
                        final String attrName = xs.getAttributeName(i);
                        if ("name".equals(attrName)) {
                            name = xs.getAttributeValue(i);
                        } else if ("handle".equals(attrName)) {
                            handle = xs.getAttributeValue(i);
                        }
                    }
                    // The handle is required because it forms the device path; a card without a
                    // name falls back to its handle.
                    if (handle == null) {
                        throw new Exception("Can't find 'handle' attribute (required).");
                    }
                    if (name == null) name = handle;
                    final DottedName fileName = new DottedName(name);

                    // A numeric handle base name is zero-padded to four digits; for example a base
                    // name of 12 gives 0012. Non-numeric or negative values are left unchanged.
                    String albId = new DottedName(handle).getBaseName();
                    {
                        try {
                            final long nil = Long.parseLong(albId);
                            if (nil >= 0) {
                                albId = String.format("%04d", nil);
                            }
                        } catch (final Throwable ignored) {
                        }
                    }
                    
                    fileName.setExtension(".vcf");
                    // Mode 1 puts the handle first and mode 0 puts it last; for a card named Name
                    // with handle base 3, mode 1 gives "[0003] Name" and mode 0 gives "Name
                    // [0003]". In both modes slashes in the name become fraction slashes. Any
                    // other mode keeps the bare name.
                    switch (fileNameMode) {
                        case 1:
                            // "[handle] name"
                            fileName.setBaseName("[" + albId + "] " + fileName.getBaseName().replace('/', '\u2044'));
                            break;
                            
                        case 0:
                            // "name [handle]"
                            fileName.setBaseName(fileName.getBaseName().replace('/', '\u2044') + " [" + albId + "]");
                            break;
                            
                        default:
                    }
                    
                    // For example, folder "Internal memory/Phone Book (PB)" and device path
                    // "telecom/pb" map "Internal memory/Phone Book (PB)/Name [0003].vcf" to
                    // "telecom/pb/3.vcf". A repeated display name overwrites the earlier mapping,
                    // but both entries are still added to the list.
                    final String key = currentFolder.asString() + "/" + fileName;
                    final String value = currentFile.asString() + "/" + handle;
                    pbfs.pathMap.put(key, value);
                    
                    list.add(new ObexVirtualEntry(pbfs, list, currentFolder, fileName.toString(), false));
                }
                // Moves to the card's end tag so that the loop's nextTag lands on the next
                // sibling.
                xs.nextTag();
            }
            xs.require(XmlPullParser.END_TAG, null, "vcard-listing");
        } catch (final Exception e) {
            // Any failure, including a missing handle, is reported together with the parser's
            // current line number.
            throw new Exception("Can't parse vcard-listing XML data at line " + Integer.toString(xs.getLineNumber()) + ".\n\nReason:\n" + e.getMessage());
        }
        return list;
    }

}
