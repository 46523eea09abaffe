/*
 * Carries a request's source and target items, label and intents, and opens the source item's
 * stream on demand. The stream field has three states: null means not opened yet, EMPTY_STREAM
 * marks closed, cleared or failed, and anything else is open. Every change calls notify to wake
 * one waiter in getStream or awaitRelease.
 */
package app.support;

import android.content.Intent;

import app.filesystem.FileItem;
import app.filesystem.FileSource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class LazyStream
{
	/**
	 * Shared sentinel, compared here only by identity.
	 */
	public static final InputStream EMPTY_STREAM = new ByteArrayInputStream(new byte[1]);
	
	public final int requestCode;
	public final String label;
	public final FileItem sourceItem, targetItem;
	public final boolean showProgress;
	public final Intent openIntent, shareIntent;
	
	private InputStream stream;
	
	/**
	 * Allows to treat an opened stream as a resource to be released asynchronously
	 */
	public LazyStream(int code, String _label, FileItem _sourceItem, FileItem _targetItem, boolean _showProgress, Intent _openIntent, Intent _shareIntent)
	{
		requestCode  = code;
		label        = _label;
		sourceItem   = _sourceItem;
		targetItem   = _targetItem;
		showProgress = _showProgress;
		openIntent   = _openIntent;
		shareIntent  = _shareIntent;
	}
	
	/**
	 * Closes only the stream passed in and resets the field to null rather than the sentinel, so a
	 * later open can reopen it. A failing close returns false.
	 */
	public final synchronized boolean closeIfCurrent(InputStream current)
	{
		try
		{
			if (stream == current)
			{
				try
				{
					stream.close();
				}
				finally
				{
					stream = null;
				}
				
				return true;
			}
			
			return false;
		}
		catch (Throwable exc)
		{
			return false;
		}
		finally
		{
			notify();
		}
	}
	
	public final synchronized void clearStream()
	{
		try
		{
			stream = EMPTY_STREAM;
		}
		finally
		{
			notify();
		}
	}
	
	public final synchronized boolean open()
	{
		try
		{
			if (stream == null)
			{
				final FileSource source = sourceItem.getSource();
				
				stream = source.openStream(sourceItem.copyPath(), sourceItem.getDottedName(), sourceItem.getSize());
			}
		}
		catch (Throwable exc)
		{
			stream = EMPTY_STREAM;
		}
		finally
		{
			notify();
		}
		
		return (stream != null) && (stream != EMPTY_STREAM);
	}
	
	public final synchronized void close()
	{
		try
		{
			if ((stream != null) && (stream != EMPTY_STREAM))
			{
				stream.close();
			}
		}
		catch (Throwable exc)
		{
		}
		finally
		{
			stream = EMPTY_STREAM;
			notify();
		}
	}
	
	/**
	 * Also true before the first open, since only the sentinel counts as closed.
	 */
	public final synchronized boolean isOpen()
	{
		return (stream != EMPTY_STREAM);
	}
	
	public final synchronized void awaitRelease()
	{
		if ((stream != null) && (stream != EMPTY_STREAM))
		{
			try
			{
				wait();
			}
			catch (InterruptedException exc)
			{
			}
		}
	}
	
	/**
	 * Waits for at most one wakeup when nothing is opened yet. Returns null for the sentinel, or
	 * when woken while still unopened.
	 */
	public final synchronized InputStream getStream()
	{
		if (stream == null)
		{
			try
			{
				wait();
			}
			catch (InterruptedException exc)
			{
			}
		}
		
		return (stream != EMPTY_STREAM) ? stream : null;
	}
}
