package archive;

/**
 * Entry names as archives store them: '/' separators, no leading "/" or "./", a folder keeps
 * its trailing '/'.
 */
public final class PathNormalizer {
	public static final String normalize(String name) {
		if (name == null) return null;
		// Backslash separators become '/'.
		name = name.replace('\\', '/');
		// Leading "/" and "./" go (tar often stores "./name").
		while (name.startsWith("/") || name.startsWith("./")) name = name.substring(name.charAt(0) == '/' ? 1 : 2);
		return name;
	}
}
