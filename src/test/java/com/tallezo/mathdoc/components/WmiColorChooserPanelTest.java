/*
 * Exercises the colour chooser panel in three ways: painting its wheel offscreen and sending the
 * wheel synthetic presses, writing a standalone wheel image to a temporary file, and clicking the
 * brightness slider of a panel shown in a real frame. Colours are compared in HSB, so each part
 * can be checked against the wheel's geometry: hue runs around the circle, saturation grows from
 * the centre outward, and the slider sets brightness.
 */
package com.tallezo.mathdoc.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JSlider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WmiColorChooserPanelTest
{
    /**
     * Returns the first direct child whose class name ends with the suffix; nested components are
     * not searched.
     */
    private static Component findWheel(Container panel)
    {
        for (Component c : panel.getComponents())
        {
            if (c.getClass().getName().endsWith("ColorChooserComponent"))
                return c;
        }
        throw new AssertionError("no colour wheel component");
    }

    /**
     * Passing null lets RGBtoHSB allocate the result: hue, saturation and brightness, each from 0
     * to 1.
     */
    private static float[] hsb(Color c)
    {
        return Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
    }

    @Test
    void wheelIsPaintedAndAClickPicksTheHueUnderThePointer()
    {
        WmiColorChooserPanel panel = new WmiColorChooserPanel(Color.BLUE, null, true);
        final List selected = new ArrayList();
        panel.addColorChooserListener(new WmiColorChooserListener()
        {
            public void colorSelected(Color color) { selected.add(color); }
            public void colorSelectionStarted() { }
            public void colorSelectionFinished() { }
            public void colorSelectionCanceled() { }
        });
        // Sizing the panel and laying it out directly gives the wheel real bounds without putting
        // it in a window.
        panel.setSize(260, 220);
        panel.doLayout();
        Component wheel = findWheel(panel);
        int size = Math.min(wheel.getWidth(), wheel.getHeight());
        assertTrue(size > 50, "wheel laid out: " + wheel.getSize());

        BufferedImage image = new BufferedImage(wheel.getWidth(), wheel.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        wheel.paint(g);
        g.dispose();
        // Counts pixels with saturation above 0.8. More than a tenth of size squared means a
        // coloured disc was drawn, not a blank or grey image.
        int saturated = 0;
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                if (hsb(new Color(image.getRGB(x, y), true))[1] > 0.8f) saturated++;
        assertTrue(saturated > size * size / 10, "colour wheel image drawn, saturated pixels: " + saturated);

        // Right edge of the wheel, level with its centre: hue 0 (red), full saturation.
        int cx = wheel.getWidth() / 2, cy = wheel.getHeight() / 2;
        // The press lands 3 pixels in from the rim, so it stays inside the disc despite rounding.
        wheel.dispatchEvent(new MouseEvent(wheel, MouseEvent.MOUSE_PRESSED, 0, 0, cx + size / 2 - 3, cy, 1, false));
        float[] right = hsb(panel.getColor());
        // Red is hue 0, which HSB may also report near 1; taking the smaller distance to either
        // end accepts both.
        assertEquals(0f, Math.min(right[0], 1 - right[0]), 0.03f);
        assertTrue(right[1] > 0.9f);
        // Top of the wheel: a quarter turn, hue 0.25; brightness stays that of the first colour.
        wheel.dispatchEvent(new MouseEvent(wheel, MouseEvent.MOUSE_PRESSED, 0, 0, cx, cy - size / 2 + 3, 1, false));
        float[] top = hsb(panel.getColor());
        assertEquals(0.25f, top[0], 0.03f);
        // The expected brightness of 1 is that of the starting Color.BLUE.
        assertEquals(1f, top[2], 0.01f);
        assertEquals(panel.getColor(), selected.get(selected.size() - 1));
    }

    @Test
    void generatedWheelRunsHueAroundAndSaturationOutward(@TempDir Path dir) throws Exception
    {
        File file = dir.resolve("wheel.png").toFile();
        WmiColorChooserPanel.generateColorWheelImage(101, "png", file.getPath());
        BufferedImage wheel = ImageIO.read(file);
        assertEquals(101, wheel.getWidth());
        // In a 101-pixel image, pixel (51, 51) is one step from the centre, so its saturation is
        // near 0.
        float[] centre = hsb(new Color(wheel.getRGB(51, 51)));
        assertEquals(0f, centre[1], 0.01f);
        // Pixel (3, 51) lies near the left rim, opposite the red at the right, so its hue is half
        // a turn, 0.5.
        float[] left = hsb(new Color(wheel.getRGB(3, 51)));
        assertEquals(0.5f, left[0], 0.02f);
        assertTrue(left[1] > 0.9f);
        assertEquals(0, new Color(wheel.getRGB(0, 0), true).getAlpha(), "outside the circle stays transparent");
    }

    @Test
    void sliderChangesOnlyTheBrightnessOfTheGivenColour() throws Exception
    {
        Color given = new Color(0x3366CC);
        WmiColorChooserPanel panel = new WmiColorChooserPanel(given, null, true);
        JFrame frame = new JFrame();
        EventQueue.invokeAndWait(() -> { frame.setContentPane(panel); frame.pack(); frame.setVisible(true); });
        try
        {
            JSlider slider = null;
            for (Component c : panel.getComponents())
                if (c instanceof JSlider) slider = (JSlider) c;
            // The sleep and the empty invokeAndWait let the shown frame finish its layout before
            // the slider's size is read.
            Thread.sleep(300);
            EventQueue.invokeAndWait(() -> { });
            // A click on the track below the thumb lowers the brightness by one block.
            int x = slider.getWidth() / 2, y = slider.getHeight() - 8;
            EventQueue queue = frame.getToolkit().getSystemEventQueue();
            queue.postEvent(new MouseEvent(slider, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
            queue.postEvent(new MouseEvent(slider, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
            EventQueue.invokeAndWait(() -> { });
            assertTrue(slider.getValue() < 204, "slider moved: " + slider.getValue());
            float[] hsb = hsb(given);
            // The expected colour keeps the given hue and saturation and takes value/255 as its
            // brightness.
            assertEquals(new Color(Color.HSBtoRGB(hsb[0], hsb[1], slider.getValue() / 255f)), panel.getColor());
        }
        finally
        {
            EventQueue.invokeAndWait(frame::dispose);
        }
    }
}
