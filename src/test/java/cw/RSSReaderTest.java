package cw;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Serves a feed of its own on port 80 of this machine; stubs/hosts (jdk.net.hosts.file, set by
 * the build for the tests) points the feed's host there.
 */
public class RSSReaderTest {
	/**
	 * Three items; the third has no description element.
	 */
	static final String FEED = "<?xml version=\"1.0\"?>\n<rss version=\"2.0\"><channel>"
			+ "<title>World Headlines</title><link>http://hosted.ap.org/</link><description>news</description>"
			+ "<item><title>First story</title><link>http://hosted.ap.org/1</link><description>one</description></item>"
			+ "<item><title>Second story</title><link>http://hosted.ap.org/2</link><description>two</description></item>"
			+ "<item><title>Third story</title><link>http://hosted.ap.org/3</link></item>"
			+ "</channel></rss>\n";

	@Test
	public void printsTheFeedTitleAndEntries() throws Exception {
		// A backlog of 0 lets the server use the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/lineups/WORLDHEADS.rss", exchange -> {
			byte[] body = FEED.getBytes("UTF-8");
			exchange.getResponseHeaders().add("Content-Type", "application/rss+xml; charset=utf-8");
			// The length sent is the byte count of the UTF-8 body, which is exactly what is
			// written before the exchange closes.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			new RSSReader().test();
		} finally {
			// Restoring stdout and stopping the server in finally keeps either from leaking into
			// later tests when the reader throws.
			System.setOut(stdout);
			server.stop(0);
		}
		String printed = out.toString();
		// Each expected line ends in "\n", so output with "\r\n" line ends would not match.
		assertTrue(printed, printed.contains("Feed Title: World Headlines\n"));
		assertTrue(printed, printed.contains("Title: First story\nLink: http://hosted.ap.org/1\n"));
		assertTrue(printed, printed.contains("Title: Second story\nLink: http://hosted.ap.org/2\n"));
		// an entry without a description
		assertTrue(printed, printed.contains("Title: Third story\nLink: http://hosted.ap.org/3\n"));
	}
}
