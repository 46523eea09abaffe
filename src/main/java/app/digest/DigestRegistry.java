/*
 * Maps each digest's algorithm id to a factory that builds a new instance of that digest. The
 * static initializer builds one instance of each kind only to read its id, then stores an
 * anonymous DigestFactory under that id. Each factory calls the matching public creator method
 * below, so a digest made through the map and one made by a direct call are built the same way.
 */
package app.digest;

import java.util.HashMap;
import java.util.Map;

import checksum.Digest;

import checksums.KeyedDigest;
import checksums.PlainDigest;
import checksums.AltDigest;
import checksums.TripleDigest;
import checksums.QuadDigest;
import checksums.QuintDigest;
import checksums.SizedDigest;
import checksums.SixthDigest;

public final class DigestRegistry {
  // Algorithm id vs. DigestFactory
  private static final Map registry;

  static {
    // Filled once, when the class is first loaded, before any creator method runs from outside.
    registry = new HashMap();

    // Fill out the registry.
    registry.put(newPlainDigest().getAlgorithmId(), new DigestFactory() {
      public final Digest createDigest() { return newPlainDigest(); }
    });
    registry.put(newAltDigest().getAlgorithmId(), new DigestFactory() {
      public final Digest createDigest() { return newAltDigest(); }
    });
    registry.put(newTripleDigest().getAlgorithmId(), new DigestFactory() {
      public final Digest createDigest() { return newTripleDigest(); }
    });
    registry.put(newQuadDigest().getAlgorithmId(), new DigestFactory() {
      public final Digest createDigest() { return newQuadDigest(); }
    });

    registry.put(newQuintDigest().getAlgorithmId(), new DigestFactory() {
      public final Digest createDigest() { return newQuintDigest(); }
    });

    registry.put(newSixthDigest().getAlgorithmId(), new DigestFactory() {
      public final Digest createDigest() { return newSixthDigest(); }
    });

    // Sized digests
    registry.put(newDigest224().getAlgorithmId(), new DigestFactory() {
      public final Digest createDigest() { return newDigest224(); }
    });
    registry.put(newDigest256().getAlgorithmId(), new DigestFactory() {
      public final Digest createDigest() { return newDigest256(); }
    });
    registry.put(newDigest384().getAlgorithmId(), new DigestFactory() {
      public final Digest createDigest() { return newDigest384(); }
    });
    registry.put(newDigest512().getAlgorithmId(), new DigestFactory() {
      public final Digest createDigest() { return newDigest512(); }
    });

    // Keyed digests
    registry.put(newKeyedDigest128().getAlgorithmId(), new DigestFactory() {
      public final Digest createDigest() { return newKeyedDigest128(); }
    });
    registry.put(newKeyedDigest256().getAlgorithmId(), new DigestFactory() {
      public final Digest createDigest() { return newKeyedDigest256(); }
    });
  }

  /**
   * Each creator returns a new object per call; the factories above delegate here rather than
   * building their own.
   */
  public static Digest newPlainDigest() { return new PlainDigest(); }
  public static Digest newAltDigest() { return new AltDigest(); }
  public static Digest newTripleDigest() { return new TripleDigest(); }
  public static Digest newQuadDigest() { return new QuadDigest();  }
  public static Digest newQuintDigest() { return new QuintDigest(); }

  public static Digest newSixthDigest() { return new SixthDigest(); }

  /*
   * SizedDigest with the given output length in bits.
   */
  public static Digest newDigest224() { return new SizedDigest(224); }
  public static Digest newDigest256() { return new SizedDigest(256); }
  public static Digest newDigest384() { return new SizedDigest(384); }
  public static Digest newDigest512() { return new SizedDigest(512); }

  /*
   * KeyedDigest with the given length in bits.
   */
  public static Digest newKeyedDigest128() { return new KeyedDigest(128); }
  public static Digest newKeyedDigest256() { return new KeyedDigest(256); }
}
