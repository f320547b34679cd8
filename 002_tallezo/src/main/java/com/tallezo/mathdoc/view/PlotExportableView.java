package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * An interface for view classes that allow their plots to be exported.
 *
 */
public interface PlotExportableView extends WmiView {
   // Constants for plotAnimationDirection
   public static final int DIRECTION_FORWARDS = 1;
   /**
    * These values and DIRECTION_FORWARDS are the codes getAnimationDirection returns. Compare the
    * result against the constants rather than the raw numbers 1 to 3.
    */
   public static final int DIRECTION_BACKWARDS = 2;
   public static final int DIRECTION_OSCILLATE = 3;
   
   /**
    * Method getCurrentImage.
    * @return BufferedImage
    */
   public BufferedImage getCurrentImage();

   /**
    * Method getCurrentImage.
    * @param forceRender render the image again rather than reuse the last one
    * @return BufferedImage
    */
   public BufferedImage getCurrentImage(boolean forceRender);
   
   /**
    * Method getAllFrames.
    * @return BufferedImage[]
    */
   public BufferedImage[] getAllFrames();

   /**
    * Method getAllFrames.
    * @param forceRender render the frames again rather than reuse the last ones
    * @return BufferedImage[]
    */
   public BufferedImage[] getAllFrames(boolean forceRender);

   /**
    * Returns the bounds of the drawn plot.
    * @return Rectangle
    * @throws WmiNoReadAccessException
    */
   public Rectangle getDrawingBounds() throws WmiNoReadAccessException;
   
   /**
    * Returns whether this plot is an animation.
    * @return boolean
    */
   public boolean isAnimation();
   
   /**
    * Returns the number of frames in this plot animation, if applicable.  
    * If the plot is not an animation, 0 is returned.
    * 
    * @return int
    */
   public int getFrameCount();
   
   /**
    * Returns the animation direction constant.
    * @return int
    * @throws WmiNoReadAccessException
    */
   public int getAnimationDirection() throws WmiNoReadAccessException;
   
   /**
    * Returns the animation FPS.
    * @return int
    * @throws WmiNoReadAccessException
    */
   public int getAnimationFPS() throws WmiNoReadAccessException;
}
