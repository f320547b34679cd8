/*
 * Parses a MathML-style dimension string such as "2.5em" into a float amount and a lower-case unit
 * name, keeping a reference to a default unit supplied by the caller. Instances are built only
 * through createDimension, and equals and hashCode make two dimensions with the same amount and
 * unit interchangeable.
 */
package com.tallezo.mathdoc.model.math;

public class WmiDimensionUnit {

    public final static String EM_UNIT = "em";
    public final static String EX_UNIT = "ex";
    public final static String PIXEL_UNIT = "px";
    public final static String INCH_UNIT = "in";
    public final static String CENTIMETRE_UNIT = "cm";
    public final static String CM_UNIT = "cm";
    public final static String MILLIMETRE_UNIT = "mm";
    public final static String MM_UNIT = "mm";
    public final static String POINT_UNIT = "pt";
    public final static String PICA_UNIT = "pc";
    public final static String PERCENT_UNIT = "%";

    public final static int PICAS_TO_PIXELS = 12;
    public final static int INCHES_TO_PIXELS = 72;
    public final static float CENTIMETRES_TO_PIXELS = 28.346457f;
    public final static int CM_TO_MM = 10;
                
    public final static int PERCENT = 100;

    
    /**
     * Amount expressed in the unit below; stays 0 when the numeric part cannot be parsed.
     */
    protected float unitsValue = 0;
    protected String unit;
    /**
     * Carried along for callers; equals and hashCode ignore it.
     */
    protected WmiDimensionUnit defaultUnit;
    
    protected WmiDimensionUnit(float value, String units, WmiDimensionUnit defaultUnit) {
        this.unitsValue = value;
        this.unit = units;
        this.defaultUnit = defaultUnit;
    }

    /**
     * Converts the specification from the MathML definition of a dimension to a flat width with specified units. 
     * 
     * @param specification
     *          A MathML dimension
     * @return
     *          A WmiDimensionUnit object containing the width and units
     */
    public static WmiDimensionUnit createDimension(String specification, WmiDimensionUnit defaultUnit) {
        
        // A null or empty specification yields null rather than a dimension.
        WmiDimensionUnit newUnit = null;
        
        if ((specification != null) && (specification.length() > 0)) {
            
            int lastDigit = 0;
            int strlen = specification.length();
            boolean foundDigit = false;
            // Records the last index of any digit or '.', or of a '-' in the first position,
            // anywhere in the string.
            for(int i=0; i < strlen; i++){
                char ch = specification.charAt(i);
                if (Character.isDigit(ch) || (ch == '.') || ((i == 0) && (ch == '-'))){
                    lastDigit = i;
                    foundDigit = true;
                }
            }
                        
            // For "2.5em", lastDigit is 2, so digits is "2.5" and the unit is "em".
            String digits = specification.substring(0,lastDigit+1);
            float unitsValue = 0;
            // A NumberFormatException is swallowed, leaving the amount at 0.
            try {
                unitsValue = Float.parseFloat(digits);
            } catch (NumberFormatException e) {}
            
            String units;
            if (foundDigit) {
                units = specification.substring(lastDigit+1).trim();
            } else {
                // With no numeric part the whole string is the unit and the amount is 1, so "em"
                // means 1em.
                units = specification;
                unitsValue = 1;
            }
            
            // Lower-casing makes "PX" and "px" compare equal.
            units = units.toLowerCase();
            
            newUnit = new WmiDimensionUnit(unitsValue, units, defaultUnit);
        }
        
        return(newUnit);
    }
    
    public float getUnitsValue() {
        return (unitsValue);
    }
    
    public String getUnit() {
        return (unit);
    }
    public WmiDimensionUnit getDefaultUnit() {
        return defaultUnit;
    }
    
    /**
     * An amount of 2.5 with unit "em" gives "2.5em"; a whole amount prints as "1.0em" because a
     * float is appended.
     */
    public String toString() {
        StringBuffer val = new StringBuffer();
        val.append(this.unitsValue);
        if(this.unit != null){
            val.append(this.unit);
        }
        return val.toString();
    }

    public boolean equals(Object obj){
        boolean equal = false;

        if (this == obj) {
            equal = true;
        } else if (obj instanceof WmiDimensionUnit) {
            WmiDimensionUnit ref = (WmiDimensionUnit) obj;

            // Amounts must match exactly as floats before units are compared.
            equal = (this.unitsValue == ref.unitsValue);
            if (equal) {
                if ((this.unit != null) && (ref.unit != null)) {
                    equal = this.unit.equals(ref.unit);
                } else {
                    // Two null units count as equal; a null and a non-null unit do not.
                    equal = (this.unit == ref.unit);
                }
            }
        }

        return equal;
    }

    public int hashCode(){
        // Mixes the same two fields that equals compares.
        int code = Float.floatToIntBits(unitsValue);

        if (this.unit != null) {
            code ^= this.unit.hashCode();
        }

        return code;
    }
}
