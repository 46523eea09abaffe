package it.medieval.blueftp.files;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListAdapter;

import app.media.ThumbnailListener;
import app.media.ThumbnailManager;

import it.medieval.blueftp.ThemeUtils;

/**
 * The pane view: a grid of GridItemView cells with thumbnails; while empty it draws its message.
 */
public final class ViewFile extends GridView implements FileListHost, AbsListView.OnScrollListener {

    private final TextPaint mexPaint;
    private int mex;
    private int scrollState;

    public ViewFile(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.mexPaint = ThemeUtils.createTitlePaint(context);
        // The grid listens to its own scroll state so that isSelectionLocked can read it.
        setOnScrollListener(this);
    }

    @Override
    public final int getColumnCount() {
        return getNumColumns();
    }

    /**
     * The grid has a single zoom level.
     */
    @Override
    public final int getZoomLevel() {
        return 0;
    }

    @Override
    public final int getItemCount() {
        return getCount();
    }

    @Override
    public final boolean isPositionEnabled(int pos) {
        ListAdapter adapter = getAdapter();
        // While there is no adapter, no position is enabled.
        return (adapter != null && adapter.isEnabled(pos));
    }

    @Override
    public final boolean isItemView(Object view) {
        return (view instanceof GridItemView);
    }

    /**
     * Sets the string resource drawn while the grid is empty; 0 draws none.
     */
    @Override
    public final void setMex(int msg) {
        this.mex = msg;
        invalidate();
    }

    @Override
    public final boolean isMultiSelect() {
        return true;
    }

    /**
     * The listener is the FileAdapter, which is also the thumbnail listener the cell loads for.
     */
    @Override
    public final FileItemView createItemView(Context context, CompoundButton.OnCheckedChangeListener listener) {
        // A listener that is not a ThumbnailListener throws ClassCastException here.
        return new GridItemView(context, listener, ThumbnailManager.getManager((ThumbnailListener) listener));
    }

    @Override
    public final void resetState() {
        // Scrolls back to the first item.
        setSelection(0);
    }

    @Override
    public final void setScrollPosition(Parcelable state) {
        // A null state means nothing was saved, so the current position is kept.
        if(state != null) {
            onRestoreInstanceState(state);
        }
    }

    @Override
    public final Parcelable getScrollPosition() {
        // The view's whole saved state stands for the scroll position; setScrollPosition restores
        // it.
        return onSaveInstanceState();
    }

    @Override
    public final void setPreciseSelection(int pos) {
        setSelection(pos);
    }

    /**
     * Every cell of the grid shows a thumbnail.
     */
    public final boolean isLoaderEnabled() {
        return true;
    }

    public final AbsListView getCurrentAbsListView() {
        return this;
    }

    public final View[] getViews() {
        return new View[] { this };
    }

    /**
     * True while the user scrolls the grid, so that newly added items do not move it.
     */
    public final boolean isSelectionLocked() {
        return (this.scrollState != SCROLL_STATE_IDLE);
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int state) {
        // Every state other than idle locks the selection.
        this.scrollState = state;
    }

    @Override
    public final void onScroll(AbsListView view, int first, int visible, int total) {}

    @Override
    protected final void onDraw(Canvas canvas) {
        // The parent draws first, so the message is painted on top of the empty grid.
        super.onDraw(canvas);

        // Drawn only while there are no items and a message is set.
        if(getCount() <= 0 && this.mex != 0) {
            ThemeUtils.drawCenteredText(this, canvas, this.mexPaint, this.mex);
        }
    }
}
