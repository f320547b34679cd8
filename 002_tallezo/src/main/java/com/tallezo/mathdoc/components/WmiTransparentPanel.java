package com.tallezo.mathdoc.components;

import java.awt.Graphics;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public class WmiTransparentPanel extends JPanel
{   
    public WmiTransparentPanel()
    {
        super();
        setOpaque(false);
    }

    public WmiTransparentPanel(LayoutManager manager)
    {
        super(manager);
        setOpaque(false);
    }

    protected void paintComponent(Graphics g)
    {
        // do nothing, doesnt paint the background wich gives us the
        // tranaparent property
    }

    /**
     * Only the children are drawn. Background and border are skipped even if the panel is later
     * made opaque.
     */
    public void paint(Graphics g)
    {
        paintChildren(g);
    }
}
