/*
 * Zoom controls drawn partly transparent: children are painted into an offscreen layer at alpha
 * 192 of 255, then composited onto the canvas.
 */
package it.medieval.blueftp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ZoomControls;

public final class BlendZoomControls
		extends
			ZoomControls
{
	public BlendZoomControls(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected final void dispatchDraw(final Canvas canvas)
	{
		final Rect r = canvas.getClipBounds();
		
		// The layer covers only the current clip bounds; restoreToCount blends it back.
		final int saveCount = canvas.saveLayerAlpha(r.left, r.top, r.right, r.bottom, 192, Canvas.ALL_SAVE_FLAG);
		super.dispatchDraw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
