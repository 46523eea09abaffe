/*
 * Builds a shared cache that maps this app's thumbnail names for media files to thumbnail files
 * the Android media store has already made. cacherize checks the throttle date, then runs
 * sysCacherizeThumbs for images and audio, and for video when Bugs.isEclair() is true, each on the
 * internal and external volumes. Each run first reads media ids and paths, then reads the
 * thumbnail rows for those ids, and joins them by id. get reads the same Hashtable, which may be
 * filled by another thread.
 */
package it.medieval.blueftp.thumbs;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import it.medieval.blueftp.Bugs;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

final class ThumbnailerSystem
{	
	/**
	 * Twenty minutes in milliseconds: 20 * 60 * 1000 = 1,200,000.
	 */
	private static final long TIME_BETWEEN_UPDATES = 20L * 60L * 1000L;
	
	/**
	 * Start time in milliseconds of the last pass; 0 until the first pass, which therefore gets no
	 * date filter.
	 */
	private static long sys_old_date = 0L;
	
	private static final Object sys_lock = new Object();
	/**
	 * Keyed by Thumbnailer.thumbName of a media file; this class only ever adds entries.
	 */
	private static final Hashtable<String, File> sys_cache = new Hashtable<String, File>();
	
	//
	//	Cacherize system thumbs
	//
	
	public static final void cacherize(final Context context)
	{
		// -1 means a pass ran less than twenty minutes ago; otherwise this is the start of the
		// previous pass.
		final long my_date = ThumbnailerSystem.systemGetDate();
		
		// On the first call my_date is 0, so whole tables are scanned; later passes only look at
		// media added since the previous pass.
		if (my_date >= 0L)
		{
			ThumbnailerSystemFields sys_fields;
			
			sys_fields = new ThumbnailerSystemFieldsImage();
			ThumbnailerSystem.sysCacherizeThumbs(context, sys_fields, true, my_date);
			ThumbnailerSystem.sysCacherizeThumbs(context, sys_fields, false, my_date);
			
			sys_fields = new ThumbnailerSystemFieldsAudio();
			ThumbnailerSystem.sysCacherizeThumbs(context, sys_fields, true, my_date);
			ThumbnailerSystem.sysCacherizeThumbs(context, sys_fields, false, my_date);
			
			if (Bugs.isEclair())
			{
				sys_fields = new ThumbnailerSystemFieldsVideo();
				ThumbnailerSystem.sysCacherizeThumbs(context, sys_fields, true, my_date);
				ThumbnailerSystem.sysCacherizeThumbs(context, sys_fields, false, my_date);
			}
		}
	}
	
	//
	//	get
	//
	
	public static final File get(final String thumbName)
	{
		return ThumbnailerSystem.sys_cache.get(thumbName);
	}
	
	//
	//	Private area
	//
	
	private static final void sysCacherizeThumbs(final Context context, final ThumbnailerSystemFields fields, final boolean internal, final long date)
	{
		if ((context != null) && (fields != null))
		{
			final MultiThumbMap hm = new MultiThumbMap();
			Cursor cur = null;
			
			// Collect media files grouped by the id that links them to their thumbnails
			try
			{
				final String[] MASTER_COLUMNS = fields.getMasterColumns();
				final String where = ThumbnailerSystem.whereMaster(MASTER_COLUMNS, date);
				
				cur = context.getContentResolver().query(fields.getMasterUri(internal), MASTER_COLUMNS, where, null, null);
				
				// If the query throws or returns null, the Throwable is swallowed and hm stays
				// empty, so the thumbnail query below is skipped.
				if (cur.moveToFirst())
				{
					final int f_mid = cur.getColumnIndex(MASTER_COLUMNS[0]);
					final int f_data = cur.getColumnIndex(MASTER_COLUMNS[1]);
					
					do
					{
						hm.put(cur.getLong(f_mid), cur.getString(f_data));
					}
					while(cur.moveToNext());
				}
			}
			catch(final Throwable ex)
			{
			}
			finally
			{
				if (cur != null)
				{
					cur.close();
					cur = null;
				}
			}
			
			// Match each existing thumbnail file with the media files of the same id
			if (hm.isEmpty() == false)
			{
				try
				{
					final String[] SLAVE_COLUMNS = fields.getSlaveColumns();
					final String where = ThumbnailerSystem.whereSlave(SLAVE_COLUMNS, date, hm);

					// Sorting by the kind column fixes the order in which several thumbnails of
					// one id arrive; audio passes null, so the provider's default order is used.
					cur = context.getContentResolver().query(fields.getSlaveUri(internal), SLAVE_COLUMNS, where, null, fields.getThumnailKindField());
					
					if (cur.moveToFirst())
					{
						final int f_sid = cur.getColumnIndex(SLAVE_COLUMNS[0]);
						final int f_thumb = cur.getColumnIndex(SLAVE_COLUMNS[1]);
						
						do
						{
							final long SID = cur.getLong(f_sid);
							final String THUMB = cur.getString(f_thumb);
							final File thumb_file = new File(THUMB);
							
							// Thumbnail rows whose file is missing on disk are skipped, so a media
							// file can still be matched by a later row with the same id.
							if (Thumbnailer.fileExists(thumb_file) == true)
							{
								final ArrayList<String> temp_array = hm.get(SID);
								
								if (temp_array != null)
								{
									String thumb_hash;
									
									for(final String media_name : temp_array)
									{
										if (media_name != null)
										{
											thumb_hash = null;
											
											try
											{
												thumb_hash = Thumbnailer.thumbName(new File(media_name));
											}
											catch(final Throwable ex1)
											{
											}
											
											if (thumb_hash != null)
											{
												try
												{
													ThumbnailerSystem.sys_cache.put(thumb_hash, thumb_file);
													hm.remove(SID, media_name);
												}
												catch(final Throwable ex1)
												{
												}
											}
										}
									}
								}
							}
						}
						while(cur.moveToNext());
					}
				}
				catch(final Throwable ex)
				{
				}
				finally
				{
					if (cur != null)
					{
						cur.close();
						cur = null;
					}
				}
			}
		}
	}
	
	/**
	 * Example: columns {_id, _data} and date 90,000 ms give "(_id IS NOT NULL) AND (_data IS NOT
	 * NULL) AND (date_added > 90)".
	 */
	private static final String whereMaster(final String[] columns, final long date)
	{
		final StringBuilder sb = new StringBuilder();
		
		ThumbnailerSystem.whereNull(sb, columns);
		
		if (date > 0L)
		{
			sb.append((sb.length() == 0) ? "(" : " AND (");
			sb.append(MediaStore.MediaColumns.DATE_ADDED);
			sb.append(" > ");
			// DATE_ADDED is in seconds, the stored scan time in milliseconds.
			sb.append(date / 1000L);
			sb.append(')');
		}
		
		return (sb.toString());
	}
	
	/**
	 * The id list is added only when date > 0; on the first pass every thumbnail row with non-null
	 * columns is read. Example: ids 4 and 9 give "... AND (image_id IN (4,9))", in keySet order.
	 */
	private static final String whereSlave(final String[] columns, final long date, final MultiThumbMap hm)
	{
		final StringBuilder sb = new StringBuilder();
		
		ThumbnailerSystem.whereNull(sb, columns);
		
		if (date > 0L)
		{
			sb.append((sb.length() == 0) ? "(" : " AND (");
			sb.append(columns[0]);
			sb.append(" IN (");
			
			for(final long id : hm.keySet())
			{
				sb.append(id);
				sb.append(',');
			}
			
			// Turns the trailing comma into the closing parenthesis of the IN list. This needs at
			// least one id; the caller runs this only when hm is not empty.
			sb.setCharAt(sb.length() - 1, ')');
			sb.append(')');
		}
		
		return (sb.toString());
	}
	
	/**
	 * Adds one "(column IS NOT NULL)" group per non-null column, joined by AND; a null builder or
	 * column array leaves the builder unchanged.
	 */
	private static final void whereNull(final StringBuilder sb, final String[] columns)
	{
		if ((sb != null) && (columns != null))
		{
			for(final String c : columns)
			{
				if (c != null)
				{
					sb.append((sb.length() == 0) ? "(" : " AND (");
					sb.append(c);
					sb.append(" IS NOT NULL)");
				}
			}
		}
	}
	
	//
	//	System Date management
	//
	
	private static final long systemGetDate()
	{
		// The lock makes reading and updating the date one step, so two callers cannot both get
		// the same old date and both run a pass.
		synchronized(ThumbnailerSystem.sys_lock)
		{
			final long cur = System.currentTimeMillis();
			long old;
			
			// Example: last pass at 1,000,000 ms, now 1,500,000 ms; 500,000 < 1,200,000, so -1 is
			// returned and the date stays unchanged.
			if ((cur - ThumbnailerSystem.sys_old_date) < ThumbnailerSystem.TIME_BETWEEN_UPDATES)
			{
				old = -1L;
			}
			else
			{
				old = ThumbnailerSystem.sys_old_date;
				ThumbnailerSystem.sys_old_date = cur;
			}
			
			return (old);
		}
	}
}
