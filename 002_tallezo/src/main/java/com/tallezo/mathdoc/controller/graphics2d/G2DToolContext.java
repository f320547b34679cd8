package com.tallezo.mathdoc.controller.graphics2d;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DSelection;
import com.tallezo.mathdoc.view.graphics2d.G2DView;

import java.awt.event.KeyEvent;
import java.util.Map;

/**
 * Holds the tools of a drawing context: the selection tool (tool 0), the drawing tools,
 * which one is current, and the object factories that create the highlighters used to
 * manipulate each kind of drawing object.
 */
public class G2DToolContext {

	private G2DDrawingTool[] tools;

	private Map manipulators;

	private int currentTool = 0;

	private boolean toolCapturedMouse = false;

	private boolean revertToSelection = false;

	/**
	 * @param selectionTool the tool at index 0
	 * @param drawingTools the tools at index 1 and up
	 * @param manipulators maps the WmiModelTag of a drawing object to the G2DObjectFactory
	 *            that creates its highlighter
	 */
	public G2DToolContext(G2DSelectionTool selectionTool, G2DDrawingTool[] drawingTools, Map manipulators) {
		this.tools = new G2DDrawingTool[drawingTools.length + 1];
		this.tools[0] = selectionTool;
		System.arraycopy(drawingTools, 0, this.tools, 1, drawingTools.length);
		this.manipulators = manipulators;
	}

	public G2DDrawingTool getCurrentTool() {
		return this.tools[this.currentTool];
	}

	public G2DSelectionTool getSelectionTool() {
		return (G2DSelectionTool) this.tools[0];
	}

	/**
	 * Makes the tool at the index current. The tool that was current loses focus first, so
	 * that it finishes an edit in progress.
	 */
	public void setCurrentTool(int index) {
		if (index == this.currentTool) {
			return;
		}
		notifyCurrentToolLostFocus();
		this.toolCapturedMouse = false;
		this.currentTool = index;
		G2DDrawingTool tool = getCurrentTool();
		try {
			tool.setCursor(tool.createCursor());
		} catch (WmiNoReadAccessException e) {
			WmiErrorLog.log(e);
		}
	}

	public boolean didToolCaptureMouse() {
		return this.toolCapturedMouse;
	}

	void setToolCapturedMouse(boolean captured) {
		this.toolCapturedMouse = captured;
	}

	/**
	 * When set, the next created object makes the selection tool current and selects it.
	 */
	public void setRevertToSelection(boolean revert) {
		this.revertToSelection = revert;
	}

	/**
	 * Escape typed on the drawing goes back to the selection tool; a digit typed on it makes
	 * the tool at that index current (0 selects, 1 draws lines, 2 ovals).
	 */
	public void processToolSelectionEvent(KeyEvent e) {
		int index = e.getKeyChar() == KeyEvent.VK_ESCAPE ? 0 : e.getKeyChar() - '0';
		if (index >= 0 && index < this.tools.length) {
			setCurrentTool(index);
			e.consume();
		}
	}

	public void notifyCurrentToolLostFocus() {
		try {
			getCurrentTool().notifyToolLostFocus();
		} catch (WmiNoWriteAccessException e) {
			WmiErrorLog.log(e);
		}
	}

	/**
	 * Called by the drawing tools when they have created an object.
	 */
	public void notifyObjectCreated(G2DCanvasView canvas, G2DView view) {
		if (this.revertToSelection) {
			this.revertToSelection = false;
			setCurrentTool(0);
			if (canvas != null && view != null) {
				G2DSelection selection = new G2DSelection(view.getDocumentView());
				selection.add(view);
				getSelectionTool().setSelection(canvas, selection);
			}
		}
	}

	/**
	 * Returns the factory that creates the highlighter for objects with the tag.
	 */
	public G2DObjectFactory getManipulator(WmiModelTag tag) {
		return (G2DObjectFactory) this.manipulators.get(tag);
	}
}
