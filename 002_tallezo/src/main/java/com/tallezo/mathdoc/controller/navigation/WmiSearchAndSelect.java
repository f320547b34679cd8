package com.tallezo.mathdoc.controller.navigation;

import com.tallezo.mathdoc.controller.WmiViewFactory;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.view.WmiCaret;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiSelectionBuilder;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewPath;
import com.tallezo.mathdoc.view.WmiViewUtil;

import java.awt.event.ActionEvent;

/**
 * This class is the base class for commands that search for a model and
 * move the caret and selection to that location.
 */
public abstract class WmiSearchAndSelect extends WmiNavigationCommand {
	
	protected WmiSearchAndSelect(String name) {
		super(name);
	}

	/**
	 * This bypasses the base navigation flow, so there is no repeat, no beep and no saving of the
	 * horizontal position.
	 */
	public void doCommand(ActionEvent e) throws WmiNoReadAccessException {
		WmiView view = this.getView(e);
		if (view != null) {
			updatePosition(view);
		}
	}

	public boolean updatePosition(WmiViewNavigator navigator) throws WmiNoReadAccessException {
		// Only the navigator's reference view is used. Its offset is ignored, and the search
		// starts from the caret instead.
		return updatePosition(navigator.getReferenceView());
	}

	public boolean updatePosition(WmiView view) throws WmiNoReadAccessException {
		boolean handled = false;

		WmiMathDocumentView docView = view.getDocumentView();
		
		WmiModel selection = null;
		WmiView currentView = null;
		int currentOffset = 0;

		// The search starts at the caret if there is one, otherwise at offset 0 of the given view.
		WmiCaret caret = docView.getCaret();
		if (caret != null) {
			currentView = caret.getView();
			currentOffset = caret.getOffset();
		} else {
			currentView = view;
			currentOffset = 0;
		}
		
		try {
			// The read lock covers both the search and the selection update. It is released in
			// finally even if the search throws.
			WmiModelLock.readLock(docView.getModel(), true);
			
			// Filled by searchForSelection with the start offset and length. It is read only when
			// a text model is found.
			int[] offsets = new int[2];
			selection = searchForSelection(currentView, currentOffset, offsets);
			// A null result, or a model that is neither text nor composite, leaves handled false.
			if (selection instanceof WmiTextModel) {
				selectTextModel(docView, (WmiTextModel)selection, offsets[0], offsets[1]);
				handled = true;
			} else if (selection instanceof WmiCompositeModel) {
				selectCompositeModel(docView, (WmiCompositeModel)selection);
				handled = true;
			}
		} catch (WmiNoReadAccessException noReadAccess) {
			WmiErrorLog.log(noReadAccess);
		} finally {
			WmiModelLock.readUnlock(docView.getModel());
		}
		
		return handled;
	}

	/**
	 * Searches from the given position for the model to select.
	 *
	 * @param currentView is the view to use as a baseline for searching
	 * @param offset the offset within currentView
	 * @param selectedRange receives the start offset and length of the selection when a text model is found
	 * @return the model containing the selection or null if not found
	 */
	protected abstract WmiModel searchForSelection(WmiView currentView, int offset, int[] selectedRange) throws WmiNoReadAccessException;

	/**
	 * Fully selects a WmiTextModel entity
	 *
	 * @param selectedModel the WmiTextModel to select
	 */
	public static void selectTextModel(WmiMathDocumentView docView, WmiTextModel selectedModel) throws WmiNoReadAccessException {
		// Selects the whole text, so "abc" gives start 0 and length 3.
		selectTextModel(docView, selectedModel, 0, selectedModel.getText().length());
	}

	/**
	 * Selects a WmiCompositeModel.
	 *
	 * @param selectedModel A WmiCompositeModel which is ready to be selected
	 */
	public static void selectCompositeModel(WmiMathDocumentView docView, WmiCompositeModel selectedModel) throws WmiNoReadAccessException {
		// A composite model is expected to map to a composite view. If no view is found, nothing
		// is selected.
		WmiCompositeView view = (WmiCompositeView) WmiViewUtil.modelToView(docView, selectedModel, 0);
		if (view == null) {
			return;
		}

		WmiViewFactory factory = docView.getViewFactory();
		WmiSelectionBuilder builder = factory.getSelectionBuilder();
		WmiSelection selection = builder.selectModel(view.getModel());
		docView.setSelection(selection);

		// Push the caret's position to the end of our selection
		WmiView target = view;
		// Descends to the last leaf so the caret lands at the end of the selection. The loop stops
		// early at an empty composite.
		while (target instanceof WmiCompositeView) {
			WmiCompositeView comp = (WmiCompositeView) target;
			int size = comp.getChildCount();
			if (size > 0) {
				target = comp.getChild(size - 1);
			} else {
				break;
			}
		}

		// Push the caret to the end position
		WmiModelPosition endPosition = new WmiModelPosition(target.getModel(), -1);
		docView.updatePosition(endPosition, 1);

		docView.repaint();
	}

	/**
	 * Selects a portion of WmiTextModel.
	 *
	 * @param selectedModel the WmiTextModel to select in.
	 * @param start The offset which defines the start of the selection
	 * @param length The length of the selection.
	 */
	public static void selectTextModel(WmiMathDocumentView docView, WmiTextModel selectedModel, int start, int length) throws WmiNoReadAccessException {
		// Start and end are mapped separately because the range may span more than one view.
		WmiView startView = WmiViewUtil.modelToView(docView, selectedModel, start);
		WmiView endView = WmiViewUtil.modelToView(docView, selectedModel, start + length);
		if (startView != null && endView != null) {
			WmiViewPath startPath = new WmiViewPath(startView);
			WmiViewPath endPath = new WmiViewPath(endView);

			if (startView instanceof WmiTextView) {
				// Converts the model offset into an offset within the view. For example, start 10
				// in a view beginning at 8 gives 2.
				int offset = start - ((WmiTextView)startView).getStartOffset();
				startPath.push(offset);
			}
			if (endView instanceof WmiTextView) {
				// The end is converted the same way. Start 10 with length 5 gives 15, and in a
				// view beginning at 12 that is 3.
				int offset = (start + length) - ((WmiTextView)endView).getStartOffset();
				endPath.push(offset);
			}

			WmiViewFactory factory = docView.getViewFactory();
			WmiSelection selection = factory.createSelection(startPath, endPath);
			docView.setSelection(selection);

			try {
				// The caret moves to the end of the selection. If the position cannot be built,
				// the selection stays and the error is logged.
				WmiModelPosition position = endPath.createModelPosition(docView);
				docView.updatePosition(position, 1);
			} catch (WmiInvalidModelInitializationException imie) {
				WmiErrorLog.log(imie);
			}

			docView.repaint();
		}
	}

	@Override
	public boolean isSelectionCommand() {
		// Marks search-and-select commands as selection commands for the base class's bounds
		// handling.
		return true;
	}
}
