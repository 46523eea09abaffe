/*
 * Shows a sort-order dialog in which the user picks up to two sort keys, each ascending or
 * descending, plus a mixed flag, and reports the result through SortChangeListener. showDialog
 * builds the dialog around an inflated layout. The constructor loads the starting config into one
 * SortColumnView per key and into the two-slot active array, whose order is the sort priority.
 * Tapping a row's number, arrow or label goes to onClick(View), which cycles that key, reorders
 * the slots and refreshes the title and labels. Dialog buttons and cancel go to
 * onClick(DialogInterface, int), which sends a new config, the default config or null.
 */
package it.medieval.blueftp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import it.medieval.blueftp.utily.ActivityHelper;
import app.support.ResourceUtils;
import it.medieval.blueftp.SortConfig.Block;
import it.medieval.blueftp.SortConfig.SortKey;

public final class SortDialog implements View.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	// ================================================================================================
	// INTERFACES AND INNER CLASSES AND ENUMERATIONS
	// ================================================================================================

	public interface SortChangeListener {
		/**
		 * Receives the caller's requestCode with the chosen config; null means Cancel was pressed
		 * or the dialog was cancelled.
		 */
		public void onSortChosen(int requestCode, SortConfig sortConfig);
	}

	/**
	 * One row of the dialog: a sort key, its label resource, and the three views that show its
	 * priority number, direction arrow and label.
	 */
	private final class SortColumnView {
		public final SortKey sortField;
		public final int labelResId;
		public final TextView numberView;
		public final ImageButton arrowView;
		public final TextView textView;

		/**
		 * 0 means the key is unused, 1 ascending and 2 descending; updateArrow shows no image for
		 * any other value.
		 */
		public int direction;

		public SortColumnView(final SortKey sortField, final int labelResId, final TextView numberView, final ImageButton arrowView, final TextView textView) {
			this.sortField = sortField;
			this.labelResId = labelResId;
			this.numberView = numberView;
			this.arrowView = arrowView;
			this.textView = textView;
		}
	}

	// ================================================================================================
	// FIELDS
	// ================================================================================================

	private final SortChangeListener listener;
	private final int requestCode;
	private final View view;
	private final CheckBox mixedCheck;
	/**
	 * Sized to the number of SortKey values and filled for five keys; findColumn and refreshLabels
	 * skip any slot left null.
	 */
	private final SortColumnView[] columns;
	/**
	 * The keys in use, in priority order, so slot 0 sorts first. Slots fill from the front, and
	 * null marks a free slot.
	 */
	private final SortColumnView[] active;
	/**
	 * Null until setDialog runs after the dialog is shown; guarded by this.
	 */
	private AlertDialog dialog;

	// ================================================================================================
	// CONSTRUCTOR METHODS
	// ================================================================================================

	private SortDialog(final Context context, final boolean showMixed, SortConfig current, final SortChangeListener listener, final int requestCode) {
		super();
		SortColumnView column;

		this.listener = listener;
		this.requestCode = requestCode;

		this.view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.sort_dialog, null);

		this.mixedCheck = (CheckBox)view.findViewById(R.id.dialog_sort_id_check);

		if (!showMixed)
			mixedCheck.setVisibility(View.GONE);

		this.columns = new SortColumnView[SortKey.values().length];

		this.columns[0] = new SortColumnView(SortKey.Type, R.string.sort_col_type, (TextView)view.findViewById(R.id.dialog_sort_id_num_type), (ImageButton)view.findViewById(R.id.dialog_sort_id_btn_type), (TextView)view.findViewById(R.id.dialog_sort_id_txt_type));
		this.columns[1] = new SortColumnView(SortKey.Name, R.string.sort_col_name, (TextView)view.findViewById(R.id.dialog_sort_id_num_name), (ImageButton)view.findViewById(R.id.dialog_sort_id_btn_name), (TextView)view.findViewById(R.id.dialog_sort_id_txt_name));
		this.columns[2] = new SortColumnView(SortKey.Size, R.string.sort_col_size, (TextView)view.findViewById(R.id.dialog_sort_id_num_size), (ImageButton)view.findViewById(R.id.dialog_sort_id_btn_size), (TextView)view.findViewById(R.id.dialog_sort_id_txt_size));
		this.columns[3] = new SortColumnView(SortKey.Date, R.string.sort_col_date, (TextView)view.findViewById(R.id.dialog_sort_id_num_date), (ImageButton)view.findViewById(R.id.dialog_sort_id_btn_date), (TextView)view.findViewById(R.id.dialog_sort_id_txt_date));
		this.columns[4] = new SortColumnView(SortKey.Ext, R.string.sort_col_ext, (TextView)view.findViewById(R.id.dialog_sort_id_num_ext), (ImageButton)view.findViewById(R.id.dialog_sort_id_btn_ext), (TextView)view.findViewById(R.id.dialog_sort_id_txt_ext));

		this.active = new SortColumnView[2];

		// A null config starts the dialog from SortConfig.defaultConfig().
		if (current == null)
			current = SortConfig.defaultConfig();

		mixedCheck.setChecked(current.isMixed());

		int count = 0;

		// Enabled blocks start their key at 1 (ascending) and others at 2 (descending). Blocks
		// with no matching row are skipped, and only the first two matched blocks take active
		// slots.
		for (final Block block : current.getBlocks()) {
			column = findColumn(block.key);

			if (column == null)
				continue;

			column.direction = block.enabled ? 1 : 2;

			if (count < active.length)
				active[count++] = column;
		}

		// Tagging all three views with their row lets onClick(View) find the row from whichever
		// view was tapped.
		for (final SortColumnView col : columns) {
			col.numberView.setTag(col);
			col.arrowView.setTag(col);
			col.textView.setTag(col);

			col.numberView.setOnClickListener(this);
			col.arrowView.setOnClickListener(this);
			col.textView.setOnClickListener(this);
		}

		refreshLabels();
	}

	// ================================================================================================
	// PRIVATE METHODS
	// ================================================================================================

	private final int countActive() {
		// Counts used slots from the front and stops at the first one that is empty or switched
		// off, so the result is 0, 1 or 2.
		int count = 0;

		for (int x = 0; x < active.length; x++) {
			if (active[x] == null || active[x].direction == 0)
				break;

			++count;
		}

		return count;
	}

	private final SortColumnView findColumn(final SortKey field) {
		// Linear search by key; returns null when no row has it.
		for (final SortColumnView col : columns)
			if (col != null && col.sortField == field)
				return col;

		return null;
	}

	private final void setDialog(final AlertDialog arg) {
		// The shown dialog is stored under the lock, and then the placeholder title is replaced
		// with one that describes the current order.
		synchronized (this) {
			this.dialog = arg;
		}

		updateTitle();
	}

	private final int indexOfActive(final SortColumnView col) {
		// Returns col's slot or -1; passing null finds the first free slot.
		for (int x = 0; x < active.length; x++)
			if (active[x] == col)
				return x;

		return -1;
	}

	private static final boolean isValidState(final int direction) {
		// onClick(View) uses this to detect when a key has stepped past descending.
		return direction == 0 || direction == 1 || direction == 2;
	}

	private final void refreshLabels() {
		// Redraws every row: the arrow follows its direction, and the number shows its 1-based
		// slot, or stays blank for keys that are not active or are switched off.
		for (final SortColumnView col : columns) {
			if (col == null)
				continue;

			updateArrow(col);
			col.numberView.setText(indexOfActive(col) != -1 && col.direction != 0 ? Integer.toString(indexOfActive(col) + 1) : "");
		}
	}

	private final void updateTitle() {
		final int count = countActive();
		String text = null;

		// The title template is chosen by the active count and filled with lower-cased key labels
		// and direction words. For example, [Name ascending, Size descending] fills sort_title_2
		// with the Name label, the ascending word, the Size label and the descending word.
		switch (count) {
			case 0:
				text = ResourceUtils.getString2(R.string.sort_title_0);
			break;

			case 1:
				text = String.format(ResourceUtils.getString2(R.string.sort_title_1), ResourceUtils.getString2(active[0].labelResId).toLowerCase(), ResourceUtils.getString2(active[0].direction == 1 ? R.string.sort_dir_asc : R.string.sort_dir_desc));
			break;

			case 2:
				text = String.format(ResourceUtils.getString2(R.string.sort_title_2), ResourceUtils.getString2(active[0].labelResId).toLowerCase(), ResourceUtils.getString2(active[0].direction == 1 ? R.string.sort_dir_asc : R.string.sort_dir_desc), ResourceUtils.getString2(active[1].labelResId).toLowerCase(), ResourceUtils.getString2(active[1].direction == 1 ? R.string.sort_dir_asc : R.string.sort_dir_desc));
			break;
		}

		synchronized (this) {
			// No title is set while no dialog has been stored.
			if (dialog != null)
				dialog.setTitle(text);
		}
	}

	private final void removeAndAppend(final int index, final SortColumnView with) {
		// Switches off the key at index, shifts later slots one step toward the front, and puts
		// with in the last slot. For example, with [Name, Size], removeAndAppend(0, Date) turns
		// Name off and leaves [Size, Date], while removeAndAppend(1, null) turns Size off and
		// leaves [Name, null].
		active[index].direction = 0;

		for (int x = index; x < active.length - 1; x++)
			active[x] = active[x + 1];

		active[active.length - 1] = with;
	}

	// ================================================================================================
	// CLASS METHODS
	// ================================================================================================

	private static final void updateArrow(final SortColumnView view) {
		if (view == null)
			return;

		switch (view.direction) {
			case 0:
				view.arrowView.setImageResource(R.drawable.sort_none);
			break;

			case 1:
				view.arrowView.setImageResource(R.drawable.sort_asc);
			break;

			case 2:
				view.arrowView.setImageResource(R.drawable.sort_desc);
			break;

			default:
				view.arrowView.setImageDrawable(null);
			break;
		}
	}

	public static final void show(final Context context, final SortConfig current, final SortChangeListener listener, final int requestCode) {
		// Shows the mixed checkbox and labels the positive button with the sort text instead of
		// OK.
		showDialog(context, true, false, current, listener, requestCode);
	}

	public static final void showDialog(final Context context, final boolean showMixed, final boolean okButton, final SortConfig current, final SortChangeListener listener, final int requestCode) {
		final ThemedDialogBuilder builder = new ThemedDialogBuilder(context);
		// Built with the builder's context, so the layout is inflated under the builder's theme.
		final SortDialog dialog = new SortDialog(builder.getContext(), showMixed, current, listener, requestCode);

		builder.setNegativeButton(R.string.common_cancel, dialog);
		builder.setNeutralButton(R.string.common_reset, dialog);
		builder.setPositiveButton(okButton ? R.string.common_ok : R.string.common_sort, dialog);

		builder.setOnCancelListener(dialog);

		builder.setIcon(R.drawable.icon_sort);
		// A title from ActivityHelper is set first; setDialog replaces it once the dialog exists.
		builder.setTitle(ActivityHelper.dialogTitle());

		builder.setView(dialog.view);

		final AlertDialog dialogObject = builder.create();

		dialogObject.show();

		// This must come after show(), because updateTitle changes only a stored dialog.
		dialog.setDialog(dialogObject);
	}

	// ================================================================================================
	// PUBLIC METHODS
	// ================================================================================================

	@Override
	public final void onCancel(final DialogInterface dialog) {
		// Cancelling is reported like the Cancel button, so the listener gets a null config.
		onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// Without a listener, no button reports anything.
		if (listener == null)
			return;

		if (which == DialogInterface.BUTTON_POSITIVE) {
			// Blocks follow slot order, so slot 0 becomes the first sort block, and direction 1
			// becomes an ascending (true) block.
			final Block[] blocks = new Block[countActive()];

			int index = 0;

			for (final SortColumnView col : active)
				if (col != null && col.direction != 0)
					blocks[index++] = new Block(col.sortField, col.direction == 1);

			listener.onSortChosen(this.requestCode, new SortConfig(blocks, mixedCheck.isChecked()));
		}
		else if (which == DialogInterface.BUTTON_NEUTRAL)
			listener.onSortChosen(this.requestCode, SortConfig.defaultConfig());
		else if (which == DialogInterface.BUTTON_NEGATIVE)
			listener.onSortChosen(this.requestCode, null);
	}

	@Override
	public final void onClick(final View view) {
		if (view == null)
			return;

		final SortColumnView col = (SortColumnView)view.getTag();

		if (col == null)
			return;

		// Each tap cycles one key. An unused key becomes ascending in the first free slot; if both
		// slots are full, slot 0 is evicted and the key takes the second slot. An ascending key
		// becomes descending, and a descending key is switched off while the later slots move up.
		// For example, with [Name asc, Size asc], tapping Date turns Name off and gives [Size,
		// Date].
		int index = indexOfActive(col);

		if (index == -1) {
			col.direction = 1;

			if ((index = indexOfActive(null)) != -1)
				active[index] = col;
			else
				removeAndAppend(0, col);
		}
		else if (!isValidState(++active[index].direction)) {
			// Reached when a descending key is tapped again: the check above pushed its direction
			// to 3, and removeAndAppend resets it to 0 and closes the gap.
			removeAndAppend(index, null);
		}

		updateTitle();
		refreshLabels();
	}
}
