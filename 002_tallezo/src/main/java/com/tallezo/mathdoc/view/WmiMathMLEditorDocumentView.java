/*
 * Editing variant of the MathML document view that sends each listed math model tag to one shared
 * controller builder and installs editing listeners. Its createListeners override runs from inside
 * the superclass constructor, before either constructor here adds the controller mappings. Italic
 * mode and identifier characters are passed to static methods of the identifier model and the
 * tokenizer, not kept on this view. Popup requests and menu closing act only when a context menu
 * manager is present.
 */
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.components.WmiMathMLContextMenuManager;
import com.tallezo.mathdoc.components.WmiMathMLEditorButtonMenuEnabledView;
import com.tallezo.mathdoc.controller.WmiControllerBuilder;
import com.tallezo.mathdoc.controller.WmiIndexedViewFactory;
import com.tallezo.mathdoc.controller.WmiInputMethodRequestHandler;
import com.tallezo.mathdoc.controller.WmiMathDocumentKeyListener;
import com.tallezo.mathdoc.controller.WmiMathMLEditorMouseListener;
import com.tallezo.mathdoc.controller.WmiReflectingControllerBuilder;
import com.tallezo.mathdoc.controller.WmiViewFactory;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.math.MathTokenizer;
import com.tallezo.mathdoc.model.math.WmiIdentifierModel;
import com.tallezo.util.RuntimePlatform;

import java.awt.event.MouseEvent;

public class WmiMathMLEditorDocumentView extends WmiMathMLDocumentView
    implements WmiMathMLEditorButtonMenuEnabledView
{
    
    /**
     * This implicitly runs the superclass no-argument constructor first. That constructor builds a
     * new MathML model with a null style factory and calls createListeners, which dispatches to
     * the override below, and only then are the mappings added.
     */
    public WmiMathMLEditorDocumentView()
    {
        addMappings();
    }
    
    
    public WmiMathMLEditorDocumentView(WmiMathDocumentModel modelDocument, WmiViewFactory styleFactory)
    {
        super(modelDocument, styleFactory);
        
        addMappings();
    }    
    
    
    /**
     * The view factory must be a WmiIndexedViewFactory, otherwise the cast throws
     * ClassCastException while the view is being constructed.
     */
    private void addMappings()
    {
        WmiIndexedViewFactory factory = (WmiIndexedViewFactory)getViewFactory();
        
        // The controller is named by a class-name string, so renaming or moving that class is not
        // caught at compile time. The one builder instance is reused for every math tag mapped
        // below.
        WmiControllerBuilder mathController = new WmiReflectingControllerBuilder("com.tallezo.mathdoc.controller.WmiMathController");
        factory.addControllerMapping(WmiModelTag.MATH_ROW, mathController);
        
        factory.addControllerMapping(WmiModelTag.MATH_FRAC, mathController);
        factory.addControllerMapping(WmiModelTag.MATH_NROOT, mathController);
        factory.addControllerMapping(WmiModelTag.MATH_SQUARE_ROOT, mathController);
        factory.addControllerMapping(WmiModelTag.MATH_SUPERSCRIPT, mathController);
        factory.addControllerMapping(WmiModelTag.MATH_SUBSCRIPT, mathController);
        factory.addControllerMapping(WmiModelTag.MATH_UNDER_OVER, mathController);
        factory.addControllerMapping(WmiModelTag.MATH_OVER, mathController);
        factory.addControllerMapping(WmiModelTag.MATH_UNDER, mathController);
        factory.addControllerMapping(WmiModelTag.MATH_SUB_SUP, mathController);

        factory.addControllerMapping(WmiModelTag.MATH_OPERATOR, mathController);
        factory.addControllerMapping(WmiModelTag.MATH_IDENTIFIER, mathController);
        factory.addControllerMapping(WmiModelTag.MATH_SPACE, mathController);
        factory.addControllerMapping(WmiModelTag.MATH_TEXT, mathController);
        factory.addControllerMapping(WmiModelTag.MATH_TABLE, mathController);
        factory.addControllerMapping(WmiModelTag.MATH_TABLE_ROW, mathController);
        factory.addControllerMapping(WmiModelTag.MATH_TABLE_CELL, mathController);
        factory.addControllerMapping(WmiModelTag.MATH_NUMERIC, mathController);
        factory.addControllerMapping(WmiModelTag.MATH_ACTION, mathController);
        factory.addControllerMapping(WmiModelTag.MATH_GLYPH, mathController);  
    }
    
    
    /**
     * Unlike the parent version, the mouse listener is kept only in a local, so
     * documentMouseListener is not assigned here. The key listener is the general document key
     * listener rather than the MathML one.
     */
    protected void createListeners()
    {
        //
        // Set up Mouse and Keyboad Listeners
        //
        WmiMathMLEditorMouseListener mouseListener = new WmiMathMLEditorMouseListener(this);
        this.addMouseListener(mouseListener);
        this.addMouseMotionListener(mouseListener);

        // Define a keyboard listener
        this.documentKeyListener = new WmiMathDocumentKeyListener(this);
        this.addKeyListener(this.documentKeyListener);

        // Register to listen for focus events on the document view
        this.addFocusListener(this);


        // On platforms other than Windows and Mac no handler is created here, and the existing
        // inputHandler value is registered unchanged.
        if (RuntimePlatform.isWindows() || RuntimePlatform.isMac()) {
            this.inputHandler = new WmiInputMethodRequestHandler(this);
        }     
        this.addInputMethodListener(this.inputHandler);
    }
    
    
    /**
     * The flag goes to a static method of the identifier model, so this view stores nothing.
     */
    public void initializeItalicsMode(boolean italicMode)
    {
        WmiIdentifierModel.setUseItalics(italicMode);
    }

    /**
     * The character is registered through a static tokenizer method, so this view stores nothing.
     */
    public void registerIdentifierCharacter(char c)
    {
        MathTokenizer.registerIdentifierCharacter(c);
    }

    
    /**
     * Without a context menu manager the request is dropped, including the superclass handling.
     * With one, the superclass handles the request first and the manager is notified afterwards.
     */
    public void notifyPopupRequest(WmiView view, MouseEvent e)
    {
        if (this.contextManager != null) {
            super.notifyPopupRequest(view, e);
            this.contextManager.popupRequestNotification(this, e);
        }
    }

    /**
     * Any context manager set on this view must be a WmiMathMLContextMenuManager, or the cast
     * throws ClassCastException.
     */
    public void popdownMenu()
    {
        if (this.contextManager != null) {
            ((WmiMathMLContextMenuManager)this.contextManager).popdownMenu();
        }
    }

    public void notifyMouseClick()
    {
        // Just make ourself the active document view
        setActiveDocumentView(this);
    }    
}
