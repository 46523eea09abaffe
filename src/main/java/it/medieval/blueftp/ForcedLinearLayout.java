/*
 * Linear layout that ignores requested dimensions: any layout params it receives are changed to
 * MATCH_PARENT in both directions before being applied.
 */
package it.medieval.blueftp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public final class ForcedLinearLayout
	extends
		LinearLayout
{
	public ForcedLinearLayout(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	public final void setLayoutParams(final ViewGroup.LayoutParams params)
	{
		// The caller's params object itself is modified, not a copy.
		params.height = LayoutParams.MATCH_PARENT;
		params.width = LayoutParams.MATCH_PARENT;
		super.setLayoutParams(params);
	}
}
