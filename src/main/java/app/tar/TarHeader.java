/*
 * Converts between 512-byte tar header records and header fields. read fills a TarHeader from a
 * stream, checks the checksum, joins a ustar name prefix or collects GNU sparse entries (following
 * extension records), and returns null at end of stream or on an all-zero record. writeEntry turns
 * the fields back into a ustar record. When the name is not Latin-1 or cannot be split to fit, it
 * first writes a PAX 'x' entry built by PaxParser. The fields are shared with PaxParser, which
 * fills a second TarHeader from PAX data and copies its set values over these.
 */
package app.tar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

final class TarHeader {
    protected char typeFlag;
    protected long dataOffset;
    protected int headerSize;
    protected long paddedSize;
    protected long realSize;
    protected long bytesRead;
    protected boolean isSparse;
    protected Vector<SparseBlock> sparseBlocks;
    protected String name;
    protected long mode;
    protected long userId;
    protected long groupId;
    protected long size;
    protected long modTime;
    protected String userName;
    protected String groupName;

    /**
     * A field that is blank, all NUL or all zeros yields 0.
     */
    private static final long parseOctal(final byte[] data, int index, final int size) throws UnsupportedEncodingException {
        return parseOctalOrDefault(data, index, size, 0L);
    }

    /**
     * The field is copied out, then leading NUL, '0' and space bytes are skipped and trailing NUL
     * and space bytes are dropped. If nothing is left, defaultValue is returned. Example:
     * "0000644\0" leaves "644", which is 420. An all-zero field also gives the default, so a
     * sparse offset of zero reads as -1 here. Any other non-octal byte makes Long.parseLong throw
     * NumberFormatException.
     */
    private static final long parseOctalOrDefault(final byte[] data, int index, final int size,
            final long defaultValue) throws UnsupportedEncodingException {
        final byte[] octalBuffer = copyBytes(data, index, size);
        for (index = 0; index < size; index++) {
            final byte ch = octalBuffer[index];
            if (ch != '\0' && ch != '0' && ch != ' ')
                break;
        }
        if (index >= size)
            return defaultValue;
        int end;
        for (end = size - 1; end >= index; end--) {
            final byte ch = octalBuffer[end];
            if (ch != '\0' && ch != ' ')
                break;
        }
        if (end < index)
            return defaultValue;
        final String octalString = new String(octalBuffer, index, end - index + 1, "ISO-8859-1");
        return Long.parseLong(octalString, 8);
    }

    /**
     * The caller must keep from+length within the array; otherwise System.arraycopy throws.
     */
    private static final byte[] copyBytes(final byte[] bytes, final int from, final int length) {
        final byte[] tmp = new byte[length];
        System.arraycopy(bytes, from, tmp, 0, length);
        return tmp;
    }

    /**
     * Takes the bytes before the first NUL, or the whole field if there is none, and trims them.
     * Example: "abc\0..." gives "abc". A field whose first byte is NUL gives null, while a field
     * of only spaces gives an empty string.
     */
    private static final String readString(final byte[] data, final int offset, final int length)
            throws UnsupportedEncodingException {
        final byte[] tmp = copyBytes(data, offset, length);
        int index = 0;
        while (tmp[index] != '\0' && (index < length) && ++index < length)
            ;
        return (index > 0) ? new String(tmp, 0, index, "ISO-8859-1").trim() : null;
    }

    public static final TarHeader read(final InputStream in) throws IOException {
        final int recordSize = 512;
        final byte[] data = new byte[recordSize];
        // A first read of zero or -1 bytes counts as a clean end of stream rather than an error.
        long readed = in.read(data);
        if (readed <= 0)
            return null; // eof
        // A single read may return fewer than 512 bytes, so reading repeats until the record is
        // full or the stream stops delivering.
        for (int n; readed < recordSize && (n = in.read(data, (int) readed, recordSize - (int) readed)) > 0;)
            readed += n;
        if (readed != recordSize)
            throw new IOException("FileHeader->load) Not enough bytes available to "
                    + "load a new FileHeader record.");
        // Two sums are kept because some writers add bytes as signed values. The stored checksum
        // may match either sum.
        long signed = 0L;
        long unsigned = 0L;
        boolean signed_eof = true;
        for (int index = 0; index < recordSize; index++) {
            final byte ch = data[index];
            if (ch != '\0')
                signed_eof = false;
            // Bytes 148 to 155 are the checksum field itself and count as eight spaces in both
            // sums.
            if ((index >= 148) && (index < 156)) {
                // Ignore chksum values while calculating checksum
                signed += ' ';
                unsigned += ' ';
            } else {
                signed += ch;
                unsigned += ch & 0xFF;
            }
        }
        if (signed_eof) // a record of zeros marks the end of the archive
            return null;
        final long chksum = parseOctal(data, 148, 8);
        if (chksum != unsigned && chksum != signed)
            throw new IOException("FileHeader->load) Invalid checksum for the "
                    + "readen FileHeader data!");
        // Offsets follow the ustar layout: name 0..99, mode 100, uid 108, gid 116, size 124 (12
        // bytes), mtime 136 (12 bytes), type flag 156, magic 257.
        String name = readString(data, 0, 100);
        final long mode = parseOctal(data, 100, 8);
        final long userId = parseOctal(data, 108, 8);
        final long groupId = parseOctal(data, 116, 8);
        final long size = parseOctal(data, 124, 12);
        long realSize = 0;
        final long modTime = parseOctal(data, 136, 12);
        String userName = null;
        String groupName = null;
        final char typeFlag = (char) (data[156] & 0xFF);
        // The entry's data starts right after this record. Each GNU extension record read below
        // moves the start 512 bytes further on.
        int dataOffset = recordSize; // record size by default
        final Vector<SparseBlock> sparseBlocks = new Vector();
        String magic = readString(data, 257, 6);
        // Both "ustar\0" and "ustar " match, because readString stops at the NUL or the field end
        // and then trims the space.
        if ((magic != null) && (magic.equals("ustar"))) {
            userName = readString(data, 265, 32);
            groupName = readString(data, 297, 32);
            final String namePrefix = readString(data, 345, 155);
            boolean hasNoPrefix = (namePrefix == null);
            if (!hasNoPrefix) // test if is really a prefix
            {
                // Every byte from the end of the prefix string up to byte 511 must be NUL. If any
                // byte is not, this area holds other data, such as the GNU sparse fields from byte
                // 386, and the text is not taken as a prefix.
                for (int i = 345 + namePrefix.length(); i < recordSize; i++) // test all bytes up to the record end
                    if (data[i] != '\0') // other data follows, so this is no ustar prefix
                    {
                        hasNoPrefix = true;
                        break;
                    }
            }
            if (!hasNoPrefix) // we HAVE a non-empty prefix, so extend name
            {
                name = namePrefix + '/' + ((name == null) ? "" : name);
            } else // NO prefix - try GNU way
            {
                // GNU layout: the expanded file size is at 483, four 24-byte sparse entries start
                // at 386, and byte 482 equal to 1 means an extension record follows.
                realSize = parseOctal(data, 483, 12);
                readSparseBlocks(sparseBlocks, data, 386, 4);
                boolean isExtended = (data[482] == 1);
                while (isExtended) {
                    // The extension record overwrites the same buffer. Here a single read call
                    // must return exactly 512 bytes.
                    final int readed2 = in.read(data);
                    if (readed2 != recordSize)
                        throw new IOException(
                                "FileHeader->load) Not enough bytes available to "
                                        + "load a new FileHeader record, containing GNU 'sparse' records.");
                    // The 21 entries of 24 bytes fill bytes 0..503, and byte 504 says whether yet
                    // another extension record follows.
                    readSparseBlocks(sparseBlocks, data, 0, 21); // 21 sparse structs per extension record
                    isExtended = (data[504] == 1);
                    dataOffset += recordSize;
                }

            }
        }
        final TarHeader header = new TarHeader();
        header.typeFlag = (typeFlag == '\0') ? '0' : typeFlag; // a NUL type flag means a regular file
        // headerSize records how many bytes the header used (512 plus any extension records).
        // dataOffset starts at the same value; parseSparseVersion1 in PaxParser moves it forward
        // later.
        header.dataOffset = header.headerSize = dataOffset;
        header.name = name;
        header.size = size;
        // Example: a size of 1000 gives a padded size of 1024, the space the data takes in the
        // archive.
        header.paddedSize = TarUtils.roundUpToRecord(size);
        header.realSize = (realSize > 0) ? realSize : size; // virtual size of a sparse file
        // Stored as seconds in the record and kept in milliseconds here. formatHeader divides by
        // 1000 again.
        header.modTime = modTime * 1000L;
        header.mode = mode;
        header.userId = userId;
        header.groupId = groupId;
        header.userName = userName;
        header.groupName = groupName;
        // sparseBlocks stays null when there are none, so PaxParser.applyOverrides does not
        // replace another header's list with an empty one.
        if (!sparseBlocks.isEmpty()) // has sparse
            header.sparseBlocks = sparseBlocks;
        return header;
    }

    /**
     * Starts from a zero-filled record, so fields with no value stay NUL. writeString cuts any
     * string that is longer than its field.
     */
    private static final byte[] formatHeader(final TarHeader header, final String namePrefix, final String name)
            throws UnsupportedEncodingException {
        final byte[] data = new byte[512];
        writeString(name, data, 0, 100);
        writeOctal(header.mode, data, 100, 8);
        writeOctal(header.userId, data, 108, 8);
        writeOctal(header.groupId, data, 116, 8);
        writeOctal(header.size, data, 124, 12);
        writeOctal(header.modTime / 1000L, data, 136, 12);
        data[156] = (byte) header.typeFlag;
        // Only five bytes of the six-byte magic are written, so byte 262 stays NUL, and the
        // version "00" follows at 263.
        writeString("ustar", data, 257, 6);
        data[263] = '0';
        data[264] = '0';
        writeString(header.userName, data, 265, 32);
        writeString(header.groupName, data, 297, 32);
        // The device major and minor fields are always written as zero.
        writeOctal(0, data, 329, 8);
        writeOctal(0, data, 337, 8);
        writeString(namePrefix, data, 345, 155);
        // The sum uses unsigned bytes and counts the checksum field as spaces, matching what read
        // accepts.
        long chksum = 0L;
        for (int index = 0; index < 512; index++) {
            chksum += (index >= 148) && (index < 156) ? ' ' : (data[index] & 0xFF);
        }
        // Six octal digits go into 148..153. Byte 154 stays NUL and byte 155 is a space, so the
        // field ends in NUL and space.
        writeOctal(chksum, data, 148, 7);
        data[155] = ' ';
        return data;
    }

    /**
     * Each entry is a 12-byte octal offset followed by a 12-byte octal byte count. Reading stops
     * after length entries, or at the first entry whose two halves are both blank or zero.
     */
    private static final void readSparseBlocks(final Vector<SparseBlock> sparseBlocks, final byte[] data,
            final int offset, int length) throws UnsupportedEncodingException {
        // go through sparse records within a single 512 block and read all of
        // them
        int sparseOffset = offset;
        while (--length >= 0) {
            final long so = parseOctalOrDefault(data, sparseOffset, 12, -1);
            final long nb = parseOctalOrDefault(data, sparseOffset + 12, // numbytes
                    12, -1);
            // Because parseOctalOrDefault also maps an all-zero field to -1, an entry of offset 0
            // and count "00000001000" is kept as offset 0 and count 512. An entry with both fields
            // zero ends the list.
            if ((so == -1) && (nb == -1)) // end of sparse list
                break;// while
            sparseBlocks
                    .addElement(new SparseBlock(
                            // a missing half counts as zero
                            ((so == -1) ? 0 : so), ((nb == -1) ? 0 : nb)));
            sparseOffset += (12 + 12);
        }
    }

    /**
     * Fill buffer with octal number, left padded by zeros.
     *
     * @param value
     *            The value to be converted to octal.
     * @param data
     *            The destination buffer.
     * @param offset
     *            The starting offset in the buffer.
     * @param length
     *            The size of the field, including its terminator.
     */
    private static final void writeOctal(final long value, final byte[] data, final int offset, final int length)
            throws UnsupportedEncodingException {
        // Example: mode 420 becomes "644", which is padded to "0000644" in a field of 8, leaving
        // the last byte NUL. A number with more digits than length-1 is cut by writeString to its
        // leading digits.
        String numString = Long.toString(value, 8);
        for (int length2 = length - 1 - numString.length(), i = 0; i < length2; i++)
            numString = '0' + numString;
        writeString(numString, data, offset, length - 1);
    }

    private static final void writeString(final String toWrite, final byte[] data, final int offset, final int length)
            throws UnsupportedEncodingException {
        if (toWrite == null)
            return;
        final byte[] bytes = toWrite.getBytes("ISO-8859-1");
        System.arraycopy(bytes, 0, data, offset, Math.min(length, bytes.length));
    }

    public final void writeEntry(final OutputStream out, final int entryNumber) throws IOException {
        String namePrefix = null;
        String name = null;
        boolean saveLongNamesWithPax = false;
        // A name with characters outside ISO-8859-1, or longer than the 155+1+100 bytes the prefix
        // and name fields can hold, can only be stored through PAX.
        if (!TarUtils.isLatin1(this.name) || this.name.length() > 255)
            saveLongNamesWithPax = true;
        if (!saveLongNamesWithPax) {
            // Uses the last '/' at or before index 155, so the prefix fits its 155-byte field.
            // Example: a 150-character name with its last slash at 120 gets a 120-character prefix
            // and a 29-character name. If the part after the slash is over 100 characters, or
            // there is no slash, PAX is used instead.
            if (this.name.length() > 100) {
                // split at a '/' so that the tail fits the name field and the head the prefix field
                final int slash = this.name.lastIndexOf('/', 155);
                if (slash != -1 && (name = this.name.substring(slash + 1)).length() <= 100)
                    namePrefix = this.name.substring(0, slash);
                else {
                    // Clears the part set in the condition above, since the random placeholder
                    // below replaces it.
                    name = null;
                    saveLongNamesWithPax = true;
                }
            } else
                name = this.name;
        }
        if (saveLongNamesWithPax) {
            // The PAX data holds the full path, the size and the modification time in seconds.
            final byte[] paxData = PaxParser.buildPaxHeader(this.name, this.size, this.modTime);
            // The ustar record gets a random short name; readers that understand PAX take the real
            // path from the 'path' record.
            name = "placeholder_" + Integer.toString(Math.abs(new Random().nextInt()));
            final String paxName = "./PaxHeaders." + Integer.toString(entryNumber) + "/" + name;
            final char savedTypeFlag = this.typeFlag;
            final long savedSize = this.size;
            // write the extended header entry first, then restore the real values
            this.typeFlag = 'x';
            this.size = paxData.length;
            out.write(formatHeader(this, null, paxName));
            out.write(paxData);
            // Pads the PAX data to the next 512-byte boundary. Example: 200 bytes gets 312 zero
            // bytes, while an exact multiple of 512 gets none.
            final int padding = 512 - (paxData.length & 0x1ff);
            if (padding > 0 && padding < 512)
                out.write(new byte[padding]);
            this.typeFlag = savedTypeFlag;
            this.size = savedSize;
        }
        // Only the header record is written here. The entry's data and its padding have to be
        // written to the stream afterwards.
        out.write(formatHeader(this, namePrefix, name));
    }
}
