/*
 * Links images to the media store's image thumbnails: image _id and path on one side, and the
 * thumbnail's image_id and file path on the other.
 */
package it.medieval.blueftp.thumbs;

import android.net.Uri;
import android.provider.MediaStore;

final class ThumbnailerSystemFieldsImage extends ThumbnailerSystemFields
{
	@Override
	public final Uri getMasterUri(final boolean internal)
	{
		return (internal ? MediaStore.Images.Media.INTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	}
	
	@Override
	public final Uri getSlaveUri(final boolean internal)
	{
		return (internal ? MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI : MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI);
	}
	
	@Override
	public final String[] getMasterColumns()
	{
		return (new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA });
	}
	
	@Override
	public final String[] getSlaveColumns()
	{
		// Index 0 must be the column holding the image's _id, because ThumbnailerSystem uses it
		// for the IN filter and for the lookup in its map.
		return (new String[] { MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA });
	}
	
	@Override
	public final String getThumnailKindField()
	{
		// Thumbnail rows are sorted by this column, so the several thumbnails of one image are
		// visited in kind order.
		return (MediaStore.Images.Thumbnails.KIND);
	}
}
