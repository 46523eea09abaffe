/*
 * A MatrixCursor that serves live-folder rows, one per file, and keeps each row's thumbnail as a
 * blob in the last column. addRow builds a row from a FileItem: the name, a "date - size"
 * description, a view intent URI with the file's MIME type, and either loaded thumbnail bytes or
 * an icon package and resource pair. The bytes live in the bitmap list, indexed by row position,
 * which getBlob and fillWindow read for the blob column. Rows whose thumbnail is not ready keep
 * its file in files, and requery() retries loading them.
 */
package it.medieval.blueftp;

import android.content.Intent;
import android.database.CursorWindow;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.LiveFolders;
import android.webkit.MimeTypeMap;

import it.medieval.blueftp.thumbs.Thumbnailer;
import it.medieval.blueftp.utily.Utily;
import it.medieval.library.file.FileItem;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

//
// ************  Custom MatrixCusor with image blob support
//

public final class LiveFolderCursor extends MatrixCursor
{
	private static final String		PACKAGE_NAME	= "it.medieval.blueftp";
	private static final String[]	COLUMNS			=
	{
		BaseColumns._ID,
		LiveFolders.NAME,
		LiveFolders.DESCRIPTION,
		LiveFolders.INTENT,
		LiveFolders.ICON_PACKAGE,
		LiveFolders.ICON_RESOURCE,
		LiveFolders.ICON_BITMAP,
	};
	
	/**
	 * Index of ICON_BITMAP, the only column written and read as a blob (6 here).
	 */
	private static final int		BITMAP_COL		= COLUMNS.length - 1;
	
	private final Uri				uri;
	/**
	 * One intent is reused for every row; only its URI string is stored, so later changes do not
	 * affect earlier rows.
	 */
	private final Intent			view_intent;
	
	private final String			thumb_path;
	/**
	 * One entry per added row, in row order, null when no thumbnail was loaded.
	 */
	private final ArrayList<byte[]>	bitmap;
	/**
	 * Per row, the thumbnail file still to be loaded, or null when none is pending.
	 */
	private final ArrayList<File>	files;
	
	//
	// constructors
	//
	
	public LiveFolderCursor(Uri notify_uri)
	{
		super(COLUMNS);
		
		view_intent	= new Intent(Intent.ACTION_VIEW);
		thumb_path	= Thumbnailer.getCachePath();
		bitmap		= new ArrayList<byte[]>();
		files		= new ArrayList<File>();
		uri			= notify_uri;
	}
	
	public LiveFolderCursor(Uri notify_uri, int initialCapacity)
	{
		super(COLUMNS, initialCapacity);
		
		view_intent	= new Intent(Intent.ACTION_VIEW);
		thumb_path	= Thumbnailer.getCachePath();
		bitmap		= new ArrayList<byte[]>(initialCapacity);
		files		= new ArrayList<File>();
		uri			= notify_uri;
	}
	
	/**
	 * Stops thumbnail generation for this cursor's uri before the cursor itself is closed.
	 */
	public final void close()
	{
		LiveFolderProvider.stopThumbnailer(uri);
		
		super.close();
	}
	
	//
	// return the current position blob
	//
	
	public final byte[] getBlob(int column)
	{
		// The blob column comes from the side list at the current position; other columns return
		// their string's bytes in the default charset.
		if (column == BITMAP_COL)
		{
			return bitmap.get(getPosition());
		}
		
		return (isNull(column)) ? null : getString(column).getBytes();
	}
	
	//
	// row helper
	//
	
	public final boolean addRow(FileItem item, DateFormat df)
	{
		Object[]	row;
		File		bmp_file;
		String		mime, ext, file_date, file_size, s_pack, s_resx;
		long		size, datetime;
		byte[]		bmp_data;
		boolean		require_thumb;
		
		ext = item.getFilename().getExtension(true).toLowerCase();
		
		mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		
		if (mime == null)
		{
			mime = "*/*";
		}
		
		datetime = item.getLastModified();
		
		if (datetime > 0L)
		{
			file_date = df.format(new Date(datetime));
		}
		else
		{
			file_date = null;
		}
		
		size = item.getSize();
		
		if (size >= 0L)
		{
			file_size = Utily.sizeString(size);
		}
		else
		{
			file_size = null;
		}
		
		view_intent.setDataAndType(getFileUri(item), mime);
		
		require_thumb = Thumbnailer.requireThumbnail(item);
		
		bmp_file	= (require_thumb) ?	thumbFile(item)		: null;
		bmp_data	= (require_thumb) ?	loadThumb(bmp_file)	: null;
		
		bitmap.add(bmp_data);
		// The file is remembered only when a thumbnail was wanted but could not be loaded, so
		// requery() knows what to retry.
		files.add((bmp_data == null) ? bmp_file : null);
		
		// The icon package and resource are set only when there is no bitmap, so a loaded
		// thumbnail replaces the drawable icon.
		s_pack		= (bmp_data == null) ? PACKAGE_NAME			: null;
		s_resx		= (bmp_data == null) ? getFileResource(item)	: null;
		
		row			=	new Object[COLUMNS.length];
		
		// The _ID is one-based: the first row gets 1, the second 2.
		row[0]		=	getCount() + 1;
		row[1]		=	item.getItemname();
		row[2]		=	joinStrings(file_date, file_size);
		row[3]		=	view_intent.toURI();
		row[4]		=	s_pack;
		row[5]		=	s_resx;
		
		super.addRow(row);
		
		// True means a thumbnail is needed but not yet on disk, so the caller can arrange a later
		// requery.
		return (require_thumb && bmp_data == null);
	}
	
	/**
	 * A pending file that now loads swaps its bytes into bitmap and clears its entry, so later
	 * requeries skip it.
	 */
	public final boolean requery()
	{
		File	bmp_file;
		byte[]	bmp_data;
		
		//
		// reload bitmap, replacing resources with loaded thumbs
		//
		
		for (int i = 0; i < files.size(); i++)
		{
			bmp_file = files.get(i);
			
			if (bmp_file != null)
			{
				bmp_data = loadThumb(bmp_file);
				
				if (bmp_data != null)
				{
					bitmap.set(i, bmp_data);
					files.set(i, null);
				}
			}
		}
		
		//
		// reload
		//
		
		return super.requery();
	}
	
	/**
	 * Fills the window itself so the blob column goes in through putBlob and every other column
	 * through putString. mPos is set to position - 1 so that moveToNext starts at the requested
	 * row, and it is restored afterwards.
	 */
	public final void fillWindow(int position, CursorWindow window)
	{
		int		i, oldpos, columnNum;
		Object	field;
		
		if (position < 0 || position >= getCount())
		{
			return;
		}
		
		window.acquireReference();
		
		try
		{
			oldpos	= mPos;
			mPos	= position - 1;
			
			window.clear();
			window.setStartPosition(position);
			
			columnNum = getColumnCount();
			
			window.setNumColumns(columnNum);
			
			while (moveToNext() && window.allocRow())
			{
				for (i = 0; i < columnNum; i++)
				{
					field = (i != BITMAP_COL) ? (Object)getString(i) : (Object)getBlob(i);
					
					if (field == null)
					{
						// A put that fails frees the row just allocated and leaves the column
						// loop.
						if (!window.putNull(mPos, i))
						{
							window.freeLastRow();
							break;
						}
					}
					else
					if (!((i != BITMAP_COL) ?
						window.putString((String)field, mPos, i) :
						window.putBlob((byte[])field, mPos, i))
						)
					{
						window.freeLastRow();
						break;
					}
				}
			}
			
			mPos = oldpos;
		}
		catch (final IllegalStateException e) { }
		finally
		{
			window.releaseReference();
		}
	}
	
	//
	// thumbnails helper
	//
	
	private final File thumbFile(FileItem item)
	{
		return thumbFile(Thumbnailer.thumbName(item));
	}
	
	private final File thumbFile(String thumb_name)
	{
		return new File(thumb_path, thumb_name);
	}
	
	private final byte[] loadThumb(File bmp_file)
	{
		int				len;
		FileInputStream	input;
		byte[]			bmp_data	= (byte[])null;
		
		try
		{
			// Files the Thumbnailer is still writing, and empty files, are skipped so no partial
			// image is read; any error yields null.
			if (bmp_file.exists() && !Thumbnailer.isWriting(bmp_file.getName()))
			{
				len = (int)bmp_file.length();
				
				if (len > 0)
				{
					input = new FileInputStream(bmp_file);
					
					try
					{
						bmp_data = new byte[len];
						
						input.read(bmp_data);
					}
					catch (Throwable e)
					{
						bmp_data = null;
					}
					finally
					{
						input.close();
					}
				}
			}
		}
		catch (Throwable e) { }
		
		return bmp_data;
	}
	
	//
	// helpers
	//
	
	private static final Uri getFileUri(FileItem item)
	{
		return (item == null) ?
			null
		:
			Uri.fromFile
			(
				new File
				(
					item.getOriginal().getPathname().toString(),
					item.getOriginal().getItemname()
				)
			);
	}
	
	/**
	 * e.g. ("a", "b") gives "a - b", ("a", null) gives "a", and two nulls give "".
	 */
	private static final String joinStrings(final String s1, final String s2)
	{
		return
			(s1 == null && s2 == null) ? "" :
			(s1 != null && s2 != null) ?
				(new StringBuilder(s1))
					.append(" - ")
					.append(s2)
					.toString()
			:
			(s1 != null) ? s1 : s2;
	}
	
	//
	// return drawable string
	//
	
	private static final String dws(String drawable_name)
	{
		// e.g. dws("file_image") gives "it.medieval.blueftp:drawable/file_image", the form a live
		// folder's ICON_RESOURCE column uses.
		return PACKAGE_NAME + ":drawable/" + drawable_name;
	}
	
	//
	// resources helpers
	//
	
	private static final String getFileResource(FileItem item)
	{
		String s;
		
		// Each known file type maps to its own drawable, and any other type gets file_unknown.
		switch (MediaManager.getFileType(item))
		{
			case IMAGE:			s = dws("file_image");			break;
			case AUDIO:			s = dws("file_audio");			break;
			case VIDEO:			s = dws("file_video");			break;
			case ARCHIVE:		s = dws("file_archive");		break;
			case DOC:			s = dws("file_doc");			break;
			case APP:			s = dws("file_app");			break;
			case FONT:			s = dws("file_font");			break;
			case THEME:			s = dws("file_theme");			break;
			case DATABASE:		s = dws("file_database");		break;
			case ARCHIVE_ISO:	s = dws("file_archive_iso");	break;
			case DOC_WEB:		s = dws("file_doc_web");		break;
			case DOC_CODE:		s = dws("file_doc_code");		break;
			case DOC_ADOBE:		s = dws("file_doc_adobe");		break;
			case DOC_CONFIG:	s = dws("file_doc_config");		break;
			case DOC_OFFICE:	s = dws("file_doc_office");		break;
			case APP_JAVA:		s = dws("file_app_java");		break;
			case APP_SCRIPT:	s = dws("file_app_script");		break;
			case APP_ANDROID:	s = dws("file_app_android");	break;
			case APP_LIBRARY:	s = dws("file_app_library");	break;
			
			default:			s = dws("file_unknown");		break;
		}
		
		return s;
	}
}
