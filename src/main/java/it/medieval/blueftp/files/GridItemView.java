/*
 * Shows one file item as a grid cell made of a checkbox carrying the item's label, a thumbnail
 * image and a busy spinner. bind tags the cell with the item, asks the ThumbnailManager for a
 * thumbnail, falls back to the entry's icon and applies the check state. Later thumbnail and busy
 * updates arrive through setThumbnail and setBusy. User clicks on the checkbox restyle the cell
 * and are forwarded to the outer listener, while setCheckState changes the box silently.
 */
package it.medieval.blueftp.files;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import app.filesystem.FileItem;
import app.media.ThumbnailCache;
import app.media.ThumbnailManager;

import it.medieval.blueftp.FileIcons;
import it.medieval.blueftp.R;
import it.medieval.blueftp.ThemeUtils;

/**
 * View object used to show an item in our grid adapter.
 */
public final class GridItemView extends RelativeLayout implements ThumbItemView, CompoundButton.OnCheckedChangeListener {

    private final CheckBox checkBox;
    private final ImageView thumbView;
    private final ProgressBar busyIndicator;
    private final ThemeUtils.ThemeColors colors;
    private final ThumbnailManager thumbLoader;
    private final CompoundButton.OnCheckedChangeListener checkListener;
    /**
     * Left padding read from the inflated layout, so setSelectable can zero it and later restore
     * it.
     */
    private final int checkPadding;
    /**
     * Last style applied; null until the first applyCheckStyle call, which therefore always
     * paints.
     */
    private Boolean checkState;

    public GridItemView(Context ctx, CompoundButton.OnCheckedChangeListener listener, ThumbnailManager thumbs) {
        super(ctx);

        // Initialization
        this.thumbLoader = thumbs;
        this.colors = ThemeUtils.getThemeColors(ctx, true);
        ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.grid_item, this);

        // Find our children
        this.busyIndicator = (ProgressBar) findViewById(R.id.grid_item_id_busy);
        this.thumbView = (ImageView) findViewById(R.id.grid_item_id_image);
        this.checkBox = (CheckBox) findViewById(R.id.grid_item_id_check);
        // This view listens first and forwards to checkListener in onCheckedChanged.
        this.checkBox.setOnCheckedChangeListener(this);
        this.checkPadding = this.checkBox.getPaddingLeft();

        // Save the event handler
        this.checkListener = listener;
    }

    /**
     * Applies or removes the style used to show a checked item right inside the view.
     */
    private final void applyCheckStyle(boolean checkStatus) {
        // Repaints only when the style differs, e.g. a checked cell bound again as checked skips
        // the background and text colour calls.
        if(this.checkState == null || this.checkState.booleanValue() != checkStatus) {
            this.checkState = Boolean.valueOf(checkStatus);
            if(checkStatus) {
                setBackgroundDrawable(this.colors.secondaryDrawable);
                this.checkBox.setTextColor(this.colors.secondaryColor);
            } else {
                this.checkBox.setTextColor(this.colors.primaryColor);
                setBackgroundDrawable(this.colors.primaryDrawable);
            }
        }
    }

    /**
     * Gets the thumbnail from the loader and updates the view, falling back to the default icon.
     */
    private final void loadThumbnail(FileItem item, boolean ignoreCache) {
        // With a null loader no thumbnail is fetched, the spinner stays hidden and the default
        // icon is shown.
        Drawable drawable;

        // Load thumbnail
        drawable = (this.thumbLoader == null ? null : this.thumbLoader.getDrawable(item, ignoreCache));

        // Busy status
        this.busyIndicator.setVisibility((drawable == null && this.thumbLoader != null && this.thumbLoader.isCurrent(item)) ? VISIBLE : GONE);

        // Use the thumbnail, or the default icon if none is available
        this.thumbView.setImageDrawable((drawable != null ? drawable : FileIcons.iconForEntry(item.resolve())));

        // Register the shown bitmap for this view
        ThumbnailCache.addBitmap(this, (drawable != null ? ((BitmapDrawable) drawable).getBitmap() : null));
    }

    @Override
    public final void setThumbnail(Drawable drawable) {
        // A null drawable is ignored, keeping the current image and spinner state.
        if(drawable != null) {
            this.thumbView.setImageDrawable(drawable);
            ThumbnailCache.addBitmap(this, ((BitmapDrawable) drawable).getBitmap());
            this.busyIndicator.setVisibility(GONE);
        }
    }

    @Override
    public final void setBusy(boolean busy) {
        this.busyIndicator.setVisibility((busy ? VISIBLE : GONE));
    }

    @Override
    public final void setSelectable(boolean enable) {
        // Change buttons
        if(this.checkBox.isClickable() != enable) {
            // Acts only on a real change; when disabled the box shows thumb_clear and loses its
            // left padding.
            this.checkBox.setClickable(enable);
            this.checkBox.setButtonDrawable(enable ? R.drawable.thumb_check : R.drawable.thumb_clear);
            this.checkBox.setPadding((enable ? this.checkPadding : 0), this.checkBox.getPaddingTop(), this.checkBox.getPaddingRight(), this.checkBox.getPaddingBottom());
        }
    }

    @Override
    public final void bind(FileItem item, Boolean checked) {
        // A null item leaves the cell untouched, including its previous tag.
        if(item == null) {
            return;
        }
        // The tag lets the adapter read the item from the checkbox on a check change and lets its
        // handler find this cell with findViewWithTag.
        setTag(item);
        // Set text and style
        this.checkBox.setText(item.toString());
        // Load the thumbnail, or show the default icon
        loadThumbnail(item, false);
        // Set state
        setCheckState((checked != null ? checked.booleanValue() : false));
    }

    /**
     * If the shown bitmap has been recycled, drawing it would fail, so the item's icon from the
     * tag replaces it.
     */
    final void refreshThumbnail() {
        BitmapDrawable drawable;
        Bitmap bmp;

        // Reset to the default icon if the shown bitmap has been recycled
        drawable = (BitmapDrawable) this.thumbView.getDrawable();
        if(drawable != null) {
            bmp = drawable.getBitmap();
            if(bmp != null && bmp.isRecycled()) {
                // Reset icon
                this.thumbView.setImageDrawable(FileIcons.iconForEntry((FileItem) getTag()));
            }
        }
    }

    /**
     * Fetches again with ignoreCache true; cells without a tag are skipped.
     */
    public final void reloadThumbnail() {
        FileItem item = (FileItem) getTag();
        if(item != null) {
            loadThumbnail(item, true);
        }
    }

    @Override
    public final boolean getCheckState() {
        // Reads the checkbox itself, not the cached style flag.
        return this.checkBox.isChecked();
    }

    @Override
    public final synchronized Object getTag() {
        return super.getTag();
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        // Restyle the view
        applyCheckStyle(checked);

        // Route out event
        if(this.checkListener != null) {
            // Forwarding lets the adapter record the new state for the item tagged on the button.
            this.checkListener.onCheckedChanged(button, checked);
        }
    }

    @Override
    public final void setCheckState(boolean checked) {
        // Set state and style
        this.checkBox.setOnCheckedChangeListener(null);
        // The listener is detached so a programmatic change is not reported back as a user check;
        // the style is applied directly instead.
        this.checkBox.setChecked(checked);
        applyCheckStyle(checked);
        this.checkBox.setOnCheckedChangeListener(this);
    }

    @Override
    public final synchronized void setTag(Object tag) {
        // Change tags
        this.checkBox.setTag(tag);
        // The checkbox gets the same tag, since the adapter reads the item from the button passed
        // to onCheckedChanged.
        super.setTag(tag);
    }
}
