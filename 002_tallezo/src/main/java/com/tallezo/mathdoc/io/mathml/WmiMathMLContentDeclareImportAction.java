/*
 * Imports a declare element and registers it with the parser as a named declaration. beginAction
 * creates a fresh declaration, clears the type, nargs and occurence fields and refills them from
 * the element's attributes. createModel gives an inline row tagged declare. endAction copies the
 * fields into the declaration, uses the row's child 1 as the definition and the text of child 0 as
 * the name, and adds the declaration to the parser.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiIdentifierModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;

import org.xml.sax.Attributes;

/**
 * Import the mathml token <declare> into the mathdoc</br>
 */
public class WmiMathMLContentDeclareImportAction extends WmiMathMLImportAction
{
    public static final String TYPE = "type"; //$NON-NLS-1$
    public static final String NARGS = "nargs"; //$NON-NLS-1$
    public static final String OCCURENCE = "occurence"; //$NON-NLS-1$
    private String type;
    /**
     * Stays 0 when the element has no nargs attribute.
     */
    private int nargs;
    private String occurence;
    private WmiMathMLImportParser.WmiMathMLDeclaration declaration;


    @Override
    public void beginAction(WmiImportParser parser, Object inputSource) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        this.declaration = new WmiMathMLImportParser.WmiMathMLDeclaration();
        this.type = null;
        this.nargs = 0;
        this.occurence = null;
        // The input source is cast, so it must be the element's SAX Attributes; the attributes are
        // read here directly, with a null model.
        processAttributes(parser, (Attributes)inputSource, null);
        super.beginAction(parser, inputSource);
    }


    @Override
    public WmiModel createModel(WmiMathDocumentModel doc)
    {
        WmiInlineMathModel m = new WmiInlineMathModel(doc);
        try {
            m.addAttribute("Typesetting:-msemantics", "declare"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        catch(WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        }

        return m;
    }


    @Override
    public void endAction(WmiImportParser parser, Object inputSource) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        WmiInlineMathModel active = (WmiInlineMathModel)((WmiMathMLImportParser)parser).getActiveModel();

        this.declaration.setType(this.type);
        this.declaration.setNargs(this.nargs);
        this.declaration.setOccurence(this.occurence);
        // The row must hold an identifier at index 0 and an inline row at index 1, or these casts
        // and child lookups fail.
        this.declaration.setDefinition((WmiInlineMathModel)active.getChild(1));

        String name = ((WmiIdentifierModel)active.getChild(0)).getText();
        ((WmiMathMLImportParser)parser).addDeclaration(name, this.declaration);

        super.endAction(parser, inputSource);
    }


    @Override
    public void processAttributes(WmiImportParser parser, Attributes source, WmiModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        String typeString = source.getValue(TYPE);
        if (typeString != null) {
            this.type = typeString;
        }

        String nargsString = source.getValue(NARGS);
        if (nargsString != null) {
            // A nargs value that is not a whole number makes parseInt throw NumberFormatException,
            // which is not caught.
            this.nargs = Integer.parseInt(nargsString);
        }

        String occurenceString = source.getValue(OCCURENCE);
        if (occurenceString != null) {
            this.occurence = occurenceString;
        }
    }

}
