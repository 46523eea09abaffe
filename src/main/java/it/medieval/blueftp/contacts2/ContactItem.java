/*
 * Holds one contact's id, display name and phone flag, plus a selection flag and a photo that can
 * change after construction under the object's lock. Equality is by id alone, so a ContactItem
 * matches another item, a Long or an Integer that carries the same id.
 */
package it.medieval.blueftp.contacts2;

import android.graphics.Bitmap;

public final class ContactItem {
	public final long id;
	public final String name;
	public final boolean hasPhone;
	private boolean selected;
	private Bitmap photo;
	
	ContactItem(final long id, final String name, final Bitmap photo, final boolean hasPhone) {
		this.id = id;
		this.name = name;
		this.photo = photo;
		this.hasPhone = hasPhone;
	}

	public synchronized final Bitmap getPhoto() {
		return photo;
	}

	protected final synchronized boolean toggle() {
		return (selected = !selected);
	}
	
	public final synchronized boolean isSelected() {
		return selected;
	}
	
	/**
	 * A null photo, such as the result of a failed decode, leaves the current photo in place.
	 */
	protected final synchronized void setPhoto(final Bitmap photo) {
		if(photo != null)
			this.photo = photo;
	}
	
	protected final synchronized void setSelected(final boolean selected) {
		this.selected = selected;
	}
	
	@Override public final boolean equals(final Object other) {
		boolean ok;

		if(other == this)
			ok = true;
		else if(other == null)
			ok = false;
		else if(other instanceof Long)
			ok = (id == (Long)other);
		else if(other instanceof Integer)
			ok = (id == ((Integer)other).longValue());
		else if(other instanceof ContactItem)
			ok = (id == ((ContactItem)other).id);
		else
			ok = false;
		
		return ok;
	}
}
