package app.tar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

final class PaxParser {
    /**
     * Parses the body of a PAX 'x' header, 'size' bytes long, then skips to 'unused' bytes in
     * total. Keys it does not know are ignored. Fields that are never set keep their defaults (0,
     * null, false), and applyOverrides reads those as absent.
     */
    public static final TarHeader parsePax(final InputStream in, final long size, final long unused)
            throws IOException {
        final TarHeader toRet = new TarHeader();
        // The whole body is held in one byte array, so its size must fit an int.
        if ((size < 0) || (size > Integer.MAX_VALUE))
            throw new IOException("PaxParser->parse) Invalid size of the PAX extended header.");
        // collect the header as it arrives, so the buffer grows with the data actually present
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final byte[] chunk = new byte[(int) Math.min(size, 512L)];
        long remaining = size;
        while (remaining > 0) {
            // A read may return fewer bytes than asked for, so the loop keeps going until
            // 'remaining' is zero. A return of 0 or -1 counts as a truncated header.
            final int readed = in.read(chunk, 0, (int) Math.min(chunk.length, remaining));
            if (readed <= 0)
                throw new IOException("PaxParser->parse) Can't read PAX extended header data.");
            buffer.write(chunk, 0, readed);
            remaining -= readed;
        }
        final byte[] data = buffer.toByteArray();
        // 'unused' is what the header takes up in the stream, for example 512 for a 300 byte body,
        // which skips 212. When it is not larger than 'size', nothing is skipped.
        final long needSkip = unused - size;
        if ((needSkip > 0) && (in.skip(needSkip) < needSkip))
            throw new IOException("PaxParser->parse) Can't skip unused data "
                    + "of the PAX extended header.");
        final Vector<SparseBlock> sparseBlocks = new Vector();
        int offset = 0;
        int readPos = 0;
        int saveReset = 0;
        long sparseOffset = -1;
        long numBytes = -1;
        // Each record is "<length> <key>=<value>\n", and the length counts the whole record, its
        // own digits included. Example: "12 uid=1000\n" is 2+1+3+1+4+1 = 12 bytes.
        do {
            final int lenPos = readPos;
            while (data[readPos] != ' ') // find the space at end of the
            // number
            {
                readPos++;
                if (readPos >= size)
                    throw new IOException("PaxParser->parse) Invalid PAX extended "
                            + "header data: can't parse 'length' number.");
            }
            final String lengthString = new String(data, lenPos, readPos - lenPos, "UTF-8");
            final int length = (int) Long.parseLong(lengthString);
            readPos++; // skip space
            // find equal sign position
            final int keyPos = readPos;
            while (data[readPos] != '=') {
                readPos++;
                if (readPos >= size)
                    throw new IOException("PaxParser->parse) Invalid PAX extended "
                            + "header data: can't parse 'key' string.");
            }
            // read "key" and "value" strings
            final String key = new String(data, keyPos, readPos - keyPos, "UTF-8").trim();
            readPos++;// skip '='
            final int valuePos = readPos;
            while (data[readPos] != '\n') // find "\n" at end of data string
            {
                readPos++;
                if (readPos >= size)
                    throw new IOException("PaxParser->parse) Invalid PAX extended "
                            + "header data: can't parse 'value' string.");
            }
            final String value = new String(data, valuePos, readPos - valuePos, "UTF-8").trim();
            readPos++; // skip '\n'
            // the length prefix covers the whole record
            if ((readPos - offset) != length)
                throw new IOException("PaxParser->parse) Parsed PAX entry could "
                        + "be corrupted.");
            // set keys and values
            if ("mtime".equals(key)) // seconds, possibly with a fraction
                toRet.modTime = (long) (1000.0 * Double.parseDouble(value));
            if ("uname".equals(key))
                toRet.userName = value;
            if ("gname".equals(key))
                toRet.groupName = value;
            if ("uid".equals(key))
                toRet.userId = Long.parseLong(value);
            if ("gid".equals(key))
                toRet.groupId = Long.parseLong(value);
            if ("path".equals(key))
                toRet.name = value;
            if ("size".equals(key))
                toRet.size = Long.parseLong(value);
            // Both this key and "path" set the name, so whichever record comes later wins. The
            // same holds for the two size keys below, which both set realSize.
            if ("GNU.sparse.name".equals(key))
                toRet.name = value;
            if ("GNU.sparse.size".equals(key))
                toRet.realSize = Long.parseLong(value);
            if ("GNU.sparse.realsize".equals(key))
                toRet.realSize = Long.parseLong(value);
            if ("GNU.sparse.map".equals(key))
                parseSparseMap(sparseBlocks, value);
            // Bit 2 marks a major version and bit 1 a minor one. Only both together with no map
            // flag the entry as sparse, and its map is then read from the data by
            // parseSparseVersion1.
            if ("GNU.sparse.major".equals(key))
                saveReset |= 2;
            if ("GNU.sparse.minor".equals(key))
                saveReset |= 1;
            // The offset and numbytes values pair up in either order. A block is added only once
            // both are present, and then both reset to -1. A second offset before its numbytes
            // replaces the first.
            if ("GNU.sparse.offset".equals(key) || "GNU.sparse.numbytes".equals(key)) {
                final boolean isOffset = "GNU.sparse.offset".equals(key);
                if (isOffset)
                    sparseOffset = Long.parseLong(value);
                else
                    numBytes = Long.parseLong(value);
                if ((sparseOffset != -1) && (numBytes != -1)) {
                    sparseBlocks.addElement(new SparseBlock(sparseOffset, numBytes));
                    sparseOffset = -1;
                    numBytes = -1;
                }
            }
            // offset for the next element, if present
            offset = readPos;
        } while (readPos < size);
        // When blocks were collected, isSparse stays false and the block list marks the entry as
        // sparse instead.
        if (sparseBlocks.isEmpty()) {
            if (saveReset == (2 | 1))
                toRet.isSparse = true;
        }
        else
            toRet.sparseBlocks = sparseBlocks;
        return toRet;
    }

    /**
     * Copies onto 'toApply' every PAX field that differs from its default. A zero value, such as
     * uid=0 or size=0, therefore leaves the target unchanged.
     */
    public static final void applyOverrides(final TarHeader toApply, final TarHeader paxHeader) {
        if (paxHeader.modTime != 0)
            toApply.modTime = paxHeader.modTime;
        if (paxHeader.userName != null)
            toApply.userName = paxHeader.userName;
        if (paxHeader.groupName != null)
            toApply.groupName = paxHeader.groupName;
        if (paxHeader.userId != 0)
            toApply.userId = paxHeader.userId;
        if (paxHeader.groupId != 0)
            toApply.groupId = paxHeader.groupId;
        if (paxHeader.name != null)
            toApply.name = paxHeader.name;
        if (paxHeader.size != 0)
            toApply.size = paxHeader.size;
        if (paxHeader.realSize != 0)
            toApply.realSize = paxHeader.realSize;
        if (paxHeader.sparseBlocks != null)
            toApply.sparseBlocks = paxHeader.sparseBlocks;
        if (paxHeader.isSparse)
            toApply.isSparse = true;
    }

    /**
     * Reads one decimal number ended by '\n' or NUL. Every byte, the terminator included, is
     * counted in bytesRead so the caller can work out the padding.
     */
    private static final long readSparseNumber(final InputStream in, final TarHeader toCount) throws IOException {
        StringBuffer buf = new StringBuffer();
        for (;;) {
            toCount.bytesRead++;
            final int ch = in.read();
            if (ch == '\n' || ch == '\0')
                return Long.parseLong(buf.toString().trim());
            if (ch == -1)
                throw new IOException("PaxParser->numberSparseVersion1) "
                        + "Unexpected end of stream reached.");
            buf = buf.append((char) ch);
        }
    }

    /**
     * Build a PAX 'x' extended header.
     *
     * @param name
     *            The name of the file for which PAX header will be written.
     * @param size
     *            The size of the file.
     * @param modTime
     *            The modification time in milliseconds.
     *
     * @return The byte array containing PAX header.
     */
    public static final byte[] buildPaxHeader(final String name, final long size, final long modTime)
            throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        writePaxRecord(out, "path", name);
        writePaxLong(out, "size", size);
        // Milliseconds are cut down to whole seconds, so 1999 ms is written as "1".
        writePaxLong(out, "mtime", modTime / 1000L);
        return out.toByteArray();
    }

    // parses a comma separated list of offset,size pairs
    private static final void parseSparseMap(final Vector<SparseBlock> sparseBlocks, final String sparseMap) {
        // Example: "0,512,1024,0" gives (0,512) and (1024,0). A trailing number with no comma
        // before it is dropped.
        int offset = 0;
        int comma = 0;
        for (;;) {
            comma = sparseMap.indexOf(',', offset);
            if (comma == -1)
                return; // no more data to parse, so return - this the
                        // outer loop ending point
            final long nOffset = Long.parseLong(sparseMap.substring(offset, comma).trim());
            offset = comma + 1;
            comma = sparseMap.indexOf(',', offset);
            // no more data to parse, so further search will be fine with
            // -1 value
            if ((comma == -1) && (nOffset >= 0))
                comma = sparseMap.length(); // set to the end of the string
            final long nBytes = Long.parseLong(sparseMap.substring(offset, comma).trim());
            offset = comma + 1;
            // A pair with a negative half is parsed but not added.
            if ((nOffset >= 0) && (nBytes >= 0))
                sparseBlocks.addElement(new SparseBlock(nOffset, nBytes));
        }
    }

    /**
     * Reads a version 1.0 sparse map from the start of the entry data. The map is a count, then
     * that many offset and numbytes lines. Its length is rounded up to 512 and taken out of the
     * entry, so a 20 byte map moves dataOffset by 512 and cuts size and paddedSize by 512.
     */
    public static final long parseSparseVersion1(final InputStream in, final TarHeader toCount) throws IOException {
        toCount.bytesRead = 0;
        if (toCount.sparseBlocks == null)
            toCount.sparseBlocks = new Vector();
        // read number of maps
        long numberOfMaps = readSparseNumber(in, toCount);
        // A count of 0 or less reads no pairs.
        while (--numberOfMaps >= 0) {
            // read map
            final long nOffset = readSparseNumber(in, toCount);
            final long nBytes = readSparseNumber(in, toCount);
            // skip blocks without data
            if ((nOffset >= 0) && (nBytes >= 0))
                toCount.sparseBlocks.addElement(new SparseBlock(nOffset, nBytes));
        }
        // round to the 512 byte record boundary and skip it to move
        // to the user data
        final long realOffset = TarUtils.roundUpToRecord(toCount.bytesRead);
        final long needSkip = realOffset - toCount.bytesRead;
        if ((needSkip > 0) && (in.skip(needSkip) < needSkip))
            throw new IOException("PaxParser->processSparseVersion1) Can't skip "
                    + "unused data of the PAX 'sparse' header, version 1.0.");
        // the map is not part of the entry's data
        toCount.paddedSize -= realOffset;
        toCount.size -= realOffset;
        toCount.dataOffset += realOffset;
        toCount.bytesRead = 0;
        return realOffset;
    }

    /**
     * Write a PAX record with the given key and "long" value.
     */
    private static final int writePaxLong(final ByteArrayOutputStream out, final String key, final long longValue)
            throws IOException {
        return writePaxRecord(out, key, Long.toString(longValue));
    }

    /**
     * Write a PAX record with the given key and value.
     */
    private static final int writePaxRecord(final ByteArrayOutputStream out, final String key, final String value)
            throws IOException {
        // A null key or value writes nothing and returns 0. Otherwise the return value is the
        // number of bytes written.
        if ((key == null) || (value == null))
            return 0;
        final byte[] keyBytes = key.getBytes("UTF-8");
        final byte[] valueBytes = value.getBytes("UTF-8");
        // calculating the length of the whole record: space, '=' and '\n'
        // plus the digits of the length itself
        int length = keyBytes.length + valueBytes.length + 3;
        // The digits of the length are part of the length, so the sum is measured once more.
        // Example: "path" with a 5 byte value gives 12; 12 plus its 2 digits is 14, still 2
        // digits, so the record is "14 path=abcde\n". With a base of 98 the result crosses to 3
        // digits and becomes 101.
        final int digits = Integer.toString(Integer.toString(length).length() + length).length();
        length += digits;
        out.write(Integer.toString(length).getBytes("UTF-8"));
        out.write(' ');
        out.write(keyBytes);
        out.write('=');
        out.write(valueBytes);
        out.write('\n');
        return length;
    }
}
