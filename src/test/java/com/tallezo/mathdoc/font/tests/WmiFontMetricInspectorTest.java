/*
 * Drives the font metric inspector on a real screen. main runs on the event thread and the window
 * is found by its title. A Robot clicks the size box and picks a size with the keys, then the
 * height field is read. The helpers search the component tree depth first.
 */
package com.tallezo.mathdoc.font.tests;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class WmiFontMetricInspectorTest
{
    /**
     * Fails with an AssertionError when no showing frame has the inspector's title.
     */
    private static Frame window()
    {
        for (Frame f : Frame.getFrames())
            if (f.isShowing() && "Inspect Font Metrics".equals(f.getTitle()))
                return f;
        throw new AssertionError("no inspector window");
    }

    /** The value field that follows the label with this text. */
    private static JTextField field(Container c, String label)
    {
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++)
        {
            if (children[i] instanceof JLabel && label.equals(((JLabel) children[i]).getText()))
                return (JTextField) children[i + 1];
            // Labels and combo boxes are Containers too, so every component is searched; null
            // tells the caller to keep looking.
            if (children[i] instanceof Container)
            {
                JTextField f = field((Container) children[i], label);
                if (f != null)
                    return f;
            }
        }
        return null;
    }

    private static JComboBox<?> sizeBox(Container c)
    {
        for (Component k : c.getComponents())
        {
            // The size box is told apart from other combo boxes by its Integer items.
            if (k instanceof JComboBox && ((JComboBox<?>) k).getItemAt(0) instanceof Integer)
                return (JComboBox<?>) k;
            if (k instanceof Container && sizeBox((Container) k) != null)
                return sizeBox((Container) k);
        }
        return null;
    }

    private static void key(Robot robot, int code)
    {
        robot.keyPress(code);
        robot.keyRelease(code);
        robot.waitForIdle();
    }

    @Test
    void theSizeBoxIsShownAndAChosenSizeFillsTheMetrics() throws Exception
    {
        EventQueue.invokeAndWait(() -> WmiFontMetricInspector.main(new String[0]));
        Frame frame = window();
        try
        {
            Robot robot = new Robot();
            robot.waitForIdle();
            // The user opens the size box at the top of the window and picks 24 (4, 8, 12, 14, 18, 24).
            JComboBox<?> sizes = sizeBox(frame);
            Point p = sizes.getLocationOnScreen();
            robot.mouseMove(p.x + sizes.getWidth() / 2, p.y + sizes.getHeight() / 2);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            robot.waitForIdle();
            // If 4 is selected first, five Down presses reach 24 through 8, 12, 14 and 18.
            for (int i = 0; i < 5; i++)
                key(robot, KeyEvent.VK_DOWN);
            key(robot, KeyEvent.VK_ENTER);
            // The empty task runs after any events the Enter key queued, so the fields are filled
            // before they are read.
            EventQueue.invokeAndWait(() -> { });
            String height = field(frame, "Font Height(getHeight())").getText();
            assertTrue(height.matches("\\d+") && Integer.parseInt(height) >= 24, "font height shown: '" + height + "'");
        }
        finally
        {
            // Disposing in finally closes the window even when a check fails.
            frame.dispose();
        }
    }
}
