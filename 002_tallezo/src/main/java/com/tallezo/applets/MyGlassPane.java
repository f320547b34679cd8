/*
 * Transparent overlay panel that switches between a watermark label and a warning panel, both of
 * which must be supplied through the setters before any show or hide call. Children stack
 * vertically and no background is painted. waterMarkVisible remembers whether the watermark was
 * last shown, so hideWarning restores it only in that case.
 */
package com.tallezo.applets;

import java.awt.Graphics;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MyGlassPane extends JPanel
{
	private static final long serialVersionUID = 1L;
	JLabel waterMarkLabel = null;
	boolean waterMarkVisible = true;
	JPanel warningPanel = null;
	
    MathMLEditor applet;
    
    protected void paintComponent(Graphics g) {
        //Do nothing: we don't want to paint the background.
    }

    public MyGlassPane(MathMLEditor applet) {
        this.applet = applet;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);

    }
    
    
    public void showWaterMark() {
    	this.warningPanel.setVisible(false);
    	waterMarkLabel.setVisible(true);
    	waterMarkVisible = true;
    	repaint();
    }
    
    public void hideWaterMark() {
    	waterMarkLabel.setVisible(false);
    	waterMarkVisible = false;
    	repaint();
    }
    
    /**
     * Hides the watermark without clearing waterMarkVisible, so hideWarning can bring it back.
     */
    public void showWarning() {
    	this.waterMarkLabel.setVisible(false);
    	warningPanel.setVisible(true);
    	repaint();
    }
    
    public void hideWarning() {
    	warningPanel.setVisible(false);
    	// re-enable watermark label if it was showing
    	if (waterMarkVisible) {
    		this.waterMarkLabel.setVisible(true);
    	}
    	repaint();
    }

	public JLabel getWaterMarkLabel() {
		return waterMarkLabel;
	}

	public void setWaterMarkLabel(JLabel waterMarkLabel) {
		this.waterMarkLabel = waterMarkLabel;
	}



	public JPanel getWarningPanel() {
		return warningPanel;
	}

	public void setWarningPanel(JPanel warningPanel) {
		this.warningPanel = warningPanel;
	}
	
	
}
