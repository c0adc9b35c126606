/*
 * Builds a list of SoundCloudObj records from an XML stream parsed by SAX, collecting each
 * element's text the same way as the ad handler. A "Record" start tag opens a new object, and each
 * field's end tag writes the buffered text into it. Numeric fields are parsed directly, so empty
 * or non-numeric text throws and ends the parse. When a Record closes, its file is looked up
 * through StorageHelper, and the record is kept only if that file passes the size check.
 */
package com.vellatec.parser;

import android.content.Context;

import com.vellatec.media.StorageHelper;
import com.vellatec.model.SoundCloudObj;

import java.io.File;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML handler for Media
 */
public class SongXmlHandler extends DefaultHandler{

	private Boolean inElement = false;
	private String text = "";
	private StorageHelper storage;
	private SoundCloudObj currentSong = null;
	private ArrayList<SoundCloudObj> songs = new ArrayList<SoundCloudObj>();
	
	/**
	 * The Context is used only to build the StorageHelper that resolves song and trim files.
	 */
	public SongXmlHandler(Context c) {
		storage = new StorageHelper(c);
	}
	
	// getter
	public ArrayList<SoundCloudObj> getSongs() {
		return songs;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		inElement = true;
		text = "";
				
		if (localName.equals("Record")) {
			currentSong = new SoundCloudObj();
		} 
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		inElement = false;
		
		if (localName.equalsIgnoreCase("song_id")) {
			// Long.parseLong rejects surrounding whitespace, so a value such as " 42" fails here.
			currentSong.setId(Long.parseLong(text));
		} else if (localName.equalsIgnoreCase("_data")) {
			currentSong.setPath(text);
		} else if (localName.equalsIgnoreCase("_data_type")){
			currentSong.setDataType(text);
		} else if (localName.equalsIgnoreCase("title")){
			currentSong.setTitle(text);
		} else if (localName.equalsIgnoreCase("duration")) {
			currentSong.setDuration(Long.parseLong(text));
		} else if (localName.equalsIgnoreCase("downloadedFlag")) {
			currentSong.setDownloadedFlag(Integer.parseInt(text));
		} else if (localName.equalsIgnoreCase("genre")) {
			currentSong.setGenre(text);
		} else if (localName.equalsIgnoreCase("artwork_url")) {
			currentSong.setArtworkUrl(text);
		} else if (localName.equalsIgnoreCase("_size")) {
			currentSong.setSize(Integer.parseInt(text));
		} else if (localName.equalsIgnoreCase("Record")) {
			// keep only records whose file exists on storage and is not (almost) empty
			File file;
			// A record must carry _data_type before it closes, or this throws. Trimmed files are
			// found by their title, others by their path.
			if (currentSong.getDataType().equalsIgnoreCase("TRIM")) {
				file = storage.getTrimFile(currentSong.getTitle());
			} else {
				file = storage.getSongFile(currentSong.getPath());
			}
			// Files of 100 bytes or less are dropped, so a 100-byte file is skipped and a 101-byte
			// file is kept.
			if (file.exists() && (file.length() > 100)) {
				songs.add(currentSong);
			}
		} 
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (inElement) {
			text += new String(ch, start, length);
		}
	}
}
