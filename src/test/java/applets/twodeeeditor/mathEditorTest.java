package applets.twodeeeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import applethost.AppletHost;
import java.awt.EventQueue;
import java.awt.Frame;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 3: the testing system's editor applet (needs a display: xvfb-run). */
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
}
