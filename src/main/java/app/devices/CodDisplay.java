package app.devices;

import android.graphics.drawable.Drawable;

import app.support.ResourceUtils;

import it.medieval.blueftp.R;

import java.util.concurrent.atomic.AtomicReference;

import it.medieval.blueftp.utily.ImageCache;
import it.medieval.blueftp.utily.StrArrayCache;

import app.bluetooth2.DeviceClass;

public final class CodDisplay
{
	private final static ImageCache              drawableCache = new ImageCache();
	/**
	 * Held in an AtomicReference so the swap in clearCache is seen by other threads.
	 */
	private final static AtomicReference<StrArrayCache> stringArrays  = new AtomicReference<StrArrayCache>(new StrArrayCache());
	
	private final static String[] getStringArray(final int resId)
	{
		return stringArrays.get().getData(resId);
	}
	
	private final static Drawable getDrawable(final int resId)
	{
		return drawableCache.getData(resId);
	}
	
	/**
	 * Returns the string representation of the major
	 * device class of the device class instance.
	 * 
	 * @param deviceClass The device class.
	 * @return The string representation of the major
	 *         device class of the device class.
	 */
	public final static String getMajorName(final DeviceClass deviceClass)
	{
		return getNameAt(getStringArray(R.array.cod_major), deviceClass.getMajorClass());
	}
	
	/**
	 * Returns the string representation of the minor
	 * device class of the device class instance.
	 * 
	 * @param deviceClass The device class.
	 * @return The string representation of the minor
	 *         device class of the device class.
	 */
	public static final String getMinorName(final DeviceClass deviceClass)
	{
		final String[] a1, a2;
		final int      major = deviceClass.getMajorClass();
		final int      minor = deviceClass.getMinorClass();
		String         s;
		
		switch (major)
		{
			// computer
			case 1:
			{
				a1 = getStringArray(R.array.cod_minor_1);	
				return getNameAt(a1, minor);
			}
			
			// phone
			case 2:
			{
				a1 = getStringArray(R.array.cod_minor_2);	
				return getNameAt(a1, minor);
			}
			
			// LAN / Network / AP
			case 3:
			{
				a1 = getStringArray(R.array.cod_minor_3);	
				// Only the bits above the lowest three select the name. For example, minor 0x18
				// gives index 3.
				return getNameAt(a1, (minor >>> 3));
			}
			
			// Audio / Video
			case 4:
			{
				a1 = getStringArray(R.array.cod_minor_4);	
				return getNameAt(a1, minor);
			}
			
			// peripheral
			case 5:
			{
				a1   = getStringArray(R.array.cod_minor_a5);
				a2   = getStringArray(R.array.cod_minor_b5);
				// Bits 4 and 5 select a prefix and the low 4 bits a suffix. For example, minor
				// 0x25 uses a1[2] followed by a2[5]. a1 is indexed without a bounds check, so it
				// must hold at least 4 entries.
				s    = a1[(minor & 0x30) >> 4];
				s   += getNameAt(a2, (minor & 0xF));
				
				return s;
			}
			
			// imaging
			case 6:
			{
				a1 = getStringArray(R.array.cod_minor_6);
				s  = "";
				
				// Masks 0x4, 0x8, 0x10 and 0x20 map to a1[0] through a1[3]. Every set bit
				// contributes, joined by " / ". For example, minor 0x0C gives "a1[0] / a1[1]".
				for (int mask = 0x4, i = 0; i < 4; mask <<= 1, i ++)
				{
					if ((minor & mask) == mask)
					{
						s += ((s.length() > 0) ? " / " : "");
						s += a1[i];
					}
				}
				
				if (s.length() == 0)
				{
					s = ResourceUtils.getString2(R.string.common_unknown);
				}
				
				return s;
			}
		}
		
		return ResourceUtils.getString2(R.string.common_unknown);
	}
	
	private final static String getNameAt(final String[] a, final int index)
	{
		// Returns the unknown string for a null array or an out-of-range index, negative included.
		return (((a != null) && (index >= 0) && (index <  a.length)) ? a[index] : ResourceUtils.getString2(R.string.common_unknown));
	}
	
	public final static Drawable getIcon(final DeviceClass deviceClass)
	{
		int resId = R.drawable.cod_default;
		
		// checks
		if (deviceClass == null) return getDrawable(resId);
		
		switch (deviceClass.getMajorClass())
		{
			// computer
			case 1:
			{
				switch (deviceClass.getMinorClass())
				{
					// desktop
					case 1: { resId = R.drawable.cod_desktop; break; }
					// server
					case 2: { resId = R.drawable.cod_server; break; }
					// notebook
					case 3: { resId = R.drawable.cod_notebook; break; }
					// handheld
					case 4: { resId = R.drawable.cod_handheld; break; }
					// palm
					case 5: { resId = R.drawable.cod_palm; break; }
					// wearable
					case 6: { return getDrawable(R.drawable.cod_wearable); }
					// default (desktop)
					default: { resId = R.drawable.cod_desktop; break; }
				}
				
				break;
			}
			
			// phone
			case 2:
			{
				switch (deviceClass.getMinorClass())
				{
					// cellular
					case 1: { resId = R.drawable.cod_cellular; break; }
					// cordless
					case 2: { resId = R.drawable.cod_cordless; break; }
					// smartphone
					case 3: { resId = R.drawable.cod_smartphone; break; }
					// wired modem
					case 4: { resId = R.drawable.cod_modem; break; }
					// sim card reader
					case 5: { resId = R.drawable.cod_modem; break; }
					// default (cellular)
					default: { resId = R.drawable.cod_cellular; break; }
				}
				
				break;
			}
			
			// lan / network / ap
			case 3:
			{
				resId = R.drawable.cod_network;
				break;
			}
			
			// audio / video
			case 4:
			{
				switch (deviceClass.getMinorClass())
				{
					// hands free / headset
					case 1: case 2: { resId = R.drawable.cod_headset; break; }
					// microphone
					case 4: { resId = R.drawable.cod_microphone; break; }
					// headphone
					case 6: { resId = R.drawable.cod_headset; break; }
					// wearable
					case 7: case 18: { return getDrawable(R.drawable.cod_wearable); }
					// radios
					case 8: case 9: case 0xA: { resId = R.drawable.cod_radio; break; }
					// default (loudSpeaker)
					default: { resId = R.drawable.cod_loud; break; }
				}
				
				break;
			}
			
			// peripheral
			case 5:
			{
				// Only the low 4 bits pick the icon; the bits used for the name prefix are ignored
				// here.
				switch (deviceClass.getMinorClass() & 0xF)
				{
					// Joystick
					case 1: { resId = R.drawable.cod_joystick; break; }
					// Gamepad
					case 2: { resId = R.drawable.cod_gamepad; break; }
					// RC Control
					case 3: { resId = R.drawable.cod_remotecontrol; break; }
					// Sensing device
					case 4: { resId = R.drawable.cod_sensing; break; }
					// Digital pen tablet
					case 5: { resId = R.drawable.cod_tablet; break; }
					// default (keyboard)
					default: { resId = R.drawable.cod_keyboard; break; }
				}
				
				break;
			}
		}
		
		return getDrawable(resId);
	}
	
	public final static void clearCache()
	{
		// Only string arrays are dropped. Drawables stay cached, and the next lookup fills the new
		// cache.
		stringArrays.set(new StrArrayCache());
	}
	
	public final static String getFullName(final DeviceClass deviceClass)
	{
		// Formatted as "major > minor".
		return (getMajorName(deviceClass) + " > " + getMinorName(deviceClass));
	}
}
