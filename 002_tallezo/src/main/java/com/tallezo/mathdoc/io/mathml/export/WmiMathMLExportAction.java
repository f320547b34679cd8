package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.io.WmiExportAction;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.io.html.WmiHTMLFormatter;
import com.tallezo.mathdoc.model.WmiAbstractArrayAttributeSet;
import com.tallezo.util.WmiMathEntityNameMapper;

import java.io.IOException;
import java.util.HashMap;

/**
 * Base class of the actions that write MathML elements. The children of a model are exported
 * between openModel and closeModel unless a subclass says otherwise.
 */
public abstract class WmiMathMLExportAction implements WmiExportAction
{
    /**
     * Whether attributes are written at all. Static, so it is shared by every action of every
     * MathML formatter.
     */
    public static boolean exportAttributes = true;

    /** An '&' that starts no entity or character reference (the neutral operator &*, the name &x). */
    protected static final String BARE_AMPERSAND = "&(?![A-Za-z][A-Za-z0-9]*;|#[0-9]+;|#x[0-9A-Fa-f]+;)";

    /**
     * The MathML attributes that may be written, each mapped to its fixed default value (MathML
     * 2.0), or to null where the default depends on the element, the operator dictionary or the
     * inherited style. Names not listed here (the models' own attributes such as foreground or
     * size) are not MathML and are not written; an attribute holding its default is not written.
     */
    protected static HashMap mathmlAttributeList = new HashMap();
    static {
        String[] noFixedDefault = {
            // token elements
            "mathcolor", "mathbackground", "mathsize", "color", "fontfamily", "fontsize",
            "fontstyle", "fontweight",
            // mo
            "form", "fence", "separator", "lspace", "rspace", "stretchy", "symmetric", "maxsize",
            "minsize", "largeop", "movablelimits", "accent",
            // scripts
            "accentunder",
            // mspace, mpadded, mtable
            "width", "height", "depth",
            // mtable, mtr, mtd
            "groupalign",
            // mglyph
            "alt", "index",
        };
        for (int i = 0; i < noFixedDefault.length; i++) {
            mathmlAttributeList.put(noFixedDefault[i], null);
        }
        // token elements
        mathmlAttributeList.put("mathvariant", "normal");
        // mspace
        mathmlAttributeList.put("linebreak", "auto");
        // ms
        mathmlAttributeList.put("lquote", "\"");
        mathmlAttributeList.put("rquote", "\"");
        // mfrac
        mathmlAttributeList.put("linethickness", "1");
        mathmlAttributeList.put("numalign", "center");
        mathmlAttributeList.put("denomalign", "center");
        mathmlAttributeList.put("bevelled", "false");
        // scripts
        mathmlAttributeList.put("subscriptshift", "automatic");
        mathmlAttributeList.put("superscriptshift", "automatic");
        // mtable, mtr, mtd
        mathmlAttributeList.put("align", "axis");
        mathmlAttributeList.put("rowalign", "baseline");
        mathmlAttributeList.put("columnalign", "center");
        mathmlAttributeList.put("alignmentscope", "true");
        mathmlAttributeList.put("columnwidth", "auto");
        mathmlAttributeList.put("rowspacing", "1.0ex");
        mathmlAttributeList.put("columnspacing", "0.8em");
        mathmlAttributeList.put("rowlines", "none");
        mathmlAttributeList.put("columnlines", "none");
        mathmlAttributeList.put("frame", "none");
        mathmlAttributeList.put("framespacing", "0.4em 0.5ex");
        mathmlAttributeList.put("equalrows", "false");
        mathmlAttributeList.put("equalcolumns", "false");
        mathmlAttributeList.put("displaystyle", "false");
        mathmlAttributeList.put("side", "right");
        mathmlAttributeList.put("minlabelspacing", "0.8em");
        mathmlAttributeList.put("rowspan", "1");
        mathmlAttributeList.put("columnspan", "1");
    }

    /**
     * Children are exported by default.
     */
    public boolean processChildModels()
    {
        return true;
    }

    /**
     * Returns the attributes of attrSet named in attrNames as MathML attribute text, each
     * preceded by a blank: " name='value'". Only attributes that enableExport accepts are
     * written; nothing is written while exportAttributes is off.
     *
     * @param attrNames the names of the attributes to write
     * @param attrSet the attribute set holding the values
     * @return the attribute text, possibly empty
     */
    protected String exportAttributes(String[] attrNames, WmiAbstractArrayAttributeSet attrSet)
    {
        StringBuffer attr = new StringBuffer();
        if (exportAttributes && attrNames != null && attrSet != null) {
            for (int i = 0; i < attrNames.length; i++) {
                String attrName = attrNames[i];
                Object value = attrSet.getAttribute(attrName);
                // The background is written only when "opaque" is "true", as the HTML and RTF
                // formatters keep it: the import makes every mathbackground it reads opaque.
                if (enableExport(attrName, value)
                    && (!attrName.equals("mathbackground") || "true".equals(attrSet.getAttribute("opaque")))) {
                    attr.append(" " + attrName + "='" + WmiHTMLFormatter.translateAttribute(value) + "'");
                }
            }
        }
        return attr.toString();
    }

    /**
     * Tests whether or not the given attribute should be exported. It is exported only if it is
     * a MathML attribute (listed in mathmlAttributeList), is defined (not null or empty) and does
     * not match its MathML default value.
     *
     * @param attributeName the name of the attribute
     * @param value the value of the attribute
     * @return true if the attribute is to be written
     */
    protected boolean enableExport(String attributeName, Object value)
    {
        boolean export = value != null && value.toString().length() > 0
            && mathmlAttributeList.containsKey(attributeName);
        if (export) {
            Object defaultValue = mathmlAttributeList.get(attributeName);
            export = !value.toString().equals(defaultValue);
        }
        return export;
    }

    /**
     * Writes the contents of a token element. Characters above 127 that have an entity name are
     * written as entity references, and the text is made safe for markup.
     *
     * @param formatter the formatter to write to
     * @param contents the token's text
     * @throws IOException
     */
    protected void writeContents(WmiExportFormatter formatter, String contents) throws IOException
    {
        if (contents != null) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < contents.length(); i++) {
                char ch = contents.charAt(i);
                String entityName = WmiMathEntityNameMapper.getEntityName(ch);
                if (ch == '&') {
                    // makeHTMLSafe keeps '&' for the entity references written here
                    buf.append("&amp;");
                } else if (ch == '\n' || (ch == ' ' && (i == 0 || i == contents.length() - 1 || contents.charAt(i - 1) == ' '))) {
                    // as references, since makeHTMLSafe would write the HTML <br> and &nbsp;, and a
                    // reader trims a plain blank at either end of a token
                    buf.append("&#" + (int) ch + ";");
                } else if (entityName != null && ch > 127) {
                    buf.append("&" + entityName + ";");
                } else {
                    buf.append(ch);
                }
            }
            StringBuffer htmlSafe = new StringBuffer();
            WmiMathFormatter.makeHTMLSafe(buf.toString(), htmlSafe);
            formatter.writeBinary(htmlSafe.toString());
        }
    }
}
