package com.brinodor.pasangmata.utils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Runs a SAX handler over an input stream. The parser is namespace-aware, so handlers get the
 * element name in localName.
 */
public class XMLParser {
	private DefaultHandler handler;
	private InputStream content;

	public XMLParser() {
	}

	public void setHandler(DefaultHandler handler) {
		this.handler = handler;
	}

	public void setContent(InputStream content) {
		this.content = content;
	}

	public void parse() throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		SAXParser parser = factory.newSAXParser();
		parser.parse(content, handler);
	}
}
