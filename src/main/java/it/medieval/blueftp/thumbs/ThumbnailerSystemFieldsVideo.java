/*
 * Links videos to video thumbnails. The thumbnail table's URIs and column names are read by
 * reflection, so this class loads even where that table's class is absent, and in that case every
 * value stays null. ThumbnailerSystem uses this class only when Bugs.isEclair() is true.
 */
package it.medieval.blueftp.thumbs;

import android.net.Uri;
import android.provider.MediaStore;

final class ThumbnailerSystemFieldsVideo extends ThumbnailerSystemFields
{	
	private static final Uri INTERNAL_CONTENT_URI;
	private static final Uri EXTERNAL_CONTENT_URI;
	private static final String VIDEO_ID;
	private static final String DATA;
	private static final String KIND;
	
	static
	{
		// Looked up by reflection, the class may be missing on older platforms
		
		Uri uri_i = null;
		Uri uri_e = null;
		String vid_id = null;
		String data = null;
		String kind = null;
		
		try
		{
			// A nested class is looked up by its binary name, with $ between the outer and the
			// nested class names.
			final Class<?> cls = Class.forName("android.provider.MediaStore$Video$Thumbnails");
			
			// Basic and vital fields
			uri_i = (Uri) cls.getField("INTERNAL_CONTENT_URI").get(null);
			uri_e = (Uri) cls.getField("EXTERNAL_CONTENT_URI").get(null);
			vid_id = (String) cls.getField("VIDEO_ID").get(null);
			data = (String) cls.getField("DATA").get(null);
			
			// Extra field, optional
			kind = (String) cls.getField("KIND").get(null);
		}
		catch(final Throwable ex)
		{
			// Not available on this platform
			uri_i = null;
			uri_e = null;
			vid_id = null;
			data = null;
			kind = null;
		}
		
		// Static finals must be assigned exactly once, so the values are gathered in locals first
		// and assigned here.
		INTERNAL_CONTENT_URI = uri_i;
		EXTERNAL_CONTENT_URI = uri_e;
		VIDEO_ID = vid_id;
		DATA = data;
		KIND = kind;
	}
	
	@Override
	public final Uri getMasterUri(final boolean internal)
	{
		return (internal ? MediaStore.Video.Media.INTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
	}
	
	@Override
	public final Uri getSlaveUri(final boolean internal)
	{
		// Null for either volume when the reflective lookup failed.
		return (internal ? INTERNAL_CONTENT_URI : ThumbnailerSystemFieldsVideo.EXTERNAL_CONTENT_URI);
	}
	
	@Override
	public final String[] getMasterColumns()
	{
		return (new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA });
	}
	
	@Override
	public final String[] getSlaveColumns()
	{
		// Both entries are null when the lookup failed.
		return (new String[] { ThumbnailerSystemFieldsVideo.VIDEO_ID, DATA });
	}
	
	@Override
	public final String getThumnailKindField()
	{
		return (KIND);
	}
}
