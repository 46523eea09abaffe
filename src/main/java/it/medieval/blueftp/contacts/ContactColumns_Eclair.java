/*
 * Holds the contacts provider URIs and column names that ContactListAdapter uses to list contacts
 * and to fetch their photos from the data table.
 */
package it.medieval.blueftp.contacts;

import android.net.Uri;

/**
 * The Contact Columns database - Eclair edition
 */
public final class ContactColumns_Eclair {

	// -------------------------------------- Contacts
	public static final Uri AUTHORITY_URI = Uri.parse("content://com.android.contacts");
	public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "contacts");
	public static final Uri CONTENT_DATA_URI = Uri.withAppendedPath(AUTHORITY_URI, "data");
	public static final Uri CONTENT_VCARD_URI = Uri.withAppendedPath(CONTENT_URI, "as_vcard");
 	public static final String _ID = "_id";
	public static final String LOOKUP_KEY = "lookup";
	public static final String DISPLAY_NAME = "display_name";
	/**
	 * ContactListAdapter subtracts 1 before testing for a result of at least 0, so a value of 1
	 * counts as having a number and 0 does not.
	 */
	public static final String HAS_PHONE_NUMBER = "has_phone_number";

	// -------------------------------------- Data
	public static final String CONTACT_ID = "contact_id";
	/**
	 * Photo blob column, queried with CONTACT_ID from CONTENT_DATA_URI, skipping rows where it is
	 * null.
	 */
	public static final String PHOTO = "data15";

}
