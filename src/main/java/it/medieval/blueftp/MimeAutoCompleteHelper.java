/*
 * Shows a text prompt whose field suggests mime types, and returns the text through an
 * InputBoxHelper callback. The helper constructor reads the platform's known types by reflection,
 * adds wildcard forms, sorts them and attaches them as dropdown suggestions. The same helper
 * handles OK, Cancel and cancellation. If no type list can be read, the field works as plain text
 * input.
 */
package it.medieval.blueftp;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import it.medieval.blueftp.InputBoxHelper.CancelableInputCallback;
import it.medieval.blueftp.InputBoxHelper.InputCallback;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Internal helper class for simple mime type completion.
 */
public final class MimeAutoCompleteHelper 
	implements DialogInterface.OnClickListener, 
			   DialogInterface.OnCancelListener {
  	private final AutoCompleteTextView autoCompleteView;  	
	private final InputCallback callback;
	private MimeAutoCompleteHelper(final AutoCompleteTextView autoCompleteView, final InputCallback callback) {
		this.autoCompleteView = autoCompleteView;
  		this.callback = callback;
		// First tries the private map held by the MimeTypeMap singleton, then the static map in
		// libcore.net.MimeUtils; each failure is swallowed and leaves the map null.
		HashMap<String, String> extensionToMimeTypeMap = null;
		String[] types = null;
		try {			 
		    Class<?> fwMime = Class.forName("android.webkit.MimeTypeMap");
		    Field field = fwMime.getDeclaredField("mExtensionToMimeTypeMap");
		    field.setAccessible(true);
		    extensionToMimeTypeMap = (HashMap<String, String>)field.get(MimeTypeMap.getSingleton());
		} catch (Throwable ignored) { }
 		if (extensionToMimeTypeMap == null) {
			try {
				final Class<?> frameworkMimeTypeMap = Class.forName("libcore.net.MimeUtils");
				final Field extToMT = frameworkMimeTypeMap.getDeclaredField("extensionToMimeTypeMap");
				extToMT.setAccessible(true);
				extensionToMimeTypeMap = (HashMap<String, String>)extToMT.get(null);
			} catch (Throwable ignored) { }
 		}
		if (extensionToMimeTypeMap != null) {
			try {
				// Values are collected in a set, so a type reached from several extensions appears
				// only once.
				final HashSet<String> typeSet = new HashSet<String>(extensionToMimeTypeMap.values());
				addWildcardTypes(typeSet);
				types = typeSet.toArray(new String[0]);
			} catch (Throwable ignored) {
				types = null;
			}
			// When types is still null, the sort throws and is swallowed, and no adapter is
			// attached below.
			try {
				Arrays.sort(types);
			} catch (Throwable ignored) { }			
		}
		if (types != null) {  
			autoCompleteView.setAdapter(new ArrayAdapter<String>(autoCompleteView.getContext(), android.R.layout.simple_dropdown_item_1line, types));
			// Suggestions start after one typed character.
			autoCompleteView.setThreshold(1);
		}
	}		
	private static final void addWildcardTypes(final HashSet<String> typeSet) {
		final HashSet<String> wildcards = new HashSet<String>();
		for (final String type : typeSet) {
			final int pos = type.indexOf('/');
			if (pos != -1)
				wildcards.add(type.substring(0, pos));
		}			
		for (final String wcard : wildcards)
			typeSet.add(wcard + "/*");
		typeSet.add("*/*");
	}	
	/**
	 * Creates a special input box that has an autocompleter for mime types. 
	 */
	public static final void showAutoCompleteInputBox(final Context context, final int title, final int iconRes, final int messageRes, final Object value, final InputCallback callback)  {
		final ThemedDialogBuilder builder = new ThemedDialogBuilder(context);
		final View dialogView = builder.getInflater().inflate(R.layout.inputbox_auto, null);	
		final AutoCompleteTextView autoCompleteView = (AutoCompleteTextView)dialogView.findViewById(R.id.inputbox_id_value);
		final MimeAutoCompleteHelper helper = new MimeAutoCompleteHelper(autoCompleteView, callback);		  
		// An Integer is a string resource id; any other value is set as a CharSequence.
		if (value instanceof Integer)
			autoCompleteView.setText(((Integer)value).intValue());
		else
			autoCompleteView.setText((CharSequence)value);
		((TextView)dialogView.findViewById(R.id.inputbox_id_prompt)).setText(messageRes);
		autoCompleteView.selectAll();
		try {
			builder.setNegativeButton(R.string.common_cancel, helper);
			builder.setPositiveButton(R.string.common_ok, helper);
			builder.setOnCancelListener(helper);
			builder.setTitle(title);    		
			builder.setIcon(iconRes);
			builder.setView(dialogView);	    		
			builder.show();
		} catch (Throwable ignored) { }			
  	}
	@Override
	public final void onCancel(DialogInterface dialog) {
		onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
	}	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// OK returns the typed text; Cancel or a dialog cancel reaches onInputCancelled only for
		// cancelable callbacks.
		if (which == DialogInterface.BUTTON_POSITIVE && callback != null && autoCompleteView != null)
			callback.onInput(autoCompleteView.getText().toString());
		if (which == DialogInterface.BUTTON_NEGATIVE && callback instanceof CancelableInputCallback) {
			final CancelableInputCallback cb = (CancelableInputCallback)callback;
			cb.onInputCancelled();
		}			
  	}		
}
