/*
 * Lays out a fixed set of components in a single row or a single column, with spacing that depends
 * on whether the program runs on a Mac. Every column and every non-Mac row uses an equal-cell
 * GridLayout. A Mac row uses GridBagLayout instead, so each member keeps its own preferred width
 * and the gap is carried as a right inset on each cell.
 */
package com.tallezo.mathdoc.dialog;

import com.tallezo.util.RuntimePlatform;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JPanel;

public class WmiDialogGroupPanel extends JPanel {
    public WmiDialogGroupPanel(Component[] members,
                        boolean isRow) {
        int rows = 0;
        int cols = 0;
        int hgap = 0;
        int vgap = 0;

        // Gaps: a row gets 12 pixels between members on a Mac and 5 elsewhere; a column gets 6 on
        // a Mac and 5 elsewhere.
        if (isRow) {
            rows = 1;
            cols = members.length;
            if (RuntimePlatform.isMac()) {
                hgap = 12;
            } else {
                hgap = 5;
            }
            vgap = 0;
        } else {
            rows = members.length;
            cols = 1;
            hgap = 0;
            if (RuntimePlatform.isMac()) {
                vgap = 6;
            } else {
                vgap = 5;
            }
        }

        boolean useGridLayout = !RuntimePlatform.isMac() || !isRow;
        
        GridBagConstraints g = null;
        
        if (useGridLayout) {
            setLayout(new GridLayout(rows, cols, hgap, vgap));
        } else {
            setLayout(new GridBagLayout());
            g = new GridBagConstraints();
            g.gridx = 0;
            g.gridy = 0;
            // In a Mac row the gap is trailing space on each cell, so with three members the first
            // two each get a 12-pixel right inset.
            g.insets = new Insets(0, 0, 0, hgap);
        }
        for(int i = 0; i < members.length; i++){
            if (useGridLayout) {
                add(members[i]);
            } else {
                if (i == members.length - 1) {
                    // last component -- unset the right insets
                    g.insets = new Insets(0, 0, 0, 0);
                }
                add(members[i], g);
                // The same constraints object is reused, because GridBagLayout keeps its own copy
                // on each add, so moving gridx here places the next member in the next cell.
                if (isRow) {
                    g.gridx++;
                } else {
                    g.gridy++;
                }
            }
        }
    }
}
