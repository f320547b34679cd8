package com.tallezo.applets;

import static applets.AppletTestSupport.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import applethost.AppletHost;
import com.tallezo.mathdoc.view.WmiMathMLEditorDocumentView;
import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Rows and columns added to a table with the keyboard (needs a display: xvfb-run). */
class MathMLEditorTableTest {
	private WmiMathMLEditorDocumentView view;

	@AfterEach
	void close() {
		for (Window w : Window.getWindows())
			w.dispose();
	}

	private void post(AWTEvent e) throws Exception {
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
		EventQueue.invokeAndWait(() -> { });
	}

	private void type(char ch) throws Exception {
		post(new KeyEvent(view, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, ch));
	}

	private void ctrlShift(int code) throws Exception {
		key(code, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
	}

	private void key(int code, int modifiers) throws Exception {
		for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED })
			post(new KeyEvent(view, id, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED));
	}

	/** The Delete key: pressed, typed (the character the listener acts on), released. */
	private void delete() throws Exception {
		stroke(KeyEvent.VK_DELETE, '\u007f');
	}

	private void stroke(int code, char ch) throws Exception {
		post(new KeyEvent(view, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, ch));
		type(ch);
		post(new KeyEvent(view, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, code, ch));
	}

	/** The start tag of the identifier holding the letter. */
	private static String identifier(String mathml, char letter) {
		Matcher m = Pattern.compile("(<mi[^>]*>)" + letter + "</mi>").matcher(mathml);
		assertTrue(m.find(), mathml);
		return m.group(1);
	}

	/** Shows the editor and clicks into it. */
	private MathMLEditor clickedEditor() throws Exception {
		MathMLEditor editor = new MathMLEditor();
		new AppletHost(editor, new String[] { "toolbar=true", "WIDTH=460", "HEIGHT=300" }).show();
		EventQueue.invokeAndWait(() -> { });
		view = find(editor.getContentPane(), WmiMathMLEditorDocumentView.class);
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
			post(new MouseEvent(view, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK,
					20, 10, 1, false, MouseEvent.BUTTON1));
		return editor;
	}

	@Test
	void lettersTypedInNewAndEmptiedCellsAreIdentifiersLikeTheFirst() throws Exception {
		MathMLEditor editor = clickedEditor();

		// a, a row below it and b in its placeholder, a column beside b's and c in the new cell of a's row
		type('a');
		ctrlShift(KeyEvent.VK_R);
		type('b');
		ctrlShift(KeyEvent.VK_C);
		type('c');
		String mathml = editor.getPresentationMathML();
		assertTrue(MathMLEditorTest.bare(mathml).contains("<mtr><mtd><mi>a</mi></mtd><mtd><mrow><mi>c</mi></mrow></mtd></mtr>"
				+ "<mtr><mtd><mrow><mi>b</mi></mrow></mtd><mtd><mi>?</mi></mtd></mtr>"), mathml);
		// drawn and written as a is (italic: no mathvariant='normal')
		assertEquals(identifier(mathml, 'a'), identifier(mathml, 'b'));
		assertEquals(identifier(mathml, 'a'), identifier(mathml, 'c'));

		// c's cell selected and deleted, g typed in the emptied cell: italic as a is
		key(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK);
		key(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK);
		delete();
		type('g');
		mathml = editor.getPresentationMathML();
		assertTrue(MathMLEditorTest.bare(mathml).contains("<mtr><mtd><mi>a</mi></mtd><mtd><mrow><mi>g</mi></mrow></mtd></mtr>"), mathml);
		assertEquals(identifier(mathml, 'a'), identifier(mathml, 'g'));
	}

	@Test
	void aLetterTypedAfterTheCellsOfAOneRowTableAreDeletedIsKept() throws Exception {
		MathMLEditor editor = clickedEditor();
		// a and b in a row of two cells, both selected (as a drag over them does), deleted with the table
		type('a');
		ctrlShift(KeyEvent.VK_C);
		type('b');
		for (int i = 0; i < 3; i++)
			key(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK);
		delete();
		// the caret stays where the table was
		type('g');
		String mathml = MathMLEditorTest.bare(editor.getPresentationMathML());
		assertTrue(mathml.contains("<mrow><mi>g</mi></mrow>"), mathml);
	}

	@Test
	void backspaceAtTheStartOfACellLeavesItsContent() throws Exception {
		MathMLEditor editor = clickedEditor();
		// a and bc in a row of two cells, the caret moved back to the start of bc's cell
		type('a');
		ctrlShift(KeyEvent.VK_C);
		type('b');
		type('c');
		key(KeyEvent.VK_LEFT, 0);
		key(KeyEvent.VK_LEFT, 0);
		// nothing of the cell lies before the caret: its last letter was deleted
		stroke(KeyEvent.VK_BACK_SPACE, '\b');
		String mathml = MathMLEditorTest.bare(editor.getPresentationMathML());
		assertTrue(mathml.contains("<mtd><mi>a</mi></mtd><mtd><mrow><mi>bc</mi></mrow></mtd>"), mathml);
	}

	@Test
	void aRowIsAddedFromTheCaretInANewCellsPlaceholder() throws Exception {
		MathMLEditor editor = clickedEditor();
		// a, a column beside it (its "?" placeholder selected), a row below from there and b in its first cell:
		// the placeholder read as a help query ("?topic") took the key, and no row came
		type('a');
		ctrlShift(KeyEvent.VK_C);
		ctrlShift(KeyEvent.VK_R);
		type('b');
		String mathml = MathMLEditorTest.bare(editor.getPresentationMathML());
		assertTrue(mathml.contains("<mtr><mtd><mi>a</mi></mtd><mtd><mi>?</mi></mtd></mtr>"
				+ "<mtr><mtd><mrow><mi>b</mi></mrow></mtd><mtd><mi>?</mi></mtd></mtr>"), mathml);
	}

	@Test
	void aPasteOverANewCellsPlaceholderFillsThatCell() throws Exception {
		MathMLEditor editor = clickedEditor();
		// a, a column beside it (its "?" placeholder selected), q+r pasted with Ctrl+V: it fills the new cell; the
		// placeholder's removal took the emptied column with it and q+r went before a in the first cell
		type('a');
		ctrlShift(KeyEvent.VK_C);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("<math><mi>q</mi><mo>+</mo><mi>r</mi></math>"), null);
		key(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK);
		String mathml = MathMLEditorTest.bare(editor.getPresentationMathML());
		assertTrue(mathml.contains("<mtr><mtd><mi>a</mi></mtd><mtd><mrow><mi>q</mi><mo>&plus;</mo><mi>r</mi></mrow></mtd></mtr>"), mathml);
	}

	@Test
	void backspaceInARowWhoseTypedCellIsErasedDeletesTheRow() throws Exception {
		MathMLEditor editor = clickedEditor();
		// a, a row below it, b typed there and erased, a second Backspace in the emptied row: the row goes
		// (as it does when its placeholder is erased) and x follows a; the erased cell counted as content
		type('a');
		ctrlShift(KeyEvent.VK_R);
		type('b');
		stroke(KeyEvent.VK_BACK_SPACE, '\b');
		stroke(KeyEvent.VK_BACK_SPACE, '\b');
		type('x');
		String mathml = MathMLEditorTest.bare(editor.getPresentationMathML());
		assertTrue(mathml.contains("<mtable><mtr><mtd><mrow><mi>ax</mi></mrow></mtd></mtr></mtable>"), mathml);
	}

	@Test
	void deleteAfterATableAtTheEndKeepsTheCaret() throws Exception {
		MathMLEditor editor = clickedEditor();
		// a and b in a row of two cells, Right out of the table, Delete with nothing after it, then g: g follows the
		// table (before, the caret was put on the table itself, which takes none: it vanished and g was lost)
		type('a');
		ctrlShift(KeyEvent.VK_C);
		type('b');
		key(KeyEvent.VK_RIGHT, 0);
		delete();
		type('g');
		String mathml = MathMLEditorTest.bare(editor.getPresentationMathML());
		assertTrue(mathml.contains("</mtable><mi>g</mi>"), mathml);
	}

	@Test
	void deleteInAnEmptyRowGoesToTheRowAfterIt() throws Exception {
		MathMLEditor editor = clickedEditor();
		// rows a, b and c with an empty row added below a, x typed there and erased, Delete: the row goes and
		// g lands at the start of b's row, the one after it (before, it skipped to c's)
		type('a');
		ctrlShift(KeyEvent.VK_R);
		type('c');
		key(KeyEvent.VK_UP, 0);
		ctrlShift(KeyEvent.VK_R);
		type('b');
		key(KeyEvent.VK_UP, 0);
		ctrlShift(KeyEvent.VK_R);
		type('x');
		stroke(KeyEvent.VK_BACK_SPACE, '\b');
		delete();
		type('g');
		String mathml = MathMLEditorTest.bare(editor.getPresentationMathML());
		assertTrue(mathml.contains("<mtr><mtd><mi>a</mi></mtd></mtr><mtr><mtd><mrow><mi>gb</mi></mrow></mtd></mtr>"
				+ "<mtr><mtd><mrow><mi>c</mi></mrow></mtd></mtr>"), mathml);
	}
}
