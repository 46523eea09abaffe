/*
 * Collects search criteria in a dialog and hands them to an OnSearchListener as SearchParams. The
 * criteria are a text, an archive option, file types or folders only, a size range and a date
 * range. Each criterion row opens a TypeDialog, SizeDialog or DateDialog, whose callbacks use the
 * request code to update the matching field and label. The busy flag allows only one such
 * sub-dialog to be opened until its callback clears the flag. Values are restored from
 * per-searchId shared preferences when the dialog is built, saved on Find and wiped on Reset.
 */
package it.medieval.blueftp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.support.ResourceUtils;
import it.medieval.blueftp.FileIcons.FileType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SearchDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, View.OnClickListener, TypeDialog.TypeSelectionListener, SizeDialog.OnSizeListener, DateDialog.DateCallback {

    public interface OnSearchListener {

        void onSearch(int id, SearchParams params);
    }

    /**
     * Chooses which preferences file is used and is passed back to the listener, so separate
     * search ids keep separate settings.
     */
    private final int searchId;
    private final Context context;
    private final View view;
    private final ImageButton typeButton;
    private final ImageButton greaterButton;
    private final ImageButton lowerButton;
    private final ImageButton newerButton;
    private final ImageButton olderButton;
    private final TextView typeTitle;
    private final TextView greaterTitle;
    private final TextView lowerTitle;
    private final TextView newerTitle;
    private final TextView olderTitle;
    private final TextView typeValue;
    private final TextView greaterValue;
    private final TextView lowerValue;
    private final TextView newerValue;
    private final TextView olderValue;
    private final EditText searchText;
    private final CheckBox archiveCheck;
    /**
     * Current type selection; this same list object is passed to TypeDialog and into SearchParams.
     */
    private final ArrayList<FileType> fileTypes;
    private final OnSearchListener listener;
    private final boolean archiveEnabled;
    /**
     * Set when a sub-dialog opens and cleared by each sub-dialog callback, so repeated taps cannot
     * stack sub-dialogs.
     */
    private final AtomicBoolean busy;
    /**
     * A size of 0 or below means no bound; -1 is what this class stores for that.
     */
    private long greaterSize;
    private long lowerSize;
    /**
     * A date of 0 means no bound.
     */
    private long newerDate;
    private long olderDate;
    private boolean folderOnly;

    private final static void setSizeText(TextView view, long size) {
        String s;

        // Only positive sizes count as set; 0 and -1 both show as undefined in the nulled style.
        if (size > 0) {
            view.setTextAppearance(view.getContext(), R.style.TextSearchDialogValued);
            s = SizeDialog.formatSize(size);
        }
        else {
            view.setTextAppearance(view.getContext(), R.style.TextSearchDialogNulled);
            s = ResourceUtils.getString2(R.string.common_undefined);
        }
        view.setText(s);
    }

    private final static void setDateText(TextView view, long date) {
        String s;

        if (date != 0) {
            view.setTextAppearance(view.getContext(), R.style.TextSearchDialogValued);
            s = DateDialog.formatDate(date);
        }
        else {
            view.setTextAppearance(view.getContext(), R.style.TextSearchDialogNulled);
            s = ResourceUtils.getString2(R.string.common_undefined);
        }
        view.setText(s);
    }

    private final static void setTypeText(TextView view, List<FileType> types, boolean folderOnly) {
        int fontId;

        // The label looks unset only when no type is chosen and folders-only is off.
        fontId = ((types.isEmpty()) && (folderOnly == false))? R.style.TextSearchDialogNulled : R.style.TextSearchDialogValued;

        view.setTextAppearance(view.getContext(), fontId);
        view.setText(TypeDialog.describeTypes(types, folderOnly));
    }

    private SearchDialog(Context context, boolean archiveEnabled, OnSearchListener listener, int searchId) {
        super();

        LayoutInflater inflater;

        this.context = context;
        this.archiveEnabled = archiveEnabled;
        this.listener = listener;
        this.searchId = searchId;

        busy = new AtomicBoolean();
        fileTypes = new ArrayList<FileType>();

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.search_dialog, null);

        searchText = (EditText)view.findViewById(R.id.dialog_search_id_search_value);
        archiveCheck = (CheckBox)view.findViewById(R.id.dialog_search_id_chk_archive);

        typeButton = (ImageButton)view.findViewById(R.id.dialog_search_id_type_button);
        greaterButton = (ImageButton)view.findViewById(R.id.dialog_search_id_greater_button);
        lowerButton = (ImageButton)view.findViewById(R.id.dialog_search_id_lower_button);
        newerButton = (ImageButton)view.findViewById(R.id.dialog_search_id_newer_button);
        olderButton = (ImageButton)view.findViewById(R.id.dialog_search_id_older_button);

        typeTitle = (TextView)view.findViewById(R.id.dialog_search_id_type_title);
        greaterTitle = (TextView)view.findViewById(R.id.dialog_search_id_greater_title);
        lowerTitle = (TextView)view.findViewById(R.id.dialog_search_id_lower_title);
        newerTitle = (TextView)view.findViewById(R.id.dialog_search_id_newer_title);
        olderTitle = (TextView)view.findViewById(R.id.dialog_search_id_older_title);
        typeValue = (TextView)view.findViewById(R.id.dialog_search_id_type_value);

        greaterValue = (TextView)view.findViewById(R.id.dialog_search_id_greater_value);
        lowerValue = (TextView)view.findViewById(R.id.dialog_search_id_lower_value);
        newerValue = (TextView)view.findViewById(R.id.dialog_search_id_newer_value);
        olderValue = (TextView)view.findViewById(R.id.dialog_search_id_older_value);

        // Must come after the view lookups, because loadPrefs writes into searchText and
        // archiveCheck. Without saved data the sizes start unset, the dates stay 0, and
        // TypeDialog.selectDefaults fills fileTypes and decides folderOnly.
        if (loadPrefs() == false) {
            lowerSize = -1;
            greaterSize = -1;
            folderOnly = TypeDialog.selectDefaults(fileTypes);
        }

        // The button, the title and the value of each row all open the same sub-dialog.
        typeButton.setOnClickListener(this);
        greaterButton.setOnClickListener(this);
        lowerButton.setOnClickListener(this);
        newerButton.setOnClickListener(this);
        olderButton.setOnClickListener(this);

        typeTitle.setOnClickListener(this);
        greaterTitle.setOnClickListener(this);
        lowerTitle.setOnClickListener(this);
        newerTitle.setOnClickListener(this);
        olderTitle.setOnClickListener(this);

        typeValue.setOnClickListener(this);
        greaterValue.setOnClickListener(this);
        lowerValue.setOnClickListener(this);
        newerValue.setOnClickListener(this);
        olderValue.setOnClickListener(this);

        // Labels are filled after loading, so they show the restored or default values.
        setTypeText(typeValue, fileTypes, folderOnly);
        setSizeText(greaterValue, greaterSize);
        setSizeText(lowerValue, lowerSize);
        setDateText(newerValue, newerDate);
        setDateText(olderValue, olderDate);

        // When archives are not offered, the checkbox is hidden and onClick reports false for it.
        if (archiveEnabled == false)
            archiveCheck.setVisibility(View.GONE);
    }

    public static final void show(Context context, boolean archiveEnabled, int title, OnSearchListener listener, int searchId) {
        ThemedDialogBuilder builder;
        SearchDialog d;

        builder = new ThemedDialogBuilder(context);
        d = new SearchDialog(builder.getContext(), archiveEnabled, listener, searchId);

        builder.setNegativeButton(R.string.common_cancel, d);
        builder.setNeutralButton(R.string.common_reset, d);
        builder.setPositiveButton(R.string.common_find, d);

        builder.setOnCancelListener(d);

        builder.setIcon(R.drawable.menu_find);
        builder.setTitle(title);
        builder.setView(d.view);

        builder.show();
    }

    /**
     * Request codes 0x0CCC and 0x0DDD, sent from onClick(View), choose the newer or the older
     * bound. A negative date changes nothing, while 0 is stored and shown as undefined. busy is
     * cleared in every case.
     */
    public final void onDateSelected(int requestCode, long date) {
        if (date >= 0)
            switch (requestCode) {
                case 0x0CCC:
                    setDateText(newerValue, date);
                    newerDate = date;
                    break;

                case 0x0DDD:
                    setDateText(olderValue, date);
                    olderDate = date;
                    break;
            }
        busy.set(false);
    }

    /**
     * A negative size, which SizeDialog sends for Cancel, changes nothing, and 0, its Reset, is
     * stored as -1. For example, 5000 from the greater dialog sets greaterSize to 5000. The label
     * gets the raw size, so 0 shows as undefined.
     */
    public final void onSizeSelected(int requestCode, long size) {
        if (size >= 0)
            switch (requestCode) {
                case 0x0AAA:
                    greaterSize = (size > 0)? size : -1;
                    setSizeText(greaterValue, size);
                    break;

                case 0x0BBB:
                    lowerSize = (size > 0)? size : -1;
                    setSizeText(lowerValue, size);
                    break;
            }
        busy.set(false);
    }

    /**
     * Null types keep the current selection; otherwise the given list replaces the contents of
     * fileTypes. busy is cleared either way.
     */
    public final void onTypesChosen(int id, List<FileType> types, boolean folderOnly) {
        if (types != null) {
            setTypeText(typeValue, types, folderOnly);
            fileTypes.clear();
            fileTypes.addAll(types);
            this.folderOnly = folderOnly;
        }
        busy.set(false);
    }

    /**
     * Empties this search's preferences, so the next dialog falls back to defaults.
     */
    public final void clearPrefs() {
        SharedPreferences prefs;
        SharedPreferences.Editor edit;

        // The file name depends on the search id, e.g. id 3 uses db_find_parm_3.
        prefs = context.getSharedPreferences("db_find_parm_" + Integer.toString(searchId), Context.MODE_PRIVATE);
        edit = prefs.edit();
        edit.clear();
        edit.commit();
    }

    public final boolean loadPrefs() {
        SharedPreferences prefs;
        String key;
        int i;
        int v;
        int t;

        prefs = context.getSharedPreferences("db_find_parm_" + Integer.toString(searchId), Context.MODE_PRIVATE);
        v = prefs.getInt("version", 0);
        // Saved data counts as present if a version is stored or the old dataok flag is set;
        // otherwise this returns false and the constructor applies defaults.
        if ((v != 0) || (prefs.getBoolean("dataok", false))) {
            fileTypes.clear();
            i = 0;
            // Reads file0, file1 and so on until the first missing key, so the list is as long as
            // the unbroken run of indices.
            while ((prefs.contains(key = ("file" + Integer.toString(i))))) {
                t = prefs.getInt(key, 0);
                if (v == 0) {
                    /*
                     * This is for backward compatibility: old codes have no vCard, their
                     * unknown (0x090000) is UNKNOWN here
                     */
                    t -= 0x010000;
                    // After the shift, a stored 0x030000 for example reads as 0x020000; a result
                    // below 0 or equal to 0x090000 becomes UNKNOWN's code.
                    if ((t < 0) || (t == 0x090000))
                        t = FileType.codeOf(FileType.UNKNOWN);
                }
                fileTypes.add(FileType.fromCode(t));
                i++;
            }
            searchText.setText(prefs.getString("text", ""));
            archiveCheck.setChecked(prefs.getBoolean("arch", false));
            folderOnly = prefs.getBoolean("folder", false);
            // Missing size keys fall back to -1, meaning unset, and missing dates to 0.
            greaterSize = prefs.getLong("greater", -1);
            lowerSize = prefs.getLong("lower", -1);
            newerDate = prefs.getLong("newer", 0);
            olderDate = prefs.getLong("older", 0);
            return true;
        }
        return false;
    }

    public final void savePrefs() {
        SharedPreferences prefs;
        SharedPreferences.Editor edit;
        int i;

        prefs = context.getSharedPreferences("db_find_parm_" + Integer.toString(searchId), Context.MODE_PRIVATE);
        edit = prefs.edit();
        // Clearing first drops stale entries. Without it, saving two types over an earlier list of
        // four would leave file2 and file3 behind for loadPrefs to read.
        edit.clear();
        i = 0;
        for (FileType ft : fileTypes) {
            // Indices run from 0 without gaps, as the scan in loadPrefs requires.
            edit.putInt("file" + Integer.toString(i), FileType.codeOf(ft));
            i++;
        }
        edit.putString("text", searchText.getText().toString());
        edit.putBoolean("arch", archiveCheck.isChecked());
        edit.putBoolean("folder", folderOnly);
        edit.putLong("greater", greaterSize);
        edit.putLong("lower", lowerSize);
        edit.putLong("newer", newerDate);
        edit.putLong("older", olderDate);
        // Version 2 marks current codes, so loadPrefs skips the legacy shift.
        edit.putInt("version", 2);
        edit.commit();
    }

    public final void onCancel(DialogInterface dialog) {
        onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }

    public final void onClick(DialogInterface dialog, int which) {
        SearchParams p;

        // With no listener set, nothing is saved, cleared or reported.
        if (listener != null) {
            switch (which) {
                // Reset wipes the saved criteria and then falls through to report null, as Cancel
                // does.
                case DialogInterface.BUTTON_NEUTRAL:
                    clearPrefs();
                    // no break
                case DialogInterface.BUTTON_NEGATIVE:
                    p = null;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    // Saving before building the params makes the next dialog reopen with these
                    // criteria.
                    savePrefs();
                    // The archive flag is forced to false when archives are not offered, even if a
                    // restored value checked the box.
                    p = new SearchParams(
                        searchText.getText().toString(),
                        (archiveEnabled)? archiveCheck.isChecked() : false,
                        fileTypes,
                        folderOnly,
                        greaterSize,
                        lowerSize,
                        newerDate,
                        olderDate);
                    break;

                default:
                    // Any other button code returns without notifying the listener.
                    return;
            }
            listener.onSearch(searchId, p);
        }
    }

    public final void onClick(View view) {
        // getAndSet ignores the tap while a sub-dialog is open; that sub-dialog's callback resets
        // the flag.
        if (busy.getAndSet(true))
            return;
        // The greater dialog gets lowerSize as its maximum and the lower dialog gets greaterSize
        // as its minimum, so SizeDialog's OK check keeps greater no larger than lower when both
        // are set. The date dialogs receive newer and older as each other's limits in the same
        // way. Request codes tell the callbacks which field to update.
        if ((view == typeButton) || (view == typeTitle) || (view == typeValue))
            TypeDialog.show(view.getContext(), R.string.search_type, fileTypes, folderOnly, this, 0);
        else if ((view == greaterButton) || (view == greaterTitle) || (view == greaterValue))
            SizeDialog.show(view.getContext(),
                R.string.search_greater,
                greaterSize,
                0,
                lowerSize,
                this,
                0x0AAA);
        else if ((view == lowerButton) || (view == lowerTitle) || (view == lowerValue))
            SizeDialog.show(view.getContext(), R.string.search_lower, lowerSize, greaterSize, 0, this, 0x0BBB);
        else if ((view == newerButton) || (view == newerTitle) || (view == newerValue))
            DateDialog.show(view.getContext(), R.string.search_newer, newerDate, 0, olderDate, this, 0x0CCC);
        else if ((view == olderButton) || (view == olderTitle) || (view == olderValue))
            DateDialog.show(view.getContext(), R.string.search_older, olderDate, newerDate, 0, this, 0x0DDD);
    }
}
