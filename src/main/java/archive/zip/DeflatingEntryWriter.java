/*
 * Compresses one entry's data with raw deflate into memoryStream and keeps a CRC of the
 * uncompressed input. Call write any number of times, then finish exactly once. When memoryStream
 * is a MemoryStream, finish copies its buffered bytes to sink. It then stores the CRC and both
 * sizes in the entry header. If the entry's flag asks for it, finish also writes a data descriptor
 * to sink.
 */
package archive.zip;

import archive.Checksum;
import archive.EntryWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

final class DeflatingEntryWriter implements EntryWriter
{
  public DeflatingEntryWriter(OutputStream memoryStream, OutputStream out, int offsetSize, int compressionLevel, CentralFileHeader e) throws IOException
  {
    this.out = memoryStream;
    this.sink = out;
    this.offset = offsetSize;
    this.entry = e;
    memoryStream.flush();
    this.crc = new Checksum();
    // Passing true selects raw deflate with no zlib header or trailer.
    this.deflater = new Deflater(compressionLevel, true);
    this.deflaterStream = new DeflaterOutputStream(memoryStream, this.deflater);
  }

  @Override
  public final void finish() throws IOException
  {
    this.deflaterStream.finish();
    this.deflaterStream.flush();
    if (this.out instanceof MemoryStream) {
      // For AES version 2 entries, the checksum is reset before its value is stored in the header.
      if (this.entry.aesData.version == 2) this.crc.reset();
      byte[] mem = ((MemoryStream)this.out).toByteArray();
      this.sink.write(mem);
    }
    this.entry.crc32 = (int) this.crc.getValue();
    // The compressed size counts the deflated bytes plus offset. For example, 100 deflated bytes
    // with offset 12 record 112.
    this.entry.compressedSize = this.deflater.getTotalOut() + this.offset;
    this.entry.uncompressedSize = this.deflater.getTotalIn();
    if (this.entry.generalPurposeFlag.hasDataDescriptor()) {
      DataDescriptor dd = new DataDescriptor();
      dd.crc32 = this.entry.crc32;
      dd.compressedSize = this.entry.compressedSize;
      dd.uncompressedSize = this.entry.uncompressedSize;
      dd.write(this.sink);
    }
    // end frees the Deflater. It must come after the totals are read, because a Deflater cannot be
    // queried once ended, and the writer cannot be reused afterwards.
    this.deflater.end();
  }

  @Override
  public final void write(byte[] buf, int off, int len) throws IOException
  {
    this.deflaterStream.write(buf, off, len);
    this.crc.update(buf, off, len);
  }

  private final CentralFileHeader entry;
  private final OutputStream out, sink;
  private final Deflater deflater;
  private final DeflaterOutputStream deflaterStream;
  private final Checksum crc;
  private final int offset;
}
