package com.tallezo.util;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Wraps a SAX XMLReader that parses XML input and reports it to
 * the given content handler.
 */
public class WmiXMLParserImplementation
{
    private XMLReader xmlReader;
    protected ContentHandler contentHandler;

    public WmiXMLParserImplementation(final ContentHandler contentHandler) {
        // createXMLReader can return null, in which case this line throws NullPointerException
        // whenever a handler is given.
        this.xmlReader = createXMLReader();
        this.contentHandler = contentHandler;
        if (contentHandler != null) {
            this.xmlReader.setContentHandler(contentHandler);
        }
    }

    private XMLReader createXMLReader() {
        XMLReader reader = null;
        // The default factory is not namespace-aware.
        SAXParserFactory f = SAXParserFactory.newInstance();
        try {
          SAXParser sp = f.newSAXParser();
          if (sp != null) {
            reader = sp.getXMLReader();
          }
        } catch (ParserConfigurationException e) {
        } catch (SAXException e) {
        }  
      
        if (reader == null) {
          // fall back to the Crimson parser
          try {
            // Loaded reflectively, so a missing class or failed instantiation just leaves reader
            // null.
            Class readerClass = Class.forName("org.apache.crimson.parser.XMLReaderImpl");
            reader = (XMLReader) readerClass.newInstance();
          } catch (ClassNotFoundException e) {
          } catch (InstantiationException e) {
          } catch (IllegalAccessException e) {
          }
        }
        
        if (reader != null) {
          // do not resolve external entities
          try {
            // External general and parameter entities and the external DTD are switched off so
            // parsing does not fetch outside resources. Parsers that reject these features are
            // used with their defaults.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
          } catch (SAXException e) {
            // the parser does not support these features
          }
        }
        
        return reader;
    }

    public XMLReader getXMLReader() {
        return this.xmlReader;
    }

    public void parse(final InputSource input) throws SAXException, IOException {
        xmlReader.parse(input);
    }

    public void parse(final Reader reader) throws SAXException, IOException {
        parse(new InputSource(reader));
    }
}
