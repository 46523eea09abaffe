/*
 * Holds a slash-separated path under a root; set and append keep it free of leading and trailing
 * slashes, so the empty string is the root. Segments are read by splitting on "/" and removed by
 * scanning back from the end. toString renders the absolute form, with slashes at both ends.
 */
package app.filesystem;

public final class FilePath
{
	public String value;
	
	/**
	 * Strips every leading and trailing slash but keeps inner ones: "//a/b//" gives "a/b", while
	 * "///" and null both give "".
	 */
	public static final String trimSlashes(String path)
	{
		if (path != null)
		{
			int count = 0;
			
			while ((count < path.length()) && (path.charAt(count) == '/'))
			{
				++count;
			}
			
			if (count > 0)
			{
				path = path.substring(count);
			}
			
			count = path.length() - 1;
			
			while ((count >= 0) && (path.charAt(count) == '/'))
			{
				--count;
			}
			
			if (count < path.length() - 1)
			{
				path = path.substring(0, count + 1);
			}
			
			return path;
		}
		
		return "";
	}
	
	public static final FilePath copyOf(FilePath source)
	{
		return (source != null) ? source.clone() : new FilePath();
	}
	
	private static final boolean isEmptyString(String check)
	{
		return check.length() <= 0;
	}
	
	public static final boolean isNullOrEmpty(FilePath check)
	{
		return (check == null || check.isEmpty());
	}
	
	public FilePath(FilePath path)
	{
		value = (path != null) ? path.value : "";
	}
	
	public FilePath()
	{
		value = "";
	}
	
	public FilePath(String path)
	{
		set(path);
	}
	
	public final boolean appendPath(FilePath path)
	{
		if (path != null)
		{
			return append(path.value);
		}
		
		return false;
	}
	
	/**
	 * Joins a slash-trimmed name with "/". A name that trims to empty is refused, so "a" plus
	 * "/b/" gives "a/b", while "a" plus "/" stays "a".
	 */
	public final boolean append(String name)
	{
		name = trimSlashes(name);
		
		if (!isEmptyString(name))
		{
			value = (!isEmptyString(value)) ? (value + "/" + name) : name;
			return true;
		}
		
		return false;
	}
	
	@Override
	public final FilePath clone()
	{
		return new FilePath(value);
	}
	
	@Override
	public final boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		
		if (obj == null)
		{
			return false;
		}
		
		if (obj instanceof FilePath)
		{
			return value.equals(((FilePath) obj).value);
		}
		else if (obj instanceof String)
		{
			// A string is trimmed before comparing, so "a/b" equals "/a/b/".
			return value.equals(trimSlashes((String) obj));
		}
		
		return false;
	}
	
	/**
	 * Counts segments as slashes plus one, so "a/b/c" gives 3 and the root gives 0.
	 */
	public final int getDepth()
	{
		if (isEmptyString(value))
		{
			return 0;
		}
		else
		{
			int depth = 1;
			
			for (int i = 0; i < value.length(); i++)
			{
				if (value.charAt(i) == '/')
				{
					depth++;
				}
			}
			
			return depth;
		}
	}
	
	public final String getName()
	{
		if (value.isEmpty())
		{
			return null;
		}
		
		final int idx = value.lastIndexOf('/');
		
		if (idx == -1)
		{
			return value;
		}
		else
		{
			return value.substring(idx + 1);
		}
	}
	
	/**
	 * The root gives an empty array, not the single empty string that split would return.
	 */
	public final String[] getSegments()
	{
		return isEmptyString(value) ? new String[]{} : value.split("/");
	}
	
	@Override
	public final int hashCode()
	{
		return value.hashCode();
	}
	
	public final String toAbsoluteString()
	{
		return !isEmptyString(value) ? ("/" + value + "/") : "/";
	}
	
	public final void clear()
	{
		value = "";
	}
	
	public final String asString()
	{
		return value;
	}
	
	public final boolean isEmpty()
	{
		return isEmptyString(value);
	}
	
	public final boolean setSegment(String value, int idx)
	{
		final String[] segments = getSegments();
		
		if ((idx >= 0) && (idx < segments.length))
		{
			segments[idx] = value;
			
			this.value = segments[0];
			
			for (int i = 1; i < segments.length; i++)
			{
				this.value += "/" + segments[i];
			}
			
			return true;
		}
		
		return false;
	}
	
	public final void set(String path)
	{
		this.value = trimSlashes(path);
	}
	
	/**
	 * The prefix must end on a segment boundary: "a/c" starts with "a" but "ab/c" does not. A null
	 * or empty prefix matches everything.
	 */
	public final boolean startsWith(FilePath path)
	{
		if ((path == null) || path.isEmpty())
		{
			return true;
		}
		else
		{
			final int last = path.value.length();
			
			return value.startsWith(path.value) && ((value.length() == last) || (value.charAt(last) == '/'));
		}
	}
	
	/**
	 * Steps back over up to count slashes and returns how many segments were removed; running out
	 * of slashes empties the path. "a/b/c" with 2 leaves "a" and returns 2, while "a/b" with 5
	 * becomes empty and returns 2.
	 */
	public final int removeSegments(int count)
	{
		if ((count <= 0) || isEmptyString(value))
		{
			return 0;
		}
		
		int i = 0;
		int e = value.length();
		
		do
		{
			e = value.lastIndexOf('/', e - 1);
			i++;
		}
		while ((i < count) && (e != -1));
		
		value = (e != -1) ? value.substring(0, e) : "";
		return i;
	}
	
	public final boolean removeLastSegment()
	{
		return (removeSegments(1) == 1);
	}
	
	@Override
	public final String toString()
	{
		return toAbsoluteString();
	}
}
