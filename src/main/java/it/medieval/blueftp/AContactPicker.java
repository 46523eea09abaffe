/*
 * Lets the user pick contacts from a ViewContactList and returns their ids as the activity result,
 * with a flag saying whether send-one was pressed. The list reports selection changes through
 * onSelectedChanged, which enables the buttons and rewrites the window title with the counts. Menu
 * items forward selection commands and the all-contacts toggle to the list. A long press opens a
 * context menu that views the contact, and onComplete reloads every label from string resources.
 */
package it.medieval.blueftp;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.Contacts;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import app.contacts.ContactsUris;
import app.support.ActionCallback;
import app.support.LocaleManager;
import app.support.MoreItemHelper;
import app.support.ResourceUtils;
import it.medieval.blueftp.applications.IOnSelectedAppListener;
import it.medieval.blueftp.contacts.ContactListRecord;
import it.medieval.blueftp.contacts.ViewContactItem;
import it.medieval.blueftp.contacts.ViewContactList;

/**
 * <p>The contact picker Activity requests the user to choose the contacts to
 * send.</p>
 * 
 * <p>The Activity allows to choose one or more contacts and provides other
 * options.</p>
 */
     
public final class AContactPicker extends Activity implements View.OnClickListener, IOnSelectedAppListener, ActionCallback {
     
  /**
   * Source of the selection counts and ids; onCreate registers this activity as its listener.
   */
  private ViewContactList contactList = null;
  
  private Button sendOneButton = null;
  private Button sendAllButton = null;
  private Button cancelButton = null;
  
  private LocaleManager localeManager = null;
  
  private TextView titleView = null;
  
  /**
   * These items stay null until onCreateOptionsMenu runs, which is why onComplete checks each one;
   * onOptionsItemSelected tells them apart by reference.
   */
  private MenuItem selectAllItem = null;
  private MenuItem selectNoneItem = null;
  private MenuItem invertItem = null;
  private MenuItem numberItem = null;
  
  /**
   * With a menu, looks up and caches the title view from it; with null, as onComplete passes, it
   * relabels the view cached by the last menu call.
   */
  private final synchronized void refreshMenuTitle(Menu menu) { 
    if (menu != null) {
      titleView = MoreItemHelper.getMoreItemView(menu);
    }
    MoreItemHelper.setMoreLabel(titleView);
  }
    
  @Override
  public final void onComplete() {
    sendOneButton.setText(R.string.contactpicker_send_1);
    sendAllButton.setText(R.string.contactpicker_send_X);
    cancelButton .setText(R.string.common_cancel);
    // Rebuilds the window title and button states with the current counts, since the format
    // strings may have changed.
    onSelectedChanged(contactList.getSelectedCount(), contactList.getItemCount());
    if (selectAllItem != null) {
      selectAllItem.setTitle(R.string.menu_select_all);
    }
    if (selectNoneItem != null) {
      selectNoneItem.setTitle(R.string.menu_select_none);
    }
    if (invertItem != null) {
      invertItem.setTitle(R.string.menu_select_invert);
    }
    if (numberItem != null) {
      // The label depends on the list's current mode, so it is read back from the list rather than
      // reset to the menu's initial string.
      numberItem.setTitle(contactList.isShowingAllContacts() ? R.string.contactpicker_num : R.string.contactpicker_all);
    }
    refreshMenuTitle(null);
  }
  
  @Override
  public final void onSelectedChanged(int selected, int total) {
    // Example: with 1 selected, send-one is enabled, send-all stays disabled and the title uses
    // the singular format; with 0, or with 2 or more, the plural format is used. Both formats
    // receive the selected count, then the total.
    sendOneButton.setEnabled(selected > 0);
    sendAllButton.setEnabled(selected > 1);
    setTitle(String.format(
      (selected != 1) ? ResourceUtils.getString(R.string.contactpicker_title_X) : ResourceUtils.getString(R.string.contactpicker_title_1),
      selected,
      total
    ));
  }
  
  @Override
  public final void onClick(View view) {
    if (view == cancelButton) {
      setResult(RESULT_CANCELED);
      finish();
    }
    // Both send buttons return the same selected ids; only the boolean extra tells them apart.
    if ((view == sendOneButton) || (view == sendAllButton)) {
      final Intent result = new Intent();
      result.putExtra("it.medieval.contacts.EXTRA_CONTACT_IDS", contactList.getSelectedIds());
      result.putExtra("it.medieval.contacts.EXTRA_CONTACT_1OX", (view == sendOneButton));
      setResult(RESULT_OK, result);
      finish();
    }
  }

  @Override
  public final void onConfigurationChanged(Configuration config) {
    super.onConfigurationChanged(config);
    localeManager.applyLocale(this, this);
  }
  
  @Override
  public final boolean onContextItemSelected(MenuItem item)
  {
    super.onContextItemSelected(item);
    // Group 0 holds the single view-contact item added in onCreateContextMenu, whose item id is
    // the contact id.
    if (item.getGroupId() == 0) {
      Intent intent = null;
      if (Bugs.isBeforeEclair()) {
        intent = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Contacts.People.CONTENT_URI, item.getItemId()));
      }
      // The same API split as the list's adapter, so the id is looked up where it was read.
      if (Bugs.isEclair()) {
        intent = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(ContactsUris.contactsUri, item.getItemId()));
      }
      startActivity(intent);
      return(true);
    }
    return(false);
  }

  @Override
  protected final void onCreate(Bundle savedInstanceState)
  {
    // Base class, LocaleManager, content
    super.onCreate(savedInstanceState);
    // ResourceUtils must be initialized before the layout is inflated, because ViewContactList reads
    // its text color and display metrics while it is being built.
    ResourceUtils.init(this);
    ThemeUtils.applySavedTheme(this);
    localeManager = new LocaleManager(this);
    // The theme is applied before the layout is set, so the inflated views pick it up.
    setContentView(R.layout.contact_picker);
    // UI elements and listeners
    contactList = (ViewContactList)findViewById(R.id.contact_picker_id_list);
    sendOneButton = (Button)findViewById(R.id.contact_picker_id_btn_send_1);
    sendAllButton = (Button)findViewById(R.id.contact_picker_id_btn_send_X);
    cancelButton = (Button)findViewById(R.id.contact_picker_id_btn_cancel);
    contactList.setListener(this);
    // The list handles its own row clicks, toggling the tapped contact and then notifying this
    // activity.
    contactList.setOnItemClickListener(contactList);
    sendOneButton.setOnClickListener(this);
    sendAllButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);
    // Context menu for the list
    registerForContextMenu(contactList);
    // Refresh counters
    onSelectedChanged(0, contactList.getItemCount());
  }
  
  @Override
  public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);
    final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    final ViewContactItem item = (ViewContactItem)info.targetView;
    final ContactListRecord data = item.getData();
    // The header icon is the contact photo scaled to 48 dp square; at a density of 1.5 that is 72
    // by 72 pixels.
    final int iconwidth  = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.0F, ResourceUtils.getResources().getDisplayMetrics());
    final int iconheight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.0F, ResourceUtils.getResources().getDisplayMetrics());
    menu.setHeaderIcon(new BitmapDrawable(Bitmap.createScaledBitmap(data.getPhoto(), iconwidth, iconheight, true)));
    menu.setHeaderTitle(data.name);
    // Group 0 and the contact id as item id let onContextItemSelected build the view intent from
    // the item alone.
    menu.add(0, data.id, 0, R.string.context_info_contact);
  }
 
  @Override
  public final boolean onCreateOptionsMenu(Menu menu)
  {
    if (super.onCreateOptionsMenu(menu)) {
      // Each item gets its own group and id 0; they are matched by reference, not by id.
      selectAllItem = menu.add(0, 0, 0, R.string.menu_select_all);
      selectNoneItem = menu.add(1, 0, 0, R.string.menu_select_none);
      invertItem = menu.add(2, 0, 0, R.string.menu_select_invert);
      numberItem = menu.add(3, 0, 0, R.string.contactpicker_num);
      refreshMenuTitle(menu);
      return(true);
    }
    return(false);
  }
  
  @Override
  protected final void onDestroy()
  {
    super.onDestroy();
  }
  
  @Override
  public final boolean onOptionsItemSelected(MenuItem item)
  {
    super.onOptionsItemSelected(item);
    if (selectAllItem == item) {
      contactList.selectAll();
      return(true);
    }
    if (selectNoneItem == item) {
      contactList.selectNone();
      return(true);
    }
    if (invertItem == item) {
      contactList.invertSelection();
      return(true);
    }
    if (numberItem == item) {
      // Switches the list between its two contact sets, reloading the adapter and reporting the
      // new counts.
      contactList.toggleAllContacts();
      return(true);
    }
    return(false);
  }
  
  @Override
  protected final void onPause()
  {
    super.onPause();
  }
  
  @Override
  public final boolean onPrepareOptionsMenu(Menu menu)
  {
    if (super.onPrepareOptionsMenu(menu)) {
      // The title is recomputed each time the menu opens, because the list shown can change
      // between openings.
      numberItem.setTitle(contactList.isShowingAllContacts() ? R.string.contactpicker_num : R.string.contactpicker_all);
      // Passing the menu refreshes the cached title view, which onComplete later reuses.
      refreshMenuTitle(menu);
      return(true);
    }
    return(false);
  }
  
  @Override
  protected final void onRestart()
  {
    super.onRestart();
  }
  
  @Override
  protected final void onResume()
  {
    super.onResume();
    // The locale is applied again each time the activity returns to the foreground, as well as on
    // configuration changes.
    localeManager.applyLocale(this, this);
  }
  
  @Override
  protected final void onStart()
  {
    super.onStart();
  }
  
  @Override
  protected final void onStop()
  {
    super.onStop();
  }
  
}
