/*
 * Two int resource ids, set in a static initializer.
 */
package app.resources2;

public final class ResourceIds {
	public static final int firstResourceId;
	public static final int secondResourceId;
	static {
		firstResourceId = 0x7f05000b;
		secondResourceId = 0x7f05000c;
	}
}
