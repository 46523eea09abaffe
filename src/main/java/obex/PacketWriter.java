/*
 * Header-writing calls for an outgoing packet, each keyed by a header identifier; writeStream
 * returns the count written, getRemaining the room left.
 */
package obex;

import java.io.IOException;
import java.io.InputStream;

public interface PacketWriter {
  void writeString(int headerId, String value) throws IOException;

  int getRemaining();

  void writeBytes(int headerId, byte[] value) throws IOException;

  int writeStream(int headerId, InputStream stream) throws IOException;

  void writeInt(int headerId, int value) throws IOException;
}
