/*
 * Shows one contact as a horizontal row: the constructor inflates the contact_item layout into
 * this view and caches its name, photo and check-box views, and bind fills them from a
 * ContactItem.
 */
package it.medieval.blueftp.contacts2;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.medieval.blueftp.R;

/**
 * Child row of a group: photo, name (italic without a phone number) and check box.
 */
final class ContactRowView extends LinearLayout {
	private final TextView nameView;
	private final ImageView photoView;
	private final CheckBox checkBox;
	private ContactItem item;
	
	public ContactRowView(final Context context, final ContactListAdapter adapter) {
		super(context);
		
		setOrientation(HORIZONTAL);
		((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contact_item, this);
		nameView = (TextView)findViewById(R.id.contact_item_id_name);
		photoView = (ImageView)findViewById(R.id.contact_item_id_photo);
		checkBox = (CheckBox)findViewById(R.id.contact_item_id_check);
	}
	
	public final void bind(final ContactItem item) {
		if(item == null)
			return;
		
		// Same item as last time means text, photo and typeface are already set, so only the check
		// box is refreshed.
		if(item != this.item) {
			this.item = item;
			nameView.setText(item.name);
			photoView.setImageBitmap(item.getPhoto());
			// Only the italic bit changes; a bold style stays bold either way.
			final int style = item.hasPhone ? nameView.getTypeface().getStyle() & ~Typeface.ITALIC : nameView.getTypeface().getStyle() | Typeface.ITALIC;
			nameView.setTypeface(Typeface.create(nameView.getTypeface(), style), style);
		}
		// Runs on every bind, because selection can change while the item stays the same.
		checkBox.setChecked(item.isSelected());
	}
}
