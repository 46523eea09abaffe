/*
 * Backs the contact picker's expandable list, with groups as headers and contacts as children.
 * reload reads the contacts provider in four passes (groups, contacts, photos, group memberships)
 * and fills parallel structures: groups and groupMembers share indices, and the id and source-id
 * tables map provider keys to those same objects. Position 0 starts as a synthetic all-contacts
 * group whose member list is the contacts vector itself. Selection lives in each ContactItem, so
 * the select, toggle and deselect methods only flip flags, and callers then call notifyListener to
 * redraw and report counts.
 */
package it.medieval.blueftp.contacts2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import app.contacts.ContactsUris;
import app.support.ResourceUtils;

import it.medieval.blueftp.R;
import it.medieval.blueftp.SdkVersion;
import it.medieval.blueftp.SdkVersion.SdkComparison;
import it.medieval.blueftp.contacts2.ViewContactList.SelectionListener;

import java.util.Hashtable;
import java.util.Vector;

final class ContactListAdapter extends BaseExpandableListAdapter {
	/**
	 * Decoded on the first reload and then shared by every adapter; contacts without a stored
	 * photo keep this bitmap.
	 */
	private static Bitmap defaultPhoto;
	private final Context context;
	/**
	 * Maps a provider contact id to its item in contacts; it is rebuilt on each reload and used to
	 * resolve group memberships.
	 */
	private final Hashtable<Long, ContactItem> contactsById;
	private final Vector<ContactItem> contacts;
	private final Hashtable<Long, ContactGroup> groupsById;
	/**
	 * Keyed by the group's source id, which membership rows try before the row id when they have
	 * one.
	 */
	private final Hashtable<String, ContactGroup> groupsByName;
	private final Vector<ContactGroup> groups;
	/**
	 * Holds the member list for each entry in groups at the same index; reload and its removal
	 * step keep the two vectors aligned.
	 */
	private final Vector<Vector<ContactItem>> groupMembers;
	private SelectionListener listener;

	public ContactListAdapter(final Context context) {
		super();
		
		this.context = context;
		groups = new Vector<ContactGroup>();
		groupsById = new Hashtable<Long, ContactGroup>();
		groupsByName = new Hashtable<String, ContactGroup>();		
		contacts = new Vector<ContactItem>();
		contactsById = new Hashtable<Long, ContactItem>();
		groupMembers = new Vector<Vector<ContactItem>>();
	}
	
	/**
	 * Formats ids as an SQL list for an IN clause: {3, 7} gives "(3, 7)", and null or empty input
	 * gives "()".
	 */
	private static final String buildIdList(final Long[] ids) {
		final StringBuilder result = new StringBuilder("(");
		int last;	
		
		if(ids != null) {
			last = ids.length - 1;
			for(int i = 0; i < ids.length; i++)
				result.append(ids[i].toString() + (i != last ? ", " : ""));
		}

		return result.append(")").toString();
	}
	
	public final ContactGroup getGroupById(final long id) {
		return groupsById.get(id);
	}
	
	/**
	 * Counts the selected members of the group at this position by scanning its list; an
	 * out-of-range position yields 0 of 0.
	 */
	final SelectionCount getGroupCounts(final int position) {
		int total, selected;
		Vector<ContactItem> members = null;
		
		if((position >= 0) && (position < groupMembers.size())) {
			members = groupMembers.elementAt(position);
			
			selected = 0;
			for(ContactItem contact : members)
				if(contact.isSelected())
					selected++;
			
			total = members.size();
		}else
			selected = total = 0;
		
		return new SelectionCount(selected, total);
	}
	
	/**
	 * Synchronized with setListener so that a listener set on another thread is seen here.
	 */
	final synchronized SelectionListener getListener() {
		return listener;
	}
	
	/**
	 * Collects the ids of selected contacts in contacts order, which follows the display-name sort
	 * of the last reload, narrowed to int.
	 */
	public final int[] getSelectedIds() {
		int[] result;
		int index;
		final Vector<Integer> selected = new Vector<Integer>();
		
		for(ContactItem contact : contacts)
			if(contact.isSelected())
				selected.add((int)contact.id);

		result = new int[selected.size()];
		
		index = 0;
		for(Integer contactId : selected)
			result[index++] = contactId;
		
		return result;
	}
	
	public final int getSelectedCount() {
		int count;
		
		count = 0;
		for(ContactItem contact : contacts)
			if(contact.isSelected())
				count++;
		
		return count;
	}
	
	public final int getTotalCount() {
		return contacts.size();
	}
	
	/**
	 * Marks every member of the group. It returns false without changing anything when the group
	 * is not in groups, and callers use that to skip notifying.
	 */
	final boolean selectGroup(final ContactGroup group) {
		final int position;
		
		if((position = groups.indexOf(group)) != -1) {
			for(ContactItem contact : groupMembers.elementAt(position))
				contact.setSelected(true);
			
			return true;
		}
		
		return false;
	}
	
	@Override public final Object getChild(final int groupPosition, final int childPosition) {
		ContactItem child = null;
		Vector<ContactItem> members;
	
		members = ((groupPosition >= 0) && (groupPosition < groupMembers.size())) ? groupMembers.elementAt(groupPosition) : null;
		
		if(members != null)
			if((childPosition >= 0) && (childPosition < members.size()))
				child = members.elementAt(childPosition);
		
		return child;
	}

	@Override public final long getChildId(final int groupPosition, final int childPosition) {
		return childPosition;
	}

	@Override public final View getChildView(final int groupPosition, final int childPosition, final boolean lastChild, final View convertView, final ViewGroup parent) {
		ContactRowView view;
		
		// Reuses a recycled row when the list passes one; otherwise it creates a new row bound to
		// this adapter.
		view = (convertView == null) ? new ContactRowView(context, this) : (ContactRowView)convertView;
		view.bind((ContactItem)getChild(groupPosition, childPosition));
		return view;
	}

	@Override public final int getChildrenCount(final int groupPosition) {
		int count;
		
		 count = ((groupPosition >= 0) && (groupPosition < groupMembers.size())) ? groupMembers.elementAt(groupPosition).size() : 0;
		return count;
	}

	@Override public final Object getGroup(final int groupPosition) {
		return ((groupPosition >= 0) && (groupPosition < groups.size())) ? groups.elementAt(groupPosition) : null;
	}

	@Override public final int getGroupCount() {
		return groups.size();
	}

	@Override public final long getGroupId(final int groupPosition) {
		return groupPosition;
	}

	@Override public final View getGroupView(final int groupPosition, final boolean expanded, final View convertView, final ViewGroup parent) {
		GroupRowView view;
		
		// Counts are recomputed on every bind, so the header text follows selection changes after
		// notifyDataSetChanged.
		view = (convertView == null) ? new GroupRowView(context) : (GroupRowView)convertView;
		view.bind((ContactGroup)getGroup(groupPosition), getGroupCounts(groupPosition));
		return view;
	}
	
	/**
	 * Flips each member on its own, so in a mixed group the selected members become unselected and
	 * the rest become selected.
	 */
	final boolean toggleGroup(final ContactGroup group) {
		final int position;
		
		if((position = groups.indexOf(group)) != -1) {
			for(ContactItem contact : groupMembers.elementAt(position))
				contact.toggle();
			
			return true;
		}
		
		return false;
	}

	@Override public final boolean hasStableIds() {
		return true;
	}
	
	final boolean deselectGroup(final ContactGroup group) {
		final int position;
		
		if((position = groups.indexOf(group)) != -1) {
			for(ContactItem contact : groupMembers.elementAt(position))
				contact.setSelected(false);
			
			return true;
		}
		
		return false;
	}

	@Override public final boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Rebuilds groups, contacts and memberships from the provider. When contactMode is true every
	 * contact is listed; when false, only contacts with a phone. Each pass catches any Throwable
	 * and keeps what it has read, so a failing query leaves that part empty or partial and the
	 * later passes still run.
	 */
	final void reload(final boolean contactMode) {
        Cursor groupsCursor, contactsCursor, photosCursor, membershipCursor;
        int idIdx, sourceIdIdx, nameIdx, hasPhoneIdx, idsampleIdx, sampleIdx, groupIdIdx, groupSourceIdIdx, groupIdx, phoneOffset;
		ContactItem contact;
        final ContentResolver resolver = context.getContentResolver();
        String name;
        byte[] sampleData;
        long id, idsample;
        boolean hasphone;
        final Hashtable<Long, ContactItem> needs_photos = new Hashtable<Long, ContactItem>();
        Vector<ContactItem> old_contacts;
        Vector<ContactItem> members;
        ContactGroup group;
        String groupSourceId;
        long groupId;
        
        // Decoded here because loading a resource needs a Context.
        if(defaultPhoto == null)
        	defaultPhoto = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_photo);

        groups.clear();
        groupsById.clear();
        groupsByName.clear();

        // Synthetic group with id -1 for all contacts. It is added first, so groupMembers index 0
        // can be the contacts vector.
        group = new ContactGroup(-1, null, ResourceUtils.getString2(R.string.contactpicker_all));
        groupsById.put(group.id, group);
        groups.add(group);

        groupsCursor = null;
        
        try {
            // Of the two branches, the first queries the ContactsContract provider and the second
            // the older Contacts provider, and the SdkVersion checks pick which one runs. Only the
            // newer provider supplies a source id.
            if(SdkVersion.isAtLeastApi5()) {
	            groupsCursor = resolver.query(ContactsUris.groupsUri, new String[] {ContactsContract.Groups._ID, ContactsContract.Groups.SOURCE_ID, ContactsContract.Groups.TITLE }, null, null, ContactsContract.Groups.TITLE + " COLLATE LOCALIZED ASC");
	            idIdx = groupsCursor.getColumnIndex(ContactsContract.Groups._ID);
	            sourceIdIdx = groupsCursor.getColumnIndex(ContactsContract.Groups.SOURCE_ID);
	            nameIdx = groupsCursor.getColumnIndex(ContactsContract.Groups.TITLE);
            }else
            	idIdx = sourceIdIdx = nameIdx = -1;

            if(SdkVersion.isAtLeastApi5(SdkComparison.BEFORE)) {
	            groupsCursor = resolver.query(Contacts.Groups.CONTENT_URI, new String[] { Contacts.Groups._ID, Contacts.GroupsColumns.NAME }, null, null, Contacts.GroupsColumns.NAME + " COLLATE LOCALIZED ASC");
	            idIdx = groupsCursor.getColumnIndex(Contacts.Groups._ID);
	            nameIdx = groupsCursor.getColumnIndex(Contacts.GroupsColumns.NAME);
	            
	            sourceIdIdx = -1;
            }

            if(groupsCursor.moveToFirst()) do {
                id = groupsCursor.getLong(idIdx);
                groupSourceId = (sourceIdIdx != -1) ? groupsCursor.getString(sourceIdIdx) : null;
                name = groupsCursor.getString(nameIdx);
                
                group = new ContactGroup(id, groupSourceId, name);
                // A group without a source id can be found only by its row id.
                if(groupSourceId != null)
                	groupsByName.put(groupSourceId, group);
                groupsById.put(id, group);
                groups.add(group);
            } while(groupsCursor.moveToNext());
        }catch(Throwable e) {
        	// Provider errors are ignored; whatever was read so far is kept
        }finally {
        	if(groupsCursor != null)
        		groupsCursor.close();
        }
        
        // Snapshot of the previous items, so that contacts still present can keep their selection
        // and their loaded photo.
        old_contacts = new Vector<ContactItem>(contacts);
        contactsById.clear();
        contacts.clear();
        contactsCursor = null;

        try {
            if(SdkVersion.isAtLeastApi5()) {
            	// Outside contact mode, the where clause drops contacts that have no phone number.
            	contactsCursor = resolver.query(ContactsUris.contactsUri, new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER }, (contactMode) ? null : ContactsContract.Contacts.HAS_PHONE_NUMBER + " != 0", null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            	idIdx = contactsCursor.getColumnIndex(ContactsContract.Contacts._ID);
            	nameIdx = contactsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            	hasPhoneIdx = contactsCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
            }else
            	idIdx = nameIdx = hasPhoneIdx = -1;

            if(SdkVersion.isAtLeastApi5(SdkComparison.BEFORE)) {
            	contactsCursor = resolver.query(Contacts.People.CONTENT_URI, new String[] { Contacts.People._ID, Contacts.People.DISPLAY_NAME, Contacts.People.PRIMARY_PHONE_ID }, (contactMode) ? null : Contacts.People.PRIMARY_PHONE_ID + " IS NOT NULL", null, Contacts.People.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            	idIdx = contactsCursor.getColumnIndex(Contacts.People._ID);
            	nameIdx = contactsCursor.getColumnIndex(Contacts.People.DISPLAY_NAME);
            	hasPhoneIdx = contactsCursor.getColumnIndex(Contacts.People.PRIMARY_PHONE_ID);
            }
            
            // New API stores a phone count (needs at least 1), old API a phone row id
            phoneOffset = (SdkVersion.isAtLeastApi5()) ? 1 : 0;
            
            if(contactsCursor.moveToFirst()) do {
                id = contactsCursor.getLong(idIdx);
                name = contactsCursor.getString(nameIdx);
                // Example: with the new provider, HAS_PHONE_NUMBER 0 gives 0 - 1 = -1, so false,
                // and 1 gives 0, so true. With the old provider, any non-null phone id of 0 or
                // more gives true, and null gives false.
                hasphone = (!contactsCursor.isNull(hasPhoneIdx) && (contactsCursor.getInt(hasPhoneIdx) - phoneOffset >= 0));
                contact = new ContactItem(id, name, defaultPhoto, hasphone);
                
                // Vector.indexOf calls contact.equals, which compares ids, so a contact from the
                // last reload is found and reused with its old name, phone flag, selection and
                // photo. Removing it from the snapshot stops a later duplicate row from matching
                // it again. New contacts are queued for the photo pass.
                if((sampleIdx = old_contacts.indexOf(contact)) != -1)
                    contact = old_contacts.remove(sampleIdx);
                else
                    needs_photos.put(id, contact);
                
                contactsById.put(id, contact);
                contacts.add(contact);
            
            } while(contactsCursor.moveToNext());
        }catch(Throwable e) {
        	// Provider errors are ignored; whatever was read so far is kept
        }finally {
        	if(contactsCursor != null)
        		contactsCursor.close();
        }

        photosCursor = null;
        
        try {
            if(SdkVersion.isAtLeastApi5()) {
            	// Only contacts new to this reload are requested, so reused items keep their photo
            	// without another query.
            	photosCursor = resolver.query(ContactsUris.dataUri, new String[] { ContactsContract.CommonDataKinds.Photo.CONTACT_ID, ContactsContract.CommonDataKinds.Photo.PHOTO }, ContactsContract.CommonDataKinds.Photo.PHOTO + " IS NOT NULL AND " + ContactsContract.CommonDataKinds.Photo.CONTACT_ID+" IN " + buildIdList(needs_photos.keySet().toArray(new Long[0])), null, null);
            	idsampleIdx = photosCursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.CONTACT_ID);
            	sampleIdx = photosCursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO);
            }else
            	idsampleIdx = sampleIdx = -1;

            if(SdkVersion.isAtLeastApi5(SdkComparison.BEFORE)) {
            	photosCursor = resolver.query(Contacts.Photos.CONTENT_URI, new String[] {Contacts.Photos.PERSON_ID, Contacts.Photos.DATA }, Contacts.Photos.DATA + " IS NOT NULL AND "+Contacts.Photos.PERSON_ID+ " IN " + buildIdList(needs_photos.keySet().toArray(new Long[0])), null, null);
            	idsampleIdx = photosCursor.getColumnIndex(Contacts.Photos.PERSON_ID);
            	sampleIdx = photosCursor.getColumnIndex(Contacts.Photos.DATA);
            }
            
     
            if(photosCursor.moveToFirst()) do {
                idsample = photosCursor.getLong(idsampleIdx);
                sampleData = photosCursor.getBlob(sampleIdx);
                
                if(sampleData != null) {
                	// The lookup by id finds the queued item. Decode errors are swallowed and
                	// setPhoto ignores null bitmaps, so a contact whose data cannot be decoded
                	// keeps the default photo.
                	contact = needs_photos.get(idsample);
                    
                	if(contact != null)
                		try { contact.setPhoto(BitmapFactory.decodeByteArray(sampleData, 0, sampleData.length)); }catch(Throwable e) {}
                }
                
            }while(photosCursor.moveToNext());
            
        }catch(Throwable e) {
        	// Provider errors are ignored; contacts keep the default photo
        }finally {
            if(photosCursor != null)
            	photosCursor.close();
        }

        // Index 0 is the contacts vector itself, not a copy, and one empty list is added for each
        // other group so the indices match groups.
        groupMembers.clear();
        groupMembers.add(contacts);

        for(int i = 1; i < groups.size(); i++)
            groupMembers.add(new Vector<ContactItem>());
        
        membershipCursor = null;
        groupSourceId = null;
        groupId = 0;

        try {
            if(SdkVersion.isAtLeastApi5()) {
            	// Only rows of the group-membership MIME type are read; the newer provider also
            	// returns the group's source id.
            	membershipCursor = resolver.query(ContactsUris.dataUri, new String[] { ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, ContactsContract.CommonDataKinds.GroupMembership.GROUP_SOURCE_ID }, ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'", null, ContactsContract.CommonDataKinds.GroupMembership.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            	idIdx = membershipCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
            	groupIdIdx = membershipCursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID);
            	groupSourceIdIdx = membershipCursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_SOURCE_ID);
            }else
            	idIdx = groupIdIdx = groupSourceIdIdx = -1;

            if(SdkVersion.isAtLeastApi5(SdkComparison.BEFORE)) {
            	membershipCursor = resolver.query(Contacts.GroupMembership.CONTENT_URI, new String[] { Contacts.GroupMembership.PERSON_ID, Contacts.GroupMembership.GROUP_ID }, null, null, Contacts.GroupsColumns.NAME + " COLLATE LOCALIZED ASC");
            	idIdx = membershipCursor.getColumnIndex(Contacts.GroupMembership.PERSON_ID);
            	groupIdIdx = membershipCursor.getColumnIndex(Contacts.GroupMembership.GROUP_ID);
            	groupSourceIdIdx = -1;
            }
            
            if(membershipCursor.moveToFirst()) do {
                id = membershipCursor.getLong(idIdx);
                groupId = membershipCursor.getLong(groupIdIdx);
                groupSourceId = (groupSourceIdIdx != -1) ? membershipCursor.getString(groupSourceIdIdx) : null;
                
                // The source id is tried first and the row id is the fallback; for example, a row
                // whose source id names no known group still resolves through groupsById.
                group = (groupSourceId != null) ? groupsByName.get(groupSourceId) : null;
                
                if(group == null)
                	group = groupsById.get(groupId);
                
                contact = contactsById.get(id);
                
				// A membership is dropped if its contact was filtered out by contact mode or its
				// group is unknown.
				if((group != null) && (contact != null))
                	if((groupIdx = groups.indexOf(group)) != -1)
                		groupMembers.elementAt(groupIdx).add(contact);
            } while(membershipCursor.moveToNext());
        
            // Closed and set to null here so the finally block does not close it a second time.
            membershipCursor.close();
            membershipCursor = null;
            
        }catch(Throwable e) {
        	// Provider errors are ignored; memberships read so far are kept
        } finally {
        	if(membershipCursor != null)
        		membershipCursor.close();
        }
        
        // Drop empty groups and groups that just repeat the whole contact list
        final Vector<ContactGroup> groups_to_remove = new Vector<ContactGroup>();
        
        for(int i = 0; i < groupMembers.size(); i++) {
        	group = groups.elementAt(i);
        	members = groupMembers.elementAt(i);
        	// Example: with 10 contacts, a group of 10 is removed but the all-contacts group (id
        	// -1) stays. Any group with no members is removed, including the all-contacts group
        	// when there are no contacts.
        	if(members.isEmpty() || ((group.id != -1) && (members.size() == contacts.size())))
        		groups_to_remove.add(group);
        }
        
        // Removals are collected first and then done by index in both vectors, so groups and
        // groupMembers stay aligned and the first loop is not disturbed while it iterates.
        for(ContactGroup g : groups_to_remove)
            if((groupIdx = groups.indexOf(g)) != -1) {
                groupMembers.remove(groupIdx);
                groups.remove(groupIdx);
            }
	}

	/**
	 * Redraws rows through notifyDataSetChanged, then reports the counts to the listener if one is
	 * set.
	 */
	final void notifyListener() {
		SelectionListener listener;
		
		notifyDataSetChanged();

		if((listener = getListener()) != null)
			listener.onSelectionChanged(getSelectedCount(), getTotalCount());
	}
	
	/**
	 * These methods change only flags; callers must call notifyListener to update the views and
	 * the listener.
	 */
	final void selectAll() {
		for(ContactItem contact : contacts)
			contact.setSelected(true);
	}

	final void toggleAll() {
		for(ContactItem contact : contacts)
			contact.toggle();		
	}
	
	final void deselectAll() {
		for(ContactItem contact : contacts)
			contact.setSelected(false);		
	}
	
	final synchronized void setListener(final SelectionListener listener) {
		this.listener = listener;
	}
}
