package applets.twodeeeditor;

import static applets.AppletTestSupport.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import applethost.AppletHost;
import com.tallezo.mathdoc.components.dockingtools.WmiPaletteButtonFactory;
import com.tallezo.mathdoc.view.WmiMathMLEditorDocumentView;
import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The testing system's editor applet (needs a display: xvfb-run). */
class mathEditorTest {
	private Frame frame;

	@AfterEach
	void close() {
		frame.dispose();
	}

	@Test
	void responseIsEmptyForAnEmptyEditorAndTheMathMLOtherwise() throws Exception {
		mathEditor editor = new mathEditor();
		frame = new AppletHost(editor, new String[] { "toolbar=true" }).show();
		EventQueue.invokeAndWait(() -> { });
		assertEquals("", editor.getResponse());

		editor.setMathML("<math><msqrt><mi>x</mi></msqrt></math>");
		String response = editor.getResponse();
		assertEquals(editor.getPresentationMathML(), response);
		assertTrue(response.replaceAll(" [a-z]+='[^']*'", "").contains("<msqrt><mrow><mi>x</mi></mrow></msqrt>"), response);

		editor.setMathML("");
		assertEquals("", editor.getResponse());
	}

	/** Posts an event through the event queue and waits until it has been dispatched. */
	private static void post(AWTEvent e) throws Exception {
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
		EventQueue.invokeAndWait(() -> { });
	}

	private static void key(Component c, int code, char ch) throws Exception {
		post(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, ch));
		if (ch != KeyEvent.CHAR_UNDEFINED)
			post(new KeyEvent(c, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, ch));
		post(new KeyEvent(c, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, code, ch));
	}

	private static void type(Component c, String text) throws Exception {
		for (char ch : text.toCharArray())
			post(new KeyEvent(c, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, ch));
	}

	/** The editor's view, the editor shown with the parameters and clicked at (x, 10) in its view. */
	private Component shownAndClicked(mathEditor editor, int x, String... parameters) throws Exception {
		frame = new AppletHost(editor, parameters).show();
		Component view = find(editor.getContentPane(), WmiMathMLEditorDocumentView.class);
		click(view, x);
		return view;
	}

	private static void click(Component view, int x) throws Exception {
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
			post(new MouseEvent(view, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK,
					x, 10, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	void responseIsEmptyAfterTypedMathIsDeletedWithBackspace() throws Exception {
		mathEditor editor = new mathEditor();
		Component view = shownAndClicked(editor, 20, "toolbar=true");
		type(view, "x^2");
		key(view, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
		type(view, "/(1+y)");
		assertTrue(editor.getResponse().contains("<mfrac>"), editor.getResponse());

		// the caret is after (1+y): ten backspaces leave the editor blank (the last ones find nothing to delete)
		for (int i = 0; i < 10; i++)
			key(view, KeyEvent.VK_BACK_SPACE, '\b');
		assertEquals("", editor.getResponse());
	}

	@ParameterizedTest
	@CsvSource({ "<math><mn>5</mn></math>, true", "<math><mi>x</mi><mo>+</mo><mn>1</mn></math>, true",
			"<math><mi>x</mi><mo>+</mo><mn>1</mn></math>, false", "<math><mo>-</mo><mn>5</mn></math>, true" })
	void responseIsEmptyAfterTheInitialValueIsDeleted(String mathml, boolean backspace) throws Exception {
		// the page's initial value has no row around it: emptied, the editor exports <mstyle><mi></mi></mstyle>;
		// Backspace from the end, or Delete from the start, passes over each of its items
		mathEditor editor = new mathEditor();
		Component view = shownAndClicked(editor, 60, "toolbar=true", "mathml=" + mathml);
		key(view, backspace ? KeyEvent.VK_END : KeyEvent.VK_HOME, KeyEvent.CHAR_UNDEFINED);
		assertTrue(editor.getResponse().contains("</mn>"), editor.getResponse());
		for (int i = 0; i < 6; i++)
			key(view, backspace ? KeyEvent.VK_BACK_SPACE : KeyEvent.VK_DELETE, backspace ? '\b' : '\u007f');
		assertEquals("", editor.getResponse());
		// q typed then stands alone (before, each erased item stayed as an empty identifier beside it)
		type(view, "q");
		String response = editor.getResponse().replaceAll(" [a-z]+='[^']*'", "");
		assertTrue(response.contains("<mstyle><mrow><mi>q</mi></mrow></mstyle>"), response);
	}

	@ParameterizedTest
	@CsvSource({ "<math><mo>-</mo><mn>5</mn></math>, false", "<math><mo>-</mo><mn>5</mn></math>, true",
			"<math><mstyle mathcolor='blue'><mo>-</mo><mn>5</mn></mstyle></math>, false",
			"<math><mstyle mathcolor='blue'><mo>-</mo><mn>5</mn></mstyle></math>, true" })
	void aNumberTypedBeforeAStartingValueWithoutARowJoinsItsRow(String math, boolean setByThePage) throws Exception {
		// -5 given with no mrow: 2 typed at its start makes 2-5, one row (before, <mrow>2 -</mrow><mn>5</mn>);
		// given as the mathml parameter, or set by the page's script with setMathML after the editor shows;
		// bare or in an mstyle (the items in the mstyle were left without a row)
		mathEditor editor = new mathEditor();
		Component view = shownAndClicked(editor, 60, "toolbar=true", setByThePage ? "WIDTH=460" : "mathml=" + math);
		if (setByThePage) {
			editor.setMathML(math);
			click(view, 60);
		}
		key(view, KeyEvent.VK_HOME, KeyEvent.CHAR_UNDEFINED);
		type(view, "2");
		String response = editor.getResponse().replaceAll(" [a-z]+='[^']*'", "");
		assertTrue(response.matches(".*<mstyle *><mrow><mn>2</mn><mo>&minus;</mo><mn>5</mn></mrow></mstyle>.*"), response);
	}

	@ParameterizedTest
	@CsvSource({ "false", "true" })
	void shiftLeftInAStartingValueWithoutARowSelectsItemByItem(boolean setByThePage) throws Exception {
		// x+1 given with no mrow: from the end, three Shift+Left select +1 and q typed replaces it (before, the
		// items stayed straight in the math until the first edit: the second Shift+Left selected all of it, and
		// q typed over that was ignored)
		mathEditor editor = new mathEditor();
		String math = "<math><mi>x</mi><mo>+</mo><mn>1</mn></math>";
		Component view = shownAndClicked(editor, 60, "toolbar=true", setByThePage ? "WIDTH=460" : "mathml=" + math);
		if (setByThePage) {
			editor.setMathML(math);
			click(view, 60);
		}
		key(view, KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED);
		for (int i = 0; i < 3; i++)
			for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED })
				post(new KeyEvent(view, id, System.currentTimeMillis(), InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED));
		assertEquals("<math><mo>&plus;</mo><mn>1</mn></math>", editor.getSelectionPresentationMathML().replaceAll(" [a-z]+='[^']*'", ""));
		type(view, "q");
		String response = editor.getResponse().replaceAll(" [a-z]+='[^']*'", "");
		assertTrue(response.contains("<mstyle><mrow><mi>xq</mi></mrow></mstyle>"), response);
	}

	@Test
	void malformedMathFromThePageAnswersTheMessageAlone() throws Exception {
		// x+1 typed, then the page's script sets malformed MathML: "Invalid MathML" shows and is the whole
		// answer (before, a second math element followed it, left by the failed parse)
		mathEditor editor = new mathEditor();
		Component view = shownAndClicked(editor, 20, "toolbar=true");
		type(view, "x+1");
		editor.setMathML("<math><mi>a</mi>");
		assertEquals("<math><mstyle><mrow><merror><mtext>Invalid MathML</mtext></merror></mrow></mstyle></math>",
				editor.getResponse().replaceAll(" [a-z]+='[^']*'", ""));
	}

	@Test
	void aTypedNegativeNumberAnswersAMinusSign() throws Exception {
		// a minus at the start of the row is unary (&uminus0;): it shows and answers as a minus, not as "uminus0"
		mathEditor editor = new mathEditor();
		Component view = shownAndClicked(editor, 20, "toolbar=true");
		type(view, "-3");
		String response = editor.getResponse().replaceAll(" [a-z]+='[^']*'", "");
		assertTrue(response.contains("<mrow><mo>&minus;</mo><mn>3</mn></mrow>"), response);
	}

	private static void click(Robot robot, Component c) {
		Point p = c.getLocationOnScreen();
		robot.mouseMove(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
	}

	/**
	 * The response after a click into the toolbar editor, on its toolbar button n, on item i of the
	 * palette that opens, and the keys pressed.
	 */
	private String typedIntoTemplate(int n, int i, int... keys) throws Exception {
		mathEditor editor = new mathEditor();
		frame = new AppletHost(editor, new String[] { "toolbar=true" }).show();
		Robot robot = new Robot();
		robot.waitForIdle();
		click(robot, find(editor.getContentPane(), WmiMathMLEditorDocumentView.class));
		click(robot, find(editor.getContentPane(), WmiPaletteButtonFactory.PaletteButton.class).getParent().getParent().getComponent(n));
		Component template = null;
		for (Window w : Window.getWindows())
			if (w instanceof javax.swing.JWindow && w.isVisible())
				template = find(w, WmiPaletteButtonFactory.PaletteButton.class).getParent().getComponent(i);
		click(robot, template);
		for (int key : keys) {
			robot.keyPress(key);
			robot.keyRelease(key);
		}
		robot.waitForIdle();
		EventQueue.invokeAndWait(() -> { });
		return editor.getResponse().replaceAll(" [a-z]+='[^']*'", "");
	}

	@Test
	void tabMovesToTheNextPlaceholderOfAToolbarTemplate() throws Exception {
		// the first toolbar button opens the layout palette; its fourth item is base, subscript, superscript;
		// the base is selected: one Tab goes to the subscript, not past it to the superscript
		String response = typedIntoTemplate(0, 3, KeyEvent.VK_TAB, KeyEvent.VK_B);
		assertTrue(response.contains("<msubsup><mi>z</mi><mrow><mi>b</mi></mrow><mi>z</mi></msubsup>"), response);
	}

	@Test
	void theIntegrandTypedIntoTheCalculusPaletteIntegralStaysApartFromItsD() throws Exception {
		// the eighth toolbar button opens the calculus palette; its first item is the integral; the integrand
		// is selected: f replaces it, the d after it stays an operator of its own
		String response = typedIntoTemplate(7, 0, KeyEvent.VK_F);
		assertTrue(response.contains("<mi>f</mi><mo>&DifferentialD;</mo>"), response);
	}
}
