package it.medieval.blueftp.contacts;

import android.graphics.Bitmap;

/**
 * A single record of the contact list
 */
public final class ContactListRecord {

	// -------------------------------------- ContactListRecord
	public final int id;
	public final String name;
	public final boolean has_number;
	private boolean selected;
	private Bitmap photo;
	
	/**  
	 * Constructor
	 */
	public ContactListRecord(int id, String name, Bitmap photo, boolean has_number) {
		this.id = id;
		this.name = name;
		this.photo = photo;
		this.has_number = has_number;
	}

	/**  
	 * Compare with another record or with an Integer ID
	 */
	@Override public boolean equals(Object obj) {
		// An Integer is matched by id so findID can search the vector by a plain id.
		return obj == this ? true :
			   obj == null ? false :
			   obj instanceof Integer ? id == ((Integer)obj).intValue() :
			   obj instanceof ContactListRecord ? id == ((ContactListRecord)obj).id : false;
	}
	
	/**
	 * Get the photo
	 */
	public final synchronized Bitmap getPhoto() {
		return photo;
	}
	
	/**
	 * Get the selected flag
	 */
	public final synchronized boolean isSelected() {
		return selected;
	}
	
	/**
	 * Set the photo
	 * @param photo new photo
	 */
	protected final synchronized void setPhoto(Bitmap photo) {
		// A null photo is ignored so a failed decode never removes the current picture.
		if (photo != null) {
			this.photo = photo;
		}
	}
	
	/**
	 * Set the selected flag
	 * @param selected new selected value
	 */
	protected final synchronized void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	/**
	 * Invert this contact selection flag
	 */
	protected final synchronized boolean invertSelection() {
		// Returns the new state so the caller can update the selected count by one.
		return (selected = ! selected);
	}
	
}
