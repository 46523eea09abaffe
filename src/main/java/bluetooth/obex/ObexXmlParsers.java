/*
 * Creates XML pull parsers over reply streams for the listing parsers, wrapping setup errors in
 * one message.
 */
package bluetooth.obex;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

import android.util.Xml;

final class ObexXmlParsers {
    
    static final XmlPullParser createParser(final InputStream data) throws Exception {
        // A null stream gives a null parser instead of an exception.
        if (data == null) return null;
        try {
            final XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect the encoding from the stream itself.
            parser.setInput(data, null);
            return parser;
        } catch (final Exception e) {
            throw new Exception("Can't create a parser for given XML stream.\n\nReason:\n" + e.getMessage());
        }
    }
    
}
