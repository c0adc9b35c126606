/*
 * Builds a list of ads from an XML stream parsed by SAX. A start tag clears the text buffer, and a
 * start tag named "inventory" opens a new AdsObj. Character data is appended to the buffer until
 * the end tag, which copies the buffer into the matching setter. Closing "inventory" appends the
 * finished object to the list that getAds returns.
 */
package com.vellatec.parser;

import com.vellatec.model.AdsObj;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML handler
 */
public class AdsXmlHandler extends DefaultHandler{

	private Boolean inElement = false;
	private String text = "";
	
	private AdsObj currentAd = null;
	private ArrayList<AdsObj> ads = new ArrayList<AdsObj>();
	
	// getter
	public ArrayList<AdsObj> getAds() {
		return ads;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		inElement = true;
		text = "";
				
		if (localName.equals("inventory")) {
			currentAd = new AdsObj();
		} 
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Clearing the flag stops whitespace between closing and opening tags from being added to
		// the buffer.
		inElement = false;
		
		if (localName.equalsIgnoreCase("title_id")) {
			currentAd.setTitle(text);
		} else if (localName.equalsIgnoreCase("message_id")) {
			currentAd.setMessage(text);
		} else if (localName.equalsIgnoreCase("icon_id")) {
			currentAd.setIcon(text);
		} else if (localName.equalsIgnoreCase("link_id")) {
			currentAd.setLink(text);
		} else if (localName.equalsIgnoreCase("inventory")) {
			ads.add(currentAd);
		} 
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (inElement) {
			// SAX may split one element's text across several calls, so the chunks are joined
			// instead of replaced.
			text += new String(ch, start, length);
		}
	}
}
