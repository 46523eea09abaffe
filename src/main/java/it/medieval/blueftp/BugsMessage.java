package it.medieval.blueftp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import app.support.BaseActivity;
import app.support.ResourceUtils;

//======================================
// CLASSE: BugsMessage
//======================================
public final class BugsMessage extends BaseActivity
{
  /**
   * Set once so onStart, which runs again whenever the activity returns to the foreground, never
   * stacks a second dialog over the first.
   */
  private boolean dialogShown;
  
  private TextView   messageView;
  private CheckBox   neverShowAgainBox;



  // Creazione dell' activity
  @Override
  protected final void onCreate(final Bundle savedInstanceState)
  {
    // Passa al padre
    super.onCreate(savedInstanceState);
  
    // Sfoca lo sfondo dietro la finestra
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
  }

  // Avvio dell' activity
  @Override
  protected final void onStart()
  {
    // Passa al padre
    super.onStart();

    // Mostra la dialog
    if (!dialogShown)
    {
      // Indica che la dialog è stata mostrata
      dialogShown = true;
      
      // Prepara il layout personalizzato per la dialog
      final View layout = View.inflate(this, R.layout.bugs_dialog, null);
     
      // If inflation yields no layout, the dialog is still built and shown, just without message
      // text or checkbox.
      if (layout != null)
      {
        // Prepara la text view del messaggio
        messageView = (TextView)layout.findViewById(R.id.bugs_dialog_id_message);
        
        // The message template gets the app version through String.format, so the string resource
        // must hold a matching placeholder.
        if (messageView != null)
          messageView.setText(String.format(ResourceUtils.getString(R.string.bug_message), appVersion()));
        
        // Prepara la checkbox "Non mostrare più"
        neverShowAgainBox = (CheckBox)layout.findViewById(R.id.bugs_dialog_id_checkbox);
        
        // A missing checkbox means the click listener can never turn the message off.
        if (neverShowAgainBox != null)
          neverShowAgainBox.setText(R.string.bug_check);
      }
      
      // Crea e mostra la dialog
      final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
      
      dialogBuilder.setTitle(R.string.bug_title);
      dialogBuilder.setIcon(R.drawable.mbox_warn);
      // Not cancelable, so Back cannot dismiss it; only the OK button closes the dialog and
      // finishes the activity.
      dialogBuilder.setCancelable(false);
      dialogBuilder.setView(layout);
      dialogBuilder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener()
      {
        // Listener del tasto
        @Override
        public final void onClick(final DialogInterface dialog, final int which)
        {
          // La checkbox è impostata?
          if ((neverShowAgainBox != null) && (neverShowAgainBox.isChecked()))
            Settings2.setShowBugsMessage(false);
          
          // Termina
          finish();
        }
      });
      
      dialogBuilder.show();
    }
  }

  // Nome della versione del programma
  private final String appVersion()
  {
    try
    {
      return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    }
    catch (final Throwable e)
    {
      return "";
    }
  }
}
