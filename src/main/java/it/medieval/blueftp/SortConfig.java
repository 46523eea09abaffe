/*
 * Holds an ordered list of sort keys, each switched on or off, plus a mixed flag, and stores it in
 * a named SharedPreferences file. save clears the file and writes num, mix and, per entry, f<k>
 * with the key's ordinal and a<k> with its enabled flag. load reads the same keys back, and
 * returns the default of a single enabled Name key when the context or name is null or num is
 * absent. Instances cannot be changed after construction: the constructor copies the array and
 * getBlocks returns a copy.
 */
package it.medieval.blueftp;

import android.content.Context;
import android.content.SharedPreferences;

public final class SortConfig {
	public enum SortKey {
		Type,
		Name,
		Size,
		Date,
		Ext;
	}
	
	public final static class Block {
		public final SortKey key;
		public final boolean enabled;
		
		public Block(SortKey newKey, boolean newEnabled) {
			key = newKey;
			enabled = newEnabled;
		}
	}
	
	private final Block[] blocks;
	private final boolean mixed;
	
	public SortConfig(Block[] newBlocks, boolean newMixed) {
		// A null array gives an empty configuration rather than a null field.
		final int length = (newBlocks != null ? newBlocks.length : 0);
		
		blocks = new Block[length];
		mixed = newMixed;

		if (blocks.length > 0) {
			System.arraycopy(newBlocks, 0, blocks, 0, blocks.length);
		}
	}
	
	public static final SortConfig defaultConfig() {
		return new SortConfig(new Block[] {
				new Block(SortKey.Name, true), 
			}, false);
	}
	
	public static final SortConfig load(Context context, String prefsName) {
		if ((context == null) || (prefsName == null)) return defaultConfig();
		
		final SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		final int num = prefs.getInt("num", -1);
		
		// The -1 default marks a file that has never been saved.
		if (num < 0) return defaultConfig();
		final boolean mixed = prefs.getBoolean("mix", false);
		final SortKey[] keys = SortKey.values();
		final Block[] blocks = new Block[num];
		
		for (int k = 0; k < num; ++k) {
			// Stored values are enum ordinals; an absent f entry reads as 0, the first constant
			// Type, and an absent a entry as enabled.
			final SortKey key = keys[prefs.getInt("f" + Integer.toString(k), 0)];
			final boolean enabled = prefs.getBoolean("a" + Integer.toString(k), true);
			blocks[k] = new Block(key, enabled);
		}
		
		return new SortConfig(blocks, mixed);
	}

	public static final boolean save(Context context, String prefsName, SortConfig config) {
		if ((context == null) || (prefsName == null) || (config == null)) return false;
		
		final SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		final SharedPreferences.Editor prefsEditor = prefs.edit();
		
		// Clearing first drops f and a entries left over from a longer earlier configuration.
		prefsEditor.clear();
		
		final Block[] blocks = config.getBlocks();
		final boolean mixed = config.isMixed();
		
		int prefIndex = 0;
		prefsEditor.putInt("num", (blocks != null ? blocks.length : 0));

		if (blocks != null) {
			final int numBlocks = blocks.length;
			
			for (int index = 0; index < numBlocks; ++index) {
				Block block = blocks[index];
				// Null entries are skipped and later ones move down, so the f and a numbering
				// stays consecutive.
				if (block == null) continue; 

				prefsEditor.putInt("f" + Integer.toString(prefIndex), block.key.ordinal());
				prefsEditor.putBoolean("a" + Integer.toString(prefIndex), block.enabled);
				++prefIndex;
			}
		}
		
		prefsEditor.putBoolean("mix", mixed);
		// commit writes synchronously, but its result is not checked, so true only means all three
		// arguments were non-null.
		prefsEditor.commit();
		return true;
	}
	
	public final Block[] getBlocks() {
		// A shallow copy; the Blocks inside can be shared because their fields are final.
		return blocks.clone();
	}
	
	public final boolean isMixed() {
		return mixed;
	}
	
	@Override
	public final String toString() {
		// Compact form: t or f for mixed, then a comma, a or d and the key's ordinal for each
		// block; mixed off with Name on and Size off gives "f,a1,d2".
		StringBuilder sb = new StringBuilder(mixed ? "t" : "f");
		Block[] blocks = this.blocks;
		
		if (blocks != null) {
			final int numBlocks = blocks.length;
			
			for (int index = 0; index < numBlocks; ++index) {
				Block block = blocks[index];
				if (block == null) continue; 
				
				sb.append(',');
				sb.append(block.enabled ? 'a' : 'd');
				sb.append(block.key.ordinal());
			}
		}
		
		return sb.toString();
	}
}
