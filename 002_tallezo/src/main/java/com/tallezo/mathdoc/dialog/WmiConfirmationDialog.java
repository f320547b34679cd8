/*
 * Lays out a confirmation dialog: a subclass-supplied content panel at the top-left, with a row
 * below it holding a "do not ask" checkbox, a smaller reset-information label and right-aligned
 * OK/Cancel buttons. The WmiDialog constructor calls initializeDialog, which sets the border, then
 * calls layoutDialog, which runs addComponents and pack. addComponents measures the bottom row to
 * size the content pane. paint then draws a gray separator line just above the checkbox.
 */
package com.tallezo.mathdoc.dialog;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

/**
* A dialog with a <b>Do not ask</b> checkbox and a reset information label below its content.  This
* class seperates out the OK/Cancel buttons.
*/

public abstract class WmiConfirmationDialog extends WmiDialog {

    /**
     * Keys looked up through mapResourceKey; when no bundle has them, the raw key text is shown.
     */
    private static final String DO_NOT_ASK_KEY = "DO_NOT_ASK";
    private static final String RESET_INFO_KEY = "RESET_INFO";

    /**
     * Pixels added between the label width and the button panel width when the bottom row's width
     * is computed.
     */
    private static final int MIN_BUTTON_OFFSET = 48;
    private static final int SEPERATOR_OFFSET = 5;

    /**
     * Set to the checkbox in createCommonComponentSet; while it is null, paint draws no separator
     * line.
     */
    private JComponent seperatorReference;

    /**
    *
    * @param frame      The parent frame.
    */
    public WmiConfirmationDialog(JFrame frame){
        super(frame);
    }
    public WmiConfirmationDialog(JDialog dialog){
        super(dialog);
    }

    /**
     * It is cleared before layoutDialog, so paint draws no line until the bottom row has been
     * built.
     */
    protected void initializeDialog() {
        seperatorReference = null;
        super.initializeDialog();
        layoutDialog();
    }


    protected void addComponents(){
        SpringLayout dlgLayout = new SpringLayout();

        getContentPane().setLayout(dlgLayout);
        JPanel content = createContentPanel();
        Dimension dContent = content.getPreferredSize();



        getContentPane().add(content);
        dlgLayout.putConstraint(SpringLayout.NORTH, content, 0, SpringLayout.NORTH, getContentPane());
        dlgLayout.putConstraint(SpringLayout.WEST, content, 0, SpringLayout.WEST, getContentPane());

        Dimension dCommon = createCommonComponentSet(getContentPane(), dlgLayout);
        int correction = 0;
        // If the bottom row is wider than the content, the pane's east edge is pushed out by the
        // difference; for example, content 300 and row 408 give a correction of 108.
        if (dCommon.width > dContent.width){
            correction = dCommon.width - dContent.width;
        }


        dlgLayout.putConstraint(SpringLayout.EAST, getContentPane(), correction, SpringLayout.EAST, content);
        // The extra 32 pixels leave room below the content for the bottom row's height.
        dlgLayout.putConstraint(SpringLayout.SOUTH, getContentPane(), dCommon.height + 32, SpringLayout.SOUTH, content);
    }



    protected abstract JPanel createContentPanel();


    /**
     * The label sits 25 pixels from the left and 5 from the bottom; the checkbox sits 25 pixels
     * further left, with its bottom 3 pixels below the label's top.
     */
    protected Dimension createCommonComponentSet(Container cp, SpringLayout cpLayout){
        JLabel rl = new JLabel(mapResourceKey(RESET_INFO_KEY));
        Font fnt = rl.getFont();
        // For example, a 12-point font becomes 10-point.
        Font newFont = fnt.deriveFont((float) (fnt.getSize() - 2.0)); // make this smaller than the default font

        rl.setFont(newFont);
        cp.add(rl);
        cpLayout.putConstraint(SpringLayout.WEST, rl, 25, SpringLayout.WEST, cp);
        cpLayout.putConstraint(SpringLayout.SOUTH, rl, -5, SpringLayout.SOUTH, cp);

        JCheckBox cb = new JCheckBox();
        cb.setText(mapResourceKey(DO_NOT_ASK_KEY));
        cp.add(cb);
        cpLayout.putConstraint(SpringLayout.WEST, cb, -25, SpringLayout.WEST, rl);
        cpLayout.putConstraint(SpringLayout.SOUTH, cb, 3, SpringLayout.NORTH, rl);

        seperatorReference = cb;

        JPanel btPanel = createDismissalButtons();
        cp.add(btPanel);
        cpLayout.putConstraint(SpringLayout.EAST, btPanel, 0, SpringLayout.EAST, cp);
        cpLayout.putConstraint(SpringLayout.NORTH, btPanel, 0, SpringLayout.NORTH, cb);

        // Lays out the container now so the bounds read below are real sizes, before the dialog is
        // packed.
        cpLayout.layoutContainer(cp);
        Rectangle cbRect = cb.getBounds();
        Rectangle rlRect = rl.getBounds();
        Rectangle btRect = btPanel.getBounds();

        // For example, a 200-pixel label and a 160-pixel button panel give 200 + 48 + 160 = 408.
        int width = rlRect.width + MIN_BUTTON_OFFSET + btRect.width;

        Rectangle boundingRect = new Rectangle();
        Rectangle.union(cbRect, rlRect, boundingRect);
        Rectangle.union(boundingRect, btRect, boundingRect);

        return new Dimension(width, boundingRect.height);
    }


    protected JPanel createDismissalButtons(){
        // These calls store okButton and cancelButton, so createDefaultButtonsPanel reuses them
        // instead of building new ones.
        createOKButton();
        createCancelButton();
        return createDefaultButtonsPanel();
    }


    public void paint(Graphics g){
        super.paint(g);
        if (seperatorReference != null){
            Rectangle contentRect = new Rectangle(0, 0, getWidth(), getHeight());
            Insets ins = getRootPane().getInsets();
            Point panelLoc = seperatorReference.getLocation();
            int x1 = contentRect.x + ins.left;
            int x2 = contentRect.x + contentRect.width - ins.right;
            // The line sits SEPERATOR_OFFSET pixels above the checkbox, shifted by the window origin
            // and the root pane's top border.
            int y = panelLoc.y + contentRect.y + ins.top - SEPERATOR_OFFSET;
            g.setColor(Color.GRAY);
            g.drawLine(x1, y, x2, y);
        }
    }

}
