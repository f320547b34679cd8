/*
 * Shows point-probe coordinates in a read-only text field as "x , y". Each number gets a precision
 * chosen from its magnitude, and both halves are padded to suit the field's current width.
 * update2dPoint shows either a localized error message, fetched lazily and written only when the
 * previous update was not an error, or the formatted pair; clear resets that state. All instances
 * share one static DecimalFormat whose pattern is replaced on each call.
 */
package com.tallezo.mathdoc.components;

import com.tallezo.mathdoc.util.WmiResourcePackage;

import java.awt.FontMetrics;
import java.text.DecimalFormat;
import java.util.Arrays;

import javax.swing.JTextField;

/**
 * WmiPointProbeField is a small text field intended to show the current 
 * coordinates of the point-probe.
 */
public class WmiPointProbeField extends JTextField implements WmiComponent {

	private static DecimalFormat formatter = new DecimalFormat();
	
    private static String ERROR_MESSAGE = "Point_Probe_Error";

	/*
	 * Format the supplied value appropriately. 
	 */
	private static String formatValue(double value) {
		String formattedString = String.valueOf(value);		
		formatter.applyPattern(getPattern(value));
		formattedString = formatter.format(value);		
		return formattedString;
	}
	
	/*
	 * Constructs an appropriate decimal formatting pattern depending on the 
	 * magnitude of the value.
	 */
	private static String getPattern(double value) {
		StringBuffer sb = new StringBuffer("0.");
		if (Math.abs(value) != 0) {
			//Pick the most precise pattern.
			int n = 2-(int)(Math.log(Math.abs(value))/Math.log(10));
			for(int i = 0; i < Math.min(8,Math.abs(n)); i++) {
				sb.append('#');
			}
		}
		return sb.toString();
	}
	
	private String errorMessage = null;
	private WmiResourcePackage resources = null;
	
    private boolean lastUpdateWasError = false;
    
    /**
     * Instantiate a new WmiPointProbeField.
     * @param resourceLocation Localised resources for this field.
     */
	public WmiPointProbeField(String resourceLocation) {
        super(10);
        this.setEditable(false);
        this.resources = WmiResourcePackage.getResourcePackage(resourceLocation);
    }

	public void update2dPoint(double x, double y, boolean showErrorMsg) {
        if (showErrorMsg) {
            // Only the first of consecutive error updates writes text; later ones leave it, and
            // the message is loaded from resources on first need.
            if (!this.lastUpdateWasError) {
                this.lastUpdateWasError = true;
                if (this.errorMessage == null) {
                	this.errorMessage = resources.getStringForKey(WmiPointProbeField.ERROR_MESSAGE);
                }
                this.setText(errorMessage);
            }
        } else {
            this.lastUpdateWasError = false;
            String msg = this.createMessage(formatValue(x), formatValue(y));
            this.setText(msg);
        }
        // Keeps the start of the text in view.
        this.setCaretPosition(0);
    }
	
	/**
	 * Clears the PointProbe field.
	 */
    public void clear() {
        this.setText("");
        this.lastUpdateWasError = false;
    }
    
    private String createMessage(String x, String y) {
        StringBuffer retVal = new StringBuffer();
        String sep = " , ";
        FontMetrics metrics = this.getFontMetrics(this.getFont());
        int charWidth = metrics.stringWidth("m");
        // Estimates capacity from the width of "m": a 120-pixel field with a 10-pixel "m" fits 12
        // chars, leaving (12-3)/2 = 4 for each coordinate.
        int maxChars = this.getSize().width / charWidth;
        int maxWidth = (maxChars - sep.length()) / 2;

        retVal.append(this.checkLength(x, maxWidth, false));
        retVal.append(sep);
        retVal.append(this.checkLength(y, maxWidth, true));

        return retVal.toString();
    }
  
    /**
     * Pads with spaces up to minLength, at the end when append is true and otherwise at the front;
     * longer strings are returned whole.
     */
    private String checkLength(String str, int minLength, boolean append) {
        String paddedString = str;
        int len = str.length();
        if (len < minLength) {
            StringBuffer buffer = new StringBuffer(str);
            char[] pad = new char[minLength - len];
            Arrays.fill(pad, ' ');
            if (append) {
                buffer.append(pad);
            } else {
                buffer.insert(0, pad);
            }
            paddedString = buffer.toString();
        }
        return paddedString;
    }

	/**
	 * De-allocate resources associated with this field.
	 */
	@Override
	public void dispose() {
		errorMessage = null;
		resources = null;
	}
    
}
