package app.server;

import android.net.Uri;

import app.support.LazyStream;

import app.filesystem.FileItem;

import it.medieval.blueftp.AMain;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import app.media.ThumbnailManager;

/**
 * Local HTTP server that serves registered lazy streams by their key.
 */
public final class LocalStreamServer extends NanoHTTPD {

    private final AMain app;
    private final Hashtable <String,LazyStream> streamsByPath;
    private final Hashtable <InputStream,LazyStream> streamsByInput;
    
    public LocalStreamServer(AMain app) throws IOException {
        // This port must match the one hardcoded in buildUri, or the built URIs won't reach this
        // server.
        super(65215);
        this.app = app;
        streamsByPath = new Hashtable <String,LazyStream>();
        streamsByInput = new Hashtable <InputStream,LazyStream>();
    }
    
    /***************************************************************************
    * Creates an uri that uses the local stream server.
    */
    public static final Uri buildUri(FileItem item) {
        return Uri.parse("http://localhost:" + Integer.toString(65215) + "/" + ThumbnailManager.keyOf(item));
    }
    
    @Override protected final void closeStream(InputStream is) {
        if (is == null) {
            return;
        }
        // Let the owning stream take it back, otherwise close it here.
        final LazyStream s = streamsByInput.remove(is);
        // The stream is closed here only when no owner is recorded, or when the owner's
        // closeIfCurrent returns false.
        if (s == null ? true : !s.closeIfCurrent(is)) {
            try {
                is.close();
            } catch (Throwable t) { }
        }
    }
    
    /***************************************************************************
    * Returns the proper stream or error.
    */
    @Override public final Response serve(String uri, String method, Properties header, Properties parms) {
        // Allow only GET.
        if (!"GET".equals(method)) {
            return new Response("501 Not Implemented", "text/plain", "No GET command!");
        }
        
        // Take the requested intent.
        if (uri == null || uri.length() < 2 || uri.charAt(0) != '/') {
            return new Response("404 Not Found", "text/plain", "Wrong URL!");
        }
        final String k = uri.substring(1);
        final LazyStream s = streamsByPath.get(k);
        if (s == null) {
            return new Response("404 Not Found", "text/plain", "Null intent!");
        }
        if (!s.isOpen()) {
            return new Response("403 Forbidden", "text/plain", "Stream error!");
        }
        // A request is refused while the app reports its request code as busy.
        if (app.isBusy(s.requestCode)) {
            return new Response("403 Forbidden", "text/plain", "Running!");
        }
    
        // Notify the activity and return the stream.
        app.updateRemoteEntry(s.requestCode, s);
        final InputStream is = s.getStream();
        if (is == null) {
            return new Response("500 Internal Server Error", "text/plain", "Null stream!");
        }
        // The stream is recorded so closeStream can hand it back to its owner.
        streamsByInput.put(is, s);
        return new Response("200 OK", s.label, is);
    }

    /***************************************************************************
    * Stops the server and clears the registered streams.
    */
    @Override public final void stop() {
        super.stop();
        // Registered streams are dropped on stop and must be registered again after a restart.
        clearStreams();
    }

    /***************************************************************************
    * Clears the registered streams.
    */
    public final void clearStreams() {
        streamsByPath.clear();
        streamsByInput.clear();
    }

    /***************************************************************************
    * Registers a stream for retrieval.
    */
    public final void register(LazyStream s) {
        if (s != null) {
            // This uses the same key as buildUri, so a URI built for the item finds this stream.
            // Registering an item again replaces the earlier stream.
            streamsByPath.put(ThumbnailManager.keyOf(s.sourceItem), s);
        }
    }
}
