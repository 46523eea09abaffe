/*
 * Holds an ordered list of sort keys, each pairing a field with a direction, plus a mix flag, and
 * converts it to and from two stored forms. toString and fromString use a compact text form: "t"
 * or "f" for the mix flag, then comma-separated entries made of a direction letter and the field's
 * ordinal. For example, mix on with Name ascending and Size descending gives "t,a1,d2". loadSort
 * and saveSort keep the same data as separate keys in a private SharedPreferences group named by
 * the caller. The constructor copies the array and getRecords returns a clone, so callers never
 * share an instance's record array.
 */
package it.medieval.blueftp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * <code>SortParameters</code> is immutable.
 */
public final class SortParameters
{
	/**
	 * Ordinals are persisted by both toString and saveSort, so reordering or inserting constants
	 * changes what already stored values mean.
	 */
	public static enum SortField
	{
		Type, Name, Size, Date, Ext;
	}
	
	public static final class SortRecord
	{
		public final SortField field;
		public final boolean   asc;
		
		public SortRecord(final SortField field, final boolean asc)
		{
			this.field = field;
			this.asc   = asc;
		}
	}
	
	private final SortRecord[] rec;
	private final boolean      mix;

	public SortParameters(final SortRecord[] rec, final boolean mix)
	{
		// A null array becomes an empty one. The copy is shallow, so later writes to the caller's
		// array do not reach this instance; null entries are kept as they are.
		this.rec = new SortRecord[rec != null ? rec.length : 0];
		this.mix = mix;

		if(this.rec.length > 0)
			System.arraycopy(rec, 0, this.rec, 0, this.rec.length);
	}
	
    public final SortRecord[] getRecords()
    {
    	return rec.clone();
    }
    
    public final boolean isMixed()
    {
    	return mix;
    }

	// --------------------------------------------------------------------

	private static final String  TRUE      = "t";
	private static final String  FALSE     = "f";
	private static final char    SEPARATOR = ',';
	private static final char    ASC_CHR   = 'a';
	private static final char    DESC_CHR  = 'd';

	public static final SortParameters getDefault()
	{
		return new SortParameters(null, false);
	}
	
	@Override
	public final String toString()
	{
		// The mix flag is always the first token, even when there are no records.
		final StringBuilder ret = new StringBuilder(mix ? TRUE : FALSE);

		if(rec != null)
			for(SortRecord sr : rec)
				if(sr != null)
				{
					ret.append(SEPARATOR);
			    	ret.append(sr.asc ? ASC_CHR : DESC_CHR);
					ret.append(sr.field.ordinal());
				}
		
		return ret.toString();
	}

	public static final SortParameters fromString(final String s)
	{
		if(s == null)
			return null;
		
		// split drops trailing empty strings, so "f" or "f," yield one part and an empty record
		// list, while an empty string yields one empty part that fails the check below.
		final String[] part = s.split(Character.toString(SEPARATOR));
		
		if(part == null || part.length == 0 || (part[0].equals(TRUE) == false && part[0].equals(FALSE) == false))
			return null;
		
		// ---
		
		final boolean      mix = part[0].equals(TRUE);
		final SortRecord[] sr  = new SortRecord[part.length-1];
		final SortField[]  fl  = SortField.values();
		
		for(int c=1; c<part.length; c++)
		{
			// Each entry needs a direction letter followed by at least one digit.
			if(part[c] == null || part[c].length() < 2)
				return null;

			// ---
			
			final char ordChar = part[c].charAt(0);
			if(ordChar != ASC_CHR && ordChar != DESC_CHR)
				return null;

			// ---
			
			final boolean asc         = (ordChar == ASC_CHR);
			final String  indexString = part[c].substring(1);
			final int     index;
			
			try
			{
				// A parse failure returns null instead of throwing; a parsed negative such as
				// "a-1" is rejected by the range check below.
				index = Integer.parseInt(indexString);
			}
			catch(final Throwable t)
			{
				return null;
			}
			
			if(index < 0 || index >= fl.length)
				return null;
				
			final SortField field = fl[index];
			sr[c-1] = new SortRecord(field, asc);
		}
		
		// A single malformed entry rejects the whole string; a partial result is never returned.
		return new SortParameters(sr, mix);
	}
	
	public static final SortParameters loadSort(final Context context, final String group)
	{
		if(context != null && group != null)
		{
			final SharedPreferences cfg = context.getSharedPreferences(group, Context.MODE_PRIVATE);
			// -1 marks a group with nothing saved, which falls back to the default with no records
			// and mix off.
			final int               num = cfg.getInt("num", -1);
			
			if(num >= 0)
			{
				final boolean      mix = cfg.getBoolean("mix", false);

				// ---
			
				final SortField[]  fl  = SortField.values();
				final SortRecord[] rec = new SortRecord[num];

				for(int c=0; c<num; c++)
				{
					// A missing field key reads as 0 (Type), and a missing direction key reads as
					// ascending.
					final SortField field = fl[cfg.getInt("f" + Integer.toString(c), 0)];
					final boolean   asc   = cfg.getBoolean("a" + Integer.toString(c), true);

					rec[c] = new SortRecord(field, asc);
				}

				// ---
				
				return new SortParameters(rec, mix);
			}
		}
		
		return getDefault();
	}

	public static final boolean saveSort(final Context context, final String group, final SortParameters param)
	{
		if(context != null && group != null && param != null)
		{
			// clear wipes every key from an earlier save, so an older longer list leaves no stale
			// "fN" or "aN" entries behind.
			final SharedPreferences          pref = context.getSharedPreferences(group, Context.MODE_PRIVATE);
			final SharedPreferences.Editor   cfg  = pref.edit();

			// ---
			
			cfg.clear();

			// ---
			
			final SortRecord[]               rec  = param.getRecords();
			final boolean                    mix  = param.isMixed();
			int                              id   = 0;
			
			cfg.putInt("num", rec != null ? rec.length : 0);
			
			if(rec != null)
				for(final SortRecord sr : rec)
					if(sr != null)
					{
						// Ids run consecutively over the non-null records only.
						cfg.putInt("f" + Integer.toString(id), sr.field.ordinal());
						cfg.putBoolean("a" + Integer.toString(id), sr.asc);
						
						id++;
					}
				
			cfg.putBoolean("mix", mix);
			
			// ---
			 
			cfg.commit();
			return true;
		}
		
		return false;
	}
}
