/*
 * Lays out and draws a math operator glyph, handing special characters such as brackets, bars,
 * integrals, arrows, accents and "lim" to shared renderer objects looked up by the operator's text
 * in static maps built once when the class loads. layoutView does the normal text layout, applies
 * any renderer at zero height and then adds spacing around the operator; a parent layout may later
 * call layoutStretchView with a target height, and resetStretchy or resetRenderer undo that by
 * laying out again. Stretch sizes set from outside override the laid-out size only when they are
 * larger, and invalidate clears them. While a renderer is active, drawing, caret placement, hit
 * testing and spacing queries go to it, and the whole glyph acts as one caret unit. The line-break
 * methods split the parent at this operator according to punctuation and a threshold cost.
 */
package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.font.WmiFontMetrics;
import com.tallezo.mathdoc.font.WmiFontResolver;
import com.tallezo.mathdoc.font.WmiTextLayout;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.math.WmiDimensionUnit;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiInlineView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiParagraphView;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.mathdoc.view.WmiScrollableContainerView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.math.renderers.WmiAngleBracketRenderer;
import com.tallezo.mathdoc.view.math.renderers.WmiBaselineProvider;
import com.tallezo.mathdoc.view.math.renderers.WmiBraceRenderer;
import com.tallezo.mathdoc.view.math.renderers.WmiGlyphRenderer;
import com.tallezo.mathdoc.view.math.renderers.WmiHorizontalStretchyAccentRenderer;
import com.tallezo.mathdoc.view.math.renderers.WmiHorizontalStretchyArrowRenderer;
import com.tallezo.mathdoc.view.math.renderers.WmiHorizontalStretchyBraceRenderer;
import com.tallezo.mathdoc.view.math.renderers.WmiIntegralRenderer;
import com.tallezo.mathdoc.view.math.renderers.WmiLimitRenderer;
import com.tallezo.mathdoc.view.math.renderers.WmiOperatorRenderer;
import com.tallezo.mathdoc.view.math.renderers.WmiParenRenderer;
import com.tallezo.mathdoc.view.math.renderers.WmiSquareBracketRenderer;
import com.tallezo.mathdoc.view.math.renderers.WmiUnaryMinusRenderer;
import com.tallezo.mathdoc.view.math.renderers.WmiVerticalOffsetProvider;
import com.tallezo.util.RuntimePlatform;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.HashSet;

public class WmiMathOperatorView extends WmiMathTextView {
    
    /**
     * Maps operator text to a renderer; each renderer instance is created once here and shared by
     * every operator view with that text.
     */
    private static HashMap specialRendererMap = null;
    /**
     * Alternate map, built only off the Mac platform and holding only two entries; getRenderer
     * reads it in place of the main map when the Esstix flag is on, so any other text gets no
     * renderer in that mode.
     */
    private static HashMap specialRendererMapEsstix = null;
    /**
     * Named operator spacing widths in em units, keyed by name; static, so
     * updateOperatorSpaceDimension changes them for every view at once.
     */
    private static HashMap operatorSpaceDimensions = new HashMap();
    /**
     * Operators that a parent may stretch vertically; membership also stops isLargeOp from
     * treating an operator as a large operator and gates resetStretchy.
     */
    private static HashSet stretchyOperatorSet = null;

    /**
     * Height requested by a stretching parent; 0 means none, and invalidate resets it.
     */
    private int stretchHeight = 0;
    private int stretchWidth = 0;
    /**
     * Renderer for the current text, or null when the text has no special renderer or the renderer
     * declined to apply; most drawing, caret and spacing calls branch on it.
     */
    WmiOperatorRenderer renderer = null;
    /**
     * Padding in pixels that addPadding has added into width, recomputed on each layout.
     */
    private int leftPadding = 0;
    private int rightPadding = 0;
    private static final String ALT_ABS_BAR = "\u2223";
    private static final String LEFT_BRACKETING_BAR = "\u23a2";
    private static final String RIGHT_BRACKETING_BAR = "\u23a5";
    private static final String DOUBLE_VERTICAL_BAR = "\u2225";
    private static final String DOUBLE_VERTICAL_BAR_ALT = "\u2016";
    private static final String LEFT_CEIL = "\u2308";
    private static final String RIGHT_CEIL = "\u2309";
    private static final String LEFT_FLOOR = "\u230a";
    private static final String RIGHT_FLOOR = "\u230b";
    private static final String LEFT_WHITE_SQUARE = "\u27e6";
    private static final String RIGHT_WHITE_SQUARE = "\u27e7";
    private static final String LEFT_ANGLE_BRACKET = "\u2329";
    private static final String RIGHT_ANGLE_BRACKET = "\u232a";
    private static final String LEFT_DOUBLE_ANGLE_BRACKET = "\u300a";
    private static final String RIGHT_DOUBLE_ANGLE_BRACKET = "\u300b";
    private static final String CONTOUR_INTEGRAL = "\u222e";
    private static final String DOUBLE_CONTOUR_INTEGRAL = "\u222f";
    private static final String TRIPLE_CONTOUR_INTEGRAL = "\u2230";
    private static final String CW_CONTOUR_INTEGRAL = "\u2232";
    private static final String CCW_CONTOUR_INTEGRAL = "\u2233";
    private static final String CIRCULATION_FUNCTION = "\u2a10";
    private static final String CW_INTEGRAL = "\u2231";
    private static final String FINITE_PART_INTEGRAL = "\u2a0d";
    private static final String QUATGERNION_INTEGRAL = "\u2a16";
    private static final String DOUBLE_INTEGRAL = "\u222c";
    private static final String TRIPLE_INTEGRAL = "\u222d";
    private static final String UMINUS_FONT_NAME = "/com/tallezo/mathdoc/font/resources/ESSTIX8_.TTF";
    private static final String UMINUS = "\u2212";
    
    /**
     * Left pad, in hundredths of the zoom factor, added to a unary minus whose left neighbour is a
     * fraction.
     */
    private static final float FRACTION_PREPAD_ADJUST = 2f; 
    
    /**
     * Shift applied to the underline start; addPadding sets it to minus the left padding so the
     * underline also covers the padding.
     */
    private int underlineHorizontalOffs;
    private int underlineEndHorizontalOffs;
    
    /**
     * Shared baseline provider that layoutView attaches to large operators.
     */
    public static final WmiBaselineProvider LARGE_OP_BASELINE_PROVIDER;
    
    /**
     * When set, getBaseline asks this provider instead of the superclass.
     */
    private WmiBaselineProvider baselineSource = null;
    private WmiVerticalOffsetProvider voffsSource = null;

    static {
        
        // Each key is matched against the whole operator text, so multi-character text such as
        // "lim" is a key like any single character.
        specialRendererMap = new HashMap();
        specialRendererMap.put("(", new WmiParenRenderer.WmiLeftParenRenderer());  
        specialRendererMap.put(")", new WmiParenRenderer.WmiRightParenRenderer());
        
        specialRendererMap.put("{", new WmiBraceRenderer.WmiLeftBraceRenderer()); 
        specialRendererMap.put("}", new WmiBraceRenderer.WmiRightBraceRenderer());
        specialRendererMap.put(UMINUS, new WmiUnaryMinusRenderer());
       
        specialRendererMap.put("\u222b", new WmiIntegralRenderer());
        specialRendererMap.put(CONTOUR_INTEGRAL, new WmiIntegralRenderer.WmiContourIntegralRenderer());
        specialRendererMap.put(DOUBLE_CONTOUR_INTEGRAL, new WmiIntegralRenderer.WmiDoubleContourIntegralRenderer());
        specialRendererMap.put(TRIPLE_CONTOUR_INTEGRAL, new WmiIntegralRenderer.WmiTripleContourIntegralRenderer());
        specialRendererMap.put(CW_CONTOUR_INTEGRAL, new WmiIntegralRenderer.WmiCWContourIntegralRenderer());
        specialRendererMap.put(CCW_CONTOUR_INTEGRAL, new WmiIntegralRenderer.WmiCCWContourIntegralRenderer());
        specialRendererMap.put(CIRCULATION_FUNCTION, new WmiIntegralRenderer.WmiCirculationFunctionRenderer());
        specialRendererMap.put(CW_INTEGRAL, new WmiIntegralRenderer.WmiCWIntegrationRenderer());
        specialRendererMap.put(FINITE_PART_INTEGRAL, new WmiIntegralRenderer.WmiFinitePartIntegrationRenderer());
        specialRendererMap.put(QUATGERNION_INTEGRAL, new WmiIntegralRenderer.WmiQuaternionIntegrationRenderer());
        specialRendererMap.put(DOUBLE_INTEGRAL, new WmiIntegralRenderer.WmiDoubleIntegralRenderer());
        specialRendererMap.put(TRIPLE_INTEGRAL, new WmiIntegralRenderer.WmiTripleIntegralRenderer());

        specialRendererMap.put(String.valueOf('\u00af'), new WmiHorizontalStretchyAccentRenderer(String.valueOf('\u00af')));
        specialRendererMap.put(String.valueOf('^'), new WmiHorizontalStretchyAccentRenderer(String.valueOf('^')));
        specialRendererMap.put(String.valueOf('~'), new WmiHorizontalStretchyAccentRenderer(String.valueOf('~')));
        specialRendererMap.put(String.valueOf('\u2190'), new WmiHorizontalStretchyArrowRenderer('\u2190'));
        specialRendererMap.put(String.valueOf('\u2192'), new WmiHorizontalStretchyArrowRenderer('\u2192'));
        specialRendererMap.put(String.valueOf('\u2194'), new WmiHorizontalStretchyArrowRenderer('\u2194'));
        specialRendererMap.put(String.valueOf('\u21c0'), new WmiHorizontalStretchyArrowRenderer('\u21c0'));
        specialRendererMap.put(String.valueOf('\u21c1'), new WmiHorizontalStretchyArrowRenderer('\u21c1'));
        specialRendererMap.put(String.valueOf('\u21bc'), new WmiHorizontalStretchyArrowRenderer('\u21bc'));
        specialRendererMap.put(String.valueOf('\u21bd'), new WmiHorizontalStretchyArrowRenderer('\u21bd'));
        specialRendererMap.put(String.valueOf('\u0305'), new WmiHorizontalStretchyArrowRenderer('\u0305'));
        specialRendererMap.put(String.valueOf('\u21cc'), new WmiHorizontalStretchyArrowRenderer('\u21cc'));
        specialRendererMap.put(String.valueOf('\u21cb'), new WmiHorizontalStretchyArrowRenderer('\u21cb')); 
        specialRendererMap.put(String.valueOf('\u21d0'), new WmiHorizontalStretchyArrowRenderer('\u21d0')); 
        specialRendererMap.put(String.valueOf('\u21d2'), new WmiHorizontalStretchyArrowRenderer('\u21d2')); 
        specialRendererMap.put(String.valueOf('\u21da'), new WmiHorizontalStretchyArrowRenderer('\u21da')); 
        specialRendererMap.put(String.valueOf('\u21db'), new WmiHorizontalStretchyArrowRenderer('\u21db')); 
        specialRendererMap.put(String.valueOf('\u219a'), new WmiHorizontalStretchyArrowRenderer('\u219a')); 
        specialRendererMap.put(String.valueOf('\u219b'), new WmiHorizontalStretchyArrowRenderer('\u219b')); 
        specialRendererMap.put(String.valueOf('\u21c7'), new WmiHorizontalStretchyArrowRenderer('\u21c7')); 
        specialRendererMap.put(String.valueOf('\u21c9'), new WmiHorizontalStretchyArrowRenderer('\u21c9')); 
        specialRendererMap.put(String.valueOf('\u21c6'), new WmiHorizontalStretchyArrowRenderer('\u21c6')); 
        specialRendererMap.put(String.valueOf('\u21c4'), new WmiHorizontalStretchyArrowRenderer('\u21c4')); 
        specialRendererMap.put(String.valueOf('\u21d4'), new WmiHorizontalStretchyArrowRenderer('\u21d4')); 
        specialRendererMap.put(String.valueOf('\u21cf'), new WmiHorizontalStretchyArrowRenderer('\u21cf')); 
        specialRendererMap.put(String.valueOf('\u21cd'), new WmiHorizontalStretchyArrowRenderer('\u21cd')); 
        specialRendererMap.put(String.valueOf('\u21ce'), new WmiHorizontalStretchyArrowRenderer('\u21ce')); 
        specialRendererMap.put(String.valueOf('\u21a6'), new WmiHorizontalStretchyArrowRenderer('\u21a6')); 
        specialRendererMap.put(String.valueOf('\u2905'), new WmiHorizontalStretchyArrowRenderer('\u2905')); 
        specialRendererMap.put(String.valueOf('\u219e'), new WmiHorizontalStretchyArrowRenderer('\u219e')); 
        specialRendererMap.put(String.valueOf('\u21a0'), new WmiHorizontalStretchyArrowRenderer('\u21a0')); 
        specialRendererMap.put(String.valueOf('\u21a2'), new WmiHorizontalStretchyArrowRenderer('\u21a2')); 
        specialRendererMap.put(String.valueOf('\u21a3'), new WmiHorizontalStretchyArrowRenderer('\u21a3'));        
        specialRendererMap.put(String.valueOf('\u22c0'), new WmiHorizontalStretchyAccentRenderer('\u22c0'));
        specialRendererMap.put(String.valueOf('\u2227'), new WmiHorizontalStretchyAccentRenderer('\u2227'));
        specialRendererMap.put(String.valueOf('\u02c6'), new WmiHorizontalStretchyAccentRenderer('\u02c6'));
        specialRendererMap.put(String.valueOf('\uFE37'), new WmiHorizontalStretchyBraceRenderer(String.valueOf('\uFE37')));
        specialRendererMap.put(String.valueOf('\uFE38'), new WmiHorizontalStretchyBraceRenderer(String.valueOf('\uFE38')));

        specialRendererMap.put("lim", new WmiLimitRenderer());
        
        // One vertical-bar renderer instance serves the plain bar and its three alternative
        // characters.
        WmiGlyphRenderer absRenderer = new WmiSquareBracketRenderer.WmiSingleVerticalBarRenderer();
        specialRendererMap.put("|", absRenderer);
        specialRendererMap.put(ALT_ABS_BAR, absRenderer);
        specialRendererMap.put(LEFT_BRACKETING_BAR, absRenderer);
        specialRendererMap.put(RIGHT_BRACKETING_BAR, absRenderer);
        specialRendererMap.put(DOUBLE_VERTICAL_BAR, new WmiSquareBracketRenderer.WmiDoubleVerticalBarRenderer());
        specialRendererMap.put(DOUBLE_VERTICAL_BAR_ALT, new WmiSquareBracketRenderer.WmiDoubleVerticalBarRenderer());
        specialRendererMap.put(LEFT_CEIL, new WmiSquareBracketRenderer.WmiLeftCeilingRenderer());
        specialRendererMap.put(RIGHT_CEIL, new WmiSquareBracketRenderer.WmiRightCeilingRenderer());
        specialRendererMap.put(LEFT_FLOOR, new WmiSquareBracketRenderer.WmiLeftFloorRenderer());
        specialRendererMap.put(RIGHT_FLOOR, new WmiSquareBracketRenderer.WmiRightFloorRenderer());
        specialRendererMap.put(LEFT_WHITE_SQUARE, new WmiSquareBracketRenderer.WmiDoubleLeftBracketRenderer());
        specialRendererMap.put(RIGHT_WHITE_SQUARE, new WmiSquareBracketRenderer.WmiDoubleRightBracketRenderer());
        specialRendererMap.put("[", new WmiSquareBracketRenderer.WmiLeftSquareBracketRenderer());
        specialRendererMap.put("]", new WmiSquareBracketRenderer.WmiRightSquareBracketRenderer());
        specialRendererMap.put(LEFT_ANGLE_BRACKET, new WmiAngleBracketRenderer(LEFT_ANGLE_BRACKET.charAt(0)));
        specialRendererMap.put(RIGHT_ANGLE_BRACKET, new WmiAngleBracketRenderer(RIGHT_ANGLE_BRACKET.charAt(0)));
        specialRendererMap.put(LEFT_DOUBLE_ANGLE_BRACKET, new WmiAngleBracketRenderer(LEFT_DOUBLE_ANGLE_BRACKET.charAt(0)));
        specialRendererMap.put(RIGHT_DOUBLE_ANGLE_BRACKET, new WmiAngleBracketRenderer(RIGHT_DOUBLE_ANGLE_BRACKET.charAt(0)));        
        
        // The Esstix flag is turned on only while these two renderers are constructed and is set
        // back to false afterward, so the main map stays in use until other code turns the flag
        // on.
        if(!RuntimePlatform.isMac()){  // add special mappings for esstix
            RuntimePlatform.setEsstix(true);
            specialRendererMapEsstix = new HashMap();
            specialRendererMapEsstix.put(String.valueOf('\u00af'), new WmiHorizontalStretchyAccentRenderer(String.valueOf('\u00af')));
            specialRendererMapEsstix.put("lim", new WmiLimitRenderer());
            RuntimePlatform.setEsstix(false);
        }
        
        // Accent, arrow, limit and unary minus keys have renderers but are left out here, so
        // resetStretchy ignores them and they can still count as large operators.
        stretchyOperatorSet = new HashSet();
        stretchyOperatorSet.add("(");
        stretchyOperatorSet.add(")");
        stretchyOperatorSet.add("{");
        stretchyOperatorSet.add("}");

        stretchyOperatorSet.add("[");
        stretchyOperatorSet.add("]");
        stretchyOperatorSet.add("|");
        stretchyOperatorSet.add(ALT_ABS_BAR);
        stretchyOperatorSet.add(DOUBLE_VERTICAL_BAR);
        stretchyOperatorSet.add("\u222b");
        stretchyOperatorSet.add(CONTOUR_INTEGRAL);
        stretchyOperatorSet.add(DOUBLE_CONTOUR_INTEGRAL);
        stretchyOperatorSet.add(TRIPLE_CONTOUR_INTEGRAL);
        stretchyOperatorSet.add(CW_CONTOUR_INTEGRAL);
        stretchyOperatorSet.add(CCW_CONTOUR_INTEGRAL);
        stretchyOperatorSet.add(CIRCULATION_FUNCTION);
        stretchyOperatorSet.add(CW_INTEGRAL);
        stretchyOperatorSet.add(FINITE_PART_INTEGRAL);
        stretchyOperatorSet.add(QUATGERNION_INTEGRAL);                
        stretchyOperatorSet.add(DOUBLE_INTEGRAL);
        stretchyOperatorSet.add(TRIPLE_INTEGRAL);
        stretchyOperatorSet.add(LEFT_CEIL);
        stretchyOperatorSet.add(RIGHT_CEIL);
        stretchyOperatorSet.add(LEFT_FLOOR);
        stretchyOperatorSet.add(RIGHT_FLOOR);
        stretchyOperatorSet.add(LEFT_WHITE_SQUARE);
        stretchyOperatorSet.add(RIGHT_WHITE_SQUARE);
        stretchyOperatorSet.add(LEFT_ANGLE_BRACKET);
        stretchyOperatorSet.add(RIGHT_ANGLE_BRACKET);
        stretchyOperatorSet.add(LEFT_DOUBLE_ANGLE_BRACKET);
        stretchyOperatorSet.add(RIGHT_DOUBLE_ANGLE_BRACKET);        

        // Widths range from 0.0555556em to 0.388889em, rising by about 0.0555556em per step.
        operatorSpaceDimensions.put("veryverythinmathspace", WmiDimensionUnit.createDimension("0.0555556em", null));
        operatorSpaceDimensions.put("verythinmathspace", WmiDimensionUnit.createDimension("0.111111em", null));
        operatorSpaceDimensions.put("thinmathspace", WmiDimensionUnit.createDimension("0.166667em", null));
        operatorSpaceDimensions.put("mediummathspace", WmiDimensionUnit.createDimension("0.222222em", null));
        operatorSpaceDimensions.put("thickmathspace", WmiDimensionUnit.createDimension("0.277778em", null));
        operatorSpaceDimensions.put("verythickmathspace", WmiDimensionUnit.createDimension("0.333333em", null));
        operatorSpaceDimensions.put("veryverythickmathspace", WmiDimensionUnit.createDimension("0.388889em", null));

        LARGE_OP_BASELINE_PROVIDER = new WmiLargeOpBaselineProvider();
    }
            
    /**
     * Starts with no underline shift; padding and the renderer are set up later by layoutView.
     */
    public WmiMathOperatorView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
        underlineHorizontalOffs = 0; // no horizontal offset by default  
    }

    /**
     * Work runs only when layout is invalid; the large-operator baseline provider is attached
     * before the superclass layout, and the renderer is looked up after it so it works on the
     * freshly laid-out text.
     */
    public void layoutView() throws WmiNoReadAccessException {
        if(!isLayoutValid()) {
            if(isLargeOp()) {
                this.baselineSource = LARGE_OP_BASELINE_PROVIDER;
            }
            
            super.layoutView();
            String uText = getText();

            // The renderer is looked up again on every layout, so a renderer cleared earlier can
            // come back for the same text.
            initializeRenderer();
            
            if (renderer!=null){
                // Applied at height 0, meaning no stretch target yet; if the renderer declines, it
                // is dropped and the view draws and measures as plain text.
                if (renderer.applyRenderer(this, 0)){
                    renderer.layoutView(this, 0);
                }else{
                    renderer = null;
                }           
            }

            boolean uminus = false;
            
            // check if this is the unary minus operator
            if(uText.equals(UMINUS)) {
                // The cast requires the model to be an operator model whenever the text is the
                // minus sign.
                WmiMathOperatorModel model = (WmiMathOperatorModel)getModel();
                String label = model.getSemanticLabel();
                
                // Only a minus carrying this semantic label counts as unary and gets no spacing; a
                // binary minus gets the usual padding.
                if("&uminus0;".equals(label)) {
                    uminus = true;
                }
            }
            
            if(!uminus) {
                addPadding();
            }
            
            // Runs after addPadding, so this adds to whatever left padding was set; at zoom factor
            // 150, round(2 / 100 * 150) = 3 extra pixels. Only leftPadding grows here, not width.
            if(uText.equals(UMINUS)  && getNextView(DIRECTION_LEFT) instanceof WmiFractionView) {
                this.leftPadding += 
                    Math.round(FRACTION_PREPAD_ADJUST / 100f * getZoomFactor());
            }
        }      
    }
    /**
     * Only stretchy operators are reset, because only they can have been laid out at a stretched
     * height.
     */
    public void resetStretchy() throws WmiNoReadAccessException{
        String uText = getText();

        if (stretchyOperatorSet.contains(uText)){
            resetRenderer();                            
        }
    }
    
    /**
     * Does nothing when there is no renderer; otherwise it clears the renderer and lays out again,
     * which looks the renderer up afresh and applies it at height 0, discarding any stretched
     * layout.
     */
    public void resetRenderer() throws WmiNoReadAccessException {
        if (renderer!=null){
            renderer = null;
            markInvalid(LAYOUT_VALIDITY);
            layoutView();
        }
    }

    /**
     * Looks the renderer up again, then lays it out at the given height only when the renderer is
     * stretchy and stretchy operators are not globally disabled. Returns true only when that
     * happened; a non-stretchy renderer stays set while false is returned, and a renderer that
     * declines is dropped.
     */
    public boolean layoutStretchView(int height) throws WmiNoReadAccessException{
        boolean applied = false;
        initializeRenderer();
        if (renderer!=null && renderer.isStretchy() && !WmiMathOperatorModel.disableStretchyOps){            
            if (renderer.applyRenderer(this, height)){
                applied = true;
                renderer.layoutView(this, height);
            }else{
                renderer = null;
            }            
        }
        return applied;
    }

    protected void initializeRenderer() throws WmiNoReadAccessException{
        String uText = getText();
        
        renderer = getRenderer(uText);
    }

    /**
     * Off the Mac platform with the Esstix flag on, only the two-entry Esstix map is consulted;
     * otherwise the main map. Text without an entry returns null.
     */
    public static WmiOperatorRenderer getRenderer(String uText){
        WmiOperatorRenderer renderer = null;
        
        if(!RuntimePlatform.isMac() && RuntimePlatform.isEsstix()){
            renderer = (WmiOperatorRenderer)specialRendererMapEsstix.get(uText);
        }else{
            renderer = (WmiOperatorRenderer)specialRendererMap.get(uText);            
        }
         
        return renderer;
    }

    /**
     * This will overload the correctedZoomFactor for this
     * operator such that it will be that much bigger.
     */
    public int getCorrectedZoomFactor() throws WmiNoReadAccessException {
        // Large operators get double the zoom, so a corrected zoom of 100 becomes 200.
        int zoom = super.getCorrectedZoomFactor();
        
        if(isLargeOp()) {
            zoom = Math.round(zoom * 2.0f);
        }
        
        return zoom;
    }
    
    /**
     * This tests if this is a large-op (eg. \sum, \int, etc.)
     */
    protected boolean isLargeOp() throws WmiNoReadAccessException {
        // Reads the model's attributes, so a read lock is needed; any attribute set that is not an
        // operator attribute set gives false.
        WmiModel model = this.getModel();
        WmiAttributeSet attributes = model.getAttributesForRead();
        
        boolean large = false;
        
        if(attributes instanceof WmiMathOperatorModel.WmiMathOperatorAttributeSet) {
            // Stretchy operators are never large operators, even when their attributes mark them
            // so, since they grow by stretching instead.
            large = 
                ((WmiMathOperatorModel.WmiMathOperatorAttributeSet)attributes).isLargeOp() &&
                !stretchyOperatorSet.contains(getText());
        }
        
        return large;
    }
    
    public boolean isStretchyOp() throws WmiNoReadAccessException {
        String uText = getText();
        return stretchyOperatorSet.contains(uText);
    }
    
    /**
     * Always false here, which makes both compute kern methods return 0 unless a subclass
     * overrides this.
     */
    public boolean enableKernAdjust(){
        return false;
    }

    public int getUnderlineHorizontalOffset(){
        return underlineHorizontalOffs;
    }

    public int getUnderlineHorizontalEndOffset(){
        return underlineEndHorizontalOffs;
    }

    /**
     * Only the first non-zero height is kept; later calls are ignored until invalidate resets it
     * to 0.
     */
    public void setStretchHeight(int height) throws WmiNoReadAccessException{
        if (stretchHeight==0){
            stretchHeight = height;
        }
    }
    public int getStretchHeight(){
        return stretchHeight;
    }
    
    
    /**
     * Unlike the height, the width is overwritten on every call.
     */
    public void setStretchWidth(int width) throws WmiNoReadAccessException{
        stretchWidth = width;
    }
    public int getStretchWidth(){
        return stretchWidth;
    }

    /**
     * The stretch height wins only when larger than the laid-out height: laid-out 14 and stretch
     * 30 gives 30, stretch 10 gives 14.
     */
    public int getHeight(){
        if (stretchHeight > 0 && stretchHeight>height){
            return stretchHeight;
        }
        return super.getHeight();
    }

    /**
     * Same rule as getHeight, applied to the width, which already includes any padding.
     */
    public int getWidth(){
         if (stretchWidth > 0 && stretchWidth>width){
            return stretchWidth;
        }
        return super.getWidth();
    }

    public int getLeftPadding(){
        return leftPadding;
    }

    public int getRightPadding(){
        return rightPadding;
    }

    /**
     * Any invalidation also drops both stretch sizes, so a parent must stretch the view again
     * after the next layout.
     */
    public void invalidate(int reason){
        super.invalidate(reason);
        stretchHeight = 0;
        stretchWidth = 0;
    }

    /**
     * Sets the baseline provider
     */
    public void setBaselineProvider(WmiBaselineProvider baselineSource) {
        this.baselineSource = baselineSource;
    }

    /**
     * This returns the baseline of the math operator. If a baseline provider 
     * was set with setBaselineProvider, the provided value will be returned; 
     * otherwise the superclass' baseline is returned.
     */
    public int getBaseline() {
        // Large operators get the shared provider during layout, which places the baseline above
        // the text's own baseline.
        return 
            baselineSource != null ? baselineSource.calculateBaseline(this) : super.getBaseline();
    }
    
    public void setVerticalOffsetProvider(WmiVerticalOffsetProvider voffsSource) {
        this.voffsSource = voffsSource;
    }

    /**
     * Same delegation as getBaseline, but for the vertical offset; getOriginalVerticalOffset gives
     * the unchanged superclass value to providers.
     */
    public int getVerticalOffset() {
        return 
            voffsSource != null ? voffsSource.calculateVerticalOffset(this) : super.getVerticalOffset();
    }
    
    public int getOriginalVerticalOffset() {
        return super.getVerticalOffset();
    }

    protected int getOriginalBaseline(){
        return super.getBaseline();
    }

    /**
     * A renderer marked layout-only changes size and spacing only, so the text is drawn as usual.
     */
    public void draw(Graphics g, WmiRenderPath renderPath, Rectangle areaToDraw){
        if (renderer!=null && !renderer.isLayoutOnly()){
            renderer.draw(g, renderPath, areaToDraw, this);
        }else{
            super.draw(g, renderPath, areaToDraw);
        }
    }
    
    /**
     * Draws the plain text without the renderer check, so a renderer can draw the text itself as
     * part of its own drawing.
     */
    public void drawText(Graphics g, WmiRenderPath renderPath, Rectangle areaToDraw){
        super.draw(g, renderPath, areaToDraw);
    }

    public boolean hasRenderer(){
        if (getRenderer()!=null){
            return true;
        }
        return false;
    }

    public WmiOperatorRenderer getRenderer(){
        return renderer;
    }

    public int getHorizontalOffset( int charIndex ){
        return getCaretPosition(charIndex, true);
    }

    /**
     * With a renderer the glyph is one caret unit: offset 0 with leafward gives the left edge, and
     * every other offset gives the full width.
     */
    protected int getCaretPosition( int offset, boolean leafward ){
        int pos = 0;
        if( renderer == null ){
            pos = super.getCaretPosition(offset, leafward);
        }else{
            if (offset == 0 && leafward){
                pos = 0;
            }else{
                pos = getWidth();
            }
        }
        return pos;
    }

    /**
     * With a drawing renderer the caret box is the whole view in absolute coordinates, shifted to
     * be relative to an enclosing scrollable container other than the document view. It uses the
     * laid-out width and height fields, not the stretched sizes.
     */
    public int[] getCaretBounds( int offset ) throws WmiNoReadAccessException{
        
        int[] res = (int[])null;
        if( renderer == null || renderer.isLayoutOnly()){
            res = super.getCaretBounds(offset);
        }else{
            // Either side may be null; without a separate container the absolute point is used
            // unchanged.
            WmiScrollableContainerView container = WmiViewUtil.findEnclosingContainer(this);
            res = new int[4];
            WmiMathDocumentView docView = getDocumentView();
            
            Point pt = WmiViewUtil.getAbsoluteOffset(this);
            
            if(container != null && container != docView) {
                Point origin = WmiViewUtil.getAbsoluteOffset(container);
                pt.x -= origin.x;
                pt.y -= origin.y;
            }
            
            res[0] = pt.x;
            res[1] = pt.y;
            res[2] = res[0] + width;
            res[3] = res[1] + height;

        }
        return res;
    }

    /**
     * With a renderer, hits are split at half the width: for width 20, x = 9 gives offset 0 and x
     * = 10 gives offset 1.
     */
    public int getOffset( Point pt ){
        int pos = 0;
        if( renderer == null ){
            pos = super.getOffset(pt);
        }else{
            if( pt.x < getWidth()/2){
                pos = 0;
            }else
                pos = 1;
        }
        return pos;
    }

    /**
     * Over and under scripts never get padding. If that test can't read the model, the error is
     * logged and padding goes ahead.
     */
    private void addPadding() throws WmiNoReadAccessException{
        try{
            if(isOverUnderElement()) return;
        }catch(WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }
        
        boolean applyLeftPadding = true;
        boolean applyRightPadding = true;
        // The neighbour checks run only without a renderer; with a renderer both sides stay
        // allowed and only the attributes decide.
        if (renderer==null) {
            WmiView leftView = null;
            WmiView rightView = null;
            WmiCompositeView parent = getParentView();
            // Padding needs siblings in an inline parent; under any other parent neither side is
            // padded.
            if (parent instanceof WmiInlineView) {
                int index = parent.indexOf(this);
                if (index>0) {
                    leftView = parent.getChild(index-1);
                }
                if (index < parent.getChildCount() - 1) {
                    rightView = parent.getChild(index+1);
                }
            } else {
                applyRightPadding = false;
                applyLeftPadding = false;
            }

            // No padding against another operator, so adjacent operators do not double their
            // spacing.
            if (leftView instanceof WmiMathOperatorView) {
                applyLeftPadding = false;
            }
            // A visible space on the left already separates the operator, so no left padding is
            // added.
            if (leftView instanceof WmiMathSpaceView) {
                if (((WmiMathSpaceView)leftView).getWidth() > 0){
                    applyLeftPadding = false;
                }
            }
            if (rightView instanceof WmiMathOperatorView) {
                applyRightPadding = false;
            }
            if (rightView instanceof WmiMathSpaceView) {
                WmiMathSpaceView space = (WmiMathSpaceView)rightView;
                // The right space may not be laid out yet, because siblings are laid out left to
                // right, so it is laid out here before its width is read.
                if (!space.isLayoutValid()){
                    space.layoutView();
                }
                if (space.getWidth() > 0){
                    applyRightPadding = false;
                }
            }
        }
        float lspace = 0;
        float rspace = 0;
        boolean ptPad = false;
        WmiFontAttributeSet set = getFontAttributes();
        if (set instanceof WmiMathOperatorModel.WmiMathOperatorAttributeSet) {
            WmiMathOperatorModel.WmiMathOperatorAttributeSet attribs = (WmiMathOperatorModel.WmiMathOperatorAttributeSet) set;
            lspace = attribs.getLSpace();
            rspace = attribs.getRSpace();
            // operator style flag selecting point-based padding instead of em-based
            ptPad = attribs.hasOperatorStyle(WmiMathOperatorModel.WmiMathOperatorAttributeSet.PT_PADDING_STYLE);
        }

        WmiMathDocumentView docView = getDocumentView();
        boolean forPrint = docView != null ? docView.isPrintView() : false;

        WmiTextLayout layout = getLayout();
        Font font = layout != null ? layout.getFont() : null;
        WmiFontMetrics metrics = font != null ? WmiFontResolver.getFontMetrics(font) : null;
        // The em is taken as the font's maximum ascent. For example, ascent 12 and lspace 0.166667
        // give round(2.0) = 2 pixels; with no layout, font or metrics, baseEm falls back to 1.
        int baseEm = metrics != null && !ptPad ? metrics.getFontProperty(WmiFontMetrics.MAXIMUM_ASCENT, forPrint) : 1;

        if (lspace > 0 && applyLeftPadding) {
            // Width grows by the padding, and the underline start moves left by the same amount;
            // the underline shift is left unchanged when no left padding applies.
            leftPadding = Math.round(lspace * baseEm);
            width += leftPadding;
            underlineHorizontalOffs = -leftPadding;
        }else{
           leftPadding = 0;
        }
        if (rspace > 0 && applyRightPadding) {
            rightPadding = Math.round(rspace * baseEm);
            width += rightPadding;
        }else{
            rightPadding = 0;
        }
    }

    /**
     * If the parent is a math inline view of exactly two children whose first is an empty
     * identifier, that wrapper stands in for this view and the test moves one level up.
     */
    private boolean isOverUnderElement() throws WmiNoReadAccessException {
        WmiCompositeView parent = getParentView();
        WmiView child = this;

        if(parent instanceof WmiMathInlineView &&
           parent.getChildCount() == 2 &&
           WmiModelUtil.isEmptyIdentifierModel(parent.getChild(0).getModel()) ) {
            child = parent;

            parent = parent.getParentView();
        }
        // True when this view, or its wrapper, is the script child: index 1 for over and under
        // views, and index 1 or 2 for under-over views. A base at index 0 is not a script.
        if(parent instanceof WmiOverView) {
            return (((WmiOverView)parent).getChild(1) == child ? true : false);
        }
        else if(parent instanceof WmiUnderView) {
            return (((WmiUnderView)parent).getChild(1) == child ? true : false);
        }
        else if(parent instanceof WmiUnderOverView) {
            return ((((WmiUnderOverView)parent).getChild(2) == child ||
                     ((WmiUnderOverView)parent).getChild(1) == child)
                    ? true : false);
        }

        return false;
    }
    
    /**
     * Returns null for a name that was never registered.
     */
    public static WmiDimensionUnit getNamedDimension(String key) {
        return (WmiDimensionUnit)operatorSpaceDimensions.get(key);
    }
    
    /** 
     * Update the operator space
     */
    public static void updateOperatorSpaceDimension(String space, String width) { 
        // Adds a new name or replaces an existing one; the change is shared by every view because
        // the map is static.
        operatorSpaceDimensions.put(space, WmiDimensionUnit.createDimension(width, null));                
    }  
    
    public int computePostKernAdjustment( ){
        int kernAdjust = 0;
        if (enableKernAdjust()){
            // Reached only when enableKernAdjust returns true; then the renderer decides when
            // there is one, otherwise the superclass.
            kernAdjust = hasRenderer()? renderer.computePostKernAdjustment(this) : super.computePostKernAdjustment();
        }
        return kernAdjust;
    }

    public int computePreKernAdjustment( ){
        int kernAdjust = 0;
        if (enableKernAdjust()){
            kernAdjust = hasRenderer()? renderer.computePreKernAdjustment(this) : super.computePreKernAdjustment();
        }
        return kernAdjust;
    }

    /**
     * Unlike the compute methods, the force flags always go to the renderer, and are false without
     * one.
     */
    public boolean forcePostKernAdjustment( ){
        return hasRenderer()? renderer.forcePostKernAdjustment(this) : false;
    }

    public boolean forcePreKernAdjustment( ){
        return hasRenderer()? renderer.forcePreKernAdjustment(this) : false;
    }

    /**
     * Space above and below come from the renderer when present so tall glyphs such as brackets
     * can reserve their own room.
     */
    public int computeSpaceAbove(){
        return hasRenderer()? renderer.computeSpaceAbove(this) : super.computeSpaceAbove();
    }

    public int computeSpaceBelow(){
        return hasRenderer()? renderer.computeSpaceBelow(this) : super.computeSpaceBelow();
    }        
   
    /**
     * Splits the parent at the index from getSplitIndex. Index 0 is allowed only when this view is
     * not already the start of the line, since a split there would leave an empty line.
     */
    public int doImplicitLinebreak(WmiParagraphView paragraph, int horizontalOffset, int breakWidth, int thresholdCost) throws WmiNoReadAccessException{        
        int success = LINEBREAK_FAIL;
        int index = getSplitIndex(horizontalOffset, breakWidth, thresholdCost);
        if (index > 0 || (index == 0 && !paragraph.isStartOfLine(this))){
            WmiCompositeView parent = getParentView();
            String uText = getText();
            // a breaking space is consumed by the split
            int consume = (uText != null && uText.equals(" ")) ? 1 : 0;
            paragraph.split(parent, index, consume);
            success = LINEBREAK_SUCCESS_INCREMENT;
        }      
        
        return success;
    }    
    
    /**
     * Explicit and forced breaks are never taken at an operator.
     */
    public int doExplicitLinebreak(WmiParagraphView paragraph) throws WmiNoReadAccessException{
        return LINEBREAK_FAIL;
    } 

    public int doForcedLinebreak(WmiParagraphView paragraph, int horizontalOffset, int breakWidth) throws WmiNoReadAccessException{
        return LINEBREAK_FAIL;
    }     

    /**
     * A breakpoint exists whenever getSplitIndex finds any index, including 0.
     */
    public boolean hasGoodBreakpoint(int horizontalOffset, int breakWidth, int thresholdCost) throws WmiNoReadAccessException{
        boolean good = false;
        if (getSplitIndex(horizontalOffset, breakWidth, thresholdCost)>=0){
            good = true;
        }
        return good;
    }    

    
    /**
     * Returns a child index in the parent for a split, or -1. For a break-after character (; : ,
     * !) that fits on the line, the index is one past this view, so the split falls after it: a
     * comma at index 3 gives 4. If it overflows the line, a split happens only at cost 2, and then
     * before the character. Other text splits before itself, but a space needs cost at least 1 and
     * empty text needs cost 2.
     */
    private int getSplitIndex(int horizontalOffset, int breakWidth, int thresholdCost) throws WmiNoReadAccessException{
        boolean success = false;
        int index = 0;
        
        String uText = getText();
        char token = 0;
        
        if (uText!=null){
            if (uText.length() > 0) {
                token = uText.charAt(0);
            }

            boolean breakAfter = (token == ';' || token == ':' || token == ',' || token == '!');
            if (breakAfter && (horizontalOffset + getWidth()) >= breakWidth){
                if (thresholdCost == 2 ){
                    WmiCompositeView parent = this.getParentView();                
                    index = parent.indexOf(this);
                    success = index >= 0;
                }
            }else if ( uText.length() != 0 || thresholdCost >= 2){
                if (token != ' ' || thresholdCost >= 1){
                    WmiCompositeView parent = this.getParentView();
                    index = parent.indexOf(this);
                    if (index >= 0){
                        if (breakAfter){
                            index++;
                        }
                        success = true;
                    }
                } 
            }       
        }
        return success ? index : -1;

    }        

    /**
     * Raises large operators by a tenth of their height from the text baseline.
     */
    private static class WmiLargeOpBaselineProvider implements WmiBaselineProvider {
        
        public WmiLargeOpBaselineProvider() {            
        }
        
        /**
         * {@inheritDoc}
         */
        public int calculateBaseline(WmiMathOperatorView view) {
            int rbaseline = view.getOriginalBaseline();
            // Works on the original baseline and the possibly stretched height: baseline 40 and
            // height 50 give 40 - 5 = 35, truncated toward zero.
            rbaseline = (int)(rbaseline - view.getHeight() * 0.1f);
            return rbaseline;
        }
        
    }
}
