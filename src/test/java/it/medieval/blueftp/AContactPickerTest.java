/*
 * Contacts serves queries from an in-memory SQLite database, picking the table by the last segment
 * of the URI. pick starts AMain, opens the contact picker from the request it makes, selects
 * through the options menu and list clicks, and confirms with the given button. It returns the
 * intent AMain then starts ASend with. picksTwoContacts runs it once for each send button.
 */
package it.medieval.blueftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.Menu;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** The contact picker over four contacts: pick two, the result carries their ids and the file choice. */
@RunWith(RobolectricTestRunner.class)
public class AContactPickerTest {
	/** The contacts provider: four people, Cid without a phone number. */
	public static class Contacts extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database that lasts as long as this provider.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE contacts (_id INTEGER, display_name TEXT, has_phone_number INTEGER, lookup TEXT)");
			db.execSQL("CREATE TABLE data (contact_id INTEGER, data15 BLOB)");
			db.execSQL("INSERT INTO contacts VALUES (3, 'Ann', 1, 'ann'), (5, 'Bob', 1, 'bob'), (8, 'Cid', 0, 'cid'), (13, 'Dan', 1, 'dan')");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The table is the URI's last segment, so ".../contacts" reads the contacts table and
			// ".../data" the data table.
			return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, order);
		}

		@Override
		public String getType(Uri uri) { return null; }

		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }

		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private String home;
	private AContactPicker picker;

	private ListView list() {
		return (ListView) picker.findViewById(R.id.contact_picker_id_list);
	}

	private void click(final String name) {
		// Clicks every row whose record name matches, passing a view made by the adapter for that
		// row.
		for (int i = 0; i < list().getCount(); i++)
			if (((it.medieval.blueftp.contacts.ContactListRecord) list().getItemAtPosition(i)).name.equals(name))
				list().performItemClick(list().getAdapter().getView(i, null, list()), i, i);
	}

	/** Picks Bob and Cid (shown only with all contacts) and confirms with the given button. */
	private Intent pick(final int button) throws Exception {
		final AMain main = Start.start(home);
		shadowOf(main).clickMenuItem(AMain.SEND_CONTACTS);
		final Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		picker = Robolectric.buildActivity(AContactPicker.class, request).setup().get();
		final Menu menu = new RoboMenu(picker);
		picker.onCreateOptionsMenu(menu);
		// Cid has no phone number and is not counted at first, so three contacts show.
		assertEquals("0 of 3 contacts selected", picker.getTitle().toString());
		assertFalse(picker.findViewById(R.id.contact_picker_id_btn_send_1).isEnabled());
		// After the menu item that shows all contacts, Cid is listed and four are counted.
		picker.onOptionsItemSelected(menu.getItem(3)); // all contacts
		picker.onOptionsItemSelected(menu.getItem(0)); // all
		assertEquals("4 of 4 contacts selected", picker.getTitle().toString());
		picker.onOptionsItemSelected(menu.getItem(1)); // none
		// nothing selected: nothing to confirm
		assertFalse(picker.findViewById(R.id.contact_picker_id_btn_send_1).isEnabled());
		assertFalse(picker.findViewById(R.id.contact_picker_id_btn_send_X).isEnabled());
		// Invert after none selects all four; clicking Ann and Dan deselects them, leaving Bob and
		// Cid with ids 5 and 8.
		picker.onOptionsItemSelected(menu.getItem(2)); // invert
		click("Ann");
		click("Dan");
		assertEquals("2 of 4 contacts selected", picker.getTitle().toString());
		// Whichever button is tested must be enabled once something is selected.
		assertTrue(picker.findViewById(button).isEnabled());
		picker.findViewById(button).performClick();
		shadowOf(main).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// the intent AMain starts ASend with, read as ASend reads it
		final Intent result = shadowOf(main).getNextStartedActivity();
		assertEquals(ASend.class.getName(), result.getComponent().getClassName());
		assertTrue(result.getBooleanExtra("it.medieval.blueftp.INTERNAL_RECALL", false));
		assertArrayEquals(new int[] { 5, 8 }, result.getIntArrayExtra("it.medieval.contacts.EXTRA_CONTACT_IDS"));
		return result;
	}

	@Test
	public void picksTwoContacts() throws Exception {
		home = tmp.newFolder().getPath();
		// Registered under the contacts authority, so the picker's queries reach the class above.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		// ASend makes one vCard file of all when EXTRA_CONTACT_1OX is true (its default), one file each when false
		assertTrue(pick(R.id.contact_picker_id_btn_send_1).getBooleanExtra("it.medieval.contacts.EXTRA_CONTACT_1OX", false));
		// The default given to each getBooleanExtra is the opposite of the expected value, so a
		// missing extra fails the assertion.
		assertFalse(pick(R.id.contact_picker_id_btn_send_X).getBooleanExtra("it.medieval.contacts.EXTRA_CONTACT_1OX", true));
	}
}
