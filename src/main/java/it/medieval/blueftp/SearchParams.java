package it.medieval.blueftp;

import app.filesystem.FileItem;
import it.medieval.blueftp.FileIcons.FileType;

import java.util.List;
import java.util.regex.Pattern;

/**
 * What a search looks for, as SearchDialog sets it; FileScanTask asks it about each item. The text
 * is found anywhere in the name, or, with * or ?, is a wildcard pattern of the whole name. No types
 * and no folders chosen means any kind (a type takes in its subtypes); a size or date of zero or
 * less sets no limit.
 */
public final class SearchParams {
	private final String text;
	private final Pattern pattern;
	private final boolean archives;
	private final List<FileType> types;
	private final boolean folders;
	private final long greater, lower, newer, older;

	public SearchParams(final String text, final boolean archives, final List<FileType> types, final boolean folders, final long greater, final long lower, final long newer, final long older) {
		// The text is lower-cased here and each name in matches, so matching ignores case; null
		// text is treated as no text.
		this.text = (text != null) ? text.toLowerCase() : "";
		final StringBuilder re = new StringBuilder();
		// The lookarounds keep * and ? as parts of their own: "a*b?" becomes "a", "*", "b", "?"
		// and then the quoted a, .*, the quoted b and a dot.
		for (final String part : this.text.split("(?=[*?])|(?<=[*?])"))
			re.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
		// A pattern exists only when the text has a wildcard. It must match the whole name, and
		// DOTALL lets * and ? match any character.
		this.pattern = this.text.matches(".*[*?].*") ? Pattern.compile(re.toString(), Pattern.DOTALL) : null;
		this.archives = archives;
		this.types = types;
		this.folders = folders;
		this.greater = greater;
		this.lower = lower;
		this.newer = newer;
		this.older = older;
	}

	public final boolean searchArchives() {
		return archives;
	}

	public final boolean matches(final FileItem item) {
		final boolean file = item.isFile();
		final long time = item.getLastModified(), size = item.getSize();

		final String name = item.getName().toLowerCase();
		if (pattern != null ? !pattern.matcher(name).matches() : !name.contains(text)) return false;
		// A file passes when its type's parent type is chosen, a folder only when folders are
		// chosen; with neither chosen, everything passes.
		if ((folders || !types.isEmpty()) && !(file ? types.contains(FileIcons.typeOf(item).parentType()) : folders)) return false;
		// Size limits apply to files only and are inclusive: with greater at 100, a 100-byte file
		// passes.
		if (file && ((greater > 0 && size < greater) || (lower > 0 && size > lower))) return false;
		// Date limits apply to files and folders alike and are inclusive.
		return !((newer > 0 && time < newer) || (older > 0 && time > older));
	}
}
