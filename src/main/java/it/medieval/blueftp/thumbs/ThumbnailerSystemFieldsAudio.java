/*
 * Links audio tracks to album art: the media table supplies the album id and path of each track,
 * and the albums table supplies the id and art path of each album. Every track of an album
 * therefore maps to the same cover file.
 */
package it.medieval.blueftp.thumbs;

import android.net.Uri;
import android.provider.MediaStore;

final class ThumbnailerSystemFieldsAudio extends ThumbnailerSystemFields
{
	@Override
	public final Uri getMasterUri(final boolean internal)
	{
		return (internal ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
	}
	
	@Override
	public final Uri getSlaveUri(final boolean internal)
	{
		return (internal ? MediaStore.Audio.Albums.INTERNAL_CONTENT_URI : MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI);
	}
	
	@Override
	public final String[] getMasterColumns()
	{
		// Order matters: ThumbnailerSystem reads index 0 as the join id and index 1 as the file
		// path.
		return (new String[] { MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA });
	}
	
	@Override
	public final String[] getSlaveColumns()
	{
		return (new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART });
	}
	
	@Override
	public final String getThumnailKindField()
	{
		// No sort column, so album rows come in the provider's default order.
		return (null);
	}
}
