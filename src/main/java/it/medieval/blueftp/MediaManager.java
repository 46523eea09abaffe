/*
 * Classifies files for display by mapping their lowercase extension to a FileType and an icon
 * resource, and recognizes four fixed device directories for path icons and path types. The static
 * initializer flattens the DATA table into a hash map from extension to row before any lookup
 * runs, and resolves the directory paths from Environment. getItemIcon dispatches to getFileIcon
 * or getPathIcon depending on whether the item is a file or a path. Every drawable is fetched
 * through one shared ImageCache by resource id.
 */
package it.medieval.blueftp;

import android.graphics.drawable.Drawable;
import android.os.Environment;

import it.medieval.blueftp.utily.ImageCache;
import it.medieval.library.file.FileItem;
import it.medieval.library.file.Filename;
import it.medieval.library.file.Pathname;
import it.medieval.library.file.local.LocalFileSystem;

import java.util.HashMap;

public final class MediaManager {

	/**
	 * Being null, it makes the static initializer register the UNKNOWN row under the null key,
	 * which is what lookups hit when an item has no filename.
	 */
	private final static String EXT_UNKNOWN[] = null;
	private final static String EXT_IMAGE[] = {
		"ico",  "gif",  "jpg",   "png",  "bm",   "bmp",  "dib",  "tif",  "tiff",
		"tga",  "wbm",  "wbmp",  "jpeg", "jps",  "pcx",  "cdr",  "rle",  "svg",
		"svgz", "jp2",  "j2c",   "j2k",  "jpc",  "jpx",  "jif",  "jpe",  "mac",
		"pcd",  "psd",  "xbm",   "emf",  "wmf",  "pct",  "pbm",  "psp",  "pspimage",
		"fif",  "g3",   "jfif",  "jfif-tbni",    "pgm",  "pic",  "pict", "pm",
		"pnm",  "ppm",  "qif",   "qti",  "qtif", "ras",  "rast", "rf",
		"rgb",  "svf",  "svg",   "x-png"
	};
	private final static String EXT_AUDIO[] = {
		"mp1",  "mp2",  "mp3",  "mpu",  "mpa",  "mpga", "m4a",  "m4p", "m4b",
		"m4r",  "aac",  "amr",  "awb",  "mid",  "midi", "wav",  "wave",
		"wma",  "mmf",  "xmf",  "mxmf", "aif",  "aiff", "aifc", "ogg",
		"oga",  "ac3",  "au",   "nrt",  "qcp",  "rmf",  "pmr",  "cmf",
		"imy",  "emy",  "ra",   "ram",  "gsd",  "gsm",  "it",   "jam",
		"kar",  "la",   "lam",  "mod",  "my",   "pfunk","rmi",  "rmm",
		"rmp",  "rng",  "s3m",  "sid",  "snd"
	};
	private final static String EXT_VIDEO[] = {
		"3gp",  "3g2",  "3gpp", "3gp2", "3gpp2","mpg",  "mpeg", "mp4", "m4v",
		"flv",  "f4v",  "f4p",  "f4a",  "f4b",  "rm",   "rv",   "rmvb",
		"wmv",  "asf",  "avi",  "mov",  "qt",   "qtc",  "afl",  "asx",
		"avs",  "dif",  "dl",   "dv",   "dvi",  "fli",  "gl",   "isu",
		"mjpg", "movie","mv",   "scm"
	};
	private final static String EXT_ARCHIVE[] = {
		"zip",  "gzip", "gz",   "z",    "tar",  "tgz",  "taz",  "rar",  "bz",
		"boz",  "bz2",  "cab",  "7z",   "lha",  "lhz",  "lzh",  "lhx",  "arj",
		"arc",  "ace",  "deb",  "pak",  "rpm",  "zoo",  "gtar", "lzma",
		"lzx",  "shar"
	};
	private final static String EXT_ARCHIVE_ISO[] = {
		"iso",  "img",  "bin",  "mdf",  "nrg",  "cdi",  "daa",  "dmg",  "cdi",
		"b5i",  "bwi",  "pdi",  "uif",  "dump"
	};
	private final static String EXT_DOC[] = {
		"txt",  "log",  "nfo",  "chm",  "hlp",  "boo",  "book", "lst",  "list",
		"ltx",  "tsv"
	};
	private final static String EXT_DOC_WEB[] = {
		"htm",  "html", "htmls","htt",  "xml",  "xhtml","mhtml","shtml","css",
		"url",  "kmz",  "kml",  "hta",  "acgi"
	};
	private final static String EXT_DOC_CODE[] = {
		"bas",  "cs",   "cpp",  "c",    "cc",   "c++",  "cxx",  "h",    "hh",
		"hpp",  "pl",   "pm",   "cgi",  "php",  "php3", "php4", "php5", "ph3",
		"ph4",  "ph5",  "java", "jav",  "jsp",  "js",   "vbs",  "vbe",  "vb",
		"asp",  "aspx", "manifest","xaml","csproj","vbproj","vsmacros",
		"rb",   "rbw",  "py",   "pyw",  "pyc",  "pyo",  "pyd",  "s",    "asm",
		"lsp",  "pas",  "p",    "tcl"
	};
	private final static String EXT_DOC_ADOBE[] = {
		"pdf",  "ps",   "eps",  "epi",  "ai",   "epsf", "epsi"
	};
	private final static String EXT_DOC_CONFIG[] = {
		"ini",  "inf",  "conf", "config", "cfg","reg",  "prop", "properties",
		"ins",  "isp"
	};
	private final static String EXT_DOC_OFFICE[] = {
		"dotx", "dotm", "dot",  "doc",  "docx", "docm", "odt",  "rt",   "rtf",
		"rtx",  "wpd",  "wps",  "xls",  "xlsx", "xlsm", "csv",  "mdb",  "ods",
		"xltx", "xltm", "xlt",  "dbf",  "ppt",  "pptx", "pptm", "ppsx", "pps",
		"ppsm", "pwz",  "wri"
	};
	private final static String EXT_APP[] = {
		"sis",  "sisx", "exe",  "com",  "swf",  "app",  "msc",  "msi",  "pif",
		"scr",  "hqx",  "pyc"
	};
	private final static String EXT_APP_JAVA[] = {
		"jar",  "jad",  "alx",  "cod",  "war",  "ear",  "class"
	};
	private final static String EXT_APP_SCRIPT[] = {
		"sh",   "rc",   "bat",  "csh",  "ksh",  "mst",  "cmd",  "ws",   "wsf",
		"bsh",  "el",   "hlb",  "plx",  "rexx", "tcsh", "zsh"
	};
	private final static String EXT_APP_ANDROID[] = {
		"apk",  "dex",  "odex"
	};
	private final static String EXT_APP_LIBRARY[] = {
		"lib",  "dll",  "ocx",  "so",   "a",    "la",   "library", "dylib",
		"cpl"
	};
	private final static String EXT_FONT[] = {
		"ttf",  "ttc",  "fon",  "fnt",  "font", "fot",  "otf",  "pfm",  "pfb"
	};
	private final static String EXT_THEME[] = {
		"thm",  "nth",  "utz",  "mif",  "sdt",  "col",  "scs"
	};
	private final static String EXT_DATABASE[] = {
		"db",   "dat",  "bak",  "bk",   "idx",  "mdf",  "dbf"
	};
	
	
	/**
	 * The ten group constants are declared in the order of their group numbers 0 to 9, so a
	 * group's ordinal equals its number, which getGroup relies on.
	 */
	public static enum FileType {
		IMAGE(0), AUDIO(1), VIDEO(2), ARCHIVE(3), DOC(4), APP(5), FONT(6), THEME(7), DATABASE(8), UNKNOWN(9),
		
		/**
		 * Sub types reuse their group's upper bits: DOC is 4 << 16 = 0x40000, so DOC_CODE with sub
		 * type 2 is 0x40002.
		 */
		ARCHIVE_ISO(ARCHIVE,1),
		DOC_WEB(DOC,1),DOC_CODE(DOC,2),DOC_ADOBE(DOC,3),DOC_CONFIG(DOC,4),DOC_OFFICE(DOC,5),
		APP_JAVA(APP,1),APP_SCRIPT(APP,2),APP_ANDROID(APP,3),APP_LIBRARY(APP,4);
		
		// Group index in the upper 16 bits, sub type in the lower 16 bits.
		private final int value;
		
		public final static FileType fromValue( final int value ) {
			// Linear search over all constants; a value matching none returns UNKNOWN rather than
			// null.
			for( FileType ft : values() ) {
				if( ft.value == value ) {
					return ft;
				}
			}
			return UNKNOWN;
		}
		
		public final static int getValue( final FileType ft ) {
			return ft.value;
		}
		
		private FileType( final int group ) {
			// The mask limits the group number to 16 bits before shifting.
			value = ( 0xFFFF & group ) << 16;
		}
		
		private FileType( final FileType group, final int subType ) {
			value = group.value | ( 0xFFFF & subType );
		}
		
		public final FileType getGroup() {
			// Recovers the group ordinal from the upper bits: 0x40002 >>> 16 is 4, and values()[4]
			// is DOC; a group constant returns itself.
			return values()[ ( value >>> 16 ) ];
		}
		
		public final int getSubType() {
			// Zero for the ten group constants, 1 or more for the finer kinds.
			return ( value & 0xFFFF );
		}
	}

	
	public static enum PathType {
		/**
		 * SYSTEM, DATA, CACHE and SDCARD stand for exact matches with the root, data, download
		 * cache and external storage directories; every other path is NORMAL.
		 */
		SDCARD, SYSTEM, CACHE, DATA, NORMAL
	}

	
	/**
	 * An extension listed in more than one array ends up with the row that comes later here,
	 * because HashMap.put replaces earlier entries: "pyc" resolves to APP rather than DOC_CODE,
	 * "mdf" to DATABASE rather than ARCHIVE_ISO, and "pm" to DOC_CODE rather than IMAGE.
	 */
	private final static Record DATA[] = {
		new Record( FileType.IMAGE,      R.drawable.file_image,      EXT_IMAGE ),
		new Record( FileType.AUDIO,      R.drawable.file_audio,      EXT_AUDIO ),
		new Record( FileType.VIDEO,      R.drawable.file_video,      EXT_VIDEO ),
		new Record( FileType.ARCHIVE,    R.drawable.file_archive,    EXT_ARCHIVE ),
		new Record( FileType.ARCHIVE_ISO,R.drawable.file_archive_iso,EXT_ARCHIVE_ISO ),
		new Record( FileType.DOC,        R.drawable.file_doc,        EXT_DOC ),
		new Record( FileType.DOC_WEB,    R.drawable.file_doc_web,    EXT_DOC_WEB ),
		new Record( FileType.DOC_CODE,   R.drawable.file_doc_code,   EXT_DOC_CODE ),
		new Record( FileType.DOC_ADOBE,  R.drawable.file_doc_adobe,  EXT_DOC_ADOBE ),
		new Record( FileType.DOC_CONFIG, R.drawable.file_doc_config, EXT_DOC_CONFIG ),
		new Record( FileType.DOC_OFFICE, R.drawable.file_doc_office, EXT_DOC_OFFICE ),
		new Record( FileType.APP,        R.drawable.file_app,        EXT_APP ),
		new Record( FileType.APP_JAVA,   R.drawable.file_app_java,   EXT_APP_JAVA ),
		new Record( FileType.APP_SCRIPT, R.drawable.file_app_script, EXT_APP_SCRIPT ),
		new Record( FileType.APP_ANDROID,R.drawable.file_app_android,EXT_APP_ANDROID ),
		new Record( FileType.APP_LIBRARY,R.drawable.file_app_library,EXT_APP_LIBRARY ),
		new Record( FileType.FONT,       R.drawable.file_font,       EXT_FONT ),
		new Record( FileType.THEME,      R.drawable.file_theme,      EXT_THEME ),
		new Record( FileType.DATABASE,   R.drawable.file_database,   EXT_DATABASE ),
		new Record( FileType.UNKNOWN,    R.drawable.file_unknown,    EXT_UNKNOWN )
	};

	/**
	 * Relies on the UNKNOWN row staying last in DATA; it supplies the icon and type whenever an
	 * extension has no entry.
	 */
	private final static Record NULL = DATA[ DATA.length - 1 ];
	
	private final static ImageCache cache = new ImageCache();
	/**
	 * Keys are extensions exactly as spelled in the arrays, all lowercase, plus the null key for
	 * UNKNOWN, which HashMap accepts.
	 */
	private final static HashMap<String, Record> lookup = new HashMap<String, Record>();
	
	private final static Pathname p_root;
	private final static Pathname p_data;
	private final static Pathname p_cache;
	private final static Pathname p_external;
	
	
	static {
		int i;
		
		for( i = 0; i < DATA.length; i++ ) {
			final Record rec = DATA[i];
			// Every row but UNKNOWN has an extension array; UNKNOWN goes under the null key.
			if( rec.exts != null ) {
				for( String ext : rec.exts ) {
					lookup.put( ext, rec );
				}
			} else {
				lookup.put( null, rec );
			}
		}
		
		// Absolute paths are taken once at class load, and the comparisons below use exact
		// equality, so subdirectories of these never match.
		p_root     = new Pathname( Environment.getRootDirectory().getAbsolutePath() );
		p_data     = new Pathname( Environment.getDataDirectory().getAbsolutePath() );
		p_cache    = new Pathname( Environment.getDownloadCacheDirectory().getAbsolutePath() );
		p_external = new Pathname( Environment.getExternalStorageDirectory().getAbsolutePath() );
	}

	
	private final static Drawable getGhostIcon() {
		return cache.getData( R.drawable.file_ghost );
	}
	
	
	public final static Drawable getPathIcon( final FileItem item ) {
		
		// Only items whose file system is the local singleton, compared by identity, can match a
		// device directory; items from any other file system get path_none.
		if( item != null && item.getFileSystem() == LocalFileSystem.getInstance() ) {
			Pathname pathname = item.asPathname();
			
			if( p_root.equals( pathname ) ) {
				return cache.getData( R.drawable.path_root );
			} else if( p_data.equals( pathname ) ) {
				return cache.getData( R.drawable.path_data );
			} else if( p_cache.equals( pathname ) ) {
				return cache.getData( R.drawable.path_cache );
			} else if( p_external.equals( pathname ) ) {
				return cache.getData( R.drawable.path_external );
			}
		}
		
		return cache.getData( R.drawable.path_none );
	}
	
	
	public final static Drawable getFileIcon( final FileItem item ) {
		final Filename filename = ( item != null ) ? item.getFilename() : null;
		// Lowercasing lets "PHOTO.JPG" find the "jpg" entry; a null item or filename queries the
		// null key and gets the UNKNOWN row, and an unlisted extension falls back to NULL.
		Record rec = lookup.get( ( filename != null ) ? filename.getExtension( true ).toLowerCase() : null );
		return cache.getData( ( rec != null ) ? rec.icon : NULL.icon );
	}
	
	
	public final static Drawable getItemIcon( final FileItem item ) {
		// Takes the file and path flags from the item itself; a null item gives the ghost icon.
		return ( item != null ) ? getItemIcon( item, item.isFile(), item.isPath() ) : getGhostIcon();
	}
	
	
	public final static Drawable getItemIcon( final FileItem item, final boolean is_file, final boolean is_path ) {
		if( item != null ) {
			// The file flag wins when both are set; an item that is neither gets the ghost icon.
			if( is_file ) {
				return getFileIcon( item );
			} else if( is_path ) {
				return getPathIcon( item );
			}
		}
		
		return getGhostIcon();
	}
	
	
	public final static PathType getPathType( final FileItem item ) {
		
		// Same directory checks as getPathIcon, returning a PathType instead of an icon.
		if( item != null && item.getFileSystem() == LocalFileSystem.getInstance() ) {
			Pathname pathname = item.asPathname();
			
			if( p_root.equals( pathname ) ) {
				return PathType.SYSTEM;
			} else if( p_data.equals( pathname ) ) {
				return PathType.DATA;
			} else if( p_cache.equals( pathname ) ) {
				return PathType.CACHE;
			} else if( p_external.equals( pathname ) ) {
				return PathType.SDCARD;
			}
		}
		
		return PathType.NORMAL;
	}
	
	
	public final static FileType getFileType( final FileItem item ) {
		final Filename filename = ( item != null ) ? item.getFilename() : null;
		// Same lookup as getFileIcon, so a missing filename or an unlisted extension yields
		// UNKNOWN.
		Record rec = lookup.get( ( filename != null ) ? filename.getExtension( true ).toLowerCase() : null );
		return ( rec != null ) ? rec.type : NULL.type;
	}
	
	
	/**
	 * One row of DATA: the type, its icon resource id and the extensions mapped to it.
	 */
	private final static class Record {
		public final FileType type;
		public final int icon;
		public final String exts[];
		
		public Record( final FileType fileType, int iconResource, final String extensions[] ) {
			type    = fileType;
			icon    = iconResource;
			exts    = extensions;
		}
	}
}
