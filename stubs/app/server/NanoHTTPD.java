// Stands in for the small HTTP server base of the early NanoHTTPD shape that the local streaming
// servers extend (app.server.LocalStreamServer, it.medieval.blueftp.streaming.StreamingServer):
// constructor(port) starts listening, serve(uri, method, header, parms), Response(status, mime,
// text|stream), stop(), and the closeStream hook called when a served stream is done.
// It adapts org.nanohttpd:nanohttpd 2.x, which does the HTTP work.
package app.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

public abstract class NanoHTTPD {
	private final fi.iki.elonen.NanoHTTPD server;

	public NanoHTTPD(final int port) throws IOException {
		server = new fi.iki.elonen.NanoHTTPD(port) {
			@Override
			public fi.iki.elonen.NanoHTTPD.Response serve(final IHTTPSession session) {
				return NanoHTTPD.this.serve(session.getUri(), session.getMethod().name(), toProperties(session.getHeaders()), toProperties(session.getParms()));
			}
		};
		server.start(fi.iki.elonen.NanoHTTPD.SOCKET_READ_TIMEOUT, true);
	}

	public abstract Response serve(String uri, String method, Properties header, Properties parms);

	/**
	 * Called once the stream of a response has been sent (or the connection dropped).
	 */
	protected void closeStream(final InputStream is) {
		try {
			is.close();
		} catch (final IOException ignored) {
		}
	}

	public void stop() {
		server.stop();
	}

	private static Properties toProperties(final Map<String, String> map) {
		final Properties p = new Properties();
		p.putAll(map);
		return p;
	}

	public class Response extends fi.iki.elonen.NanoHTTPD.Response {
		public Response(final String status, final String mime, final String text) {
			this(status, mime, text.getBytes(StandardCharsets.UTF_8));
		}

		private Response(final String status, final String mime, final byte[] text) {
			super(status(status), mime, new ByteArrayInputStream(text), text.length);
		}

		/**
		 * The stream is sent chunked, as its length is not known.
		 */
		public Response(final String status, final String mime, final InputStream data) {
			super(status(status), mime, data, -1);
		}

		@Override
		public void close() {
			if (getData() != null)
				closeStream(getData());
		}
	}

	// "200 OK" as a status of the library
	private static fi.iki.elonen.NanoHTTPD.Response.IStatus status(final String text) {
		return new fi.iki.elonen.NanoHTTPD.Response.IStatus() {
			@Override
			public String getDescription() {
				return text;
			}

			@Override
			public int getRequestStatus() {
				return Integer.parseInt(text.substring(0, 3));
			}
		};
	}
}
