/*
 * Tests the parser that turns a small tag language into the MathML editor's button menu, and also
 * a scrolling toolbar. In a spec, btn names a button, a sub after it holds the buttons of that
 * button's palette, and an incl with a #key name is replaced by the parser resource string for
 * that key. Palette contents and insert strings are checked against the parser's resource package.
 * One test drives a real frame with a Robot to hold down a toolbar arrow.
 */
package com.tallezo.mathdoc.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.tallezo.mathdoc.components.palettes.WmiMathMLEditorPalette;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiMathMLEditorDocumentView;

class WmiMathMLMenuParserTest
{
    /** The code under test cancels the shared caret blink timer; the later tests' carets need one. */
    @AfterEach
    void restoreCaretTimer()
    {
        com.tallezo.mathdoc.view.WmiCaret.resetTimer();
    }

    /**
     * The view is added to a frame's content pane before the menu is built. The spec goes both to
     * the menu constructor and to the parser, whose parse fills the menu's button panel.
     */
    private static WmiMathMLEditorButtonMenu parse(String spec)
    {
        WmiMathMLEditorDocumentView view = new WmiMathMLEditorDocumentView();
        new JFrame().getContentPane().add(view);
        WmiMathMLEditorButtonMenu menu = new WmiMathMLEditorButtonMenu("MathMLEditorContextMenu",
                "com.tallezo.mathdoc.components.resources.palette.Palette",
                "com/tallezo/mathdoc/components/resources/palette/", 2, view, false, false, spec);
        new WmiMathMLMenuParser(menu, spec, view).parse();
        return menu;
    }

    private static WmiMathMLEditorPalette palette(WmiMathMLEditorButtonMenu menu, String name)
    {
        return menu.buttonPanel.getPaletteManager().getPaletteByName(name);
    }

    @Test
    void buttonWithSubmenuOpensAPaletteOfTheSubmenuButtons()
    {
        // One top-level btn with a sub gives one button in the panel. The sub's DEFINT becomes the
        // only entry of the FENCESPALETTE palette, with the insert string from the
        // DEFINT.insert.2dmath resource.
        WmiMathMLEditorButtonMenu menu = parse("<tb><btn>FENCESPALETTE</btn><sub cols=1><btn>DEFINT</btn></sub></tb>");
        assertEquals(1, menu.buttonPanel.getComponentCount());
        WmiMathMLEditorPalette fences = palette(menu, "FENCESPALETTE");
        assertEquals(Arrays.asList("DEFINT"), fences.getOriginalNameList());
        String defint = WmiResourcePackage.getResourcePackage(WmiMathMLMenuParser.PARSER_RESOURCES)
                .getStringForKey("DEFINT.insert.2dmath");
        assertNotNull(defint);
        assertEquals(Arrays.asList(defint), fences.getInsert2DMathList());
    }

    @Test
    void includesExpandInEveryQuoteFormAndUnknownNamesStay()
    {
        // An empty spec is enough here, because processIncludes works only on the string passed to
        // it.
        WmiMathMLMenuParser parser = new WmiMathMLMenuParser(new WmiMathMLEditorButtonMenu("MathMLEditorContextMenu",
                "com.tallezo.mathdoc.components.resources.palette.Palette",
                "com/tallezo/mathdoc/components/resources/palette/", 2, new WmiMathMLEditorDocumentView(), false, false, ""),
                "", new WmiMathMLEditorDocumentView());
        String standard = WmiResourcePackage.getResourcePackage(WmiMathMLMenuParser.PARSER_RESOURCES).getStringForKey("standard");
        assertNotNull(standard);
        assertEquals("<tb>" + standard + "</tb>", parser.processIncludes("<tb><incl name=#standard/></tb>"));
        assertEquals(standard, parser.processIncludes("<incl name=\"#standard\"/>"));
        assertEquals(standard, parser.processIncludes("<incl name='#standard'>"));
        // An unknown key leaves its incl tag unchanged, and the known include after it is still
        // replaced.
        assertEquals("<incl name=#nosuch/>" + standard, parser.processIncludes("<incl name=#nosuch/><incl name=#standard/>"));
    }

    @Test
    void ignoredButtonsAndTheirSubmenusAreSkipped()
    {
        // HELP is skipped together with its sub, so FRAC is the only button and neither HELP nor
        // DEFINT gets a palette.
        WmiMathMLEditorButtonMenu menu = parse("<tb><btn>HELP</btn><sub cols=1><btn>DEFINT</btn></sub><btn>FRAC</btn></tb>");
        assertEquals(1, menu.buttonPanel.getComponentCount());
        assertNull(palette(menu, "HELP"));
        assertNull(palette(menu, "DEFINT"));
        assertTrue(palette(menu, "FRAC").getInsert2DMathList().get(0).toString().startsWith("<mrow><mfrac>"));
    }

    /** A narrow scrolling toolbar of ten tools: its forward arrow held with the mouse scrolls it, on the event thread. */
    @Test
    void aHeldScrollArrowScrollsTheToolBarOnTheEventThreadAndStopsWhenReleased() throws Exception
    {
        // Single-element arrays let the lambda and the anonymous classes hand results back to the
        // test method.
        boolean[] laidOutElsewhere = new boolean[1];
        WmiScrollableToolBar[] bar = new WmiScrollableToolBar[1];
        JFrame frame = new JFrame();
        EventQueue.invokeAndWait(() -> {
            bar[0] = new WmiScrollableToolBar(WmiToolBar.TOOLBAR_ICONS_SMALL, true, null) {
                protected void buildTools()
                {
                    for (int i = 0; i < 10; i++) {
                        toolBarPnl.add(new JButton("T" + i) {
                            public void setBounds(int x, int y, int width, int height)
                            {
                                // OR-ing keeps the flag set once any setBounds call has happened
                                // off the event thread.
                                laidOutElsewhere[0] |= !EventQueue.isDispatchThread();
                                super.setBounds(x, y, width, height);
                            }
                        });
                    }
                }
            };
            frame.getContentPane().add(bar[0], BorderLayout.NORTH);
            frame.setSize(200, 100);
            frame.setVisible(true);
        });
        try {
            Robot robot = new Robot();
            robot.waitForIdle();
            // The component at index 10 is used as the forward arrow. It must be showing and
            // enabled in the 200-pixel-wide frame.
            Component forward = bar[0].toolBarPnl.getComponent(10);
            assertTrue(forward.isShowing() && forward.isEnabled());
            Point at = forward.getLocationOnScreen();
            robot.mouseMove(at.x + forward.getWidth() / 2, at.y + forward.getHeight() / 2);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            // the first step comes at once, the next one after a second
            Thread.sleep(500);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            robot.waitForIdle();
            assertEquals(1, bar[0].shift);
            // Waiting 1200 ms after the release, longer than that one-second wait, shows that no
            // further step fires once the button is up.
            Thread.sleep(1200);
            robot.waitForIdle();
            assertEquals(1, bar[0].shift, "the release stops the scrolling");
            assertFalse(laidOutElsewhere[0], "the tools are laid out on the event thread only");
        } finally {
            EventQueue.invokeAndWait(() -> frame.dispose());
        }
    }

    @Test
    void emptyOrBlankMenuTextGivesAnEmptyMenu()
    {
        assertEquals(0, parse("").buttonPanel.getComponentCount());
        // Whitespace-only text (spaces and a newline) gives the same empty menu as the empty
        // string.
        assertEquals(0, parse("  \n ").buttonPanel.getComponentCount());
    }
}
