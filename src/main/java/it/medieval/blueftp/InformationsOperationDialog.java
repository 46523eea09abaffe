/*
 * Builds the information dialog for one file item taken from an InformationsOperation. The
 * constructor fills the values it can read at once (name, path, type, MIME, date, attribute flags)
 * and shows spinners or the "unknown" string for values the running operation computes later.
 * updateState then receives OperationState snapshots and replaces those placeholders: for a
 * directory it unpacks the file and folder counts and the total size, and for a file it shows the
 * two checksum strings once state.state is non-null. Tapping any value opens a small alert that
 * shows the full text and can copy it to the clipboard.
 */
package it.medieval.blueftp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.support.ResourceUtils;

import it.medieval.blueftp.utily.Utily;
import it.medieval.library.file.FileItem;
import it.medieval.library.file.search.SearchFileItem;
import it.medieval.library.file_operation.InformationsOperation;
import it.medieval.library.file_operation.Operation;
import it.medieval.library.file_operation.OperationState;

import java.text.DateFormat;
import java.util.Date;

//
// ************  InformationsOperation Dialog
//

public final class InformationsOperationDialog extends OperationDialog implements View.OnClickListener
{
	private final TextView		rname, name;
	private final TextView		rpath, path;
	private final TextView		type, mime, date;
	private final TextView		size;
	private final TextView		hidden, readable, writable, deletable;
	private final TextView		contains;
	private final TextView		md5, crc32;
	private final ProgressBar	size_w8, md5_w8, crc32_w8;
	
	/**
	 * All three are copied from the operation, or are null/false when the operation is not an
	 * InformationsOperation.
	 */
	private final FileItem		item;
	private final boolean		is_file, is_path;
	
	public InformationsOperationDialog(Context context, DialogInterface.OnClickListener listener, Operation op)
	{
		super(context, listener);
		
		// Stays null for any other Operation type, so item is null and the whole fill block below
		// is skipped, leaving the layout's own defaults.
		InformationsOperation	io = null;
		View					view;
		FileItem				oit;
		String					my_size_string;
		long					cur_size;
		
		//
		// setup stuffs
		//
		
		if (op instanceof InformationsOperation)
		{
			io = (InformationsOperation)op;
		}
		
		item	= (io != null) ? io.item	: null;
		is_file	= (io != null) ? io.is_file	: false;
		is_path	= (io != null) ? io.is_path	: false;
		
		//
		// init stuffs
		//
		
		view = setView(R.layout.file_info);
		
		builder.setTitle(R.string.context_both_info);
		builder.setIcon(MediaManager.getItemIcon(item));
		
		rname		= (TextView)	view.findViewById(R.id.file_info_id_rname);
		name		= (TextView)	view.findViewById(R.id.file_info_id_name);
		rpath		= (TextView)	view.findViewById(R.id.file_info_id_rpath);
		path		= (TextView)	view.findViewById(R.id.file_info_id_path);
		
		type		= (TextView)	view.findViewById(R.id.file_info_id_type);
		mime		= (TextView)	view.findViewById(R.id.file_info_id_mime);
		date		= (TextView)	view.findViewById(R.id.file_info_id_date);
		
		size_w8		= (ProgressBar)	view.findViewById(R.id.file_info_id_size_w8);
		size		= (TextView)	view.findViewById(R.id.file_info_id_size);
		
		hidden		= (TextView)	view.findViewById(R.id.file_info_id_hidden);
		readable	= (TextView)	view.findViewById(R.id.file_info_id_readable);
		writable	= (TextView)	view.findViewById(R.id.file_info_id_writable);
		deletable	= (TextView)	view.findViewById(R.id.file_info_id_deletable);
		contains	= (TextView)	view.findViewById(R.id.file_info_id_contains);
		
		md5_w8		= (ProgressBar)	view.findViewById(R.id.file_info_id_md5_w8);
		md5			= (TextView)	view.findViewById(R.id.file_info_id_md5);
		crc32_w8	= (ProgressBar)	view.findViewById(R.id.file_info_id_crc32_w8);
		crc32		= (TextView)	view.findViewById(R.id.file_info_id_crc32);
		
		// Every value view shares this listener, so onClick can pop up any field's full text,
		// titled with that view's tag.
		rname.setOnClickListener(this);
		name.setOnClickListener(this);
		rpath.setOnClickListener(this);
		path.setOnClickListener(this);
		
		type.setOnClickListener(this);
		mime.setOnClickListener(this);
		date.setOnClickListener(this);
		
		size.setOnClickListener(this);
		hidden.setOnClickListener(this);
		readable.setOnClickListener(this);
		writable.setOnClickListener(this);
		deletable.setOnClickListener(this);
		contains.setOnClickListener(this);
		
		md5.setOnClickListener(this);
		crc32.setOnClickListener(this);
		
		//
		// fill view as possbile
		//
		
		if (item != null)
		{
			// For a SearchFileItem, getOriginal() may carry a different path or name than the item
			// itself, and the original's rows are made visible only when they differ.
			if (item instanceof SearchFileItem)
			{
				oit = item.getOriginal();
				
				if (!oit.getPathname().equals(item.getPathname()))
				{
					rpath.setText(oit.getPathname().toString());
					view.findViewById(R.id.file_info_id_rpath_row).setVisibility(View.VISIBLE);
				}
				
				if (!oit.getItemname().equals(item.getItemname()))
				{
					rname.setText(oit.getItemname());
					view.findViewById(R.id.file_info_id_rname_row).setVisibility(View.VISIBLE);
				}
			}
			
			// The MIME row is hidden for anything that is not a file, matching getMime only being
			// called when is_file.
			if (!is_file)
			{
				view.findViewById(R.id.file_info_id_mime_row).setVisibility(View.GONE);
			}
			
			//
			// if is a file show the md5 hash and crc32 checksum rows, if is a path 
			// show the size and total files among the path
			//
			
			my_size_string	= ResourceUtils.getString(R.string.common_unknown);
			// cur_size stays 0 for paths or when getSize throws, and only a non-negative size
			// replaces the "unknown" text.
			cur_size		= 0L;
			
			// Any exception from getSize or the view calls is swallowed, so the size simply
			// remains "unknown".
			try
			{
				if (is_path)
				{
					size_w8.setVisibility(View.VISIBLE);
					
					view.findViewById(R.id.file_info_id_contains_row).setVisibility(View.VISIBLE);
				}
				else
				{
					cur_size = item.getSize();
					
					if (cur_size >= 0L)	my_size_string = getSizeString(cur_size);
				}
			}
			catch (Throwable e) { }
			
			if (is_file)
			{
				try
				{
					if (cur_size >= 0L)
					{
						// The bar's maximum counts 256-byte units, e.g. a 1,048,576-byte file
						// gives a max of 4096, which keeps it within an int for large files.
						md5_w8.setMax((int)(cur_size >>> 8));
					}
					else
					{
						// A negative size means the size is unknown, so the bar just spins without
						// a maximum.
						md5_w8.setIndeterminate(true);
					}
					
					view.findViewById(R.id.file_info_id_md5_row).setVisibility(View.VISIBLE);
					view.findViewById(R.id.file_info_id_crc32_row).setVisibility(View.VISIBLE);
				}
				catch (Throwable e) { }
			}
			
			//
			// show data
			//
			
			name.setText(item.getItemname());
			path.setText(item.getPathname().toString());
			
			type.setText(getType(item));
			
			if (is_file)
			{
				mime.setText(getMime(item));
			}
			
			date.setText(getDate(item));
			size.setText(my_size_string);
			
			//
			// display "unknown" until the operation reports results
			//
			
			if (is_path)
			{
				contains.setText(R.string.common_unknown);
			}
			
			if (is_file)
			{
				md5.setText(R.string.common_unknown);
				crc32.setText(R.string.common_unknown);
			}
			
			// Each attribute flag is shown as the localized yes or no string.
			hidden.setText((item.isHidden())		? R.string.common_yes : R.string.common_no);
			readable.setText((item.isReadable())	? R.string.common_yes : R.string.common_no);
			writable.setText((item.isWritable())	? R.string.common_yes : R.string.common_no);
			deletable.setText((item.isDeletable())	? R.string.common_yes : R.string.common_no);
		}
	}
	
	//
	// view listener
	//
	
	public final void onClick(final View v)
	{
		// Only TextViews are handled; any failure building or showing the alert, such as a tag
		// that is not a String, is swallowed.
		if (v instanceof TextView)
		{
			final TextView tv = (TextView)v;
			
			try
			{
				AlertDialog.Builder d = new AlertDialog.Builder(tv.getContext());
				
				d.setNegativeButton(R.string.common_cancel, null);
				
				d.setPositiveButton(R.string.common_clipboard,
					new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which)
						{
							// Uses the older android.text.ClipboardManager, copying the exact text
							// the view showed when the alert was opened.
							ClipboardManager clipboard =
								(ClipboardManager)tv.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
							
							clipboard.setText(tv.getText());
						}
					}
				);
				
				d.setTitle((String)v.getTag());
				d.setMessage(tv.getText());
				d.setIcon(R.drawable.mbox_info);
				
				d.show();
			}
			catch (Throwable e)	{ }
		}
	}
	
	//
	// operation view updater
	//
	
	public final void updateState(OperationState state)
	{
		long	packed;
		int		num_file, num_path;
		
		// Updates arriving after the dialog is dismissed are ignored, so the views are never
		// touched then.
		if (!isDismissed())
		{
			if (is_path)
			{
				// progress_total packs two counts: the low 32 bits are files and the high 32 bits
				// are directories, e.g. 0x0000000300000010 gives 16 files and 3 folders. The mask
				// literal widens to -1L, so the (int) cast is what keeps the low half.
				packed		= state.progress_total;
				num_file	= (int)(packed & (long)0xFFFFFFFF);
				num_path	= (int)(packed >>> 32);
				
				// For a path, progress_current carries the running total of bytes.
				size.setText(getSizeString(state.progress_current));
				contains.setText(
					String.format(ResourceUtils.getString(R.string.file_info_contains_mask),
					num_path, num_file)
				);
				
				// A non-null state.state ends the wait, so the spinner is hidden and the last
				// reported values stay on screen.
				if (state.state != null)
				{
					size_w8.setVisibility(View.GONE);
				}
			}
			else
			if (is_file)
			{
				// When done, source_file and destination_file carry the MD5 and CRC32 strings,
				// which replace the spinners; until then progress_current advances the MD5 bar
				// against the maximum set in the constructor.
				if (state.state != null)
				{
					md5.setText(state.source_file.toString());
					crc32.setText(state.destination_file.toString());
					
					md5_w8.setVisibility(View.GONE);
					crc32_w8.setVisibility(View.GONE);
					
					md5.setVisibility(View.VISIBLE);
					crc32.setVisibility(View.VISIBLE);
				}
				else
				{
					md5_w8.setProgress((int)state.progress_current);
				}
			}
		}
	}
	
	//
	// item info helper
	//
	
	private static final String getType(FileItem item)
	{
		// A file reads as the file label plus its type group in brackets, taken from the original
		// item; a path gets the path label, and anything else gets "unknown".
		return (item.isFile()) ?
		
			(new StringBuilder(ResourceUtils.getString(R.string.file_info_type_file)))
				.append(" (")
				.append(DialogType.typeString(MediaManager.getFileType(item.getOriginal()).getGroup()))
				.append(")").toString()
		:
			(item.isPath()) ?
			
				ResourceUtils.getString(R.string.file_info_type_path)
			:
				ResourceUtils.getString(R.string.common_unknown);
	}
	
	/**
	 * The extension is lowercased and looked up in Android's MimeTypeMap, with a null extension
	 * passed on as is; a failed lookup or a non-file falls back to "unknown".
	 */
	private static final String getMime(FileItem item)
	{
		String ret = null, ext;
		
		if (item.isFile())
		{
			ext = item.getFilename().getExtension(true);
			
			if (ext != null)
			{
				ext = ext.toLowerCase();
			}
			
			ret = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			
			if (ret != null)
			{
				return ret;
			}
		}
		
		return ResourceUtils.getString(R.string.common_unknown);
	}
	
	/**
	 * Zero, a negative timestamp, or an exception from getLastModified all give "unknown";
	 * otherwise it is a medium date and time in the default locale.
	 */
	private static final String getDate(FileItem item)
	{
		long		date;
		String		s;
		DateFormat	df;
		
		date = 0L;
		
		try
		{
			date = item.getLastModified();
		}
		catch (Throwable e) { }
		
		if (date > 0L)
		{
			df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
			
			s = df.format(new Date(date));
		}
		else
		{
			s = ResourceUtils.getString(R.string.common_unknown);
		}
		
		return s;
	}
	
	/**
	 * Below 1024 bytes only the byte string is shown; from 1024 up, e.g. 2048, the short size
	 * string is followed by the byte string in brackets.
	 */
	private static final String getSizeString(long size)
	{
		return (size >= 1024L) ?
		
			(new StringBuilder(Utily.sizeString(size)))
				.append(" (")
				.append(Utily.byteString(size))
				.append(")").toString()
		:
			Utily.byteString(size);
	}
}
