package it.medieval.blueftp.devices;

import android.graphics.drawable.Drawable;

import app.support.ResourceUtils;

import it.medieval.blueftp.R;
import it.medieval.blueftp.utily.ImageCache;
import it.medieval.blueftp.utily.StrArrayCache;
import it.medieval.library.bt_api.DeviceClass;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Singleton cache for text resources (optimus for multiple-languages).
 * Contains also a class for return the image from CoD.
 */
public final class DeviceCache {

	// Attributes ----------------------------------------------------------------------------------------

	/** An ImageCache instance. */
	private final static ImageCache cache_img = new ImageCache();
	/** A StrArrayCache instance. */
	private final static AtomicReference<StrArrayCache> cache_str = new AtomicReference<StrArrayCache>(new StrArrayCache());

	// Methods ----------------------------------------------------------------------------------------

	/**
	 * Method for change the language. Must call only if localize has changed.
	 */
	public final static void onLanguageChanged() {
		// The whole string cache is replaced so arrays are reloaded in the new language. Readers
		// see either the old cache or the new one. Images are kept because they do not depend on
		// the language.
		cache_str.set(new StrArrayCache());
	}

	/**
	 * Return an image for the CoD.
	 */
	public final static Drawable imageFromDevice(final DeviceClass cod) {
		if (cod != null) {
			final int major = cod.getMajorDeviceClass();
			final int minor = cod.getMinorDeviceClass();

			switch (major) {
				case 1: // Computer
					switch (minor) {
						case 2:
							return getImage(R.drawable.cod_server);
						case 3:
							return getImage(R.drawable.cod_notebook);
						case 4:
							return getImage(R.drawable.page_local);
						case 5:
							return getImage(R.drawable.cod_palm);
						case 6:
							return getImage(R.drawable.cod_wearable);
						default:
							return getImage(R.drawable.cod_desktop);
					}
				case 2: // Phone
					switch (minor) {
						case 2:
							return getImage(R.drawable.cod_cordless);
						case 3:
							return getImage(R.drawable.cod_smartphone);
						case 4:
						case 5:
							return getImage(R.drawable.cod_modem);
						default:
							return getImage(R.drawable.cod_cellular);
					}
				case 3: // Network
					return getImage(R.drawable.cod_network);
				case 4: // Audio / video
					switch (minor) {
						case 1:
						case 2:
						case 6:
							return getImage(R.drawable.cod_headset);
						case 4:
							return getImage(R.drawable.cod_microphone);
						case 7:
						case 18:
							return getImage(R.drawable.cod_wearable);
						case 8:
						case 9:
						case 10:
							return getImage(R.drawable.cod_radio);
						default:
							return getImage(R.drawable.cod_loud);
					}
				case 5: // Peripheral
					// Only the low four bits choose the image; bits 4-5 are ignored here but shown
					// in the text by getMinorStr.
					switch (minor & 0xf) {
						case 1:
							return getImage(R.drawable.cod_joystick);
						case 2:
							return getImage(R.drawable.cod_gamepad);
						case 3:
							return getImage(R.drawable.cod_remotecontrol);
						case 4:
							return getImage(R.drawable.cod_sensing);
						case 5:
							return getImage(R.drawable.cod_tablet);
						default:
							return getImage(R.drawable.cod_keyboard);
					}
			}
		}
		// A null cod, or a major class not handled above, gets the default image.
		return getImage(R.drawable.cod_default);
	}

	/**
	 * Return a description text for device depending by CoD.
	 */
	public final static String textFromDevice(final DeviceClass cod) {
		// Unlike imageFromDevice, this path dereferences cod, so it must be non-null.
		return getMajorStr(cod) + " > " + getMinorStr(cod);
	}

	/**
	 * Return the major from a class of device.
	 */
	public final static String getMajorStr(final DeviceClass cod) {
		return getStr(getArray(R.array.cod_major), cod.getMajorDeviceClass());
	}

	/**
	 * Return the minor from a class of device.
	 */
	public final static String getMinorStr(final DeviceClass cod) {
		String Ret;
		final int maj = cod.getMajorDeviceClass();
		final int min = cod.getMinorDeviceClass();

		switch (maj) {
			case 1: Ret = getStr(getArray(R.array.cod_minor_1), min); break;
			case 2: Ret = getStr(getArray(R.array.cod_minor_2), min); break;
			// The index is taken from the bits above the low three, e.g. min 16 gives index 2.
			case 3: Ret = getStr(getArray(R.array.cod_minor_3), min >>> 3); break;
			case 4: Ret = getStr(getArray(R.array.cod_minor_4), min); break;
			case 5:
				// Minor 5
				final int min_b5 = (min & 0xf);
				// Example: min 0x25 gives a5 index 2 and b5 index 5. The two strings are joined
				// with no separator. The mask keeps min_a5 in 0..3, so cod_minor_a5 needs four
				// entries.
				final int min_a5 = (min & 0x30) >> 4;
				final String[] a5 = getArray(R.array.cod_minor_a5);
				final String[] b5 = getArray(R.array.cod_minor_b5);
				Ret = String.valueOf(a5[min_a5]);
				Ret += getStr(b5, min_b5);
				break;
			case 6:
				// Minor 6
				Ret = "";
				final String[] a6 = getArray(R.array.cod_minor_6);
				// Bits 4, 8, 16 and 32 map to a6[0..3], e.g. min 12 gives a6[0] + " / " + a6[1].
				// If no bit is set, the text is "unknown".
				for(int i = 0, k = 4; i < 4; i++, k <<= 1)
					if ((min & k) == k) {
						Ret += (Ret.length() > 0) ? " / " : "";
						Ret += a6[i];
					}
				if (Ret.length() == 0)
					Ret = ResourceUtils.getString2(R.string.common_unknown);
				break;
			default: Ret = ResourceUtils.getString2(R.string.common_unknown);
		}
		return Ret;
	}

	/**
	 * Return an image from the cache.
	 */
	private final static Drawable getImage(final int id) {
		return cache_img.getData(id);
	}

	/**
	 * Return an array from the cache.
	 */
	private final static String[] getArray(final int id) {
		return cache_str.get().getData(id);
	}
	
	/**
	 * Utility method for return an element of a string array.
	 */
	private final static String getStr(final String[] array, final int pos) {
		// A null array or an out-of-range position yields the "unknown" text instead of throwing.
		return (array != null && pos >= 0 && pos < array.length) ? array[pos] : ResourceUtils.getString2(R.string.common_unknown);
	}
}
