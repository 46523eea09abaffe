package archive.zip;

import java.io.ByteArrayOutputStream;

/**
 * Entry data kept in memory until its sizes are known (AES entries).
 */
final class MemoryStream extends ByteArrayOutputStream {
}
