/*
 * Describes one media type for ThumbnailerSystem: media table and columns, thumbnail table and
 * columns, and an optional sort column.
 */
package it.medieval.blueftp.thumbs;

import android.net.Uri;

abstract class ThumbnailerSystemFields
{
	public abstract Uri getMasterUri(boolean internal);
	public abstract Uri getSlaveUri(boolean internal);
	public abstract String[] getMasterColumns();
	public abstract String[] getSlaveColumns();
	public abstract String getThumnailKindField();
}
