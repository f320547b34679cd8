package com.tallezo.applets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import applethost.AppletHost;
import com.tallezo.mathdoc.io.mathml.export.WmiMathMLPresentationFormatter;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiInlineView;
import com.tallezo.mathdoc.view.WmiMathMLDocumentView;
import com.tallezo.mathdoc.view.WmiParagraphView;
import com.tallezo.mathdoc.view.WmiView;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.StringWriter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The viewer applet, run through the applet host (needs a display: xvfb-run). */
class MathMLViewerTest {
	private static final String FRACTION = "<mfrac><mn>1</mn><msqrt><mi>x</mi></msqrt></mfrac>";
	/** (x+1)/sqrt(y) as DotM, Base64 encoded. */
	private static final String DOTM = "KiYsJiUieEciIiIiIiIiIiIiIiItJSVzcXJ0RzYjJSJ5RyEiIg==";

	private Frame frame;

	@AfterEach
	void close() {
		if (frame != null)
			frame.dispose();
	}

	private WmiMathMLDocumentView show(String... parameters) throws Exception {
		MathMLViewer viewer = new MathMLViewer();
		frame = new AppletHost(viewer, parameters).show();
		EventQueue.invokeAndWait(() -> { });
		return (WmiMathMLDocumentView) viewer.getContentPane().getComponent(0);
	}

	/** The document as Presentation MathML, without the attributes the import fills in. */
	private static String markup(WmiMathMLDocumentView view) throws Exception {
		StringWriter out = new StringWriter();
		WmiModelLock.readLock(view.getModel(), true);
		try {
			new WmiMathMLPresentationFormatter(view).format(out, view.getModel());
		} finally {
			WmiModelLock.readUnlock(view.getModel());
		}
		return out.toString();
	}

	private static String bare(String markup) {
		return markup.replaceAll(" [a-z]+='[^']*'", "");
	}

	@Test
	void showsPresentationContentAndDotmInput() throws Exception {
		WmiMathMLDocumentView presentation = show("INPUT_TYPE=MathML Presentation", "VALUE=<math>" + FRACTION + "</math>");
		String shown = bare(markup(presentation));
		assertTrue(shown.contains("<mfrac><mn>1</mn><msqrt><mrow><mi>x</mi></mrow></msqrt></mfrac>"), shown);
		assertTrue(((WmiParagraphView) presentation.getChild(0)).getWidth() > 0);
		frame.dispose();

		WmiMathMLDocumentView content = show("INPUT_TYPE=MathML Content", "VALUE=<math><semantics>" + FRACTION
				+ "<annotation encoding='Maple'>unwanted</annotation></semantics></math>");
		shown = bare(markup(content));
		assertTrue(shown.contains("<mfrac><mn>1</mn><msqrt><mrow><mi>x</mi></mrow></msqrt></mfrac>"), shown);
		assertFalse(shown.contains("unwanted"));
		frame.dispose();

		String dotm = bare(markup(show("INPUT_TYPE=Maple DotM", "VALUE=" + DOTM)));
		assertTrue(dotm.contains("<mfrac>"), dotm);
		assertTrue(dotm.contains("<mi>x</mi>") && dotm.contains("<mn>1</mn>"), dotm);
		assertTrue(dotm.contains("<msqrt>") && dotm.contains("<mi>y</mi>"), dotm);
		frame.dispose();

		// 3*x^2*y as the kernel keeps it: a sum with coefficient 3 of a product with exponents 2 and 1
		dotm = bare(markup(show("INPUT_TYPE=Maple DotM", "VALUE=LCQqJiUieEciIiMlInlHIiIiIiIk")));
		assertTrue(dotm.contains("<mn>3</mn>") && dotm.contains("<msup><mi>x</mi><mn>2</mn></msup>"), dotm);
		frame.dispose();

		// x+1 typeset as the kernel sends it, every tag a member of Typesetting: mprintslash([mrow(mi("x"),
		// mo("&plus;"), mn("1"))], [x+1]); the nested tags were not read, and nothing was shown
		dotm = bare(markup(show("INPUT_TYPE=Maple DotM", "VALUE=LV8lLFR5cGVzZXR0aW5nRyUsbXByaW50c2xhc2hHNiQ3IzYjLV8lLFR5cGVzZXR0aW5nRyUlbXJvd0c2JS1fJSxUeXBlc2V0dGluZ0clI21pRzYjUSJ4NiItXyUsVHlwZXNldHRpbmdHJSNtb0c2I1EnJnBsdXM7NiItXyUsVHlwZXNldHRpbmdHJSNtbkc2I1EiMTYiNyM2IywmJSJ4RyIiIiIiIiIiIg==")));
		assertTrue(dotm.contains("<mrow><mi>x</mi><mo>&plus;</mo><mn>1</mn></mrow>"), dotm);
	}

	@Test
	void useClosesWithTheShortEndWithoutTheLongDelimiterSetting() throws Exception {
		// use a in x end use (Base64 DotM) closes with end, as try and proc do here, not with end use
		String shown = bare(markup(show("INPUT_TYPE=Maple DotM", "VALUE=YSRDIyUiYUdDIyUieEc=")));
		assertTrue(shown.contains("<mi>x</mi></mrow><mspace/><mo>end</mo></mrow>"), shown);
	}

	@Test
	void valueStartingWithAnXmlDeclarationIsShown() throws Exception {
		// a page author's MathML file text: a second declaration was put in front of it and nothing was drawn
		String shown = bare(markup(show("INPUT_TYPE=MathML Presentation", "VALUE=<?xml version=\"1.0\"?><math><mi>x</mi></math>")));
		assertTrue(shown.contains("<mi>x</mi>"), shown);
		frame.dispose();
		shown = bare(markup(show("INPUT_TYPE=MathML Content", "VALUE=<?xml version=\"1.0\" encoding=\"UTF-8\"?><math><apply><plus/>"
				+ "<ci>x</ci><cn>1</cn></apply></math>", "MSTYLE_TAG=<mstyle mathcolor='red'>")));
		assertTrue(shown.contains("<mi>x</mi><mo>&plus;</mo><mn>1</mn>"), shown);
	}

	@Test
	void styleTagWrapsContentButNotPresentation() throws Exception {
		String red = "MSTYLE_TAG=<mstyle mathcolor='#ff0000'>";
		assertTrue(markup(show("INPUT_TYPE=MathML Content", "VALUE=<math><mi>x</mi></math>", red)).contains("#ff0000"));
		frame.dispose();
		// an integral from 0 to 1 (bvar, lowlimit and uplimit) inside the style tag is shown, not an empty math
		String integral = bare(markup(show("INPUT_TYPE=MathML Content", "VALUE=<math><apply><int/><bvar><ci>x</ci></bvar>"
				+ "<lowlimit><cn>0</cn></lowlimit><uplimit><cn>1</cn></uplimit><ci>x</ci></apply></math>", red)));
		assertTrue(integral.contains("<munderover><mo>&int;</mo><mrow><mn>0</mn></mrow><mrow><mn>1</mn></mrow></munderover><mi>x</mi>"), integral);
		frame.dispose();
		assertFalse(markup(show("INPUT_TYPE=MathML Presentation", "VALUE=<math><mi>x</mi></math>", red)).contains("#ff0000"));
	}

	/** The view as it paints itself. */
	private static BufferedImage painted(WmiMathMLDocumentView view) throws Exception {
		BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
		EventQueue.invokeAndWait(() -> view.paint(image.getGraphics()));
		return image;
	}

	/** Where the view paints something other than white, as 0s and 1s. */
	private static String ink(WmiMathMLDocumentView view) throws Exception {
		BufferedImage image = painted(view);
		StringBuilder ink = new StringBuilder();
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				ink.append((image.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF ? '0' : '1');
		return ink.toString();
	}

	@Test
	void styleTagOnlyColoursContentMathml() throws Exception {
		String value = "VALUE=<math><apply><plus/><ci>x</ci><cn>1</cn></apply></math>";
		String plain = ink(show("INPUT_TYPE=MathML Content", value));
		frame.dispose();
		assertTrue(plain.equals(ink(show("INPUT_TYPE=MathML Content", value, "MSTYLE_TAG=<mstyle mathcolor='red'>"))),
				"x is drawn as without the tag");
	}

	private static int offset(WmiMathMLDocumentView view) throws Exception {
		WmiInlineView inline = (WmiInlineView) ((WmiParagraphView) view.getChild(0)).getChild(0);
		WmiView inner = inline.getChild(0);
		return (inner instanceof WmiInlineView ? (WmiInlineView) inner : inline).getVerticalOffset();
	}

	@Test
	void verticalOffsetIsTakenWhenItIsANumber() throws Exception {
		String value = "VALUE=<math><mi>x</mi></math>";
		assertEquals(7, offset(show("INPUT_TYPE=MathML Presentation", value, "VERTICAL_OFFSET=7")));
		frame.dispose();
		assertEquals(0, offset(show("INPUT_TYPE=MathML Presentation", value, "VERTICAL_OFFSET=seven")));
		frame.dispose();
		// x^1 + ... + x^9 + 1 broken over lines in a narrow applet: every line moves down 10 pixels, not the first alone onto the second
		StringBuilder sum = new StringBuilder("VALUE=<math>");
		for (int i = 1; i < 10; i++)
			sum.append("<msup><mi>x</mi><mn>" + i + "</mn></msup><mo>+</mo>");
		String broken = sum + "<mn>1</mn></math>", size = "WIDTH=150";
		WmiMathMLDocumentView view = show("INPUT_TYPE=MathML Presentation", broken, size);
		int width = view.getWidth(); // row 0 left out: the caret's dot at the top left corner does not move
		String still = ink(view);
		frame.dispose();
		assertTrue(still.substring(width, still.length() - 10 * width).equals(
				ink(show("INPUT_TYPE=MathML Presentation", broken, size, "VERTICAL_OFFSET=10")).substring(11 * width)), "every line 10 pixels lower");
	}

	/** How many columns of the view the drawing touches. */
	private static int inkColumns(WmiMathMLDocumentView view) throws Exception {
		String ink = ink(view);
		int width = view.getWidth(), columns = 0;
		for (int x = 0; x < width; x++)
			for (int y = x; y < ink.length(); y += width)
				if (ink.charAt(y) == '1') {
					columns++;
					break;
				}
		return columns;
	}

	@Test
	void fenceDrawsTheSeparatorItNames() throws Exception {
		String one = ink(show("INPUT_TYPE=MathML Presentation",
				"VALUE=<math><mfenced separators=';'><mi>a</mi><mi>b</mi></mfenced></math>"));
		frame.dispose();
		assertTrue(one.equals(ink(show("INPUT_TYPE=MathML Presentation",
				"VALUE=<math><mfenced separators=';;'><mi>a</mi><mi>b</mi></mfenced></math>"))), "a;b, not a,b");
		frame.dispose();
		// blanks alone are no separators, as an empty list: (a b) and z beside it, not a b without its brackets
		String none = ink(show("INPUT_TYPE=MathML Presentation",
				"VALUE=<math><mfenced separators=''><mi>a</mi><mi>b</mi></mfenced><mi>z</mi></math>"));
		frame.dispose();
		assertTrue(none.equals(ink(show("INPUT_TYPE=MathML Presentation",
				"VALUE=<math><mfenced separators=' '><mi>a</mi><mi>b</mi></mfenced><mi>z</mi></math>"))), "(ab)z");
	}

	@Test
	void brokenFenceEndsEachLineWithTheSeparatorThatFollows() throws Exception {
		String[] inks = new String[4];
		String[][] lists = { { ";:", "" }, { ";", "" }, { ";:", "<mi>ccccccc</mi>" }, { ";", "<mi>ccccccc</mi>" } };
		for (int i = 0; i < 4; i++) {
			inks[i] = ink(show("INPUT_TYPE=MathML Presentation", "WIDTH=110", "VALUE=<math><mfenced separators='" + lists[i][0]
					+ "'><mi>aaaaaaa</mi><mi>bbbbbbb</mi>" + lists[i][1] + "</mfenced></math>"));
			frame.dispose();
		}
		// (a; on the first line as with ';' alone, not (a: ; and a;b:c broken after b ends that line with :, not ;
		assertTrue(inks[0].equals(inks[1]), "a;");
		assertFalse(inks[2].equals(inks[3]), "b:");
	}

	@Test
	void radicalEncloseDrawsOneRootSign() throws Exception {
		int root = inkColumns(show("INPUT_TYPE=MathML Presentation", "VALUE=<math><msqrt><mi>h</mi></msqrt></math>"));
		frame.dispose();
		int radical = inkColumns(show("INPUT_TYPE=MathML Presentation",
				"VALUE=<math><menclose notation='radical'><mi>h</mi></menclose></math>"));
		assertTrue(radical <= root + 4, "one root sign: " + radical + " columns, msqrt " + root);
	}

	@Test
	void overBarAndBracesSpanWhatTheyCover() throws Exception {
		for (String[] brace : new String[][] { { "mover", "&OverBrace;" }, { "munder", "&UnderBrace;" }, { "mover", "&OverBar;" } }) {
			WmiMathMLDocumentView view = show("INPUT_TYPE=MathML Presentation", "VALUE=<math><" + brace[0] + "><mrow><mi>x</mi><mo>+</mo>"
					+ "<mi>y</mi><mo>+</mo><mi>z</mi></mrow><mo>" + brace[1] + "</mo></" + brace[0] + "></math>");
			String ink = ink(view);
			int width = view.getWidth(), all = inkColumns(view);
			// the three lines of ink furthest from x + y + z (top for an over brace, bottom for an under brace)
			int edge = (brace[0].equals("mover") ? ink.indexOf('1') : ink.lastIndexOf('1')) / width;
			int step = brace[0].equals("mover") ? 1 : -1, columns = 0;
			for (int x = 0; x < width; x++)
				for (int y = edge; y != edge + 3 * step; y += step)
					if (ink.charAt(y * width + x) == '1') {
						columns++;
						break;
					}
			frame.dispose();
			assertTrue(columns > all / 2, brace[1] + " spans " + columns + " of " + all + " columns");
		}
	}

	@Test
	void equilibriumHarpoonsPointTheWayTheyAreNamed() throws Exception {
		int[] barb = new int[2];
		String[] arrows = { "&#x21CC;", "&#x21CB;" }; // right over left, left over right
		for (int i = 0; i < 2; i++) {
			WmiMathMLDocumentView view = show("INPUT_TYPE=MathML Presentation",
					"VALUE=<math><mover><mtext>WWWWWW</mtext><mo>" + arrows[i] + "</mo></mover></math>");
			int width = view.getWidth(); // row 0 left out: the caret's dot
			barb[i] = ink(view).indexOf('1', width) % width;
			frame.dispose();
		}
		assertTrue(barb[0] > barb[1], "the upper barb at the right end for right over left: " + java.util.Arrays.toString(barb));
	}

	@Test
	void multiscriptWithOneScriptIsShown() throws Exception {
		// x with a single post-script, an odd count: drawn, not an index error while laying it out and a blank view
		WmiMathMLDocumentView view = show("INPUT_TYPE=MathML Presentation", "VALUE=<math><mmultiscripts><mi>x</mi><mi>a</mi></mmultiscripts></math>");
		assertTrue(ink(view).indexOf('1', view.getWidth()) > 0, "x is drawn");
	}

	@Test
	void innerStyleWinsWithWhatItWritesEvenADefault() throws Exception {
		String[][] rows = { // nested mstyles, the same with the inner value written on the token
				{ "<mstyle mathcolor='red'><mstyle mathcolor='black'><mi>x</mi></mstyle><mi>y</mi></mstyle>",
						"<mstyle mathcolor='red'><mi mathcolor='black'>x</mi><mi>y</mi></mstyle>" },
				{ "<mstyle mathsize='30'><mstyle mathsize='12'><mi>x</mi></mstyle><mi>y</mi></mstyle>",
						"<mstyle mathsize='30'><mi mathsize='12'>x</mi><mi>y</mi></mstyle>" },
				// a style's mathvariant on an identifier: d bold upright and d upright, not bold italic and italic
				{ "<mstyle mathvariant='bold'><mi>d</mi></mstyle>", "<mstyle><mi mathvariant='bold'>d</mi></mstyle>" },
				{ "<mstyle mathvariant='normal'><mi>d</mi></mstyle>", "<mstyle><mi mathvariant='normal'>d</mi></mstyle>" },
				// the variant an inner element writes replaces the outer one: upright, not bold; italic, not bold italic
				{ "<mstyle mathvariant='bold'><mi mathvariant='normal'>d</mi></mstyle>", "<mstyle><mi mathvariant='normal'>d</mi></mstyle>" },
				{ "<mstyle mathvariant='bold'><mstyle mathvariant='normal'><mi>e</mi></mstyle></mstyle>",
						"<mstyle><mi mathvariant='normal'>e</mi></mstyle>" },
				{ "<mstyle mathvariant='bold'><mstyle mathvariant='italic'><mi>e</mi></mstyle></mstyle>",
						"<mstyle><mi mathvariant='italic'>e</mi></mstyle>" } };
		for (String[] row : rows) {
			BufferedImage nested = painted(show("INPUT_TYPE=MathML Presentation", "VALUE=<math>" + row[0] + "</math>"));
			frame.dispose();
			BufferedImage token = painted(show("INPUT_TYPE=MathML Presentation", "VALUE=<math>" + row[1] + "</math>"));
			frame.dispose();
			assertTrue(java.util.Arrays.equals(nested.getRGB(0, 0, nested.getWidth(), nested.getHeight(), null, 0, nested.getWidth()),
					token.getRGB(0, 0, token.getWidth(), token.getHeight(), null, 0, token.getWidth())), row[0] + " drawn as " + row[1]);
		}
	}

	@Test
	void contentCompoundOperandsAreBracketed() throws Exception {
		String sum = "<mfenced><mrow><mi>x</mi><mo>&plus;</mo><mn>1</mn></mrow></mfenced>";
		String[][] rows = { // content MathML, the log as shown
				{ "<apply><log/><apply><plus/><ci>x</ci><cn>1</cn></apply></apply>", // log(x+1), not log x+1
						"<mrow><mo>log</mo><mo>&ApplyFunction;</mo>" + sum + "</mrow>" },
				{ "<apply><times/><apply><log/><logbase><cn>2</cn></logbase><apply><plus/><ci>x</ci><cn>1</cn></apply></apply><ci>y</ci></apply>",
						"<mrow><mrow><msub><mo>log</mo><mrow><mn>2</mn></mrow></msub><mo>&ApplyFunction;</mo>" + sum
								+ "</mrow><mo>&InvisibleTimes;</mo><mi>y</mi></mrow>" }, // log2(x+1) y, not (log2 x+1) y
				{ "<apply><log/><ci>x</ci></apply>", "<mrow><mo>log</mo><mi>x</mi></mrow>" },
				// not (a and b) and the gradient of f+g: bracketed, not (not a) and b or (grad f)+g
				{ "<apply><not/><apply><and/><ci>a</ci><ci>b</ci></apply></apply>",
						"<mrow><mo>&not;</mo><mfenced><mrow><mi>a</mi><mo>&and;</mo><mi>b</mi></mrow></mfenced></mrow>" },
				{ "<apply><grad/><apply><plus/><ci>f</ci><ci>g</ci></apply></apply>",
						"<mrow><mo>&Del;</mo><mfenced><mrow><mi>f</mi><mo>&plus;</mo><mi>g</mi></mrow></mfenced></mrow>" },
				{ "<apply><not/><ci>a</ci></apply>", "<mrow><mo>&not;</mo><mi>a</mi></mrow>" },
				// minus a+b+c: -(a+b+c), not -a+b+c; minus abc stays -abc
				{ "<apply><minus/><apply><plus/><ci>a</ci><ci>b</ci><ci>c</ci></apply></apply>",
						"<mrow><mo>&minus;</mo><mfenced><mrow><mi>a</mi><mo>&plus;</mo><mi>b</mi><mo>&plus;</mo><mi>c</mi></mrow></mfenced></mrow>" },
				{ "<apply><minus/><apply><times/><ci>a</ci><ci>b</ci><ci>c</ci></apply></apply>",
						"<mrow><mo>&minus;</mo><mrow><mi>a</mi><mo>&InvisibleTimes;</mo><mi>b</mi><mo>&InvisibleTimes;</mo><mi>c</mi></mrow></mrow>" },
				// the sum of k+1 and the limit of x+1: the body bracketed, not (sum of k)+1 or (lim x)+1; a sum of 2k unbracketed
				{ "<apply><sum/><bvar><ci>k</ci></bvar><lowlimit><cn>0</cn></lowlimit><uplimit><ci>n</ci></uplimit><apply><plus/><ci>k</ci><cn>1</cn></apply></apply>",
						"</munderover><mfenced><mrow><mi>k</mi><mo>&plus;</mo><mn>1</mn></mrow></mfenced>" },
				{ "<apply><limit/><bvar><ci>x</ci></bvar><lowlimit><cn>0</cn></lowlimit><apply><plus/><ci>x</ci><cn>1</cn></apply></apply>",
						"</munderover><mfenced><mrow><mi>x</mi><mo>&plus;</mo><mn>1</mn></mrow></mfenced>" },
				{ "<apply><sum/><bvar><ci>k</ci></bvar><lowlimit><cn>0</cn></lowlimit><uplimit><ci>n</ci></uplimit><apply><times/><cn>2</cn><ci>k</ci></apply></apply>",
						"</munderover><mrow><mn>2</mn><mo>&InvisibleTimes;</mo><mi>k</mi></mrow>" } };
		for (String[] row : rows) {
			String shown = bare(markup(show("INPUT_TYPE=MathML Content", "VALUE=<math>" + row[0] + "</math>")));
			frame.dispose();
			assertTrue(shown.contains(row[1]), row[0] + ": " + shown);
		}
	}

	@Test
	void powerBaseHasOnePairOfParenthesesWhereNeeded() throws Exception {
		String fenced = "<msup><mfenced><msup><mi>x</mi><mn>2</mn></msup></mfenced><mi>y</mi></msup>";
		String[][] rows = { // input type, (x^2)^y or another power, the power as shown
				{ "MathML Content", "<math><apply><power/><cn>-2</cn><ci>y</ci></apply></math>",
						"<msup><mfenced><mn>-2</mn></mfenced><mi>y</mi></msup>" }, // not -2^y
				{ "MathML Content", "<math><apply><power/><apply><divide/><cn>1</cn><ci>x</ci></apply><ci>y</ci></apply></math>",
						"<msup><mfenced><mfrac><mn>1</mn><mi>x</mi></mfrac></mfenced><mi>y</mi></msup>" },
				{ "MathML Content", "<math><apply><power/><ci>x</ci><apply><power/><cn>2</cn><ci>y</ci></apply></apply></math>",
						"<msup><mi>x</mi><msup><mn>2</mn><mi>y</mi></msup></msup>" }, // x^2^y: no parentheses
				{ "Maple DotM", "KSklInhHIiIjJSJ5Rw==", fenced }, // Base64 encoded
				// Int(x, x)^2 (Base64 DotM): the square of the integral, not the integral of x over d(x^2)
				{ "Maple DotM", "KS0lJEludEc2JCUieEdGJiIiIw==",
						"<msup><mfenced><mrow><mo>&Integral;</mo><mi>x</mi><mspace/><mo>&DifferentialD;</mo><mi>x</mi></mrow></mfenced><mn>2</mn></msup>" },
				{ "MathML Content", "<math><apply><power/><apply><power/><ci>x</ci><cn>2</cn></apply><ci>y</ci></apply></math>",
						fenced },
				// the square of a vector and of |x|: their own brackets, not ((1, 2))^2 and (|x|)^2
				{ "MathML Content", "<math><apply><power/><vector><cn>1</cn><cn>2</cn></vector><cn>2</cn></apply>"
						+ "<apply><power/><apply><abs/><ci>x</ci></apply><cn>2</cn></apply></math>",
						"<msup><mfenced><mn>1</mn><mn>2</mn></mfenced><mn>2</mn></msup><msup><mrow><mfenced><mi>x</mi></mfenced></mrow><mn>2</mn></msup>" },
				{ "MathML Presentation",
						"<math><msup><mrow><mo>(</mo><msup><mi>x</mi><mn>2</mn></msup><mo>)</mo></mrow><mi>y</mi></msup></math>",
						"<msup><mrow><mo>&lpar;</mo><msup><mi>x</mi><mn>2</mn></msup><mo>&rpar;</mo></mrow><mi>y</mi></msup>" } };
		for (String[] row : rows) {
			String shown = bare(markup(show("INPUT_TYPE=" + row[0], "VALUE=" + row[1])));
			frame.dispose();
			assertTrue(shown.contains(row[2]), row[0] + ": " + shown);
		}
	}

	@Test
	void derivativeLimitAndProductAreBracketedAsFactors() throws Exception {
		String[][] rows = { // Base64 DotM of a product or power, what is shown
				// Diff(f(x), x)*g(x): (d/dx f(x)) g(x), not the derivative of f(x) g(x)
				{ "KiYtJSVEaWZmRzYkLSUiZkc2IyUieEdGKSIiIi0lImdHRihGKg==", "<mrow><mfenced><mrow><mfrac><mrow><mo>&DifferentialD;</mo></mrow>"
						+ "<mrow><mo>&DifferentialD;</mo><mi>x</mi></mrow></mfrac><mspace/><mrow><mi>f</mi><mspace/><mfenced><mrow><mi>x</mi></mrow>"
						+ "</mfenced></mrow></mrow></mfenced><mspace/><mrow><mi>g</mi>" },
				// Diff(f(x), x)^2: the square of the derivative, not the derivative of f(x)^2
				{ "KS0lJURpZmZHNiQtJSJmRzYjJSJ4R0YpIiIj", "<msup><mfenced><mrow><mfrac>" },
				// Limit(f(x), x = 0)*g(x): (lim f(x)) g(x), not the limit of f(x) g(x)
				{ "KiYtJSZMaW1pdEc2JC0lImZHNiMlInhHL0YpIiIhIiIiLSUiZ0dGKEYs", "<mrow><mfenced><mrow><munder><mo>lim</mo>" },
				// Product(k, k = 1..n)*n: n times the product, not the product of k n
				{ "KiYtJShQcm9kdWN0RzYkJSJrRy9GJjsiIiIlIm5HRilGKkYp", "<mrow><mfenced><mrow><munderover><mo>&Product;</mo>" } };
		for (String[] row : rows) {
			String shown = bare(markup(show("INPUT_TYPE=Maple DotM", "VALUE=" + row[0])));
			frame.dispose();
			assertTrue(shown.contains(row[1]), row[0] + ": " + shown);
		}
	}

	@Test
	void contentPartialDerivativeCountsEachVariablesDegree() throws Exception {
		String[][] rows = { // bound variables of a partialdiff of f(x, y), the numerator as shown
				// x twice and y once: the third derivative, not the first over x^2 y
				{ "<bvar><ci>x</ci><degree><cn>2</cn></degree></bvar><bvar><ci>y</ci></bvar>", "<msup><mo>&PartialD;</mo><mn>3</mn></msup>" },
				{ "<bvar><ci>x</ci></bvar><bvar><ci>y</ci></bvar>", "<msup><mo>&PartialD;</mo><mn>2</mn></msup>" } };
		for (String[] row : rows) {
			String shown = bare(markup(show("INPUT_TYPE=MathML Content", "VALUE=<math><apply><partialdiff/>" + row[0]
					+ "<apply><ci>f</ci><ci>x</ci><ci>y</ci></apply></apply></math>")));
			frame.dispose();
			assertTrue(shown.contains(row[1]), row[0] + ": " + shown);
		}
	}

	@Test
	void contentModeIsShownAsMode() throws Exception {
		String shown = bare(markup(show("INPUT_TYPE=MathML Content", "VALUE=<math><apply><mode/><ci>X</ci></apply></math>")));
		assertTrue(shown.contains("<mo>mode</mo><mo>&ApplyFunction;</mo><mfenced><mi>X</mi></mfenced>"), shown);
	}

	@Test
	void partsAroundSemanticsScientificFloatsAndStringsAreShown() throws Exception {
		String[][] rows = { // input type, value, what is shown
				// x+1 whose x carries an annotation: not x alone
				{ "MathML Content", "<math><apply><plus/><semantics><ci>x</ci><annotation encoding='Maple'>x</annotation>"
						+ "</semantics><cn>1</cn></apply></math>", "<mi>x</mi><mo>&plus;</mo><mn>1</mn>" },
				// 1.5e20 (Base64 DotM, built with DagUtil.createDoubleDag): not 1.510^20
				{ "Maple DotM", "JCIjOiIjPg==", "<mn>1.5</mn><mo>&sdot;</mo><msup><mn>10</mn><mn>20</mn></msup>" },
				// -0.5 and x^(-0.5) (Base64 DotM): -0.5 as 0.5 is shown with its 0, not -.5
				{ "Maple DotM", "JCEiJiEiIg==", "<mn>&minus;0.5</mn>" },
				{ "Maple DotM", "KSUieEckISImISIi", "<msup><mi>x</mi><mn>&minus;0.5</mn></msup>" },
				// the strings "ab" newline "cd" and "a  b" (Base64 DotM): one string each, not nothing or "a " "b"
				{ "Maple DotM", "USZhYnwrY2Q2Ig==", "<ms>ab&#10;cd</ms>" },
				{ "Maple DotM", "USVhfn5iNiI=", "<ms>a &#32;b</ms>" },
				// 2 times 3 and x times -1: a dot before the number, not 23 or x -1
				{ "MathML Content", "<math><apply><times/><cn>2</cn><cn>3</cn></apply><apply><times/><ci>x</ci><cn>-1</cn></apply></math>",
						"<mn>2</mn><mo>&sdot;</mo><mn>3</mn></mrow><mrow><mi>x</mi><mo>&sdot;</mo><mn>-1</mn>" },
				// a times -b: the negation in brackets, not a -b
				{ "MathML Content", "<math><apply><times/><ci>a</ci><apply><minus/><ci>b</ci></apply></apply></math>",
						"<mi>a</mi><mo>&InvisibleTimes;</mo><mfenced><mrow><mo>&minus;</mo><mi>b</mi></mrow></mfenced>" },
				// limits at infinity and at a+1: n -> infinity and h -> a+1 under lim, not infinity or a+1 alone
				{ "MathML Content", "<math><apply><limit/><bvar><ci>n</ci></bvar><lowlimit><infinity/></lowlimit><ci>f</ci></apply>"
						+ "<apply><limit/><bvar><ci>h</ci></bvar><lowlimit><apply><plus/><ci>a</ci><cn>1</cn></apply></lowlimit><ci>g</ci></apply></math>",
						"<mi>n</mi><mo>&rightarrow;</mo><mrow><mi>&infin;</mi></mrow></mrow><mi></mi></munderover><mi>f</mi></mrow><mrow><munderover>"
								+ "<mo>&lim;</mo><mrow><mi>h</mi><mo>&rightarrow;</mo><mrow><mi>a</mi><mo>&plus;</mo><mn>1</mn></mrow></mrow>" },
				// for all x with x in R: a comma between the condition and x^2 >= 0, not x in R x^2 >= 0
				{ "MathML Content", "<math><apply><forall/><bvar><ci>x</ci></bvar><condition><apply><in/><ci>x</ci><reals/></apply></condition>"
						+ "<apply><geq/><apply><power/><ci>x</ci><cn>2</cn></apply><cn>0</cn></apply></apply></math>",
						"<mi>&reals;</mi></mrow><mo>&comma;</mo><mrow><msup><mi>x</mi><mn>2</mn></msup><mo>&geq;</mo>" },
				// there is an x such that x = 0: the bar alone after x, not x,|
				{ "MathML Content", "<math><apply><exists/><bvar><ci>x</ci></bvar><apply><eq/><ci>x</ci><cn>0</cn></apply></apply></math>",
						"<mo>&Exists;</mo><mrow><mi>x</mi></mrow><mo>&verbar;</mo><mrow><mi>x</mi><mo>&equals;</mo>" },
				// x in {1, 2} and the vector sum (1, 2) + (a, b): one pair of brackets each, not x in ({1, 2})
				{ "MathML Content", "<math><apply><in/><ci>x</ci><set><cn>1</cn><cn>2</cn></set></apply>"
						+ "<apply><plus/><vector><cn>1</cn><cn>2</cn></vector><vector><ci>a</ci><ci>b</ci></vector></apply></math>",
						"<mi>x</mi><mo>&in;</mo><mfenced><mn>1</mn><mn>2</mn></mfenced></mrow>"
								+ "<mrow><mfenced><mn>1</mn><mn>2</mn></mfenced><mo>&plus;</mo><mfenced><mi>a</mi><mi>b</mi></mfenced>" } };
		for (String[] row : rows) {
			String shown = bare(markup(show("INPUT_TYPE=" + row[0], "VALUE=" + row[1])));
			frame.dispose();
			assertTrue(shown.contains(row[2]), row[0] + ": " + shown);
		}
		// a string with the quotes it names: [w], not "w"
		String named = ink(show("INPUT_TYPE=MathML Presentation", "VALUE=<math><ms lquote='[' rquote=']'>w</ms></math>"));
		frame.dispose();
		assertTrue(named.equals(ink(show("INPUT_TYPE=MathML Presentation", "VALUE=<math><ms lquote='' rquote=''>[w]</ms></math>"))), "[w]");
		// quotes written as references: <hi>, not &lt;hi&gt;
		frame.dispose();
		String referenced = ink(show("INPUT_TYPE=MathML Presentation", "VALUE=<math><ms lquote='&lt;' rquote='&gt;'>hi</ms></math>"));
		frame.dispose();
		assertTrue(referenced.equals(ink(show("INPUT_TYPE=MathML Presentation", "VALUE=<math><ms lquote='' rquote=''>&lt;hi&gt;</ms></math>"))), "<hi>");
		// quotes written as hexadecimal and nameless decimal references: as the same references in the text
		frame.dispose();
		String numbered = ink(show("INPUT_TYPE=MathML Presentation", "VALUE=<math><ms lquote='&#x201C;' rquote='&#8223;'>hi</ms></math>"));
		frame.dispose();
		assertTrue(numbered.equals(ink(show("INPUT_TYPE=MathML Presentation", "VALUE=<math><ms lquote='' rquote=''>&#x201C;hi&#8223;</ms></math>"))), "\u201Chi\u201F");
	}

	/** The last column of the view that the drawing touches. */
	private static int inkEnd(WmiMathMLDocumentView view) throws Exception {
		String ink = ink(view);
		int width = view.getWidth(), last = -1;
		for (int i = ink.indexOf('1'); i >= 0; i = ink.indexOf('1', i + 1))
			last = Math.max(last, i % width);
		return last;
	}

	@Test
	void operatorSpacesGivenInTheMarkupAreKept() throws Exception {
		int[] ends = new int[3];
		String[] spaces = { "lspace='0em' rspace='0em'", "", "lspace='2em' rspace='2em'" };
		for (int i = 0; i < 3; i++) {
			ends[i] = inkEnd(show("INPUT_TYPE=MathML Presentation", "VALUE=<math><mi>a</mi><mo " + spaces[i] + ">+</mo><mi>b</mi></math>"));
			frame.dispose();
		}
		assertTrue(ends[0] < ends[1] && ends[1] < ends[2], "a+b (centred) reaches further right from no space to 2em each side of +: " + java.util.Arrays.toString(ends));
	}

	@Test
	void modTakesTheSpacesOfItsDictionaryEntry() throws Exception {
		String[] values = { "<math><mi>a</mi><mo mathvariant='bold' lspace='0em' rspace='0em'>mod</mo><mi>b</mi></math>",
				"<math><mi>a</mi><mo mathvariant='bold'>mod</mo><mi>b</mi></math>",
				"<math><mi>a</mi><mo mathvariant='bold' lspace='thickmathspace' rspace='thickmathspace'>mod</mo><mi>b</mi></math>" };
		int[] ends = new int[3];
		for (int i = 0; i < 3; i++) {
			ends[i] = inkEnd(show("INPUT_TYPE=MathML Presentation", "VALUE=" + values[i]));
			frame.dispose();
		}
		// a mod b with a thick space each side of mod, not amodb; the content remainder (a bold mod) the same
		assertTrue(ends[0] < ends[1] && ends[1] == ends[2], "a mod b spaced: " + java.util.Arrays.toString(ends));
		assertEquals(ends[1], inkEnd(show("INPUT_TYPE=MathML Content", "VALUE=<math><apply><rem/><ci>a</ci><ci>b</ci></apply></math>")));
	}

	@Test
	void contentSubsetIsSpacedAsARelation() throws Exception {
		// content A subset B and presentation &subseteq;: the relation spaced as the same sign written as &#x2286;, not A⊆B touching
		int subset = inkEnd(show("INPUT_TYPE=MathML Content", "VALUE=<math><apply><subset/><ci>A</ci><ci>B</ci></apply></math>"));
		frame.dispose();
		int reference = inkEnd(show("INPUT_TYPE=MathML Presentation", "VALUE=<math><mi>A</mi><mo>&#x2286;</mo><mi>B</mi></math>"));
		frame.dispose();
		assertEquals(reference, subset);
		assertEquals(reference, inkEnd(show("INPUT_TYPE=MathML Presentation", "VALUE=<math><mi>A</mi><mo>&subseteq;</mo><mi>B</mi></math>")));
	}
}
