package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.util.WmiMathEntityNameMapper;

/**
 * The math specific text model.  This is the model for variables displayed
 * in standard, 2D math notation.
 */
public class WmiMathTextModel extends WmiAbstractMathTokenModel implements WmiMathModel
{

    /**
     * Stays null unless setSemantics is called. toDag then returns null. The attribute-set
     * constructor does not set it itself.
     */
    private WmiMathSemantics semantics = null;
    private static final WmiImpliedSemantics IMPLIED_SEMANTICS = new WmiImpliedSemantics();

    /**
     * Create a WmiMathTextModel with provided name
     * @param document the document that this model will be attached to
     * @param contents name of the variable
     */
    public WmiMathTextModel(WmiMathDocumentModel document, String contents, WmiMathContext context)
    {
        // The display text and the variable name are the same string.
        this(document, contents, contents, context);
    }

    public WmiMathTextModel(WmiMathDocumentModel document, String contents, WmiAttributeSet attribs)
    {
        super(document, contents, attribs);
    }

    /**
     * Create a WmiMathTextModel where the displayed text and name are specified separately.
     * @param document the document that this model will be attached to
     * @param contents String to display on the screen
     * @param name name of the variable
     */
    public WmiMathTextModel(WmiMathDocumentModel document, String contents, String name, WmiMathContext context)
    {
        // The superclass receives the display string as the model text.
        super(document, contents, new WmiMathAttributeSet());
        WmiFontAttributeSet defSet = new WmiFontAttributeSet();
        try {
            // apply the style of the math context to this model
            defSet.addAttributes(context.getStyle());
            // The context style is copied into a font set before being merged into this model. If
            // the write fails, it is logged and construction continues with the plain math
            // attributes.
            this.addAttributes(defSet);
        } catch (WmiNoWriteAccessException e){
            WmiErrorLog.log(e);
        }
        // All models made by this constructor share one implied-semantics instance.
        setSemantics(IMPLIED_SEMANTICS);
    }

    /**
     * Returns the text between the first and last characters of var when that inner text is a
     * non-marking entity name, otherwise "". For "[abc]" the name tested is "abc". Empty input
     * gives "". Non-empty input is expected to carry one delimiter character at each end.
     */
    public static String getNonMarkingEntity(String var)
    {
        String nonMarkingEntity;
        if (!var.equals("")) {
            if (WmiMathEntityNameMapper.isNonMarkingEntity(var.substring(1, var.length() - 1))) {
                nonMarkingEntity = var.substring(1, var.length() - 1);
            } else {
                nonMarkingEntity = "";
            }
        } else {
            nonMarkingEntity = "";
        }

        return nonMarkingEntity;
    }


    /**
     * Convert this model into a DAG
     * @return the DAG
     * @throws WmiNoReadAccessException
     */
    public Dag toDag() throws WmiNoReadAccessException
    {
        return (semantics == null) ? null : semantics.toDag(this);
    }

    /**
     * Return WmiModelTag.MATH_TEXT
     * @return WmiModelTag.MATH_TEXT
     */
    public WmiModelTag getTag()
    {
        return WmiModelTag.MATH_TEXT;
    }

    public boolean useScriptSize(WmiModel child)
    {
        // Children of a plain text token are never drawn at script size.
        return false;
    }

    /**
     * Set the way the variable should be converted to Dag
     * @param semantics semantics to use when converting to Dag
     */
    public void setSemantics(WmiMathSemantics semantics)
    {
        this.semantics = semantics;
    }

    /**
     * Get the semantics for the variable
     * @return the variable semantics
     */
    public WmiMathSemantics getSemantics()
    {
        return this.semantics;
    }

    protected WmiTextModel createSubModel(int beginOffset) throws WmiNoReadAccessException
    {
        // The split-off tail uses the same substring as display text and as name. It inherits this
        // model's attributes through a new context. The cast assumes those attributes are a
        // WmiFontAttributeSet.
        return new WmiMathTextModel(this.getDocument(), this.getText().substring(beginOffset),
                                    this.getText().substring(beginOffset), new WmiMathContext((WmiFontAttributeSet)this.getAttributes()));
    }
}
