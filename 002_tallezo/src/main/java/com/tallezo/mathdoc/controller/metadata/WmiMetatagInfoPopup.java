package com.tallezo.mathdoc.controller.metadata;

import com.tallezo.mathdoc.components.WmiSmoothFadeContainer;
import com.tallezo.mathdoc.model.WmiMetatag;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * The small panel that fades in over the document when the mouse rests on a metatag
 * marker, telling the tag's category and name.
 */
public class WmiMetatagInfoPopup extends WmiSmoothFadeContainer
{
    private static final Color BACKGROUND = new Color(255, 255, 225);

    public WmiMetatagInfoPopup(WmiMathDocumentView docView, WmiMetatag tag)
    {
        super(docView, true);
        setLayout(new BorderLayout());
        JLabel label = new JLabel(tag.getCategory() + ": " + tag.getName());
        label.setOpaque(true);
        label.setBackground(BACKGROUND);
        label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
            BorderFactory.createEmptyBorder(2, 4, 2, 4)));
        add(label, BorderLayout.CENTER);
        setSize(label.getPreferredSize());
    }
}
