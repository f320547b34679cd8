package com.tallezo.mathdoc.controller.format;

import com.tallezo.mathdoc.model.WmiAttributeSet;

public class WmiFormatMathRationalThinnerCommand extends WmiFormatMathRationalCommand {

    public WmiFormatMathRationalThinnerCommand() {
        super("format.rational.line.thinner");
    }

    // for the given rational object, decrease the linethickness
    public WmiAttributeSet modifyAttribute(WmiAttributeSet attrs){
        // A missing or non-String thickness is left alone.
        Object attr = attrs.getAttribute("linethickness");
        if (attr instanceof String){
            try{
                int thick = Integer.parseInt((String)attr);
                // The decrement happens before the comparison and clamps at zero: "1" becomes "0",
                // "0" stays "0", and "-3" becomes "0".
                thick =  (--thick < 0 ? 0 : thick);
                attrs.addAttribute("linethickness", Integer.toString(thick));
            }catch(NumberFormatException nfe){
                // must be some invalid string; just set line thickness to 1
                attrs.addAttribute("linethickness", "1");
            }
        }
        return attrs;
    }
}
