package com.sun.syndication.io;

import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Builds SyndFeed beans by parsing with a WireFeedInput and wrapping the resulting wire feed in a
 * SyndFeedImpl.
 */
public class SyndFeedInput {

    private WireFeedInput _feedInput;

    /**
     * Defaults to no validation.
     */
    public SyndFeedInput() {
        this(false);
    }

    /**
     * The validate flag is passed unchanged to the underlying WireFeedInput.
     */
    public SyndFeedInput(boolean validate) {
        _feedInput = new WireFeedInput(validate);
    }

    public SyndFeed build(File file)
        throws FileNotFoundException,IOException,
               IllegalArgumentException,FeedException {
        // Each build overload delegates parsing and feed-type detection to WireFeedInput;
        // exceptions from it propagate unchanged.
        return new SyndFeedImpl(_feedInput.build(file));
    }

    public SyndFeed build(Reader reader)
        throws IllegalArgumentException,FeedException {
        return new SyndFeedImpl(_feedInput.build(reader));
    }

    public SyndFeed build(InputSource is)
        throws IllegalArgumentException,FeedException {
        return new SyndFeedImpl(_feedInput.build(is));
    }

    /**
     * Builds a SyndFeed from a W3C_DOM document.
     *
     * @param document W3C_DOM tree to read to create the SyndFeedImpl object.
     *
     * @return the created SyndFeed bean.
     *
     * @throws IllegalArgumentException thrown if the feed type could not be
     *         determined.
     * @throws FeedException thrown if the XML is not a valid XML according to
     *         the rules of the identified feed type.
     */
    public SyndFeed build(Document document)
        throws IllegalArgumentException,FeedException {
        return new SyndFeedImpl(_feedInput.build(document));
    }

    /**
     * Builds a SyndFeed from a JDOM tree.
     *
     * @param document JDOM tree to read to create the SyndFeedImpl object.
     *
     * @return the created SyndFeed bean.
     *
     * @throws IllegalArgumentException thrown if the feed type could not be
     *         determined.
     * @throws FeedException thrown if the XML is not a valid XML according to
     *         the rules of the identified feed type.
     */
    public SyndFeed build(org.jdom.Document document)
        throws IllegalArgumentException,FeedException {
        return new SyndFeedImpl(_feedInput.build(document));
    }

}
