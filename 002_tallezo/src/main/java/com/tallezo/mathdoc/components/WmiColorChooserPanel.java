/*
 * Lets the user pick a colour on a hue and saturation wheel drawn from a bundled image, with a
 * vertical brightness slider beside it. It can also show a swatch that opens the standard Swing
 * colour dialog, and a button that hands picking to an external eyedropper source. The state is
 * one Color together with its HSB values. Wheel clicks, slider moves, setColor and the eyedropper
 * all go through setSelectedColor, which keeps the slider, the repaints and the registered
 * listeners in step. Wheel pixels map to hue and saturation through
 * getColorValueFromWheelLocation, and getWheelLocationFromColorValue maps back to place the
 * marker.
 */
package com.tallezo.mathdoc.components;

import com.tallezo.mathdoc.platform.WmiToolBarButtonUIFactory;
import com.tallezo.util.ResourceLoader;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicSliderUI;

public class WmiColorChooserPanel extends WmiTransparentPanel {

    private final static String COLOR_WHEEL_IMAGE_RESOURCE = "com/tallezo/mathdoc/components/resources/ColorWheel.png";
    /**
     * Cached once and shared by every panel; getColorWheelImage fills it on first use.
     */
    private static Image colorWheel = null;

    private ColorSwatch label;
    private ColorChooserComponent chooser;
    /**
     * Hue, saturation and brightness, each 0 to 1, of selectedColor; setSelectedColor replaces or
     * rewrites it together with selectedColor so the two agree.
     */
    private float[] hsbSelectedColor = new float[3];
    private Color selectedColor;
    private boolean drawColorWheelBevel = false;
    private JSlider slider;
    /**
     * True only while setSelectedColor moves the slider, so the slider's change listener does not
     * feed that value back into setBrightness.
     */
    private boolean settingValue = false;
    /**
     * Holds WmiColorChooserListener instances, which are notified in order of registration.
     */
    private List listeners = new ArrayList();
    private WmiColorChooserEyedropperSource eyedropperSource;
    private JButton eyedropperButton;


    public WmiColorChooserPanel(Color selectedColor, WmiColorChooserEyedropperSource eyedropperSource, boolean showButtons) {
        this.eyedropperSource = eyedropperSource;

        // With no eyedropper source there is no eyedropper button, and even when one is built it
        // is only placed in the layout if showButtons is true.
        if (this.eyedropperSource != null) {
            // Draws a 20 by 20 icon at runtime: a dark grey ring with a diagonal line running from
            // it to the corner.
            BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setStroke(new BasicStroke(1.5f));
            g.setColor(Color.DARK_GRAY);
            g.drawOval(1, 1, 12, 12);
            g.drawLine(11, 11, 19, 20);
            g.dispose();
            ImageIcon icon = new ImageIcon(image);

            eyedropperButton = new JButton(icon);
            eyedropperButton.setUI(WmiToolBarButtonUIFactory.createUI());
            eyedropperButton.addActionListener( new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    showEyedropper();
                }
            });
        }

        setOpaque(false);

        setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.weighty = 0;
        c.insets = new Insets(0, 0, 4, 4);

        // First row: the swatch and, to its right, the eyedropper button; both are left out when
        // showButtons is false, which leaves label null.
        if (showButtons) {
            label = new ColorSwatch();

            Dimension size = new Dimension(32, 32);
            label.setPreferredSize(size);
            label.setMinimumSize(size);
            label.setOpaque(true);
            add(label, c);

            if (eyedropperButton != null) {
                c.gridx++;
                c.fill = GridBagConstraints.NONE;
                c.anchor = GridBagConstraints.CENTER;
                c.weightx = 0;
                c.weighty = 0;
                add(eyedropperButton, c);
            }
        }

        // Second row: the wheel stretches both ways, while the slider beside it stretches only
        // vertically.
        chooser = new ColorChooserComponent();

        // Press, drag and release on the wheel are handled by the inner listener classes further
        // down.
        chooser.addMouseListener(new ColorChooserMouseListener());
        chooser.addMouseMotionListener(new ColorChooserMotionListener());
        Dimension size = new Dimension(180, 180);
        chooser.setPreferredSize(size);
        c.gridx = 0;
        c.gridy++;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        c.gridwidth = 1;
        add(chooser, c);
        c.gridx++;
        c.fill = GridBagConstraints.VERTICAL;
        c.weightx = 0;
        c.weighty = 1;
        // selectedColor must not be null here. The slider works in 0 to 255, so brightness is
        // scaled and truncated: brightness 0.5 starts the thumb at 127.
        float[] hsb = Color.RGBtoHSB(selectedColor.getRed(),
                selectedColor.getGreen(), selectedColor.getBlue(), null);

        slider = new JSlider(SwingConstants.VERTICAL, 0, 255, (int) (hsb[2] * 255));
        slider.setUI(new ColorChooserSliderUI(slider));
        slider.setOpaque(false);

        // Slider moves change only brightness; the guard skips values the panel sets on the slider
        // itself.
        slider.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                if (!settingValue) {
                    setBrightness(((float) slider.getValue()) / 255);
                }
            }
        });

        // Pressing and releasing the slider bracket a drag with started and finished events, as
        // the wheel's mouse listener does.
        slider.addMouseListener(new MouseAdapter() {

            public void mousePressed(MouseEvent e) {
                dispatchColorSelectionStarted();
            }


            public void mouseReleased(MouseEvent e) {
                dispatchColorSelectionFinished();
            }
        });

        add(slider, c);

        // The initial colour is stored without going through setSelectedColor, so no listener is
        // told about it.
        this.selectedColor = selectedColor;

        hsbSelectedColor = Color.RGBtoHSB(selectedColor.getRed(),
                selectedColor.getGreen(), selectedColor.getBlue(), hsbSelectedColor);

    }


    public void addColorChooserListener(WmiColorChooserListener listener) {
        listeners.add(listener);
    }


    public void removeColorChooserListener(WmiColorChooserListener listener) {
        listeners.remove(listener);
    }


    public Color getColor() {
        return selectedColor;
    }


    /**
     * A colour equal to the current one returns at once without notifying anyone. Otherwise the
     * given Color object is kept as it is, its HSB values are derived from it, and the wheel
     * marker is moved to match. color must not be null.
     */
    public void setColor(Color color) {
        if (selectedColor.equals(color)) {
            return;
        }
        setSelectedColor(Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null), color);
        chooser.updateLocation();
    }


    /**
     * Change the brightness of the currently selected color.
     *
     * @param brightness Brightness to set.
     */
    private void setBrightness(float brightness) {
        // Only brightness changes here: hue and saturation are kept as they are, not taken back
        // from the marker's whole-pixel location, which would shift a set or typed colour.
        hsbSelectedColor[2] = brightness;
        // Passing no Color makes setSelectedColor rebuild it from HSB, and new Color(int) is
        // opaque, so any alpha in the previous colour is dropped.
        setSelectedColor(hsbSelectedColor, null);
    }


    /**
     * Every colour change ends here: it stores the state, moves the slider, repaints the swatch,
     * wheel and slider, then calls colorSelected on each listener. The array is kept by reference,
     * not copied; a null array changes nothing.
     */
    private void setSelectedColor(float[] hsbSelectedColor, Color newColor) {
        if (hsbSelectedColor == null) {
            return;
        }

        this.hsbSelectedColor = hsbSelectedColor;
        if (newColor != null) {
            this.selectedColor = newColor;
        } else {
            int rgb = Color.HSBtoRGB(this.hsbSelectedColor[0], this.hsbSelectedColor[1], this.hsbSelectedColor[2]);
            this.selectedColor = new Color(rgb);
        }
        // Without the flag, slider.setValue would fire the change listener, which calls
        // setBrightness and comes back here; finally clears it even if setValue throws.
        settingValue = true;

        try {
            // Same truncation as in the constructor: brightness 0.8 gives slider value 204.
            slider.setValue((int) (hsbSelectedColor[2] * 255));
        } finally {
            settingValue = false;
        }
        if (label != null) {
            label.repaint();
        }
        chooser.repaint();
        slider.repaint();

        for (int i = 0; i < listeners.size(); i++) {
            ((WmiColorChooserListener) listeners.get(i)).colorSelected(selectedColor);
        }
    }


    /**
     * @param drawColorWheelBevel the drawColorWheelBevel to set
     */
    public void setDrawColorWheelBevel(boolean drawColorWheelBevel) {
        // Read at paint time and by getColorWheelBounds, where it shrinks the wheel by 2 pixels on
        // each side to make room for the ring.
        this.drawColorWheelBevel = drawColorWheelBevel;
    }


    /**
     * Sent on a mouse press over the wheel or the slider, and when the eyedropper source reports a
     * start.
     */
    private void dispatchColorSelectionStarted() {
        for (int i = 0; i < listeners.size(); i++) {
            ((WmiColorChooserListener) listeners.get(i)).colorSelectionStarted();
        }
    }


    private void dispatchColorSelectionFinished() {
        for (int i = 0; i < listeners.size(); i++) {
            ((WmiColorChooserListener) listeners.get(i)).colorSelectionFinished();
        }
    }


    /**
     * Only the eyedropper path reaches this.
     */
    private void dispatchColorSelectionCanceled() {
        for (int i = 0; i < listeners.size(); i++) {
            ((WmiColorChooserListener) listeners.get(i)).colorSelectionCanceled();
        }
    }


    /**
     * The source reports back through this listener: each colour it picks goes through setColor,
     * and finishing or cancelling turns the eyedropper off before the event is passed on to this
     * panel's listeners.
     */
    private void showEyedropper() {
        eyedropperSource.enableEyedropper(new WmiColorChooserListener() {
            public void colorSelected(Color selectedColor) {
                setColor(selectedColor);
            }


            public void colorSelectionFinished() {
                eyedropperSource.disableEyedropper();
                dispatchColorSelectionFinished();
            }


            public void colorSelectionStarted() {
                dispatchColorSelectionStarted();
            }

            public void colorSelectionCanceled() {
                eyedropperSource.disableEyedropper();
                dispatchColorSelectionCanceled();
            }
        });
    }


    /**
     * Shows the current colour and, when clicked, opens the standard colour dialog seeded with it;
     * cancelling the dialog returns null and leaves the colour unchanged.
     */
    private class ColorSwatch extends JButton {

        public ColorSwatch() {
            addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    Color selectedColor = JColorChooser.showDialog(WmiColorChooserPanel.this, "",
                            WmiColorChooserPanel.this.getColor());
                    if (selectedColor != null) {
                        WmiColorChooserPanel.this.setColor(selectedColor);
                    }
                }
            });
            setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
            setRolloverEnabled(true);
        }


        /**
         * Paints only the colour, not the usual button look. On rollover it draws a one-pixel
         * frame inset by one pixel, black when brightness is above 0.3 and white otherwise, so the
         * frame shows against the fill: brightness 0.2 gives white.
         */
        protected void paintComponent(Graphics g) {
            g.setColor(selectedColor);
            g.fillRect(0, 0, getWidth(), getHeight());

            if (getModel().isRollover()) {
                if (hsbSelectedColor[2] > 0.3) {
                    g.setColor(Color.BLACK);
                } else {
                    g.setColor(Color.WHITE);
                }
                g.drawLine(1, 1, getWidth() - 2, 1);
                g.drawLine(1, 1, 1, getHeight() - 2);
                g.drawLine(1, getHeight() - 2, getWidth() - 2, getHeight() - 2);
                g.drawLine(getWidth() - 2, 1, getWidth() - 2, getHeight() - 2);
            }
        }
    }


    /**
     * location holds the marker's position in this component's pixel coordinates; locationInvalid
     * asks the next paint to recompute it from the HSB values.
     */
    private class ColorChooserComponent extends JComponent {

        int[] location = new int[2];
        boolean locationInvalid = true;


        public ColorChooserComponent() {
            setOpaque(false);
        }


        /**
         * Resizing changes the wheel's bounds, so the marker is placed again from the colour
         * rather than left at stale pixel coordinates.
         */
        public void setBounds(int x, int y, int width, int height) {
            super.setBounds(x, y, width, height);
            invalidateColorWheelLocation();
        }


        protected void paintComponent(Graphics g) {
            Graphics2D g2d = (Graphics2D) g;
            Composite origComposite = g2d.getComposite();

            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Rectangle wheelBounds = getColorWheelBounds();

            // Bevel: a disc 2 pixels larger on every side sits behind the wheel image, shaded from
            // black at the top to white at the bottom of the component.
            if (drawColorWheelBevel) {
                g2d.setPaint(new GradientPaint(new Point(0, 0),
                        Color.BLACK, new Point(0, getHeight()), Color.WHITE));
                g2d.fillOval(wheelBounds.x - 2, wheelBounds.y - 2,
                        wheelBounds.width + 4, wheelBounds.height + 4);
            }

            // The image is scaled to the square bounds; it is drawn at full brightness and
            // darkened just below.
            g2d.drawImage(getColorWheelImage(), wheelBounds.x, wheelBounds.y,
                    wheelBounds.width, wheelBounds.height, null);
            if (drawColorWheelBevel) {
                g2d.setColor(Color.GRAY.brighter());
                g2d.setStroke(new BasicStroke(2f));
                g2d.drawOval(wheelBounds.x, wheelBounds.y,
                        wheelBounds.width, wheelBounds.height);
            }
            // Draw a black overlay over the color wheel, depending on how much
            // brightness has been applied to the currently selected color.
            g2d.setComposite(AlphaComposite.getInstance(
                    AlphaComposite.SRC_OVER, 1 - hsbSelectedColor[2]));
            g2d.setColor(Color.BLACK);

            // Alpha is 1 minus brightness: brightness 1 leaves the wheel untouched, 0.25 covers it
            // with 75% black. The oval is one pixel larger so the wheel's edge is covered too.
            g2d.fillOval(wheelBounds.x, wheelBounds.y,
                    wheelBounds.width + 1, wheelBounds.height + 1);

            // Restored before the marker is drawn, so the marker stays fully opaque.
            g2d.setComposite(origComposite);

            int radius = wheelBounds.width / 2;

            if (locationInvalid) {
                updateWheelLocation(radius, wheelBounds);
                locationInvalid = false;
            }

            // The marker is a white 3 by 3 square with a black outline, shifted one pixel so that
            // location falls at its centre.
            int locX = location[0] - 1;
            int locY = location[1] - 1;

            g2d.setStroke(new BasicStroke(1));
            g2d.setColor(Color.WHITE);
            g2d.fillRect(locX, locY, 3, 3);
            g2d.setColor(Color.BLACK);
            g2d.drawRect(locX, locY, 3, 3);
        }


        /**
         * The helper gives coordinates relative to the wheel's top-left corner; adding the bounds
         * origin turns them into component coordinates.
         */
        private void updateWheelLocation(int radius, Rectangle bounds) {
            location = getWheelLocationFromColorValue(hsbSelectedColor, radius, location);
            location[0] += bounds.x;
            location[1] += bounds.y;
        }


        /**
         * A square centred in the component whose side is the smallest of width, height and image
         * height, so the image is never scaled up. Example: a 200 by 180 component with a 400
         * pixel image gives side 180 at (10, 0); with the bevel, side 176 at (12, 2).
         */
        private Rectangle getColorWheelBounds() {
            Rectangle bounds = new Rectangle();
            int possibleMax = Math.min(getWidth(), getHeight());

            possibleMax = Math.min(possibleMax, getColorWheelImage().getHeight(null));

            bounds.x = (getWidth() - possibleMax) / 2;
            bounds.y = (getHeight() - possibleMax) / 2;
            bounds.height = possibleMax;
            bounds.width = possibleMax;

            if (drawColorWheelBevel) {
                bounds.x += 2;
                bounds.y += 2;
                bounds.width -= 4;
                bounds.height -= 4;
            }

            return bounds;
        }


        /**
         * The raw mouse point becomes the marker and the colour is derived from it; points outside
         * the wheel give full saturation.
         */
        public void setClickedLocation(int x, int y) {
            location[0] = x;
            location[1] = y;

            updateSelectedColor();
            Rectangle bounds = getColorWheelBounds();
            int radius = bounds.width/2;
            // If the final clicked value is outside of the circle, due to
            // snapping and rounding, let's put the point back at the edge
            // of the circle.
            if (distanceSq(location[0], location[1], bounds.x + radius + 1,
                    bounds.y + radius + 1) > radius*radius + 2) {
                // Example: radius 90, bounds at (10, 0), click at (10, 91). The point is 91 from
                // the centre (101, 91), and 8281 exceeds 8102, so the marker is redrawn from hue
                // 0.5 and saturation 1 at (11, 91).
                updateWheelLocation(radius, bounds);
            }
        }


        /**
         * Places the marker from the current HSB values; setColor calls it after a colour is set
         * from outside.
         */
        public void updateLocation() {
            Rectangle bounds = getColorWheelBounds();
            int radius = bounds.width / 2;

            updateWheelLocation(radius, bounds);
        }


        /**
         * Converts the marker to wheel-relative coordinates and lets
         * getColorValueFromWheelLocation overwrite hue and saturation in hsbSelectedColor, so the
         * brightness chosen on the slider survives a click on the wheel.
         */
        public void updateSelectedColor() {
            Rectangle bounds = getColorWheelBounds();
            int x = location[0] - bounds.x;
            int y = location[1] - bounds.y;
            int radius = Math.min(bounds.width, bounds.height)/2;
            setSelectedColor(getColorValueFromWheelLocation(radius, x, y, hsbSelectedColor), null);
        }


        private void invalidateColorWheelLocation() {
            locationInvalid = true;
        }
    }


    private class ColorChooserSliderUI extends BasicSliderUI {

        public ColorChooserSliderUI(JSlider slider) {
            super(slider);
        }


        /**
         * Fills the thumb with the panel's selected colour, then draws a white inner frame and a
         * black outer frame.
         */
        public void paintThumb(Graphics g) {
            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g2d.setColor(getColor());
            g2d.fillRect(thumbRect.x, thumbRect.y, thumbRect.width, thumbRect.height - 3);
            g2d.setColor(Color.WHITE);
            g2d.drawRect(thumbRect.x + 1, thumbRect.y + 1, thumbRect.width - 3, thumbRect.height - 3);

            g2d.setColor(Color.BLACK);
            g2d.drawRect(thumbRect.x, thumbRect.y, thumbRect.width - 1, thumbRect.height - 1);

        }


        /**
         * Left empty so no focus outline is painted.
         */
        public void paintFocus(Graphics g) {
        }


        /**
         * The track runs from the current hue and saturation at full brightness at the top to
         * black at the bottom, matching the vertical slider whose top value is 255.
         */
        public void paintTrack(Graphics g) {
            Color maxColor = new Color(Color.HSBtoRGB(hsbSelectedColor[0], hsbSelectedColor[1], 1));
            Color minColor = Color.BLACK;
            GradientPaint p = new GradientPaint(trackRect.x, trackRect.y, maxColor,
                    trackRect.x, trackRect.y + trackRect.height, minColor);

            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g2d.setPaint(p);
            // Fill and outline are inset 4 pixels from the track; the outline is drawn last so it
            // sits over the edge of the fill.
            int xb = trackRect.x + 4;
            int yb = trackRect.y + 4;
            int width = trackRect.width - 8 - 1;
            int height = trackRect.height - 8;

            g2d.fillRect(xb + 2, yb + 1, width - 3, height - 3);

            g2d.setColor(Color.BLACK);
            g2d.drawRect(xb, yb, width, height);
        }
    }


    private class ColorChooserMotionListener extends MouseMotionAdapter {

        /**
         * Each drag event selects the colour under the cursor and so sends colorSelected to the
         * listeners.
         */
        public void mouseDragged(MouseEvent e) {
            // The user is dragging with the mouse, what's the color currently
            // under the cursor?
            chooser.setClickedLocation(e.getX(), e.getY());
        }
    }


    private class ColorChooserMouseListener extends MouseAdapter {

        public void mousePressed(MouseEvent e) {
            // Started is sent before the first colour so listeners see the selection open first.
            dispatchColorSelectionStarted();
            // The user has clicked, what's the color currently under the cursor?
            chooser.setClickedLocation(e.getX(), e.getY());
        }


        public void mouseReleased(MouseEvent e) {
            dispatchColorSelectionFinished();
        }
    }


    /**
     * Loads the color wheel lazily and returns the image to the caller
     * @return The color wheel image.
     */
    private static Image getColorWheelImage(){
        // Static and lazy, so the resource is read once, on first use by whichever panel paints
        // first.
        if(colorWheel == null) {
            // Loaded to the end here: the wheel's bounds need its height at the first paint.
            colorWheel = new ImageIcon(ResourceLoader.getResourceAsImage(COLOR_WHEEL_IMAGE_RESOURCE)).getImage();
        }

        return colorWheel;
    }


    /**
     * Renders a wheel image size pixels square and writes it with ImageIO. Each pixel inside the
     * circle gets the hue and saturation of its position at full brightness, and the rest stay
     * transparent. A write failure is printed, not thrown.
     */
    public static void generateColorWheelImage(int size, String format, String fileName) {
    	BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    	
    	Graphics2D graphics = image.createGraphics();
    	graphics.setColor(new Color(0, 0, 0, 0));
    	graphics.fillRect(0, 0, size, size);
    	graphics.dispose();
    	
    	int radius = size/2;
    	int innerRadiusSq = radius * radius;
    	// Uses the same centre, radius plus one, as getColorValueFromWheelLocation, so the image
    	// and the click mapping agree: size 400 gives radius 200 and centre 201.
    	int center = size/2 + 1;
    	
    	// Brightness stays 1 for every pixel, since the helper writes only hue and saturation.
    	float[] hsb = new float[] {0f, 0f, 1f};
    	
    	for (int x = 0; x < size; x++) {
    		for (int y = 0; y < size; y++) {
    			int distanceSq = distanceSq(center, center, x, y);
    			if (distanceSq < innerRadiusSq) {
    				hsb = getColorValueFromWheelLocation(radius, x, y, hsb);
    				int argb = Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]);
    				image.setRGB(x, y, argb);
    			}
    		}
    	}
    	
    	try {
			ImageIO.write(image, format, new File(fileName));
		} catch (IOException e) {
			e.printStackTrace();
		}
    }


    /**
     * x and y are relative to the wheel's top-left corner. Hue is the angle about the centre over
     * a full turn, with y flipped so up is positive: right gives 0, up 0.25, left 0.5 and down
     * -0.25. HSBtoRGB uses only the fractional part, so negative hues wrap. Saturation is distance
     * over radius, capped at 1. Brightness in color is left as it was.
     */
    private static float[] getColorValueFromWheelLocation(int radius, int x, int y, float[] color) {
    	if (color == null) {
    		color = new float[3];
    	}
    	
    	int center = radius + 1;
    	int distanceSq = distanceSq(center, center, x, y);
    	float hue = (float)((float)Math.atan2(center - y, x - center) / (2f*Math.PI));
    	float saturation = Math.min((float)Math.sqrt(distanceSq) / radius, 1f);
    	
    	color[0] = hue;
    	color[1] = saturation;
    	
    	return color;     	
    }

    
    /**
     * Inverse of getColorValueFromWheelLocation: the hue angle is negated because screen y grows
     * downward, and offsets are truncated toward zero. Example: hue 0.25, saturation 1 and radius
     * 90 give offsets of about (0, -90), so location (91, 1).
     */
    private static int[] getWheelLocationFromColorValue(float[] color, int radius, int[] location) {
    	if (location == null) {
    		location = new int[2]; 
    	}
    	
    	float angle = -(float)(color[0] * 2f * Math.PI);
    	float rad = color[1] * radius;
    	
    	float xOffset = (float)Math.cos(angle) * rad;
    	float yOffset = (float)Math.sin(angle) * rad;
    	location[0] = (int)(xOffset) + radius + 1;
    	location[1] = (int)(yOffset) + radius + 1;
    	
    	return location;
    }
    
    
    /**
     * Squared distance in whole pixels, so callers can compare against radius squared without a
     * square root.
     */
    private static int distanceSq(int x1, int y1, int x2, int y2) {		
		int dx = x2 - x1;
		int dy = y2 - y1;
		return (dx*dx) + (dy*dy);
	}




    /**
     * Demo: shows a panel that starts at black with no eyedropper, then writes a 400 pixel wheel
     * as ColorWheel.png relative to the working directory.
     */
    public static void main(String[] args) {
        WmiColorChooserPanel panel =
            new WmiColorChooserPanel(Color.BLACK, null, true);
        JFrame frame = new JFrame();
        frame.setContentPane(panel);
        frame.pack();
        frame.setVisible(true);
        generateColorWheelImage(400, "png", "ColorWheel.png");
    }
}
