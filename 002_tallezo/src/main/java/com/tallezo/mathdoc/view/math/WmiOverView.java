package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.font.WmiFontMetrics;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathModelUtil;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;
import com.tallezo.mathdoc.model.math.WmiOverModel;
import com.tallezo.mathdoc.view.WmiAdjustableTextBounds;
import com.tallezo.mathdoc.view.WmiGenericView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.math.renderers.WmiHorizontalStretchyRenderer;

import java.awt.Point;

/**
 * Lays out a base (child CENTER_INDEX) with an over script (child OVER_INDEX) stacked above it,
 * and links the two for keyboard navigation.
 */
public class WmiOverView extends WmiTraversableCompositeMathView
{
    public static final int CENTER_INDEX = 0;
    public static final int OVER_INDEX = 1;

	/**
     * This is the constructor for the WmiOverView object.
     * 
     * @param model The current model that this view is based on.
     * @param docView The document view for this model.
     */
    public WmiOverView(WmiModel model, WmiMathDocumentView docView)
    {
        super(model, docView);
    }
	
    /**
     * This method is used to layout the view relative to the other views in the document, as well as
     * construct any renderers for this view. If the current layout is no longer valid, the layout will
     * be recomputed. In order to achieve this, this method locates the individual pieces of the
     * overscript display construct and lays them out.
     * 
     * @throws WmiNoReadAccessException if no read access on the model attributes is granted.
     */
    @Override
    public void layoutView() throws WmiNoReadAccessException
    {
    	if (!this.isLayoutValid()) {
    		int baseHeight, usedHeight;
			boolean displayStyle, superscriptStyle;
            WmiMathOperatorModel.WmiMathOperatorAttributeSet opAttrs;
            WmiOverModel model;
    		WmiModel baseModel;
            WmiFontMetrics metrics;
    		WmiPositionedView baseView, over;
            WmiMathOperatorModel operator;
    		
            // Both children are read by fixed index, so the view expects exactly a base and an
            // over child.
            over = (WmiPositionedView)this.getChild(WmiOverView.OVER_INDEX);
            baseView = (WmiPositionedView)this.getChild(WmiOverView.CENTER_INDEX);

            // Lay out the over and the base. A stretchy operator is reset and
            // marked invalid instead of being laid out here.
            if (WmiHorizontalStretchyRenderer.resetStretchyOperator(over)) {
                ((WmiGenericView)over).markInvalid(LAYOUT_VALIDITY);
            } else {
                over.layoutView();
            }
            if (WmiHorizontalStretchyRenderer.resetStretchyOperator(baseView)) {
                ((WmiGenericView)baseView).markInvalid(LAYOUT_VALIDITY);
            } else {
                baseView.layoutView();
            }
            
            // Both children are handled before this view's own geometry is set, because the
            // offsets below read their widths and heights.
            super.layoutView();

            validateChildren();

            superscriptStyle = false;
            model = (WmiOverModel)this.getModel();

            // Check if the operator has movable limits. If it does, set
            // the superscriptStyle flag.
            baseModel = model.getChild(WmiOverView.CENTER_INDEX);
            metrics = WmiViewUtil.getFontMetrics(this);
            operator = WmiMathModelUtil.getEmbellishedOperator(baseModel);
            if (operator != null) {
                opAttrs = (WmiMathOperatorModel.WmiMathOperatorAttributeSet)operator.getAttributesForRead();
                if (opAttrs.hasMovableLimits())
                    superscriptStyle = true;

                // Movable limits are only laid out as a superscript in display style.
                displayStyle = false;
                if (superscriptStyle && !displayStyle)
                    superscriptStyle = false;
            }

				// The over starts at the top. usedHeight is the vertical space it takes before the
				// base begins.
				over.setVerticalOffset(0);
                usedHeight = over.getHeight();
                if (!superscriptStyle) {
                    // A padded base is stacked without trimming, so its padding is kept as given.
                    if (!(baseView instanceof WmiMathPaddedView)) {
                        if ((over instanceof WmiAdjustableTextBounds) && (over.getWidth() > 0)) {
                            // Blank space above the over text is hidden by shifting it up. For
                            // example, an over of height 20 with 3 above and 5 below gives
                            // usedHeight 20 - 3 - 4 = 13.
                            int adjust = ((WmiAdjustableTextBounds)over).computeSpaceAbove();
                            if (adjust > 0) {
                                usedHeight -= adjust;
                                over.setVerticalOffset(-adjust);
                            }
                            adjust = ((WmiAdjustableTextBounds)over).computeSpaceBelow();

                            // Keep only one pixel of the space below the over text.
                            if (adjust > 1) {
                                usedHeight -= (adjust - 1);
                            }
                        }

                        // Trimming the base's space above moves the base up. The base's own offset
                        // stays at usedHeight, so its top space overlaps the over's area.
                        if ((baseView instanceof WmiAdjustableTextBounds) && (baseView.getWidth() > 0)) {
                            int adjust = ((WmiAdjustableTextBounds)baseView).computeSpaceAbove();
                            
                            // Keep only one pixel of the space above the base text.
                            if (adjust > 1) {
                                usedHeight -= (adjust - 1);
                            }
                        }
                    }
                    baseView.setVerticalOffset(usedHeight);
                    height = usedHeight;
                    baseHeight = baseView.getHeight();
                    height += baseHeight;

                    width = baseView.getWidth();
                    int overWidth = over.getWidth();
                    width = Math.max(width, overWidth);

                    // A narrower child is centred using integer halves. With width 31 and a base
                    // of 20, the offset is 15 - 10 = 5. The wider child stays at 0.
                    int baseOffset = (width == baseView.getWidth()) ? 0 : width / 2 - baseView.getWidth() / 2;
                    int overOffset = (width == overWidth) ? 0 : width / 2 - overWidth / 2;
                    baseView.setHorizontalOffset(baseOffset);
                    over.setHorizontalOffset(overOffset);

                    baseline = baseView.getVerticalOffset() + baseView.getBaseline();
                } else {
                    int hoffset = WmiSuperscriptView.getSuperscriptHOffset(baseView, over);
                    over.setHorizontalOffset(hoffset);

                    int baseVOffset = WmiSuperscriptView.getBaseVOffset(this, baseView, over, metrics);

                    baseView.setVerticalOffset(baseVOffset);
                    height = baseVOffset + baseView.getHeight() - over.getVerticalOffset();

                    width = hoffset + over.getWidth();
                    baseline = baseVOffset + baseView.getBaseline();

                }
                // If the over is wider than the base, the base is re-centred under it. A stretchy
                // base is first widened to the over's width, which makes its offset 0.
                if (over.getWidth() > baseView.getWidth()) {
                    if (WmiHorizontalStretchyRenderer.isStretchyOperator(baseModel)) {
                        baseView.setWidth(over.getWidth());
                    } 

                    int hoffset = (over.getWidth() - baseView.getWidth()) / 2;
                    baseView.setHorizontalOffset(hoffset);
                }
            
            this.addNavigationLinks();
        }
    }

    /**
     * Adds the navigation links for the current model. If a link already exists, then
     * the link will be overwritten.
     */
    @Override
    public void addNavigationLinks()
    { 
        // Negative locations are this view's own entry links, used by getViewForNavigation.
        WmiPositionedView over = (WmiPositionedView)this.getChild(WmiOverView.OVER_INDEX);
        WmiPositionedView base = (WmiPositionedView)this.getChild(WmiOverView.CENTER_INDEX);
        
        if (base != null){
            // The base and over point to each other through locations 0 and 1.
            base.setNextView(over, DIRECTION_UP);
            over.setNextView(base, DIRECTION_DOWN);
            // Only entry location LOCATION_TOP leads into the over. The other three enter at the base.
            this.setNextView(over, LOCATION_TOP);
            this.setNextView(base, LOCATION_BOTTOM);
            this.setNextView(base, LOCATION_START);
            this.setNextView(base, LOCATION_END);
        }
	}
    
    /**
     * Gets the view to enter for the given navigation location. If no view is linked
     * to that location, the child view nearest to the point is returned.
     * 
     * @param location the navigation location
     * @param pt the point used to find the nearest child view
     * 
     * @return the view where the positioner should be placed.
     */
    @Override
	public WmiPositionedView getViewForNavigation(int location, Point pt)
    {
        WmiPositionedView view;
        // A linked view takes priority. Otherwise the child nearest the point is entered.
        view = this.getNextView(location);
        if (view == null) {
            view = this.getNearestChildView(pt);
        }
        
        return view;
    }
  
    @Override
    public int getNearestSearchRule(){
        return 1;
    }
}
