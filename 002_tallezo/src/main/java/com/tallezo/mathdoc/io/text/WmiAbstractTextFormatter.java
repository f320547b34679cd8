/*
 * Base for plain-text export. It maps the document, math, paragraph and text tags to export
 * actions, accepts an encoder, skips hidden models, asks for inline output, and ends paragraphs by
 * writing "\n" through writeBinary. The nested WmiTTYStream and WmiTTYWriter capture output in
 * memory: the writer wraps the stream with auto-flush off, and both return the accumulated text
 * from toString.
 */
package com.tallezo.mathdoc.io.text;

import com.tallezo.mathdoc.io.WmiContainerExportAction;
import com.tallezo.mathdoc.io.WmiGenericMathExportAction;
import com.tallezo.mathdoc.io.WmiGenericTextExportAction;
import com.tallezo.mathdoc.io.WmiHashedExportFormatter;
import com.tallezo.mathdoc.model.WmiModelTag;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public abstract class WmiAbstractTextFormatter extends WmiHashedExportFormatter
{
    /**
     * newLine writes NEWLINE, not this platform separator, so exported paragraphs end in "\n"
     * whatever the platform.
     */
    public static final String LINE_RETURN = System.getProperty("line.separator");

    public static final String NEWLINE = "\n";

    /**
     * The wrapping position to be used when writing math.
     */
    protected static final int OUTPUT_WRAP_POSITION = 66;

    protected WmiAbstractTextFormatter()
    {
    }

    public boolean canSetEncoder()
    {
        return true;
    }

    public boolean ignoreHiddenModels()
    {
        return true;
    }

    public boolean shouldUseInline()
    {
        return true;
    }

    public void newLine() throws IOException
    {
        writeBinary(NEWLINE);
    }

    /**
     * Sets up default mapping actions from model tags to export actions.
     */
    protected void hashActions()
    {
        addAction(WmiModelTag.DOCUMENT, new WmiContainerExportAction());
        addAction(WmiModelTag.MATH, new WmiGenericMathExportAction());
        // Paragraphs get the text-specific action, whose closeModel calls newLine; the other three
        // tags share the generic actions.
        addAction(WmiModelTag.PARAGRAPH, new WmiTextParagraphExportAction());
        addAction(WmiModelTag.TEXT, new WmiGenericTextExportAction());
    }

    public static class WmiTTYStream extends OutputStream
    {
        private StringBuffer buffer;

        public WmiTTYStream(StringBuffer buf)
        {
            buffer = buf;
        }

        public void write(char[] data)
        {
            buffer.append(data);
        }

        public String toString()
        {
            return buffer.toString();
        }

        public void write(int b) throws IOException
        {
            // Each byte becomes one char with no charset decoding, so a character encoded as
            // several bytes is appended as several chars.
            buffer.append((char)b);
        }
    }

    public static class WmiTTYWriter extends PrintWriter
    {
        private WmiTTYStream stream = null;

        public WmiTTYWriter(WmiTTYStream tty)
        {
            // Auto-flush is off, and PrintWriter buffers internally, so call flush before toString
            // or recent prints may not yet be in the StringBuffer.
            super(tty, false);
            stream = tty;
        }

        public String toString()
        {
            if (stream != null)
            {
                return stream.toString();
            }

            return null;
        }
    }

}
