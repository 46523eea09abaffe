/*
 * Builds the contacts provider content URIs by appending path segments to one base authority, with
 * the vCard URI nested under the contacts URI.
 */
package app.contacts;

import android.net.Uri;

public final class ContactsUris {
	private static final Uri baseUri = Uri.parse("content://com.android.contacts");
	
	public static final Uri contactsUri = Uri.withAppendedPath(baseUri, "contacts");
	public static final Uri groupsUri = Uri.withAppendedPath(baseUri, "groups");
	public static final Uri dataUri = Uri.withAppendedPath(baseUri, "data");
	public static final Uri vcardUri = Uri.withAppendedPath(contactsUri, "as_vcard");
}
