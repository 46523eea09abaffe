/*
 * pack runs the same compression job the program uses over a folder and reopens the result as an
 * ArchiveFile. sampleTree makes a small fixed tree of a text file, a larger binary file and an
 * empty folder, and contents flattens a tree into a sorted path-to-content map. zipRoundTrip
 * extracts the packed archive into a third folder, compares both maps, then runs the archive
 * check, which must report nothing. ZipPasswordTest reuses pack and sampleTree.
 */
package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.content.ContentType;
import app.content.LocalFileItem;
import app.filesystem.FilePath;
import app.support.FileIcons;
import archive.io.ArchiveFile;
import archive.io.ArchiveType;

/** N_ARCHIVE, E_ARCHIVE and T_ARCHIVE on the local storage: a ZIP made by the program comes back whole. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveJobsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final ContentType local = ContentType.getInstance();

	/** Compresses the folder's items as the program does, then opens the result. */
	public static ArchiveFile pack(File folder, File outDir, ArchiveType type, String name, String password, int encryption) throws Exception {
		final ContentType local = ContentType.getInstance();
		final ArchiveExtractor job = new ArchiveExtractor(local.listFolder(new FilePath(folder.getPath())),
				new FileIcons(type, name, password, encryption, 6), local, new FilePath(outDir.getPath()));
		// The job must succeed; the archive's file name is then read from the job rather than
		// taken from name.
		assertTrue(job.execute(null));
		final ArchiveFile archive = new ArchiveFile(new LocalFileItem(local, null, new FilePath(outDir.getPath()),
				job.getOutputName(), new File(outDir, job.getOutputName())), type);
		// Set even when null, so an unprotected archive opens with no password.
		archive.setPassword(password);
		return archive;
	}

	public static File sampleTree(File root) throws Exception {
		final byte[] big = new byte[70000];
		// A fixed seed gives the same 70000 bytes on each run, and random bytes do not compress
		// away.
		new Random(7).nextBytes(big);
		new File(root, "sub").mkdirs();
		new File(root, "empty").mkdirs();
		Files.write(new File(root, "a.txt").toPath(), "hello archive".getBytes("UTF-8"));
		Files.write(new File(root, "sub/b.bin").toPath(), big);
		return root;
	}

	static TreeMap<String, String> contents(File root, String prefix) throws Exception {
		final TreeMap<String, String> map = new TreeMap<String, String>();
		for (File f : root.listFiles()) {
			if (f.isDirectory()) {
				// Folders map to "" under a name ending in "/", so an empty folder lost in
				// extraction makes the maps differ.
				map.put(prefix + f.getName() + "/", "");
				map.putAll(contents(f, prefix + f.getName() + "/"));
			} else {
				// ISO-8859-1 turns each byte into one char, so binary content compares byte for
				// byte.
				map.put(prefix + f.getName(), new String(Files.readAllBytes(f.toPath()), "ISO-8859-1"));
			}
		}
		return map;
	}

	@Test
	public void zipRoundTrip() throws Exception {
		final File src = sampleTree(tmp.newFolder());
		final ArchiveFile archive = pack(src, tmp.newFolder(), ArchiveType.Zip, "t.zip", null, 0);

		// extract everything as E_ARCHIVE does
		final File dest = tmp.newFolder();
		assertTrue(new SyncTask(null, archive.listFolder(null), local, new FilePath(dest.getPath()), false).execute(null));
		assertEquals(contents(src, ""), contents(dest, ""));

		final ArchiveTestTask test = new ArchiveTestTask(archive);
		assertTrue(test.execute(null));
		assertNull(test.getReport());
	}
}
