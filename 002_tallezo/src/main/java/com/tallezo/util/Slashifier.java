package com.tallezo.util;

//The Slashifier class "slash"ifies a string. It takes a string with backslashes and makes them double backslashes.
public class Slashifier {

    /**
     * Takes a string with backslashes and makes them double backslashes.
     * 
     * @return the string in which every backslash is prefixed with another backslash.
     */
    public static String slashify(String input) {
        // A null input throws NullPointerException from the StringBuffer constructor.
        return slashify(new StringBuffer(input)).toString();
    }

    /**
     * The buffer passed in is changed in place and also returned.
     */
    public static StringBuffer slashify(StringBuffer input) {
        int index = 0;
        while ((index = input.indexOf("\\", index)) > -1) //$NON-NLS-1$
        {
            input.insert(index, "\\"); //$NON-NLS-1$
            // Stepping by two passes both the inserted and the original backslash, so each is
            // doubled once: a\b becomes a\\b.
            index += 2;
        }
        return input;
    }
}
