/*
 * Content provider that serves local files by path: the URI path is taken directly as a file
 * system path. buildMimeUri makes such a URI under this provider's authority and can carry a MIME
 * type as a Base64 "mime" query parameter, which getType prefers over the file extension. openFile
 * turns a mode string into ParcelFileDescriptor flags, query returns one row of file metadata, and
 * insert, update and delete always throw.
 */
package it.medieval.blueftp;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import app.filesystem.DottedName;
import app.filesystem.FileItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public final class FileProvider
	extends
		ContentProvider
{
	/**
	 * Columns returned when query gets a null projection.
	 */
	private final static String[] defaultProjection = new String[] {
		OpenableColumns.DISPLAY_NAME,
		OpenableColumns.SIZE,
		MediaStore.MediaColumns.DATA,
		MediaStore.MediaColumns.MIME_TYPE,
		MediaStore.MediaColumns.DATE_MODIFIED
	};
	
	/**
	 * URL-safe, unpadded and unwrapped so the encoded text can sit in a query parameter without
	 * escaping; both directions use the platform default charset.
	 */
	private final static String decodeBase64(final String input)
	{
		return new String(Base64.decode(input, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE));
	}
	
	private final static String encodeBase64(final String input)
	{
		return Base64.encodeToString(input.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
	}
	
	/**
	 * The lowercased canonical class name, here it.medieval.blueftp.fileprovider, which has to
	 * equal the authority the provider is registered under.
	 */
	public final static String getAuthority()
	{
		return FileProvider.class.getCanonicalName().toLowerCase();
	}
	
	public final static Uri buildMimeUri(final Uri origin, final String mimeType)
	{
		final Uri.Builder builder = new Uri.Builder();
		
		builder.scheme(ContentResolver.SCHEME_CONTENT);
		builder.authority(getAuthority());
		// Only the encoded path of origin is kept; its scheme, authority and query are dropped.
		builder.encodedPath(origin.getEncodedPath());
		
		if (mimeType != null)
			builder.appendQueryParameter("mime", encodeBase64(mimeType));
		
		return builder.build();
	}
	
	public final static String getMimeFromUri(final Uri uri, final String defaultValue)
	{
		try
		{
			return getMimeFromPath(uri.getLastPathSegment(), defaultValue);
		}
		catch (final Throwable ignored) { }
		
		return null;
	}
	
	/**
	 * The "mime" parameter is used only when checkMimeParam is true; otherwise the type comes from
	 * the last path segment's extension.
	 */
	public final static String resolveMimeType(final Uri uri, final String defaultValue, final boolean checkMimeParam)
	{
		try
		{
			if (checkMimeParam)
			{
				final String mime = uri.getQueryParameter("mime");
				
				if (mime != null)
					return decodeBase64(mime);
			}
			
			return getMimeFromUri(uri, defaultValue);
		}
		catch (final Throwable ignored) { }
		
		return null;
	}
	
	public final static String getMimeFromSource(final FileItem source)
	{
		return getMimeFromSource(source, "*/*");
	}
	
	public final static String getMimeFromSource(final FileItem source, final String defaultValue)
	{
		try
		{
			return getMimeFromName(source.getDottedName(), defaultValue);
		}
		catch (final Throwable ignored) { }
		
		return null;
	}
	
	public final static String getMimeFromName(final DottedName fileName, final String defaultValue)
	{
		try
		{
			// The suffix is lowercased before the lookup so an upper-case extension such as JPG
			// still matches.
			return getMimeFromExtension(fileName.getSuffix(true).toLowerCase(), defaultValue);
		}
		catch (final Throwable ignored) { }
		
		return null;
	}
	
	public final static String getMimeFromPath(final String fileName, final String defaultValue)
	{
		return getMimeFromName(new DottedName(fileName), defaultValue);
	}
	
	public final static String getMimeFromExtension(final String extension, final String defaultValue)
	{
		try
		{
			final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			// A null or empty result from MimeTypeMap yields defaultValue.
			return type == null || type.isEmpty() ? defaultValue : type;
		}
		catch (final Throwable ignored) { }
		
		return null;
	}
	
	public final static String mergeMimeTypes(final String existingType, final String newType)
	{
		if (newType == null || newType.isEmpty())
			return existingType;
		else if (existingType == null || existingType.isEmpty())
			return newType;
		
		if (!existingType.startsWith("*/"))
		{
			final String[] split1 = existingType.split("/");
			final String[] split2 = newType.split("/");
			
			if (!split1[0].equalsIgnoreCase(split2[0]))
				return "*/*";
			else if (split1.length == 1 || split2.length == 1 || !split1[1].equalsIgnoreCase(split2[1]))
				return split1[0] + "/*";
		}
		
		return existingType;
	}
	
	/**
	 * Mode letters are read case-insensitively and their flags ORed, so rw gives read-only plus
	 * write-only, which together equal MODE_READ_WRITE, and wt gives write, create and truncate;
	 * any other letter, t together with a, or t or a without w throws.
	 */
	private final static int parseOpenMode(final String mode)
	{
		int res = 0;
		boolean truncate = false;
		boolean append = false;
		boolean write = false;
		
		for (final char c : mode.toLowerCase().toCharArray())
		{
			switch (c)
			{
				case 'r':
					res |= ParcelFileDescriptor.MODE_READ_ONLY;
					break;
					
				case 'w':
					res |= ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE;
					write = true;
					break;
					
				case 't':
					res |= ParcelFileDescriptor.MODE_TRUNCATE;
					truncate = true;
					break;
					
				case 'a':
					res |= ParcelFileDescriptor.MODE_APPEND;
					append = true;
					break;
					
				default:
					throw new IllegalArgumentException("Invalid openFile() mode given: [" + mode + "]");
			}
		}
		
		if (truncate && append)
			throw new IllegalArgumentException("Invalid openFile() mode with both TRUNCATE and APPEND given : [" + mode + "]");
		
		if (((truncate || append) && !write))
			throw new IllegalArgumentException("Invalid openFile() mode with TRUNCATE or APPEND and no WRITE given : [" + mode + "]");
		
		return res;
	}
	
	@Override
	public final int delete(final Uri uri, final String selection, final String[] selectionArgs)
	{
		throw new UnsupportedOperationException("DELETE not supported.");
	}
	
	@Override
	public final String getType(final Uri uri)
	{
		return resolveMimeType(uri, "application/octet-stream", true);
	}
	
	@Override
	public final Uri insert(final Uri uri, final ContentValues values)
	{
		throw new UnsupportedOperationException("INSERT not supported.");
	}
	
	@Override
	public final boolean onCreate()
	{
		return true;
	}
	
	@Override
	public final ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException
	{
		// The URI path is opened as given, so the file must exist unless the mode includes w,
		// which adds MODE_CREATE.
		return ParcelFileDescriptor.open(new File(uri.getPath()), parseOpenMode(mode));
	}
	
	@Override
	public final Cursor query(final Uri uri, final String[] pprojection, final String selection, final String[] selectionArgs, final String sortOrder)
	{
		final File src = new File(uri.getPath());
		// Columns the method does not know are skipped, so col and row stay aligned and the cursor
		// may have fewer columns than requested.
		final String[] projection = pprojection == null ? defaultProjection : pprojection;
		final ArrayList<String> col = new ArrayList<String>();
		final ArrayList<Object> row = new ArrayList<Object>();
		
		for (final String reqCol : projection)
		{
			switch (reqCol)
			{
				case OpenableColumns.DISPLAY_NAME:
					col.add(OpenableColumns.DISPLAY_NAME);
					row.add(src.getName());
					break;
					
				case OpenableColumns.SIZE:
					col.add(OpenableColumns.SIZE);
					// File.length gives 0 for a missing file.
					row.add(src.length());
					break;
					
				case MediaStore.MediaColumns.DATA:
					col.add(MediaStore.MediaColumns.DATA);
					row.add(src.getAbsolutePath());
					break;
					
				case MediaStore.MediaColumns.MIME_TYPE:
					col.add(MediaStore.MediaColumns.MIME_TYPE);
					row.add(getMimeFromUri(uri, "application/octet-stream"));
					break;
					
				case MediaStore.MediaColumns.DATE_MODIFIED:
					col.add(MediaStore.MediaColumns.DATE_MODIFIED);
					// The column is in seconds.
					row.add(src.lastModified() / 1000);
					break;
					
				default:
					break;
			}
		}
		
		// The cursor always holds exactly one row describing the file.
		final MatrixCursor ret = new MatrixCursor(col.toArray(new String[col.size()]), 1);
		ret.addRow(row.toArray(new Object[row.size()]));
		
		return ret;
	}
	
	@Override
	public final int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs)
	{
		throw new UnsupportedOperationException("UPDATE not supported.");
	}
}
