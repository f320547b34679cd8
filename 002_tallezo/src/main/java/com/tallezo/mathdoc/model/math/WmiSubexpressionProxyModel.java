package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;

/**
 * A model representation for a subexpression label that stands in for a
 * proxied model.
 * <p>
 * This model behaves much like an identifier model whose name is the label.
 * A client may query .getProxiedModel() for the dereferenced value.
 * 
 */
public class WmiSubexpressionProxyModel extends WmiIdentifierModel
{
    /**
     * The referenced model
     */
    private WmiModel proxiedModel;

    /**
     * Creates a new <code>WmiSubexpressionProxyModel</code>
     * instance.
     * 
     * @param doc The document
     * @param id The identifer for this model
     * @param proxied The dereferenced value for this model
     * @param context The context in which this is stored
     */
    public WmiSubexpressionProxyModel(WmiMathDocumentModel doc, String id,
        WmiModel proxied, WmiMathContext context)
    {
        // The label id fills both string arguments of the identifier constructor.
        super(doc, id, id, context, false);

        // Only the reference is stored. Later changes to the proxied model show through
        // getProxiedModel.
        this.proxiedModel = proxied;
    }

    /**
     * Get the value of this model.
     * 
     * @return The proxied value of this model
     */
    public WmiModel getProxiedModel()
    {
        // Returns the model given at construction, which may be null if null was passed.
        return proxiedModel;
    }

    /**
     * @return <b>MATH_PROXY_LABEL</b>
     * @see com.tallezo.mathdoc.model.WmiModel#getTag()
     */
    public WmiModelTag getTag()
    {
        // Overrides the inherited tag so proxy labels report their own tag.
        return WmiModelTag.MATH_PROXY_LABEL;
    }
}
