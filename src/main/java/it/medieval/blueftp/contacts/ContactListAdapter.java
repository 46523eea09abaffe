package it.medieval.blueftp.contacts;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Contacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import it.medieval.blueftp.Bugs;
import it.medieval.blueftp.R;

import java.util.Hashtable;
import java.util.Vector;

/**
 * List adapter for the contacts
 */
final class ContactListAdapter implements ListAdapter {

	/**
	 * Shared default picture, decoded once and given to every new record until a real photo is
	 * set.
	 */
	private static Bitmap no_photo = null;
	
	// -------------------------------------- ContactListAdapter
	private final Context context;
	private final Vector<ContactListRecord> contact = new Vector<ContactListRecord>();
	private final Vector<DataSetObserver> data = new Vector<DataSetObserver>();
	/**
	 * Kept by hand rather than recounted: selectAll and selectNone reset it, selectInvert and
	 * loadContacts adjust it.
	 */
	private int sel_count;
	
	/**
	 * Constructor
	 */
	public ContactListAdapter(Context context) {
		this.context = context;
		loadContacts(false);
	}
	
	/**
	 * Reload all contacts
	 * @param allContacts true to load all contacts, false to load only the contacts with a phone number
	 */
	public final void reloadContacts(boolean allContacts) {
		loadContacts(allContacts);
		notifyDataSetChanged();
	}
	
	/**
	 * Get a list of all the selected contacts ID
	 * @return selected contacts ID
	 */
	public final int[] getSelected() {
		final Vector<Integer> temp = new Vector<Integer>();
		ContactListRecord r;
		
		for (ContactListRecord contact1 : contact) {
			r = contact1;
			if (r != null && r.isSelected()) {
				temp.add(r.id);
			}
		}
		
		int pos = 0;
		final int[] ret = new int[temp.size()];
		for (Integer i : temp) {
			int v = i.intValue(); 
			ret[pos++] = v;
		}
		
		return ret;
	}
	
	/**
	 * Select all contacts
	 */
	public final void selectAll() {
		for (ContactListRecord r : contact) {
			r.setSelected(true);
		}
		resetSelectedCount(true);
	}
	
	/**
	 * Deselect all contacts 
	 */
	public final void selectNone() {
		for (ContactListRecord r : contact) {
			r.setSelected(false);
		}
		resetSelectedCount(false);
	}
	
	/**
	 * Invert all contacts 
	 */
	public final void selectInvert() {
		for (ContactListRecord r : contact) {
			// invertSelection returns the new state, so the count moves up or down by one per
			// record.
			addSelectedCount(r.invertSelection());
		}
	}
	
	/**
	 * Set the number of contacts selected
	 * @param all set to true to set the count to complete size 
	 */
	public synchronized final  void resetSelectedCount(boolean all) {
		// getCount is the list size at this moment, so call it after selection flags have been set
		// on all records.
		sel_count = all ? getCount() : 0;
	}

	/**
	 * Add 1 to count of selected contacts
	 * @param selected true to increase, false to decrease
	 */
	public synchronized final  void addSelectedCount(boolean selected) {
		if (selected) {
			sel_count ++;
		} else {
			sel_count --;
		}
	}
	
	/**
	 * Get the number of contacts selected
	 * @return number of contacts selected
	 */
	public synchronized final int getSelectedCount() {
		return sel_count;
	}
	
	// -------------------------------------- ListAdapter

	/**
	 * Test if all items in this list are enabled
	 * @return true if the objects are enabled
	 */
	@Override public final boolean areAllItemsEnabled() {
		return true;
	}

	/**
	 * Test if a view could be enabled or not
	 * @param position view position 
	 * @return true if the view is enabled
	 */
	@Override public final boolean isEnabled(int position) {
		return true;
	}

	// -------------------------------------- Adapter
	
	/**
	 * Get the item number
	 * @return the item number
	 */
	@Override public final int getCount() {
		return contact.size();
	}
	
	/**
	 * Get an object
	 * @param position position in the list adapter
	 * @return content
	 */
	@Override public final Object getItem(int position) {
		return contact.elementAt(position);
	}

	/**
	 * Get an object ID
	 * @param position position in the list adapter
	 * @return object ID
	 */
	@Override public final long getItemId(int position) {
		// Ids are positions, which change when the list reloads even though hasStableIds reports
		// true.
		return position;
	}

	/**
	 * Get an item view type
	 * @param position in the list
	 * @return item view type
	 */
	@Override public final int getItemViewType(int position) {
		return 0;
	}

	/**
	 * Get a view that displays the data at the specified position in the data set.
	 * @param position position in the list adapter
	 * @param convertView view to redraw
	 * @param parent the parent view 
	 * @return the requested view
	 */
	@Override public final View getView(int position, View convertView, ViewGroup parent) {
		// With a single view type, any recycled view is a ViewContactItem and the cast holds.
		ViewContactItem inst = (convertView != null) ? (ViewContactItem)convertView : new ViewContactItem(context, this);
		inst.setData((ContactListRecord)getItem(position));
		return inst;
	}

	/**
	 * Get the number of different view types
	 * @return 1
	 */
	@Override public final int getViewTypeCount() {
		return 1;
	}

	/**
	 * Wether or not this adapter supports stable IDs
	 * @return always true
	 */
	@Override public final boolean hasStableIds() {
		return true;
	}

	/**
	 * Test if the adapter is empty
	 * @return adapter is empty
	 */
	@Override public final boolean isEmpty() {
		return contact.isEmpty();
	}

	/**
	 * Register an observer that is called when changes happen to the data used by this adapter.
	 * @param observer the new observer to be registered  
	 */
	@Override public final void registerDataSetObserver(DataSetObserver observer) {
		synchronized (data) {
			// Duplicates are ignored so a repeated registration does not get onChanged twice.
			if (observer != null && ! data.contains(observer)) {
				data.add(observer);
			}
		}
	}

	/**
	 * Unregister an observer.
	 * @param observer the observer to be unregistered
	 */
	@Override public final void unregisterDataSetObserver(DataSetObserver observer) {
		synchronized (data) {
			if (observer != null) {
				data.remove(observer);
			}
		}
	}

	/**
	 * Notify that the data have changed
	 */
	public final void notifyDataSetChanged() {
		synchronized (data) {
			for (DataSetObserver ds : data) {
				ds.onChanged();
			}
		}
	}

	/**
	 * Notify that the data have been invalidated
	 */
	public final void notifyDataSetInvalidated() {
		synchronized (data) {
			for (DataSetObserver ds : data) {
				ds.onInvalidated();
			}
		}
	}

	/**
	 * Load the contact list
	 * @param allContacts true to load all contacts, false to load only the contacts with a phone number
	 */
	private final void loadContacts(boolean allContacts) {
		// Maps contact id to its newly created record for attaching photos in the second query.
		final Hashtable<Integer, ContactListRecord> search = new Hashtable<Integer, ContactListRecord>(); 
		// Snapshot of the previous records, used to reuse them and to fix the selection count.
		final Vector<ContactListRecord> old_contact = new Vector<ContactListRecord>(contact);
		Cursor cur = null;
		
		contact.removeAllElements();
		try {
			ContactListRecord rec;
			int _id;
			String name;
			boolean hasno, is_eclair;
			int hasno_delta; 

			// Create the default image photo
			if (no_photo == null) {
				no_photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_photo);
			}
			
			// Load all contacts - Get indexes - Eclair version
			int i_id = -1;
			int i_name = -1;
			int i_hasno = -1;
			if (is_eclair = Bugs.isEclair()) {
				final String condition = "has_phone_number != 0"; 
				cur = context.getContentResolver().query(ContactColumns_Eclair.CONTENT_URI, 
						new String[]{ ContactColumns_Eclair._ID, ContactColumns_Eclair.DISPLAY_NAME, ContactColumns_Eclair.HAS_PHONE_NUMBER }, 
						allContacts ? null : condition, null, ContactColumns_Eclair.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
				i_id = cur.getColumnIndex(ContactColumns_Eclair._ID);
				i_name = cur.getColumnIndex(ContactColumns_Eclair.DISPLAY_NAME);
				i_hasno = cur.getColumnIndex(ContactColumns_Eclair.HAS_PHONE_NUMBER);
			}
			
			// Load all contacts - Get indexes - before Eclair version
			if (Bugs.isBeforeEclair()) {
				final String condition = "primary_phone IS NOT NULL"; 
				cur = context.getContentResolver().query(Contacts.People.CONTENT_URI, 
						new String[]{ "_id", "display_name", "primary_phone" }, 
						allContacts ? null : condition, null, "display_name COLLATE LOCALIZED ASC");
				i_id = cur.getColumnIndex("_id");
				i_name = cur.getColumnIndex("display_name");
				i_hasno = cur.getColumnIndex("primary_phone");
			}
			hasno_delta = is_eclair ? 1 : 0;
			
			// Load all contacts - Read
			if (cur.moveToFirst()) {
				do {
					_id = cur.getInt(i_id);
					name = cur.getString(i_name);
					// Eclair stores has_phone_number as 0 or 1, so subtracting 1 makes only 1
					// pass; before Eclair the column holds the primary phone id, so any non-null
					// value passes with delta 0.
					hasno = ! cur.isNull(i_hasno) && cur.getInt(i_hasno) - hasno_delta >= 0;
					
					int i = findID(old_contact, _id);
					// A contact already in the old list is moved over, keeping its selection and
					// photo; removing it from old_contact leaves only vanished contacts there for
					// the count correction below.
					rec = (i != -1) ? old_contact.remove(i) : new ContactListRecord(_id, name, no_photo, hasno);
					if (i == -1) {
						// Only new records go into search, so the photo query below fetches photos
						// just for them.
						search.put(_id, rec);
					}
					
					contact.add(rec);
				} while (cur.moveToNext());
			}
			
		} catch (Throwable e) {
			// do nothing
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		cur = null;
		try {
			// Load all photos - Get indexes - Eclair version
			int i_id = -1;
			int i_data = -1;
			if (Bugs.isEclair()) {
				final String condition = ContactColumns_Eclair.PHOTO + " IS NOT NULL AND " +
										 ContactColumns_Eclair.CONTACT_ID + " IN " + idSet(search.keySet().toArray(new Integer[0])); 
				cur = context.getContentResolver().query(ContactColumns_Eclair.CONTENT_DATA_URI, 
						new String[]{ ContactColumns_Eclair.CONTACT_ID, ContactColumns_Eclair.PHOTO }, 
						condition, null, null);
				i_id = cur.getColumnIndex(ContactColumns_Eclair.CONTACT_ID);
				i_data = cur.getColumnIndex(ContactColumns_Eclair.PHOTO);
			}

			// Load all photos - Get indexes - before Eclair version
			if (Bugs.isBeforeEclair()) {
				final String condition = "data IS NOT NULL AND " +
										 "person IN " + idSet(search.keySet().toArray(new Integer[0])); 
				cur = context.getContentResolver().query(Contacts.Photos.CONTENT_URI, 
						new String[]{ "person", "data" }, 
						condition, null, null);
				i_id = cur.getColumnIndex("person");
				i_data = cur.getColumnIndex("data");
			}

			// Load all photos - Read
			if (cur.moveToFirst()) {
				do {
					int _id = cur.getInt(i_id);
					byte[] data = cur.getBlob(i_data);
					if (data != null) {
						ContactListRecord rec = search.get(_id);
						if (rec != null) {
							try {
								// A bad blob only keeps the default photo for that contact;
								// setPhoto ignores a null decode result.
								rec.setPhoto(BitmapFactory.decodeByteArray(data, 0, data.length));
							} catch (Throwable e) {
								// fail to decode
							}
						}
					}
				} while (cur.moveToNext());
			}
			
		} catch (Throwable e) {
			// do nothing
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		// Correct the selection count: only some still exist after list refresh
		for (ContactListRecord r : old_contact) {
			if (r.isSelected()) {
				sel_count --;
			}
		}
		
	}
	
	/**
	 * Build an inline list of IDs
	 * @param ids ids to build
	 * @return inline list of IDs
	 */
	private final static String idSet(Integer[] ids) {
		final StringBuilder ret = new StringBuilder("(");
		if (ids != null) {
			int j = ids.length - 1;
			for (int i = 0; i < ids.length; i ++) {
				// Example: ids 3, 7, 9 give "(3, 7, 9)"; no separator after the last one.
				ret.append(ids[i].toString() + ((i != j) ? ", " : ""));
			}
		}
		ret.append(")");
		return ret.toString();
	}
	
	/**
	 * Get the index of a record in v by its ID
	 * @param v records to search
	 * @param id ID to find
	 * @return index where found, -1 if not found
	 */
	private final static int findID(Vector<ContactListRecord> v, int id) {
		if (v != null) {
			for (int i= 0; i < v.size(); i ++) {
				// This compares a record against an Integer id, relying on
				// ContactListRecord.equals accepting Integer.
				if (v.elementAt(i).equals(id)) {
					return i;
				}
			}
		}
		return -1;
	}
	
}
