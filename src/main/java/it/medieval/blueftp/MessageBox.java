/*
 * Shows a titled message with an optional icon in one of two ways. The static showDialog methods
 * show it as an AlertDialog with a single OK button, and an instance built from the mbox layout
 * shows it as a Toast. The private constructor inflates that layout and holds its title, message
 * and icon views; the public constructors fill in the text, and show() turns the instance into a
 * Toast. Every public entry point catches any Throwable, so a failed dialog or toast gives the
 * caller no error.
 */
package it.medieval.blueftp;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import it.medieval.blueftp.utily.ImageCache;

public final class MessageBox
{
    /**
     * Shared by all instances and by the dialog helpers to load icon drawables by resource id.
     */
    private static final ImageCache drawableLoader = new ImageCache(); 
    
    private final View view;
    private final Context context;
    private final TextView titleView;
    private final TextView messageView;
    private final ImageView iconView;
    private final int iconId;
    
    // View associata a un layout di tipo toast.
    
    private MessageBox(final Context context, final int iconId)
    {
        super();
        
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Inflated with no parent, since the view becomes a toast's view rather than part of an
        // existing hierarchy.
        this.view = inflater.inflate(R.layout.mbox, null);
        this.context = context;
        this.titleView = this.view.findViewById(R.id.mbox_id_title);
        this.messageView = this.view.findViewById(R.id.mbox_id_message);
        this.iconView = this.view.findViewById(R.id.mbox_id_icon);
        this.iconId = iconId;
        
        // An iconId of -1 skips setting a drawable, leaving the icon view as the layout defines
        // it.
        if (iconId != -1)
            this.iconView.setImageDrawable(drawableLoader.getData(iconId));
    }
    
    public MessageBox(final Context context, final int titleId, final int messageId, final int iconId)
    {
        this(context, iconId);
        
        this.titleView.setText(titleId);
        this.messageView.setText(messageId);
    }
    
    public MessageBox(final Context context, final CharSequence title, final CharSequence message, final int iconId)
    {
        this(context, iconId);
        
        this.titleView.setText(title);
        this.messageView.setText(message);
    }
    
    // Ottiene il simbolo testuale dell'icona da usare nei Toast di sistema.
    
    public final static String symbolFor(final int iconId)
    {
        // Maps the five message-box icon ids to fixed symbol strings for plain-text toasts; any
        // other id, including -1, takes the default branch.
        switch (iconId)
        {
            case R.drawable.mbox_safe:
                return "\uD83D\uDEE1\uFE0F";
            case R.drawable.mbox_info:
                return "\u2139\uFE0F";
            case R.drawable.mbox_warn:
                return "\u26A0\uFE0F";
            case R.drawable.mbox_help:
                return "\uD83C\uDD98";
            case R.drawable.mbox_error:
                return "\u274C";
            default:
                return "";
        }
    }
    
    public final static void showDialog(final Context context, final int titleId, final int messageId, final int iconId)
    {
        try
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            
            // A null listener makes OK only close the dialog.
            builder.setPositiveButton(R.string.common_ok, null);
            builder.setIcon(drawableLoader.getData(iconId));
            builder.setMessage(messageId);
            builder.setTitle(titleId);
            builder.show();
        }
        catch (final Throwable ignored)
        {
            ;
        }
    }
    
    public final static void showDialogText(final Context context, final CharSequence title, final CharSequence message, final int iconId)
    {
        try
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            
            builder.setPositiveButton(R.string.common_ok, null);
            builder.setIcon(drawableLoader.getData(iconId));
            builder.setMessage(message);
            builder.setTitle(title);
            builder.show();
        }
        catch (final Throwable ignored)
        {
            ;
        }
    }
    
    public final static void showToast(final Context context, final int titleId, final int messageId, final int iconId)
    {
        try
        {
            // Building the instance inflates the layout, so failures there are caught here too,
            // not only inside show().
            new MessageBox(context, titleId, messageId, iconId).show();
        }
        catch (final Throwable ignored)
        {
            ;
        }
    }
    
    public final static void showToastText(final Context context, final CharSequence title, final CharSequence message, final int iconId)
    {
        try
        {
            new MessageBox(context, title, message, iconId).show();
        }
        catch (final Throwable ignored)
        {
            ;
        }
    }
    
    public final void show()
    {
        try
        {
            Toast toast;
            
            // The plain-text path needs both API 30 or later and the application preference;
            // otherwise a toast carrying the inflated custom view is shown.
            if (SdkVersion.isAtLeastApi30() && AAApplication.getInstance().prefersPlainToasts())
            {
                // Toast di solo testo, con il simbolo dell'icona davanti.

                final String symbol = symbolFor(this.iconId);

                // When this SdkVersion check holds, the text carries the symbol, the title and the
                // message, separated by two line breaks with a space between them. In the other
                // branch the title is dropped and only the symbol and message remain.
                if (SdkVersion.isAtLeastApi31(SdkVersion.SdkComparison.BEFORE))
                {
                    toast = Toast.makeText(this.context,
                                           TextUtils.concat(symbol,
                                                            " ",
                                                            this.titleView.getText(),
                                                            "\r\n",
                                                            " ",
                                                            "\r\n",
                                                            this.messageView.getText()),
                                           Toast.LENGTH_LONG);
                }
                else
                    toast = Toast.makeText(this.context,
                                           TextUtils.concat(symbol,
                                                            " ",
                                                            this.messageView.getText()),
                                           Toast.LENGTH_LONG);
            }
            else
            {
                // In caso contrario proviamo a far finta di creare Toast personalizzati.

                toast = new Toast(this.context);
                // Keeps the toast's default gravity and Y offset and lowers its default X offset
                // by 6.
                toast.setGravity(toast.getGravity(), toast.getXOffset() - 6, toast.getYOffset());
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(this.view);
            }

            toast.show();
        }
        catch (final Throwable ignored)
        {
            ;
        }
    }
}

// Fine del sorgente /////////////////////////////////////////////////////////////
