/*
 * Turns an OBEX folder-listing XML reply into a file listing. fixXmlTail first patches the raw
 * reply bytes in place, then parseListing walks the children of the folder-listing root and turns
 * each folder or file element into an ObexFileEntry. The listing keeps its own copy of the folder
 * path, so later changes to the caller's path do not affect it.
 */
package bluetooth.obex;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

import app.filesystem.FileListing;
import app.filesystem.FilePath;
import app.filesystem.FileSource;
import it.medieval.library.io.ByteArrayOutputStreamEx;
import util.HexUtils;

final class FolderListing extends FileListing {
    
    private FolderListing(final FileSource fs, final FilePath currentFolder) {
        super(fs, currentFolder);
    }
    
    /* ============================================================= */
    
    static final void fixXmlTail(final ByteArrayOutputStreamEx xmlBuffer) {
        if (xmlBuffer == null) return;
        final byte[] rawBuffer = xmlBuffer.getInternalBuffer();
        if (rawBuffer == null) return;
        // The search starts 8 bytes before the end, which is past the closing ">" and any trailing
        // bytes, and scans backward to the nearest 'l' or 'L'. A short reply, or one with no 'l',
        // is left as it is.
        final int tail = Math.min(xmlBuffer.size(), rawBuffer.length) - 8;
        int i = tail;
        while (i > 0 && !(rawBuffer[i] == 'l' || rawBuffer[i] == 'L')) {
            i--;
        }
        // If the backward scan reached index 0 or the buffer was shorter than 8 bytes, i is now
        // negative and no byte is written.
        i--;    // the char before "listing" must be '-'
        if (i >= 0 && rawBuffer[i] != '-')
            rawBuffer[i] = '-';
    }

    /**
     * Parsing or structure errors are rethrown as one Exception that carries the parser's line
     * number.
     */
    public static final FolderListing parseListing(final FileSource fs, final FilePath currentFolder, final InputStream data) throws Exception {
        final FolderListing list = new FolderListing(fs, new FilePath(currentFolder));
        final XmlPullParser xs = ObexXmlParsers.createParser(data);
        try {
            xs.nextTag();
            xs.require(XmlPullParser.START_TAG, null, "folder-listing");
            // Each pass starts on a child start tag. The nextTag at the bottom of the loop moves
            // to that child's end tag, so this only handles children without nested elements.
            for (int tag = xs.nextTag(); tag != XmlPullParser.END_TAG; tag = xs.nextTag()) {
                final String tagName = xs.getName();
                if (tagName != null) {
                    if (tagName.equalsIgnoreCase("folder")) {
                        list.add(ObexFileEntry.parse(xs, true, fs, list, currentFolder));
                    }
                    if (tagName.equalsIgnoreCase("file")) {
                        list.add(ObexFileEntry.parse(xs, false, fs, list, currentFolder));
                    }
                    // parent-folder elements produce no entry; they are skipped like any other
                    // unknown element.
                    if (tagName.equalsIgnoreCase("parent-folder")) {
                    }
                }
                xs.nextTag();
            }
            xs.require(XmlPullParser.END_TAG, null, "folder-listing");
        } catch (final Exception e) {
            // The parser's current line number is put in place of the %1 placeholder, followed by
            // the original error message.
            throw new Exception(HexUtils.replaceArgNumber("Can't parse XML data at line %1.\n\nReason:\n", xs.getLineNumber()) + e.getMessage());
        }
        return list;
    }
    
}
