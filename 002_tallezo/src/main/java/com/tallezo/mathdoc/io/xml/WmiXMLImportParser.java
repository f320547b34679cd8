/*
 * Base for XML import. The constructor creates a model builder bound to this parser and passes it
 * as content handler to the XML parser implementation. parse validates the root, its write lock
 * and the offset, sets up state through parserInitialization, and hands the reader to the XML
 * parser. SAX errors become WmiXMLParseException, I/O errors WmiParseException, and flush runs in
 * every case.
 */
package com.tallezo.mathdoc.io.xml;

import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiParseException;
import com.tallezo.mathdoc.io.WmiHashedImportParser;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.util.WmiXMLParserImplementation;

import java.io.IOException;
import java.io.Reader;

import org.xml.sax.SAXException;

/**
 * This class is a foundation for subclasses capable of performing an XML parse operation on a <code>Reader</code>.
 */
public abstract class WmiXMLImportParser extends WmiHashedImportParser
{
    /**
     * The SAX content handler that builds the models
     */
    protected WmiXMLModelBuilder xmlContentHandler;

    /**
     * The XML parser implementation
     */
    protected WmiXMLParserImplementation parser;

    /**
     * Creates a new ImportParser ready to interpret XML data streams.
     */
    protected WmiXMLImportParser()
    {
        super();

        // the model builder receives the SAX events
        xmlContentHandler = new WmiXMLModelBuilder(this);
        // The builder must exist first because the parser implementation receives it as its
        // handler.
        parser = new WmiXMLParserImplementation(xmlContentHandler);
    }

    public void reportUnrecognizedTag(String tagName, Object matter)
    {
        // Unknown tags go to the same report as any other unrecognized object.
        reportUnrecognizedObject(tagName, matter);
    }

    public boolean parse(Reader in, WmiCompositeModel rootContext, int insertionOffset) throws WmiParseException,
            WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        // Checked in the same order as the text parser, before parserInitialization, so a rejected
        // call sets up no state.
        if (rootContext == null) { throw new WmiParseException("Bad parameter", in); }
        if (!WmiModelLock.hasLock(rootContext, WmiModelLock.WRITE_LOCK)) { throw new WmiNoWriteAccessException(rootContext); }
        if (insertionOffset < 0) { throw new WmiModelIndexOutOfBoundsException(rootContext, insertionOffset); }
        if (insertionOffset > rootContext.getChildCount()) { throw new WmiModelIndexOutOfBoundsException(rootContext, insertionOffset); }
        parserInitialization(rootContext, insertionOffset);
        try
        {
            parser.parse(in);
        }
        catch (SAXException e)
        {
            throw new WmiXMLParseException(in, e);
        }
        catch (IOException e)
        {
            throw new WmiParseException(e.toString(), in);
        }
        finally
        {
            // Runs on success and after either exception, so models built before an error are
            // still flushed.
            flush();
        }
        // Every path that does not throw returns true; failure is signalled only by exceptions.
        return true;
    }

}
