/*
 * Downloads a fixed news RSS feed with the ROME library, parses it into a SyndFeed and prints the
 * feed title, then each entry's title, link, author, date, description and contents to standard
 * output. Failures are reported with a stack trace rather than thrown to the caller.
 */
package cw;

import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

public class RSSReader {
	
	public void test() {
		XmlReader reader = null;
		try {
			URL url = new URL("http://hosted.ap.org/lineups/WORLDHEADS.rss?SITE=AP&SECTION=HOME");
			reader = new XmlReader(url);
			SyndFeed feed = new SyndFeedInput().build(reader);
			System.out.println("Feed Title: " + feed.getTitle());
			// The entries are iterated untyped, so each element is cast to SyndEntry before its
			// fields are read.
			Iterator<?> i = feed.getEntries().iterator();
			while (i.hasNext()) {
				SyndEntry entry = (SyndEntry) i.next();
				System.out.println("Title: " + entry.getTitle());
				System.out.println("Link: " + entry.getLink());
				System.out.println("Author: " + entry.getAuthor());
				System.out.println("Publish Date: " + entry.getPublishedDate());
				// An entry without a description prints an empty one.
				System.out.println("Description: " + (entry.getDescription() == null ? "" : entry.getDescription().getValue()));
				entry.getContents();
				System.out.println("Contents: " + entry.getContents());
				System.out.println();
				System.out.println(entry.getTitle());
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (FeedException e) {
			e.printStackTrace();
		} finally {
			// The reader is closed however the loop ends, and any error from close is ignored.
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
				}
		}
	}

}
