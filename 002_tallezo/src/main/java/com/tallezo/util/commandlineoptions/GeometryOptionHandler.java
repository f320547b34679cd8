/*
 * Parses an X-style geometry argument of the form WIDTHxHEIGHT±X±Y into a width, a height and a
 * top-left position, and turns a '-' anchor into an offset from the right or bottom screen edge
 * using the default toolkit's screen size. The parser calls handle with args[1] holding the
 * argument, whether it was given separately or concatenated after the option name. Callers should
 * check isConfigured before reading the getters.
 */
package com.tallezo.util.commandlineoptions;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This handler supports geometry specification
 * for similar to how X-Windows interprets geometry
 * specifications.
 */
public class GeometryOptionHandler
     extends AbstractOptionHandler {

    private int specifiedWidth = 0;
    private int specifiedHeight = 0;
    private int specifiedXPosition = 0;
    private int specifiedYPosition = 0;

    private boolean wasSet =false;
    
    public final static String GEOMETRY_OPTION = "geometry";
    public final static String CONCATENATION_CLEANING_SPEC = GEOMETRY_OPTION.substring(1);
    /**
     * Groups: 1 is the width, 2 the height, 3 and 5 the anchor signs, and 4 and 6 the offsets,
     * which may themselves be negative. For example, "640x480+0+0" gives 640, 480, '+', 0, '+', 0.
     */
    public final static String GEOMETRY_REGEX = "(\\d+)x(\\d+)([\\+-])(-?\\d+)([\\+-])(-?\\d+)"; 

    public GeometryOptionHandler() {
        super();
        this.addOptionNames(new String[] {GEOMETRY_OPTION});
    }

    public void handle(CommandOptionParser parser, String[] args)
        throws CommandOptionException {

        try {
            // Reset first, so a failed or non-matching specification reports as unconfigured even
            // after an earlier success.
            wasSet = false;
            String specification = cleanSpecification(args[1]);

            Pattern geomPattern = Pattern.compile(GEOMETRY_REGEX);        
            Matcher  findElements = geomPattern.matcher(specification);
            
            // A specification that does not match returns quietly with wasSet false rather than
            // throwing.
            if (findElements.matches()) {
                String width = findElements.group(1);
                String height = findElements.group(2);
                String anchorX = findElements.group(3);
                String xpos = findElements.group(4);
                String anchorY = findElements.group(5);
                String ypos = findElements.group(6);

                specifiedWidth = Integer.parseInt(width);
                specifiedHeight = Integer.parseInt(height);
                specifiedXPosition = Integer.parseInt(xpos);
                specifiedYPosition = Integer.parseInt(ypos);
                Dimension screenDimensions =  Toolkit.getDefaultToolkit().getScreenSize();
                
                // With a screen 1920 wide, "200x100-10+0" gives x = 1920-200-10 = 1710, which puts
                // the right edge 10 pixels from the screen's right edge.
                if (anchorX.equals("-"))
                    specifiedXPosition = (int)screenDimensions.getWidth()-specifiedWidth-specifiedXPosition;
                
                if (anchorY.equals("-"))
                    specifiedYPosition = (int)screenDimensions.getHeight()-specifiedHeight-specifiedYPosition;

                wasSet = true;
            }
        } catch (Exception e1) {
            // Any exception, such as a number too large for an int, is reported as a format
            // problem.
            throw new CommandOptionException("Problem with format of geometry specification (" +
                                             cleanSpecification(args[1]) + ")");
        }
    }

    private String cleanSpecification(String argument) {
        if (argument.startsWith("eometry"))
            return argument.substring("eometry".length());
        else
            return argument;
    }
    
    /**
     * Overrides the inherited rule that requires one-letter names, so "-geometry640x480+0+0" is
     * accepted.
     */
    public boolean isConcatenationAllowed() {
        return true;
    }


    public int numArgs() {
        return 1;
    }

    public boolean isConfigured() {
        return wasSet;
    }

    public int getWidth() {
        return specifiedWidth;
    }
    
    public int getHeight() {
        return specifiedHeight;
    }

    public int getXPosition() {
        return specifiedXPosition;
    }

    public int getYPosition() {
        return specifiedYPosition;
    }

}
