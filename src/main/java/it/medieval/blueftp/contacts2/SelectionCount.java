/*
 * Immutable pair of selected and total contact counts for one group row.
 */
package it.medieval.blueftp.contacts2;

final class SelectionCount {
	public final int selectedCount;
	public final int totalCount;
	
	public SelectionCount() {
		this(0, 0);
	}

	public SelectionCount(final int selectedCount, final int totalCount) {
		this.selectedCount = selectedCount;
		this.totalCount = totalCount;
	}
}
