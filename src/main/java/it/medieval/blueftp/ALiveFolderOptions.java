/*
 * Builds and shows a modal options dialog for a live folder, where the user types a name, picks an
 * icon from a fixed drawable list, chooses the list display option or not through a radio group,
 * and edits the sort order. show() creates an instance, which inflates the layout and wires the
 * views, and registers that same instance as the button and cancel listener of an AlertDialog.
 * Tapping the sort label, the sort text or the sort button opens DialogSort; a non-null result
 * replaces sort_parm and rewrites the summary text. On OK the callback gets the name, the drawable
 * id of the chosen icon, the list flag and the current sort parameters.
 */
package it.medieval.blueftp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import app.support.ResourceUtils;

import java.util.ArrayList;

public final class ALiveFolderOptions implements
	DialogInterface.OnClickListener,
	DialogInterface.OnCancelListener,
	View.OnClickListener
{
	/**
	 * Padding in pixels for the left, top and bottom of the icon shown in the collapsed spinner;
	 * the right side stays 0.
	 */
	private static final int ICOPAD = 5;
	/**
	 * Spinner positions index this array directly, so the order here fixes which drawable id
	 * onAccepted reports for each position.
	 */
	private static final int[] ICONS = {
			R.drawable.path_none,		// 0
			R.drawable.path_image,		// 1
			R.drawable.path_audio,		// 2
			R.drawable.path_video,		// 3
			R.drawable.path_doc,		// 4
			R.drawable.path_love,		// 5
			R.drawable.path_world,		// 6
			R.drawable.path_ok,			// 7
			R.drawable.path_info,		// 8
			R.drawable.path_warn,		// 9
			R.drawable.path_root,		// 10
			R.drawable.path_home,		// 11
			R.drawable.path_data,		// 12
			R.drawable.path_cache,		// 13
			R.drawable.path_external,	// 14
			R.drawable.path_lock,		// 15
			R.drawable.path_gear,		// 16
			R.drawable.path_window,		// 17
			R.drawable.path_pcamera,	// 18
			R.drawable.path_vcamera,	// 19
			R.drawable.path_share,		// 20
			R.drawable.path_red,		// 21
			R.drawable.path_green,		// 22
			R.drawable.path_blue,		// 23
			};
	/**
	 * onAccepted receives a drawable id taken from ICONS, not a spinner position.
	 */
	public interface FolderOptsEvent
	{
		public void onAccepted(String name, int icon, boolean show_as_list, SortParameters sort_parm);
		public void onCanceled();
	}
	
	/**
	 * The same instance handles both buttons and the cancel event, so its fields carry the state
	 * between the dialog and the callback; a null callback drops the result.
	 */
	public static final void show(Context context, SortParameters initial_sort, FolderOptsEvent callback)
	{
		final ALiveFolderOptions hinst;
		final AlertDialog.Builder b;
		
		hinst = new ALiveFolderOptions(context, initial_sort, callback);
		b = new AlertDialog.Builder(context);
		b.setNegativeButton(R.string.common_cancel, hinst);
		b.setPositiveButton(R.string.common_ok, hinst);
		b.setOnCancelListener(hinst);
		b.setTitle(R.string.hlf_options_title);
		b.setIcon(R.drawable.path_gear);
		b.setView(hinst.view);
		b.show();
	}
	
	@Override
	public final void onClick(View v)
	{
		// All three views of the sort row share one handler, so a tap anywhere on the row opens
		// the sort dialog seeded with the current sort_parm.
		if(v == this.lbl_sort || v == this.txt_sort || v == this.btn_sort) {
			DialogSort.show(
					this.context,
					false,
					true,
					this.sort_parm,
					
					new DialogSort.DialogSortEvent() {
						public final void onSortSelected(int selected_button, SortParameters sort_parm) {
							// A null result leaves the previous sort_parm and summary unchanged.
							if(sort_parm != null) {
								ALiveFolderOptions.this.sort_parm = sort_parm;
								ALiveFolderOptions.this.refreshSortLabel();
							}
						}
					},
					
					0);
		}
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// Any button other than the positive one, including the negative one, is reported as
		// onCanceled.
		if(this.callback != null) {
			// show_as_list is true only when the radio button with the list id is the checked one.
			if(which == DialogInterface.BUTTON_POSITIVE)
				this.callback.onAccepted(this.txt_name.getText().toString(), ALiveFolderOptions.ICONS[this.cmb_icon.getSelectedItemPosition()], (this.grp_type.getCheckedRadioButtonId() == R.id.live_folder_options_id_opt_type_list), this.sort_parm);
			else
				this.callback.onCanceled();
		}
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		if(this.callback != null)
			this.callback.onCanceled();
	}
	
	/**
	 * The layout is inflated without a parent because the view is handed to AlertDialog.setView;
	 * initial_sort may be null and then shows as unsorted.
	 */
	private ALiveFolderOptions(Context context, SortParameters initial_sort, FolderOptsEvent callback)
	{
		LayoutInflater inflater;
		
		this.context = context;
		this.sort_parm = initial_sort;
		this.callback = callback;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.view = inflater.inflate(R.layout.live_folder_options, null);
		this.txt_name = (EditText) this.view.findViewById(R.id.live_folder_options_id_txt_name);
		this.lbl_sort = (TextView) this.view.findViewById(R.id.live_folder_options_id_lbl_sort);
		this.txt_sort = (TextView) this.view.findViewById(R.id.live_folder_options_id_txt_sort);
		this.btn_sort = (ImageButton) this.view.findViewById(R.id.live_folder_options_id_btn_sort);
		this.grp_type = (RadioGroup) this.view.findViewById(R.id.live_folder_options_id_grp_type);
		this.cmb_icon = (Spinner) this.view.findViewById(R.id.live_folder_options_id_cmb_icon);
		
		this.cmb_icon.setPromptId(R.string.hlf_options_icon);
		this.cmb_icon.setAdapter(new IconsAdapter(context));
		
		this.lbl_sort.setOnClickListener(this);
		this.txt_sort.setOnClickListener(this);
		this.btn_sort.setOnClickListener(this);
		
		// Runs last, after txt_sort is found, so the summary text is set before the dialog is
		// first shown.
		this.refreshSortLabel();
	}
	
	/**
	 * Null sort_parm or zero records give the sort_title_0 text; one or two records fill
	 * sort_title_1 or sort_title_2 with each field name in lowercase and its direction; three or
	 * more records leave the text empty. Example: records Name ascending and Size descending fill
	 * sort_title_2 with the name text, the ascending text, the size text and the descending text.
	 */
	private final void refreshSortLabel()
	{
		final SortParameters.SortRecord[] rec;
		String x;
		
		x = "";
		rec = (this.sort_parm != null ? this.sort_parm.getRecords() : new SortParameters.SortRecord[0]);
		
		switch(rec.length) {
			case 1:
				x = String.format(ResourceUtils.getString(R.string.sort_title_1), ResourceUtils.getString(ALiveFolderOptions.sortFieldID(rec[0])).toLowerCase(), ResourceUtils.getString(ALiveFolderOptions.sortOrderID(rec[0])));
				break;
			case 2:
				x = String.format(ResourceUtils.getString(R.string.sort_title_2), ResourceUtils.getString(ALiveFolderOptions.sortFieldID(rec[0])).toLowerCase(), ResourceUtils.getString(ALiveFolderOptions.sortOrderID(rec[0])), ResourceUtils.getString(ALiveFolderOptions.sortFieldID(rec[1])).toLowerCase(), ResourceUtils.getString(ALiveFolderOptions.sortOrderID(rec[1])));
				break;
			case 0:
				x = ResourceUtils.getString(R.string.sort_title_0);
				break;
		}
		
		this.txt_sort.setText(x);
	}
	
	private static final int sortOrderID(SortParameters.SortRecord sr)
	{
		return (sr.asc ? R.string.sort_dir_asc : R.string.sort_dir_desc);
	}
	
	/**
	 * An unknown field falls back to the sort_title_0 string id, so the lookup still returns a
	 * string resource.
	 */
	private static final int sortFieldID(SortParameters.SortRecord sr)
	{
		switch(sr.field) {
			case Type: return R.string.sort_col_type;
			case Name: return R.string.sort_col_name;
			case Size: return R.string.sort_col_size;
			case Date: return R.string.sort_col_date;
			case Ext : return R.string.sort_col_ext;
			default: return R.string.sort_title_0;
		}
	}
	
	private final Context context;
	private final View view;
	private SortParameters sort_parm;
	private final EditText txt_name;
	private final TextView lbl_sort, txt_sort;
	private final ImageButton btn_sort;
	private final RadioGroup grp_type;
	private final Spinner cmb_icon;
	private final FolderOptsEvent callback;
	
	/**
	 * Minimal spinner adapter over ICONS with one view type and item ids equal to positions;
	 * observers are kept in a list but this class never calls them, since the icon set does not
	 * change.
	 */
	private static final class IconsAdapter implements SpinnerAdapter
	{
		public IconsAdapter(Context context)
		{
			this.context = context;
			this.data = new ArrayList<DataSetObserver>();
		}
		
		@Override public final int getCount() { return ALiveFolderOptions.ICONS.length; }
		@Override public final long getItemId(int position) { return position; }
		@Override public final int getViewTypeCount() { return 1; }
		@Override public final int getItemViewType(int position) { return 0; }
		@Override public final boolean hasStableIds() { return true; }
		@Override public final boolean isEmpty() { return ALiveFolderOptions.ICONS.length == 0; }
		
		@Override
		public final void registerDataSetObserver(DataSetObserver observer)
		{
			// Null observers are ignored and an observer already in the list is not added twice.
			synchronized(this.data) {
				if(observer != null && !data.contains(observer))
					this.data.add(observer);
			}
		}
		
		@Override
		public final void unregisterDataSetObserver(DataSetObserver observer)
		{
			synchronized(this.data) {
				if(observer != null)
					this.data.remove(observer);
			}
		}
		
		@Override
		public final Object getItem(int position)
		{
			// An out-of-range position returns null instead of throwing.
			return (IconsAdapter.validIndex(position) ? ALiveFolderOptions.ICONS[position] : null);
		}
		
		@Override
		public final View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			ImageView view;
			
			// A recycled convertView is cast to ImageView; for an out-of-range position it keeps
			// whatever image it already had.
			view = (convertView != null ? (ImageView) convertView : new ImageView(this.context));
			if(IconsAdapter.validIndex(position))
				view.setImageResource(ALiveFolderOptions.ICONS[position]);
			
			return view;
		}
		
		@Override
		public final View getView(int position, View convertView, ViewGroup parent)
		{
			final ImageView view;
			
			// The collapsed view reuses the drop-down view and adds padding, which is applied
			// again each time because the view may be recycled.
			view = (ImageView) this.getDropDownView(position, convertView, parent);
			view.setPadding(ICOPAD, ICOPAD, 0, ICOPAD);
			return view;
		}
		
		private static final boolean validIndex(int index)
		{
			return (index >= 0 && index < ICONS.length);
		}
		
		private final Context context;
		private final ArrayList<DataSetObserver> data;
	}
}
