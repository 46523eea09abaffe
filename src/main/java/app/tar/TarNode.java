/*
 * A node of a tar entry tree: a node with a header is a file and a node without one is a
 * directory. Each info request builds a new PlainArchiveInfo from the header, and directories have
 * no info.
 */
package app.tar;

import archive.ArchiveEntry;
import archive.ArchiveEntryInfo;

public final class TarNode extends ArchiveEntry {
    private final String name;
    protected final TarHeader header;

    @Override
    public final ArchiveEntryInfo getInfo() {
        return header == null ? null : new PlainArchiveInfo(header);
    }

    protected TarNode(final String name, final TarHeader header) {
        this.name = name;
        this.header = header;
    }

    @Override
    public final boolean isFile() {
        return header != null;
    }

    @Override
    public final boolean isDirectory() {
        return header == null;
    }

    /**
     * Two nodes are equal only if they share the same header instance (or both have none) and
     * their names match ignoring case.
     */
    @Override
    public final boolean equals(final Object o) {
        if (o == null)
            return false;
        if (o == this)
            return true;
        boolean toRet = false;
        if (o instanceof TarNode) {
            final TarNode n = (TarNode) o;
            toRet = header == n.header;
            if (toRet) {
                if (name != null)
                    toRet = name.equalsIgnoreCase(n.name);
                else
                    toRet = n.name == null;
            }
        }
        return toRet;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Combines the name's String hash with the header's hashCode. TarHeader does not override
        // it, so that is its identity hash.
        hash = 79 * hash + ((name != null) ? name.hashCode() : 0);
        hash = 79 * hash + ((header != null) ? header.hashCode() : 0);
        return hash;
    }

    @Override
    public final String toString() {
        return name;
    }
}
