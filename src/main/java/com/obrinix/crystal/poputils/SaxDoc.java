/*
 * Builds a list of Popularize objects from an XML document while SAX streams it. Each item element
 * starts a new object. Text inside an item is collected into a buffer and stored into the matching
 * field when an apptitle, appid or appmore tag closes. The object is added to the list when its
 * item closes.
 */
package com.obrinix.crystal.poputils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxDoc extends DefaultHandler
{
	/**
	 * Created in startDocument, so it is null until a parse has begun.
	 */
	private List<Popularize> li;
	private boolean in_item = false;
	/**
	 * Holds the text of the element being read. It is cleared at every opening tag, so it keeps
	 * only text that follows the most recent start tag.
	 */
	private StringBuffer buf = new StringBuffer();

	private Popularize popularize;

	public List<Popularize> getParsedData()
	{
		return this.li;
	}

	@Override
	public void startDocument() throws SAXException
	{
		this.li = new ArrayList<Popularize>();
	}

	@Override
	public void endDocument() throws SAXException
	{}

	/** Gets be called on opening tags like:
	 * <tag> Can provide attribute(s), when xml was like:
	 * <tag attribute="attributeValue">*/
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException
	{
		buf.setLength(0);
		if (localName.equals("item"))
		{
			// A new item replaces the current object. Fields missing from the XML keep their
			// empty-string defaults.
			this.in_item = true; this.popularize = new Popularize();
		}
	}

	/** Gets be called on closing tags like:
	 * </tag> */
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException
	{
		// Closing tags other than these four are ignored. A field tag outside an item is dropped
		// because in_item is false.
		if (localName.equals("item"))
		{ this.in_item = false; this.li.add(this.popularize); }
		else if (localName.equals("apptitle"))
		{ if (this.in_item) { this.popularize.setAppTitle(buf.toString().trim()); buf.setLength(0); } }
		else if (localName.equals("appid"))
		{ if (this.in_item) { this.popularize.setAppID(buf.toString().trim());buf.setLength(0); } }
		else if (localName.equals("appmore")) 
		{ if (this.in_item) { this.popularize.setAppMore(buf.toString().trim());buf.setLength(0); } }
	}

	/** Gets be called on the following structure:
	 * <tag>characters</tag> */
	@Override
	public void characters(char ch[], int start, int length)
	{
		// Text outside any item is never buffered.
		if(this.in_item)
			buf.append(ch, start, length);
	}
}
