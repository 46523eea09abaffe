package app.support;

import android.content.pm.PackageManager;

import it.medieval.blueftp.Permissions;

import java.util.HashMap;

/**
 * Helper class to determine if permission requests are all types well accepted;
 * use {@link AppSettings#AppSettings(int, String[], int[]) new AppSettings(...)}
 * to generate it and for each requested permission use {@link #matchesRequest(int)} to test
 * whether it is the correct one, {@link #hasFlag()} to determine whether a custom flag is set,
 * and {@link #isGranted(String)} or {@link #allGranted()} test permissions so to determine whether
 * they were all granted
 */
public final class AppSettings
{
	private final int requestId, flags;
	private final HashMap<String, Integer> results;
	
	public AppSettings(int requestFlags, String[] permissions, int[] grantResults)
	{
		results = new HashMap<>();
		
		// The low 16 bits carry the request id and the bits above carry flags; 0x10005 gives id 5
		// and flags 1.
		requestId = (0xFFFF & requestFlags);
		// Arithmetic shift, so a negative request code yields negative flags.
		flags = (requestFlags >> 16);
		
		if (permissions != null)
		{
			// With no results array every permission is recorded as -1, which counts as not
			// granted.
			final int size = (grantResults != null) ? grantResults.length : -1;
			
			for (int i = 0; i < permissions.length; i++)
			{
				final String name = permissions[i];
				
				if (name != null)
				{
					// Later duplicates of a permission name overwrite earlier results.
					results.put(name, (i < size) ? grantResults[i] : PackageManager.PERMISSION_DENIED);
				}
			}
		}
	}
	
	/**
	 * Determines if all the specified permissions were processed and well granted
	 */
	public final boolean allGranted()
	{
		// True when no permissions were recorded at all.
		for (Integer result : results.values())
		{
			if (result.intValue() != PackageManager.PERMISSION_GRANTED)
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Determines if specified permission has been well granted
	 */
	public final boolean isGranted(String permission)
	{
		final Integer result = (permission != null) ? results.get(permission) : null;
		return (result != null) && (result.intValue() == PackageManager.PERMISSION_GRANTED);
	}
	
	/**
	 * Determines whether the specified permissions are all types well accepted
	 */
	public final boolean areGranted(String... permissions)
	{
		// A null or empty list counts as granted.
		if (permissions != null)
		{
			for (String permission : permissions)
			{
				if (!isGranted(permission))
				{
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Multiple versions of {@link #areGranted(String[]) areGranted(...)}
	 */
	public final boolean areGrantedAll(final String[]... permissions)
	{
		return areGranted(Permissions.flatten(permissions));
	}
	
	/**
	 * Indicates whether the specified request code is the expected one
	 */
	public final boolean matchesRequest(int request)
	{
		return requestId == request;
	}
	
	/**
	 * Matches the request code against multiple possible values
	 */
	public final boolean matchesAny(int... requests)
	{
		if (requests != null)
		{
			for (int request : requests)
			{
				if (matchesRequest(request))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Whether the first bit of the request flags is set
	 */
	public final boolean hasFlag()
	{
		return (flags & 1) == 1;
	}
}
