package archive;

/**
 * Entry names as archives store them: '/' separators, no leading '/', a folder keeps its
 * trailing '/'.
 */
public final class PathNormalizer {
	public static final String normalize(String name) {
		if (name == null) return null;
		name = name.replace('\\', '/');
		int i = 0;
		while (i < name.length() && name.charAt(i) == '/') i++;
		return name.substring(i);
	}
}
