/*
 * Maps file items to a FileType and a drawable icon by their lower-cased name suffix. It also
 * recognises four fixed system directories, giving them folder icons and storage locations. A
 * static initializer flattens the FILE_TYPES table into extensionMap, with one key per extension
 * plus a null key for the fallback row, and resolves the directory paths from Environment once.
 * iconFor and typeOf share the same suffix lookup, and resolveIcon chooses between that file icon,
 * the directory icon from pathIcon and a ghost icon. FileType packs a top-level category and an
 * optional subtype into one int code.
 */
package it.medieval.blueftp;

import android.graphics.drawable.Drawable;
import android.os.Environment;

import app.content.ContentType;
import app.filesystem.DottedName;
import app.filesystem.FileItem;
import app.filesystem.FilePath;
import it.medieval.blueftp.utily.ImageCache;

import java.util.HashMap;

// Utility per mappare sulle icone generiche i file a seconda della loro estensione se l'item
// non e' una directory.

public final class FileIcons
{
    /**
     * Every extension in these arrays is written in lower case because lookups lower-case the
     * suffix first, so a suffix "JPG" finds "jpg". A value listed twice in one array, such as
     * "svg" here, just stores the same row again.
     */
    private final static String[] imageExtensions = // Immagini ma non solo.
    {
        "ico", "gif", "jpg", "png", "bm", "bmp", "dib", "tif", "tiff", "tga",
        "wbm", "wbmp", "jpeg", "jps", "pcx", "cdr", "rle", "svg", "svgz", "jp2",
        "j2c", "j2k", "jpc", "jpx", "jif", "jpe", "mac", "pcd", "psd", "xbm",
        "emf", "wmf", "pct", "pbm", "psp", "pspimage", "fif", "g3", "jfif", "jfif-tbni",
        "pgm", "pic", "pict", "pm", "pnm", "ppm", "qif", "qti", "qtif", "ras",
        "rast", "rf", "rgb", "svf", "svg", "x-png"
    };
    
    private final static String[] audioExtensions = 
    {
        "mp1", "mp2", "mp3", "mpu", "mpa", "mpga", "m4a", "m4p", "m4b", "m4r",
        "aac", "amr", "awb", "mid", "midi", "wav", "wave", "wma", "mmf", "xmf", 
        "mxmf", "aif", "aiff", "aifc", "ogg", "oga", "ac3", "au", "nrt", "qcp", 
        "rmf", "pmr", "cmf", "imy", "emy", "ra", "ram", "gsd", "gsm", "it", 
        "jam", "kar", "la", "lam", "mod", "my", "pfunk", "rmi", "rmm", "rmp", 
        "rng", "s3m", "sid", "snd"
    };
    
    private final static String[] videoExtensions = 
    {
        "3gp", "3g2", "3gpp", "3gp2", "3gpp2", "mpg", "mpeg", "mp4", "m4v", "flv", 
        "f4v", "f4p", "f4a", "f4b", "rm", "rv", "rmvb", "wmv", "asf", "avi", 
        "mov", "qt", "qtc", "afl", "asx", "avs", "dif", "dl", "dv", "dvi", 
        "fli", "gl", "isu", "mjpg", "movie", "mv", "scm"
    };

    private final static String[] archiveExtensions = 
    {
        "zip", "gzip", "gz", "z", "tar", "tgz", "taz", "rar", "bz", "boz", 
        "bz2", "cab", "7z", "lha", "lhz", "lzh", "lhx", "acd", "arj", "arc", 
        "ace", "deb", "pak", "rpm", "zoo", "gtar", "lzma", "lzx", "shar"
    };
    
    private final static String[] isoExtensions = 
    {
        "iso", "img", "bin", "mdf", "nrg", "cdi", "daa", "dmg", "cdi", "b5i", 
        "bwi", "pdi", "uif", "dump"
    };

    private final static String[] documentExtensions = 
    {    
        "txt", "log", "nfo", "chm", "hlp", "boo", "book", "lst", "list", "ltx",
        "tsv"
    };

    private final static String[] webExtensions = 
    {    
        "htm", "html", "htmls", "htt", "xml", "xhtml", "mhtml", "shtml", "css", "url",
        "kmz", "kml", "hta", "acgi"                        
    };

    /**
     * "pm" also appears in imageExtensions, but this array is registered later in FILE_TYPES, so
     * "pm" ends up mapped to DOC_CODE.
     */
    private final static String[] codeExtensions = 
    {
        "bas", "cs", "cpp", "c", "cc", "c++", "cxx", "h", "hh", "hpp",
        "pl", "pm", "cgi", "php", "php3", "php4", "php5", "ph3", "ph4", "ph5",
        "java", "jav", "jsp", "js", "vbs", "vbe", "vb", "asp", "aspx", 
        "manifest", "xaml", "csproj", "vbproj", "vsmacros", "rb", "rbw", "py", "pyw", "pyc",
        "pyo", "pyd", "s", "asm", "lsp", "pas", "p", "tcl"
    };
    
    private final static String[] adobeExtensions = 
    {
        "pdf", "ps", "eps", "epi", "ai", "epsf", "epsi"
    };
    
    private final static String[] configExtensions = 
    {
        "ini", "inf", "conf", "config", "cfg", "reg",
        "prop", "properties", "ins", "isp"
    };
    
    private final static String[] officeExtensions = 
    {    
        "dotx", "dotm", "dot", "doc", "docx", "docm", "odt", "rt", "rtf", "rtx",
        "wpd", "wps", "xls", "xlsx", "xlsm", "csv", "mdb", "ods", "xltx", "xltm",
        "xlt", "dbf", "ppt", "pptx", "pptm", "ppsx", "pps", "ppsm", "pwz", "wri"
    };
    
    /**
     * "pyc" is also in codeExtensions; APP comes after DOC_CODE in FILE_TYPES, so "pyc" resolves
     * to APP.
     */
    private final static String[] appExtensions = 
    {    
        "sis", "sisx", "exe", "com", "swf", "app", "msc", "msi", "pif", "scr",
        "hqx", "pyc"
    };

    private final static String[] javaExtensions = 
    {    
        "jar", "jad", "alx", "cod", "war", "ear", "class"
    };
    
    private final static String[] scriptExtensions = 
    {    
        "sh", "rc", "bat", "csh", "ksh", "mst", "cmd", "ws", "wsf", "bsh",
        "el", "hlb", "plx", "rexx", "tcsh", "zsh"
    };

    private final static String[] androidExtensions = 
    {    
        "apk", "dex", "odex"
    };
    
    /**
     * "la" also appears in audioExtensions; this later row wins, so "la" resolves to APP_LIBRARY.
     */
    private final static String[] libraryExtensions = 
    {    
        "lib", "dll", "ocx", "so", "a", "la",
        "library", "dylib", "cpl"
    };
    
    private final static String[] fontExtensions = 
    {
        "ttf", "ttc", "fon", "fnt", "font",
        "fot", "otf", "pfm", "pfb"
    };
    
    private final static String[] themeExtensions = 
    {    
        "thm", "nth", "utz", "mif", "sdt", "col",
        "scs"
    };
    
    /**
     * "mdf" and "dbf" also sit in the ISO and office arrays; DATABASE is registered after both, so
     * those two extensions resolve to DATABASE.
     */
    private final static String[] databaseExtensions = 
    {    
        "db", "dat", "bak", "bk", "idx", "mdf",
        "dbf"
    };
    
    private final static String[] vcardExtensions = 
    {    
        "vcf", "vcard"
    };

    //#/////////////////////////////////////////////////////////////////////////
    // Definizioni statiche
    //#/////////////////////////////////////////////////////////////////////////
    
    private final static FileTypeEntry[] FILE_TYPES = 
    {
        new FileTypeEntry(FileType.IMAGE, R.drawable.file_image, imageExtensions),
        new FileTypeEntry(FileType.AUDIO, R.drawable.file_audio, audioExtensions),
        new FileTypeEntry(FileType.VIDEO, R.drawable.file_video, videoExtensions),
        new FileTypeEntry(FileType.ARCHIVE, R.drawable.file_archive, archiveExtensions),
        new FileTypeEntry(FileType.ARCHIVE_ISO, R.drawable.file_archive_iso, isoExtensions),
        new FileTypeEntry(FileType.DOC, R.drawable.file_doc, documentExtensions),
        new FileTypeEntry(FileType.DOC_WEB, R.drawable.file_doc_web, webExtensions),
        new FileTypeEntry(FileType.DOC_CODE, R.drawable.file_doc_code, codeExtensions),
        new FileTypeEntry(FileType.DOC_ADOBE, R.drawable.file_doc_adobe, adobeExtensions),
        new FileTypeEntry(FileType.DOC_CONFIG, R.drawable.file_doc_config, configExtensions),
        new FileTypeEntry(FileType.DOC_OFFICE, R.drawable.file_doc_office, officeExtensions), 
        new FileTypeEntry(FileType.APP, R.drawable.file_app, appExtensions),
        new FileTypeEntry(FileType.APP_JAVA, R.drawable.file_app_java, javaExtensions),
        new FileTypeEntry(FileType.APP_SCRIPT, R.drawable.file_app_script, scriptExtensions),
        new FileTypeEntry(FileType.APP_ANDROID, R.drawable.file_app_android, androidExtensions),
        new FileTypeEntry(FileType.APP_LIBRARY, R.drawable.file_app_library, libraryExtensions),
        new FileTypeEntry(FileType.FONT, R.drawable.file_font, fontExtensions),
        new FileTypeEntry(FileType.THEME, R.drawable.file_theme, themeExtensions),
        new FileTypeEntry(FileType.DATABASE, R.drawable.file_database, databaseExtensions),
        new FileTypeEntry(FileType.VCARD, R.drawable.file_vcard, vcardExtensions),
        new FileTypeEntry(FileType.UNKNOWN, R.drawable.file_unknown, null)
    };
        
    /**
     * One row of FILE_TYPES linking a category, its icon resource and its extensions. A null
     * extensions array marks the fallback row, which is stored under the null key and must stay
     * last in FILE_TYPES because unknownType is read from the final slot.
     */
    private static final class FileTypeEntry
    {
        public final FileType type;
        public final int iconRes;
        public final String[] extensions;
        
        public FileTypeEntry(final FileType type, final int iconRes, final String[] extensions)
        {
            super();
            
            this.type = type;
            this.iconRes = iconRes;
            this.extensions = extensions;
        }
    };
    
    /**
     * Each constant's code holds the top-level category in the high 16 bits and the subtype in the
     * low 16 bits; top-level constants have subtype 0.
     */
    public static enum FileType
    {
        IMAGE(0),
        AUDIO(1),
        VIDEO(2),
        ARCHIVE(3),
        DOC(4),
        APP(5),
        FONT(6),
        THEME(7),
        DATABASE(8),
        VCARD(9),
        UNKNOWN(10),
        /**
         * Subtypes are declared after every parent because their constructor reads parent.code,
         * and enum constants are built in declaration order, so a parent declared later would
         * still be null at that point.
         */
        ARCHIVE_ISO(ARCHIVE, 1),
        DOC_WEB(DOC, 1),
        DOC_CODE(DOC, 2),
        DOC_ADOBE(DOC, 3),
        DOC_CONFIG(DOC, 4),
        DOC_OFFICE(DOC, 5),
        APP_JAVA(APP, 1),
        APP_SCRIPT(APP, 2),
        APP_ANDROID(APP, 3),
        APP_LIBRARY(APP, 4);
        
        private final int code;
        
        FileType(final int code)
        {
            // Example: ARCHIVE(3) gives 3 << 16 = 0x30000; the mask keeps only the low 16 bits of
            // the argument before shifting.
            this.code = (0xFFFF & code) << 16;
        }
        
        FileType(final FileType parent, final int code)
        {
            // Example: ARCHIVE_ISO combines 0x30000 with 1 into 0x30001, so the high half still
            // identifies ARCHIVE.
            this.code = parent.code | (0xFFFF & code);
        }
        
        // Ottiene il tipo di file a seconda del codice interno.
        
        public final static FileType fromCode(final int code)
        {
            // Linear scan over all constants; a code that matches none falls through to UNKNOWN.
            for (FileType v: values())
                if (v.code == code)
                    return v;
            
            return UNKNOWN;
        }
        
        // Ottiene il codice interno di un tipo di file.
        
        public final static int codeOf(final FileType v)
        {
            return v.code;
        }
        
        // Ottieni il tipo parente (ammesso che ce ne sia uno).
        
        public final FileType parentType()
        {
            // Uses the high 16 bits as an index into values(), which works because the first
            // eleven constants are declared in the same order as their codes 0 to 10. Example:
            // DOC_WEB has code 0x40001, 0x40001 >>> 16 = 4, and values()[4] is DOC; a top-level
            // type such as DOC returns itself.
            return values()[this.code >>> 16];
        }
    }
    
    // Categorie di storage fisso, la categoria NORMAL indica il gruppo di tutte le
    // directory "normali".
    
    public static enum StorageLocation
    {
        SDCARD,
        SYSTEM,
        CACHE,
        DATA,
        NORMAL
    }

    // Restituisce una mappatura su scheda SD o altri spazi speciali.
    
    public final static StorageLocation locationOf(final FileItem v)
    {
        // NORMAL stays the result for a null item, for an item from any source other than the
        // ContentType instance, and for a path matching none of the four directories.
        StorageLocation location = StorageLocation.NORMAL;
        
        // Identity comparison: only items whose source is exactly the ContentType singleton are
        // compared against the device directories.
        if (v != null && v.getSource() == ContentType.getInstance())
        {
            final FilePath childPath = v.childPath();
            
            // The checks run in this order and the first equal path decides the location.
            if (rootPath.equals(childPath))
                location = StorageLocation.SYSTEM;
            else if (dataPath.equals(childPath))
                location = StorageLocation.DATA;
            else if (cachePath.equals(childPath))
                location = StorageLocation.CACHE;
            else if (externalPath.equals(childPath))
                location = StorageLocation.SDCARD;
        }
        
        return location;
    }
    
    // Cache delle icone, mappa delle estensioni e path statici delle directory speciali.
    
    private final static ImageCache iconCache;
    /**
     * Keys are lower-case extensions plus a null key for the UNKNOWN row; the map is filled only
     * in the static initializer and only read afterwards.
     */
    private final static HashMap<String, FileTypeEntry> extensionMap;
    
    /**
     * Absolute paths of the system root, data, download cache and external storage directories as
     * reported by Environment at class load; locationOf and pathIcon compare against them.
     */
    private final static FilePath rootPath;
    private final static FilePath dataPath;
    private final static FilePath cachePath;
    private final static FilePath externalPath;
    
    // Tipo di default (sconosciuto), associato anche al suffisso null.
    
    private final static FileTypeEntry unknownType;
    
    // Inizializzatore statico: costruisce la mappa delle estensioni e i path speciali.
    
    static
    {
        // Relies on the UNKNOWN row being the final element of FILE_TYPES.
        unknownType = FILE_TYPES[FILE_TYPES.length - 1];
        iconCache = new ImageCache();
        extensionMap = new HashMap<String, FileTypeEntry>();
        
        // Rows are registered in table order and HashMap.put replaces earlier values, so an
        // extension listed in two arrays ends up on the later row.
        for (int i = 0; i < FILE_TYPES.length; i++)
        {
            final FileTypeEntry e = FILE_TYPES[i];
            final String[] extensions = e.extensions;
            
            // A row without extensions goes under the null key, which HashMap accepts, so a lookup
            // with a null suffix returns the UNKNOWN row directly.
            if (extensions != null)
            {
                for (String extension: extensions)
                    extensionMap.put(extension, e);
            }
            else
            {
                // Chiave nulla per gli item senza suffisso.
                
                extensionMap.put(null, e);
            }
        }
        
        // Environment returns each directory as a File; only its absolute path string is kept,
        // wrapped in FilePath for the equality checks.
        rootPath = new FilePath(Environment.getRootDirectory().getAbsolutePath());
        dataPath = new FilePath(Environment.getDataDirectory().getAbsolutePath());
        cachePath = new FilePath(Environment.getDownloadCacheDirectory().getAbsolutePath());
        externalPath = new FilePath(Environment.getExternalStorageDirectory().getAbsolutePath());        
    }
    
    // Restituisce l'icona dell'item in base al suo suffisso.
    
    public final static Drawable iconFor(final FileItem entry)
    {
        // A null entry, or an entry with no dotted name, leaves the suffix null, which hits the
        // null key and yields the UNKNOWN row.
        final DottedName dotname = (entry != null) ? entry.getDottedName() : null;
        final String suffix = (dotname != null) ? dotname.getSuffix(true).toLowerCase() : null;
        final FileTypeEntry e = extensionMap.get(suffix); 
        
        // An extension absent from the map makes get return null, so unknownType supplies the
        // icon. Example: suffix "JPG" becomes "jpg", finds the IMAGE row and loads
        // R.drawable.file_image through iconCache.
        return (iconCache.getData((e != null ? e : unknownType).iconRes));
    }
    
    // Restituisce il tipo dell'item.
    
    public final static FileType typeOf(final FileItem entry)
    {
        // Same lookup as iconFor, so for a given suffix the type returned here and the icon chosen
        // there come from the same row.
        final DottedName dotname = (entry != null) ? entry.getDottedName() : null;
        final String suffix = (dotname != null) ? dotname.getSuffix(true).toLowerCase() : null;
        final FileTypeEntry e = extensionMap.get(suffix); 
        
        return (e != null ? e : unknownType).type;
    }
    
    // Icona ghost di default.
    
    private final static Drawable ghostIcon()
    {
        // Used when there is no item, or when the item is treated as neither a file nor a folder.
        return (iconCache.getData(R.drawable.file_ghost));
    }
    
    // Ottiene l'icona di un FileItem generico; se l'item e' nullo restituisce
    // l'icona ghost.
    
    public final static Drawable iconForEntry(final FileItem entry)
    {
        // Passes isFile as useFileIcon and isDirectory as likelyFolder to resolveIcon.
        return (entry != null) ? resolveIcon(entry, entry.isFile(), entry.isDirectory()) : ghostIcon();
    }
    
    // Ottiene l'icona di un FileItem: l'icona del file se useFileIcon, quella del
    // path se likelyFolder, altrimenti l'icona ghost.
    
    public final static Drawable resolveIcon(final FileItem entry, final boolean useFileIcon, final boolean likelyFolder)
    {
        // useFileIcon is tested before likelyFolder, so passing true for both gives the file icon;
        // a null entry gives the ghost icon whatever the flags.
        return (entry != null ? (useFileIcon ? iconFor(entry) : (likelyFolder ? pathIcon(entry) : ghostIcon())) : ghostIcon());
    }
    
    // Controlla se il full path dell'item corrente coincide o meno con una directory
    // standard di sistema e restituisce l'icona.
    
    public final static Drawable pathIcon(final FileItem entry)
    {
        final ImageCache loader;
        final int iconRes;
        
        // Null items and items from other sources get path_none without any path comparison.
        if (entry != null && entry.getSource() == ContentType.getInstance())
        {
            final FilePath childPath = entry.childPath();
            
            // Same four directory checks in the same order as locationOf, each mapped to its own
            // path drawable.
            if (rootPath.equals(childPath))
            {
                loader = iconCache;  
                iconRes = R.drawable.path_root;
            }
            else if (dataPath.equals(childPath))
            {
                loader = iconCache;  
                iconRes = R.drawable.path_data;
            }
            else if (cachePath.equals(childPath))
            {
                loader = iconCache;  
                iconRes = R.drawable.path_cache;
            }
            else if (externalPath.equals(childPath))
            {
                loader = iconCache;  
                iconRes = R.drawable.path_external;
            }
            else
            {
                loader = iconCache;
                iconRes = R.drawable.path_none;
            }
        }
        else
        {
            loader = iconCache;
            iconRes = R.drawable.path_none;
        }
        
        return loader.getData(iconRes);
    }
}

// Fine del sorgente /////////////////////////////////////////////////////////////
