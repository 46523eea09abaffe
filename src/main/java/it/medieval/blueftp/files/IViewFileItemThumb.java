/*
 * Row view that also shows a thumbnail and a busy indicator.
 */
package it.medieval.blueftp.files;

import android.graphics.drawable.Drawable;

public abstract interface IViewFileItemThumb extends IViewFileItem
{
	abstract void refreshThumbnail(Drawable drw);
	abstract void refreshBusyState(boolean busy);
}
