/*
 * Builds a read-only details dialog for one entry taken from a VerifyTask, then fills in checksum,
 * size and content-count results as the task reports progress. The constructor inflates the layout
 * and wires every value view to the copy box. It reveals only the rows that apply (resolved name
 * and path, archive data, checksums, contents) and sets placeholder texts. The task later calls
 * bind with ProgressInfo updates. bind picks the directory-count path or the checksum path from
 * flags fixed in the constructor, and compares results with the archive entry's stored check
 * values.
 */
package it.medieval.blueftp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.archive.ProgressInfo;
import app.archive.ProgressTask;
import app.archive.VerifyTask;
import app.filesystem.FileItem;
import app.filesystem.FilePath;
import app.support.BaseDialog;
import app.support.ResourceUtils;
import app.tar.PlainArchiveInfo;
import app.virtualfs.VirtualItem;
import archive.ArchiveEntryInfo;
import archive.io.ArchiveFile;
import archive.io.ArchiveFileEntry;
import archive.zip.ZipEntryInfo;
import it.medieval.blueftp.utily.Utily;
import util.HexUtils;

import java.text.DateFormat;
import java.util.Date;

/**
 * Dialog showing file info and checksums.
 */
public final class FileInfoDialog 
	extends BaseDialog
	implements View.OnClickListener {  
	
	/**
	 * The entry we are showing info for.
	 */
	private final FileItem file;
	/**
	 * A task that is not a VerifyTask leaves file null and both flags false, so only the header
	 * and placeholder rows are set; the three final fields at the end then get false, null and 0.
	 */
	public FileInfoDialog(final Context context, DialogInterface.OnClickListener callback, ProgressTask task) {
  		super(context, callback);
  		this.file = task instanceof VerifyTask ? ((VerifyTask) task).entry : null;
  		this.showChecksums = task instanceof VerifyTask ? ((VerifyTask) task).needsChecksum : false; 
  		this.isDirectory = task instanceof VerifyTask ? ((VerifyTask) task).needsCount : false; 
   		final FileItem file = this.file;
   		final View dialog = inflateView(R.layout.file_info);
   		dialogBuilder.setTitle(R.string.context_both_info);
   		dialogBuilder.setIcon(FileIcons.iconForEntry(file));
   		relativeNameView = (TextView)dialog.findViewById(R.id.file_info_id_rname);
  		this.nameView = (TextView)dialog.findViewById(R.id.file_info_id_name);
  		relativePathView = (TextView)dialog.findViewById(R.id.file_info_id_rpath);
  		this.pathView = (TextView)dialog.findViewById(R.id.file_info_id_path);
  		this.archiveView = (TextView)dialog.findViewById(R.id.file_info_id_archive);
  		this.typeView = (TextView)dialog.findViewById(R.id.file_info_id_type);
   		this.mimeView = (TextView)dialog.findViewById(R.id.file_info_id_mime);
  		this.dateView = (TextView)dialog.findViewById(R.id.file_info_id_date);
  		this.sizeBar = (ProgressBar)dialog.findViewById(R.id.file_info_id_size_w8);
  		this.sizeView = (TextView)dialog.findViewById(R.id.file_info_id_size);
  		this.archiveCheckView = (TextView)dialog.findViewById(R.id.file_info_id_acheck);
    	final ProgressBar sizeBar = this.sizeBar;
   		this.archiveSizeView = (TextView)dialog.findViewById(R.id.file_info_id_asize);
   		this.archiveRatioView = (TextView)dialog.findViewById(R.id.file_info_id_aratio);
   		this.archiveCommentView = (TextView)dialog.findViewById(R.id.file_info_id_acomm);
    	this.hiddenView = (TextView)dialog.findViewById(R.id.file_info_id_hidden);
    	final TextView hiddenView = this.hiddenView;
  		this.readableView = (TextView)dialog.findViewById(R.id.file_info_id_readable);
    	final TextView readableView = this.readableView;
  		this.writableView = (TextView)dialog.findViewById(R.id.file_info_id_writable);
    	final TextView writableView = this.writableView;
    	this.deletableView = (TextView)dialog.findViewById(R.id.file_info_id_deletable);
    	final TextView deletableView = this.deletableView;
   		this.containsView = (TextView)dialog.findViewById(R.id.file_info_id_contains);
    	final TextView containsView = this.containsView;  		
   		this.md5Bar = (ProgressBar)dialog.findViewById(R.id.file_info_id_md5_w8);
  		this.md5View = (TextView)dialog.findViewById(R.id.file_info_id_md5);
    	final TextView md5View = this.md5View;
   		this.sha1Bar = (ProgressBar)dialog.findViewById(R.id.file_info_id_sha1_w8);
  		this.sha1View = (TextView)dialog.findViewById(R.id.file_info_id_sha1);
    	final TextView sha1View = this.sha1View;
   		this.authBar = (ProgressBar)dialog.findViewById(R.id.file_info_id_auth_w8);
  		this.authView = (TextView)dialog.findViewById(R.id.file_info_id_auth);
    	final TextView authView = this.authView;
   		this.crc32Bar = (ProgressBar)dialog.findViewById(R.id.file_info_id_crc32_w8);
  		this.crc32View = (TextView)dialog.findViewById(R.id.file_info_id_crc32);
  		// Every value view shares this click handler, so any shown value can be opened and copied;
  		// onClick titles its box with the view's tag.
  		this.relativeNameView.setOnClickListener(this);
  		this.nameView.setOnClickListener(this);
  		this.relativePathView.setOnClickListener(this);
  		this.pathView.setOnClickListener(this);
  		this.archiveView.setOnClickListener(this);
  		this.typeView.setOnClickListener(this);
  		this.mimeView.setOnClickListener(this);
  		this.dateView.setOnClickListener(this);
  		this.sizeView.setOnClickListener(this);
  		this.archiveCheckView.setOnClickListener(this);
  		this.archiveSizeView.setOnClickListener(this);
  		this.archiveRatioView.setOnClickListener(this);
  		this.archiveCommentView.setOnClickListener(this);
  		hiddenView.setOnClickListener(this);
  		readableView.setOnClickListener(this);
  		writableView.setOnClickListener(this);
  		deletableView.setOnClickListener(this);
  		containsView.setOnClickListener(this);  		
  		md5View.setOnClickListener(this);
  		sha1View.setOnClickListener(this);
  		authView.setOnClickListener(this);
  		this.crc32View.setOnClickListener(this);
   		// size stays 0 for directories and when getSize throws; archiveKind and check stay 0 and
   		// null unless an archive entry with entry info is found.
   		long size = 0L; int archiveKind = 0;
  		boolean hasCheck = false; String check = null;
  		if (file != null) {
   	  		// For a virtual item, the resolved path and name rows appear only when they differ
   	  		// from the item's own, so an item that resolves to itself shows neither row.
   	  		if (file instanceof VirtualItem) {
   				final FileItem resolved = file.resolve();
   				if (!resolved.copyPath().equals(file.copyPath())) {
   					relativePathView.setText(resolved.copyPath().toString());
   					dialog.findViewById(R.id.file_info_id_rpath_row).setVisibility(View.VISIBLE);
   				}				
				if (!resolved.getName().equals(file.getName())) {
   					relativeNameView.setText(resolved.getName());
   					dialog.findViewById(R.id.file_info_id_rname_row).setVisibility(View.VISIBLE);
				}
  			}
 	  		// Archive rows are keyed on the resolved item, and its source must be an ArchiveFile
 	  		// or the cast throws.
 	  		if (file.resolve() instanceof ArchiveFileEntry) {
  	   			final ArchiveFileEntry entry = (ArchiveFileEntry)file.resolve();
  	   			final ArchiveFile archive = (ArchiveFile)entry.getSource();
  	   			dialog.findViewById(R.id.file_info_id_archive_row).setVisibility(View.VISIBLE);
  				archiveView.setText(archive.getArchiveName());
  				final ArchiveEntryInfo zipInfo = entry.getEntryInfo();
  				if (zipInfo != null) {
  	  				// Only zip entries give a nonzero kind, taken from their AES version; every
  	  				// other info type gives 0, which hides the authentication row here and skips
  	  				// it in bind.
  	  				archiveKind = zipInfo instanceof ZipEntryInfo ? ((ZipEntryInfo)zipInfo).aesVersion : 0;
  	  				// Plain archive info counts as having no stored check, so its CRC field reads
  	  				// undefined and never colors the CRC32 result in bind.
  	  				hasCheck = !(zipInfo instanceof PlainArchiveInfo);
  	  				check = HexUtils.longToHex(zipInfo.crc);
  	  				if (hasCheck && check != null)
  	  	  				archiveCheckView.setText(check);
  	  				else
  	  	  				archiveCheckView.setText(R.string.common_undefined);
  	  				archiveSizeView.setText(formatSize(zipInfo.size));
  	  				archiveRatioView.setText(formatRatio(zipInfo.compressedSize, zipInfo.size));
  	  				final String comment = zipInfo.comment;
  	  				if (comment != null)
  	  	  				archiveCommentView.setText(comment);
  	  				else
  	  	  				archiveCommentView.setText(R.string.common_undefined);
 	   	  			// These four rows become visible only when entry info exists; bind tests
 	   	  			// archiveCheckView.isShown to decide whether to color results, so entries
 	   	  			// without info are never colored.
 	   	  			dialog.findViewById(R.id.file_info_id_acheck_row).setVisibility(View.VISIBLE);
 	   	  			dialog.findViewById(R.id.file_info_id_asize_row).setVisibility(View.VISIBLE);
 	   	  			dialog.findViewById(R.id.file_info_id_aratio_row).setVisibility(View.VISIBLE);
 	   	  			dialog.findViewById(R.id.file_info_id_acomm_row).setVisibility(View.VISIBLE);  					
  				}
  			}
 	  		// The mime row is hidden whenever checksums are not computed.
 	  		if (!showChecksums)
 	  			dialog.findViewById(R.id.file_info_id_mime_row).setVisibility(View.GONE);
 	  		// Stays the unknown text for directories, for a negative size, and when getSize
 	  		// throws.
 	  		String formatSize = ResourceUtils.getString2(R.string.common_unknown);
 	  		try {
  		   		if (!isDirectory) {
  		   			size = file.getSize();
  		   			if (size >= 0L) formatSize = formatSize(size);
  	 	  		} else {
 	  	  			// A directory's size arrives later through bind, so the spinner and the
 	  	  			// contains row are shown instead of reading a size now.
 	  	  			sizeBar.setVisibility(View.VISIBLE);
 	  		    	dialog.findViewById(R.id.file_info_id_contains_row).setVisibility(View.VISIBLE);
 	  			}
 	  		} catch (Throwable ignored) { }
 	  		try {
 	 	  		if (showChecksums) {
 	 	  			// The bar maximum is the size divided by 256, e.g. a 1048576-byte file gives
 	 	  			// 4096; a negative size switches the bar to indeterminate mode instead.
 	 	  			if (size >= 0L)
 	 	  				md5Bar.setMax((int)(size >>> 8));
 	 	  			else
 	 	  				md5Bar.setIndeterminate(true);
 	 	  			dialog.findViewById(R.id.file_info_id_md5_row).setVisibility(View.VISIBLE);
 	 	  			dialog.findViewById(R.id.file_info_id_sha1_row).setVisibility(View.VISIBLE);
 	 	  			dialog.findViewById(R.id.file_info_id_crc32_row).setVisibility(View.VISIBLE);
 	 	  			// The authentication row exists only for zip entries with a nonzero AES
 	 	  			// version.
 	 	  			if (archiveKind != 0)
 	 	  				dialog.findViewById(R.id.file_info_id_auth_row).setVisibility(View.VISIBLE);
 	  			}
 	  		} catch (Throwable ignored) { }
	  		// Name and path use the unresolved item, while the type line resolves it for its
	  		// subtype.
	  		this.nameView.setText(file.getName());
	  		this.pathView.setText(file.copyPath().toString());
	  		this.typeView.setText(describeType(file));
	  		if (showChecksums)
	  			this.mimeView.setText(describeMime(file));
	  		this.dateView.setText(formatDate(file));
	  		this.sizeView.setText(formatSize);
	  		if (isDirectory)
	  			containsView.setText(R.string.common_unknown);
	  		if (showChecksums) {
	  			md5View.setText(R.string.common_unknown);
	  			sha1View.setText(R.string.common_unknown);
	  			crc32View.setText(R.string.common_unknown);
	  			if (archiveKind != 0)
	  				authView.setText(R.string.common_unknown);
	  		}
	  		// The four flags are read once here and bind never refreshes them.
	  		hiddenView.setText(file.isHidden() ? R.string.common_yes : R.string.common_no);
	  		readableView.setText(file.isReadable() ? R.string.common_yes : R.string.common_no);
	  		writableView.setText(file.isWritable() ? R.string.common_yes : R.string.common_no);
	  		deletableView.setText(file.isDeletable() ? R.string.common_yes : R.string.common_no); 	  		
   		}
   		// Assigned last because they are final and depend on the archive branch above; bind reads
   		// them to pick and color results.
   		this.hasArchiveCheck = hasCheck;
   		this.expectedChecksum = check;
   		this.archiveKind = archiveKind;
   	}	
	/**
	 * When true, the MD5, SHA-1, CRC32 and mime rows are shown and bind fills them from the task's
	 * results.
	 */
	private final boolean showChecksums;
	/**
	 * <code>true</code> if the archive entry carries a check value to compare against.
	 */
	private final boolean hasArchiveCheck;
	/**
	 * The archive entry check string.
	 */
	private final String expectedChecksum;
	/**
	 * Tells whether the entry contents are being counted.
	 */
	private final boolean isDirectory;
	/**
	 * Each view is looked up once in the constructor and is also a click target for the copy box.
	 */
	private final TextView relativeNameView, nameView;
	private final TextView relativePathView, pathView;
	private final TextView mimeView;
	private final TextView archiveView;
	private final TextView typeView;
	private final TextView dateView;
	private final ProgressBar sizeBar;
	private final TextView sizeView;
	private final TextView readableView;
	private final TextView writableView;
	private final TextView deletableView;
	private final TextView containsView;
	private final TextView hiddenView;
	private final TextView archiveCheckView;
	/**
	 * The archive entry size.
	 */
	private final TextView archiveSizeView;
	/**
	 * The archive entry compression ratio.
	 */
	private final TextView archiveRatioView;
	/**
	 * The archive entry comment.
	 */
	private final TextView archiveCommentView;
	/**
	 * Each checksum has a spinner that bind hides when the final result arrives, making the value
	 * view visible at the same time.
	 */
	private final ProgressBar md5Bar;
	private final TextView md5View;
	private final ProgressBar sha1Bar;
	private final TextView sha1View;
	private final ProgressBar crc32Bar;
	private final TextView crc32View;
	private final ProgressBar authBar;
	private final TextView authView;
	/**
	 * The zip entry authentication kind: 0 shows no authentication row,
	 * 1 and 2 compare the authentication value, 2 skips the CRC32 comparison.
	 */
	private final int archiveKind;
	/**
	 * Sizes below 1024 bytes show only the byte count; larger sizes show the scaled form with the
	 * exact byte count in parentheses.
	 */
	private static final String formatSize(final long size) {
		if (size < 1024L)
			return Utily.byteString(size);
		return Utily.sizeString(size) + " (" + Utily.byteString(size) + ")";
	}
	/**
	 * A zero or negative time, including when getLastModified throws, gives the unknown text; any
	 * other time is formatted in the default locale's medium date and time style.
	 */
	private static final String formatDate(final FileItem file) {
  		String dt = ResourceUtils.getString2(R.string.common_unknown);
  		long lastModTime = 0L;
  		try {
  			lastModTime = file.getLastModified();
   		} catch (Throwable ignored) { }
  		if (lastModTime > 0L)
  			dt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(lastModTime));
  		return dt;		
	}
	/**
	 * A non-file is labelled as a path when it is a directory and as unknown otherwise; a file
	 * gets the file label with the resolved item's type description in parentheses.
	 */
	private static final String describeType(final FileItem file) {
  		if (!file.isFile()) {
  	  		if (file.isDirectory())
  	  			return ResourceUtils.getString2(R.string.file_info_type_path);
  			else
  				return ResourceUtils.getString2(R.string.common_unknown);
  		}
  		String type  = ResourceUtils.getString2(R.string.file_info_type_file);
  		type += " (";
  		type += TypeDialog.describeType(FileIcons.typeOf(file.resolve()));
  		type += ")";
		return type;		
	}	
	/**
	 * Gives the percentage saved, e.g. compressedSize 25 and size 100 give 75.000%. It is 0 when
	 * size is 0 or compressedSize is not below size.
	 */
	private static final String formatRatio(int compressedSize, int size) {
  		// Uses the default locale, so the decimal separator follows the device settings.
  		double ratio = 0.d;
		if (size != 0 && compressedSize < size)
			ratio = 100.d - (((double)compressedSize / (double)size) * 100.d);
		return String.format("%1.3f%%", ratio);				
	}
    /**
     * Only plain files get a mime lookup, and a null lookup falls back to the unknown text.
     */
    private static final String describeMime(final FileItem entry) {
   		if (!entry.isFile())
   			return ResourceUtils.getString2(R.string.common_unknown);
		final String mime = FileProvider.getMimeFromSource(entry, null);
		return mime != null ? mime : ResourceUtils.getString2(R.string.common_unknown);
	}
	@Override
	public final void onClick(View view) {
		// Clicks on other views are ignored. The title is the view's tag cast to String, so a tag
		// of another type throws; that and any other failure here is swallowed and no box appears.
		if (view instanceof TextView) {
			final TextView textView = (TextView)view;
			try {
  				final AlertDialog.Builder ab = new AlertDialog.Builder(textView.getContext());
				ab.setNegativeButton(R.string.common_cancel, null);
				// Copies the text as it reads when the button is pressed, through the text-based
				// ClipboardManager.
				ab.setPositiveButton(R.string.common_clipboard, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						((ClipboardManager)textView.getContext().getSystemService(Context.CLIPBOARD_SERVICE)).setText(textView.getText());
					}					
				});
				ab.setTitle((String)view.getTag());
        		ab.setMessage(textView.getText());
				ab.setIcon(R.drawable.mbox_info);
				ab.show();
			} catch (Throwable ignored) { }
		}			
	}
	@Override
	public final void bind(ProgressInfo info) {	
 		// Updates that arrive after the dialog is dismissed are dropped.
 		if (isDismissed())
			return;
    	// Directory mode: bytesTotal packs two 32-bit counts with the high half first, e.g. (3L <<
    	// 32) | 5 passes 3 and 5 to the contains mask; bytesDone is the running size. A non-null
    	// name marks the end and hides the spinner.
    	if (isDirectory) {
    		final long tot = info.bytesTotal;
    		sizeView.setText(formatSize(info.bytesDone));
    		containsView.setText(String.format(ResourceUtils.getString2(R.string.file_info_contains_mask), Integer.valueOf((int)((tot >>> 32L) & 0xFFFFFFFF)), Integer.valueOf((int)(tot & 0xFFFFFFFF))));
    		if (info.name != null)
    			sizeBar.setVisibility(View.GONE);
    	} else if (showChecksums) {
    		// Checksum mode: a null name is a progress tick that only moves the MD5 bar, the name
    		// "none" makes every row read undefined, and any other name carries results.
    		final String fileName = info.name;
    		if (fileName != null) {
    			if (!fileName.equals("none")) {
					final FilePath dir = info.dir;
					final String ldir;
       				final String resultStr = info.result.toString();
       				final String itemStr = info.item.toString();
       				final String[] results = resultStr.split("\n");
    				final String[] items = itemStr.split("\n");
    				String lmd5 = "", lsha1 = "";
    				if (dir != null)
    					ldir = dir.asString();
					else
						ldir = "";
    				// The SHA-1 row shows the text of info.dir, or an empty string when dir is
    				// null.
    				lsha1 = ldir;
    				String lcrc32 = "", lexpectedAuth = "", lauth = "";    			
    				if (lsha1 == null || lsha1.length() <= 0)
    					lsha1 = "";
    				if (results.length > 0)
    					lcrc32 = results[0];
    				else
    					lcrc32 = "";    					
    				if (items.length > 0)
    					lmd5 = items[0];
    				else
    					lmd5 = "";
    				// Authentication lines are read only for zip AES entries; lauth stays empty
    				// when the item string has a single line.
    				if (results.length > 1 && archiveKind != 0)
    					lexpectedAuth = results[1];
    				else
    					lexpectedAuth = "";
    				if (items.length > 1 && archiveKind != 0)
    					lauth = items[1];
    				md5View.setText(lmd5);
    				sha1View.setText(lsha1);
    				crc32View.setText(lcrc32);
    				if (archiveKind != 0)
    					authView.setText(lauth);
    				// Kind 2 leaves the CRC32 uncolored. Other kinds show it bold, green when it
    				// matches the stored check ignoring case and red otherwise.
    				if (archiveCheckView.isShown() && hasArchiveCheck && expectedChecksum != null) {
    					switch (archiveKind) {
    					case 2:
    						break;
    					default:
    						crc32View.setTypeface(crc32View.getTypeface(), Typeface.BOLD);
    						crc32View.setTextColor(expectedChecksum.equalsIgnoreCase(lcrc32) ? Color.GREEN : Color.RED);
    						break;
    					}
  					}
        			// For kinds 1 and 2, the authentication value is colored by comparing the
        			// computed and expected lines ignoring case; two empty strings count as a
        			// match.
        			if (archiveCheckView.isShown()) {
        				int color = Color.GREEN;
   						switch (archiveKind) {
   						default:
    						break;
    					case 1:
    					case 2:
	        					color = lexpectedAuth.equalsIgnoreCase(lauth) ? Color.GREEN : Color.RED;
    					    	authView.setTypeface(authView.getTypeface(), Typeface.BOLD);
    							authView.setTextColor(color);
    						break;
   						}
        			}
    			} else {
    				md5View.setText(R.string.common_undefined);
    				sha1View.setText(R.string.common_undefined);    			
    				crc32View.setText(R.string.common_undefined);
    				if (archiveKind != 0)
    					authView.setText(R.string.common_unknown);   
    			}
    			// Any non-null name ends the wait: spinners hide and value views show, whether or
    			// not results arrived.
    			md5Bar.setVisibility(View.GONE);
    			sha1Bar.setVisibility(View.GONE);    		
    			crc32Bar.setVisibility(View.GONE);
    			md5View.setVisibility(View.VISIBLE);
    			sha1View.setVisibility(View.VISIBLE);
    			crc32View.setVisibility(View.VISIBLE);
    			if (archiveKind != 0) {
       				authBar.setVisibility(View.GONE);
       				authView.setVisibility(View.VISIBLE);   				
    			}
    		} else 
				md5Bar.setProgress((int)info.bytesDone);
    	}    		
  	}	
}
