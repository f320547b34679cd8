package com.tallezo.applets;

import static applets.AppletTestSupport.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import applethost.AppletHost;
import com.tallezo.mathdoc.components.palettes.WmiMathMLPaletteButtonFactory.TopLevelPaletteButton;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.view.WmiMathMLEditorDocumentView;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.JViewport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The editor applet, run through the applet host (needs a display: xvfb-run). */
class MathMLEditorTest {
	private Frame frame;

	@AfterEach
	void close() {
		for (Window w : Window.getWindows())
			w.dispose();
	}

	private WmiMathMLEditorDocumentView show(MathMLEditor editor, String... parameters) throws Exception {
		frame = new AppletHost(editor, parameters).show();
		EventQueue.invokeAndWait(() -> { });
		return find(editor.getContentPane(), WmiMathMLEditorDocumentView.class);
	}

	/** The MathML without the attributes the editor fills in. */
	static String bare(String mathml) {
		return mathml.replaceAll(" [a-z]+='[^']*'", "");
	}

	/** The editor shown, the caret put into it by a click. */
	private WmiMathMLEditorDocumentView shownAndClicked(MathMLEditor editor) throws Exception {
		WmiMathMLEditorDocumentView view = show(editor);
		click(view);
		return view;
	}

	/** The editor shown with its toolbar, the caret put into it by a click. */
	private WmiMathMLEditorDocumentView shownWithToolbar(MathMLEditor editor) throws Exception {
		WmiMathMLEditorDocumentView view = show(editor, "toolbar=true", "WIDTH=460", "HEIGHT=300");
		click(view);
		return view;
	}

	private static void click(Component c) throws Exception {
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
			EventQueue.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
					id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK, 20, 10, 1, false, MouseEvent.BUTTON1)));
	}

	private static void type(Component c, String text) throws Exception {
		for (char ch : text.toCharArray())
			EventQueue.invokeAndWait(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
					KeyEvent.VK_UNDEFINED, ch)));
	}

	private static void key(Component c, int code, int modifiers) throws Exception {
		for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED })
			EventQueue.invokeAndWait(() -> c.dispatchEvent(new KeyEvent(c, id, System.currentTimeMillis(), modifiers, code,
					KeyEvent.CHAR_UNDEFINED)));
	}

	private static <T extends Component> List<T> all(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				all((Container) child, type, found);
		}
		return found;
	}

	/**
	 * Opens the toolbar's palette number paletteIndex and clicks its button number buttonIndex with a real click where
	 * the button shows on the screen, so a button outside its palette window is not reached.
	 */
	private void insertFromPalette(MathMLEditor editor, int paletteIndex, int buttonIndex) throws Exception {
		TopLevelPaletteButton opener = all(editor.getContentPane(), TopLevelPaletteButton.class, new ArrayList<>()).get(paletteIndex);
		EventQueue.invokeAndWait(opener::doClick);
		for (Window w : Window.getWindows())
			if (w.isShowing() && w != frame) {
				AbstractButton b = all(w, AbstractButton.class, new ArrayList<>()).get(buttonIndex);
				Robot robot = new Robot();
				robot.waitForIdle();
				Point p = b.getLocationOnScreen();
				robot.mouseMove(p.x + b.getWidth() / 2 - 1, p.y + b.getHeight() / 2);
				robot.mouseMove(p.x + b.getWidth() / 2, p.y + b.getHeight() / 2);
				robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
				robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
				robot.waitForIdle();
				EventQueue.invokeAndWait(() -> { });
				return;
			}
		throw new AssertionError("no palette window");
	}

	@Test
	void buildsTypedAndPaletteMathAndHandsItOn() throws Exception {
		MathMLEditor editor = new MathMLEditor();
		WmiMathMLEditorDocumentView view = show(editor, "toolbar=true", "WIDTH=420", "HEIGHT=300");
		assertEquals(10, all(editor.getContentPane(), TopLevelPaletteButton.class, new ArrayList<>()).size());
		assertTrue(editor.getAppletGlassPane().getWaterMarkLabel().isVisible());

		click(view);
		assertFalse(editor.getAppletGlassPane().getWaterMarkLabel().isVisible());
		type(view, "x^2");
		key(view, KeyEvent.VK_RIGHT, 0);
		type(view, "+1/y");
		String typed = "<msup><mi>x</mi><mrow><mn>2</mn></mrow></msup><mo>&plus;</mo><mrow><mfrac><mn>1</mn><mrow><mi>y</mi></mrow></mfrac></mrow>";
		assertTrue(bare(editor.getPresentationMathML()).contains("<mrow>" + typed + "</mrow>"), editor.getPresentationMathML());

		// nothing selected, the caret alone: the selection's MathML is empty (it threw a NullPointerException at the page's script)
		assertEquals("", editor.getSelectionPresentationMathML());
		// the fraction's denominator selected with the keyboard, copied and pasted at the end
		key(view, KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK);
		String selection = editor.getSelectionPresentationMathML();
		assertEquals("<math><mi>y</mi></math>", bare(selection).replace("<math xmlns>", "<math>"));
		key(view, KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
		assertEquals(selection, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		key(view, KeyEvent.VK_END, 0);
		key(view, KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK);
		assertTrue(bare(editor.getPresentationMathML()).contains(typed + "<mi>y</mi></mrow>"),
				editor.getPresentationMathML());
		// part of a name selected and copied: the v of uv, not the whole name
		type(view, "+uv");
		key(view, KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK);
		key(view, KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
		assertEquals("<math><mi>v</mi></math>", bare((String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor)));
		// a selection over the typed x^2 (from Home, Shift+Right past x and its superscript) copies the msup;
		// pasted at Home (the caret on the msup) it goes before x^2, not into it
		key(view, KeyEvent.VK_HOME, 0);
		for (int i = 0; i < 3; i++)
			key(view, KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK);
		key(view, KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
		String square = "<msup><mi>x</mi><mrow><mn>2</mn></mrow></msup>";
		assertEquals("<math>" + square + "</math>", bare((String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor)));
		key(view, KeyEvent.VK_HOME, 0);
		key(view, KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK);
		assertTrue(bare(editor.getPresentationMathML()).contains("<mrow>" + square + square), editor.getPresentationMathML());

		// a selection that ends at the start of the + (from Home, Shift+Right past ab) or starts at its end (Right four
		// times from Home, then Shift+Right past c) holds nothing of the + (it gave <mi>ab</mi><mo></mo>, an empty operator)
		editor.setMathML("");
		click(view);
		type(view, "ab+cd");
		key(view, KeyEvent.VK_HOME, 0);
		for (int i = 0; i < 3; i++)
			key(view, KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK);
		assertEquals("<math><mi>ab</mi></math>", bare(editor.getSelectionPresentationMathML()));
		key(view, KeyEvent.VK_HOME, 0);
		for (int i = 0; i < 6; i++)
			key(view, KeyEvent.VK_RIGHT, i < 4 ? 0 : InputEvent.SHIFT_DOWN_MASK);
		assertEquals("<math><mi>c</mi></math>", bare(editor.getSelectionPresentationMathML()));
		// the b of abc standing alone in a numerator (abc/d, Up to after b, Shift+Left) copies b (it gave bc)
		editor.setMathML("");
		click(view);
		type(view, "abc/d");
		key(view, KeyEvent.VK_UP, 0);
		key(view, KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK);
		key(view, KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
		assertEquals("<math><mi>b</mi></math>", bare((String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor)));
		// Shift+Right back (both ends at one offset of abc, nothing highlighted): nothing copied, the clipboard keeps b (it threw)
		key(view, KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK);
		assertEquals("", editor.getSelectionPresentationMathML());
		key(view, KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
		assertEquals("<math><mi>b</mi></math>", bare((String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor)));

		// Delete at the start of the numerator q1a leaves 1 a: its tokens go into a row, the fraction keeps two parts
		editor.setMathML("");
		click(view);
		type(view, "q1a/b");
		key(view, KeyEvent.VK_HOME, 0);
		key(view, KeyEvent.VK_DELETE, 0);
		type(view, "\u007f");
		assertTrue(bare(editor.getPresentationMathML()).contains("<mfrac><mrow><mn>1</mn><mo>&#32;</mo><mi>a</mi></mrow><mrow><mi>b</mi></mrow></mfrac>"),
				editor.getPresentationMathML());

		// a root from the Layout palette (its sixth button), then alpha from the Lower Greek palette
		editor.setMathML("");
		click(view);
		insertFromPalette(editor, 0, 5);
		assertTrue(bare(editor.getPresentationMathML()).contains("<mroot><mi>z</mi><mi>z</mi></mroot>"), editor.getPresentationMathML());
		editor.setMathML("");
		click(view);
		insertFromPalette(editor, 8, 0);
		assertTrue(bare(editor.getPresentationMathML()).contains("<mi>&alpha;</mi>"), editor.getPresentationMathML());
		// cosh, in the last row of the Trigonometry palette
		editor.setMathML("");
		click(view);
		insertFromPalette(editor, 6, 10);
		assertTrue(bare(editor.getPresentationMathML()).contains("<mi>cosh</mi>"), editor.getPresentationMathML());

		// items set with no mrow are grouped into one row at once, as typed math stands
		editor.setMathML("<math><mi>a</mi><mo>=</mo><mn>3</mn></math>");
		assertTrue(bare(editor.getPresentationMathML()).contains("<mstyle><mrow><mi>a</mi><mo>&equals;</mo><mn>3</mn></mrow></mstyle>"), bare(editor.getPresentationMathML()));

		// the trash button asks first; OK empties the editor and brings the watermark back
		JButton trash = all(editor.getContentPane(), JButton.class, new ArrayList<>()).stream()
				.filter(b -> "Reset the equation space".equals(b.getToolTipText())).findFirst().get();
		EventQueue.invokeAndWait(trash::doClick);
		assertTrue(editor.getAppletGlassPane().getWarningPanel().isVisible());
		JButton ok = all(editor.getAppletGlassPane().getWarningPanel(), JButton.class, new ArrayList<>()).get(0);
		EventQueue.invokeAndWait(ok::doClick);
		EventQueue.invokeAndWait(() -> { });
		assertTrue(bare(editor.getPresentationMathML()).contains("<mstyle><mrow></mrow></mstyle>"), editor.getPresentationMathML());
		assertTrue(editor.getAppletGlassPane().getWaterMarkLabel().isVisible());
	}

	@Test
	void extendedPalettesShowTheirExtendedOnlyButtons() throws Exception {
		MathMLEditor editor = new MathMLEditor();
		WmiMathMLEditorDocumentView view = show(editor, "toolbar=true", "palette=extended", "WIDTH=460", "HEIGHT=300");
		click(view);
		// Chi, the 22nd button of Upper Greek, is there only with palette=extended
		insertFromPalette(editor, 9, 21);
		assertTrue(bare(editor.getPresentationMathML()).contains("<mi>&Chi;</mi>"), editor.getPresentationMathML());
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
		// UNDO, a label the menu parser leaves out, between FRAC and SUP: the palette's second button, SUP, inserts
		// a superscript (before, the parser counted the palette's buttons from 0 again at UNDO and SUP inserted a fraction)
		"<tb><btn>LAYOUTPALETTE</btn><sub cols=3><btn>FRAC</btn><btn>UNDO</btn><btn>SUP</btn></sub></tb>|1|<msup><mi>z</mi><mi>z</mi></msup>",
		// an include written with a space before its />: its Greek palette is there (before, the name was looked up with
		// the space and the include was dropped, leaving no palette button)
		"<tb><incl name=#Greek /></tb>|0|<mi>&alpha;</mi>",
	})
	void paletteContentPalettesInsertTheirOwnItems(String paletteContent, int button, String expected) throws Exception {
		MathMLEditor editor = new MathMLEditor();
		WmiMathMLEditorDocumentView view = show(editor, "toolbar=true", "WIDTH=460", "HEIGHT=300", "paletteContent=" + paletteContent);
		click(view);
		insertFromPalette(editor, 0, button);
		assertTrue(bare(editor.getPresentationMathML()).contains(expected), editor.getPresentationMathML());
	}

	@Test
	void parametersHaveDefaultsAndBadValuesFallBack() throws Exception {
		MathMLEditor editor = new MathMLEditor();
		WmiMathMLEditorDocumentView view = show(editor, "WIDTH=500", "HEIGHT=500");
		// the scroll pane's viewport is sized from mathmlWidth and mathmlHeight (within the applet), less 5 pixels
		assertEquals(new Dimension(295, 395), find(editor.getContentPane(), JViewport.class).getPreferredSize());
		assertEquals(300 - 35, view.getBreakWidth());
		assertFalse(((WmiMathDocumentModel) view.getModel()).isReadOnly());
		assertTrue(all(editor.getContentPane(), TopLevelPaletteButton.class, new ArrayList<>()).isEmpty());
		close();

		editor = new MathMLEditor();
		view = show(editor, "WIDTH=500", "HEIGHT=500", "mathmlWidth=200", "mathmlHeight=tall", "breakWidth=500", "editable=FALSE", "toolbar=true",
				"mathml=%3Cmath%3E%3Cmi%3Eb%3C%2Fmi%3E%3C%2Fmath%3E");
		assertEquals(new Dimension(195, 395), find(editor.getContentPane(), JViewport.class).getPreferredSize());
		assertEquals(200 - 35, view.getBreakWidth());
		assertTrue(((WmiMathDocumentModel) view.getModel()).isReadOnly());
		assertTrue(all(editor.getContentPane(), TopLevelPaletteButton.class, new ArrayList<>()).isEmpty());
		assertTrue(bare(editor.getPresentationMathML()).contains("<mi>b</mi>"));
		assertFalse(editor.getAppletGlassPane().getWaterMarkLabel().isVisible());
	}

	@Test
	void aFractionBevelledAtALineBreakIsNotDrawnOverWhatFollows() throws Exception {
		MathMLEditor editor = new MathMLEditor();
		WmiMathMLEditorDocumentView view = show(editor, "breakWidth=120");
		click(view);
		// a+b+c+d+e/f+g in a narrow line: the line break draws e/f side by side (a slash), wider than the stacked
		// fraction; the + after it was left where the stacked fraction ended, drawn over the f
		type(view, "a+b+c+d+e/f");
		key(view, KeyEvent.VK_RIGHT, 0);
		type(view, "+g");
		WmiTextView f = (WmiTextView) WmiViewUtil.findFirstDescendantOfClass(view, WmiTextView.class);
		while (!f.getText().equals("f"))
			f = (WmiTextView) WmiViewUtil.findNextDescendantOfClass(view, f, WmiTextView.class);
		WmiTextView plus = (WmiTextView) WmiViewUtil.findNextDescendantOfClass(view, f, WmiTextView.class);
		int fEnd = WmiViewUtil.getAbsoluteOffset(f).x + f.getWidth();
		assertTrue(WmiViewUtil.getAbsoluteOffset(plus).x >= fEnd, "+ at " + WmiViewUtil.getAbsoluteOffset(plus).x + ", f ends at " + fEnd);
	}

	@Test
	void greekModeTakesOneLetter() throws Exception {
		MathMLEditor editor = new MathMLEditor();
		WmiMathMLEditorDocumentView view = shownAndClicked(editor);
		key(view, KeyEvent.VK_G, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
		type(view, "ab");
		assertTrue(bare(editor.getPresentationMathML()).contains("<mi>&alpha;b</mi>"), editor.getPresentationMathML());
	}

	@Test
	void ctrlDeleteDeletesToTheRight() throws Exception {
		MathMLEditor editor = new MathMLEditor();
		WmiMathMLEditorDocumentView view = shownAndClicked(editor);
		type(view, "xy+w");
		key(view, KeyEvent.VK_HOME, 0);
		// Ctrl+Delete (Delete Word Right) at the start deletes the x after the caret; before, it deleted to the left, finding nothing
		key(view, KeyEvent.VK_DELETE, InputEvent.CTRL_DOWN_MASK);
		assertTrue(bare(editor.getPresentationMathML()).contains("<mrow><mi>y</mi><mo>&plus;</mo><mi>w</mi></mrow>"), editor.getPresentationMathML());
	}

	@Test
	void aSelectionFromAnEntityToTheEndOfANameIsDeleted() throws Exception {
		MathMLEditor editor = new MathMLEditor();
		WmiMathMLEditorDocumentView view = show(editor, "mathml=<math><mi>x&alpha;bc</mi></math>");
		click(view);
		key(view, KeyEvent.VK_END, 0);
		for (int i = 0; i < 3; i++)
			key(view, KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK);
		// alpha and bc selected and deleted leave x (the delete threw and nothing went, or alpha stayed)
		stroke(view, KeyEvent.VK_DELETE, '\u007f');
		assertTrue(bare(editor.getPresentationMathML()).contains("<mi>x</mi>"), editor.getPresentationMathML());
	}

	@Test
	void aDoubleQuestionMarkAfterOtherMathIsOneOperator() throws Exception {
		MathMLEditor editor = new MathMLEditor();
		WmiMathMLEditorDocumentView view = shownAndClicked(editor);
		// y+??a typed: ?? is the operator and a the rest of the line, as when ??a is typed alone; before, the ?? was
		// looked for at the start of the row, not of the token, so ? became the operator and ?a the identifier
		type(view, "y+??a");
		assertTrue(bare(editor.getPresentationMathML()).contains("<mo>&plus;</mo><mo>??</mo><mi>a</mi></mrow>"), editor.getPresentationMathML());
	}

	/** A key with a character, as the keyboard gives it: pressed, typed, released (Delete types \u007f). */
	private static void stroke(Component c, int code, char ch) throws Exception {
		EventQueue.invokeAndWait(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, ch)));
		type(c, String.valueOf(ch));
		EventQueue.invokeAndWait(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, code, ch)));
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
		// nothing visible follows the caret: Delete takes the empty identifier after the fraction, and e goes
		// where that was, not before the fraction
		"x+a/bc|<mfrac><mi>a</mi><mrow><mi>bc</mi></mrow></mfrac><mi>e</mi>",
		// nothing follows the caret after y: Delete removes nothing (before, it took the y), and e goes after y
		"x^2+y|<msup><mi>x</mi><mrow><mn>2</mn><mo>&plus;</mo><mi>ye</mi></mrow></msup>",
		// Up to the end of the numerator: Delete removes nothing, as Backspace at the denominator's start does
		// (before, it took the c and e went into the denominator)
		"ab/cd UP|<mfrac><mrow><mi>abe</mi></mrow><mrow><mi>cd</mi></mrow></mfrac>",
		// a, Ctrl+Shift+C (a column) or R (a row), w, the caret back at the end of a's cell: nothing of the next
		// cell goes (as Backspace at a cell's start leaves the cell before) and e follows a; w was erased and e
		// took its place
		"a ^C w HOME LEFT|<mtr><mtd><mrow><mi>ae</mi></mrow></mtd><mtd><mrow><mi>w</mi></mrow></mtd></mtr>",
		"a ^R w UP|<mtr><mtd><mrow><mi>ae</mi></mrow></mtd></mtr><mtr><mtd><mrow><mi>w</mi></mrow></mtd></mtr>",
	})
	void deleteAtTheEndOfAStructureKeepsTheCaretAfterIt(String steps, String expected) throws Exception {
		MathMLEditor editor = new MathMLEditor();
		WmiMathMLEditorDocumentView view = shownAndClicked(editor);
		// typed text, ^X for Ctrl+Shift+X, and key names (UP, HOME, LEFT)
		for (String step : steps.split(" ")) {
			if (step.startsWith("^"))
				key(view, KeyEvent.getExtendedKeyCodeForChar(step.charAt(1)), InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
			else if (step.matches("[A-Z]+"))
				key(view, KeyEvent.class.getField("VK_" + step).getInt(null), 0);
			else
				type(view, step);
		}
		stroke(view, KeyEvent.VK_DELETE, '\u007f');
		type(view, "e");
		assertTrue(bare(editor.getPresentationMathML()).contains(expected), editor.getPresentationMathML());
	}

	@Test
	void deleteInAnEmptyRadicandKeepsTheCaret() throws Exception {
		MathMLEditor editor = new MathMLEditor();
		WmiMathMLEditorDocumentView view = shownWithToolbar(editor);
		type(view, "y+");
		insertFromPalette(editor, 0, 4);
		// a typed into the square root and erased, then Delete in the empty radicand: the root goes and
		// e lands where it was (before, the root's base, already a delete placeholder, was put in its
		// place: no caret was left and e was lost)
		type(view, "a");
		stroke(view, KeyEvent.VK_BACK_SPACE, '\b');
		stroke(view, KeyEvent.VK_DELETE, '\u007f');
		type(view, "e");
		assertTrue(bare(editor.getPresentationMathML()).contains("<mi>y</mi><mo>&plus;</mo><mi>e</mi>"), editor.getPresentationMathML());
	}

	@Test
	void backspaceInAnEmptiedPaletteSuperscriptKeepsTheCaret() throws Exception {
		MathMLEditor editor = new MathMLEditor();
		WmiMathMLEditorDocumentView view = shownWithToolbar(editor);
		// the Layout palette's superscript, x typed in its base, Tab to the exponent's placeholder, one
		// Backspace erases it, the next removes the exponent: e then follows x (before, the caret was
		// lost and e was dropped)
		insertFromPalette(editor, 0, 1);
		type(view, "x");
		stroke(view, KeyEvent.VK_TAB, '\t');
		stroke(view, KeyEvent.VK_BACK_SPACE, '\b');
		stroke(view, KeyEvent.VK_BACK_SPACE, '\b');
		type(view, "e");
		assertTrue(bare(editor.getPresentationMathML()).contains("<mrow><mi>xe</mi></mrow>"), editor.getPresentationMathML());
	}

	@Test
	void backspaceBeforeAFractionAtTheStartOfATableCellIsHandled() throws Exception {
		MathMLEditor editor = new MathMLEditor();
		WmiMathMLEditorDocumentView view = shownAndClicked(editor);
		// a and p/q in a row of two cells, Home to the start of p/q's cell, Backspace: nothing lies before the
		// caret in the cell (as with pq there) and x typed next goes before the fraction; the Backspace ended
		// in a StackOverflowError on the event thread
		type(view, "a");
		key(view, KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
		type(view, "p/q");
		key(view, KeyEvent.VK_HOME, 0);
		stroke(view, KeyEvent.VK_BACK_SPACE, '\b');
		type(view, "x");
		assertTrue(bare(editor.getPresentationMathML()).contains("<mtd><mi>a</mi></mtd><mtd><mrow><mi>x</mi><mfrac><mi>p</mi><mrow><mi>q</mi></mrow></mfrac></mrow></mtd>"),
				editor.getPresentationMathML());
	}

	@Test
	void aPasteAfterAStructureInASlotJoinsTheSlotsRow() throws Exception {
		MathMLEditor editor = new MathMLEditor();
		WmiMathMLEditorDocumentView view = shownWithToolbar(editor);
		// x^2 over d, Up to the numerator, Right past x^2, 9 pasted and e typed: both join x^2 in the numerator's
		// row, as typed there (the 9 was a third part of the fraction, drawn over d)
		type(view, "x^2");
		key(view, KeyEvent.VK_RIGHT, 0);
		type(view, "/d");
		key(view, KeyEvent.VK_UP, 0);
		for (int i = 0; i < 3; i++)
			key(view, KeyEvent.VK_RIGHT, 0);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("<math><mn>9</mn></math>"), null);
		key(view, KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK);
		type(view, "e");
		assertTrue(bare(editor.getPresentationMathML()).contains("<mfrac><mrow><msup><mi>x</mi><mrow><mn>2</mn></mrow></msup><mn>9</mn><mi>e</mi></mrow><mrow><mi>d</mi></mrow></mfrac>"),
				editor.getPresentationMathML());
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
		"y=|0|0|0|<math><msqrt><mi>z</mi><mo>+</mo><mn>1</mn></msqrt></math>|+2|<mo>&equals;</mo><msqrt><mrow><mi>z</mi><mo>&plus;</mo><mn>1</mn></mrow></msqrt><mo>&plus;</mo><mn>2</mn>",
		"a+b|0|0|1|<math><mn>9</mn></math>|c|<mo>&plus;</mo><mn>9</mn><mo>&#32;</mo><mi>c</mi>",
		// a slot holding one token (the numerator 1 reached with Up, an empty exponent or denominator): 9 and e
		// go into it as typed 19e/d, x^9e, 1/9e do; the 9 was a third part of the fraction or script
		"1/d|1|0|0|<math><mn>9</mn></math>|e|<mfrac><mrow><mn>19</mn><mi>e</mi></mrow><mrow><mi>d</mi></mrow></mfrac>",
		"x^|0|0|0|<math><mn>9</mn></math>|e|<msup><mi>x</mi><mrow><mn>9</mn><mi>e</mi></mrow></msup>",
		"1/|0|0|0|<math><mn>9</mn></math>|e|<mfrac><mn>1</mn><mrow><mn>9</mn><mi>e</mi></mrow></mfrac>",
		// Left until the caret is before x of x^2, nothing typed after: 9 goes before x^2, where a typed 9 goes
		// (it went into the base, (9x)^2)
		"x^2|0|3|0|<math><mn>9</mn></math>|''|<mrow><mn>9</mn><msup><mi>x</mi><mrow><mn>2</mn></mrow></msup></mrow>",
	})
	void typingAfterAPasteGoesAfterThePastedMath(String typed, int up, int left, int selected, String pasted, String after, String expected) throws Exception {
		MathMLEditor editor = new MathMLEditor();
		WmiMathMLEditorDocumentView view = shownWithToolbar(editor);
		type(view, typed);
		for (int i = 0; i < up; i++)
			key(view, KeyEvent.VK_UP, 0);
		for (int i = 0; i < left; i++)
			key(view, KeyEvent.VK_LEFT, 0);
		for (int i = 0; i < selected; i++)
			key(view, KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK);
		// the MathML copied elsewhere, Ctrl+V, then typing: it goes after the pasted math, not before it
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(pasted), null);
		key(view, KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK);
		type(view, after);
		assertTrue(bare(editor.getPresentationMathML()).contains(expected), editor.getPresentationMathML());
	}

	@Test
	void tabAfterAPasteIntoAPalettePlaceholderGoesToTheNextOne() throws Exception {
		MathMLEditor editor = new MathMLEditor();
		WmiMathMLEditorDocumentView view = shownWithToolbar(editor);
		// the Layout palette's fraction, y pasted over its numerator's placeholder, Tab, q: q fills the
		// denominator (before, Tab went to the emptied placeholder left after y, the caret was lost and
		// q replaced the whole fraction)
		insertFromPalette(editor, 0, 0);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("<math><mi>y</mi></math>"), null);
		key(view, KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK);
		stroke(view, KeyEvent.VK_TAB, '\t');
		type(view, "q");
		assertTrue(bare(editor.getPresentationMathML()).contains("<mfrac><mrow><mi>y</mi></mrow><mrow><mi>q</mi></mrow></mfrac>"),
				editor.getPresentationMathML());
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
		// the Layout palette's superscript: a, Tab, b, Tab, c
		"0|1|a b c|<mfrac><mrow><msup><mi>a</mi><mrow><mi>b</mi></mrow></msup></mrow><mrow><mi>c</mi></mrow></mfrac>",
		// the Fences palette's parentheses: a, Tab, c
		"1|0|a c|<mfrac><mrow><mfenced><mrow><mi>a</mi></mrow></mfenced></mrow><mrow><mi>c</mi></mrow></mfrac>",
		// the Calculus palette's sum: k, Tab, 1, Tab, n, Tab, k, Tab, c
		"7|2|k 1 n k c|<mfrac><mrow><munderover><mo>&sum;</mo><mrow><mi>k</mi><mo>&equals;</mo><mn>1</mn></mrow><mrow><mi>n</mi></mrow></munderover><mi>k</mi></mrow><mrow><mi>c</mi></mrow></mfrac>",
	})
	void tabAfterAPaletteItemInsertedOverAPlaceholderGoesToTheNextOne(int palette, int button, String typed, String expected) throws Exception {
		MathMLEditor editor = new MathMLEditor();
		WmiMathMLEditorDocumentView view = shownWithToolbar(editor);
		// the Layout palette's fraction, then the palette item inserted over its numerator's selected placeholder;
		// what is typed fills the item's placeholders, Tab going from one to the next, and the last Tab goes on to
		// the denominator (before, Tab went to empty identifiers marked as placeholders around the item, made when
		// the caret stood on the selected placeholder: what was meant for the denominator landed in the numerator)
		insertFromPalette(editor, 0, 0);
		insertFromPalette(editor, palette, button);
		String[] parts = typed.split(" ");
		for (int i = 0; i < parts.length; i++) {
			if (i > 0)
				stroke(view, KeyEvent.VK_TAB, '\t');
			type(view, parts[i]);
		}
		assertTrue(bare(editor.getPresentationMathML()).contains(expected), editor.getPresentationMathML());
		// nothing typed is drawn in the blue of the placeholder the item went over (before, the first slot held
		// that placeholder's copy, a plain blue z, and the letters typed over it were blue)
		assertFalse(editor.getPresentationMathML().contains("mathcolor='#0000ff'"), editor.getPresentationMathML());
	}

	@Test
	void aPaletteItemOverSelectedTableCellsTakesTheWholeTable() throws Exception {
		MathMLEditor editor = new MathMLEditor();
		WmiMathMLEditorDocumentView view = shownWithToolbar(editor);
		// a table of a, b over c and a new cell's "?", the two cells of the second row selected (Right into "?",
		// Shift+Left), the Layout palette's square root: it holds the table (before, it went between the row and
		// its cells, <mtr><mrow><msqrt><mrow><mtd>..., the table's layout threw and nothing was drawn)
		type(view, "a");
		key(view, KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
		type(view, "b");
		key(view, KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
		type(view, "c");
		key(view, KeyEvent.VK_RIGHT, 0);
		key(view, KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK);
		insertFromPalette(editor, 0, 4);
		assertTrue(bare(editor.getPresentationMathML()).contains("<msqrt><mrow><mtable><mtr><mtd><mi>a</mi></mtd>"), editor.getPresentationMathML());
	}

	@Test
	void upAfterTypingKeepsTheCaretsHorizontalPosition() throws Exception {
		MathMLEditor editor = new MathMLEditor();
		WmiMathMLEditorDocumentView view = shownWithToolbar(editor);
		type(view, "12/34");
		// Up from after 34 lands after 12, where the caret stands, not before 12 (x12 over 34)
		key(view, KeyEvent.VK_UP, 0);
		type(view, "x");
		assertTrue(bare(editor.getPresentationMathML()).contains("<mfrac><mrow><mn>12</mn><mo>&#32;</mo><mi>x</mi></mrow>"), editor.getPresentationMathML());
	}

	@ParameterizedTest
	@CsvSource({ "HOME, RIGHT, RIGHT, 2", "HOME, RIGHT, DOWN, 1", "END, LEFT, LEFT, 2" })
	void typingOverAFractionSelectedFromInsideKeepsWhatFollows(String start, String move, String select, int times) throws Exception {
		MathMLEditor editor = new MathMLEditor();
		WmiMathMLEditorDocumentView view = shownAndClicked(editor);
		type(view, "x+ab/cd");
		key(view, KeyEvent.VK_RIGHT, 0);
		type(view, "+y");
		// the caret put after a (or after c), then Shift+Right twice, Shift+Down (or Shift+Left twice): the
		// fraction is selected, and q typed over it takes its place alone (before, the +y after it went too)
		key(view, KeyEvent.class.getField("VK_" + start).getInt(null), 0);
		for (int i = 0; i < 5; i++)
			key(view, KeyEvent.class.getField("VK_" + move).getInt(null), 0);
		for (int i = 0; i < times; i++)
			key(view, KeyEvent.class.getField("VK_" + select).getInt(null), InputEvent.SHIFT_DOWN_MASK);
		assertEquals("<math><mfrac><mi>ab</mi><mrow><mi>cd</mi></mrow></mfrac></math>", bare(editor.getSelectionPresentationMathML()));
		type(view, "q");
		assertTrue(bare(editor.getPresentationMathML()).contains("<mrow><mi>x</mi><mo>&plus;</mo><mi>q</mi><mo>&plus;</mo><mi>y</mi></mrow>"), editor.getPresentationMathML());
	}

	/** The start tag of the identifier holding the letter. */
	private static String identifier(String mathml, char letter) {
		int end = mathml.indexOf(">" + letter + "</mi>");
		return mathml.substring(mathml.lastIndexOf("<mi", end), end);
	}

	@Test
	void aLetterTypedOverASelectionIsAnIdentifierLikeOthers() throws Exception {
		MathMLEditor editor = new MathMLEditor();
		WmiMathMLEditorDocumentView view = show(editor);
		Robot robot = new Robot();
		robot.waitForIdle();
		Point p = view.getLocationOnScreen();
		robot.mouseMove(p.x + 20, p.y + 10);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// x=2 typed, the 2 selected with Shift+Left (the caret after the =), q typed over it: q is drawn and
		// written as x is (italic unless the italics mode is off), not upright as the = and the 2
		for (int[] keys : new int[][] { { KeyEvent.VK_X }, { KeyEvent.VK_EQUALS }, { KeyEvent.VK_2 },
				{ KeyEvent.VK_SHIFT, KeyEvent.VK_LEFT }, { KeyEvent.VK_Q } }) {
			for (int k : keys)
				robot.keyPress(k);
			for (int i = keys.length - 1; i >= 0; i--)
				robot.keyRelease(keys[i]);
			robot.waitForIdle();
		}
		EventQueue.invokeAndWait(() -> { });
		String mathml = editor.getPresentationMathML();
		assertTrue(bare(mathml).contains("<mrow><mi>x</mi><mo>&equals;</mo><mi>q</mi></mrow>"), mathml);
		assertEquals(identifier(mathml, 'x'), identifier(mathml, 'q'));
	}

	@Test
	void textDraggedToTheBottomEdgeScrollsTheMathDown() throws Exception {
		StringBuilder rows = new StringBuilder("<math><mtable>");
		for (int i = 0; i < 30; i++)
			rows.append("<mtr><mtd><mi>x</mi><mo>+</mo><mn>").append(i).append("</mn></mtd></mtr>");
		WmiMathMLEditorDocumentView view = show(new MathMLEditor(), "WIDTH=300", "HEIGHT=200", "mathml=" + rows + "</mtable></math>");
		JViewport port = (JViewport) view.getParent();
		// text of the page beside it, dragged into the editor and held at the start of the last visible line, just
		// above the bottom of the visible math
		JTextField text = new JTextField("y+1");
		EventQueue.invokeAndWait(() -> {
			JFrame page = new JFrame();
			text.setDragEnabled(true);
			text.selectAll();
			page.add(text);
			page.setBounds(frame.getX() + frame.getWidth() + 20, frame.getY(), 150, 60);
			page.setVisible(true);
		});
		Robot robot = new Robot();
		robot.setAutoDelay(20);
		robot.waitForIdle();
		Point from = text.getLocationOnScreen();
		from.translate(8, text.getHeight() / 2);
		Point to = port.getLocationOnScreen();
		to.translate(14, port.getExtentSize().height - 3);
		robot.mouseMove(from.x, from.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i <= 20; i++)
			robot.mouseMove(from.x + (to.x - from.x) * i / 20, from.y + (to.y - from.y) * i / 20);
		robot.mouseMove(to.x, to.y + 1);
		robot.delay(1500);
		int scrolled = port.getViewPosition().y;
		robot.keyPress(KeyEvent.VK_ESCAPE);
		robot.keyRelease(KeyEvent.VK_ESCAPE);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		assertTrue(scrolled > 0, "scrolled to " + scrolled);
	}

	@Test
	void aSquareRootsOverlineShowsOverAPastedRadicand() throws Exception {
		MathMLEditor editor = new MathMLEditor();
		WmiMathMLEditorDocumentView view = shownWithToolbar(editor);
		// p copied (its MathML wrote the default white background, which the paste painted over the
		// overline), the root from the Layout palette, p pasted into it
		type(view, "p");
		key(view, KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK);
		key(view, KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
		editor.setMathML("");
		click(view);
		insertFromPalette(editor, 0, 4);
		key(view, KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK);
		assertTrue(bare(editor.getPresentationMathML()).contains("<msqrt><mrow><mi>p</mi></mrow></msqrt>"), editor.getPresentationMathML());

		// the topmost drawn row is the overline: dark from its first dark pixel to its last, not broken by p's background
		Robot robot = new Robot();
		robot.delay(500);
		EventQueue.invokeAndWait(() -> { });
		Point at = view.getLocationOnScreen();
		BufferedImage shot = robot.createScreenCapture(new Rectangle(at.x, at.y, 150, 60));
		for (int y = 0; y < shot.getHeight(); y++) {
			int first = -1, last = -1;
			for (int x = 0; x < shot.getWidth(); x++)
				if (dark(shot.getRGB(x, y))) {
					if (first < 0)
						first = x;
					last = x;
				}
			if (first < 0)
				continue;
			for (int x = first; x <= last; x++)
				assertTrue(dark(shot.getRGB(x, y)), "overline broken at x=" + x + " (row " + y + ", " + first + ".." + last + ")");
			return;
		}
		throw new AssertionError("nothing drawn");
	}

	@Test
	void stretchyOperatorsStretchInAnEditorStartedAfterOneWithoutThem() throws Exception {
		// the parenthesis around a fraction: as tall as the fraction, unless disableStretchyOperators=true;
		// an editor started later in the same JVM (the browser keeps it across pages) stretches again
		int[] heights = new int[2];
		for (int i = 0; i < 2; i++) {
			WmiMathMLEditorDocumentView view = show(new MathMLEditor(), "disableStretchyOperators=" + (i == 0),
					"mathml=<math><mrow><mo>(</mo><mfrac><mi>a</mi><mi>b</mi></mfrac><mo>)</mo></mrow></math>");
			Robot robot = new Robot();
			robot.delay(500);
			Point at = view.getLocationOnScreen();
			BufferedImage shot = robot.createScreenCapture(new Rectangle(at.x, at.y, 8, 60));
			for (int y = 0; y < shot.getHeight(); y++)
				for (int x = 0; x < shot.getWidth(); x++)
					if (dark(shot.getRGB(x, y))) {
						heights[i]++;
						break;
					}
			close();
		}
		assertTrue(heights[1] > heights[0] + 8, heights[0] + " then " + heights[1]);
	}

	private static boolean dark(int rgb) {
		return ((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff) < 384;
	}

	/** Types a$b (or the parts given, each followed by Right) in an editor started with the application parameter. */
	private String typedIn(String application, String... parts) throws Exception {
		MathMLEditor editor = new MathMLEditor();
		WmiMathMLEditorDocumentView view = show(editor, "application=" + application);
		click(view);
		for (String part : parts.length == 0 ? new String[] { "a$b" } : parts) {
			type(view, part);
			key(view, KeyEvent.VK_RIGHT, 0);
		}
		String mathml = editor.getPresentationMathML();
		close();
		return mathml;
	}

	@Test
	void applicationParameterChoosesIdentifierRules() throws Exception {
		assertTrue(bare(typedIn("default")).contains("<mi>a</mi><mo>&dollar;</mo><mi>b</mi>"));
		// mapleta (any case, spaces trimmed) takes $ into identifiers; -noitalics also turns auto-italics off
		String mapleta = typedIn(" MapleTA ");
		assertTrue(bare(mapleta).contains("<mi>a$b</mi>") && !mapleta.contains("mathvariant='normal'"), mapleta);
		String noItalics = typedIn("mapleta-noitalics");
		assertTrue(bare(noItalics).contains("<mi>a$b</mi>") && noItalics.contains("mathvariant='normal'"), noItalics);
		// in a superscript and a denominator too: the placeholder typed ^ and / make was italic whatever the mode
		noItalics = typedIn("mapleta-noitalics", "x^y", "+a/b");
		assertTrue(bare(noItalics).contains("<msup><mi>x</mi><mrow><mi>y</mi></mrow></msup>"), noItalics);
		assertEquals(identifier(noItalics, 'x'), identifier(noItalics, 'y'));
		assertEquals(identifier(noItalics, 'a'), identifier(noItalics, 'b'));
		// an editor started later in the same JVM (the browser keeps it across pages) italicizes again
		mapleta = typedIn("mapleta");
		assertFalse(mapleta.contains("mathvariant='normal'"), mapleta);
	}

	@Test
	void setMathMLShowsTheParseErrorAndDecodesUrlEncoding() throws Exception {
		MathMLEditor editor = new MathMLEditor();
		show(editor);
		editor.setMathML("<math><mi>a</mi>");
		assertTrue(bare(editor.getPresentationMathML()).contains("<merror>"), editor.getPresentationMathML());
		assertTrue(editor.getPresentationMathML().contains("Invalid MathML"));
		editor.setMathML("%3Cmath%3E%3Cmi%3Ec%3C%2Fmi%3E%3C%2Fmath%3E");
		assertTrue(bare(editor.getPresentationMathML()).contains("<mi>c</mi>"));
		// a symbol above ASCII comes URL encoded as its UTF-8 bytes
		editor.setMathML("%3Cmath%3E%3Cmi%3E%CE%B1%3C%2Fmi%3E%3C%2Fmath%3E");
		assertTrue(bare(editor.getPresentationMathML()).contains("<mi>&alpha;</mi>"), editor.getPresentationMathML());
		assertNotNull(editor.getAppletGlassPane().getWarningPanel());
	}

	@Test
	void mathmlStartingWithAnXmlDeclarationIsRead() throws Exception {
		// a page author's MathML file text: a second declaration was put in front of it and the editor stayed empty
		String declared = "<?xml version=\"1.0\"?><math><mi>x</mi><mo>+</mo><mn>1</mn></math>";
		MathMLEditor editor = new MathMLEditor();
		show(editor, "toolbar=true", "WIDTH=460", "HEIGHT=300", "mathml=" + declared);
		assertTrue(bare(editor.getPresentationMathML()).contains("<mi>x</mi><mo>&plus;</mo><mn>1</mn>"), editor.getPresentationMathML());
		editor.setMathML(declared.replace("<mi>x", "<mi>y"));
		assertTrue(bare(editor.getPresentationMathML()).contains("<mi>y</mi><mo>&plus;</mo><mn>1</mn>"), editor.getPresentationMathML());
	}

	@Test
	void aBracketedBaseUnderASuperscriptKeepsOnePairOfBrackets() throws Exception {
		String math = "<math><msup><mrow><mo>(</mo><msup><mi>x</mi><mn>2</mn></msup><mo>)</mo></mrow><mi>y</mi></msup></math>";
		String onePair = "<msup><mrow><mo>&lpar;</mo><msup><mi>x</mi><mn>2</mn></msup><mo>&rpar;</mo></mrow><mi>y</mi></msup>";
		// as the starting value: the row began with the editor's input placeholder, so no bracket was found at
		// its start and the row was fenced again, ((x^2))^y
		MathMLEditor editor = new MathMLEditor();
		show(editor, "toolbar=true", "WIDTH=460", "HEIGHT=300", "mathml=" + math);
		assertTrue(bare(editor.getPresentationMathML()).contains(onePair), editor.getPresentationMathML());
		close();
		// the same math copied elsewhere and pasted with Ctrl+V
		editor = new MathMLEditor();
		WmiMathMLEditorDocumentView view = shownWithToolbar(editor);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(math), null);
		key(view, KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK);
		assertTrue(bare(editor.getPresentationMathML()).contains(onePair), editor.getPresentationMathML());
	}
}
