/*
 * Wraps a JList in a scroll pane and offers a small set of list operations. When an update link is
 * given, each non-empty selection change is pushed to it, so that a linked control such as a text
 * field can show the chosen item. Every other method works through the list field that
 * addComponents creates, so the constructors must run it first.
 */
package com.tallezo.mathdoc.dialog;

import com.tallezo.util.RuntimePlatform;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.awt.event.MouseListener;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class WmiDialogListBoxPanel extends JPanel {
    private final static int PANEL_BORDER = 5;
    protected JList list;
    /**
     * Optional receiver of selected values. It must be set before addComponents runs, because the
     * selection listener is registered only if it is non-null at that moment.
     */
    protected WmiDialogUpdateLink link = null;

    public WmiDialogListBoxPanel(int visibleRows, Object[] listData) {
        this(visibleRows, listData, null);
    }

    public WmiDialogListBoxPanel(int visibleRows, Object[] listData,
                                 WmiDialogUpdateLink updateLink) {
        this.link = updateLink;
        addComponents(visibleRows, listData);
    }

    protected void addComponents(int visibleRows, Object[] listData) {
        list = new JList(listData);
        list.setVisibleRowCount(visibleRows);
        
        JScrollPane scrollPane = new JScrollPane(list);
        
        // On a Mac the vertical scroll bar is always shown, and the scroll pane sits in the south
        // of a BorderLayout with a 5-pixel vertical gap. Elsewhere the pane fills the whole panel
        // and grows with it in both directions, because of the BOTH fill and the weights of 1.
        if (RuntimePlatform.isMac()) {
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            LayoutManager listBoxLayout = new BorderLayout();
            this.setLayout(listBoxLayout);
            ((BorderLayout)listBoxLayout).setVgap(PANEL_BORDER);
            this.add(scrollPane, BorderLayout.SOUTH);
        } else {
            LayoutManager listBoxLayout = new GridBagLayout();
            this.setLayout(listBoxLayout);
            GridBagConstraints c = new GridBagConstraints();
            c.gridy = 0;
            c.fill = GridBagConstraints.BOTH;
            c.gridx = 0;
            c.weightx = 1;
            c.weighty = 1;
            ((GridBagLayout)listBoxLayout).setConstraints(scrollPane, c);
            this.add(scrollPane);
        }
        
        
        
        if (link != null) {
            this.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent event) {
                    // Clearing the selection also fires this event; the check keeps a null from
                    // being passed to the link.
                    if (!list.isSelectionEmpty())
                        link.updateValue(list.getSelectedValue());
                }
            });
        }
    }

    public void addListSelectionListener(ListSelectionListener listener) {
        list.addListSelectionListener(listener);
    }

    public void addListMouseListener(MouseListener listener) {
        list.addMouseListener(listener);
    }
    
    /**
     * Copies the model's items into a new array in display order; an empty model yields an empty
     * array.
     */
    public Object[] getListData() {
        ListModel model = list.getModel();
        Object[] items = new Object[model.getSize()];
        
        for (int i = 0; i < items.length; i++) {
            items[i] = model.getElementAt(i);
        }
        
        return items;
    }

    public Object getSelection() {
        return(list.getSelectedValue());
    }

    public void setListData(Object[] listData) {
        list.removeAll();
        // With a null argument the current items stay in the list.
        if (listData != null)
            list.setListData(listData);
    }

    public void setListRenderer(ListCellRenderer renderer) {
    	list.setCellRenderer(renderer);
    }

    /**
     * stable is passed to JList as its scroll flag, so when true the list scrolls to show the
     * value. A null value, or one not in the list, leaves nothing selected.
     */
    public void setSelection(Object newValue, boolean stable) {
        list.setSelectedValue(newValue, stable);
    }
}
