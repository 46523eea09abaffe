package app.support;

import java.util.ArrayList;
import java.util.Collections;

/**
 * <p>
 * The Class UsageCounter.
 * </p>
 */
public final class UsageCounter {
	// ***********************************************
	// FIELDS
	// ***********************************************

	/** The entries. */
	private final ArrayList<CounterEntry> entries;

	/** The mask. */
	private final int mask;

	/** The default. */
	private final int defaultValue;

	/** The enabled. */
	private boolean enabled;

	// ***********************************************
	// CTOR
	// ***********************************************

	/**
	 * Instantiates a new usage counter.
	 *
	 * @param maxEntries the max entries
	 */
	public UsageCounter(final int maxEntries) {
		// Init object
		this.entries = new ArrayList<CounterEntry>();
		this.defaultValue = 0;
		// The mask is ORed into every value returned by getValue, so maxEntries acts as a flag bit
		// rather than a limit.
		this.mask = maxEntries;
	}

	// ***********************************************
	// PUBLIC METHODS
	// ***********************************************

	/**
	 * Parses the.
	 *
	 * @param string the string
	 * @return the usage counter
	 */
	public static final UsageCounter parse(final String string) {
		// The default mask is 262144 (0x40000), which lies above the 0xFFFF range that positions
		// use.
		return UsageCounter.parse(string, 262144);
	}

	/**
	 * Parses the.
	 *
	 * @param string the string
	 * @param maxEntries the max entries
	 * @return the usage counter
	 */
	public static final UsageCounter parse(final String string, final int maxEntries) {
		// Variables
		final UsageCounter counter;
		final String[] elements;
		CounterEntry entry;

		// Initialize
		counter = new UsageCounter(maxEntries);

		// Parse entries
		if (string != null) {
			// Each line holds one "id=count" pair. Malformed lines are skipped, and the list is
			// then sorted into rank order.
			elements = string.split("\n");
			if (elements != null) {
				for (final String element : elements) {
					entry = CounterEntry.parse(element);
					if (entry != null) {
						counter.entries.add(entry);
					}
				}
			}

			// Sort elements
			Collections.sort(counter.entries);
		}
		return counter;
	}

	/**
	 * Index of.
	 *
	 * @param id the id
	 * @return the int
	 */
	private final int indexOf(final int id) {
		// Variables
		CounterEntry entry;

		// Search id
		for (int i = 0; i < this.entries.size(); i++) {
			entry = this.entries.get(i);
			if (entry.id == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Touch.
	 *
	 * @param id the id
	 * @return true, if successful
	 */
	public final boolean touch(final int id) {
		// Variables
		final int oldPos;
		int newPos;
		CounterEntry entry;

		// Search id
		oldPos = this.indexOf(id);
		if (oldPos != -1) {
			// Touch element
			entry = this.entries.remove(oldPos);
			entry.increment();

			// The incremented entry can only move toward the front, so the loop scans backward
			// from its old slot.
			newPos = oldPos;
			while (--newPos >= 0) {
				if (entry.compareTo(this.entries.get(newPos)) >= 0) {
					break;
				}
			}
			this.entries.add(newPos + 1, entry);
			// The result is true only when the entry's rank changed.
			return oldPos != newPos + 1;
		}

		// Add element
		entry = new CounterEntry(id, 1);
		// A new entry has a count of 1, so it goes before the first entry it does not exceed,
		// which is usually near the end.
		for (newPos = 0; newPos < this.entries.size(); newPos++) {
			if (entry.compareTo(this.entries.get(newPos)) <= 0) {
				break;
			}
		}
		this.entries.add(newPos, entry);
		return true;
	}

	/**
	 * Gets the value.
	 *
	 * @param id the id
	 * @return the value
	 */
	public final int getValue(final int id) {
		// Variables
		final int pos;

		// Check if disabled
		if (!this.enabled) {
			return this.defaultValue;
		}

		// Process value
		pos = this.indexOf(id);
		// The value combines rank and mask. With mask 262144, rank 3 gives 262147, and an unknown
		// id gives 262144 | 0xFFFF = 327679, which sorts after any ranked id.
		return pos == -1 ? 0 | this.mask | 0xFFFF : pos | this.mask;
	}

	/**
	 * Sets the enabled.
	 *
	 * @param enabled the new enabled
	 */
	public final void setEnabled(final boolean enabled) {
		// Set enabled state
		this.enabled = enabled;
	}

	/**
	 * To string.
	 *
	 * @return the string
	 */
	@Override
	public final String toString() {
		// Variables
		final StringBuilder builder;
		String s;

		// Check for empty
		if (this.entries.isEmpty()) {
			// An empty counter serializes to null, not to an empty string.
			return null;
		}

		// Build string
		builder = new StringBuilder();
		for (final CounterEntry entry : this.entries) {
			s = entry.toString();
			builder.append(s);
			builder.append("\n");
		}
		// This removes the final newline, so the output round-trips through parse.
		builder.deleteCharAt(builder.length() - 1);
		return builder.toString();
	}

	// ***********************************************
	// INTERNAL CLASSES
	// ***********************************************

	/**
	 * <p>
	 * The Class CounterEntry.
	 * </p>
	 */
	public static final class CounterEntry implements Comparable<CounterEntry> {
		// ***********************************************
		// FIELDS
		// ***********************************************

		/** The id. */
		private final int id;

		/** The count. */
		private long count;

		// ***********************************************
		// CTOR
		// ***********************************************

		/**
		 * Instantiates a new counter entry.
		 *
		 * @param id the id
		 * @param count the count
		 */
		public CounterEntry(final int id, final long count) {
			// Init object
			this.id = id;
			this.count = count;
		}

		/**
		 * Parses the.
		 *
		 * @param string the string
		 * @return the counter entry
		 */
		public static final CounterEntry parse(final String string) {
			// Variables
			final String[] elements;

			// Check parameters
			if (string == null) {
				return null;
			}

			elements = string.split("=");
			// Lines with extra "=" signs, such as "1=2=3", are rejected.
			if (elements == null || elements.length != 2) {
				return null;
			}

			// Parse element
			try {
				return new CounterEntry(Integer.parseInt(elements[0]), Long.parseLong(elements[1]));
			}
			catch (final Throwable t) {
				// Ignore
			}
			return null;
		}

		/**
		 * Compare to.
		 *
		 * @param entry the entry
		 * @return the int
		 */
		@Override
		public final int compareTo(final CounterEntry entry) {
			// Return order of entries
			if (this.count == entry.count) {
				// Ties on count are ordered by ascending id, which keeps the sort order
				// deterministic.
				return this.id == entry.id ? 0 : this.id >= entry.id ? 1 : -1;
			}
			// Higher counts sort first, so index 0 is the most used id.
			return this.count > entry.count ? -1 : 1;
		}

		/**
		 * Increment.
		 */
		public final void increment() {
			// Increment count
			this.count++;
		}

		/**
		 * To string.
		 *
		 * @return the string
		 */
		@Override
		public final String toString() {
			return Integer.toString(this.id) + "=" + Long.toString(this.count);
		}
	}
}
