/*
 * Serves queued files through a local HTTP server so other apps can play them as streams. enqueue
 * registers an OpenIntent under its thumbnail name, getUri builds the matching localhost URL, and
 * serve looks the name up on a GET, starts the transfer through the main activity and answers with
 * the intent's input stream. Each stream handed out is remembered so inputClose can let its
 * OpenIntent close it; terminate stops the server and empties both tables.
 */
package it.medieval.blueftp.streaming;

import android.net.Uri;

import it.medieval.blueftp.AMain;
import it.medieval.blueftp.OpenIntent;
import it.medieval.blueftp.thumbs.Thumbnailer;
import it.medieval.library.file.FileItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

public final class StreamingServer extends NanoHTTPD
	{
	/**
	 * Fixed port shared by the server and every URL that getUri builds.
	 */
	private static final int		PORT_NO = 65215;
	
	private static final String	LHOST = "localhost",
									PROTO = "http://",
									GET = "GET";
	
	private final AMain main;
	/**
	 * Queued intents keyed by the thumbnail name that forms the URL path.
	 */
	private final Hashtable<String, OpenIntent> table;
	/**
	 * Streams being served, mapped back to the intent that owns them so they can be closed through
	 * it.
	 */
	private final Hashtable<InputStream, OpenIntent> input;
	
	public StreamingServer (final AMain main) throws IOException
		{
		super(PORT_NO);
		this.main = main;
		table = new Hashtable<String, OpenIntent>();
		input = new Hashtable<InputStream, OpenIntent>();
		}
	
	@Override
	public final void terminate ()
		{
		super.terminate();
		clearQueue();
		}
	
	@Override
	public final Response serve (final String uri, final String method, final Properties header, final Properties parms)
		{
		final Response response;
		if (! GET.equals(method))
			{
			response = new Response("501 Not Implemented", "text/plain", "No " + GET + " command!");
			}
		else
			{
			// Needs a leading slash and at least one character after it; for example "/abc" gives
			// the key "abc".
			if (uri == null || uri.length() < 2 || uri.charAt(0) != '/')
				{
				response = new Response("404 Not Found", "text/plain", "Wrong URL!");
				}
			else
				{
				final String hash = uri.substring(1);
				final OpenIntent oi = table.get(hash);
				
				if (oi == null)
					{
					response = new Response("404 Not Found", "text/plain", "Null intent!");
					}
				else
					{
					// Rejected when the intent's stream check fails.
					if (! oi.testInputStream())
						{
						response = new Response("403 Forbidden", "text/plain", "Stream error!");
						}
					else
						{
						// A group that is already running gets 403, so it serves one stream at a
						// time.
						if (main.isRunning(oi.group))
							{
							response = new Response("403 Forbidden", "text/plain", "Running!");
							}
						else
							{
							// The transfer is started first and its stream fetched afterwards; a
							// null stream ends in a 500 response.
							main.startStreaming(oi.group, oi);
							final InputStream in = oi.waitInputStream();
							
							if (in == null)
								{
								response = new Response("500 Internal Server Error", "text/plain", "Null stream!");
								}
							else
								{
								// Recorded so that inputClose can hand the close to this intent.
								input.put(in, oi);
								response = new Response("200 OK", oi.mime, in);
								}
							}
						}
					}
				}
			}
		return (response);
		}
	
	public final void enqueue (final OpenIntent oi)
		{
		// Keyed by thumbName, as is the path getUri writes, so a URL built for the same item finds
		// this intent.
		if (oi != null) table.put(Thumbnailer.thumbName(oi.source), oi);
		}
	
	public final void clearQueue ()
		{
		table.clear();
		input.clear();
		}
	
	public static final Uri getUri (final FileItem item)
		{
		return (Uri.parse(PROTO + LHOST + ":" + Integer.toString(PORT_NO) + "/" + Thumbnailer.thumbName(item)));
		}
	
	@Override
	protected final void inputClose (final InputStream input)
		{
		if (input != null)
			{
			boolean closed = false;
			// Removing the mapping here keeps finished streams out of the table.
			final OpenIntent oi = this.input.remove(input);
			
			if (oi != null)	closed = oi.callClose(input);
			// The stream is closed directly when no intent owns it or the intent reports it did
			// not close it; close errors are ignored.
			if (! closed) { try { input.close(); } catch (final Throwable e) { } }
			}
		}
	}
