package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.mathdoc.model.WmiAttributeSet;

/**
 * <code>G2DDefaultLineAttributeSet</code> is the default line attribute set.
 */
public class G2DDefaultLineAttributeSet extends G2DDefaultAttributeSet implements G2DLineAttributeSet {

    /**
     * All four start null; a null pin means no model fixes that end of the line. The inherited
     * copyAttributes clones shallowly, so a copy shares these objects.
     */
    private G2DArrowhead startArrow;
    private G2DArrowhead endArrow;
    private G2DModel startPin;
    private G2DModel endPin;

    /**
     * Line fields are copied only when the source is a line set; otherwise they are left
     * unchanged. The base attributes are then copied for any G2DAttributeSet. Arrowheads and pins
     * are shared by reference.
     */
    public void addAttributes(WmiAttributeSet sourceSet){

        if(sourceSet instanceof G2DLineAttributeSet){
            G2DLineAttributeSet set = (G2DLineAttributeSet)sourceSet;
            this.setStartArrowhead(set.getStartArrowhead());
            this.setEndArrowhead(set.getEndArrowhead());
            this.setStartPin(set.getStartPin());
            this.setEndPin(set.getEndPin());
        }

        super.addAttributes(sourceSet);
    }

    /**
     * Gets the arrowhead style applied to the end of the line .
     *
     * @return the <code>G2DArrowhead</code> for the line's end
     */
    public G2DArrowhead getEndArrowhead(){
        return this.endArrow;
    }

    /**
     * Gets the model that defines the x and y location of the end of
     * the line. This defaults to <code>null</code>.
     *
     * @return A <code>G2DModel</code> for the location of the end of
     * the line.
     */

    public G2DModel getEndPin(){
        return this.endPin;
    }

    /**
     * Gets the arrowhead style applied to start of the line.
     *
     * @return the <code>G2DArrowhead</code> for the line's start.
     */

    public G2DArrowhead getStartArrowhead(){
        return this.startArrow;
    }

    /**
     * Gets the model that defines the x and y value of the origin of
     * the line. This defaults to <code>null</code>.
     *
     * @return A <code>G2DModel</code> for the origin of the line.
     */
    public G2DModel getStartPin(){
        return this.startPin;
    }

    /**
     * Sets the type of arrowhead applied for the end of the line.
     *
     * @param arrow the arrowhead
     */
    public void setEndArrowhead(G2DArrowhead arrow){
        this.endArrow = arrow;
    }

    /**
     * Sets the model that defines the x and y value at the end of the
     * line.
     *
     * @param endPin A <code>G2DModel</code> which contains the x and y
     * values for the end of the line
     */
    public void setEndPin(G2DModel endPin){
        this.endPin = endPin;
    }

    /**
     * Sets the type of arrowhead applied for the start of the line.
     *
     * @param arrow the arrowhead
     */
    public void setStartArrowhead(G2DArrowhead arrow){
        this.startArrow = arrow;
    }

    /**
     * Sets the model that defines the x and y value for the
     * start point of the line.
     *
     * @param startPin A <code>G2DModel</code> which contains the x and y
     * values for the start of the line
     */
    public void setStartPin(G2DModel startPin){
        this.startPin = startPin;
    }
}
