package com.tallezo.mathdoc.controller.insert;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.WmiViewFactory;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiParseException;
import com.tallezo.mathdoc.io.mathml.WmiMathMLImportParser;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiGenericCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.math.MathTokenizer;
import com.tallezo.mathdoc.model.math.WmiAbstractMathTokenModel;
import com.tallezo.mathdoc.model.math.WmiIdentifierModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathModelUtil;
import com.tallezo.mathdoc.model.math.WmiMathMultiscriptModel;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;
import com.tallezo.mathdoc.model.math.WmiMathSpaceModel;
import com.tallezo.mathdoc.model.math.WmiMathStringModel;
import com.tallezo.mathdoc.model.math.WmiOverModel;
import com.tallezo.mathdoc.model.math.WmiSubSupModel;
import com.tallezo.mathdoc.model.math.WmiSubscriptModel;
import com.tallezo.mathdoc.model.math.WmiSuperscriptModel;
import com.tallezo.mathdoc.model.math.WmiUnderModel;
import com.tallezo.mathdoc.model.math.WmiUnderOverModel;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiInlineView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiSelectionBuilder;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewPathInterval;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.StringReader;
import java.util.Hashtable;

/**
 * A common base class for all commands that provide insertion into a Math Zone.
 */
public abstract class WmiInsertGenericMathCommand extends WmiInsert2DMathCommand {

    /**
     * If a name starts with this character, then it is an escaped name.
     */
    protected static final char NAME_ESCAPE_CHAR = '`';
    /**
     * If a name starts with this character, then it is a string.
     */
    protected static final char STRING_ESCAPE_CHAR = '"';
    /**
     * If this character directly precedes the position mark, then the insertion is treated as escaped.
     */
    protected static final char BS_ESCAPE_CHAR = '\\';

    /**
     * Maps operator identifier text to the characters that may still be typed at its edges inside
     * script or under/over parents. An empty array allows nothing; "lim" still accepts 'i'.
     */
    private static Hashtable operators = null;
    
    // Initialize the operators hash table
    static {
    	operators = new Hashtable();
    	operators.put("limit", new char[0]);
    	operators.put("lim", new char[]{'i'});
    	operators.put("&Sum;", new char[0]);
    	operators.put("&sum;", new char[0]);
    	operators.put("&Product;", new char[0]);
    	operators.put("&prod;", new char[0]);
    	operators.put("&Integral;", new char[0]);
    	operators.put("&int;", new char[0]);
    }

    /**
     * Constructor
     *
     * @param name The name of the command 
     */
    public WmiInsertGenericMathCommand(String name) {
        super(name);
    }

    /**
     * Constructor
     * 
     * @param name The name of the command
     * @param replace flag passed on to the superclass constructor
     */
    public WmiInsertGenericMathCommand(String name, boolean replace) {
        super(name, replace);
    }

    /**
     * Subclasses override this method to provide the text which will be inserted.
     * 
     * @return The text to be inserted, as it will appear to the end-user.
     */
    protected String getInsertedText() {
        // With a null text, doCommand falls through every path and inserts nothing.
        return null;
    }

    @Override
    public boolean isEnabled(WmiView activeView) {
        boolean enabled = false;

        WmiMathDocumentView documentView = (activeView != null)? activeView.getDocumentView() : null;
        if (documentView != null) {
            WmiPositionMarker marker = documentView.getPositionMarker();
            WmiSelection selection = documentView.getSelection();
            // Enabling always requires a marker. A selection alone leaves markView null and the
            // result false.
            if ((marker != null) || (selection != null)) {
                if (selection != null && !selection.isCompoundSelection()) {
                    WmiModel[] models = new WmiModel[2];
                    int[] offsets = new int[2];
                    selection.getModelInterval(models, offsets);

                    // A selection whose two ends are not under the same math ancestor clears the
                    // marker, and with no marker the command stays disabled.
                    if (models[0] != null && models[1] != null) {
                        WmiModelLock.readLock(models[0], true);
                        try {
                            WmiModel wrapper1 = WmiModelUtil.findAncestorOfTag(models[0], WmiModelTag.MATH);
                            WmiModel wrapper2 = WmiModelUtil.findAncestorOfTag(models[1], WmiModelTag.MATH);

                            // Selections whose boundaries are not wrapped by the same math model are forbidden
                            if ((wrapper1 == null) || (wrapper2 != wrapper1)) {
                                // Don't allow this selection to be active
                                marker = null;
                            }
                        } catch (WmiNoReadAccessException e) {
                            WmiErrorLog.log(e);
                        } finally {
                            WmiModelLock.readUnlock(models[0]);
                        }
                    }
                }

                WmiView markView = null;
                if (marker != null) {
                    markView = marker.getView();
                }

                WmiModel markModel = null;
                if (markView != null) {
                    markModel = markView.getModel();
                    enabled = (markModel instanceof WmiMathModel);
                }

                if (markModel != null) {
                    // The lock is taken without blocking, and it is released only if it was
                    // acquired.
                    boolean locked = WmiModelLock.readLock(markView.getModel(), false);
                    try {
                        if (!enabled) {
                            // A marker in a non-math model is still accepted when its direct
                            // parent is a math model.
                            markModel = markModel.getParent();
                            enabled = markModel != null? (markModel instanceof WmiMathModel) : false;
                        }
                        // A read-only marker always disables the command.
                        enabled &= !marker.isReadOnly();
                    } catch (WmiNoReadAccessException nrae) {
                        // call failed, so this command isn't enabled, and we ignore the exception
                        enabled = false;
                    } finally {
                        if (locked) {
                            WmiModelLock.readUnlock(markView.getModel());
                        }
                    }
                }
            }
        }

        return enabled;
    }
    /**
     * Performs the actual insertion. Subclasses override this method; the default does nothing.
     * 
     * @return true if the command was successful, false otherwise
     * @throws WmiModelIndexOutOfBoundsException
     * @throws WmiNoReadAccessException
     * @throws WmiNoUpdateAccessException
     * @throws WmiNoWriteAccessException
     */
    protected boolean performInsert(WmiMathDocumentView docView, WmiMathContext ctx) throws WmiModelIndexOutOfBoundsException, WmiNoReadAccessException, WmiNoUpdateAccessException, WmiNoWriteAccessException {
        // insert reports failure unless a subclass overrides this.
        return false;
    }

    public static void refreshSemantics(WmiModel baseModel) throws WmiNoReadAccessException {
    	baseModel.getDocument().refreshSemantics(baseModel);
    }
    
	public boolean doInsertionCommand(WmiMathDocumentView docView, String text) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        boolean success = false;
        
        // Precedence matters: string context wins over escaped insertion, which wins over help
        // lookup. Ordinary insertion runs only when none apply.
        if (isStringInsert(docView)) {
            // MathML typed inside a string is rejected with a beep, and nothing is inserted.
            if (!isMathML(docView, text)) {
                WmiResourcePackage rb = WmiResourcePackage.getResourcePackage("com.tallezo.mathdoc.view.resources.View");
                String undoInsertText = rb.getStringForKey("InsertText.undo");
                WmiMathDocumentModel doc = (WmiMathDocumentModel)docView.getModel();
                // Brackets the insert and the model update so the whole string insertion undoes as
                // one step.
                doc.startUndoableEdit(undoInsertText);
	            try {
	                success = performStringInsert(docView, text);
	                docView.getModel().update(undoInsertText);
	            } catch (WmiNoUpdateAccessException e) {
	                WmiErrorLog.log(e);
	            } finally {
	                // ended even when the insert throws
	                doc.endUndoableEdit();
	            }
            }else
                Toolkit.getDefaultToolkit().beep();
        } else if (isEscapedInsert(docView)) {
            success = performEscapedInsert(docView, text);
            
        } else if (isHelpLookup(docView)) {
            success = performHelpInsert(docView, text);
            
        } else {
            success = insert(docView, text);
        }
        
        return success;
    }
    
    private boolean isMathML(WmiMathDocumentView docView, String text) {
        WmiMathModel result = null;

        text = (text != null) ? text.trim() : null;
        
        // A cheap shape test runs first, so only text of three or more characters wrapped in angle
        // brackets is handed to the parser.
        if (    text != null
             && text.length() > 2
             && text.charAt(0) == '<'
             && text.charAt(text.length() - 1) == '>') {
            // we have text that would indicate this is MathML
            
            WmiMathDocumentModel docModel = (WmiMathDocumentModel)docView.getModel();
            WmiMathMLImportParser parser = new WmiMathMLImportParser();
            // create a temporary model, since the parser only takes a parent
            // and we'd really only like to get one math model as a result
            WmiCompositeModel parent = new WmiGenericCompositeModel(docModel, null);
            // Every '&' is escaped before parsing, so entity references pass through as literal
            // text. For example, "&sum;" reaches the model as the five characters "&sum;",
            // matching the keys in the operators table.
            String escapedInsertString = text.replaceAll("&", "&amp;");
            StringReader reader = new StringReader(escapedInsertString);
            
            try {
                parser.parse(reader, parent, 0);
                // If parsing produces no child, the index exception is logged and the text is not
                // treated as MathML.
                result = (WmiMathModel)parent.getChild(0);
                
            } catch (WmiNoReadAccessException nrae) {
                WmiErrorLog.log(nrae);
            } catch (WmiModelIndexOutOfBoundsException mioobe) {
                WmiErrorLog.log(mioobe);
            } catch (WmiNoWriteAccessException mwae) {
                WmiErrorLog.log(mwae);
            } catch (WmiParseException wpe) {
                // do nothing in this case; we'll treat as if it wasn't MathML
            }

        }
        
        // it's MathML if we started with a bracketed string and resulted in
        // a math model
        if (result != null)
            return true;
        return false;
    }

    /**
     * Inserts into the target model at the current position marker, if the command is enabled.
     * 
     * @param docView the document view
     * @param text the text to insert
     * @return true if the insertion was successful, false otherwise
     * @throws WmiNoReadAccessException 
     * @throws WmiNoWriteAccessException 
     */
    protected boolean insert(WmiMathDocumentView docView, String text) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiMathDocumentModel doc = null;
        WmiPositionMarker marker = null;
        WmiModel targetModel = null;
        WmiSelection selection = null;
        boolean success = false;

        // if this fails at all, leave right away, since we haven't started anything
        if (docView == null || !isEnabled(docView))
            return success;

        marker = docView.getPositionMarker();
        // assume writable unless the marker says otherwise
        boolean writable = true;

        if (marker != null) {
            writable = !marker.isReadOnly();
        }
        
        // get active selection
        selection = docView.getSelection();
        
        // retrieve the current target model
        targetModel = getTargetModel(marker, selection, docView);

        // refresh selection in case it changed
        selection = docView.getSelection();

        // A target with no parent, or a read-only marker, means nothing is inserted and false is
        // returned.
        if (targetModel != null && targetModel.getParent() != null && writable) {
            doc = targetModel.getDocument();
            WmiMathContext context = createAppropriateContextForModel(targetModel);
            try {
                success = performInsert(docView, context);
            } catch (WmiNoUpdateAccessException nua) {
                WmiErrorLog.log(nua);
            } catch (WmiModelIndexOutOfBoundsException miob) {
                WmiErrorLog.log(miob);
            }
        }
        
        return success;
    }
	
	@Override
	public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
	    WmiMathDocumentView docView = getDocumentView(e);
        if (docView != null && isEnabled(docView)) {
            doInsertionCommand(getDocumentView(e), getInsertedText());
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
	}
	
	/**
	 * Given a Math Expression and an offset, returns the model to be used for insertion.
	 * Currently no split is performed and the target model is returned unchanged.
	 * 
	 * @param targetModel - The model to split
	 * @param targetOffset - The offset in the model specified
	 * @return the starting model
	 * @throws WmiModelIndexOutOfBoundsException
	 * @throws WmiNoReadAccessException
	 */
	static public WmiModel splitModelIfRequired(WmiModel targetModel, int targetOffset) throws WmiModelIndexOutOfBoundsException, WmiNoReadAccessException, WmiNoWriteAccessException {
	    // No split is performed; the given model is always returned.
	    return targetModel;
	}
	
	
	/**
	 * Given a target model, identify whether the model's context and position requires it to be split
	 * outside of its parent. The actual split must be done in the command that knows particulars.
	 * 
	 * @param target The math model to be considered
	 * @return true if the target needs to have a split occur, false otherwise
	 */
	public static boolean shouldSplitOutside(WmiModel target) throws WmiNoReadAccessException {
	    // The target must have a parent. This is true only for the first child, the base, of a
	    // subscript, superscript or sub-sup model.
	    WmiCompositeModel parent = target.getParent();

        return (parent.indexOf(target) == 0 && 
                (parent instanceof WmiSubscriptModel ||
                 parent instanceof WmiSuperscriptModel || parent instanceof WmiSubSupModel));
	}

	/**
	 * Adds the given insert to the parent, wrapping it in a Row model if the parent requires one.
	 * 
	 * @param parent the parent model
	 * @param insert the model to insert
     * @param marker the position marker
	 * @param index the index at which to insert
	 * @param doc the document model
	 * @throws WmiModelIndexOutOfBoundsException
	 * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
	 */
	public static void addMathChild(WmiCompositeModel parent, WmiMathModel insert,
                                    WmiPositionMarker marker, int index, WmiMathDocumentModel doc) throws WmiModelIndexOutOfBoundsException, WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiModelPosition mpos = marker.getModelPosition();
        int targetOffset = 0;
        WmiModel target = null;
        if (mpos != null) {
            target = mpos.getModel();
            targetOffset = mpos.getOffset();
        }
        WmiModel newTarget = restrictedInsertionCheck(target, targetOffset);
        if (newTarget != null) {
            target = newTarget;
            parent = target.getParent();
            index = parent.indexOf(target);
            // A zero offset made the check step left, so the caret goes to the end of the left
            // neighbour's text. A step right places it at offset 0 of the right neighbour. The
            // caller's parent and index are discarded in favour of the new target's.
            if (targetOffset == 0 && target instanceof WmiTextModel) {
                // Pick up after the simulated position at the end of the previous identifier
                targetOffset = ((WmiTextModel)target).getText().length(); 
            } else {
                targetOffset = 0;
            }
            marker.updateMarkerPosition(target, targetOffset);
        }

        if (WmiMathModelUtil.requiresMRow(parent)) {
            WmiInlineMathModel mrow = new WmiInlineMathModel(doc);
            // The index is taken while the target still sits in the parent, so the new row
            // replaces it at exactly that slot.
            int targetIndex = parent.indexOf(target);
            // get the current position, as things may have changed while
            // we were doing the semantic check
            WmiModelPosition pos = marker.getModelPosition();
            if (pos.getModel() == target) {
                // the target hasn't changed, presuming that the offset won't have
                mrow.appendChild(target);
                int caretOffs = pos.getOffset();
                int indexModifier = 0;
                
                if (target instanceof WmiTextModel) {
                    target = ((WmiTextModel)target).splitModel(caretOffs);
                    // When the caret equals the length of the model returned by splitModel, the
                    // insert goes one slot after it. For example, caret 3 against a returned
                    // length of 3 gives index + 1; otherwise it goes at that model's own index.
                    indexModifier = caretOffs == ((WmiTextModel)target).getLength() ? 1 : 0;
                }
                
                // find the new index of the target, as things may have changed if a split occurred
                int insertIndex = mrow.indexOf(target) + indexModifier;
                mrow.addChild(insert, insertIndex);
                
            } else {
                mrow.appendChild(target);
                mrow.appendChild(insert);
            }

            parent.replaceChild(mrow, targetIndex);
            // Retokenize from the start of the new row so the target and the insert are re-read
            // together.
            MathTokenizer.retokenize(new WmiModelPosition(mrow, 0));
        } else {
            parent.addChild(insert, index);
            MathTokenizer.retokenize(new WmiModelPosition(insert, 0));
        }
    }

	/**
	 * Gets the model which is most likely to be changed as a result of this insert command
	 * 
	 * @param marker The current position marker
	 * @param selection The active selection
     * @param docView The Document view
	 * @return the model at the position marker
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException 
	 */
	protected WmiModel getTargetModel(WmiPositionMarker marker, WmiSelection selection, WmiMathDocumentView docView) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // The marker must be non-null. insert reaches here only after isEnabled, which requires a
        // marker.
        WmiModelPosition modelPosition = marker.getModelPosition();
        WmiModel targetModel = modelPosition.getModel();

        if (selection != null) {
            WmiModel[] models = new WmiModel[2];
            int[] offsets = new int[2];

            selection.getModelInterval(models, offsets);

            // TODO: check to see if there's anything we can do for selections
        }

        return targetModel;
    }
	
	/**
	 * Check to see if the current cursor is at the location to perform an escaped insertion.
	 * 
	 * @param docView the document where the insertion will be made
	 * @return true if the proper escape conditions are met; false otherwise
	 */
	protected boolean isEscapedInsert(WmiMathDocumentView docView) throws WmiNoReadAccessException {
	    String insertText = getInsertedText();
	    return isEscapedInsert(docView, insertText);
	}

	/**
	 * Check to see if the current cursor is at the location to perform an escaped insertion.
	 * Check is based on the insertText.
	 * 
	 * @param docView the document where the insertion will be made
	 * @param insertText the text to insert
	 * @return true if the proper escape conditions are met; false otherwise
	 */
	public static boolean isEscapedInsert(WmiMathDocumentView docView, String insertText) throws WmiNoReadAccessException {
		boolean escaped = false;

        // Escaped insertion needs non-empty text, no selection and a position marker.
        if (insertText != null && insertText.length() > 0
                && docView != null && docView.getSelection() == null
                && docView.getPositionMarker() != null) {
            WmiPositionMarker marker = docView.getPositionMarker();
            WmiModelPosition modelPos = marker.getModelPosition();
            WmiModel markerModel = modelPos.getModel();
            int markerOffset = modelPos.getOffset();
            WmiModelTag tag = (markerModel != null? markerModel.getTag() : null);
            if (tag == WmiModelTag.MATH_IDENTIFIER || tag == WmiModelTag.MATH_OPERATOR) {
                // The cast relies on identifier and operator tags always belonging to text models.
                WmiTextModel text = (WmiTextModel)markerModel;
                if (text.getLength() == 0) {
                    WmiCompositeModel parent = text.getParent();
                    WmiModelTag parentTag = (parent != null? parent.getTag() : null);
                    if (parentTag != null && parentTag != WmiModelTag.MATH_ROW) {
                        // an empty token outside of a Row model is always escaped
                        escaped = true;
                    } else if (parentTag == WmiModelTag.MATH_ROW) {
                        // An empty token counts as escaped only when it is the row's sole child.
                        escaped = (parent.getChildCount() == 1);
                    }
                } else if (text.getLength() > 0) {
                    String idText = text.getText();
                    int length = idText.length();

                    // An open quoted name such as "`ab", or a lone "`", is escaped. "`ab`" is
                    // closed and is not.
                    if ((idText.charAt(0) == NAME_ESCAPE_CHAR) && (length == 1 || idText.charAt(length - 1) != NAME_ESCAPE_CHAR)) {
                        // if starts with quote char, and doesn't yet end with quote char,
                        // perform escaped insert
                        escaped = true;

                    } else if ((idText.charAt(0) == STRING_ESCAPE_CHAR) && (length == 1 || idText.charAt(length - 1) != STRING_ESCAPE_CHAR)) {
                        // if starts with quote char, and doesn't yet end with quote char,
                        // perform escaped insert
                        escaped = true;

                    } else if (markerOffset > 0 && markerOffset <= text.getLength() && idText.charAt(markerOffset - 1) == BS_ESCAPE_CHAR) {
                        // if marker immediately follows escape char, perform escaped insert
                        escaped = true;
                    } else if (idText.startsWith("_")) {
                        escaped = true;
                    }
                }
            }
        }
        return escaped;
    }

	/**
	 * Inserts the first character of the specified text at the current position mark as a token.
	 * If the text is an underscore, a preceding backslash escape character is removed first.
	 * 
	 * @param docView The document in which the text should be inserted
	 * @param text The text to insert
	 * @return true if the insertion was successful, false otherwise
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException 
	 */
	protected boolean performEscapedInsert(WmiMathDocumentView docView, String text) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        boolean success = false;

        try {
            // Only an underscore consumes a preceding backslash; other escaped characters keep it.
            if (text.equals("_")) {
                consumeBackslash(docView);
            }
            // Only the first character of the text is inserted, so the text must be non-empty.
            WmiInsertTokenCommand.insertAndUpdate(text.charAt(0), docView, null);
            success = true;
            
        } catch (WmiModelIndexOutOfBoundsException mioobe) {
            WmiErrorLog.log(mioobe);
        } catch (WmiNoReadAccessException nrae) {
            WmiErrorLog.log(nrae);
        } catch (WmiNoUpdateAccessException nuae) {
            WmiErrorLog.log(nuae);
        } catch (WmiNoWriteAccessException nwae) {
            WmiErrorLog.log(nwae);
        }
		
		return success;
	}
	
	/**
	 * Remove user input BS escape character if qualifies as an escape character. 
     * Handles performing the remove/update/moveCaret tasks.
     * 
	 * @param docView The document in which the text should be inserted
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException 
	 */
	private void consumeBackslash(WmiMathDocumentView docView) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		if (docView != null && docView.getSelection() == null && docView.getPositionMarker() != null) {
            WmiPositionMarker marker = docView.getPositionMarker();
            WmiModelPosition modelPos = marker.getModelPosition();
            WmiModel markerModel = modelPos.getModel();
            int markerOffset = modelPos.getOffset();
            WmiModelTag tag = (markerModel != null? markerModel.getTag() : null);
           
            if (tag == WmiModelTag.MATH_IDENTIFIER || tag == WmiModelTag.MATH_OPERATOR) {              
                WmiTextModel text = (WmiTextModel)markerModel;
                String idText = text.getText();
                int len = text.getLength();        
                
               	// The bounds keep charAt(markerOffset - 1) inside the text.
               	if (0 < len && 0 < markerOffset && markerOffset <= len
                        && idText.charAt(markerOffset - 1) == BS_ESCAPE_CHAR) {
                    try {
                        // move cursor before BS
                        modelPos = new WmiModelPosition(markerModel, markerOffset - 1);
                        docView.updatePosition(modelPos, 0);
                        
                        text.replaceText("", markerOffset - 1, 1);
                    } catch (WmiModelIndexOutOfBoundsException mioobe) {
                        WmiErrorLog.log(mioobe);
                    }
                }
            }
		}
	}
	
	/**
	 * Tells whether or not escaped insertion is allowed for the given model. This is
	 * the case for WmiIdentifierModel and WmiMathStringModel.
	 * 
	 * @param model - A model to test for escaped insertion
	 */
    public boolean isEscapedInsertAllowed(WmiModel model) {
	    if (model instanceof WmiIdentifierModel ||
	            model instanceof WmiMathStringModel) {
	        
	        return true;
	    } else {
	        return false;
	    }
    }
    
    /**
     * Given a potential target, identify whether the insert should occur in the target or if it should
     * instead be located in one of the target's neighbours. If the target is an operator that should not
     * be edited in its context, a model to the left or right is provided; otherwise null is returned.
     * 
     * @param target The model which would be be inserted into, if otherwise appropriate
     * @return The model into which this command should actually insert, or null
     * @throws WmiNoReadAccessException
     */
    protected static WmiModel restrictedInsertionCheck(WmiModel target, int targetOffset) throws WmiNoReadAccessException {
    	// Passes char 0, which no table entry lists. Every operator name in the table at an edge
    	// is therefore restricted through this overload.
    	return restrictedInsertionCheck(target, targetOffset, (char)0);
    }
    
    
    
    protected static WmiModel restrictedInsertionCheck(WmiModel target, int targetOffset, char insertChar) throws WmiNoReadAccessException {
    	WmiModel returnModel = null;    	
    	WmiCompositeModel parent = target.getParent();

    	// if the target is an operator that shouldn't be edited here, we need to
    	// look left or right and find something more reasonable
    	if (isOperatorNotForEdit(target, targetOffset, insertChar)) {
    		WmiCompositeModel grandparent = parent.getParent();
    		// A zero offset means the caret is at the left edge, so the search steps left (-1);
    		// any other offset steps right (+1). For identifiers only offset 0 or the full length
    		// gets here, so +1 means the right edge.
    		int x = targetOffset == 0? -1 :  1;
    		int newIndex = grandparent.indexOf(parent) + x;
    		if (newIndex >= 0 && newIndex < grandparent.getChildCount()) {
                returnModel = grandparent.getChild(newIndex);
                parent = grandparent;
                		
    			// Walk sideways past empty identifiers. A plain leaf ends the walk. A composite is
    			// entered from the near side, and the walk repeats at that leaf's level.
    			while (true) {
    				if (WmiModelUtil.isEmptyIdentifierModel(returnModel)) {
    					newIndex += x;

    					if (newIndex >= 0 && newIndex < parent.getChildCount()) {
    						returnModel = parent.getChild(newIndex);

    						// A non-composite, non-space neighbour is examined on the next pass. A
    						// composite or space cannot take the caret directly, so the walk falls
    						// back to the empty identifier just passed.
    						if (!(returnModel instanceof WmiCompositeModel) && !(returnModel instanceof WmiMathSpaceModel)) {
    							// continue looking
    							continue;
    						}
    						// can't be empty, will need to handle caret placement
    						// e.g. for navigating into a fraction's denominator
    						returnModel = parent.getChild(newIndex-x);
    					}
    					// Also reached when the step runs off either end of the parent; the last
    					// empty identifier found is then returned.
    					return returnModel;
    				}

    				if (!(returnModel instanceof WmiCompositeModel)) {
    					return returnModel;
    				}

        			// now work our way depth-first back down
        			// if x=1, we need to go to the leftmost descendant of
        			// the new return model and we need to go to the rightmost
        			// descendant if x=-1
        			if (x == 1) {
        				returnModel = WmiModelUtil.findFirstDescendantLeaf((WmiCompositeModel)returnModel);
        			} else if (x == -1) {
        				returnModel = WmiModelUtil.findLastDescendantLeaf((WmiCompositeModel)returnModel);	
        			}
        			
        			parent = returnModel.getParent();
        			newIndex = parent.indexOf(returnModel);
    			}
    		} 
    	}

    	return returnModel;
    }

	private static boolean isOperatorNotForEdit(WmiModel target, int targetOffset, char insert) throws WmiNoReadAccessException {

		boolean result = false;
		WmiCompositeModel parent = target.getParent();
		
		// There are some operators that should not be edited in particular contexts
		// Check the operators hash table
		if (
			parent instanceof WmiUnderOverModel ||
			parent instanceof WmiUnderModel ||
			parent instanceof WmiOverModel ||
			parent instanceof WmiSubSupModel ||
			parent instanceof WmiSubscriptModel ||
			parent instanceof WmiSuperscriptModel ||
			parent instanceof WmiMathMultiscriptModel) {
			
			if (target instanceof WmiIdentifierModel) {
				String text = ((WmiIdentifierModel)target).getText();
				// Only the two edges of a listed name are restricted. Typing in the middle of the
				// name is always allowed.
				if (operators.containsKey(text) && (targetOffset == 0 || targetOffset == text.length())) {

					char[] allowableChars = (char[])operators.get(text);				
					if (!containsChar(allowableChars, insert)) {
						result = true;
					}
				}
			} else if (target instanceof WmiMathOperatorModel) {
				WmiMathOperatorModel operator = (WmiMathOperatorModel)target;
				WmiMathOperatorModel.WmiMathOperatorAttributeSet attrs = (WmiMathOperatorModel.WmiMathOperatorAttributeSet)(operator.getAttributes());
				// Large operators are restricted at any caret offset, not just at the edges.
				if (attrs.isLargeOp()) {
					result = true;
				}
			}
		}
		
		return result;		
	}
	
	private static boolean containsChar( char[] array, char ch) {
		boolean result = false;
		// A null array contains nothing.
		if (array != null) {
			for (int i = 0; i < array.length && !result; i++) {
				result = (array[i] == ch);
			}
		}
		return result;
	}
	
	protected boolean performHelpInsert(WmiMathDocumentView docView, String text) throws WmiNoReadAccessException, WmiNoWriteAccessException {

        // A null text falls back to the command's own inserted text. True is returned even when
        // both are null and nothing is inserted.
        if (text == null) {
            text = getInsertedText();
        }
        
        if (text != null) {

            WmiCommand command = WmiInsertTokenCommand.INSTANCE;        
            String undoName = command.getResource(UNDO_KEY);
            
            WmiInsertTokenCommand.insertMathToken(text, docView, undoName, false);
        }

        return true;
    }

    private boolean isHelpLookup(WmiMathDocumentView docView) throws WmiNoReadAccessException {

        boolean forHelp = false;

        WmiPositionMarker marker = docView.getPositionMarker();
        if (marker != null) {
            WmiView view = marker.getView();
            WmiCompositeView parent = (view != null? view.getParentView() : null);

            // A help lookup requires the marker's view to sit in an inline view whose first child
            // is text beginning with "?", typed, not a new table cell's "?" placeholder.
            if (parent instanceof WmiInlineView) {
                WmiView firstChild = parent.getChild(0);
                if (firstChild instanceof WmiTextView) {
                    String contents;

                    contents = ((WmiTextView)firstChild).getText();
                    forHelp = contents.startsWith("?") && !((WmiFontAttributeSet) firstChild.getModel().getAttributesForRead()).hasStyle(WmiFontAttributeSet.PLACEHOLDER_STYLE);
                }
            }
        }

        return forHelp;
    }

    /**
     * Insert the text specified into the current selection or at the current position mark.
     * 
     * @param docView The document in which the text should be inserted
     * @param text The text to insert
     * @return true
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException 
     */
    protected static boolean performStringInsert(WmiMathDocumentView docView, String text) throws WmiNoReadAccessException, WmiNoWriteAccessException {

        if (text != null) {
            WmiSelection selection = docView.getSelection();
            if (selection != null) {
                WmiModel[] models = new WmiModel[2];
                int[] offsets = new int[2];

                selection.getModelInterval(models, offsets);
                if ((models[0] != null) && (models[1] != null)) {
                    boolean updateSelection = false;
                    WmiModelPosition startPos = new WmiModelPosition(models[0], offsets[0]);
                    WmiModelPosition endPos = new WmiModelPosition(models[1], offsets[1]);

                    if (models[0] instanceof WmiMathStringModel) {
                        startPos = ((WmiMathStringModel)models[0]).convertToMathText(offsets[0]);
                        updateSelection = true;
                    }
                    if (models[1] instanceof WmiMathStringModel) {

                        if (models[1] != models[0]) {
                            endPos = ((WmiMathStringModel)models[1]).convertToMathText(offsets[1]);
                        } else {
                            // When both ends lie in the same string model, the end reuses the
                            // model the start was converted into and keeps the original end
                            // offset.
                            endPos = new WmiModelPosition(startPos.getModel(), offsets[1]);
                        }
                        updateSelection = true;
                    }

                    WmiMathDocumentModel docModel = (WmiMathDocumentModel)docView.getModel();
                    boolean compoundEdit = false;

                    // The conversion and the replacement share one undo step. The document is
                    // updated before the selection is rebuilt on the converted models.
                    if (updateSelection) {
                        compoundEdit = true;
                        docModel.startUndoableEdit(WmiViewPathInterval.undoReplaceSelectionText);
                        try {
                            docModel.update(null);
                        } catch (WmiNoUpdateAccessException nuae) {
                            WmiErrorLog.log(nuae);
                        }

                        WmiViewFactory factory = docView.getViewFactory();
                        WmiSelectionBuilder builder = factory.getSelectionBuilder();

                        selection = builder.createSelection(startPos.getModel(), startPos.getOffset(), endPos.getModel(), endPos.getOffset());
                    }
                    if (selection != null) {
                        selection.replaceSelection(text);
                    }
                    // End compound undoable edit, if one was opened
                    if (compoundEdit) {
                        docModel.endUndoableEdit();
                    }
                }
            } else {
                WmiPositionMarker marker = docView.getPositionMarker();
                WmiView view = (marker != null? marker.getView() : null);

                if (view instanceof WmiTextView) {
                    String encodedContent;
                    String rawContent;
                    int insertOffset;
                    WmiTextModel textModel = (WmiTextModel)view.getModel();

                    insertOffset = marker.getOffset();

                    // Semantics are refreshed before the text is read, so the splice starts from
                    // current content.
                    refreshSemantics(textModel);
                    rawContent = textModel.getText();
                    
                    // This builds the text the model would hold after a plain splice. It is
                    // compared afterwards to detect whether the model re-encoded the insertion.
                    if (insertOffset == 0) {
                        rawContent = text + rawContent;
                    } else if (insertOffset >= rawContent.length()) {
                        rawContent = rawContent + text;
                    } else {
                        rawContent = rawContent.substring(0, insertOffset) + text + 
                                         rawContent.substring(insertOffset);
                    }
                    ((WmiTextView)view).insertString(text, insertOffset);
                    
                    int targetOffset = insertOffset + text.length();

                    if (textModel instanceof WmiAbstractMathTokenModel) {

                        // if the model's text differs from the plain concatenation, realign the caret position
                        WmiAbstractMathTokenModel mathModel = (WmiAbstractMathTokenModel)textModel;
                        encodedContent = mathModel.getText();
                        // The caret is realigned only when the model's text differs from the plain
                        // splice. Otherwise the default end-of-insert offset stands.
                        if (!rawContent.equals(encodedContent)) {                            
                            targetOffset = alignStrings(encodedContent, rawContent, targetOffset);  
                            docView.setPendingPosition(new WmiModelPosition(textModel, targetOffset));
                        }
                    }

                }
            }
        }

        return true;
	}
    
    /**
     * When the typed prefix no longer matches but the suffix does, the offset is measured from the
     * end instead. For example, raw "x<y" at offset 2 against encoded "x&lt;y" gives delta 1 and
     * offset 6 - 1 = 5, just before "y".
     */
    private static int alignStrings(String encoded, String raw, int offset) {
        if (!encoded.startsWith(raw.substring(0, offset)) &&
             encoded.endsWith(raw.substring(offset))) {
            int delta = raw.length() - offset;
            offset = encoded.length() - delta;
        }

        return offset;
    }

    protected static boolean isStringInsert(WmiMathDocumentView docView) throws WmiNoReadAccessException {
        boolean stringInsert = false;

        WmiPositionMarker marker = docView.getPositionMarker();
        WmiSelection selection = docView.getSelection();

        if (selection != null) {
            WmiModel[] models = new WmiModel[2];
            int[] offsets = new int[2];

            selection.getModelInterval(models, offsets);
            if ((models[0] == models[1]) && (models[0] != null)) {
                // A selection counts only when both ends are in the same string or text model.
                if (models[0].getTag() == WmiModelTag.MATH_STRING || models[0].getTag() == WmiModelTag.MATH_TEXT) {
                    stringInsert = true;
                }
            }

        } else if (marker != null) {
            WmiView view = marker.getView();
            WmiModel model = view != null? view.getModel() : null;
            WmiModelTag tag = model != null? model.getTag() : null;

            if (tag == WmiModelTag.MATH_STRING || tag == WmiModelTag.MATH_TEXT) {
                // only positions strictly inside the string count as a string insert
                int offset = marker.getOffset(), limit = ((WmiTextModel)model).getLength();

                // A caret at either end of a string or text model is not a string insert, so those
                // positions take the other insertion paths.
                stringInsert = (offset > 0 && offset < limit);
            }
        }

        return stringInsert;
    }
}
