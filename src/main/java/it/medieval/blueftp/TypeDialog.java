/*
 * Shows a checklist of file types plus a folder entry and reports the choice through
 * TypeSelectionListener. TYPE_OPTIONS drives the checklist: the constructor makes one checkbox per
 * option, tagged with its FileType, or with null for the folder entry. onClick(DialogInterface,
 * int) reads those tags back to split the checked boxes into a type list and a folder flag. The
 * select-all, select-none and invert buttons only toggle boxes; describeType and describeTypes
 * build display text from the same table, in its order.
 */
package it.medieval.blueftp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import app.support.ResourceUtils;
import it.medieval.blueftp.FileIcons.FileType;

import java.util.ArrayList;
import java.util.List;

public final class TypeDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, View.OnClickListener {
	// ================================================================================================
	// INTERFACES AND INNER CLASSES AND ENUMERATIONS
	// ================================================================================================

	public interface TypeSelectionListener {
		/**
		 * selectedTypes is null only on Cancel or cancellation; folderChecked tells whether the
		 * folder entry was ticked.
		 */
		public void onTypesChosen(int requestCode, List<FileType> selectedTypes, boolean folderChecked);
	}

	/**
	 * Pairs a FileType with the long label used on its checkbox and the short label used in
	 * descriptions; a null type stands for folders.
	 */
	private static final class TypeOption {
		public final int fullNameRes;
		public final int shortNameRes;
		public final FileType type;

		public TypeOption(final int fullNameRes, final int shortNameRes, final FileType type) {
			this.fullNameRes = fullNameRes;
			this.shortNameRes = shortNameRes;
			this.type = type;
		}
	}

	// ================================================================================================
	// CONSTANTS
	// ================================================================================================

	private static final TypeOption[] TYPE_OPTIONS = {
			new TypeOption(R.string.type_full_folder, R.string.type_short_folder, null),
			new TypeOption(R.string.type_full_image, R.string.type_short_image, FileType.IMAGE),
			new TypeOption(R.string.type_full_audio, R.string.type_short_audio, FileType.AUDIO),
			new TypeOption(R.string.type_full_video, R.string.type_short_video, FileType.VIDEO),
			new TypeOption(R.string.type_full_archive, R.string.type_short_archive, FileType.ARCHIVE),
			new TypeOption(R.string.type_full_document, R.string.type_short_document, FileType.DOC),
			new TypeOption(R.string.type_full_application, R.string.type_short_application, FileType.APP),
			new TypeOption(R.string.type_full_font, R.string.type_short_font, FileType.FONT),
			new TypeOption(R.string.type_full_theme, R.string.type_short_theme, FileType.THEME),
			new TypeOption(R.string.type_full_database, R.string.type_short_database, FileType.DATABASE),
			new TypeOption(R.string.type_full_vcard, R.string.type_short_vcard, FileType.VCARD),
			new TypeOption(R.string.type_full_unknown, R.string.type_short_unknown, FileType.UNKNOWN)
	};

	// ================================================================================================
	// FIELDS
	// ================================================================================================

	private final TypeSelectionListener listener;
	private final int requestCode;
	private final View dialogView;
	private final Button selectAllButton;
	private final Button selectNoneButton;
	private final Button invertButton;
	/**
	 * One box per TYPE_OPTIONS entry, in the same index order.
	 */
	private final CheckBox[] checkBoxes;

	// ================================================================================================
	// CONSTRUCTOR METHODS
	// ================================================================================================

	private TypeDialog(final Context context, final List<FileType> selectedTypes, final boolean folderChecked, final TypeSelectionListener listener, final int requestCode) {
		super();

		this.listener = listener;
		this.requestCode = requestCode;

		this.dialogView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.type_dialog, null);

		// Container that receives the checkboxes created below.
		final LinearLayout layout = (LinearLayout)dialogView.findViewById(R.id.dialog_type_id_layout);

		this.selectAllButton = (Button)dialogView.findViewById(R.id.dialog_type_id_select_all);
		this.selectNoneButton = (Button)dialogView.findViewById(R.id.dialog_type_id_select_none);
		this.invertButton = (Button)dialogView.findViewById(R.id.dialog_type_id_select_invert);

		this.selectAllButton.setOnClickListener(this);
		this.selectNoneButton.setOnClickListener(this);
		this.invertButton.setOnClickListener(this);

		checkBoxes = new CheckBox[TYPE_OPTIONS.length];

		int index = 0;

		for (final TypeOption option : TYPE_OPTIONS) {
			checkBoxes[index] = new CheckBox(context);
			checkBoxes[index].setTextAppearance(context, R.style.TextSearchDialogCheck);
			checkBoxes[index].setText(option.fullNameRes);
			// onClick(DialogInterface, int) uses this tag to map a checked box back to its type;
			// the folder box's tag is null.
			checkBoxes[index].setTag(option.type);

			layout.addView(checkBoxes[index], ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			index++;
		}

		// A type box starts checked only if selectedTypes contains its type, so a null list leaves
		// every type box clear; the folder box follows folderChecked.
		for (final CheckBox checkBox : checkBoxes) {
			final FileType type = (FileType)checkBox.getTag();

			if (type != null)
				checkBox.setChecked(selectedTypes != null && selectedTypes.contains(type));
			else
				checkBox.setChecked(folderChecked);
		}
	}

	// ================================================================================================
	// CLASS METHODS
	// ================================================================================================

	public static final boolean selectDefaults(final List<FileType> destTypes) {
		// Replaces the contents of destTypes with the five default types. The return value is
		// always false and serves as the default folder flag; a null list is left alone and still
		// gives false.
		if (destTypes != null) {
			destTypes.clear();
			destTypes.add(FileType.IMAGE);
			destTypes.add(FileType.AUDIO);
			destTypes.add(FileType.VIDEO);
			destTypes.add(FileType.ARCHIVE);
			destTypes.add(FileType.DOC);
		}

		return false;
	}

	public static final void show(final Context context, final int messageRes, final List<FileType> selectedTypes, final boolean folderChecked, final TypeSelectionListener listener, final int requestCode) {
		// Uses a plain AlertDialog.Builder with the caller's context; messageRes becomes the
		// title.
		final TypeDialog typeDialog = new TypeDialog(context, selectedTypes, folderChecked, listener, requestCode);
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setNegativeButton(R.string.common_cancel, typeDialog);
		builder.setNeutralButton(R.string.common_reset, typeDialog);
		builder.setPositiveButton(R.string.common_ok, typeDialog);

		builder.setOnCancelListener(typeDialog);

		builder.setIcon(R.drawable.icon_type);

		builder.setView(typeDialog.dialogView);

		builder.setTitle(messageRes);

		builder.show();
	}

	public static final String describeType(final FileType type) {
		// Returns the matching option's short label with its first letter upper-cased. The folder
		// option never matches, so a null type, or one missing from the table, falls through to
		// the unknown short label, which is returned without that upper-casing.
		for (final TypeOption option : TYPE_OPTIONS) {
			if (option.type == null || option.type != type)
				continue;

			final String shortName = ResourceUtils.getString2(option.shortNameRes);

			// An empty or null label is returned as it is, since it has no first letter.
			return shortName != null && shortName.length() > 0 ? Character.toUpperCase(shortName.charAt(0)) + shortName.substring(1) : shortName;
		}

		return ResourceUtils.getString2(R.string.type_short_unknown);
	}

	public static final String describeTypes(final List<FileType> types, final boolean showFolders) {
		final StringBuilder mixed = new StringBuilder();

		// Joins short labels with ", " in table order, so folders come first when showFolders is
		// set, and only the very first letter of the result is upper-cased. For example, [VIDEO,
		// IMAGE] without folders gives the image label and then the video label; if nothing is
		// selected, the undefined text is returned.
		for (final TypeOption option : TYPE_OPTIONS) {
			if ((option.type != null && types != null && types.contains(option.type)) || (option.type == null && showFolders)) {
				if (mixed.length() > 0)
					mixed.append(", ");

				mixed.append(ResourceUtils.getString2(option.shortNameRes));
			}
		}

		if (mixed.length() > 0)
			mixed.setCharAt(0, Character.toUpperCase(mixed.charAt(0)));
		else
			mixed.append(ResourceUtils.getString2(R.string.common_undefined));

		return mixed.toString();
	}

	// ================================================================================================
	// PUBLIC METHODS
	// ================================================================================================

	@Override
	public final void onCancel(final DialogInterface dialog) {
		// Cancelling counts as the Cancel button and reports a null list with folderChecked false.
		onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// Without a listener, no button reports anything.
		if (listener == null)
			return;

		if (which == DialogInterface.BUTTON_POSITIVE) {
			final List<FileType> selectedTypes = new ArrayList<FileType>();

			boolean folderChecked = false;

			// Boxes are read in table order, so selectedTypes follows TYPE_OPTIONS and not the
			// order of the list first passed in.
			for (final CheckBox checkBox : checkBoxes)
				if (checkBox.isChecked()) {
					final FileType type = (FileType)checkBox.getTag();

					if (type == null)
						folderChecked = true;
					else
						selectedTypes.add(type);
				}

			listener.onTypesChosen(this.requestCode, selectedTypes, folderChecked);
		}
		else if (which == DialogInterface.BUTTON_NEUTRAL) {
			// Reset reports the defaults directly without changing the checkboxes; the folder flag
			// is whatever selectDefaults returns, which is false.
			final List<FileType> selectedTypes = new ArrayList<FileType>();
			final boolean folderChecked = selectDefaults(selectedTypes);

			listener.onTypesChosen(this.requestCode, selectedTypes, folderChecked);
		}
		else if (which == DialogInterface.BUTTON_NEGATIVE)
			listener.onTypesChosen(this.requestCode, null, false);
	}

	@Override
	public final void onClick(final View view) {
		// These buttons only change the boxes; the listener hears nothing until a dialog button is
		// pressed or the dialog is cancelled.
		if (view == selectAllButton)
			for (final CheckBox checkBox : checkBoxes)
				checkBox.setChecked(true);

		if (view == selectNoneButton)
			for (final CheckBox checkBox : checkBoxes)
				checkBox.setChecked(false);

		// Invert flips each box on its own, the folder box included.
		if (view == invertButton)
			for (final CheckBox checkBox : checkBoxes)
				checkBox.setChecked(!checkBox.isChecked());
	}
}
