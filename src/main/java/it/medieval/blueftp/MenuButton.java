/*
 * Image button fixed to the menu id and menu icon; on non-legacy themes the icon is tinted with
 * the theme's colorForeground.
 */
package it.medieval.blueftp;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageButton;

public final class MenuButton
		extends
			ImageButton
{
	public MenuButton(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		setupButton();
	}
	
	private final void setupButton()
	{
		setId(R.id.main_id_menu);
		setImageResource(R.drawable.icon_menu);
		
		if (!ThemeUtils.isLegacyTheme(getContext()))
		{
			try
			{
				final TypedArray typedArray = getContext().obtainStyledAttributes(new int[] { android.R.attr.colorForeground });
				// A colour of 0 is the default when the attribute is missing, and leaves the icon
				// without a tint.
				final int color = typedArray.getColor(0, 0);
				typedArray.recycle();
				
				if (color != 0)
					setColorFilter(color);
			}
			catch (final Throwable ignored) { }
		}
	}
}
