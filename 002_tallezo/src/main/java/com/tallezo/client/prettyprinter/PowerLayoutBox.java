package com.tallezo.client.prettyprinter;

import com.tallezo.client.prettyprinter.linebreaker.LineBreaker;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.client.prettyprinter.selection.SelectionData;

import java.util.Iterator;

/**
 * a layout box subclass for a Power notation
 *
 */
public class PowerLayoutBox extends AbstractBranchLayoutBox{

    /**
     * place the exponent EXPONENT_ADJUSTMENT_FACTOR * fontHeight above the base
     */
    public static final double EXPONENT_ADJUSTMENT_FACTOR = 0.40;

    // This is the granularity of the box
    // there is no selection within an exponent
    public static SelectionData sd = null;
    
    /**
     * a basic line breaker for the power LayoutBox
     * this is static so that all power boxes share the same instance
     */
    private static LineBreaker lb = LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_POWER);

    /**
     * Amount of space after italics, as a fraction of the base height.
     */
    private static final double ITALICS_ADJUSTMENT_FACTOR = 0.19438030913772;

    /**
     * Should we force italics adjustment to be 0
     *
     */
    private boolean forceNoItalicAdjustment;

    /**
     * The formatter this layout box is to show up in
     */
    private AbstractFormatter formatter;


    /**
     * a new PowerLayoutBox
     * 
     */
    public PowerLayoutBox(){
        forceNoItalicAdjustment = false;
        formatter = null;
        this.name="";
        this.children = new LayoutBox[2];
    }
    
    
    /**
     * a new PowerLayoutBox
     * 
     */
    public PowerLayoutBox(String name){
        this();
        this.name = name;
    }
    
    /**
     * This does not chain to the no-argument constructor, so formatter stays null and
     * forceNoItalicAdjustment stays false.
     */
    public PowerLayoutBox(LayoutBox base,LayoutBox exponent){
        this.name = "";
        this.children = new LayoutBox[2];
        this.children[0] = base;
        this.children[1] = exponent;
        this.numChildren =2;
    }

    public PowerLayoutBox(String name, LayoutBox base,LayoutBox exponent){
        this(base, exponent);
        this.name = name;
    }

    public PowerLayoutBox(String name, LayoutBox base, LayoutBox exponent, boolean forceNoItalicAdj) {
        this(name,base,exponent);
        this.forceNoItalicAdjustment = forceNoItalicAdj;
    }

    public PowerLayoutBox(LayoutBox base, LayoutBox exponent, boolean forceNoItalicAdj, AbstractFormatter format) {
        this(base,exponent);
        this.forceNoItalicAdjustment = forceNoItalicAdj;
        this.formatter = format;
    }


    public void setSelectionData(SelectionData sd) {
        // The selection data can't be changed on the layout box; only the
        // shared default SelectionData is used.
        
    }
    
    /**
     * Built once and shared by all power boxes. East-west traversal is {0, 1}: base, then
     * exponent.
     */
    public SelectionData getSelectionData() {
        
        if(this.getDefaultSelectionData() == null){
            this.setDefaultSelectionData(new SelectionData(this.getSelectionCode()));
            int [] ewTraversal = new int [2];
            ewTraversal[1] = 1;
            sd.setStandardNorthSouthArray();
            sd.setTraversalEastWest(ewTraversal);
        }
        
        return sd;
    }
    
    public void setDefaultSelectionData(SelectionData defaultSD) {
        // sd is static, so this changes selection data for every PowerLayoutBox.
        PowerLayoutBox.sd = defaultSD;
    }
    
    /**
     * @return Returns the default selection data.
     */
    public SelectionData getDefaultSelectionData(){
        return PowerLayoutBox.sd;
    }
    
    /**
     * Set the line breaker for this layout box type.
     * @param linebreaker the linebreaker to set
     */
    public void setLineBreaker(LineBreaker linebreaker) {
        // lb is static, so this replaces the line breaker for every PowerLayoutBox.
        PowerLayoutBox.lb = linebreaker;
    }
    /**
     * Retreive the line breaker for this layout box.
     */
    public LineBreaker getLineBreaker() {
        return PowerLayoutBox.lb;
    }
    
    
    
    /**
     * compute the size of a Power Box
     */
    public void computeSize() {
        double width = 0;
        double height = 0;
        double yOrig = 0;
        // After applyLayout the base x is 0 and the exponent x equals the base width, so a base
        // width of 12 and an exponent width of 5 give a width of 17.
        LayoutBox base = getChild(0);
        LayoutBox exp = getChild(1);
        
        //the width is the origin of the exponent
        width = base.getXorig()+exp.getXorig() + exp.getWidth();
        
        //the height is the base height
        // minus the origin of the exponent  which is generally negative
        // so the height will be larger
        // the yOrig will be the same.
        double baseHeightForCalculation = base.getHeight();
        // With a zero-height base and a non-TTY formatter, the font height stands in so the
        // exponent still has height to rise from.
        if ( (this.formatter != null)
             && (!(this.formatter instanceof TTYFormatter)) 
             && (baseHeightForCalculation == 0)) {
            baseHeightForCalculation = this.formatter.getFontHeight(0);
        }
        // Example: base height 10, exponent height 8 and font height 10 put the exponent at y = -8
        // + 4 = -4. Height is then 14, both children move down by 4, and the baseline grows by 4.
        height = baseHeightForCalculation - exp.getYorig();
        yOrig = exp.getYorig();
        baseline = base.getBaseline();
        // The children are translated instead of the box, so this box's origin stays at 0,0.
        if (yOrig != 0){
            LayoutPoint offset = new LayoutPoint(0 , -yOrig);
            /*
             *  We need to move the children, but keep
             *  the origin of this box at 0, 0
             */
            getChild(0).translateOrigin(offset);
            getChild(1).translateOrigin(offset);
            baseline-=yOrig;
        }
        setSize(width, height);
        setOrigin(0,0);
        validLayout = true;
    }
    
    
    public Iterator getAnchors(){
        return new PowerAnchorIterator();
    }
    
    /**
     * Addition of anchors is not allowed
     */
    public void addLayoutAnchor(LayoutAnchor a) {
    }
    
    
    /**
     * As the Power Layout Box is composed entirely of a base followed by the exponent there is no specific
     * layout for it only that exponent must be moved up in order to be in the proper position.
     */
    public void applyLayout() {
        double italicsAdjustment = 0;
        if (! this.isLayoutValid()){
            setOrigin(0 , 0);
            if (this.hasChildren()){
                LayoutBox base = getChild(0);
                LayoutBox exp = getChild(1);
                // Children are laid out first because their sizes are read below.
                if (base.hasChildren() && (!base.isLayoutValid())){
                  base.applyLayout();
                }
                if (exp.hasChildren() && (!exp.isLayoutValid())){
                   exp.applyLayout();
                }
                //no need for exponent to have a origin in this frame
                //it will be pulled up/down and moved to the base
                base.setOrigin(0 , 0);
                //position the exponent up and over
                double fontHeight = 0.0;
                if ( (this.formatter != null)
                     && (!(this.formatter instanceof TTYFormatter)) ) {
                    fontHeight = this.formatter.getFontHeight(0);
                }

                double baseHeight = base.getHeight();
                // With italicsAdjustment at 0, the exponent starts at the base's right edge.
                double newXorig = base.getXorig() + base.getWidth() + (baseHeight*italicsAdjustment);

                // The exponent sits on top of the base, lowered by 0.4 of the font height so the
                // two overlap. With no formatter, a TTYFormatter, or a font height of 1 or less,
                // it sits flush on the base's top.
                double fontHeightAdjustment = fontHeight > 1.0 ? fontHeight * PowerLayoutBox.EXPONENT_ADJUSTMENT_FACTOR : 0.0;
                double newYorig = -1.0 * exp.getHeight() + fontHeightAdjustment;
                exp.setOrigin(newXorig, newYorig);

                computeSize();
            }
        }
    }
}
