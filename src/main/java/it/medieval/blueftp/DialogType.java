/*
 * Shows a dialog of check boxes, one per entry of RECORDS, for choosing file types and whether
 * folders are included, and reports the choice through DialogTypeEvent. The constructor creates
 * the boxes in RECORDS order, tags each with its FileType (null for the folder entry) and checks
 * them from the initial values. onClick reads the tags back to split the folder flag from the type
 * list. The static typeString methods build display text from the same RECORDS labels, and
 * getDefault supplies the reset selection.
 */
package it.medieval.blueftp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import app.support.ResourceUtils;

import it.medieval.blueftp.MediaManager.FileType;

import java.util.ArrayList;
import java.util.List;

public final class DialogType implements DialogInterface.OnClickListener {

    private final View          view;
    private final DialogTypeEvent   callback;
    private final int           callbackID;
    /**
     * Parallel to RECORDS, index for index.
     */
    private final CheckBox[]    check;

    // The callback interface to return user selection
    public interface DialogTypeEvent {
        public void onTypeSelected(int callbackID, List<FileType> file, boolean folder);
    }

    // Private struct to hold checkboxes' data
    private static final class Record {

        /**
         * title is the check box text; label is the shorter name used by typeString.
         */
        public final int            title;
        public final int            label;
        /**
         * null marks the folder entry rather than a file type.
         */
        public final FileType   type;

        public Record(int title, int label, FileType type) {
            this.title = title;
            this.label = label;
            this.type = type;
        }
    }

    // The array of records used to draw the checkboxes
    private static final Record RECORDS[] = {
            new Record(R.string.type_full_folder, R.string.type_short_folder, null),
            new Record(R.string.type_full_image, R.string.type_short_image, MediaManager.FileType.IMAGE),
            new Record(R.string.type_full_audio, R.string.type_short_audio, MediaManager.FileType.AUDIO),
            new Record(R.string.type_full_video, R.string.type_short_video, MediaManager.FileType.VIDEO),
            new Record(R.string.type_full_archive, R.string.type_short_archive, MediaManager.FileType.ARCHIVE),
            new Record(R.string.type_full_document, R.string.type_short_document, MediaManager.FileType.DOC),
            new Record(R.string.type_full_application, R.string.type_short_application, MediaManager.FileType.APP),
            new Record(R.string.type_full_font, R.string.type_short_font, MediaManager.FileType.FONT),
            new Record(R.string.type_full_theme, R.string.type_short_theme, MediaManager.FileType.THEME),
            new Record(R.string.type_full_database, R.string.type_short_database, MediaManager.FileType.DATABASE),
            new Record(R.string.type_full_unknown, R.string.type_short_unknown, MediaManager.FileType.UNKNOWN)
    };
    private static final int TEXT_STYLE = R.style.TextSearchDialogCheck;

    // Class constructor
    private DialogType(Context context, List<FileType> initialFile, boolean initialFolder, DialogTypeEvent callback, int callbackID) {
        this.callback = callback;
        this.callbackID = callbackID;
        // Inflated without a parent; show attaches it to the dialog.
        this.view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.type_dialog, null);
        LinearLayout ll = (LinearLayout)this.view.findViewById(R.id.dialog_type_id_layout);
        this.check = new CheckBox[RECORDS.length];
        int i = 0;
        for (Record r: RECORDS) {
            this.check[i] = new CheckBox(context);
            this.check[i].setTextAppearance(context, TEXT_STYLE);
            this.check[i].setText(r.title);
            // The tag carries the FileType back to onClick; the folder box gets null.
            this.check[i].setTag(r.type);
            ll.addView(this.check[i], LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            i++;
        }
        // A type box is checked when initialFile contains its type, and none are checked if
        // initialFile is null; the folder box follows initialFolder.
        for (CheckBox c: this.check) {
            FileType ft = (FileType)c.getTag();
            if (ft != null)
                c.setChecked((initialFile != null) && initialFile.contains(ft));
            else
                c.setChecked(initialFolder);
        }
    }

    // Fill the specified list with the default checked items
    public static final boolean getDefault(List<FileType> targetFile) {
        // Replaces the list's contents with the five default types and leaves a null list alone.
        // The return value serves as the default folder choice and is always false.
        if (targetFile != null) {
            targetFile.clear();
            targetFile.add(FileType.IMAGE);
            targetFile.add(FileType.AUDIO);
            targetFile.add(FileType.VIDEO);
            targetFile.add(FileType.ARCHIVE);
            targetFile.add(FileType.DOC);
        }
        return false;
    }

    // Return the type name for the given file type
    public static final String typeString(FileType fileType) {
        // Returns the first matching record's short label with its first letter uppercased. A null
        // or unmatched type falls through to the unknown label, which is returned as stored,
        // without the capitalisation.
        String ret = null;
        for (Record r: RECORDS) {
            if ((r.type != null) && (r.type == fileType)) {
                ret = ResourceUtils.getString(r.label);
                if ((ret != null) && (ret.length() > 0))
                    ret = Character.toUpperCase(ret.charAt(0)) + ret.substring(1);
                return ret;
            }
        }
        return ResourceUtils.getString(R.string.type_short_unknown);
    }

    // Return the string representing all the FileTypes and selected folder
    public static final String typeString(List<FileType> file, boolean folder) {
        StringBuilder sb = new StringBuilder();
        for (Record r: RECORDS) {
            // Labels follow RECORDS order, not the list's order, and folder comes first when
            // selected; e.g. folder true with [AUDIO, IMAGE] gives the folder, image and audio
            // labels joined by ", ", with the first letter uppercased.
            if (((r.type != null) && (file != null) && (file.contains(r.type))) || ((r.type == null) && folder)) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(ResourceUtils.getString(r.label));
            }
        }
        // With nothing selected, the undefined label is returned instead of an empty string.
        if (sb.length() > 0)
            sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
        else
            sb.append(ResourceUtils.getString(R.string.common_undefined));
        return sb.toString();
    }

    // Handle the pressing of the buttons
    @Override public final void onClick(DialogInterface dialog, int which) {
        // Nothing is sent without a callback. OK splits the checked boxes into the folder flag and
        // the type list. Reset sends the getDefault list with its return value as the folder flag.
        // Cancel sends a null list and false.
        if (this.callback != null) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                boolean folder = false;
                List<FileType> list = new ArrayList<FileType>();
                for (CheckBox c: this.check) {
                    if (c.isChecked()) {
                        FileType ft = (FileType)c.getTag();
                        if (ft == null)
                            folder = true;
                        else
                            list.add(ft);
                    }
                }
                this.callback.onTypeSelected(this.callbackID, list, folder);
            } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                List<FileType> list = new ArrayList<FileType>();
                boolean ret = getDefault(list);
                this.callback.onTypeSelected(this.callbackID, list, ret);
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                this.callback.onTypeSelected(this.callbackID, null, false);
            }
        }
    }

    // Show the dialog and return the user's input.
    public static final void show(Context context, int title, List<FileType> initialFile, boolean initialFolder, DialogTypeEvent callback, int callbackID) {
        final DialogType hinst = new DialogType(context, initialFile, initialFolder, callback, callbackID);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setNegativeButton(R.string.common_cancel, hinst);
        builder.setNeutralButton(R.string.common_reset, hinst);
        builder.setPositiveButton(R.string.common_ok, hinst);
        builder.setIcon(R.drawable.icon_type);
        builder.setView(hinst.view);
        builder.setTitle(title);
        // builder.show() creates and displays the dialog in one step. No reference is kept,
        // because the title is fixed from the title resource.
        builder.show();
    }
}
