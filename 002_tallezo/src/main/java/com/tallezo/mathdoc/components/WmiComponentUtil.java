/*
 * Static helpers shared by components: image loading backed by two name-keyed caches, mnemonic
 * extraction from tilde-marked labels, size and platform resource folder names, and text bounds
 * inside a button. getImageIcon loads through getImage, so one icon request can fill both caches.
 */
package com.tallezo.mathdoc.components;

import com.tallezo.util.ResourceLoader;
import com.tallezo.util.RuntimePlatform;

import java.awt.Image;
import java.awt.Rectangle;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * A collection of static methods that are useful across all
 * components.
 *
 */
public class WmiComponentUtil {
	
	/**
	 * Only successful loads are stored, so a missing resource is looked up again on every call.
	 * getImage takes no lock of its own; only getImageIcon synchronizes, on imageIconMap.
	 */
	private static HashMap imageMap = new HashMap();
	private static HashMap imageIconMap = new HashMap();
    /**
     * Set once in the static block below and returned by platformFolderName.
     */
    private static String PLATFORM_FOLDER;

    static {
        if (RuntimePlatform.isMac()) {
            PLATFORM_FOLDER = "/mac";
        } else {
            PLATFORM_FOLDER = "/default";
        }
    }

	public static Image getImage(String name) {
		Image image = (Image)imageMap.get(name);

        if (image == null) {
            image = ResourceLoader.getResourceAsImage(name);

            if (image != null) {
                imageMap.put(name, image);
            }
        }

		return image;
	}
	
	public static ImageIcon getImageIcon(String name) {
        ImageIcon icon = null;
    
        synchronized (imageIconMap) {
            icon = (ImageIcon)imageIconMap.get(name);
        
            if (icon == null) {
                Image iconImage = getImage(name);
                if (iconImage != null) {
                    icon = new ImageIcon(iconImage);
                    imageIconMap.put(name, icon);
                }
            }
        }
        
		return icon;
	}
	
	/**
	 * tilde is used to define the next character as a mnemonic keyboard shortcut
	 */
	public static String getMnemonic(String input) {

		String result = null;
		int tildePosition;
		// On the Mac, or for null input, the result is null. For example, "~File" gives "F", and
		// "Save~" gives null because the tilde is the last character. Only the first tilde counts.
		if (!RuntimePlatform.isMac() && input != null) {
			tildePosition = input.indexOf('~');
			if (tildePosition != -1 && tildePosition < input.length() - 1) {
				result = String.valueOf(input.charAt(tildePosition + 1));
			}
		}
		
		return result;
	}

	public static String resourceFolderName(int size) {
		
		String sizeFolder;
		// Any size other than the three listed falls back to DEFAULT_FOLDER.
		switch(size) {
			case WmiComponent.MINI_SIZE:
				sizeFolder = WmiComponent.MINI_FOLDER;
				break;
			case WmiComponent.SMALL_SIZE:
				sizeFolder = WmiComponent.SMALL_FOLDER;
				break;
			case WmiComponent.LARGE_SIZE:
				sizeFolder = WmiComponent.LARGE_FOLDER;
				break;
			default:
				sizeFolder = WmiComponent.DEFAULT_FOLDER;
				break;		
		}
		
		return sizeFolder;
	}
    
    public static String platformFolderName() {
        return PLATFORM_FOLDER;
    }
    
///////////////////
// Utility methods
   
    /**
     * Compute the bounds of the button text as laid out within the button.
     * 
     * @param b The button to measure.
     * @return The bounds of the text on the button.
     */
    public static Rectangle centerTextInButton(AbstractButton b) {
        Rectangle textRect = new Rectangle();
        
        // Lays out against the button's full width and height from 0,0 without subtracting insets.
        // The icon rectangle is discarded, and the icon-text gap is 0 when there is no text.
        SwingUtilities.layoutCompoundLabel(b,
                b.getFontMetrics(b.getFont()),
                b.getText(),
                b.getIcon(),
                b.getVerticalAlignment (),
                b.getHorizontalAlignment(),
                b.getVerticalTextPosition(),
                b.getHorizontalTextPosition(),
                new Rectangle(0, 0, b.getWidth(), b.getHeight()),
                new Rectangle(),
                textRect,
                (b.getText() == null ? 0 : b.getIconTextGap()));
        return textRect;
    }

    /**
     * Private, so the class cannot be instantiated.
     */
    private WmiComponentUtil() {}
}
