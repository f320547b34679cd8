package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeMathModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiSubSupModel;

import org.xml.sax.Attributes;

/**
 * WmiImportAction class to create a WmiSubSupModel and branch off
 * the attributes defined in the &lt;msubsup/&gt; element.
 *      
 */
public class WmiMathMLPresentationMsubsupImportAction extends WmiMathMLImportAction {

  @Override
  public WmiModel createModel(WmiMathDocumentModel doc) {

    // The context carries a fresh sub/sup attribute set. The model is created under the write
    // lock, which the finally block releases even if the constructor throws.
    WmiMathContext context = new WmiMathContext(new WmiSubSupModel.WmiSubSupAttributeSet());
    WmiSubSupModel m = null;
    try {
        WmiModelLock.writeLock(doc, true);
        // All three model arguments are passed as null.
        m = new WmiSubSupModel(doc,
             (WmiModel)null,
             (WmiModel)null,
             (WmiModel)null,
             context);
    }
    finally {
        WmiModelLock.writeUnlock(doc);
    }    
    return m;
  }

    /**
     * Add attributes to the model based on the description in the 
     * <msubsup> element.  This method gets called when the import parser 
     * parses an Attributes object. 
     *
     * @param parser the import parser
     * @param source            the attributes that describe the model
     * @param model   the model to which the structure attributes will
     *                          be added
     */

  @Override
  public void processAttributes(WmiImportParser parser, Attributes source, WmiModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {
    // Both shifts are stored verbatim, each with its own flag: superscriptshift raises 2 and
    // subscriptshift raises 1. An element with both ends up with both flags set.
    super.processAttributes(parser, source, model);
    String superscriptShift;
    String subscriptShift;
    
    WmiSubSupModel.WmiSubSupAttributeSet charAttr = (WmiSubSupModel.WmiSubSupAttributeSet) model.getAttributes();
    
    if ((superscriptShift = source.getValue(
               "superscriptshift")) != null)
    {
       charAttr.addAttribute("superscriptshift", superscriptShift);
       ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.SUPERSCRIPTSHIFT_FLAG);
    }
    if ((subscriptShift = source.getValue(
               "subscriptshift")) != null)
    {
       charAttr.addAttribute("subscriptshift", subscriptShift);
       ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.SUBSCRIPTSHIFT_FLAG);
    }
    // Writes the set back so the model sees the shift attributes.
    model.setAttributes(charAttr);
  }

  @Override
  public void endAction(WmiImportParser parser, Object inputSource) throws WmiNoReadAccessException, WmiNoWriteAccessException {
    // A null parser skips both the sub/sup update and the superclass endAction.
    if (parser != null)
    {
      try
      {
        ((WmiMathMLImportParser)parser).updateSubSuperscriptModel();
      }
      catch (WmiModelIndexOutOfBoundsException miobe)
      {
        // An index error is logged, and the superclass endAction still runs afterwards.
        WmiErrorLog.log(miobe);
      }
      super.endAction(parser, inputSource);
    }
  }    
}
