package archive.zip;

import archive.AccessException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * WinZip AES extra field (0x9901), and the AES-CTR / HMAC-SHA1 coding of an entry's data: salt,
 * 2-byte password verifier, data, 10-byte authentication code.
 */
public final class AesExtraData {
	/** Vendor version: 1 = AE-1 (CRC kept), 2 = AE-2 (CRC stored as 0). */
	public int version;
	/** Key size: 1 = 128, 2 = 192, 3 = 256 bits. */
	public int keyStrength;
	public int compressionMethod;
	/**
	 * The default is the "AE" id; read() overwrites it and isValid() rejects any other value.
	 */
	private int vendorId = 0x4541; // "AE"
	private byte[] storedCode, computedCode;

	AesExtraData(int version, int keyStrength, int compressionMethod) {
		this.version = version;
		this.keyStrength = keyStrength;
		this.compressionMethod = compressionMethod;
	}

	static AesExtraData read(ByteArrayReader reader) {
		// Field order: version (2 bytes), vendor id (2), key strength (1), method (2); write()
		// must keep it.
		final AesExtraData aes = new AesExtraData(reader.readUnsignedShort(), 0, 0);
		aes.vendorId = reader.readUnsignedShort();
		aes.keyStrength = reader.readUnsignedByte();
		aes.compressionMethod = reader.readUnsignedShort();
		return aes;
	}

	void write(LittleEndianWriter elw) throws IOException {
		elw.writeShort((short) version);
		elw.writeShort((short) vendorId);
		elw.writeByte((byte) keyStrength);
		elw.writeShort((short) compressionMethod);
	}

	boolean isValid() {
		return vendorId == 0x4541 && keyStrength >= 1 && keyStrength <= 3;
	}

	/** The authentication code stored after the entry data (known once the data is read). */
	public byte[] getStoredAuthCode() {
		return storedCode;
	}

	/** The authentication code computed over the entry data read. */
	public byte[] getAuthCode() {
		return computedCode;
	}

	/** Bytes AES adds to the entry data. */
	int overhead() {
		// Salt of 8/12/16 bytes plus 2 verifier bytes plus 10 code bytes. For strength 3 that is
		// 16+2+10 = 28.
		return 4 * keyStrength + 4 + 2 + 10;
	}

	static byte[] readFully(InputStream in, int count) throws IOException {
		final byte[] b = new byte[count];
		// read may return fewer bytes than asked, so this loops; 0 or -1 before count counts as
		// truncation.
		for (int n = 0, r; n < count; n += r)
			if ((r = in.read(b, n, count - n)) <= 0) throw new EOFException("Unexpected end of ZIP entry data.");
		return b;
	}

	/** Reads salt and verifier from in; the returned stream gives the plain data of dataLength bytes. */
	InputStream decrypt(final InputStream in, final long dataLength, String password) throws IOException {
		// Strength 1/2/3 gives 8/12/16 salt bytes.
		final byte[] salt = readFully(in, 4 * keyStrength + 4);
		final byte[] verifier = readFully(in, 2);
		final Ctr ctr = new Ctr(password, salt);
		// A 2-byte check lets about 1 in 65536 wrong passwords through; only the authentication
		// code catches those.
		if (!Arrays.equals(verifier, ctr.verifier)) throw new AccessException("Wrong password!");
		return new InputStream() {
			private long remaining = dataLength;

			@Override
			public int read() throws IOException {
				// Goes through the array read so the MAC and counter stay in step.
				final byte[] one = new byte[1];
				return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// dataLength excludes salt, verifier and code, so reading stops right before the
				// code.
				if (remaining <= 0) return -1;
				if (len == 0) return 0;
				final int n = in.read(b, off, (int) Math.min(len, remaining));
				if (n <= 0) throw new EOFException("Unexpected end of ZIP entry data.");
				// The MAC covers the ciphertext, so it must be updated before xor decrypts in
				// place.
				ctr.mac.update(b, off, n);
				ctr.xor(b, off, n);
				if ((remaining -= n) == 0) {
					// Both codes stay null until the last data byte is read; comparing them is
					// left to the caller.
					storedCode = readFully(in, 10);
					computedCode = Arrays.copyOf(ctr.mac.doFinal(), 10);
				}
				return n;
			}

			@Override
			public void close() throws IOException {
				in.close();
			}
		};
	}

	/** Writes salt, verifier, the given data encrypted in place, and the authentication code. */
	void encrypt(OutputStream out, String password, byte[] data, int off, int len) throws IOException {
		final byte[] salt = new byte[4 * keyStrength + 4];
		// A fresh random salt for each entry gives each entry its own keys.
		new SecureRandom().nextBytes(salt);
		final Ctr ctr = new Ctr(password, salt);
		// Encrypts the caller's array in place, then MACs the ciphertext, mirroring decrypt.
		ctr.xor(data, off, len);
		ctr.mac.update(data, off, len);
		out.write(salt);
		out.write(ctr.verifier);
		out.write(data, off, len);
		// Only the first 10 of HMAC-SHA1's 20 bytes are stored.
		out.write(ctr.mac.doFinal(), 0, 10);
	}

	/** Keys from PBKDF2-HMAC-SHA1 (1000 rounds); AES-ECB over a little-endian counter from 1. */
	private final class Ctr {
		final Cipher aes;
		final Mac mac;
		final byte[] verifier;
		private final byte[] counter = new byte[16], block = new byte[16];
		/**
		 * Starting at 16 makes the first byte fetch a block, after the counter has gone from 0 to
		 * 1.
		 */
		private int pos = 16;

		/**
		 * password must not be null, since toCharArray is called on it.
		 */
		Ctr(String password, byte[] salt) throws IOException {
			// Strength 1/2/3 gives 16/24/32-byte keys.
			final int keyLength = 8 * keyStrength + 8;
			try {
				// Derived bytes are the AES key, then the MAC key, then the 2-byte verifier. For
				// strength 3 that is 32+32+2 = 66 bytes, or 528 bits.
				final byte[] keys = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
						new PBEKeySpec(password.toCharArray(), salt, 1000, (2 * keyLength + 2) * 8)).getEncoded();
				aes = Cipher.getInstance("AES/ECB/NoPadding");
				aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys, 0, keyLength, "AES"));
				mac = Mac.getInstance("HmacSHA1");
				mac.init(new SecretKeySpec(keys, keyLength, keyLength, "HmacSHA1"));
				verifier = Arrays.copyOfRange(keys, 2 * keyLength, 2 * keyLength + 2);
			} catch (GeneralSecurityException e) {
				throw new IOException(e.toString());
			}
		}

		void xor(byte[] b, int off, int len) throws IOException {
			try {
				for (int i = off; i < off + len; i++) {
					if (pos == 16) {
						// Little-endian increment with carry: byte 0 first, stopping at the first
						// byte that does not wrap to 0.
						for (int k = 0; k < 16 && ++counter[k] == 0; k++);
						// The encrypted counter is the keystream, so encryption and decryption are
						// the same xor.
						aes.doFinal(counter, 0, 16, block);
						pos = 0;
					}
					b[i] ^= block[pos++];
				}
			} catch (GeneralSecurityException e) {
				throw new IOException(e.toString());
			}
		}
	}
}
