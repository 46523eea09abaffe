/*
 * Bundles a context, a list of items, saved state and client settings into one holder whose fields
 * are set once at construction.
 */
package app.launch;

import android.content.Context;
import android.os.Bundle;

import ads.ClientSettings;

import app.lists.ListItem;

import java.util.List;

public class LaunchArgs
{
	private final Context ctx;
	private final List items;
	private final Bundle savedState;
	private final ClientSettings settings;
	
	public LaunchArgs(final Context ctx,
			final List<ListItem> paths, final Bundle savedState, final ClientSettings settings)
	{
		this.ctx = ctx;
		// Keeps the caller's list reference as given, so later changes to that list show here.
		items = paths;
		this.savedState = savedState;
		this.settings = settings;
	}
}
