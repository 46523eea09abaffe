package obex;

import java.io.IOException;

/**
 * Finds the first header with a given id in a parsed packet, scanning from the first header.
 */
public final class ObexHeaderFinder {
    public static final Header find(PacketReader packet, int headerId) throws IOException {
        if (packet == null) return null;
        // The reader is rewound so earlier reads do not hide headers. It is left just past the
        // match, or at the end.
        packet.rewind();
        while (packet.hasHeader()) {
            Header h = packet.readHeader();
            if (h != null && h.getId() == headerId) return h;
        }
        return null;
    }
}
