/*
 * Reports device and platform quirks. The static block parses the SDK level, flags some pre-Eclair
 * LG, Samsung and HTC models by matching Build.MODEL, and looks up the hidden SystemProperties.get
 * method through reflection for the stack check; the version helpers compare the stored level.
 */
package it.medieval.blueftp;

import android.os.Build;

import java.lang.reflect.Method;

public final class Bugs
{
	public static final boolean isTexasInstrumentsBTStackRunning()
	{
		try {
			final String state;
			
			// Any failure, including a lookup method left null, yields false; only the exact value
			// "running" returns true.
			if((state = (String) SystemProperties_get.invoke(null, "init.svc.btips")) != null && state.equals("running"))
				return true;
		} catch(Throwable e) {}
		
		return false;
	}
	
	public static final boolean isEclair()
	{
		return Bugs.INT_VERSION_SDK >= 5;
	}
	
	public static final boolean isBeforeDonut()
	{
		return Bugs.INT_VERSION_SDK < 4;
	}
	
	public static final boolean isBeforeEclair()
	{
		return Bugs.INT_VERSION_SDK < 5;
	}
	
	public static final boolean isBeforeFroyo()
	{
		return Bugs.INT_VERSION_SDK < 8;
	}
	
	private static final boolean containsOne(String[] values)
	{
		final String model_lc;
		
		// Case-insensitive substring match: a model "SAMSUNG-SGH-I7500" contains "i7500" and
		// matches.
		model_lc = Build.MODEL.toLowerCase();
		
		if(values != null) {
			for(String next_value : values) {
				if(next_value != null && model_lc.contains(next_value.toLowerCase()))
					return true;
			}
		}
		
		return false;
	}
	
	private static final String B_LG = "LG", B_SAMSUNG = "Samsung", B_HTC = "HTC";
	private static final String[] K_LG = { "GW620" };
	private static final String[] K_HTC = { "Hero", "Eris", "Tattoo", "A3288", "A6288" };
	private static final String[] K_SAMSUNG = { "Behold", "Galaxy", "I5700", "I7500", "M900" };
	private static final Method SystemProperties_get;
	
	private static final int INT_VERSION_SDK;
	public static final boolean has_bugs;
	public static final boolean bug_services;
	public static final String bug_brand;
	
	static {
		final Class<?> c;
		
		int sdk = 0;
		try {
			// Build.VERSION.SDK is a string; if parsing fails the level stays 0, so every isBefore
			// check returns true and isEclair returns false.
			sdk = Integer.valueOf(Build.VERSION.SDK);
		} catch(Throwable t) {}
		INT_VERSION_SDK = sdk;
		
		String br1 = null; boolean sv1 = false;
		// Needs INT_VERSION_SDK assigned first; LG is tried before Samsung and HTC, and the first
		// match wins. An HTC match sets the brand but leaves bug_services false.
		if(Bugs.isBeforeEclair()) {
			if(Bugs.containsOne(K_LG)) {
				br1 = Bugs.B_LG; sv1 = true;
			} else if(Bugs.containsOne(K_SAMSUNG)) {
				br1 = Bugs.B_SAMSUNG; sv1 = true;
			} else if(Bugs.containsOne(K_HTC)) {
				br1 = Bugs.B_HTC;
			}
		}
		
		has_bugs = (br1 != null);
		bug_services = (has_bugs ? sv1 : false);
		bug_brand = (has_bugs ? br1 : null);
		
		Method m_temp;
		
		m_temp = null;
		// If the lookup fails m_temp stays null, and isTexasInstrumentsBTStackRunning catches the
		// failure when it calls it.
		try {
			c = Class.forName("android.os.SystemProperties");
			m_temp = c.getDeclaredMethod("get", String.class);
			m_temp.setAccessible(true);
		} catch(Throwable e) {}
		SystemProperties_get = m_temp;
	}
}
