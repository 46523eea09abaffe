/*
 * Expandable list that shows contact groups and their members, handing data and selection state to
 * a ContactListAdapter it creates and owns. Each public selection or reload method changes the
 * adapter first and then calls notifyListener, so the views refresh and the SelectionListener gets
 * the new selected and total counts. A contactMode flag decides whether reloads include contacts
 * without a phone number.
 */
package it.medieval.blueftp.contacts2;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.provider.Contacts;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

import app.contacts.ContactsUris;

import it.medieval.blueftp.R;
import it.medieval.blueftp.SdkVersion;
import it.medieval.blueftp.SdkVersion.SdkComparison;
import it.medieval.blueftp.ThemeUtils;

public final class ViewContactList extends ExpandableListView {
	private final ContactListAdapter adapter;
	private final TextPaint textPaint;
	/**
	 * False by default, so reloads list only contacts with a phone; true lists every contact.
	 */
	private boolean contactMode;
	
	public ViewContactList(final Context context, final AttributeSet attributes) {
		super(context, attributes);
		
		textPaint = ThemeUtils.createTitlePaint(context);
		adapter = new ContactListAdapter(context);
		setAdapter(adapter);
	}
	
	/**
	 * Builds a view intent for the contact under the provider that the SdkVersion checks pick; it
	 * returns null if neither check holds.
	 */
	public static final Intent createViewIntent(final long contactId) {
		Intent intent = null;
		
		if(SdkVersion.isAtLeastApi5(SdkComparison.BEFORE))
			intent = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contactId));
		
		if(SdkVersion.isAtLeastApi5())
			intent = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(ContactsUris.contactsUri, contactId));
			
		return intent;
	}
	
	public final ContactItem getContactItem(final int group, final int child) {
		return (ContactItem)adapter.getChild(group, child);
	}
	
	public final ContactGroup getGroup(final int position) {
		return (ContactGroup)adapter.getGroup(position);
	}
	
	public final ContactGroup getGroupById(final long id) {
		return adapter.getGroupById(id);
	}
	
	/**
	 * Notifies only when the adapter found the group, so an unknown group changes nothing.
	 */
	public final void selectGroup(final ContactGroup group) {
		if(adapter.selectGroup(group))
			adapter.notifyListener();
	}
	
	public final void toggleGroup(final ContactGroup group) {
		if(adapter.toggleGroup(group))
			adapter.notifyListener();
	}
	
	public final void deselectGroup(final ContactGroup group) {
		if(adapter.deselectGroup(group))
			adapter.notifyListener();
	}

	public final boolean getContactMode() {
		return contactMode;
	}
	
	public final int getGroupCount() {
		return adapter.getGroupCount();
	}
	
	public final int[] getSelected() {
		return adapter.getSelectedIds();
	}
	
	public final int getSelectedCount() {
		return adapter.getSelectedCount();
	}
	
	public final int getTotalCount() {
		return adapter.getTotalCount();
	}

	public final void reload() {
		adapter.reload(contactMode);
		adapter.notifyListener();	
	}
	
	public final void selectAll() {
		adapter.selectAll();
		adapter.notifyListener();
	}
	
	public final void toggleAll() {
		adapter.toggleAll();
		adapter.notifyListener();
	}
	
	public final void deselectAll() {
		adapter.deselectAll();
		adapter.notifyListener();
	}
	
	/**
	 * Flipping the mode reloads at once, so the list and counts match the new filter, and contacts
	 * still present keep their selection.
	 */
	public final void toggleContactMode() {
		contactMode = !contactMode;
		reload();
	}
	
	@Override protected final void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		
		// Draws the empty-list message when no rows are shown.
		if(getCount() <= 0)
			ThemeUtils.drawCenteredText(this, canvas, textPaint, R.string.contactpicker_no_data);		
	}
	
	public final void setListener(final SelectionListener listener) {
		adapter.setListener(listener);
	}
	
	/**
	 * Receives the number of selected contacts and the total contact count after each change.
	 */
	public interface SelectionListener {
		public void onSelectionChanged(int selected, int total);
	}
}
