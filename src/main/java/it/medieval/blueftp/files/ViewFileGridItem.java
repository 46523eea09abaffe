/*
 * Compact file view showing a thumbnail or type icon, a check box whose text is the file name, and
 * a busy bar while a thumbnail is loading. bind stores the item in the tag, fills the name and
 * picture, and sets the check state without notifying the outside listener. User taps on the box
 * go through onCheckedChanged, which restyles the view and then forwards the event. The selected
 * background and the two text colours are static and shared by every instance, and the checked
 * field tracks the highlight currently drawn so restyling happens only on a change.
 */
package it.medieval.blueftp.files;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import it.medieval.blueftp.FileIcons;
import it.medieval.blueftp.R;
import it.medieval.blueftp.thumbnails.ThumbnailCache;
import it.medieval.blueftp.thumbnails.ThumbnailColors;
import it.medieval.library.file.FileItem;

public final class ViewFileGridItem extends RelativeLayout
								    implements CompoundButton.OnCheckedChangeListener,
								    		   FileItemView {

	//***********************************************
    // Static members
    //***********************************************

	private static Drawable	selectedBackground = null;
	/**
	 * The value 0xFFFFFFFF marks a colour as not yet loaded; loadColors reloads while either
	 * colour still equals it.
	 */
	private static int selectedTextColor = 0xFFFFFFFF,
					   normalTextColor   = 0xFFFFFFFF;

	//***********************************************
	// Fields
	//***********************************************
	
	private final ThumbnailCache					 thumbnails;

	private final ProgressBar 						 busyBar;
	private final ImageView							 iconView;
	private final CheckBox 						     checkBox;
	private final CompoundButton.OnCheckedChangeListener checkListener;
	/**
	 * Saved so setCheckable can restore the left padding after zeroing it.
	 */
	private final int 								 checkPaddingLeft;
	/**
	 * Highlight state last applied by updateHighlight, started from the box's initial state so the
	 * first real change is detected.
	 */
	private 	  boolean 							 checked;

	//***********************************************
	// Constructor
	//***********************************************
	
	public ViewFileGridItem(final Context context,
						    final CompoundButton.OnCheckedChangeListener listener,
						    final ThumbnailCache thumbs)
	{
		super(context);
		
		// initialize
		
		thumbnails = thumbs;
		
		// inflate view
		
	    ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.grid_item, this);
	    
	    // find child views
	    
	    busyBar  = (ProgressBar)findViewById(R.id.grid_item_id_busy);
	    iconView = (ImageView)findViewById(R.id.grid_item_id_image);
	    checkBox = (CheckBox)findViewById(R.id.grid_item_id_check);

	    // set listener on checkbox and save its padding
	    
	    checkBox.setOnCheckedChangeListener(this);
	    checkPaddingLeft = checkBox.getPaddingLeft();
	    checked          = checkBox.isChecked();
	    
	    // save listener to delegate events
	    
	    checkListener = listener;
	    
	    // load colors
	    
	    loadColors(context);
	}
	
	private static final synchronized void loadColors(final Context context) {
		if ((selectedBackground == null) || (selectedTextColor == 0xFFFFFFFF) || (normalTextColor == 0xFFFFFFFF)) {
			final Resources r = context.getResources();
			normalTextColor   = r.getColor(android.R.color.primary_text_dark);
			selectedTextColor = r.getColor(android.R.color.primary_text_light);
	    	// An alpha of 170 out of 255 makes the selected background about two-thirds opaque;
	    	// the drawable is static, so this alpha applies to every instance.
	    	selectedBackground = r.getDrawable(android.R.color.background_light);
	    	if (selectedBackground != null)
	    		selectedBackground.setAlpha(170);
		}
	}

	//***********************************************
	// Private methods
	//***********************************************

	private final void updateThumbnail(final FileItem item, final boolean refresh) {
		// calculate thumbnail
		final Drawable thumb = (thumbnails == null ? null : thumbnails.getThumbnail(item, refresh));
		// calculate busy bar
		busyBar.setVisibility(((thumb == null) && (thumbnails != null) && (thumbnails.isLoading(item)) ?
				 		       View.VISIBLE : View.GONE));
		// calculate picture
		iconView.setImageDrawable(thumb != null ? thumb : FileIcons.getIcon(item.getType()));
		// set content colors
		ThumbnailColors.apply(this, thumb != null ? ((BitmapDrawable)thumb).getBitmap() : null);
	}
	
	/**
	 * Called both for user changes and from setCheckState; an unchanged state does nothing, so
	 * repeated binds with the same state cost no restyle.
	 */
	private final void updateHighlight(final boolean isChecked) {
		if (checked != isChecked) {
			checked = isChecked;
			if (checked) {
				setBackgroundDrawable(selectedBackground);
				checkBox.setTextColor(selectedTextColor);
			} else {
				checkBox.setTextColor(normalTextColor);
				setBackgroundDrawable(null);
			}
		}
	}

	//***********************************************
    // FileItemView Methods
    //***********************************************

	@Override
	public final void setThumbnail(final Drawable thumb) {
		// A null thumbnail is ignored, so the current picture and busy bar stay as they are.
		if (thumb != null) {
			iconView.setImageDrawable(thumb);
			// set content colors
			ThumbnailColors.apply(this, thumb != null ? ((BitmapDrawable)thumb).getBitmap() : null);
			// hide busy bar
			busyBar.setVisibility(View.GONE);
		}
	}

	@Override
	public final void bind(final FileItem item,
			 			   final Boolean  checked)  {
		// A null item leaves the previous content, tag and check state in place.
		if (item != null) {
			// save current tag
			setTag(item);
			// set name view
		    checkBox.setText(item.toString());
			// set thumbnail
			updateThumbnail(item, false);
			// set check box
			setCheckState(checked != null ? checked.booleanValue() : false);
		}
	}
    
	@Override
	public final void setCheckable(final boolean isCheckable) {
		// The box's clickable flag doubles as the current checkable state, so a call with the same
		// value does nothing.
		if (checkBox.isClickable() != isCheckable) {
			checkBox.setClickable(isCheckable);
			checkBox.setButtonDrawable(isCheckable ? R.drawable.thumb_check : R.drawable.thumb_clear);
			// Left padding is zeroed when not checkable and restored from the saved value when
			// checkable again.
			checkBox.setPadding((isCheckable ? checkPaddingLeft : 0),
								checkBox.getPaddingTop(),
								checkBox.getPaddingRight(),
								checkBox.getPaddingBottom());
		}

	}

	@Override
	public final boolean isChecked() {
		return checkBox.isChecked();
	}

	/**
	 * Reloads the thumbnail with refresh set, for the item stored by the last bind; before any
	 * bind nothing happens.
	 */
	public final void refresh() {
		// refresh view
		final FileItem item = (FileItem)getTag();
		if (item != null)
			updateThumbnail(item, true);
	}

	@Override
	public final void setBusy(final boolean busy) {
		busyBar.setVisibility(busy ? View.VISIBLE : View.GONE);
	}
	
	//***********************************************
	// Package methods
	//***********************************************
	
	final void reloadIfRecycled() {
		// Only a BitmapDrawable whose bitmap has been recycled is replaced, by the icon for the
		// stored item, so a freed bitmap is not drawn.
		final BitmapDrawable bd = (BitmapDrawable)iconView.getDrawable();
		if (bd != null) {
			final Bitmap b = bd.getBitmap();
			if ((b != null) && b.isRecycled())
				iconView.setImageDrawable(FileIcons.getIcon((FileItem)getTag()));
		}
	}
	
	//***********************************************
	// View Methods
	//***********************************************
	
	@Override
	public final synchronized Object getTag() {
		return super.getTag();
	}
	
	@Override
	public final synchronized void setTag(final Object tag) {
		// delegate to the contained check view
		checkBox.setTag(tag);
		// The check box gets the same tag so a forwarded listener can find the item from the
		// button it receives.
		super.setTag(tag);
	}

	//***********************************************
	// OnCheckedChangeListener Methods
	//***********************************************
	
	@Override
	public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		// update highlight
		updateHighlight(isChecked);
		// propagate events
		if (checkListener != null)
			checkListener.onCheckedChanged(buttonView, isChecked);
	}

	/**
	 * The listener is detached while the box changes, so programmatic changes never reach the
	 * outside listener; updateHighlight is called directly because onCheckedChanged does not run.
	 */
	@Override
	public final void setCheckState(final boolean check) {
		// avoid listener generation
		checkBox.setOnCheckedChangeListener(null);
		// set the new state
		checkBox.setChecked(check);
		// update highlight
		updateHighlight(check);
		// restore listener
		checkBox.setOnCheckedChangeListener(this);
	}
}
