/*
 * Builds an exception message that names each requested permission which was not granted or has no
 * result.
 */
package app.support;

import android.content.pm.PackageManager;

import java.util.ArrayList;

public final class PermissionDeniedException extends Exception
{
	private static final String buildMessage(String[] permissions, int[] grantResults)
	{
		final ArrayList<String> denied = new ArrayList<>();
		
		if ((permissions != null) && (permissions.length > 0))
		{
			final int grantCount = (grantResults == null) ? 0 : grantResults.length;
			
			for (int i = 0; i < permissions.length; i++)
			{
				final String name = simpleName(permissions[i]);
				
				if ((name != null) && ((i >= grantCount) || (grantResults[i] != PackageManager.PERMISSION_GRANTED)))
				{
					denied.add(name);
				}
			}
		}
		
		// A request for "android.permission.CAMERA" with no results gives "Permission denied:"
		// with "CAMERA" on the next line; with nothing denied the text is just "Permission
		// denied".
		final StringBuilder msg = new StringBuilder("Permission denied");
		
		if (denied.size() > 0)
		{
			msg.append(':');
			
			for (String name : denied)
			{
				msg.append('\n');
				msg.append(name);
			}
		}
		
		return msg.toString();
	}
	
	/**
	 * Keeps the text after the last dot unless that dot comes first; null or empty gives null,
	 * which drops the entry.
	 */
	private static final String simpleName(String value)
	{
		if ((value != null) && !value.isEmpty())
		{
			final int idx = value.lastIndexOf('.');
			
			if (idx > 0)
			{
				value = value.substring(idx + 1);
			}
			
			return value;
		}
		
		return null;
	}
	
	public PermissionDeniedException(String[] permissions, int[] grantResults)
	{
		super(buildMessage(permissions, grantResults));
	}
}
