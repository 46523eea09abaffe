/*
 * Shows a dialog where the user picks up to two sort fields, each ascending or descending, in
 * priority order, plus an optional mixing check box, and reports the choice through
 * DialogSortEvent. show builds the DialogSort and the AlertDialog, then initDialog hands the
 * dialog back so refreshTitle can rewrite its title. Each field row is a Record whose state moves
 * from none to ascending to descending on click. cur_state is the shared, ordered list of active
 * Records, and refreshState and refreshTitle redraw from it after every change. The dialog buttons
 * return the built SortParameters, the defaults or null.
 */
package it.medieval.blueftp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import app.support.ResourceUtils;

import it.medieval.blueftp.SortParameters.SortField;
import it.medieval.blueftp.SortParameters.SortRecord;
import it.medieval.blueftp.utily.Utily;

public final class DialogSort implements OnClickListener, DialogInterface.OnClickListener {

    /**
     * Capacity of cur_state: at most two fields sort at once, and the first one has priority.
     */
    private static final int MAX_STATES = 2;
    /**
     * The STATE_* values are ordered so that the increment in onClick moves none to ascending to
     * descending, and one step past descending fails isValid.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_ASC  = 1;
    private static final int STATE_DESC = 2;

    /**
     * One Record per sort field row, in the order the constructor fills them.
     */
    private final Record[]      rec;
    private final CheckBox      check;
    private final View          view;
    /**
     * Active Records in priority order; null slots only ever come after the filled ones, which
     * countStates and refreshTitle rely on.
     */
    private final Record[]      cur_state;
    private final DialogSortEvent   callback;
    private final int           callbackID;
    /**
     * Set only after the dialog is shown, and guarded by this so refreshTitle can skip setTitle
     * while it is still null.
     */
    private AlertDialog         dialog;

    // The callback interface to return user selection
    public interface DialogSortEvent {
        public void onSortSelected(int callbackID, SortParameters result);
    }

    // Class constructor
    private DialogSort(Context context, boolean mixing, SortParameters initialState, DialogSortEvent callback, int callbackID) {
        this.callback = callback;
        this.callbackID = callbackID;
        // Inflated without a parent; show attaches it to the AlertDialog.
        this.view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.sort_dialog, null);
        this.check = (CheckBox)this.view.findViewById(R.id.dialog_sort_id_check);
        // Without mixing the check box is hidden, but its checked value is still set from
        // initialState and returned on OK.
        if (! mixing) {
            this.check.setVisibility(View.GONE);
        }
        this.rec = new Record[SortParameters.SortField.values().length];
        this.rec[0] = new Record(SortParameters.SortField.Type, R.string.sort_col_type, (TextView)this.view.findViewById(R.id.dialog_sort_id_num_type), (ImageButton)this.view.findViewById(R.id.dialog_sort_id_btn_type), (TextView)this.view.findViewById(R.id.dialog_sort_id_txt_type));
        this.rec[1] = new Record(SortParameters.SortField.Name, R.string.sort_col_name, (TextView)this.view.findViewById(R.id.dialog_sort_id_num_name), (ImageButton)this.view.findViewById(R.id.dialog_sort_id_btn_name), (TextView)this.view.findViewById(R.id.dialog_sort_id_txt_name));
        this.rec[2] = new Record(SortParameters.SortField.Size, R.string.sort_col_size, (TextView)this.view.findViewById(R.id.dialog_sort_id_num_size), (ImageButton)this.view.findViewById(R.id.dialog_sort_id_btn_size), (TextView)this.view.findViewById(R.id.dialog_sort_id_txt_size));
        this.rec[3] = new Record(SortParameters.SortField.Date, R.string.sort_col_date, (TextView)this.view.findViewById(R.id.dialog_sort_id_num_date), (ImageButton)this.view.findViewById(R.id.dialog_sort_id_btn_date), (TextView)this.view.findViewById(R.id.dialog_sort_id_txt_date));
        this.rec[4] = new Record(SortParameters.SortField.Ext,  R.string.sort_col_ext, (TextView)this.view.findViewById(R.id.dialog_sort_id_num_ext), (ImageButton)this.view.findViewById(R.id.dialog_sort_id_btn_ext), (TextView)this.view.findViewById(R.id.dialog_sort_id_txt_ext));
        this.cur_state = new Record[MAX_STATES];
        // A null initial state falls back to SortParameters.getDefault().
        if (initialState == null)
            initialState = SortParameters.getDefault();
        int h = 0;
        this.check.setChecked(initialState.isMixed());
        // Each initial record with a known field gets its direction. Only the first MAX_STATES
        // such records go into cur_state, in the given order, so a later one keeps its state but
        // gets no position number.
        for (SortParameters.SortRecord r: initialState.getRecords()) {
            Record tmp = findRecByField(r.field);
            if (tmp != null) {
                tmp.state = r.asc ? STATE_ASC: STATE_DESC;
                if (h < this.cur_state.length)
                    this.cur_state[h++] = tmp;
            }
        }
        // Tagging the count, button and caption with their Record lets onClick(View) serve all
        // three views of a row.
        for (Record r: this.rec) {
            r.count.setTag(r);
            r.button.setTag(r);
            r.caption.setTag(r);
            r.count.setOnClickListener(this);
            r.button.setOnClickListener(this);
            r.caption.setOnClickListener(this);
        }
        // Draws the initial images and numbers; the title waits for initDialog because the dialog
        // does not exist yet.
        refreshState();
    }

    // Initialize view instances
    private final void initDialog(AlertDialog dialog) {
        // Publishes the dialog under the same lock refreshTitle reads it with; the call below then
        // writes the first real title over the blank one set in show.
        synchronized (this) {
            this.dialog = dialog;
        }
        refreshTitle();
    }

    // Find & return the number of active states
    private final int countStates() {
        // Counts the leading slots that hold an active Record and stops at the first null or
        // STATE_NONE; e.g. [Name ascending, null] gives 1.
        int i;
        for (i = 0; i < this.cur_state.length; i++) {
            if ((this.cur_state[i] == null) || (this.cur_state[i].state == STATE_NONE)) {
                break;
            }
        }
        return i;
    }

    // Find the record with the specified field type
    private final Record findRecByField(SortField element) {
        // Linear search by enum identity; it returns null when no row has the field, and the
        // constructor then skips that record.
        Record ret = null;
        for (Record r: this.rec) {
            if ((r != null) && (r.field == element)) {
                ret = r;
                break;
            }
        }
        return ret;
    }

    // Find if the record is present inside the state
    private final int isPresent(Record record) {
        // Compares by reference. Passing null returns the first empty slot, which onClick uses to
        // find room; -1 means absent, or full when searching for null.
        int ret = -1;
        for (int i = 0; i < this.cur_state.length; i++) {
            if (this.cur_state[i] == record) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    // Remove a state from the active state list
    private final void removeState(int pos, Record newElem) {
        // Clears the removed Record's state, shifts the later entries one slot toward the front
        // and puts newElem in the last slot; e.g. [Type, Name] with pos 0 and newElem Size becomes
        // [Name, Size], with Type set to none.
        this.cur_state[pos].state = STATE_NONE;
        for (int i = pos; i < this.cur_state.length - 1; i++)
            this.cur_state[i] = this.cur_state[i + 1];
        this.cur_state[this.cur_state.length - 1] = newElem;
    }

    // Set the image resource of the specified button
    private static final void setButtonImage(Record rec) {
        if (rec != null) {
            // Any state outside the three known values clears the image.
            switch (rec.state) {
                case STATE_NONE:
                    rec.button.setImageResource(R.drawable.sort_none);
                    break;
                case STATE_ASC:
                    rec.button.setImageResource(R.drawable.sort_asc);
                    break;
                case STATE_DESC:
                    rec.button.setImageResource(R.drawable.sort_desc);
                    break;
                default:
                    rec.button.setImageDrawable(null);
                    break;
            }
        }
    }

    // Refresh the state buttons
    private final void refreshState() {
        for (Record r: this.rec) {
            if (r != null) {
                setButtonImage(r);
                // The number shown is the 1-based priority, and only for an active Record found in
                // cur_state; the others show blank.
                int pos = isPresent(r);
                if ((pos != -1) && (r.state != STATE_NONE))
                    r.count.setText(Integer.toString(pos + 1));
                else
                    r.count.setText("");
            }
        }
    }

    // Refresh the dialog title
    private final void refreshTitle() {
        String title = null;
        // Picks the title format from the number of active fields; each field's label is
        // lowercased and paired with its direction string, first field first.
        switch (countStates()) {
            case 0:
                title = ResourceUtils.getString(R.string.sort_title_0);
                break;
            case 1:
                title = String.format(ResourceUtils.getString(R.string.sort_title_1), ResourceUtils.getString(this.cur_state[0].resID).toLowerCase(), ResourceUtils.getString((this.cur_state[0].state == STATE_ASC) ? R.string.sort_dir_asc: R.string.sort_dir_desc));
                break;
            case 2:
                title = String.format(ResourceUtils.getString(R.string.sort_title_2), ResourceUtils.getString(this.cur_state[0].resID).toLowerCase(), ResourceUtils.getString((this.cur_state[0].state == STATE_ASC) ? R.string.sort_dir_asc: R.string.sort_dir_desc), ResourceUtils.getString(this.cur_state[1].resID).toLowerCase(), ResourceUtils.getString((this.cur_state[1].state == STATE_ASC) ? R.string.sort_dir_asc: R.string.sort_dir_desc));
                break;
        }
        // Until initDialog runs there is no dialog, and the computed title is dropped.
        synchronized (this) {
            if (this.dialog != null) {
                this.dialog.setTitle(title);
            }
        }
    }

    // Check if the state is in a valid range
    private static final boolean isValid(int state) {
        // Used after onClick increments a state, to detect a step past descending.
        return ((state == STATE_NONE) || (state == STATE_ASC) || (state == STATE_DESC));
    }

    // Handle the pressing of the buttons
    @Override public final void onClick(DialogInterface dialog, int which) {
        // Nothing is reported without a callback. OK copies the active entries of cur_state in
        // priority order into SortRecords, in an array sized by countStates, with the check box as
        // the mixed flag. Reset reports the defaults and Cancel reports null.
        if (this.callback != null) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                SortRecord[] records = new SortRecord[countStates()];
                int count = 0;
                for (Record r: this.cur_state) {
                    if ((r != null) && (r.state != STATE_NONE))
                        records[count++] = new SortRecord(r.field, (r.state == STATE_ASC));
                }
                this.callback.onSortSelected(this.callbackID, new SortParameters(records, this.check.isChecked()));
            } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                this.callback.onSortSelected(this.callbackID, SortParameters.getDefault());
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                this.callback.onSortSelected(this.callbackID, null);
            }
        }
    }

    // Handle the click on a single sort control
    @Override public final void onClick(View v) {
        if (v != null) {
            // The tag set in the constructor maps the clicked view to its row's Record.
            Record element = (Record)v.getTag();
            if (element != null) {
                int pos = isPresent(element);
                // A new field starts ascending and takes the first free slot. With both slots
                // used, the first entry is dropped and the new field goes last; e.g. [Type, Name]
                // and a click on Date gives [Name, Date].
                if (pos == -1) {
                    element.state = STATE_ASC;
                    pos = isPresent(null);
                    if (pos != -1)
                        this.cur_state[pos] = element;
                    else
                        removeState(0, element);
                } else {
                    // A listed field goes from ascending to descending. A further click takes it
                    // out of the list and moves any later field up; e.g. [Type descending, Name]
                    // becomes [Name, empty].
                    this.cur_state[pos].state++;
                    if (! isValid(this.cur_state[pos].state)) {
                        removeState(pos, null);
                    }
                }
                // Both refreshes read cur_state, so they run after it is updated.
                refreshTitle();
                refreshState();
            }
        }
    }

    // Show the dialog and return the user's input; "accept" selects the label of the positive button.
    public static final void show(Context context, SortParameters initialState, DialogSort.DialogSortEvent callback, int callbackID) {
        // Shows the mixing check box and labels the positive button as sort.
        show(context, true, false, initialState, callback, callbackID);
    }
    public static final void show(Context context, boolean mixing, boolean accept, SortParameters initialState, DialogSort.DialogSortEvent callback, int callbackID) {
        final DialogSort hinst = new DialogSort(context, mixing, initialState, callback, callbackID);
        final int mask = (accept ? R.string.common_ok: R.string.common_sort);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setNegativeButton(R.string.common_cancel, hinst);
        builder.setNeutralButton(R.string.common_reset, hinst);
        builder.setPositiveButton(mask, hinst);
        builder.setIcon(R.drawable.icon_sort);
        // A blank title is set here; initDialog replaces it once the dialog exists.
        builder.setTitle(Utily.blankString());
        builder.setView(hinst.view);
        AlertDialog dlg = builder.create();
        dlg.show();
        // The dialog is shown before initDialog links it, so the computed title appears only from
        // this call on.
        hinst.initDialog(dlg);
    }

    // Inner class for handy use
    private final class Record {

        public final TextView   count;
        /**
         * String resource for the field name, used in the dialog title.
         */
        public final int        resID;
        public final TextView   caption;
        public final ImageButton    button;
        public final SortField  field;
        /**
         * One of the STATE_* values. onClick and removeState change it, and it is read when
         * drawing and when building the result.
         */
        public int              state;

        // Constructor
        public Record(SortField field, int resID, TextView count, ImageButton button, TextView caption) {
            this.field = field;
            this.resID = resID;
            this.count = count;
            this.button = button;
            this.caption = caption;
        }
    }
}
