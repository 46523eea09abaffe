/*
 * Listens for the app's broadcast that names a newly written file, and adds that file to the
 * pane's list when the pane is showing the local content source at the file's folder. register and
 * unregister attach the receiver to a Context and ignore any failures. onReceive checks the
 * Cancellable both before and after building the item, so nothing is added once cancellation is
 * reported.
 */
package it.medieval.blueftp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.filesystem.FilePath;
import app.content.ContentType;
import app.content.LocalFileItem;

import java.io.File;

public final class ItemReceiver extends BroadcastReceiver
{
    /**
     * Polled by onReceive; true stops any further items from being added.
     */
    public interface Cancellable
    {
        public boolean isCancelled();
    }

    private final FileBrowserBase pane;

    private final Cancellable cancellable;

    /**
     * Only broadcasts carrying this action reach onReceive.
     */
    private final IntentFilter filter = new IntentFilter( "it.medieval.bluetooth.broadcast.item" );

    public ItemReceiver( final FileBrowserBase pane, final Cancellable cancellable )
    {
        super();
        this.pane = pane;
        this.cancellable = cancellable;
    }

    public final void register( final Context context )
    {
        try
        {
            // Failures when registering are ignored, and so are those when unregistering,
            // including unregistering a receiver that was never registered.
            // From API 33 a runtime receiver must say who may reach it (API 34 refuses it
            // otherwise); the app's own broadcasts reach a not exported one.
            if ( SdkVersion.isAtLeastApi33() ) context.registerReceiver( this, this.filter, Context.RECEIVER_NOT_EXPORTED );
            else context.registerReceiver( this, this.filter );
        }
        catch ( final Throwable ignored ) {}
    }

    public final void unregister( final Context context )
    {
        try
        {
            context.unregisterReceiver( this );
        }
        catch ( final Throwable ignored ) {}
    }

    @Override
    public final void onReceive( final Context context, final Intent data )
    {
        // A null intent or a cancelled owner is ignored.
        if ( data != null && !this.cancellable.isCancelled() )
        {
            try
            {
                String file = data.getStringExtra( "extra_file" );

                // The extra is a full path; it is split into the parent folder and the file name
                // that the item is built from.
                if ( file != null && file.length() > 0 )
                {
                    final File item = new File( file );
                    file = item.getName();

                    final String path = item.getParent();
                    final FilePath folder = new FilePath( path );

                    // The file must exist, the pane must show the shared local source, and the
                    // folder must equal the pane's current path. Otherwise the item would land in
                    // the wrong listing.
                    if ( item.exists() && ( pane.browser.getSource() == ContentType.getInstance() ) && folder.equals( pane.browser.copyPath() ) )
                    {
                        final LocalFileItem result = new LocalFileItem( ContentType.getInstance(), null, folder, file, item );

                        if ( !this.cancellable.isCancelled() )
                        {
                            final int added = pane.adapter.addItem( result );

                            // addItem returns the new row, or -1 when nothing was added, in which
                            // case the list is neither redrawn nor reselected.
                            if ( added != -1 )
                            {
                                pane.adapter.notifyDataSetChanged();

                                // The new row is selected only while the view has not locked its
                                // selection.
                                if ( !pane.fileView.isSelectionLocked() )
                                {
                                    pane.fileView.setPreciseSelection( added );
                                }
                            }
                        }
                    }
                }
            }
            catch ( final Throwable ignored )
            {
            }
        }
    }
}
