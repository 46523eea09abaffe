/*
 * List row for one file, showing a thumbnail or type icon, the name, modification time, a
 * five-letter permission string, a size and a check box, with a busy bar while a thumbnail loads.
 * bind stores the item in the tag, resizes the row for the list's current column count, then fills
 * every field and sets the check state without notifying the outside listener. Icon size, name
 * height and text sizes all scale with the column count, starting from text sizes captured from
 * the first inflated row. Colours, background and base text sizes are static and shared by every
 * row.
 */
package it.medieval.blueftp.files;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.medieval.blueftp.FileIcons;
import it.medieval.blueftp.R;
import it.medieval.blueftp.thumbnails.ThumbnailCache;
import it.medieval.blueftp.thumbnails.ThumbnailColors;
import it.medieval.blueftp.util.SizeFormat;
import it.medieval.library.file.FileItem;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public final class ViewFileListItem extends RelativeLayout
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
	/**
	 * Zero means not yet captured; once set, these hold the layout's own text sizes, the baseline
	 * that updateLayoutSize scales.
	 */
	private static float titleTextSize 	 = 0f,
						 infoTextSize	 = 0f;
	//***********************************************
	// Fields
	//***********************************************
	
	private final ThumbnailCache					 thumbnails;
	/**
	 * Source of the current, minimum and maximum column counts used to size the row.
	 */
	private final ViewFileList                       fileList;

	private final ProgressBar 						 busyBar;
	private final ImageView							 iconView;
	private final TextView 						     nameView,
												     info1View,
												     info2View,
												     info3View;
	private final CheckBox 						     checkBox;
	private final CompoundButton.OnCheckedChangeListener checkListener;
	private 	  boolean 							 checked;

	/**
	 * Column count the current sizes were computed for; -1 forces the first bind to compute them.
	 */
	private   	  int								 cachedColumns;

	/**
	 * The date formatter is rebuilt when the default locale changes; locale starts null, so the
	 * first dated item builds it.
	 */
	private		  Locale							 locale;
	private		  DateFormat						 dateFormat;
	
	//***********************************************
	// Constructor
	//***********************************************
	
	public ViewFileListItem(final Context context,
						    final CompoundButton.OnCheckedChangeListener listener,
						    final ThumbnailCache thumbs,
						    final ViewFileList files)
	{
		super(context);
		
		// initialize
		
		thumbnails = thumbs;
		fileList   = files;
		cachedColumns = -1;
		
		// inflate view
	
	    ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.file_item, this);
	    
	    // find child views
	    
	    busyBar   = (ProgressBar)findViewById(R.id.file_item_id_busy);
	    iconView  = (ImageView)findViewById(R.id.file_item_id_icon);
	    nameView  = (TextView)findViewById(R.id.file_item_id_name);
	    info1View = (TextView)findViewById(R.id.file_item_id_info1);
	    info2View = (TextView)findViewById(R.id.file_item_id_info2);
	    info3View = (TextView)findViewById(R.id.file_item_id_info3);
	    checkBox  = (CheckBox)findViewById(R.id.file_item_id_check);

	    // set listener on checkbox
	    
	    checkBox.setOnCheckedChangeListener(this);
	    // Starts the highlight state from the box so updateHighlight detects the first real
	    // change.
	    checked = checkBox.isChecked();
	    
	    // save listener to delegate events
	    
	    checkListener = listener;
	    
	    // load colors
	    
	    loadColors(context);
	    
	    // load text sizes
	    
	    loadTextSizes(nameView, info1View);
	}
	
	private static final synchronized void loadColors(final Context context) {
		if ((selectedBackground == null) || (selectedTextColor == 0xFFFFFFFF) || (normalTextColor == 0xFFFFFFFF)) {
			final Resources r = context.getResources();
			normalTextColor   = r.getColor(android.R.color.secondary_text_dark);
			selectedTextColor = r.getColor(android.R.color.secondary_text_light);
	    	selectedBackground = r.getDrawable(android.R.color.background_light);
	    	if (selectedBackground != null)
	    		selectedBackground.setAlpha(170);
		}
	}

	/**
	 * Runs from the constructor, before bind scales anything, so the captured values are the
	 * inflated layout's sizes; later rows leave them unchanged.
	 */
	private static final synchronized void loadTextSizes(final TextView t1, final TextView t2) {
		if (titleTextSize == 0f) {
			titleTextSize = t1.getTextSize();
		}
		if (infoTextSize == 0f) {
			infoTextSize = t2.getTextSize();
		}
	}
	
	//***********************************************
	// Private methods
	//***********************************************

	private final void updateThumbnail(final FileItem item, final boolean isDirectory, final boolean isLink, final boolean refresh) {
		// calculate thumbnail
		final Drawable thumb = (thumbnails == null ? null : thumbnails.getThumbnail(item, refresh));
		// calculate busy bar
		busyBar.setVisibility(((thumb == null) && (thumbnails != null) && (thumbnails.isLoading(item)) ?
				 		       View.VISIBLE : View.GONE));
		// calculate picture
		iconView.setImageDrawable(thumb != null ? thumb : FileIcons.getIcon(item.getType(), isDirectory, isLink));
		// set content colors
		ThumbnailColors.apply(this, thumb != null ? ((BitmapDrawable)thumb).getBitmap() : null);
	}
	
	/**
	 * Restyles all four texts and the background only when the state differs from the one last
	 * drawn.
	 */
	private final void updateHighlight(final boolean isChecked) {
		if (checked != isChecked) {
			checked = isChecked;
			if (checked) {
				setBackgroundDrawable(selectedBackground);
				info1View.setTextColor(selectedTextColor);
				info2View.setTextColor(selectedTextColor);
				info3View.setTextColor(selectedTextColor);
				nameView.setTextColor(selectedTextColor);
			} else {
				info1View.setTextColor(normalTextColor);
				info2View.setTextColor(normalTextColor);
				info3View.setTextColor(normalTextColor);
				nameView.setTextColor(normalTextColor);
				setBackgroundDrawable(null);
			}
		}
	}
	
	//***********************************************
    // FileItemView Methods
    //***********************************************

	@Override
	public final void setThumbnail(final Drawable thumb) {
		// A null thumbnail is ignored, leaving the current picture and busy bar.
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
		// A null item leaves the row unchanged. The layout is resized before the texts are set, so
		// the new sizes apply to this bind.
		if (item != null) {
			// save current tag
			setTag(item);
			// update sizes
			updateLayoutSize();
			// load some attributes
			final boolean isDirectory = item.isDirectory(),
						  isLink      = item.isLink();
			// set name view
		    nameView.setText(item.toString());
			// set thumbnail
			updateThumbnail(item, isDirectory, isLink, false);
			// set date/time view
			final long time = item.getTime();
			if (time > 0) {
				// Compared by reference: a different default Locale object rebuilds the short
				// date-time formatter.
				if (locale != Locale.getDefault()) {
					dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
					locale = Locale.getDefault();
				}
				info1View.setText(dateFormat.format(new Date(time)));
			} else info1View.setText("");
			// set permissions
			final StringBuilder perms = new StringBuilder("");
			// Letters in order are hidden, read, write, delete and execute, each replaced by a
			// dash when false; a readable, writable file that is not hidden, deletable or
			// executable gives "-RW--".
			perms.append(item.isHidden() ? "H" : "-");
			perms.append(item.canRead() 	  ? "R" : "-");
			perms.append(item.canWrite() ? "W" : "-");
			perms.append(item.canDelete() 		  ? "D" : "-");
			perms.append(item.canExecute()  ? "X" : "-");
			info2View.setText(perms.toString());
			// set length
			final long length = item.getLength();
			// Only a directory with a non-negative length or a link with a positive length shows a
			// size; every other item gets an empty field.
			if (((isDirectory) && (length >= 0)) || ((isLink) && (length > 0)))
				info3View.setText(SizeFormat.format(length));
			else
				info3View.setText("");
			// calculate check state
			setCheckState(checked != null ? checked.booleanValue() : false);
		}
	}
    
	@Override
	public final void setCheckable(final boolean isCheckable) {
		// Non-checkable rows hide the box with GONE, so it takes no layout space.
		checkBox.setVisibility(isCheckable ? View.VISIBLE : View.GONE);
	}

	@Override
	public final boolean isChecked() {
		return checkBox.isChecked();
	}

	/**
	 * Reloads the thumbnail with refresh set, for the item from the last bind; nothing happens
	 * before the first bind.
	 */
	public final void refresh() {
		// refresh view
		final FileItem item = (FileItem)getTag();
		if (item != null)
			updateThumbnail(item, item.isDirectory(), item.isLink(), true);
	}

	@Override
	public final void setBusy(final boolean busy) {
		busyBar.setVisibility(busy ? View.VISIBLE : View.GONE);
	}
	
	//***********************************************
	// Protected methods
	//***********************************************

	protected final boolean updateLayoutSize() {
		// Recomputes sizes only when the column count changed, and returns true in that case.
		// delta = min + (max - columns), so fewer columns give a larger row: with min 1, max 3 and
		// 2 columns, delta is 2, the icon is 2*6+18 = 30 dip, the name height is 55% of that in
		// pixels, and text scales by 0.125*2+0.375 = 0.625 of the base size.
		boolean result = false;
		final int columns = fileList.getColumns();
		if (cachedColumns != columns) {
			// calculate size level from the current columns
			final int delta = fileList.getMinColumns() + (fileList.getMaxColumns() - columns);
			// update icon size
			final ViewGroup.LayoutParams layout = iconView.getLayoutParams();
			final float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
														   (delta * 6) + 18, 
														   getResources().getDisplayMetrics());
			// The icon is kept square; the cast drops the fractional pixel part.
			layout.width = layout.height = (int)pixels;
			iconView.setLayoutParams(layout);
			// update name view size
			final ViewGroup.LayoutParams name = nameView.getLayoutParams();
			name.height = (int)(pixels * 0.55f);
			nameView.setLayoutParams(name);
			
			// text scale factor
			final float size = (0.125f * delta) + 0.375f;
			
			// scale the original font size of text views
			nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize * size);
			info1View.setTextSize(	TypedValue.COMPLEX_UNIT_PX, infoTextSize * size);
			info2View.setTextSize(	TypedValue.COMPLEX_UNIT_PX, infoTextSize * size);
			info3View.setTextSize(	TypedValue.COMPLEX_UNIT_PX, infoTextSize * size);
			// save number of columns
            cachedColumns = columns;
            result = true;
		}
		// return true if size has changed
		return result;
	}
	
	//***********************************************
	// Package methods
	//***********************************************
	
	final void reloadIfRecycled() {
		// Only a BitmapDrawable whose bitmap has been recycled is swapped for the stored item's
		// type icon, so a freed bitmap is not drawn.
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
		// Synchronized on this view, like setTag, so the two never run at the same time.
		return super.getTag();
	}
	
	@Override
	public final synchronized void setTag(final Object tag) {
		// delegate to the contained check view
		checkBox.setTag(tag);
		// The check box carries the same tag so the forwarded listener can recover the item from
		// the button it receives.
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
	 * Detaching the listener keeps programmatic changes from reaching the outside listener; since
	 * onCheckedChanged then does not run, the highlight is updated directly.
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
