/*
 * Sequential header access over a packet buffer, implemented by ResponsePacket.
 */
package obex;

import java.io.IOException;

public interface PacketReader {
  Header readHeader() throws IOException;

  boolean hasHeader();

  void rewind();
}
