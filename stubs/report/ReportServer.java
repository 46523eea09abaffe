// Stands in for the bug-report web server that BugReporter posts to (by default
// http://www.app.example/android_report.php): a small local HTTP server that takes the multipart
// upload of a report (field "uploadedfile"), keeps its text and answers "OK" as the real one does.
// Run it with `java -cp <classes>:<nanohttpd jar> report.ReportServer [port]` (default 8080) and set
// the app's "report_url" preference to http://<this machine>:<port>/android_report.php.
package report;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class ReportServer extends NanoHTTPD {
	/** The reports received, in order. */
	public final BlockingQueue<String> reports = new LinkedBlockingQueue<>();

	public ReportServer(final int port) throws IOException {
		super(port);
		start(SOCKET_READ_TIMEOUT, true);
	}

	@Override
	public Response serve(final IHTTPSession session) {
		final Map<String, String> files = new HashMap<>();
		try {
			session.parseBody(files);
			final String report = files.get("uploadedfile");
			if (Method.POST.equals(session.getMethod()) && report != null) {
				reports.add(new String(Files.readAllBytes(Paths.get(report)), StandardCharsets.ISO_8859_1));
				return newFixedLengthResponse("OK");
			}
		} catch (final Exception e) {
			return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.toString());
		}
		return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "no report");
	}

	public static void main(final String[] args) throws Exception {
		final ReportServer server = new ReportServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Report server on port " + server.getListeningPort());
		for (;;) {
			System.out.println(server.reports.take());
		}
	}
}
