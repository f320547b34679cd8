package com.tallezo.util.commandlineoptions;

/**
 * Handles one or more command line options for a CommandOptionParser.
 */
public interface OptionHandler {

    /**
     * @return the names of the options handled, without lead characters.
     */
    public String[] getOptionNames();

    /**
     * @return the number of arguments that follow the option.
     */
    public int numArgs();

    /**
     * @return true if the single argument may be written right after a one-character option name, as in "-ofile".
     */
    public boolean isConcatenationAllowed();

    /**
     * Acts on the option.
     *
     * @param parser the parser that found the option.
     * @param args the option name followed by its arguments.
     * @throws CommandOptionException if the option or its arguments are not valid.
     */
    public void handle(CommandOptionParser parser, String[] args) throws CommandOptionException;

    /**
     * @return the help text of the options handled.
     */
    public String getHelpText();
}
