/*
 * Creates the string model for an ms element, with empty text and a string attribute set as
 * context, built under the document's write lock. It copies the lquote and rquote attributes after
 * turning references in them into characters, setting a modified flag for each one present.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.math.WmiIdentifierModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathStringModel;
import com.tallezo.util.WmiEntityConverter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class WmiMathMLPresentationMsImportAction extends WmiMathMLTokenImportAction {

    public WmiModel createModel(WmiMathDocumentModel doc) {
        WmiMathContext context = new WmiMathContext(new WmiMathStringModel.WmiMathStringAttributeSet());
        WmiMathStringModel m = null;

        try {
            WmiModelLock.writeLock(doc, true);
            m = new WmiMathStringModel(doc, "", context);

        } finally {
            WmiModelLock.writeUnlock(doc);
        }
        return m;
    }

    public void processAttributes(WmiImportParser parser, Attributes source, WmiModel model)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        super.processAttributes(parser, source, model);
        WmiMathStringModel.WmiMathStringAttributeSet charAttr = (WmiMathStringModel.WmiMathStringAttributeSet)model.getAttributes();
        String lquote = source.getValue("lquote");

        if (lquote != null) {
            charAttr.addAttribute("lquote", convertReferences(lquote));
            ((WmiMathStringModel)model).setModifiedFlag(WmiMathStringModel.LEFT_QUOTE_FLAG);
        }
        String rquote = source.getValue("rquote");

        if (rquote != null) {
            charAttr.addAttribute("rquote", convertReferences(rquote));
            ((WmiMathStringModel)model).setModifiedFlag(WmiMathStringModel.RIGHT_QUOTE_FLAG);
        }
        model.setAttributes(charAttr);
    }

    /**
     * WmiMathMLImportParser.parse writes each '&' as &amp;, so a quote written as a reference
     * (&lt;, &#8220; or &#x201C;) arrives as its text; it is turned into its character, as the ms
     * text's are: a character reference through WmiIdentifierModel.mapString, a name through
     * WmiEntityConverter, in one pass so that a reference's character never starts another.
     */
    private static String convertReferences(String quote) {
        // The pattern takes an ampersand, then a hex reference (#x and hex digits), a decimal one
        // (# and digits) or a run of letters, then a semicolon; text like "&b" or "&#;" does not
        // match and is kept as written.
        Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);").matcher(quote);
        StringBuffer converted = new StringBuffer();
        while (m.find()) {
            // Numeric references go to mapString with only the part after the ampersand, while
            // names go to the converter with the whole match.
            String ch = m.group(1).startsWith("#") ? WmiIdentifierModel.mapString(m.group(1), new WmiMathContext(null), true)
                : WmiEntityConverter.convertEntityNameToUnicode(m.group(), false);
            // If the result equals the captured text, as "xyz" would for "&xyz;", the whole
            // reference is kept; quoteReplacement stops a $ or backslash in the character from
            // being read as a group reference.
            m.appendReplacement(converted, Matcher.quoteReplacement(ch.equals(m.group(1)) ? m.group() : ch));
        }
        return m.appendTail(converted).toString();
    }
}
