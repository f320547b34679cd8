package com.tallezo.mathdoc.controller.format;

import com.tallezo.mathdoc.model.WmiAttributeSet;

public class WmiFormatMathRationalThickerCommand extends WmiFormatMathRationalCommand {

    public WmiFormatMathRationalThickerCommand() {
        super("format.rational.line.thicker");
    }

    // for the given rational object, increase the linethickness
    public WmiAttributeSet modifyAttribute(WmiAttributeSet attrs){
        // A missing or non-String thickness is left alone, so a fraction without an explicit value
        // is not thickened.
        Object attr = attrs.getAttribute("linethickness");
        if (attr instanceof String){
            try{
                int thick = Integer.parseInt((String)attr);
                // For example, "2" becomes "3". There is no upper bound.
                thick++;
                attrs.addAttribute("linethickness", Integer.toString(thick));
            }catch(NumberFormatException nfe){
                // must be some invalid string; just set line thickness to 1
                attrs.addAttribute("linethickness", "1");
            }
        }
        return attrs;
    }
}
