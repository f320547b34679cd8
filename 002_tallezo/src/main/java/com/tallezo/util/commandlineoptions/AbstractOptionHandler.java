package com.tallezo.util.commandlineoptions;

import java.util.HashSet;

/**
 * This is an abstract implmentation for OptionHandler.
 * It includes the management of the option names,
 * maintenance of help text, and determining if 
 * an option is handled by this handler.
 */
public abstract class AbstractOptionHandler
    implements OptionHandler {

    // This contains the names of all options handled
    // by this handler
    protected HashSet optionNames = new HashSet();
    
    // The help text to be displayed
    protected String helpText;

    /**
     * Returns whether an option is handled by this handler
     *
     * @param option the option in question
     * @return true if option can be handled
     */
    public boolean isHandled(String option) {
        // Exact, case-sensitive match against names without lead characters. The parser strips
        // those before looking up a handler.
        return optionNames.contains(option);
    }

    /**
     * Default is 0 arguments.
     *
     * @return number of arguments required
     */
    public int numArgs() {
        return 0;
    }

    /**
     * Whether or not this option handler will handle option
     * arguments concatenated to the actual option keyword.
     *
     * @return true for concatented arguments
     */
     public boolean isConcatenationAllowed() {
         // Concatenation needs exactly one argument and only one-character names, e.g. "-ofile"
         // for option "o". With no names the loop never runs, so the result stays true.
         boolean result = numArgs() == 1;
         
         if (result) {
             String[] names = getOptionNames();
             for (int i=0; i < names.length; i++) {
                 result = (names[i].length() == 1);
                 if (!result) return result;
             }
         }
         
         return result;
     }

    /**
     * Utility methods to ease the process of specifying the
     * the string options this handler is to respond to.
     *
     * @param names options to be handled
     */
    public void addOptionNames(String[] names) {
        // Names already present are ignored, because optionNames is a set.
        for (int i=0; i<names.length; i++) 
            optionNames.add(names[i]);
    }

    /**
     * handle the option.
     *
     * @param parser the parser we're handling for
     * @param args args[0] is the option we're handling
     * @throws CommandOptionException if there's a problem
     */
    public abstract void handle(CommandOptionParser parser, 
                                String[] args) throws CommandOptionException;

    

    /**
     * Returns help especially designed for command-line help.
     *
     * @return a string representing help
     */
    public String getHelpText() {
        return helpText;
    }

    /**
     * Set the help text.
     *
     * @param helpTextStr the text to be displayed
     */
    public void setHelpText(String helpTextStr) {
        helpText = helpTextStr;
    }


    /**
     * List out the options this handler is to process.
     *
     * @return a string array of options
     */
    public String[] getOptionNames() {
        // Returns a new array each call. Its order follows the HashSet, not the order names were
        // added.
        return (String[])optionNames.toArray(new String[0]);
    }

}
