package com.TorvoVio.DroiDownloader.ifies;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

/**
 * Fetches an RSS 2.0 feed and reads each item's title, link, guid, enclosure url and pubDate.
 */
public class RssParser extends DefaultHandler {
	// RFC 822 dates, with a numeric or a named zone, with or without the day name
	private static final String[] DATE_FORMATS = { "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z",
			"d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss z" };

	private String mUrl;
	private Channel mChannel = null;
	private Channel mParsing = null;
	private Item mItem = null;
	private StringBuilder mText = new StringBuilder();

	public RssParser(String url) {
		mUrl = url;
	}

	/**
	 * Fetches and parses the feed; a network or XML error is thrown to the caller.
	 */
	public void parse() throws Exception {
		mParsing = new Channel();
		InputStream in = new URL(mUrl).openStream();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(in, this);
		} finally {
			in.close();
		}
		mChannel = mParsing.getItems().isEmpty() ? null : mParsing;
	}

	/**
	 * Null before parse() and for a feed without items.
	 */
	public Channel getChannel() {
		return mChannel;
	}

	// RSS 2.0 elements have no namespace; others, such as atom:link, are passed over.
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		mText.setLength(0);
		if (uri.length() > 0) {
			return;
		}
		if (localName.equalsIgnoreCase("item")) {
			mItem = new Item();
		} else if (mItem != null && localName.equalsIgnoreCase("enclosure")) {
			mItem.setEnclosureUrl(attributes.getValue("url"));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (mItem == null || uri.length() > 0) {
			return;
		}
		String text = mText.toString().trim();
		if (localName.equalsIgnoreCase("item")) {
			mParsing.getItems().add(mItem);
			mItem = null;
		} else if (localName.equalsIgnoreCase("title")) {
			mItem.setTitle(text);
		} else if (localName.equalsIgnoreCase("link")) {
			mItem.setLink(text);
		} else if (localName.equalsIgnoreCase("guid")) {
			mItem.setGuid(text);
		} else if (localName.equalsIgnoreCase("pubDate")) {
			mItem.setPubDate(parseDate(text));
		}
	}

	/**
	 * An RSS date in one of DATE_FORMATS; null when it is in none.
	 */
	public static Date parseDate(String text) {
		for (String format : DATE_FORMATS) {
			try {
				return new SimpleDateFormat(format, Locale.US).parse(text);
			} catch (ParseException e) {
				// try the next form
			}
		}
		return null;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		mText.append(ch, start, length);
	}
}
