package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.controller.metadata.WmiMetadataManager;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiMetatagWrapperModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.util.WmiSearchVisitor;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * This class handles mouse events for any view that represents paragraph-like
 * objects.
 */
public class WmiParagraphMouseListener 
	extends WmiMouseInputAdapter 
    implements MouseListener, MouseMotionListener 
{
   /**
    * Called when the mouse is clicked.
    * @param e the event.
    */
	public void mouseClicked(MouseEvent e) {
	}
	
    /**
     * Called when a mouse button is released.
     * @param e the event.
     */
	public void mouseReleased(MouseEvent e) {
   }

    /**
     * Called when the mouse enters the view.
     * @param e the event.
     */
	public void mouseEntered(MouseEvent e) {
      
      processMetadataVisibility(e, true);
	}

    /**
     * Called when the mouse exits the view.
     * @param e the event.
     */
	public void mouseExited(MouseEvent e) {
      processMetadataVisibility(e, false);
	}
    
    // show and hide metadata based on the mouseEntered value
    protected void processMetadataVisibility(MouseEvent e, boolean mouseEntered)
    {
      MetatagVisibilitySelector sel;   // How view & model will be walked to process metadata
      WmiModel rootMdl;                // From where to start looking
      WmiMathDocumentView docView;     // Document view needed in several places
      WmiMathDocumentModel docModel;   // Doc needed to determine if metadata display is on
      boolean processMetadata = false; // Set true if metadata preferences to be visible are on
      boolean locked;                  // Synch'd model access flag
              
      // Determine first whether we want to process metadata.
      docView = WmiViewUtil.getDocumentView(e.getSource());
      docModel = null;
      if ( docView != null )
      {
         docModel = (WmiMathDocumentModel)docView.getModel();
      }
      
      if ( docModel != null )
      {
         // decorator visibility mode 1
         if ( docModel.getMetadataManager().getDecoratorVisibility() == WmiMetadataManager.VISIBILITY_ROLLOVER )
         {
            processMetadata = true;
         }
      }
      
      if ( processMetadata )
      {
         // Assumes the source is a WmiView.
         rootMdl = ((WmiView)e.getSource()).getModel();
         sel = new MetatagVisibilitySelector(mouseEntered);  // Create selector
         // If the read lock is not acquired, nothing changes and there is no repaint. The unlock
         // in finally pairs only with a successful lock.
         locked = WmiModelLock.readLock(rootMdl.getDocument(), false);  // Acquire locks
         if ( locked )
         {
            try
            {
               WmiModelUtil.visitModels(rootMdl, sel, WmiModelTag.METATAG_WRAPPER);
            }
            catch (WmiNoReadAccessException nrae)
            {
               WmiErrorLog.log(nrae);
            }
            finally
            {
               WmiModelLock.readUnlock(rootMdl.getDocument());
            }
            
            // Repaints after the lock is released.
            docView.repaint();
         }
      }      
    }
    
    /**
     * Called when the mouse is pressed and dragged. Does nothing.
     * @param e the event.
     */
	public void mouseDragged(MouseEvent e) {
	}

    /**
     * Called when the mouse moves. We need to change the mouse cursor into
     * the correct style.
     * @param e the event.
     */
	public void mouseMoved(MouseEvent e){
		// A move already consumed is left alone. Otherwise the text cursor is set only when it
		// differs, and the event is consumed.
		boolean eventHandled = e.isConsumed();
		if(! eventHandled ){
			Object source = e.getSource();
			WmiMathDocumentView docView = null;
			
			if(source instanceof WmiView){
				docView = ((WmiView)source).getDocumentView();
			}

			if(docView != null){
				Cursor targetCursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
				if(docView != null){
					Cursor c = docView.getCursor();

					if (!(c.equals(targetCursor))) {
						docView.setCursor(targetCursor);
					}
				}
				
				// we consume the event because we handled the cursor change
				
				e.consume();
			}
		}
	}
	
   
   /**
    * This visitor sets the decorator visibility of metatag wrappers.
    */
   protected class MetatagVisibilitySelector 
      implements WmiSearchVisitor
   {
      private boolean selectorSetting;
      
      
      public MetatagVisibilitySelector(boolean setting)
      {
         selectorSetting = setting;   
      }
      
      
      public int visitMatch(Object match)
      {
         WmiMetatagWrapperModel mtw;  // Metatag wrapper, where the visibility flag lies
         
         mtw = (WmiMetatagWrapperModel)match;
         mtw.setDecoratorVisible(selectorSetting);
         return 1;
      }
   }
}
