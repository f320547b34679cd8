package com.tallezo.mathdoc.components;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A square button drawn by <code>WmiButtonUI</code>.
 */
public class WmiButton extends JButton
{
    public WmiButton(Icon icon)
    {
        super(icon);
    }

    /**
     * Keeps the rounded gradient look when the look and feel changes.
     */
    public void updateUI()
    {
        setUI(new WmiButtonUI());
    }
}
