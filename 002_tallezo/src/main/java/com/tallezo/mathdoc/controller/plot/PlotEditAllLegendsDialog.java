/*
 * Lets the user pick one entry of a plot legend and then opens that entry's popup editor. While
 * holding a read lock on the document, `addComponents` collects the legend's entry models and
 * fills the combo box with a default label for each one. Combo index i and `entryModels[i]` refer
 * to the same entry. On OK, `okAction` maps the chosen entry model to its view and calls
 * `createPopupEditor` on a `G2DDrawingContainerView`, using either that view or its first matching
 * descendant. The constructors set `legendModel` and `currentDocView` before `layoutDialog()`,
 * because `addComponents` reads both fields.
 */
package com.tallezo.mathdoc.controller.plot;

import com.tallezo.mathdoc.dialog.WmiDialog;
import com.tallezo.mathdoc.dialog.WmiDialogLabel;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.plot.AbstractPlot2DComponentModel;
import com.tallezo.mathdoc.model.plot.Plot2DLegendEntryModel;
import com.tallezo.mathdoc.model.plot.Plot2DLegendModel;
import com.tallezo.mathdoc.model.plot.PlotModelTag;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.graphics2d.G2DDrawingContainerView;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * Dialog for choosing a plot legend entry to edit.
 */
public class PlotEditAllLegendsDialog extends WmiDialog implements ActionListener, KeyListener
{
    private final static String PLOT_LEGEND_EDIT_UNDO = "Plot.Legend.EDIT.undo";
    private final static String LABEL_LEGEND_OBJECT = "Plot.Legend.EDIT.label-legend-object";
    private final static String LABEL_LEGEND_MESSAGE = "Plot.Legend.EDIT.label-legend-message";

    private final static String TITLE = "Plot.Legend.EDIT.title";

    /**
     * Same resource path as the plot commands, so `getResourcePath` makes this dialog look up its
     * keys in the plot resources.
     */
    private final static String RESOURCES = PlotCommand.RESOURCES;

    private WmiMathDocumentView currentDocView;

    private JComboBox combo;
    private JLabel message;

    /**
     * Holds the component each legend entry stands for, filled in the same order as `entryModels`.
     */
    private AbstractPlot2DComponentModel[] legendableModels;
    private Plot2DLegendModel legendModel;

    /**
     * Entry models in the order they were collected; the combo item at index i is the label for
     * element i.
     */
    Plot2DLegendEntryModel[] entryModels;

    /**
     * Cached on first use in `okAction`, so the class is looked up by name at most once.
     */
    static Class g2DDrawingContainerViewClass;


    public PlotEditAllLegendsDialog(Frame frame, WmiMathDocumentView docView, Plot2DLegendModel model)
    {
        super(frame);

        this.setTitle(TITLE);
        this.legendModel = model;
        this.currentDocView = docView;

        this.layoutDialog();
    }


    public PlotEditAllLegendsDialog(JDialog dlg, WmiMathDocumentView docView, Plot2DLegendModel model)
    {
        super(dlg);

        this.setTitle(TITLE);
        this.legendModel = model;
        this.currentDocView = docView;

        this.layoutDialog();
    }


    protected void addComponents()
    {

        Container mainPanel = this.getContentPane();
        mainPanel.setLayout(new GridBagLayout());

        // The combo starts empty; items are added only when the document read lock is obtained.
        combo = this.createComboBox(new String[0]);

        if (this.currentDocView != null)
        {
            WmiMathDocumentModel docModel = currentDocView.getModel().getDocument();
            if (docModel != null && WmiModelLock.readLock(docModel, true))
            {
                try
                {
                    ArrayList processedEntryModels = new ArrayList();
                    // Gathers every `PLOT_2D_LEGEND_ENTRY` model under the legend into the list.
                    // For example, a legend with three entries gives arrays of length 3, with
                    // combo items 0 to 2 in the same order.
                    WmiModelUtil.collectModels(
                        legendModel,
                        PlotModelTag.PLOT_2D_LEGEND_ENTRY,
                        processedEntryModels);

                    entryModels = new Plot2DLegendEntryModel[processedEntryModels.size()];
                    processedEntryModels.toArray(entryModels);

                    legendableModels = new AbstractPlot2DComponentModel[entryModels.length];
                    for (int i = 0; i < entryModels.length; i++)
                    {
                        legendableModels[i] = entryModels[i].getEntry();
                    }

                    for (int i = 0; i < entryModels.length; i++)
                    {
                        String legendLabel = legendModel.getDefaultLegendLabelForModel(entryModels[i].getEntry());

                        combo.addItem(legendLabel);
                    }
                    // The listener is attached after all items are added; its handler does
                    // nothing.
                    combo.addActionListener(this);

                    // Guarded because `JComboBox.setSelectedIndex(0)` throws
                    // `IllegalArgumentException` on an empty combo.
                    if (entryModels.length > 0)
                    {
                        combo.setSelectedIndex(0);

                    }
                } catch (WmiNoReadAccessException e)
                {
                    WmiErrorLog.log(e);
                } finally
                {
                    // Released in `finally`, so the lock is dropped even when reading the legend
                    // fails.
                    WmiModelLock.readUnlock(docModel);
                }

                this.createOKButton();
                this.createCancelButton();
                WmiDialogLabel label = this.createLabel(LABEL_LEGEND_OBJECT);
                WmiDialogLabel label2 = this.createLabel(LABEL_LEGEND_MESSAGE);

                // Builds a grid: row 0 has the label right-aligned in column 0 and the combo
                // across columns 1 to 3. Row 1 has the message across all four columns. Row 2 has
                // glue and the two buttons.
                GridBagConstraints topLevelConstraints = new GridBagConstraints();

                topLevelConstraints.insets = new Insets(5, 0, 5, 0);
                topLevelConstraints.gridx = 0;
                topLevelConstraints.gridy = 0;
                topLevelConstraints.gridwidth = 1;
                topLevelConstraints.fill = GridBagConstraints.NONE;
                topLevelConstraints.anchor = GridBagConstraints.EAST;
                mainPanel.add(label, topLevelConstraints);

                topLevelConstraints.gridx++;

                topLevelConstraints.anchor = GridBagConstraints.WEST;
                topLevelConstraints.gridwidth = 3;
                topLevelConstraints.fill = GridBagConstraints.HORIZONTAL;
                mainPanel.add(combo, topLevelConstraints);

                topLevelConstraints.gridx = 0;
                topLevelConstraints.gridy++;
                topLevelConstraints.anchor = GridBagConstraints.WEST;
                topLevelConstraints.gridwidth = 4;
                topLevelConstraints.fill = GridBagConstraints.HORIZONTAL;
                mainPanel.add(label2, topLevelConstraints);

                topLevelConstraints.gridy++;
                topLevelConstraints.gridwidth = 1;
                topLevelConstraints.gridx = 1;
                topLevelConstraints.weightx = 1.0d;
                topLevelConstraints.anchor = GridBagConstraints.EAST;
                topLevelConstraints.fill = GridBagConstraints.HORIZONTAL;
                // Glue with `weightx` 1 in column 1 takes up spare width, pushing OK (column 2)
                // and Cancel (column 3) to the right edge.
                mainPanel.add(Box.createHorizontalGlue(), topLevelConstraints);

                // `weightx` goes back to 0 and `fill` to `NONE`, so the buttons keep their
                // preferred size instead of sharing the extra width.
                topLevelConstraints.fill = GridBagConstraints.NONE;
                topLevelConstraints.gridx++;
                topLevelConstraints.weightx = 0;
                mainPanel.add(this.okButton, topLevelConstraints);

                topLevelConstraints.gridx++;
                mainPanel.add(this.cancelButton, topLevelConstraints);

                // Sizes the dialog to the preferred sizes of the components just added.
                this.pack();
            }
        }
    }


    protected void okAction()
    {
        int index = combo.getSelectedIndex();
        // `getSelectedIndex` returns -1 when nothing is selected, so both bounds are checked
        // before indexing `entryModels`.
        if (index < entryModels.length && index >= 0 && entryModels[index] != null)
        {
            try
            {
                // Find view for specified model
                WmiView view = WmiViewUtil.modelToView(currentDocView, entryModels[index], 0);

                // The view mapped from the entry model may be the drawing container itself or a
                // view that wraps it. In the second case, the first descendant of the container
                // class is searched for.
                if (view instanceof G2DDrawingContainerView)
                {
                    ((G2DDrawingContainerView)view).createPopupEditor();
                }
                else if (view != null)
                {
                    // Sometimes view is container and not contents
                    view = WmiViewUtil.findFirstDescendantOfClass(
                        view,
                    g2DDrawingContainerViewClass == null ? (g2DDrawingContainerViewClass = classForName(
                        "com.tallezo.mathdoc.view.graphics2d.G2DDrawingContainerView")) : g2DDrawingContainerViewClass);
                    // If no descendant matches, no editor opens and the dialog still runs
                    // `super.okAction()`.
                    if (view != null)
                    {
                        ((G2DDrawingContainerView)view).createPopupEditor();
                    }
                }
            } catch (WmiNoReadAccessException e)
            {
                WmiErrorLog.log(e);
            }
        }
        // Runs whether or not an editor was opened.
        super.okAction();
    }


    protected String getResourcePath()
    {
        return RESOURCES;
    }


    /**
     * Changing the combo selection has no effect here; the choice is read only in `okAction`.
     */
    public void actionPerformed(ActionEvent e)
    {
    // do nothing
    }


    /**
     * The three key handlers do nothing; they exist only because the class implements
     * `KeyListener`.
     */
    public void keyPressed(KeyEvent e)
    {
    // do nothing
    }


    public void keyReleased(KeyEvent e)
    {
    // do nothing
    }


    public void keyTyped(KeyEvent e)
    {
    // do nothing
    }


    /**
     * Wraps the checked `ClassNotFoundException` in an unchecked `NoClassDefFoundError` with the
     * original as its cause. This lets the lookup sit inline in the conditional expression in
     * `okAction`.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
