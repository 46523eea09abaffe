package app.support;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import it.medieval.blueftp.utily.ActivityHelper;
import it.medieval.blueftp.R;
import it.medieval.blueftp.Settings2;
import it.medieval.blueftp.ThemedDialogBuilder;

/**
 * <p>
 * The Class SpotDialog.
 * </p>
 */
public final class SpotDialog implements DialogInterface.OnClickListener {
	// ***********************************************
	// FIELDS
	// ***********************************************

	/** The content view. */
	private final View contentView;

	/** The context. */
	private final Context context;

	/** The check box. */
	private final CheckBox checkBox;

	// ***********************************************
	// PUBLIC METHODS
	// ***********************************************

	/**
	 * Show spot dialog.
	 *
	 * @param context the context
	 */
	public static final void showSpotDialog(final Context context) {
		// Any failure while building or showing the dialog is swallowed, so a caller never sees an
		// exception and simply gets no dialog.
		try {
			// Variables
			final ThemedDialogBuilder dialogBuilder;
			final SpotDialog dialog;

			// Init dialog
			dialogBuilder = new ThemedDialogBuilder(context);
			// The dialog is built with the builder's context rather than the caller's, so the
			// inflated content view uses the same themed context as the dialog.
			dialog = new SpotDialog(dialogBuilder.getContext());
			// One listener handles both buttons. onClick tells them apart by the `which` argument.
			dialogBuilder.setNegativeButton(R.string.common_continue, dialog);
			dialogBuilder.setPositiveButton(R.string.common_market, dialog);
			dialogBuilder.setTitle(R.string.dialog_spot_title);
			dialogBuilder.setIcon(R.drawable.icon_purchase);
			dialogBuilder.setView(dialog.contentView);
			dialogBuilder.show();
		}
		catch (final Throwable t) {
			// Ignore
		}
	}

	/**
	 * Prepare.
	 *
	 * @param context the context
	 */
	public static final void prepare(final Context context) {
		// Do nothing
	}

	// ***********************************************
	// PRIVATE METHODS
	// ***********************************************

	/**
	 * Instantiates a new spot dialog.
	 *
	 * @param ctx the ctx
	 */
	private SpotDialog(final Context ctx) {
		// Variables
		final LayoutInflater factory;
		final String message;
		final TextView text;

		// Inflate view
		factory = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.contentView = factory.inflate(R.layout.spot_dialog, null);
		this.context = ctx;

		// Get controls
		this.checkBox = (CheckBox) this.contentView.findViewById(R.id.dialog_spot_id_check);
		// The checkbox starts from the stored setting, and onClick writes it back whichever button
		// is pressed.
		this.checkBox.setChecked(Settings2.getSpotCheck());

		text = (TextView) this.contentView.findViewById(R.id.dialog_spot_id_text);
		message = ctx.getResources().getString(R.string.dialog_spot_message);
		// The placeholder is replaced before HTML parsing, so the package name ends up inside the
		// parsed markup.
		text.setText(Html.fromHtml(message.replace("%%URL%%", "it.medieval.license")));
		// Without a movement method, links in the parsed HTML would render but not respond to
		// taps.
		text.setMovementMethod(LinkMovementMethod.getInstance());
	}

	// ***********************************************
	// PUBLIC INTERFACES
	// ***********************************************

	/*
	 * (non-Javadoc)
	 *
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface,
	 * int)
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// Update settings
		Settings2.setSpotCheck(this.checkBox.isChecked());

		// Switch event
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// The stored checkbox state has already been written by this point, so a failed market
			// launch does not lose it.
			try {
				// Launch market
				final Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=it.medieval.license"));
				// The launch goes through ActivityHelper.startActivity. Any exception it throws is
				// ignored here.
				ActivityHelper.startActivity(this.context, market);
			}
			catch (final Throwable e) {
				// Ignore
			}
		}
	}
}
