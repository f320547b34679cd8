package com.tallezo.mathdoc.io.xml;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportAction;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;

import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Attributes;

/**
 * Builds one model per element: it copies the element's attributes onto the model and opens the
 * model in the parser. endAction closes it.
 */
public abstract class WmiXMLBlockImportAction implements WmiImportAction
{
    /** One entry per open element, false when beginAction failed and opened no model. */
    private final Deque<Boolean> openedModels = new ArrayDeque<Boolean>();

    /**
     * Constructs default implementation of import action.
     */
    protected WmiXMLBlockImportAction()
    {
    }

    /**
     * Returns a flag that determines if the accompanying model defines any
     * character attributes of its own
     * 
     * @return <code>true</code> if subclass has its own character attributes
     * @see WmiImportParser#pushCharacterAttributes()
     */
    protected boolean definesCharAttributes()
    {
        return false;
    }

    /**
     * Returns a list of attributes that may have defined values for this model. Only attributes specified within this
     * method are copied to the model.
     * 
     * @return keys to all attributes availible for the model, or <code>null</code> if all attributes keys are desired
     */
    protected String[] getRelevantAttributeKeys()
    {
        return null;
    }

    /**
     * This method is invoked by {@link #beginAction(WmiImportParser, Object)} on the parser while an element is being
     * processed. The default implementation simply copies the attribute values to the specified model using the name of
     * the attributes as the key. The purpose of this method is to offer subclasses an opportunity to remap the
     * attribute names and values to a format compliant with the model.
     * 
     * @param parser
     *            the parser invoking the action
     * @param attrs
     *            the attributes associated with the element currently being parsed
     * @param model
     *            the model to be updated with copies of the attribute values
     * @throws WmiNoWriteAccessException
     *             if the model passed in cannot be updated
     */
    public void processAttributes(WmiImportParser parser, Attributes attrs, WmiModel model)
            throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        try
        {
            String[] attrNames = getRelevantAttributeKeys();
            // Null keys copy every attribute under its qualified name. A key list copies only the
            // listed names that the element actually defines.
            if (attrNames == null)
            {
                for (int i = 0; i < attrs.getLength(); i++)
                {
                    model.addAttribute(attrs.getQName(i), attrs.getValue(i));
                }
            }
            else
            {
                for (int i = 0; i < attrNames.length; i++)
                {
                    String attrName = attrNames[i];
                    String attrValue = attrs.getValue(attrName);
                    if (attrValue != null)
                    {
                        model.addAttribute(attrName, attrValue);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure is logged and not rethrown, so the parse goes on. Attributes copied
            // before the failure stay on the model.
            WmiErrorLog.log(e);
        }
    }

    public void beginAction(WmiImportParser parser, Object element) throws WmiNoReadAccessException,
            WmiNoWriteAccessException
    {
        boolean opened = true;
        try
        {
            if (parser != null)
            {
                WmiFontAttributeSet changes = null;
                // The push must come before the model opens, and the pop in endAction is gated on
                // the same flag, so the attribute stack stays balanced.
                if (this.definesCharAttributes())
                {
                    changes = parser.pushCharacterAttributes();
                }
                WmiModel model = createModel(parser.getDocument());
                if (model != null)
                {
                    // Only SAX Attributes are copied; any other element object leaves the model
                    // without attributes.
                    if (element instanceof Attributes)
                    {
                        // process any attributes defined for this model
                        processAttributes(parser, (Attributes) element, model);
                    }
                    // Runs after processAttributes so the element's own attributes reach the live
                    // character set that later text will use.
                    if (changes != null) { changes.addAttributes(model.getAttributes()); }
                    parser.openModel(model);
                }
            }
        }
        catch (Exception e)
        {
            opened = false;
            // Errors are logged here instead of thrown, so the declared exceptions never leave
            // this method.
            WmiErrorLog.log(e);
        }
        openedModels.push(Boolean.valueOf(opened));
    }

    public void endAction(WmiImportParser parser, Object element) throws WmiNoReadAccessException,
            WmiNoWriteAccessException
    {
        Boolean opened = openedModels.poll();
        try
        {
            if (parser != null)
            {
                if (opened == null || opened.booleanValue())
                {
                    parser.closeModel(null);
                }
                if (this.definesCharAttributes())
                {
                    // Restores the character attributes saved in beginAction once the model is
                    // committed.
                    parser.popCharacterAttributes();
                }
            }
        }
        catch (Exception e)
        {
            WmiErrorLog.log(e);
        }
    }

    /**
     * Creates an instance of a model ready to be updated and added to the model hierarchy.
     * 
     * @param doc
     *            the document providing the context in which the model will be built
     * @return the newly created model
     */
    public abstract WmiModel createModel(WmiMathDocumentModel doc);
}
