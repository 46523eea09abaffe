/*
 * Runs one file-browser command as an AsyncTask against a FileHandler, and optionally refreshes a
 * second target handler afterwards. onPreExecute, on the UI thread, sets a status text and, for
 * long operations, shows a progress dialog whose buttons call back into onClick. doInBackground
 * stops thumbnail loading, performs the command, and refreshes the manager and adapter.
 * onPostExecute dismisses the dialog, shows toasts or an error box, restores the list position,
 * notifies the listener and restarts thumbnails. Operation progress arrives through onProgress and
 * reaches the dialog on the UI thread; the error and cancelled fields carry the outcome from the
 * background thread to onPostExecute.
 */
package it.medieval.blueftp;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.support.ResourceUtils;

import it.medieval.library.file.FileItem;
import it.medieval.library.file.FileListing;
import it.medieval.library.file.bluetooth.OPP_BluetoothFileSystem;
import it.medieval.library.file.search.SearchFileSystem;
import it.medieval.library.file_operation.IOperationProgress;
import it.medieval.library.file_operation.Operation;
import it.medieval.library.file_operation.OperationState;
import it.medieval.library.file_operation.SearchOperation;

public final class Worker extends AsyncTask<Object,OperationState,Void> implements IOperationProgress,DialogInterface.OnClickListener
{
	/* INTERFACE DATA */
	private final Context          context;
	private final FileHandler      handler;
	private final Command          command;
	/**
	 * Its type depends on the command: an Operation for transfer, delete, search and info
	 * commands, an OpenIntent for STREAMING, a String for ENTER and CREATEPATH, a FileItem for
	 * GOTO, an Object[] of a FileItem and a new name for RENAME, and SortParameters for SORT.
	 */
	private final Object           parameter;
	private final INotifiable      listener;
	private final int              group;
	/**
	 * A second handler, which may be null. After the command succeeds it is refreshed, and its
	 * thumbnails are stopped and restarted with the main handler's.
	 */
	private final FileHandler      target;
	private String                 state;
	
	/* RUNTIME DATA */
	private boolean                cancelled;
	/**
	 * Written by doInBackground and read by onPostExecute to show an error box.
	 */
	private Throwable              error;
	private OperationDialog        dialog;
	
	/* *** */

	public Worker(final Context context, final FileHandler handler, final Command command, final Object parameter, final INotifiable listener, final int group, final FileHandler target)
	{
		this.context   = context;
		this.handler   = handler;
		this.command   = command;
		this.parameter = parameter;
		this.listener  = listener;
		this.group     = group;
		this.target    = target;
	}

	/* *** */
	
	public final boolean isRunning()
	{
		return (getStatus() == AsyncTask.Status.RUNNING);
	}
	
	/* *** */
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		// Only the negative button acts: it cancels an Operation or terminates an OpenIntent
		// stream. Terminating a stream does not mark the work as cancelled.
		if(which == DialogInterface.BUTTON_NEGATIVE && parameter != null)
		{
			if(parameter instanceof Operation)
			{
				((Operation) parameter).cancel();
				cancelled = true;
			}
			else
				if(parameter instanceof OpenIntent)
				{
					((OpenIntent) parameter).terminate();
				}
		}
	}
	
	/* ************************************************************************* */
	
	@Override
	public final void onProgress(final OperationState state)
	{
		publishProgress(state);
	}
	
	/* ************************************************************************* */
	
	@Override
	protected final void onPreExecute()
	{
		super.onPreExecute();
		
		// TEMPORARY, PASTE and TRANSFER set the transfer status and then fall through into SEND,
		// so all four get a TransferOperationDialog. SEND itself sets no status, so its state
		// stays null. ENTER and SEARCH push the list's scroll state before the listing changes, so
		// a later BACK can restore it through popListState.
		switch(command)
		{
			case TEMPORARY :
			case PASTE     :
			case TRANSFER  :	setState(R.string.worker_transfer_status, true);
			case SEND      :	dialog = new TransferOperationDialog(context, this);				dialog.show();	break;
			case REFRESH   :        setState(R.string.worker_refresh_status, true);                                                        break;
			case ENTER     :        setState(R.string.worker_enter_status, true);                  pushListState();                        break;
			case BACK      :        setState(R.string.worker_leave_status, true);                                                          break;
			case GOTO      :        setState(R.string.worker_goto_status, true);                                                           break;
			case DELETE    :        setState(R.string.worker_delete_status, true);			dialog = new DeleteOperationDialog(context, this);		dialog.show();	break;
			case DISCONNECT:        setState(R.string.worker_disconnect_status, true);                                                     break;
			case CREATEPATH:        setState(R.string.worker_createpath_status, true);                                                     break;
			case RENAME    :        setState(R.string.worker_rename_status, true);                                                         break;
			case SEARCH    :        setState(R.string.worker_search_status, true);                 pushListState();			dialog = new SearchOperationDialog(context, this);		dialog.show();	break;
			case SORT      :	setState(R.string.worker_sort_status, true);                                                           break;
			case STREAMING :	setState(R.string.worker_streaming_status, true);			dialog = new StreamingOperationDialog(context, this); 		dialog.show();	break;
			case INFO      :	setState(R.string.worker_info_status, true);				dialog = new InformationsOperationDialog(context, this, (Operation) parameter);	dialog.show();	break;
		}
	}
	
	/* *** */
	
	@Override
	protected final Void doInBackground(final Object... param)
	{
		// Reset in case this instance reports an error from an earlier run.
		error = null;
		try
		{
			// Thumbnail loaders are stopped before every command except SEND. A failure while
			// stopping is ignored so that the command still runs.
			if(commandRequireThumbnailStop(command))
			{
				try
				{
					handler.thumb.stop();
					
					if(target != null)
						target.thumb.stop();
				}
				catch(final Throwable ignore)
				{
				}
			}
			
			switch(command)
			{
			case TEMPORARY :
			case TRANSFER  :
			case INFO      :
							((Operation) parameter).execute(this);
							break;

			case DELETE    :
			case PASTE     :
							((Operation) parameter).execute(this);
							handler.manager.refresh();
							handler.adapter.process();
							break;
				
			case REFRESH   :
							handler.manager.refresh();
							handler.adapter.process();
							break;

			case ENTER     :
							handler.manager.enterLevel(parameter.toString());
							handler.adapter.process();
							break;

			case BACK      :
							handler.manager.leaveLevel();
							handler.adapter.process();
							break;

			case GOTO      :
							handler.manager.gotoLevel(((FileItem) parameter).getPathname().internalString());
							handler.adapter.process();
							break;

			// param[0] must be the OPP filesystem, which is closed in finally even when the send
			// fails.
			case SEND      :
							try
							{
								((Operation) parameter).execute(this);
							}
							finally
							{
								((OPP_BluetoothFileSystem) param[0]).close();
							}
							break;
								
			case DISCONNECT:
							handler.manager.close();
							break;

			case CREATEPATH:
							handler.manager.getFilesystem().createPath(handler.manager.getPathname(), (String) parameter);
							handler.manager.refresh();
							handler.adapter.process();
							break;
			case RENAME    :
							final Object[]   parms = (Object[]) parameter;
							final FileItem   item  = (FileItem) parms[0];
							
							handler.manager.getFilesystem().rename(item.getPathname(), item.getItemname(), (String) parms[1]);
							handler.manager.refresh();
							handler.adapter.process();
							break;

			// The result is pushed as a new filesystem level only when it is non-empty, so an
			// empty search leaves the current listing in place.
			case SEARCH    :
							((Operation) parameter).execute(this);
							final FileListing found = ((SearchOperation) parameter).getResult();
							
							if(found != null && found.isEmpty() == false)
							{
								handler.manager.push(new SearchFileSystem(found), null);
								handler.manager.refresh();
								handler.adapter.process();
							}
							break;
							
			case SORT      :
							handler.adapter.setSortParameters((SortParameters) parameter);
							handler.adapter.process();
							break;
							
			case STREAMING :
							// Blocks the background thread until the opened stream is closed.
							if(((OpenIntent) parameter).openInputStream())
							{
								((OpenIntent) parameter).waitClose();
							}
							break;
			}
			
			// * * *

			if(target != null)
			{
				target.manager.refresh();
				target.adapter.process();
			}

			// * * *

			if(commandRequireThumbnailStart(command) == false)
				return null;
		}
		catch(final Throwable t)
		{
			// Any failure ends the command, skipping the target refresh and the thumbnail
			// queueing; onPostExecute reports it in an error box.
			error = t;
			return null;
		}

		try
		{
			// The new file lists are queued here, off the UI thread; the loaders themselves are
			// started in onPostExecute. Failures are ignored.
			if(handler.list.requireThumbnail())
			{
				handler.thumb.enqueue(handler.adapter.getNewFileList());
			}

			if(target != null && target.list.requireThumbnail())
			{
				target.thumb.enqueue(target.adapter.getNewFileList());
			}
		}
		catch(Throwable t)
		{
		}
		
		return null;
	}

	/* *** */
	
	@Override
	protected final void onPostExecute(final Void r)
	{
		// The error box is titled with the current status text.
		if(error != null && handler != null)
			MessageBox.showDialogText(handler.context, state, error.toString(), R.drawable.mbox_error);
		
		switch(command)
		{
			case PASTE     :
			case TRANSFER  :
			case SEND      :
							 dialog_dismiss();
							 
							 // Cancelled is set only from the dialog's cancel button; a transfer
							 // that ended with an error is not reported as done either.
							 if(cancelled || error != null)
								 MessageBox.showToast(context, R.string.worker_transfer_title, R.string.worker_transfer_message, R.drawable.mbox_warn);
							 else
								 MessageBox.showToast(context, R.string.worker_transfer_title_ok, R.string.worker_transfer_message_ok, R.drawable.mbox_info);

							 // Only PASTE notifies the handler's adapter; the target's adapter is
							 // notified for every command below.
							 if(command == Command.PASTE)
								 handler.adapter.notifyDataSetChanged();
							 break;

			case CREATEPATH:
			case RENAME    :
			case SORT      :
			case REFRESH   : handler.adapter.notifyDataSetChanged();
							 break;

			case ENTER     : handler.adapter.notifyDataSetChanged();
							 handler.list.setSelection(0);
							 break;

			case BACK      : handler.adapter.notifyDataSetChanged();
							 popListState();
							 break;

			case GOTO      : handler.adapter.notifyDataSetChanged();
							 clearListState((FileItem) parameter);
							 break;

			case DELETE    :
							 dialog_dismiss();
							 // Here only cancellation picks the warning toast; an error is still
							 // reported by the error box above.
							 if(cancelled)
								 MessageBox.showToast(context, R.string.worker_delete_title, R.string.worker_delete_message, R.drawable.mbox_warn);
							 else
								 MessageBox.showToast(context, R.string.worker_delete_title_ok, R.string.worker_delete_message_ok, R.drawable.mbox_info);
							 handler.adapter.notifyDataSetChanged();
							 break;
							 
			case SEARCH    :
							 dialog_dismiss();

							 boolean search_noOperation_Some;
							 
							 final FileListing found = ((SearchOperation) parameter).getResult();
							 // True when the search found nothing. In that case doInBackground
							 // pushed no level, so the adapter is not notified and the selection
							 // is left alone.
							 if(found == null || found.isEmpty())
								 search_noOperation_Some = true;
							 else
								 search_noOperation_Some = false;

							 if(cancelled)
								 MessageBox.showToast(context, R.string.worker_search_title_ko, R.string.worker_search_message_ko, R.drawable.mbox_warn);
							 else
								 if(search_noOperation_Some)
									 MessageBox.showToast(context, R.string.worker_search_title_no, R.string.worker_search_message_no, R.drawable.mbox_warn);
								 else
									 MessageBox.showToast(context, R.string.worker_search_title_ok, R.string.worker_search_message_ok, R.drawable.mbox_info);

							 if(search_noOperation_Some == false)
							 {
								 handler.adapter.notifyDataSetChanged();
								 handler.list.setSelection(0);
							 }
							 break;
							 
			case TEMPORARY :
			case STREAMING :	dialog_dismiss();
							break;
		}
		
		// * * *
		
		if(target != null)
			target.adapter.notifyDataSetChanged();

		// * * *
		
		if(listener != null)
			listener.onFinish(group, command);

		// * * *
		
		if(commandRequireThumbnailStart(command))
		{
			try
			{
				if(handler.list.requireThumbnail())
				{
					handler.thumb.start(context, Settings2.useSystemThumbnails());
				}

				if(target != null && target.list.requireThumbnail())
				{
					target.thumb.start(context, Settings2.useSystemThumbnails());
				}
			}
			catch(Throwable t)
			{
			}
		}

		// * * *

		setState(null, false);
		
		// * * *
		
		super.onPostExecute(r);
	}
	
	/* *** */
	
	@Override
	protected final void onProgressUpdate(final OperationState... values)
	{
		// Only the first published state is used; commands that show no dialog drop their
		// progress.
		if(dialog != null)
			dialog.updateState(values[0]);
	}
	
	/* ************************************************************************* */
	
	private final void clearListState(final FileItem selection)
	{
		// GOTO can jump across several levels, so every saved position is discarded. The list then
		// scrolls to the selected item's name if the adapter finds it; -1 means the name is
		// absent.
		handler.list_state.clear();
		if(selection != null)
		{
			final int posx = handler.adapter.findByName(selection.getItemname());
			if(posx != -1)
			handler.list.setSelection(posx);
		}
	}
	
	private final void pushListState()
	{
		handler.list_state.push(handler.list.onSaveState());
	}
	
	private final void popListState()
	{
		// With no saved position, as after a GOTO has cleared the stack, the list returns to the
		// top.
		if(handler.list_state.isEmpty())
			handler.list.setSelection(0);
		else
			handler.list.onRestoreState(handler.list_state.pop());
	}

	// * * *
	
	public final synchronized String getState()
	{
		return state;
	}
	
	/* ************************************************************************* */
	
	private final void setState(final int id, final boolean enable)
	{
		setState(ResourceUtils.getString(id), enable);
	}
	
	private final void setState(final String resource, final boolean enable)
	{
		synchronized(this)
		{
			this.state = resource;
		}

		// While no status text is set, the listener receives the current pathname instead.
		if(listener != null && handler != null)
			listener.onStatusChanged(group, state != null ? state : handler.manager.getPathnameString(), enable);
	}
	
	// * * *
	
	private final void dialog_dismiss()
	{
		// Exceptions from dismissing are swallowed so that onPostExecute still goes on to the
		// toasts, the listener and the thumbnails.
		try
		{
			dialog.dismiss();
		}
		catch(Throwable ignore)
		{
		}
	}
	
	/* *** */
	
	private static final boolean commandRequireThumbnailStart(final Command command)
	{
		// SEND and DISCONNECT leave thumbnails stopped, so no lists are queued and no loaders are
		// restarted.
		return (command == Command.SEND)       ? false :
		       (command == Command.DISCONNECT) ? false :
		                                         true;
	}
	
	/**
	 * Only SEND keeps the thumbnail loaders running while it works.
	 */
	private static final boolean commandRequireThumbnailStop(final Command command)
	{
		return (command == Command.SEND)        ? false :
		                                          true;
	}
}
