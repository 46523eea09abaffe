/*
 * passwords packs the sample tree with the password "secret" and the given encryption, then checks
 * the archive with the right password and reads one entry back. It repeats the check with a wrong
 * password; zipCrypto runs it with 0 and aes256 with 3. damagedDataIsReported changes one byte of
 * an unprotected archive and expects the check's report to start with the damaged entry.
 */
package archive.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.archive.ArchiveJobsTest;
import app.archive.ArchiveTestTask;
import app.content.ContentType;
import app.content.LocalFileItem;
import app.filesystem.FilePath;
import archive.AccessException;
import archive.ExtraFields;
import archive.io.ArchiveFile;
import archive.io.ArchiveType;

/** ZipCrypto and AES archives with right and wrong passwords, and damaged data. */
@RunWith(RobolectricTestRunner.class)
public class ZipPasswordTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static byte[] read(InputStream in) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buf = new byte[4096];
		// Reads until read returns 0 or -1, then closes the stream.
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	private static String report(ArchiveFile archive) {
		final ArchiveTestTask test = new ArchiveTestTask(archive);
		// The success flag of execute is ignored; only the report text is checked.
		test.execute(null);
		return test.getReport();
	}

	private void passwords(int encryption) throws Exception {
		final File src = ArchiveJobsTest.sampleTree(tmp.newFolder());
		final ArchiveFile archive = ArchiveJobsTest.pack(src, tmp.newFolder(), ArchiveType.Zip, "p.zip", "secret", encryption);
		assertTrue(archive.isEncrypted());
		assertTrue(archive.canExtract("secret"));
		assertFalse(archive.canExtract(null));
		assertNull(report(archive));
		final InputStream in = archive.openEntryByName("sub/b.bin");
		assertArrayEquals(Files.readAllBytes(new File(src, "sub/b.bin").toPath()), read(in));
		// Queried only after the whole entry is read; for AES the stored authentication code must
		// equal the computed one.
		final AesExtraData aes = (AesExtraData) ExtraFields.find(in, AesExtraData.class);
		if (encryption == 0) {
			assertNull(aes);
		} else {
			assertArrayEquals(aes.getStoredAuthCode(), aes.getAuthCode());
		}

		// From here the archive holds the wrong password, so the check must report a problem.
		archive.setPassword("wrong");
		assertNotNull(report(archive));
		// Only AES archives are checked for refusing the wrong password and failing to open an
		// entry.
		if (encryption != 0) {
			assertFalse(archive.canExtract("wrong"));
			try {
				archive.openEntryByName("a.txt");
				fail();
			} catch (AccessException expected) {
			}
		}
	}

	@Test
	public void zipCrypto() throws Exception {
		passwords(0);
	}

	@Test
	public void aes256() throws Exception {
		passwords(3);
	}

	@Test
	public void damagedDataIsReported() throws Exception {
		final File out = tmp.newFolder();
		ArchiveFile archive = ArchiveJobsTest.pack(ArchiveJobsTest.sampleTree(tmp.newFolder()), out, ArchiveType.Zip, "d.zip", null, 0);
		try (RandomAccessFile f = new RandomAccessFile(new File(out, "d.zip"), "rw")) {
			f.seek(1000);
			final int b = f.read();
			f.seek(1000);
			// XOR with 0x55 always changes the byte at offset 1000, which the assertion below
			// expects to lie in sub/b.bin's data.
			f.write(b ^ 0x55);
		}
		// Reopened from the changed file, with no File object given, instead of reusing the
		// instance made before the change.
		archive = new ArchiveFile(new LocalFileItem(ContentType.getInstance(), null, new FilePath(out.getPath()), "d.zip", null), ArchiveType.Zip);
		assertTrue(report(archive).startsWith("sub/b.bin:\n"));
	}
}
