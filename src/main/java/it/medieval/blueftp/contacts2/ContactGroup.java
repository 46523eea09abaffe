package it.medieval.blueftp.contacts2;

/**
 * One contact group: provider id (-1 for the synthetic "all" group), source id (may be null) and
 * title.
 */
final class ContactGroup {
	public final long id;
	public final String sourceId;
	public final String name;
	
	/**
	 * Package-private, so groups are only created inside this package.
	 */
	ContactGroup(final long id, final String sourceId, final String name) {
		this.id = id;
		this.sourceId = sourceId;
		this.name = name;
	}
}
