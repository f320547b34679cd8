package com.tallezo.mathdoc.controller.view.palettes;

import com.tallezo.mathdoc.controller.navigation.WmiSearchAndSelect;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;

/**
 * This class handles the pieces necessary for the drag and drop support of palette buttons.
 */
public class WmiPaletteButtonDnDManager
{
	/**
	 * The MIME type for palette buttons.
	 */
	public final static String PALETTE_BUTTON_MIME_TYPE = "application/x-java-serialized-object;class=java.io.Serializable";

	/**
	 * An instance of the palette button transferable class
	 */
	public final static Transferable PALETTE_BUTTON_TRANSFERABLE = new PaletteButtonTransferable();
	/**
	 * The data flavor for palette buttons
	 */
	public final static DataFlavor PALETTE_BUTTON_FLAVOR = new DataFlavor(PALETTE_BUTTON_MIME_TYPE, "Maple Palette Button"); //$NON-NLS-1$

	/**
	 * Keeps track of the button that is being dragged from one 
	 * place to another. 
	 */
	public static AbstractButton dragButton = null;

	/**
	 * Keeps track of the view that is being dragged to from the popup palette
	 */
	public static WmiMathDocumentView dragSourceView = null; 

	/**
	 * Contains the implementation for the DragGestureListener and DragSourceListener interfaces that are
	 * used to support drag and drop in the palettes
	 */
	public PaletteButtonDragListener dragListener = null;

	/**
	 * This transferable always contains an indicator that it can represent a palette button, however, the contents 
	 * of the tranferable itself are only non-null while a palette button is being dragged.
	 */
	private static class PaletteButtonTransferable implements Transferable
	{

		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
		{

			// Flavors are compared by reference, so only this exact constant matches. The data is
			// non-null only while a palette drag is in progress.
			return (flavor == PALETTE_BUTTON_FLAVOR && dragButton != null) ? "Palette Button" : null; //$NON-NLS-1$

		}

		public DataFlavor[] getTransferDataFlavors()
		{

			return new DataFlavor[] {PALETTE_BUTTON_FLAVOR};

		}

		public boolean isDataFlavorSupported(DataFlavor flavor)
		{
			if (flavor == PALETTE_BUTTON_FLAVOR)
			{
				return true;
			}
			return false;
		}

	}

	/**
	 * Contains a drag gesture listener an a drag source lsitener used in drag and drop support
	 * to help tell when a drop might happen
	 */
	public static class PaletteButtonDragListener implements DragGestureListener, DragSourceListener
	{
		/**
		 * Initializes a new instance
		 */
		public PaletteButtonDragListener()
		{
			super();
		}

		public void dragGestureRecognized(DragGestureEvent dge)
		{
		}

		/**
		 * Resets the visual state of the dragged button once the drag ends
		 */
		public void dragDropEnd(DragSourceDropEvent dsde)
		{
			// Runs for every drag from the shared default DragSource, so components that are not
			// buttons are skipped.
			Component c = dsde.getDragSourceContext().getComponent();
			if (c instanceof AbstractButton)
			{
				ButtonModel model = ((AbstractButton)c).getModel();

				boolean isEnabled = model.isEnabled();

				// Disabling the model first lets the armed and pressed states be dropped without
				// the release counting as a click. The original enabled state is put back
				// afterwards.
				model.setEnabled(false);
				model.setSelected(false);
				// Disarming before unpressing matters: a standard button model fires its action
				// when it is unpressed while still armed.
				model.setArmed(false);

				// this unsets the pressed state
				model.setPressed(false);

				model.setEnabled(isEnabled);

				model.setRollover(false);
				c.repaint();
			}
		}

		public void dragEnter(DragSourceDragEvent dsde)
		{
		}

		public void dragExit(DragSourceEvent dse)
		{
		}

		public void dragOver(DragSourceDragEvent dsde)
		{
		}

		public void dropActionChanged(DragSourceDragEvent dsde)
		{
		}

	}

	/**
	 * Initializes a new instance that uses the default DragListener
	 */
	public WmiPaletteButtonDnDManager()
	{
		this.dragListener = new PaletteButtonDragListener();
	}

	/**
	 * Initializes a new instance that uses the specified DragListener instead of the default one
	 * @param dragListener the DragListener that should be used by this instance to support drag and drop
	 */
	public WmiPaletteButtonDnDManager(PaletteButtonDragListener dragListener)
	{
		this.dragListener = dragListener;
	}

	/**
	 * Installs a DragSource on the specified button
	 * @param b the button that should support dragging onto a View object
	 */
	public void installDragGestureListener(AbstractButton b)
	{
		DragSource dragSource = DragSource.getDefaultDragSource();
		dragSource.createDefaultDragGestureRecognizer(b, DnDConstants.ACTION_COPY, dragListener);
		// This registers on the JVM-wide default DragSource, so this listener's dragDropEnd sees
		// drags started from any component.
		dragSource.addDragSourceListener(dragListener);
	}

	/**
	 * Handles a palette button drop onto a view by executing the dragged button.
	 * @param view the view that the button was dropped onto.
	 * @return true if the drag should be handled by the specified view
	 */
	public boolean handleButtonDrop(WmiMathDocumentView view)
	{
		boolean success = false;
		// A drop counts only on the view recorded as the drag target, and only while a button is
		// being dragged.
		if (view == dragSourceView && dragButton != null)
		{

			ButtonModel model = dragButton.getModel();

			// Fire the button independent of its enabled state
			boolean isEnabled = model.isEnabled();
			model.setEnabled(true);
			
			// The placeholder is selected before the click so the button's action applies to it
			// rather than to the caret position.
			selectPlaceHolder(view);

			dragButton.doClick(0);

			// The button's enabled state is restored even though it was fired while forced
			// enabled.
			model.setEnabled(isEnabled);

			success = true;
		}

		// The shared drag state is cleared on every call, including rejected drops, so no stale
		// button carries over to the next drag.
		dragButton = null;
		dragSourceView = null;

		return success;
	}

	public void handleDragOver(WmiMathDocumentView docView)
	{
		selectPlaceHolder(docView);
	}
	
	private void selectPlaceHolder(WmiMathDocumentView docView)
	{
		// we will select the placeholder instead of the cursor spot
		WmiModel docModel = docView.getModel();
		boolean locked = false;
		try
		{
			// The read lock is taken only when the caller does not already hold the write lock.
			// The flag records whether this method must release it.
			if (!WmiModelLock.ownsWriteLock(docModel))
			{
				locked = WmiModelLock.readLock(docModel, true);
			}
			WmiModel placeholder = getPlaceholderModel(docView);

			if (placeholder instanceof WmiTextModel)
			{
				WmiSearchAndSelect.selectTextModel(docView, (WmiTextModel)placeholder);
			}
			else if (placeholder instanceof WmiCompositeModel)
			{
				WmiSearchAndSelect.selectCompositeModel(docView, (WmiCompositeModel)placeholder);
			}
			else
			{
				// just make sure no selection is set
				docView.setSelection(null);
				docView.repaint();
			}
		}
		catch (WmiNoReadAccessException e)
		{
			// On a read failure the current selection is left as it was.
			WmiErrorLog.log(e);
		}
		finally
		{
			if (locked)
			{
				WmiModelLock.readUnlock(docModel);
			}
		}
	}

	/**
	 * Walks up from the position marker's model toward the document root. It returns the first
	 * ancestor whose "placeholder" attribute is exactly "true", otherwise null. The root model
	 * itself is never tested.
	 */
	private WmiModel getPlaceholderModel(WmiMathDocumentView docView) throws WmiNoReadAccessException
	{

		WmiPositionMarker marker = docView.getPositionMarker();
		WmiView markerView = marker.getView();
		WmiModel markerModel = markerView.getModel();
		WmiModel placeholder = null;

		// figure out which placeholder we're in: the nearest one enclosing the position marker
		while (markerModel != null && markerModel != docView.getModel())
		{
			WmiAttributeSet attribs = markerModel.getAttributes();
			if ("true".equals(attribs.getAttribute("placeholder"))) //$NON-NLS-1$ //$NON-NLS-2$
			{
				placeholder = markerModel;
				break;
			}
			markerModel = markerModel.getParent();
		}
		return placeholder;
	}

	/**
	 * @return Returns the dragButton.
	 */
	public static AbstractButton getDragButton()
	{
		return dragButton;
	}

}
