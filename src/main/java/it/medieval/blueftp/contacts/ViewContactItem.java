/*
 * A list row showing one contact's photo, name and a check box that mirrors the record's selection
 * flag. The row keeps the record bound to it and the adapter that created it, so inverting the row
 * flips the record and reports the new state to the adapter's addSelectedCount.
 */
package it.medieval.blueftp.contacts;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.medieval.blueftp.R;

public final class ViewContactItem extends LinearLayout
{
  
  private final TextView nameView;
  private final ImageView photoView;
  private final CheckBox checkBox;
  private final ContactListAdapter adapter;
  private ContactListRecord data = null;

  public ViewContactItem(Context context, ContactListAdapter adp)
  {
    super(context);
    this.adapter = adp;
    setOrientation(LinearLayout.HORIZONTAL);
    LayoutInflater inf = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    inf.inflate(R.layout.contact_item, this);
    nameView = (TextView)findViewById(R.id.contact_item_id_name);
    photoView = (ImageView)findViewById(R.id.contact_item_id_photo);
    checkBox = (CheckBox)findViewById(R.id.contact_item_id_check);
  }
  
  public final ContactListRecord getData()
  {
    return(data);
  }
  
  /**
   * Does nothing until a record is bound.
   */
  public final void invertSelection()
  {
    if (data != null) {
      final boolean checked = data.invertSelection();
      adapter.addSelectedCount(checked);
      checkBox.setChecked(checked);
    }
  }
  
  public final void setData(ContactListRecord cd)
  {
    if (cd != null) {
      if (cd != data) {
        this.data = cd;
        nameView.setText(data.name);
        photoView.setImageBitmap(data.getPhoto());
        // Contacts without a number get italic; other style bits stay, so bold italic (3) becomes
        // bold (1) when a number exists.
        int style = nameView.getTypeface().getStyle();
        if (data.has_number) {
          style &= ~Typeface.ITALIC;
        } else {
          style |= Typeface.ITALIC;
        }
        nameView.setTypeface(Typeface.create(nameView.getTypeface(), style), style);
      }
      // Runs even for the same record, since select-all or invert may have changed its flag while
      // it stayed bound.
      checkBox.setChecked(data.isSelected());
    }
  }
  
}
