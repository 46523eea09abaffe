package archive;

import archive.zip.ZipReader;

import java.io.InputStream;

/**
 * Finds the extra data (such as archive.zip.AesExtraData) bound to an entry stream.
 */
public final class ExtraFields {
	public static final Object find(InputStream entryStream, Class<?> type) {
		// Only ZipReader entry streams carry extra data; any other stream, or a mismatched type,
		// gives null.
		final Object extra = (entryStream instanceof ZipReader.EntryStream) ? ((ZipReader.EntryStream) entryStream).extra : null;
		return type.isInstance(extra) ? extra : null;
	}
}
