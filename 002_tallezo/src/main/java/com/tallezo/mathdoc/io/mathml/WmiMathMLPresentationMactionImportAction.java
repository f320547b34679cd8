/*
 * Builds the action model for an maction element during MathML import and copies its actiontype
 * and selection attributes onto it. createModel makes an empty WmiMathActionModel under the
 * document write lock, and processAttributes runs after the base class has handled the shared
 * attributes. When an action type has an entry in both static lookup tables, its trigger and
 * command class name are added to the static action table on WmiMathActionModel, so that mapping
 * is shared by every model rather than held by one document.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeMathModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.math.WmiMathActionAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathActionModel;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class WmiMathMLPresentationMactionImportAction extends WmiMathMLImportAction
{
    /**
     * Static tables keyed by action type name. A type is registered in the action table only when
     * it appears in both this table and actionTypeToCode.
     */
    private static HashMap actionTypeToTrigger = new HashMap();
    private static HashMap actionTypeToCode = new HashMap();

    /**
     * Only "sampleAction" is filled in here. It maps to the trigger "1-click-1" and to a command
     * class given by its fully qualified name.
     */
    static
    {
        //    test the functionality
        actionTypeToTrigger.put("sampleAction", "1-click-1");
        actionTypeToCode.put("sampleAction", "com.tallezo.mathdoc.io.mathml.WmiMathMLPresentationTestMathActionCommand" );

    }

    public WmiModel createModel(WmiMathDocumentModel doc)
    {
        WmiMathActionModel m = null;

        try {
            // The unlock sits in finally, so the document lock is released even if the constructor
            // throws.
            WmiModelLock.writeLock(doc, true);
            m = new WmiMathActionModel(doc);
        } finally {
            WmiModelLock.writeUnlock(doc);
        }

        return m;
    }

    public void processAttributes(WmiImportParser parser, Attributes source, WmiModel model)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        super.processAttributes(parser, source, model);

        WmiMathActionAttributeSet charAttr = (WmiMathActionAttributeSet)model.getAttributes();

        String actionType = source.getValue("actiontype");
        // Any action type is stored and flagged as modified, even one with no table entries. For
        // example, "toggle" is kept on the model but adds no action mapping.
        if (actionType != null) {
            Object trigger = actionTypeToTrigger.get(actionType);
            Object code = actionTypeToCode.get(actionType);
            charAttr.addAttribute("actiontype", actionType);
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.ACTION_TYPE_KEY_FLAG);
            if ( trigger != null && code != null )
            {
                WmiMathActionModel.actionTable.addMapping(actionType, trigger.toString(), code.toString());
            }
        }

        String selection = source.getValue("selection");
        if (selection != null) {
            // new Integer parses the value as a decimal int. A non-numeric selection such as "a"
            // throws NumberFormatException out of this method, after actiontype has already been
            // added.
            charAttr.addAttribute("selection", new Integer(selection));
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.SELECTION_KEY_FLAG);
        }

        model.setAttributes(charAttr);
    }
}
