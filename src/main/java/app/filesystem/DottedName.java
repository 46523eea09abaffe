/*
 * Holds a file name and reads or rewrites the parts around its dots, counting dots from the right.
 * A dot at index zero is never counted, so ".profile" has no extension. Null inputs become empty
 * strings, so the value is never null.
 */
package app.filesystem;

public final class DottedName
{
	private String value;
	
	private static final String withLeadingDot(String suffix)
	{
		return (suffix != null) ? (suffix.startsWith(".") ? suffix : "." + suffix) : "";
	}
	
	/**
	 * Finds the nth dot from the right and keeps the leftmost one found when fewer exist; returns
	 * -1 when there is none or n is zero. For "a.tar.gz", n=1 gives 5, and both n=2 and n=3 give
	 * 1.
	 */
	private static final int findDotIndex(String value, int isPrefix)
	{
		if (value != null)
		{
			int i;
			int p = -1;
			
			for (i = 0; i < isPrefix; ++i)
			{
				int next;
				
				if (p != -1)
				{
					next = value.lastIndexOf('.', p - 1);
				}
				else
				{
					next = value.lastIndexOf('.');
				}
				
				if (next <= 0)
				{
					break;
				}
				
				p = next;
			}
			
			return p;
		}
		
		return -1;
	}
	
	public DottedName(DottedName name)
	{
		value = (name != null) ? name.value : "";
	}
	
	public DottedName(String name)
	{
		setValue(name);
	}
	
	public DottedName()
	{
		value = "";
	}
	
	@Override
	public final DottedName clone()
	{
		return new DottedName(new String(value));
	}
	
	/**
	 * Cuts the value at the chosen dot and appends the suffix with a leading dot; with no dot the
	 * suffix is simply appended. "a.tar.gz" with (2, "zip") becomes "a.zip", and a null suffix
	 * strips the extension.
	 */
	public final void setSegment(int whichExt, String suffix)
	{
		if (suffix != null)
		{
			suffix = withLeadingDot(suffix);
		}
		else
		{
			suffix = "";
		}
		
		final int p = findDotIndex(value, whichExt);
		value = ((p != -1) ? value.substring(0, p) : value) + suffix;
	}
	
	public final void setExtension(String extension)
	{
		setSegment(1, extension);
	}
	
	public final void setValue(String newValue)
	{
		value = (newValue != null) ? newValue : "";
	}
	
	/**
	 * Replaces everything before the chosen dot and keeps the dot and the rest; with no dot the
	 * whole value is replaced, so "a.tar.gz" with (1, "b") gives "b.gz".
	 */
	public final void setPrefix(int whichExt, String suffix)
	{
		final int p = findDotIndex(value, whichExt);
		value = ((suffix != null) ? suffix : "") + ((p != -1) ? value.substring(p) : "");
	}
	
	public final void setBaseName(String prefix)
	{
		setPrefix(1, prefix);
	}
	
	public final String getExtension()
	{
		return getSuffix(false);
	}
	
	public final String getSegment(int which, boolean skipDot)
	{
		final int p = findDotIndex(value, which);
		// getSuffix(true) on "a.gz" returns "gz".
		return (p != -1) ? value.substring(p + (skipDot ? 1 : 0)) : "";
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
		
		if (obj instanceof String)
		{
			return value.equals((String) obj);
		}
		else if (obj instanceof DottedName)
		{
			return value.equals(((DottedName) obj).value);
		}
		
		return false;
	}
	
	public final String getSuffix(boolean skipDot)
	{
		return getSegment(1, skipDot);
	}
	
	public final String getValue()
	{
		return value;
	}
	
	public final String getBaseName()
	{
		return getPrefix(1);
	}
	
	@Override
	public final int hashCode()
	{
		return value.hashCode();
	}
	
	public final String getPrefix(int isPrefix)
	{
		final int p = findDotIndex(value, isPrefix);
		return (p != -1) ? value.substring(0, p) : value;
	}
	
	@Override
	public final String toString()
	{
		return getValue();
	}
}
