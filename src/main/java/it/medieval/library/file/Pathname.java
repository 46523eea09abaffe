package it.medieval.library.file;

/***************************************************************************************************
 * This class represents a pathname.
 * A pathname can be an absolute pathname (UNIX, DOS, ...) or a sequence of
 * nested directory levels.
 * This is used as identifier of a directory in a FileSystem.
 * This class is mutable.
 * 
 ***************************************************************************************************/
public final class Pathname
{
	/**
	 * The stored path is always kept without leading or trailing slashes, so the empty string is
	 * the root.
	 */
	@SuppressWarnings("all")	private static final String EMPTY_STRING = "";
	
	/** Slash character */
	public static final char SLASH_CHR = '/';
	
	/** Slash string */
	public static final String SLASH_STR = "/";
	
	
	
	/** Pathname value */
	@SuppressWarnings("all")  public String path;
	
	
	
	/***********************************************************************************************
	 * Create a pathname
	 */
	public Pathname()
	{
		path = EMPTY_STRING;
	}
	
	
	/***********************************************************************************************
	 * Create a pathname
	 * 
	 * @param pathname - a valid pathname
	 */
	public Pathname(String pathname)
	{
		setPathname(pathname);
	}
	
	
	/***********************************************************************************************
	 * Create a pathname
	 * 
	 * @param aPathname - Pathname to clone
	 */
	public Pathname(Pathname aPathname)
	{
		// A null source gives the root, the same as the no-argument constructor.
		path = (aPathname != null) ? aPathname.path : EMPTY_STRING;
	}
	
	
	
	/***********************************************************************************************
	 * Create a clone of this pathname 
	 */
	@Override public final Pathname clone()
	{
		// Going through the String constructor cleans the value again, which leaves an already
		// clean path unchanged.
		return new Pathname(path);
	}
	
	
	/***********************************************************************************************
	 * Clone the given pathname.
	 * If <b>aPathname</b> is null an empty pathname will be returned.
	 * 
	 * @param aPathname - pathname to clone
	 * 
	 * @return - Cloned pathname
	 */
	public static final Pathname clone(Pathname aPathname)
	{
		return (aPathname != null) ? aPathname.clone() : new Pathname();
	}
	
	
	/***********************************************************************************************
	 * @return the pathname as string
	 */
	public final String getPathname()
	{
		// Return the real pathname as a string
		return isEmpty(path) ? SLASH_STR : SLASH_STR+path+SLASH_STR;
	}
	
	
	/***********************************************************************************************
	 * Update the pathname
	 * 
	 * @param pathname - New pathname
	 */
	public final void setPathname(String pathname)
	{
		// A null argument becomes the root; "/a/b//" is stored as "a/b".
		path = cleanPathname(pathname);
	}
	
	
	/***********************************************************************************************
	 * @return the pathname used internally.
	 * Note that this may be different from what returned by method <b>getPathname()</b>.
	 */
	public final String internalString()
	{
		// For "/a/b/" this returns "a/b", while getPathname() returns "/a/b/".
		return path;
	}
	
	
	/***********************************************************************************************
	 * @return true if this pathname is root
	 */
	public final boolean isRoot()
	{
		// Every stored value is cleaned, so an empty string is the only form the root can take.
		return isEmpty(path);
	}
	
	
	/***********************************************************************************************
	 * Clear the pathname to make it the root node of the unit
	 */
	public final void gotoRoot()
	{
		path = EMPTY_STRING;
	}
	
	
	/***********************************************************************************************
	 * Add a new level to the pathname
	 * 
	 * @param aPathname - Pathname to add to path
	 * 
	 * @return true if pathname has changed
	 */
	public final boolean addLevel(Pathname aPathname)
	{
		// Add requested pathname
		return (aPathname != null) ? addLevel(aPathname.path) : false;
	}
	
	
	/***********************************************************************************************
	 * Add a new level to the pathname
	 * 
	 * @param pathname - New pathname to add to path
	 * 
	 * @return true if pathname has changed
	 */
	public final boolean addLevel(String pathname)
	{
		boolean r = false;
		// Leading and trailing slashes are stripped first, so adding "/x/" to "a" gives "a/x" and
		// adding "/" changes nothing.
		pathname = cleanPathname(pathname);
		
		// Add requested item
		if (!isEmpty(pathname))
		{
			// When starting from the root no separator goes first, so a leading slash never
			// reappears.
			if (isEmpty(path)) path = pathname;
			else
			{
				// Add a directory separator
				path = path + SLASH_CHR + pathname;
			}
			
			r = true;
		}
		
		return r;
	}
	
	
	/***********************************************************************************************
	 * Move up into the pathname to the previous level (parent node)
	 * 
	 * @return true if pathname has changed
	 */
	public final boolean upLevel()
	{
		// Only a one-level move counts as a change; at the root upLevel(1) returns 0.
		return (upLevel(1) == 1);
	}
	
	
	/***********************************************************************************************
	 * Move up into the pathname to the indicated number of previous levels (parent node)
	 * 
	 * @param levels - Number of node to move
	 * 
	 * @return number of levels traveled
	 */
	public final int upLevel(int levels)
	{
		int cur = 0;
		
		// Zero or negative counts, and the root, leave the path alone and return 0.
		if (levels > 0 && !isEmpty(path))
		{
			int pos = path.length();
			
			// Each pass searches left of the last separator found. For "a/b/c" with levels=2 the
			// positions are 3, then 1, leaving "a".
			do
			{
				// Find last directory separator
				pos = path.lastIndexOf(SLASH_CHR, pos-1);
			}
			while (++cur < levels && pos != -1);
			
			// Remove the last item from the pathname
			path = (pos != -1) ? path.substring(0, pos) : EMPTY_STRING;
		}
		
		// Asking for more levels than exist stops at the root. The count can then exceed the
		// levels removed: "a" with levels=3 returns 2.
		return cur;
	}
	
	
	/***********************************************************************************************
	 * @return the current deep level
	 */
	public final int deepLevel()
	{
		// Pathname specified ?
		if (!isEmpty(path))
		{
			// Deep level
			int ret = 1;
			
			// Loop throught the pathname
			for (int i = 0; i < path.length(); i++)
			{
				// Directory level found ?
				if (path.charAt(i) == SLASH_CHR) ret++;
			}
			
			// The depth is the separator count plus one, so "a/b" is 2 and the root is 0.
			return ret;
		}
		
		return 0;
	}
	
	
	/***********************************************************************************************
	 * @return an array of levels
	 */
	public final String[] getLevels()
	{
		// An empty path is handled apart because split("") would give one empty element instead of
		// none.
		return isEmpty(path) ? new String[0] : path.split(SLASH_STR);
	}
	
	
	/***********************************************************************************************
	 * Rename the pathname level indicated
	 * 
	 * @param newName - New name of the pathname level to rename
	 * @param level - Pathname level to rename (0 = first level, ....., n-1 = last level)
	 * 
	 * @return true if rename done, false if "level" doesn't exist in the current pathname
	 */
	public final boolean renamePathLevel(String newName, int level)
	{
		// Build target pathname
		String[] levels = getLevels();
		
		// Level specified found ?
		if (level >= 0 && level < levels.length)
		{
			// The new name is used as given, so a slash in it adds levels and a null becomes the
			// text "null".
			levels[level] = newName;
			path = levels[0];
			
			// Rebuild pathname
			for (int i = 1; i < levels.length; i++)
			{
				path += '/' + levels[i];
			}
			
			return true;
		}
		
		return false;
	}
	
	
	/***********************************************************************************************
	 * @return true if this pathname starts with the indicated pathname.
	 * 
	 * @param pathname - pathname to search
	 */
	public final boolean startsWith(Pathname pathname)
	{
		boolean r = false;
		
		// Look for this pathname
		if (pathname == null || pathname.isRoot()) r = true;
		else
		{
			// The prefix has to end at a level boundary: "ab" does not start with "a", but "a/b"
			// does.
			int length = pathname.path.length();
			
			// Check if our pathname starts with given pathname
			r = path.startsWith(pathname.path) ?
				(path.length() == length || path.charAt(length) == SLASH_CHR) : false;
		}
		
		return r;
	}
	
	
	/***********************************************************************************************
	 * @return a string representation of this pathname.
	 */
	@Override public final String toString()
	{
		return getPathname();
	}
	
	
	/***********************************************************************************************
	 * Indicates if this pathname is equal to another pathname.
	 * 
	 * @param o - Object to compare with this pathname
	 * 
	 * @return true if this pathname is equal to object.
	 */
	@Override public final boolean equals(Object o)
	{
		// A String compares after cleaning, so "/a/b/" equals the stored "a/b". Since the String
		// side does not return true, the relation is not symmetric.
		return (o == this) ? true : (o == null) ? false : (o instanceof Pathname) ?
			path.equals(((Pathname)o).path) : (o instanceof String) ? 
				path.equals(cleanPathname((String)o)) : false;
	}
	
	
	/***********************************************************************************************
	 * Returns a hash code for this pathname.
	 * 
	 * @return a hash code value for this pathname
	 */
	@Override public final int hashCode()
	{
		return path.hashCode();
	}
	
	
	
	/***********************************************************************************************
	 * Check if given pathname is empty
	 */
	private static final boolean isEmpty(String pathname)
	{
		// The argument must not be null; every caller passes a cleaned string.
		return (pathname.length() <= 0);
	}
	
	
	/***********************************************************************************************
	 * Clean a pathname deleting SLASH characters from begin and end
	 */
	private static final String cleanPathname(String pathname)
	{
		String result;
		
		if (pathname != null)
		{
			int pos = 0;
			
			// Delete the slash character from the begin of the string
			for (; pos < pathname.length() && pathname.charAt(pos) == SLASH_CHR; pos++) ;
			// After the leading slashes are removed, an all-slash input is empty and the trailing
			// scan below skips it.
			if (pos > 0) pathname = pathname.substring(pos);
			
			// Delete the slash character from the end of the string
			pos = pathname.length()  -1;
			
			int last = pos;
			for (; pos >= 0 && pathname.charAt(pos) == SLASH_CHR; pos--) ;
			
			// pos is the last index that is not a slash, so "a//" becomes "a".
			result = (pos < last) ? pathname.substring(0, pos+1) : pathname;
		}
		else
		{
			result = EMPTY_STRING;
		}
		
		return result;
	}
}
