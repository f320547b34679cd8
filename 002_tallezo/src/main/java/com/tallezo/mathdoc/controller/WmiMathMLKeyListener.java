package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.controller.edit.WmiMathDocumentEditCopy;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

/**
 * The MathML key listener suppresses character input. Only the
 * copy command is performed; other keys pressed without a
 * control, meta or alt modifier cause a beep.
 */
public class WmiMathMLKeyListener extends WmiMathDocumentKeyListener
{

    public WmiMathMLKeyListener(WmiMathDocumentView newRootView)
    {
        super(newRootView);
    }


    /**
     * Typed characters are dropped so no text can be entered into the view.
     */
    @Override
    public void keyTyped(KeyEvent e)
    {
        // Suppress input to the MathDocumentView.
    }


    @Override
    public void keyPressed(KeyEvent e)
    {
        if (!e.isConsumed()) {
            WmiCommandProxy command = WmiCommand.getCommandProxy(e);

            // Copy is recognised by the type of the command instance. Consuming the event stops
            // any other handler from also processing the copy keystroke.
            if (command != null && command.getInstance() instanceof WmiMathDocumentEditCopy) {
                // On copy, fire the WmiMathDocumentEditCopy command directly
                // so that the MathML output is placed on the clipboard.
                command.actionPerformed(new ActionEvent(e.getSource(),
                    ActionEvent.ACTION_PERFORMED,
                    command.getInstance().toString(),
                    e.getModifiers())
                );
                e.consume();
            } 
            else if (!e.isControlDown() && !e.isMetaDown() && !e.isAltDown()) {
                Toolkit.getDefaultToolkit().beep();
            }
        }
    }


    @Override
    public void keyReleased(KeyEvent e)
    {
        // Suppress input to the MathDocumentView.
    }
}
