/*
 * Lets the user pick installed applications and returns the selection to the caller as a result
 * intent. ViewAppList does the loading and selection. It reports selection changes through
 * onSelectedChanged and the end of a load through onAppRefreshed, which dismisses the progress
 * dialog that loadApplications opened. The options menu selects all, none or the inverse, or
 * switches between all apps and user apps, which reloads the list. Long-pressing a row shows the
 * app's icon and a single entry that opens the system's details screen for that package.
 */
package it.medieval.blueftp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.TextView;

import app.support.ActionCallback;
import app.support.BaseActivity;
import app.support.LocaleManager;
import app.support.MenuHeaderHelper;
import app.support.MoreItemHelper;
import app.support.ResourceUtils;

import it.medieval.blueftp.applications.ApplicationRecord;
import it.medieval.blueftp.applications.IOnAppRefreshed;
import it.medieval.blueftp.applications.IOnSelectedAppListener;
import it.medieval.blueftp.applications.ViewAppList;

public final class AAppPicker extends BaseActivity implements IOnSelectedAppListener, OnClickListener, ActionCallback, IOnAppRefreshed
{	
	// -------------------------- VARIABLES --------------------------
	// ----------- widgets -----------
	
	private LocaleManager localeManager;
	
	/**
	 * Owns the application records and the selection; this activity only reacts to its callbacks.
	 */
	private ViewAppList		appList;
	private Button			sendButton, cancelButton;
	
	/**
	 * Set by loadApplications and cleared by onAppRefreshed; both are synchronized, so a dismiss
	 * cannot overlap a show.
	 */
	private ProgressDialog		progressDialog;
	
	// ----------- menus -----------
	
	private Menu			optionsMenu;
	/**
	 * Null until the options menu is created; handleMenuSelection tells them apart by identity.
	 */
	private MenuItem		selectAllItem, selectNoneItem, invertItem, userAppsItem;
	private TextView		menuTitleView;
	/**
	 * Compact-menu setting last applied; onResume compares it with the current setting.
	 */
	private boolean			lastIconMode;
	/**
	 * Starts as true in onCreate and is flipped by userAppsItem before each reload.
	 */
	private boolean		showAllApps;
	
	// ----------- other -----------
	
	private String contextPackageName;
	
	// -------------------------- METHODS --------------------------
	// ----------- synch -----------
	
	private final synchronized void updateMenuTitle(final Menu menu, final boolean compactMode)
	{
		// A null menu, as passed from onComplete, reuses the view cached by an earlier call.
		if (menu != null) menuTitleView = MoreItemHelper.getMoreItemView(menu);
		
		// In compact mode the label is blanked; otherwise the standard "more" label is shown.
		if (compactMode)
			MoreItemHelper.setLabelText(menuTitleView, "");
		else 
			MoreItemHelper.setMoreLabel(menuTitleView);
	}
	
	private final synchronized void loadApplications()
	{
		// The progress dialog is shown only when loading actually started; onAppRefreshed dismisses
		// it.
		if (appList.loadApplications(showAllApps, this))
			try { progressDialog	= ProgressDialog.show(this, null, ResourceUtils.getString(R.string.bt_enabling_title)); } catch (Throwable ignored) { }
	}
	
	private final void populateContextMenu(final ContextMenu menu, final View view, final ContextMenuInfo menuInfo)
	{
		final boolean compact = Settings2.useCompactContextMenus();
		if (compact) MenuHeaderHelper.overrideMenuLayout(menu, 0, 0, R.layout.tiny_menu_item_list);
		else MenuHeaderHelper.restoreMenuLayout(menu);
		
		// The row's tag holds its ApplicationRecord; a menuInfo of another type throws, and the
		// caller swallows that.
		final ApplicationRecord item = (ApplicationRecord)((AdapterContextMenuInfo)menuInfo).targetView.getTag();
		// A row without a record gets no header and no item, and contextPackageName keeps its
		// earlier value.
		if (item == null) return;
		
		if (item.icon != null)
		{
			// Bitmap icons are rescaled to a fixed 48 dp square for the header; other drawables
			// are used at their own size.
			if (item.icon instanceof BitmapDrawable)
			{
				final DisplayMetrics metrics = ResourceUtils.getResources().getDisplayMetrics();
				
				// 48 dp converted to pixels, so at density 2 the icon is 96 px square.
				final float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, metrics);
				final float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, metrics);
				
				// The true flag asks for filtered scaling, which smooths the resized icon.
				final Bitmap bmp = Bitmap.createScaledBitmap(((BitmapDrawable)item.icon).getBitmap(),
					(int)width, (int)height, true); 
					
				MenuHeaderHelper.addHeaderTitleDrawable(compact, this, menu, item.toString(), new BitmapDrawable(bmp));
			}
			else MenuHeaderHelper.addHeaderTitleDrawable(compact, this, menu, item.toString(), item.icon);
		}
		
		// Stored here so onContextItemSelected knows which app the single menu entry refers to.
		contextPackageName = item.info.packageName;
		menu.add(/*group*/0, 0, 0, R.string.context_info_application);  
	}

	@Override public final void onSelectedChanged(final int checked, final int count)
	{
		sendButton.setEnabled(checked > 0);
		// With exactly one checked app the singular string is used, otherwise the plural one; both
		// receive checked, then count, as format arguments.
		setTitle(String.format(checked != 1 ? ResourceUtils.getString(R.string.apppicker_title_X) : ResourceUtils.getString(R.string.apppicker_title_1), checked, count));
	}

	@Override
	protected final void attachBaseContext(Context base) {
		localeManager = new LocaleManager(base);
		base = LocaleManager.wrapContext(base);
		super.attachBaseContext(base);
	}

	@Override
	public final void onComplete()
	{
		// Reloads every visible label and the title from resources, so they follow the current
		// locale.
		sendButton.setText(R.string.common_send);
		cancelButton.setText(R.string.common_cancel);
		onSelectedChanged(appList.getSelectedCount(), appList.getTotal());
		
		if (selectAllItem != null)	selectAllItem.setTitle(R.string.menu_select_all);
		if (selectNoneItem != null) selectNoneItem.setTitle(R.string.menu_select_none);
		if (invertItem != null)		invertItem.setTitle(R.string.menu_select_invert);
		if (userAppsItem != null)	userAppsItem.setTitle(showAllApps ? R.string.apppicker_all_apps : R.string.apppicker_user_apps);
		
		updateMenuTitle(null, Settings2.useCompactMenus());
	}
	
	/**
	 * Synchronized with loadApplications, so the dialog field is not set and cleared at once.
	 */
	@Override public final synchronized void onAppRefreshed()
	{
		// Counts are refreshed first, so the title matches the newly loaded list before the dialog
		// closes.
		onSelectedChanged(appList.getSelectedCount(), appList.getTotal());
		// Dismiss failures are ignored, and the field is cleared either way, so the next load can
		// show a new dialog.
		if (progressDialog != null) { try { progressDialog.dismiss(); } catch (Throwable ignored) { } progressDialog	= null; }
	}

	@Override public final void onClick(final View src)
	{
		// Cancel returns RESULT_CANCELED with no data; the two checks cannot both match one view.
		if (src == cancelButton) { setResult(RESULT_CANCELED); finish(); }
		if (src == sendButton) 
		{
			final Intent data = new Intent();

			// The caller reads the selected app paths under this extra key.
			data.putExtra("it.medieval.applications.EXTRA_APP_PATHS", appList.getSelected());
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		localeManager.applyLocale(this, this);
	}

	@Override public final boolean onContextItemSelected(final MenuItem item)
	{
		// The superclass result is ignored; only the app details entry is handled here.
		super.onContextItemSelected(item);
		
		// Group 0 with a known package is the context menu's single details entry.
		if (item.getGroupId() == 0 && contextPackageName != null)
		try
		{
			// The standard application details settings screen, addressed by a package URI.
			final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.fromParts("package", contextPackageName, null));
			                    
			startActivity(intent);
			return true;
		}
		catch (Throwable t)
		{
			// If the standard screen cannot be started, this tries an explicit Settings component
			// and passes the package under two extra keys; false is returned only when both
			// attempts throw.
			try
			{               
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
				intent.putExtra("com.android.settings.ApplicationPkgName", contextPackageName);
				intent.putExtra("pkg", contextPackageName);

				startActivity(intent);
				return true;
			}
			catch (Throwable ignored) { }
		}
		
		return false;
	}
	
	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		// Settings and theme must be applied before super.onCreate builds the window.
		Settings2.applySettings(this);
		ThemeUtils.applySavedTheme(this); 
		super.onCreate(savedInstanceState);
		
		ResourceUtils.init(this);
		setContentView(R.layout.application_picker);
		ThemeUtils.setupActionBarHome(this);
		
		//handle interface
		appList		= (ViewAppList)findViewById(R.id.application_picker_id_list);
		sendButton 	= (Button)findViewById(R.id.bb_button1);
		cancelButton= (Button)findViewById(R.id.bb_button2);
		
		sendButton.setText(R.string.common_send);
		cancelButton.setText(R.string.common_cancel);
		
		//handle listeners
		appList.setListener(this);
		sendButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		ThemeUtils.setupMenuButton(this);
		
		//other init
		registerForContextMenu(appList);
		// Baseline for onResume, so it does not refresh the menu on the first resume.
		lastIconMode = Settings2.useCompactMenus();
		
		showAllApps = true;
		// The first load covers all apps, and its progress dialog appears while it runs.
		loadApplications();
	}
	
	@Override public final void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		try { populateContextMenu(menu, view, menuInfo); } catch (Throwable ignored) { }		
	}
	
	@Override public final boolean onCreateOptionsMenu(final Menu menu)
	{
		// If the superclass declines the menu, none of the items are created.
		if (!super.onCreateOptionsMenu(menu)) return false;
		
		final boolean compact = Settings2.useCompactMenus();
		if (compact)
		{
			MenuHeaderHelper.overrideMenuLayout(menu, /*group*/0, R.layout.tiny_menu_item_list, -1);
			MenuHeaderHelper.overrideMenuLayoutRes(menu, R.layout.tiny_menu_view_icon, 0, 0);
	        MenuHeaderHelper.overrideStyleable();
		}
		else
		{
			MenuHeaderHelper.restoreMenuLayout(menu);
			MenuHeaderHelper.restoreMenuLayoutRes(menu);
	        MenuHeaderHelper.restoreStyleable();
		}
		
		optionsMenu 		= menu;
		lastIconMode		= compact;	
		// Each item sits in its own group with id 0, so ids cannot tell them apart;
		// handleMenuSelection compares the objects.
		selectAllItem		= menu.add(/*group*/0, 0, 0, R.string.menu_select_all);
		selectNoneItem		= menu.add(/*group*/1, 0, 0, R.string.menu_select_none);
		invertItem			= menu.add(/*group*/2, 0, 0, R.string.menu_select_invert);
		userAppsItem		= menu.add(/*group*/3, 0, 0, R.string.apppicker_user_apps);
		
		updateMenuTitle(menu, compact);
		return true;
	}
	
	@Override protected final void onDestroy() { super.onDestroy(); }
	
	@Override public final boolean onOptionsItemSelected(final MenuItem item) { super.onOptionsItemSelected(item); return handleMenuSelection(item); }

	@Override protected final void onPause() { super.onPause(); }
	
	/**
	 * Runs before each display, re-applying the menu layout in case the compact setting changed
	 * since creation.
	 */
	@Override public final boolean onPrepareOptionsMenu(final Menu menu) {
		if (!super.onPrepareOptionsMenu(menu)) return false;
									
		final boolean compact = Settings2.useCompactMenus();
        if (compact)
        {
			MenuHeaderHelper.overrideMenuLayout(menu, /*group*/0, R.layout.tiny_menu_item_list, -1);
			MenuHeaderHelper.overrideMenuLayoutRes(menu, R.layout.tiny_menu_view_icon, 0, 0);
	        MenuHeaderHelper.overrideStyleable();
        }
        else
        {
			MenuHeaderHelper.restoreMenuLayout(menu);
			MenuHeaderHelper.restoreMenuLayoutRes(menu);
	        MenuHeaderHelper.restoreStyleable();
        }
		
        // The title shows apppicker_all_apps while showAllApps is true and apppicker_user_apps
        // otherwise.
        userAppsItem.setTitle(showAllApps ? R.string.apppicker_all_apps : R.string.apppicker_user_apps);

		updateMenuTitle(menu, compact);
		return true;
	}
	
	@Override
	protected final void onRestart() {super.onRestart();}

	@Override
	protected final void onResume()
	{
		super.onResume();
		localeManager.applyLocale(this, this);
		
		final boolean iconMode = Settings2.useCompactMenus();
		// The menu window is refreshed only when the compact setting changed while the activity
		// was away.
		if(lastIconMode != iconMode) {
		    lastIconMode = iconMode;
		    if (optionsMenu!=null) MenuHeaderHelper.refreshMenuWindow(optionsMenu);
	    }
	}
	
	@Override protected final void onStart() {super.onStart();}

	@Override protected final void onStop() {super.onStop();}
	
	// -------------------------- MENU's HANDLER --------------------------
	
	public final boolean handleMenuSelection(final MenuItem item)
	{
		if (selectAllItem == item) { appList.selectAll(); return true; }
		if (selectNoneItem == item) { appList.selectNone(); return true; }
		if (invertItem == item) { appList.invertSelection(); return true; }
		
		if (userAppsItem == item)
		{
			// Flips the filter, then reloads through loadApplications, which shows the progress
			// dialog again if loading starts.
			showAllApps = !showAllApps;
			loadApplications(); return true;
		}
		
		// Items that are not this activity's own are reported as not handled.
		return false;
	}
}
