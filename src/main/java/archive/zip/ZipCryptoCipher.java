package archive.zip;

import archive.Checksum;

import java.security.SecureRandom;

/**
 * Legacy PKZIP cipher (<code>ZipCrypto</code> / <code>TraditionalPKWARE</code>).
 */
public class ZipCryptoCipher
{
  /**
   * Fixed starting keys of the traditional PKWARE cipher; every instance must start here before
   * the password is mixed in.
   */
  private void initKeys()
  {
    key0 = 0x12345678;
    key1 = 0x23456789;
    key2 = 0x34567890;
  }

  private final byte keystreamByte()
  {
    // Only the low 16 bits of key2 feed the keystream byte.
    int t = (key2 | 2) & 0xFFFF;
    return (byte) (t * (t ^ 1) >>> 8);
  }

  private final void updateKeys(byte b)
  {
    // Keys advance on the plaintext byte, so encryption and decryption must both feed plaintext
    // here or the two sides drift apart.
    key0 = Checksum.crcUpdate(key0, b);
    key1 += key0 & 0xFF;
    key1 = key1 * 134775813 + 1;
    key2 = Checksum.crcUpdate(key2, (byte)(key1 >>> 24));
  }

  /**
   * Keys the cipher with the password and builds an encrypted
   * 12-byte header: 10 random bytes followed by the two check bytes.
   */
  public ZipCryptoCipher(byte[] password, short timeCrc)
  {
    this.initKeys();
    SecureRandom rnd = new SecureRandom();
    this.buffer = new byte[12];
    // Check bytes sit at indexes 10 and 11, low byte first.
    this.buffer[11] = (byte)(timeCrc >>> 8);
    this.buffer[10] = (byte)(timeCrc & 0xFF);
    // random bytes fill the first 10 bytes, the last two are the check bytes
    for (int i = 0; i < 10; i++)
      this.buffer[i] = (byte)rnd.nextInt();
    // The password must be mixed in before the header is encrypted, because the header bytes then
    // advance the key state used for the entry data.
    for (int i = 0; i < password.length; i++)
      this.updateKeys(password[i]);
    this.encrypt(this.buffer); // encrypted header in 12 bytes.
  }

  /**
   * Keys the cipher with the password and decrypts the given
   * encryption header in place.
   */
  public ZipCryptoCipher(byte[] password, byte[] cryptopayload)
  {
    this.initKeys();
    // The caller's array is decrypted in place and getBuffer returns that same array.
    this.buffer = cryptopayload;
    for (int i = 0; i < password.length; i++)
      this.updateKeys(password[i]);
    this.decrypt(this.buffer);
  }
  
  /** The 12-byte encryption header. */
  private byte[] buffer;
  
  /** Cipher state keys. */
  private int key0, key1, key2;
  
  public final int decryptByte(int b)
  {
    b ^= keystreamByte();
    updateKeys((byte)b);
    return b & 0xFF;
  }
  
  public final void decrypt(byte[] b)
  {
    decryptRange(b, 0, b.length);
  }
  
  public final void decryptRange(byte[] b, int off, int len)
  {
    for (int i = 0; i < len; i++, off++) {
      byte byt = b[off];
      byt ^= keystreamByte();
      updateKeys(byt);
      b[off] = byt;
    }
  }
  
  public final byte encryptByte(byte b)
  {
    // Keeps the plaintext for the key update, since b is overwritten with ciphertext.
    byte byt = b;
    b ^= keystreamByte();
    updateKeys(byt);
    return b;
  }
  
  public final void encrypt(byte[] b)
  {
    encryptRange(b, 0, b.length);
  }
  
  public final void encryptRange(byte[] b, int off, int len)
  {
    for (int i = 0; i < len; i++, off++) {
      byte read = b[off];
      // The keystream byte is taken before updateKeys; swapping the two would change every byte
      // that follows.
      byte key = keystreamByte();
      updateKeys(read);
      b[off] = (byte)(read ^ key);
    }
  }
  
  public final byte[] getBuffer()
  {
    return this.buffer;
  }
}
