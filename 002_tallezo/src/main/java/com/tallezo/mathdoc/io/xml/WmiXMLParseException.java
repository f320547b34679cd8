/*
 * Wraps a SAX failure that occurred while reading a Reader as a parse exception. It picks the
 * message key by whether the failure carries a position, and getMessageArguments adds matching
 * details from the wrapped exception after the base arguments.
 */
package com.tallezo.mathdoc.io.xml;

import com.tallezo.mathdoc.exception.WmiParseException;

import java.io.Reader;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class WmiXMLParseException
    extends WmiParseException
{
    
    private static final String PARSE_KEY =  "XMLParseException.SAXParseException"; //$NON-NLS-1$
    private static final String KEY =  "XMLParseException.SAXException"; //$NON-NLS-1$
    
    private SAXException xmlException = null;
        
    public WmiXMLParseException(Reader source, SAXException xmlException)
    {
        // A SAXParseException selects the key whose message takes position arguments. Any other
        // SAXException, and null, uses the general key.
        super(xmlException instanceof SAXParseException? PARSE_KEY : KEY, source);
        this.xmlException = xmlException;
    }
    
    public String[] getMessageArguments()
    {
        String[] baseArgs = super.getMessageArguments();
        int n = baseArgs.length;
        String[] args = baseArgs;
        // With no wrapped exception, the base array itself is returned unchanged.
        if(xmlException != null)
        {
            if (xmlException instanceof SAXParseException)
            {
                // The four extra slots hold the class, text, column and line, in that order. For
                // example, with two base arguments they fill indexes 2 to 5.
                args = new String[n + 4];
                System.arraycopy(baseArgs, 0, args, 0, n);
                args[n++] = xmlException.getClass().toString();
                args[n++] = xmlException.toString();
                SAXParseException parseE = (SAXParseException)xmlException;
                args[n++] = String.valueOf(parseE.getColumnNumber());
                args[n++] = String.valueOf(parseE.getLineNumber());
            }
            else
            {
                // Other SAX exceptions add only their class name after the base arguments.
                args = new String[n + 1];
                System.arraycopy(baseArgs, 0, args, 0, n);
                args[n] = xmlException.getClass().toString();
            }
        }
        return args;
    }
}
