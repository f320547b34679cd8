package com.tallezo.mathdoc.io.xml;

import com.tallezo.mathdoc.exception.WmiModelException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportAction;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class WmiXMLModelBuilder implements ContentHandler
{
    protected WmiXMLImportParser importParser;
    /**
     * Holds character data for the innermost open element until the next start, end or end of
     * document.
     */
    protected StringBuffer textBuffer = new StringBuffer();
    /**
     * Holds the qNames of the currently open elements, innermost on top.
     */
    protected Stack openElements = new Stack();
    
    /**
     * Creates a new model builder that forwards SAX events to the
     * import parser.
     * 
     * @param importParser the parser that receives the parsed elements and text.
     */    
    public WmiXMLModelBuilder(WmiXMLImportParser importParser)
    {
        this.importParser = importParser;
    }
    
    /**
     * Pushes any text that has been found but not yet appended to a model
     * to the current model. 
     *
     */
    protected void flushCharacterBuffer() throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // Collect any text data that's available and add it to the document.
        if (textBuffer.length() > 0)
        {
            try
            {
                if (importParser != null)
                {
                    importParser.defineTextContent(textBuffer.toString());
                }
            }
            finally
            {
                textBuffer = new StringBuffer();
            }
        }
    }
    
    
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        if (length > 0 && !openElements.isEmpty())
        {
            // Just append the current characters to our buffer.  They'll get
            // pushed to the model the next time the buffer is flushed.
            Object currentElement = openElements.peek();
            // Text is kept only inside elements that have a parse action. Text in unrecognized
            // elements is dropped.
            if (importParser != null && importParser.getParseAction(currentElement.toString()) != null)
            {
                textBuffer.append(ch, start, length);
            }
        }
    }
    
    public void endDocument() throws SAXException
    {
        try
        {
            // Flush the remaining characters to the document
            flushCharacterBuffer();
            
            if (importParser != null)
            {
                importParser.closeRootModel();
            }
            // The root model is closed before the stack is cleared. An exception from closing
            // leaves the stack as it was.
            openElements.clear();
        }
        catch (WmiModelException writeE)
        {
            throw new SAXException(writeE);
        }
    }
    
    
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        try
        {
            // Flush the remaining characters to the document
            flushCharacterBuffer();
            
            if (importParser != null)
            {
                WmiImportAction action = importParser.getParseAction(qName);
                if (action != null)
                {
                    // The end action receives the element name, not the attributes.
                    action.endAction(importParser, qName);
                }
            }
            
            // The element is popped whether or not it had an action, keeping the stack in step
            // with the SAX start and end calls.
            if (!openElements.isEmpty())
            {
                openElements.pop();
            }
        }
        catch (WmiModelException readE)
        {
            throw new SAXException(readE);
        }
    }
    
    
    public void endPrefixMapping(String prefix) throws SAXException
    {
        // XML namespaces not supported
    }
    
    
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
        // do nothing
    }

    
    public void processingInstruction(String target, String data) throws SAXException
    {
        // do nothing
    }

    
    public void setDocumentLocator(Locator locator)
    {
        // do nothing
    }


    public void skippedEntity(String name) throws SAXException
    {
        // do nothing
    }

    
    /**
     * Reset so one builder can parse several documents in turn.
     */
    public void startDocument() throws SAXException
    {
        textBuffer.setLength(0);
        openElements.clear();
        if (importParser != null)
        {
            importParser.openRootModel();
        }
    }

    
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
        try
        {
            flushCharacterBuffer();
            
            if (importParser != null)
            {
                WmiImportAction action = importParser.getParseAction(qName);
                if (action == null)
                {
                    // Unrecognized tags are still pushed, so their end tags pop correctly.
                    importParser.reportUnrecognizedTag(qName, atts);
                }
                else
                {
                    action.beginAction(importParser, atts);
                }
            }
            
            openElements.push(qName);
        }
        catch (WmiModelException readE)
        {
            // Model exceptions are wrapped because ContentHandler methods may only throw
            // SAXException.
            throw new SAXException(readE);
        }
    }

    
    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {
        // XML namespaces not supported
    }
}
