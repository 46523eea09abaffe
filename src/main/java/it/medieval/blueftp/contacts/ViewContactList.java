package it.medieval.blueftp.contacts;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.support.ResourceUtils;

import it.medieval.blueftp.R;
import it.medieval.blueftp.ThemeUtils;
import it.medieval.blueftp.applications.IOnSelectedAppListener;

/**
 * <p>This is the more complex component of the Activity, placed in the center
 * and responsible for listing all the available contacts.</p>
 * 
 * <p>It extends {@link android.widget.ListView ListView} and implements
 * {@link android.widget.AdapterView.OnItemClickListener OnItemClickListener}
 * to capture click events and update interface and internal state.</p>
 * 
 * <p>It allows to perform selection and deselection about contacts by
 * click and with other commands performed directly on the contact list
 * only (the ones accessible by Activity menu).</p>
 * 
 * @see ViewContactItem
 * @see ContactListAdapter
 * @see it.medieval.blueftp.applications.IOnSelectedAppListener IOnSelectedAppListener
 */

public final class ViewContactList extends ListView implements AdapterView.OnItemClickListener {

  private boolean allContacts;
  
  private final ContactListAdapter adapter;
  
  private IOnSelectedAppListener listener = null;
  
  /**
   * The paint is shared by all instances and built only once, so the first list's text color and
   * size stay in use afterwards.
   */
  private static TextPaint textPaint = null;

  /**
   * Builds a ViewContactList, the configuration is automatically done.
   * 
   * @param context The context to use.
   */
   
  public ViewContactList(Context context)
  {
    super(context);
    initPaint(context);
    adapter = new ContactListAdapter(context);
    setAdapter(adapter);
  }
  
  public ViewContactList(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    initPaint(context);
    adapter = new ContactListAdapter(context);
    setAdapter(adapter);
  }
  
  public ViewContactList(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    initPaint(context);
    adapter = new ContactListAdapter(context);
    setAdapter(adapter);
  }

  /**
   * This is synchronized together with setListener, so a listener removed concurrently is not
   * called.
   */
  private final synchronized void notifyListener()
  {
    if (listener != null) {
      listener.onSelectedChanged(adapter.getSelectedCount(), adapter.getCount());
    }
  }
  
  private static final void initPaint(Context context)
  {
    if (textPaint == null) {
      textPaint = ThemeUtils.createTitlePaint(context);
    }
  }
  
  public final boolean isShowingAllContacts() { return(allContacts); }
  
  public final void toggleAllContacts()
  {
    // The flag is flipped first and the new value is passed to the adapter; the listener is then
    // notified.
    adapter.reloadContacts(allContacts = (!allContacts));
    notifyListener();
  }
  
  public final int getItemCount()
  {
    return(adapter.getCount());
  }
  
  public final int[] getSelectedIds()
  {
    return(adapter.getSelected());
  }
  
  public final int getSelectedCount() {
    return(adapter.getSelectedCount());
  }
  
  public final void selectAll()
  {
    adapter.selectAll();
    // The listener is notified before the rows are redrawn; the same order is used by selectNone
    // and invertSelection.
    notifyListener();
    adapter.notifyDataSetChanged();
  }
  
  public final void selectNone()
  {
    adapter.selectNone();
    notifyListener();
    adapter.notifyDataSetChanged();
  }
  
  public final void invertSelection()
  {
    adapter.selectInvert();
    notifyListener();
    adapter.notifyDataSetChanged();
  }
  
  @Override
  protected final void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    // An empty list draws a centered message in place of rows.
    if (getCount() <= 0) {
      StaticLayout message = new StaticLayout(
        ResourceUtils.getString2(R.string.contactpicker_no_data), textPaint, getMeasuredWidth(),
        Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false
      );
      // This shifts the text to the vertical center, so a height of 400 with 20 px of text starts
      // it at 190.
      canvas.translate(0, (getMeasuredHeight() - message.getHeight()) >> 1);
      message.draw(canvas); 
    }
  }
  
  @Override
  public final void onItemClick(AdapterView parent, View view, int position, long id)
  {
    // Only contact rows toggle a selection; any other view is ignored.
    if ((view != null) && (view instanceof ViewContactItem)) {
      ((ViewContactItem)view).invertSelection();
      notifyListener();
    }
  }
  
  /**
   * Install or remove a listener to capture selection changes.
   * 
   * @param listener Pass null to remove the listener.
   */
  
  public final synchronized void setListener(IOnSelectedAppListener listener)
  {
    this.listener = listener;
  }
  
}
