/*
 * Runs one file-browser operation off the UI thread: navigation, sorting, renaming, opening,
 * testing, extracting or compressing archives, transfers, deletion, search, streaming or sending.
 * onPreExecute posts a status message and, for long operations, shows a progress dialog kept in
 * runner. doInBackground holds a wake lock, pauses thumbnail loading, dispatches on operation and
 * stores any Throwable in error. onPostExecute reports the error or outcome, restores the list
 * selection, notifies adapters and the listener, and restarts thumbnails. For encrypted archives
 * the background thread waits on this object while a password prompt, opened through a null
 * progress value, sets the password or passwordCancelled and notifies it.
 */
package it.medieval.blueftp;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import archive.io.ArchiveFile;
import archive.io.ArchiveType;
import app.filesystem.FileItem;
import app.filesystem.FileListing;
import bluetooth.obex.ObexOutboundFileSystem;
import app.support.CompressDialog;
import app.support.DeleteDialog;
import app.support.FileAction;
import app.support.LazyStream;
import app.support.BaseDialog;
import app.support.ResourceUtils;
import app.support.SearchingDialog;
import app.support.StatusListener;
import app.support.StreamingDialog;
import app.support.TestDialog;
import app.support.TransferDialog;
import app.support.WakeLockManager;
import app.archive.ArchiveExtractor;
import app.archive.ArchiveTestTask;
import app.archive.FileScanTask;
import app.archive.ProgressInfo;
import app.archive.ProgressListener;
import app.archive.ProgressTask;
import app.archive.SyncTask;
import app.virtualfs.VirtualFileSystem;

/**
 * Of the execute parameters only args[0] is read, and only by SEND, where it must be the
 * ObexOutboundFileSystem to close. A null ProgressInfo value is a password request rather than
 * progress.
 */
public final class FileOperationTask
    extends AsyncTask< Object, ProgressInfo, Void >
    implements ProgressListener, DialogInterface.OnClickListener, InputBoxHelper.CancelableInputCallback
{
    /**
     * Used to build dialogs and toasts and to start thumbnail loaders.
     */
    private final Context context;

    /**
     * pane is the browser the operation acts on. secondaryPane may be null; when set, it is
     * reloaded and redrawn after the operation as well.
     */
    private final FileBrowserBase pane, secondaryPane;

    /**
     * Selects the branch taken in onPreExecute, doInBackground and onPostExecute.
     */
    private final FileAction operation;

    /**
     * Its type depends on operation: a String for ENTER, HOME, BOOKMARK and CREATEPATH; a FileItem
     * for GOTO; {FileItem, new name} for RENAME; {FileItem, ArchiveType} for O_ARCHIVE; {FileItem,
     * ArchiveType, SyncTask, Boolean} for E_ARCHIVE; a SortConfig, ArchiveExtractor, LazyStream or
     * ProgressTask for the others.
     */
    private final Object argument;

    /**
     * May be null; when set it receives status text and the final event, both tagged with taskId.
     */
    private final StatusListener listener;

    private final int taskId;

    /**
     * Set only by O_ARCHIVE and E_ARCHIVE. While it is non-null, a null progress value opens the
     * password prompt and real progress values are not bound to runner.
     */
    private ArchiveFile archive;

    /**
     * Stays null for navigation operations that show no dialog.
     */
    private BaseDialog runner;

    /**
     * Written by the prompt callbacks on the UI thread and read by the waiting background thread.
     */
    private boolean passwordCancelled;

    /**
     * Last status text; it also titles the error dialog.
     */
    private String currentPath;

    private Throwable error;

    /**
     * Set only by onClick when a cancel is requested; it ends the E_ARCHIVE password loop and
     * selects the warning toasts.
     */
    private boolean aborted;

    public FileOperationTask( final Context context, final FileBrowserBase pane, final FileAction operation, final Object argument, final StatusListener listener, final int taskId, final FileBrowserBase secondaryPane )
    {
        super();

        this.context = context;
        this.pane = pane;
        this.operation = operation;
        this.argument = argument;
        this.listener = listener;
        this.taskId = taskId;
        this.secondaryPane = secondaryPane;

        // Must run before doInBackground acquires the lock.
        WakeLockManager.initialize( context );
    }

    /**
     * Clears the saved scroll positions, since after GOTO, HOME or BOOKMARK the new location is
     * not reached by stepping down from the old one.
     */
    private final void resetPath( final FileItem item )
    {
        pane.history.clear();

        if ( item != null )
        {
            selectPath( item.getName() );
        }
    }

    /**
     * SEND and DISCONNECT skip queueing and restarting thumbnails, because they do not change the
     * shown list.
     */
    private static final boolean updatesFileList( final FileAction action )
    {
        return action != FileAction.SEND && action != FileAction.DISCONNECT;
    }

    /**
     * Thumbnails are paused for every operation except SEND, so DISCONNECT pauses them and never
     * restarts them.
     */
    private static final boolean isNotSendOperation( final FileAction action )
    {
        return ( action != FileAction.SEND );
    }

    /**
     * Dismisses only when the task was not aborted. Any failure is ignored, including the one
     * raised when no dialog was ever created.
     */
    private final void stopRunner()
    {
        if ( !this.aborted )
        {
            try
            {
                this.runner.dismiss();
            }
            catch ( final Throwable e ) {}
        }
    }

    /**
     * Undoes the pushCurrentPath from ENTER by scrolling back to the saved position; with an empty
     * history the first row is selected.
     */
    private final void restoreSelection()
    {
        if ( this.pane.history.isEmpty() )
        {
            this.pane.fileView.setPreciseSelection( 0 );
        }
        else
        {
            this.pane.fileView.setScrollPosition( this.pane.popHistory() );
        }
    }

    /**
     * Called from onPreExecute for ENTER, SEARCH and O_ARCHIVE. It is popped by BACK, or by
     * onPostExecute when the step fails.
     */
    private final void pushCurrentPath()
    {
        this.pane.history.push( this.pane.fileView.getScrollPosition() );
    }

    /**
     * A null name, or one that indexOfName reports as -1, leaves the selection unchanged.
     */
    private final void selectPath( final String name )
    {
        if ( name != null )
        {
            final int selection;

            if ( ( selection = this.pane.adapter.indexOfName( name ) ) != -1 )
            {
                this.pane.fileView.setPreciseSelection( selection );
            }
        }
    }

    private final void showStatusResource( final int resourceId, final boolean scrollFileList )
    {
        setStatus( ResourceUtils.getString2( resourceId ), scrollFileList );
    }

    /**
     * The text is stored under the same lock that getCurrentPath takes, so other threads can read
     * it. A null text makes the listener show the pane's title.
     */
    private final void setStatus( final String currentPath, final boolean scrollFileList )
    {
        synchronized ( this )
        {
            this.currentPath = currentPath;
        }

        if ( this.listener != null && this.pane != null )
        {
            this.listener.onMessage( this.taskId, ( ( currentPath == null ) ? this.pane.browser.getTitle() : currentPath ), scrollFileList );
        }
    }

    @Override
    public final void onInputCancelled()
    {
        // Wakes the background thread blocked in the password loop, which then sees the cancel
        // flag and stops asking.
        synchronized ( this )
        {
            this.passwordCancelled = true;
            synchronized ( this )
            {
                this.notify();
            }
        }
    }

    @Override
    public final void onInput( final String input )
    {
        // The password is set before the notify so that the woken loop tests the new value with
        // canExtract.
        this.archive.setPassword( input );

        this.passwordCancelled = false;

        synchronized ( this )
        {
            this.notify();
        }
    }

    @Override
    public final void onStatus( final ProgressInfo status )
    {
        // Called on the calling thread and updates the dialog directly, whereas onProgress goes
        // through publishProgress to the UI thread.
        if ( this.runner != null )
        {
            this.runner.update( status );
        }
    }

    @Override
    public final void onProgress( final ProgressInfo progress )
    {
        this.publishProgress( progress );
    }

    @Override
    protected final Void doInBackground( final Object[] args )
    {
        // Cleared so that onPostExecute reports only a failure from this run.
        this.error = null;

        try
        {
            // Released in the finally block, even when the operation throws.
            WakeLockManager.acquireLock();

            if ( isNotSendOperation( this.operation ) )
            {
                try
                {
                    // Loaders are stopped before the list reloads underneath them; a failure to
                    // stop them does not abort the operation.
                    this.pane.thumbnails.stop();

                    if ( this.secondaryPane != null )
                    {
                        this.secondaryPane.thumbnails.stop();
                    }
                }
                catch ( final Throwable ignored ) {}
            }

            switch ( this.operation )
            {
                case DISCONNECT :
                    this.pane.browser.close();
                    break;

                // The browser is reloaded first because the adapter reloads its rows from the
                // browser's current folder.
                case REFRESH :
                    this.pane.browser.reload();
                    this.pane.adapter.reload();
                    break;

                case ENTER :
                    this.pane.browser.enter( this.argument.toString() );
                    this.pane.adapter.reload();
                    break;

                case BACK :
                    this.pane.browser.goUp();
                    this.pane.adapter.reload();
                    break;

                case GOTO :
                    // Leaves the search results for the source that holds the item.
                    this.pane.browser.switchSource( ( ( FileItem ) this.argument ).getSource() );
                    this.pane.browser.setPath( ( ( FileItem ) this.argument ).copyPath().asString() );
                    this.pane.adapter.reload();
                    break;

                case HOME :
                case BOOKMARK :
                    this.pane.browser.setPath( ( String ) this.argument );
                    this.pane.adapter.reload();
                    break;

                // The new folder's name goes to rebuild, and onPostExecute later selects it.
                case CREATEPATH :
                    this.pane.browser.getSource().createFolder( this.pane.browser.copyPath(), ( String ) this.argument );
                    this.pane.browser.reload();
                    this.pane.adapter.rebuild( ( String ) this.argument );
                    break;

                case RENAME :
                    final Object[] names = ( Object[] ) this.argument;
                    final FileItem item = ( FileItem ) names[ 0 ];
                    // names[0] is the item to rename and names[1] its new name, which is also
                    // selected afterwards.
                    this.pane.browser.getSource().rename( item.copyPath(), item.getName(), ( String ) names[ 1 ] );
                    this.pane.browser.reload();
                    this.pane.adapter.rebuild( ( String ) names[ 1 ] );
                    break;

                case SORT :
                    this.pane.adapter.setSortOrder( ( SortConfig ) this.argument );
                    this.pane.adapter.reload();
                    break;

                case O_ARCHIVE :
                    final Object[] input = ( Object[] ) this.argument;
                    this.archive = new ArchiveFile( ( ( FileItem ) input[ 0 ] ), ( ( ArchiveType ) input[ 1 ] ) );
                    // The archive becomes the browser's current source, so the pane lists its
                    // contents.
                    this.pane.browser.pushSource( this.archive, null );
                    this.pane.browser.reload();
                    this.pane.adapter.reload();

                    if ( this.archive.isEncrypted() )
                    {
                        // Ask for the password until it is accepted or the prompt is cancelled.
                        do
                        {
                            // The null value is published while the monitor is held, so a prompt
                            // callback's notify cannot run before wait releases the lock.
                            synchronized ( this )
                            {
                                this.publishProgress( ( ProgressInfo ) null );
                                this.wait();
                            }
                        }
                        while ( !this.passwordCancelled && !this.archive.canExtract( this.archive.getPassword() ) );
                    }

                    if ( this.passwordCancelled )
                    {
                        // After a cancel the archive stays open but without a password.
                        this.archive.setPassword( null );
                    }
                    break;

                case N_ARCHIVE :
                    try
                    {
                        ( ( ArchiveExtractor ) this.argument ).execute( this );
                    }
                    finally
                    {
                        // Runs even when compression throws, so the pane shows whatever was
                        // written; the exception still reaches the outer catch.
                        this.pane.browser.reload();
                        this.pane.adapter.rebuild( ( ( ArchiveExtractor ) this.argument ).getOutputName() );
                    }
                    break;

                case E_ARCHIVE :
                    final Object[] restoreArgs = ( Object[] ) this.argument;
                    // restoreArgs holds the archive, its type, the SyncTask that extracts it and a
                    // Boolean that says whether to refresh the pane.
                    this.archive = new ArchiveFile( ( ( FileItem ) restoreArgs[ 0 ] ), ( ( ArchiveType ) restoreArgs[ 1 ] ) );

                    if ( this.archive.isEncrypted() )
                    {
                        // Ask for the password until it is accepted, the prompt is cancelled or the task is aborted.
                        do
                        {
                            synchronized ( this )
                            {
                                this.publishProgress( ( ProgressInfo ) null );
                                this.wait();
                            }
                        }
                        while ( !this.passwordCancelled && !this.aborted && !this.archive.canExtract( this.archive.getPassword() ) );
                    }

                    if ( !this.passwordCancelled && !this.aborted )
                    {
                        // Lists the archive root. Clearing archive then makes later progress
                        // values bind to runner instead of opening the password prompt.
                        final FileListing files = this.archive.listFolder( null );
                        this.archive = null;
                        final SyncTask task = ( ( SyncTask ) restoreArgs[ 2 ] );
                        task.setPlan( files );
                        task.execute( this );

                        // Matches the check in onPostExecute that redraws the pane only when this
                        // flag is true.
                        if ( ( ( Boolean ) restoreArgs[ 3 ] ).booleanValue() )
                        {
                            this.pane.browser.reload();
                            this.pane.adapter.reload();
                        }
                    }
                    break;

                case TRANSFER :
                case TEMPORARY :
                case T_ARCHIVE :
                case INFO :
                    ( ( ProgressTask ) this.argument ).execute( this );
                    break;

                case PASTE :
                case DELETE :
                    ( ( ProgressTask ) this.argument ).execute( this );
                    // PASTE and DELETE change the folder's contents, so the pane is reloaded after
                    // the task finishes.
                    this.pane.browser.reload();
                    this.pane.adapter.reload();
                    break;

                case SEND :
                    // The OBEX connection passed in args[0] is closed whether or not the send
                    // succeeds.
                    try
                    {
                        ( ( ProgressTask ) this.argument ).execute( this );
                    }
                    finally
                    {
                        ( ( ObexOutboundFileSystem ) args[ 0 ] ).close();
                    }
                    break;

                case SEARCH :
                    ( ( ProgressTask ) this.argument ).execute( this );

                    final FileListing result = ( ( FileScanTask ) this.argument ).getResult();

                    // A non-empty result is pushed as a virtual source, which shows the hits in
                    // the pane. A null or empty result leaves the folder as it was, and
                    // onPostExecute pops the scroll position saved for it.
                    if ( result != null && !result.isEmpty() )
                    {
                        this.pane.browser.pushSource( new VirtualFileSystem( result ), null );
                        this.pane.browser.reload();
                        this.pane.adapter.reload();
                    }
                    break;

                case STREAMING :
                    // Blocks the background thread until awaitRelease returns, and only when open
                    // succeeds.
                    if ( ( ( LazyStream ) this.argument ).open() )
                    {
                        ( ( LazyStream ) this.argument ).awaitRelease();
                    }
                    break;
            }

            // Skipped when the operation throws, because the exception jumps straight to the
            // catch.
            if ( this.secondaryPane != null )
            {
                this.secondaryPane.browser.reload();
                this.secondaryPane.adapter.reload();
            }

            // Queues the new rows for thumbnails; the loaders restart in onPostExecute.
            if ( updatesFileList( this.operation ) )
            {
                try
                {
                    if ( this.pane.fileView.isLoaderEnabled() )
                    {
                        this.pane.thumbnails.load( this.pane.adapter.getPendingItems() );
                    }

                    if ( this.secondaryPane != null )
                    {
                        if ( this.secondaryPane.fileView.isLoaderEnabled() )
                        {
                            this.secondaryPane.thumbnails.load( this.secondaryPane.adapter.getPendingItems() );
                        }
                    }
                }
                catch ( final Throwable ignored ) {}
            }
        }
        catch ( final Throwable e )
        {
            // Any Throwable, including an interrupted wait, is kept for onPostExecute to show on
            // the UI thread.
            this.error = e;
        }
        finally
        {
            WakeLockManager.releaseLock();
        }

        return null;
    }

    public final synchronized String getCurrentPath()
    {
        return this.currentPath;
    }

    public final boolean isRunning()
    {
        return ( this.getStatus() == AsyncTask.Status.RUNNING );
    }

    @Override
    protected final void onPostExecute( final Void result )
    {
        boolean reload = false;

        // Success toasts depend on this setting, while warnings are shown whatever it is.
        final boolean complete = Settings2.isNotifyEnabled();

        if ( this.error != null )
        {
            if ( this.pane != null )
            {
                // A plain Exception shows only its message; subclasses show toString, which
                // includes the class name.
                MessageBox.showDialogText( this.pane.context, this.currentPath, ( ( this.error.getClass() == Exception.class ) ? this.error.getMessage() : this.error.toString() ), R.drawable.mbox_error );
            }
        }

        switch ( this.operation )
        {
            case O_ARCHIVE :
                // A null archive means the ArchiveFile constructor threw, so the scroll position
                // pushed in onPreExecute is discarded. An archive comment is shown unless it is
                // null or matches one fixed text.
                if ( this.archive != null )
                {
                    if ( this.archive.getArchiveComment() != null && !"Example Vendor\nhttp://www.vendor.example".equals( this.archive.getArchiveComment() ) )
                    {
                        MessageBox.showDialogText( this.context, ResourceUtils.getString2( R.string.archive_comm_title ), this.archive.getArchiveComment(), R.drawable.mbox_info );
                    }

                    reload = true;
                }
                else
                {
                    this.pane.popHistory();
                }
                break;

            case GOTO :
                this.pane.adapter.notifyDataSetChanged();
                this.resetPath( ( FileItem ) this.argument );
                break;

            // These operations report nothing beyond closing their dialog.
            case TEMPORARY :
            case STREAMING :
                this.stopRunner();
                break;

            case TRANSFER :
            case PASTE :
                this.stopRunner();

                if ( this.aborted )
                {
                    MessageBox.showToast( this.context, R.string.worker_transfer_title, R.string.worker_transfer_message, R.drawable.mbox_warn );
                }
                else if ( complete )
                {
                    MessageBox.showToast( this.context, R.string.worker_transfer_title_ok, R.string.worker_transfer_message_ok, R.drawable.mbox_info );
                }

                if ( this.operation == FileAction.PASTE )
                {
                    this.pane.adapter.notifyDataSetChanged();
                }
                break;

            case SEND :
                this.stopRunner();

                if ( this.aborted )
                {
                    MessageBox.showToast( this.context, R.string.worker_transfer_title, R.string.worker_transfer_message, R.drawable.mbox_warn );
                }
                else if ( complete )
                {
                    MessageBox.showToast( this.context, R.string.worker_transfer_title_ok, R.string.worker_transfer_message_ok, R.drawable.mbox_info );
                }
                break;

            case N_ARCHIVE :
                this.stopRunner();

                // The success toast also requires that no error occurred, since a failed
                // compression is reported by the error dialog.
                if ( this.aborted )
                {
                    MessageBox.showToast( this.context, R.string.worker_compress_title_ko, R.string.worker_compress_message_ko, R.drawable.mbox_warn );
                }
                else if ( complete && this.error == null )
                {
                    MessageBox.showToast( this.context, R.string.worker_compress_title_ok, R.string.worker_compress_message_ok, R.drawable.mbox_info );
                }

                this.pane.adapter.notifyDataSetChanged();
                this.selectPath( ( ( ArchiveExtractor ) this.argument ).getOutputName() );
                break;

            case E_ARCHIVE :
                this.stopRunner();

                // A cancelled password prompt is reported with the same warning as an aborted
                // extraction.
                if ( this.aborted || this.passwordCancelled )
                {
                    MessageBox.showToast( this.context, R.string.worker_transfer_title, R.string.worker_transfer_message, R.drawable.mbox_warn );
                }
                else if ( complete )
                {
                    MessageBox.showToast( this.context, R.string.worker_transfer_title_ok, R.string.worker_transfer_message_ok, R.drawable.mbox_info );
                }

                if ( ( ( Boolean ) ( ( Object[] ) this.argument )[ 3 ] ).booleanValue() )
                {
                    this.pane.adapter.notifyDataSetChanged();
                }
                break;

            case DELETE :
                this.stopRunner();

                if ( this.aborted )
                {
                    MessageBox.showToast( this.context, R.string.worker_delete_title, R.string.worker_delete_message, R.drawable.mbox_warn );
                }
                else if ( complete )
                {
                    MessageBox.showToast( this.context, R.string.worker_delete_title_ok, R.string.worker_delete_message_ok, R.drawable.mbox_info );
                }

                this.pane.adapter.notifyDataSetChanged();
                break;

            case SEARCH :
                this.stopRunner();

                // Example: an aborted search shows the abort toast; a finished search with no hits
                // shows the no-results toast whatever the notify setting is. Either way an empty
                // result pops the saved scroll position.
                final FileListing searchResult = ( ( FileScanTask ) this.argument ).getResult();
                final boolean empty = ( searchResult == null || searchResult.isEmpty() );

                if ( this.aborted )
                {
                    MessageBox.showToast( this.context, R.string.worker_search_title_ko, R.string.worker_search_message_ko, R.drawable.mbox_warn );
                }
                else if ( !empty )
                {
                    if ( complete )
                    {
                        MessageBox.showToast( this.context, R.string.worker_search_title_ok, R.string.worker_search_message_ok, R.drawable.mbox_info );
                    }
                }
                else
                {
                    MessageBox.showToast( this.context, R.string.worker_search_title_no, R.string.worker_search_message_no, R.drawable.mbox_warn );
                }

                if ( empty || this.error != null )
                {
                    this.pane.popHistory();
                }
                else
                {
                    reload = true;
                }
                break;

            case T_ARCHIVE :
                this.stopRunner();

                // A null report means no errors were found. Example: an aborted test with a null
                // report shows the aborted title with the no-error text.
                final String report = ( ( ArchiveTestTask ) this.argument ).getReport();

                if ( this.aborted )
                {
                    if ( report == null )
                    {
                        MessageBox.showDialog( this.context, R.string.dialog_test_aborted, R.string.dialog_test_noerror, R.drawable.mbox_warn );
                    }
                    else
                    {
                        MessageBox.showDialogText( this.context, ResourceUtils.getString2( R.string.dialog_test_aborted ), report, R.drawable.mbox_error );
                    }
                }
                else if ( report == null )
                {
                    MessageBox.showDialog( this.context, R.string.dialog_test_completed, R.string.dialog_test_noerror, R.drawable.mbox_info );
                }
                else
                {
                    MessageBox.showDialogText( this.context, ResourceUtils.getString2( R.string.dialog_test_completed ), report, R.drawable.mbox_error );
                }
                break;

            case RENAME :
                this.pane.adapter.notifyDataSetChanged();
                this.selectPath( ( String ) ( ( Object[] ) this.argument )[ 1 ] );
                break;

            case CREATEPATH :
                this.pane.adapter.notifyDataSetChanged();
                this.selectPath( ( String ) this.argument );
                break;

            case BACK :
                this.pane.adapter.notifyDataSetChanged();
                this.restoreSelection();
                break;

            case HOME :
            case BOOKMARK :
                // Selects the first row, then clears the history, since the saved scroll positions
                // belong to the old path.
                this.pane.adapter.notifyDataSetChanged();
                this.pane.fileView.setPreciseSelection( 0 );
                this.resetPath( null );
                break;

            case REFRESH :
            case SORT :
                this.pane.adapter.notifyDataSetChanged();
                break;

            case ENTER :
                // A failed ENTER leaves the pane where it was, so the position pushed in
                // onPreExecute is dropped instead of being restored later.
                if ( this.error != null )
                {
                    this.pane.popHistory();
                }
                else
                {
                    reload = true;
                }
                break;
        }

        // Shared by a successful ENTER, SEARCH or O_ARCHIVE: the pane shows a new listing, so the
        // first row is selected.
        if ( reload )
        {
            this.pane.adapter.notifyDataSetChanged();
            this.pane.fileView.setPreciseSelection( 0 );
        }

        if ( this.secondaryPane != null )
        {
            this.secondaryPane.adapter.notifyDataSetChanged();
        }

        if ( this.listener != null )
        {
            this.listener.onEvent( this.taskId, this.operation );
        }

        if ( updatesFileList( this.operation ) )
        {
            try
            {
                if ( this.pane.fileView.isLoaderEnabled() )
                {
                    // The loaders start here, after the adapters have been notified, for the items
                    // queued in doInBackground.
                    this.pane.thumbnails.start( this.context, Settings2.useSystemThumbnails() );
                }

                if ( this.secondaryPane != null )
                {
                    if ( this.secondaryPane.fileView.isLoaderEnabled() )
                    {
                        this.secondaryPane.thumbnails.start( this.context, Settings2.useSystemThumbnails() );
                    }
                }
            }
            catch ( final Throwable ignored ) {}
        }

        // A null text makes the listener show the pane's title again.
        this.setStatus( null, false );

        super.onPostExecute( result );
    }

    @Override
    protected final void onProgressUpdate( final ProgressInfo[] progress )
    {
        // Example: during O_ARCHIVE a null value opens the prompt. During E_ARCHIVE, once archive
        // has been cleared, each ProgressInfo is bound to the dialog.
        if ( progress[ 0 ] == null && this.archive != null )
        {
            InputBoxHelper.createInputDialog( this.context, R.string.archive_pass_title, R.drawable.file_archive, R.string.archive_pass_prompt, null, true, this );
        }

        if ( progress[ 0 ] != null && this.archive == null )
        {
            if ( this.runner != null )
            {
                this.runner.bind( progress[ 0 ] );
            }
        }
    }

    @Override
    public final void onClick( final DialogInterface dlg, final int which )
    {
        // Only the negative button acts. A ProgressTask, or the first ProgressTask found in an
        // Object[] argument, is cancelled and marks the task aborted. A LazyStream is closed
        // without setting aborted.
        if ( which == DialogInterface.BUTTON_NEGATIVE && this.argument != null )
        {
            if ( this.argument instanceof ProgressTask )
            {
                ( ( ProgressTask ) this.argument ).cancel();
                this.aborted = true;
            }
            else if ( this.argument instanceof LazyStream )
            {
                ( ( LazyStream ) this.argument ).close();
            }
            else if ( this.argument instanceof Object[] )
            {
                for ( final Object operation : ( ( Object[] ) this.argument ) )
                {
                    if ( operation instanceof ProgressTask )
                    {
                        ( ( ProgressTask ) operation ).cancel();
                        this.aborted = true;
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected final void onPreExecute()
    {
        // Runs on the UI thread before doInBackground, so the dialog and the saved scroll position
        // exist before any work starts.
        super.onPreExecute();

        switch ( this.operation )
        {
            case INFO :
                this.showStatusResource( R.string.worker_info_status, true );
                this.runner = new FileInfoDialog( this.context, this, ( ( ProgressTask ) this.argument ) );
                this.runner.show();
                break;

            case RENAME :
                this.showStatusResource( R.string.worker_rename_status, true );
                break;

            case CREATEPATH :
                this.showStatusResource( R.string.worker_createpath_status, true );
                break;

            case HOME :
            case BOOKMARK :
                this.showStatusResource( R.string.worker_enter_status, true );
                break;

            case GOTO :
                this.showStatusResource( R.string.worker_goto_status, true );
                break;

            case BACK :
                this.showStatusResource( R.string.worker_leave_status, true );
                break;

            case ENTER :
                this.showStatusResource( R.string.worker_enter_status, true );
                this.pushCurrentPath();
                break;

            case REFRESH :
                this.showStatusResource( R.string.worker_refresh_status, true );
                break;

            case E_ARCHIVE :
            case TEMPORARY :
            case PASTE :
            case TRANSFER :
                this.showStatusResource( R.string.worker_transfer_status, true );
                // Falls through: these operations share the transfer dialog.
            case SEND :
                // The remote-support flag is read only when the argument is a SyncTask; any other
                // argument, including the Object[] of E_ARCHIVE, passes false.
                this.runner = new TransferDialog( this.context, this, ( ( this.argument instanceof SyncTask ) ? ( ( SyncTask ) this.argument ).isSupportedRemote() : false ) );
                this.runner.show();
                break;

            case SORT :
                this.showStatusResource( R.string.worker_sort_status, true );
                break;

            case DELETE :
                this.showStatusResource( R.string.worker_delete_status, true );
                this.runner = new DeleteDialog( this.context, this );
                this.runner.show();
                break;

            case DISCONNECT :
                this.showStatusResource( R.string.worker_disconnect_status, true );
                break;

            case SEARCH :
                this.showStatusResource( R.string.worker_search_status, true );
                this.pushCurrentPath();
                this.runner = new SearchingDialog( this.context, this );
                this.runner.show();
                break;

            case STREAMING :
                this.showStatusResource( R.string.worker_streaming_status, true );
                this.runner = new StreamingDialog( this.context, this );
                this.runner.show();
                break;

            case T_ARCHIVE :
                this.showStatusResource( R.string.worker_test_status, true );
                this.runner = new TestDialog( this.context, this );
                this.runner.show();
                break;

            case N_ARCHIVE :
                this.showStatusResource( R.string.worker_compress_status, true );
                this.runner = new CompressDialog( this.context, this );
                this.runner.show();
                break;

            case O_ARCHIVE :
                this.showStatusResource( R.string.worker_archive_status, true );
                this.pushCurrentPath();
                break;
        }
    }
}
