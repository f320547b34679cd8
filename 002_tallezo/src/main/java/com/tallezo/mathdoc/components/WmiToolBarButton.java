/*
 * Builds toolbar buttons whose enabled and disabled icons come from resource files named by base
 * name, size digits, an X for disabled, and a .gif extension. When the jack.ui system property is
 * set and a preferred size is given, the icon image is redrawn into a square buffer of that size;
 * otherwise the component utility loads the file as it is. Every constructor finishes in
 * initializeButton, which stops the button taking focus and installs the UI from the toolbar
 * button factory.
 */
package com.tallezo.mathdoc.components;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.platform.WmiToolBarButtonUIFactory;
import com.tallezo.util.ResourceLoader;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.plaf.ButtonUI;

public class WmiToolBarButton extends JButton {
    
   
    /**
     * Read once when the class loads; true only when the jack.ui system property equals "true",
     * ignoring case.
     */
    public static final boolean JACK_TOOLBAR_BUTTON_UI = Boolean.getBoolean("jack.ui");

    // Used by the newly rendered toolbar buttons
    private static final String ICON_DISABLED_SUFFIX = "X";
    private static final String ICON_FILE_SUFFIX = ".gif";
    
    public WmiToolBarButton(
            int size,
            int preferredSize,
            String imageName,
            String resPath)
    {
        installIcon(this, size, preferredSize, imageName, resPath );
        initializeButton();
    }
    
    public WmiToolBarButton(int preferredSize, String resourcePath){
        ImageIcon icon = getImageIcon("", resourcePath, preferredSize);
        // A null icon leaves the button with no icon rather than failing.
        if(icon != null) {
            setIcon( icon );
        }
        initializeButton();
    }

    public WmiToolBarButton(Icon [] icons)
    {
        // The array needs at least two entries: the normal icon first, the disabled icon second.
        setIcon(icons[0]);
        setDisabledIcon(icons[1]);
        initializeButton();
    }
    
    public WmiToolBarButton()
    {
        initializeButton();
    }

    private void initializeButton() {

        // Mouse clicks do not pull keyboard focus onto the button, and no focus ring is drawn.
        setRequestFocusEnabled(false);
        setFocusPainted(false);
        setUI(   
                WmiToolBarButtonUIFactory.createUI());
        
        
    }

    /**
     * Replaces the toolbar look with a caller's own button UI.
     */
    public void installCustomUI(ButtonUI ui) {
        setUI(ui);
    }
        

    public static void installIcon(AbstractButton b, int size, int preferredSize, String imageName, String resPath) {
        String baseName = imageName;
        // For imageName "cut", ICON_SIZE_SMALL and the property off, the enabled file is
        // "cut16.gif" and the disabled one "cut16X.gif", both looked up under resPath.
        String enabledImageResource = getIconName(baseName, size, preferredSize, true);
        ImageIcon enabledIcon = getImageIcon(resPath, enabledImageResource, preferredSize);
        if(enabledIcon != null) {
            b.setIcon(enabledIcon);
        }
        
        String disabledImageResource = getIconName(baseName, size, preferredSize, false);
        ImageIcon disabledIcon = getImageIcon(resPath, disabledImageResource, preferredSize);
        if(disabledIcon != null) {
            b.setDisabledIcon(disabledIcon);
        }
    }
    
    /**
     * Calculates the name of the icon based on incoming values
     * 
     * @param baseName
     * @param iconSize
     * @param preferredSize
     * @param enabled
     * @return Name of the icon file.
     */
    public static String getIconName(String baseName, int iconSize, int preferredSize, boolean enabled) {
        String iconName = null;
        if(baseName != null){
            // With scaling active, the 32 file is picked whatever iconSize says, because
            // getImageIcon redraws it to the preferred size under the same condition.
            if(JACK_TOOLBAR_BUTTON_UI && preferredSize != -1) {
                baseName += 32;
            } else {
                switch (iconSize) {
                case WmiCommand.ICON_SIZE_SMALL:
                    baseName += 16;
                    break;
                case WmiCommand.ICON_SIZE_LARGE:
                    baseName += 32;
                    break;
                // Other sizes add no digits, giving "cut.gif" or "cutX.gif".
                default:
                    //Default to the original behaviour
                }
            }
            
            if (!enabled) {
                baseName += ICON_DISABLED_SUFFIX;
            }
            
            baseName += ICON_FILE_SUFFIX;
            iconName = baseName;
        }
        return iconName;
    }
    
    public static ImageIcon getImageIcon(String imagePath, String name) {
        // -1 means no preferred size, which always takes the unscaled branch.
        return getImageIcon(imagePath, name, -1);
    }
    
    public static ImageIcon getImageIcon(String imagePath, String name, int preferredSize) {
        ImageIcon icon;
        String resPath = imagePath + '/' + name;
        
        if(JACK_TOOLBAR_BUTTON_UI && preferredSize != -1) {
            
            int imageSize = preferredSize;

            Image img = ResourceLoader.getResourceAsImage(resPath);
            // The whole source image is stretched into a transparent square of preferredSize
            // pixels, so icons match in size whatever their file dimensions.
            BufferedImage buffy = new BufferedImage(imageSize, imageSize, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = buffy.createGraphics();
            
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            
            g2.drawImage(img, 0, 0,
                    buffy.getWidth(), buffy.getHeight(),
                    null);
            
            g2.dispose();
            
            icon =  new ImageIcon(buffy);
        } else {
            // Uses whatever icon may or may not be found.
            icon = WmiComponentUtil.getImageIcon(resPath);
        }
        return icon;
    }
    
}
