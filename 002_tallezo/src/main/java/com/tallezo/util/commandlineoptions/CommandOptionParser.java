package com.tallezo.util.commandlineoptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * This is the main class of the command option parser
 * architecture.
 *
 */
public class CommandOptionParser {

    // Option to Handler mapping
    private HashMap optionIDToHandler = new HashMap();
    /**
     * Kept in registration order. Help text follows this order.
     */
    private List handlers = new ArrayList();
    /**
     * Every character here marks an option. Help output shows only the first one.
     */
    private char[] optionIdCharacters = new char[] {'-'};

    private boolean strict = false; // Don't allow processing of
                                   // uknown options

    private List filesFound = new ArrayList();
    /**
     * While null, arguments that are not options are skipped.
     */
    private FileRecognizer fileFinder;

    /**
     * Holds the handlers whose isConcatenationAllowed was true when they were added.
     */
    private HashSet concatenators = new HashSet();
    
    private static final String OPTION_PARSE_ERROR_START = "The option '";
    private static final String OPTION_PARSE_ERROR_NOT_SUPPORTED = "' is not supported.";
    private static final String OPTION_PARSE_ERROR_ONEARG = " argument.";
    private static final String OPTION_PARSE_ERROR_MULTIARG = " arguments.";
    private static final String OPTION_PARSE_ERROR_EXPECT = "' expects ";
    
    /**
     * Add a handler that handles the set of options
     * presented by the OptionHandler.getOptionNames() string array.
     *
     * @param handler the new handler to be added
     * @throws CommandOptionSetupException if handler is null, already included,
     *         has no option names, or any of its option names are already handled.
     */
    public void addHandler(OptionHandler handler) 
		throws CommandOptionSetupException {

        if (handler == null) 
            throw new CommandOptionSetupException("Handler may not be null");

        // Uses equals, so an equal handler counts as a duplicate.
        if (handlers.indexOf(handler) > -1)
            throw new CommandOptionSetupException("Duplicate Handlers not allowed");

        String[] names = handler.getOptionNames();
        if ( names==null || (names != null && names.length==0))
            throw new CommandOptionSetupException("OptionHandler " + handler 
												  + " does not return a valid list of option names");

        // Check for Handler Names already in the list
        for (int i = 0; i < names.length; i++) {
            // Compares against the handlers already registered only. Repeats within the new
            // handler's own names are not checked.
            for (int j = 0; j < handlers.size(); j++) {                
                String[] options = ((OptionHandler)handlers.get(j)).getOptionNames();
                for (int k = 0; k< options.length; k++) {
                    if (options[k].equals(names[i]))
                        throw new CommandOptionSetupException("Duplicate option names are not allowed.");                    
                }
            }
        }

        // The handler is stored only after every check passes, so a rejected handler changes
        // nothing.
        handlers.add(handler);

        if (handler.isConcatenationAllowed())
            concatenators.add(handler);
        
        for (int i=0; i<names.length; i++) 
            optionIDToHandler.put(names[i], handler);
    }

    /**
     * Process all options against the registered OptionHandlers
     *
     * @param args incoming string array of options
     * @throws CommandOptionException 
     */
    public void process(String[] args) throws CommandOptionException {
        
        for (int i=0; i<args.length; i++) {
            if (isOption(args[i])) {
                // All leading lead characters are removed, so "--geometry" and "-geometry" name
                // the same option.
                String option = stripLeadCharacters(args[i]);
                boolean concatenationRequired = false;
                String optionName = null;
                OptionHandler handler = (OptionHandler)optionIDToHandler.get(option);
                // An exact name match wins. A prefix match is tried only when there is none and
                // the option is longer than one character.
                if (handler == null && isConcatenationPossible() && option.length()>1) {
                    // This is the case when we might have some option with arguments
                    // smooshed in with the option
                    
                    Iterator conCatIt = concatenators.iterator();
                    int largestMatchSize = 0;
                    OptionHandler largestMatchingHandler = null;
                    
                    while (conCatIt.hasNext()) {
                        OptionHandler thand = (OptionHandler)conCatIt.next();
                        String[] names = thand.getOptionNames();
                        for (int k=0; k<names.length; k++) {
                            // The option must be strictly longer than the name, so at least one
                            // character is left as the argument. The longest matching name wins:
                            // with names "g" and "geo", "geo640" picks "geo".
                            if (option.length() > names[k].length()) {
                                String toption = option.substring(0,names[k].length());
                                if (toption.equals(names[k]) && toption.length()>largestMatchSize) {
                                    largestMatchingHandler = thand;
                                    largestMatchSize = toption.length();
                                    optionName = toption;
                                }
                            }
                        }
                    }
                    handler = largestMatchingHandler;
                    concatenationRequired = handler != null;
                    if (handler == null) 
                        optionName = null;
                }
                // When not strict, an unknown option is skipped and the arguments after it are
                // processed normally.
                if (strict && handler == null) {                        

                    throw new CommandOptionException(OPTION_PARSE_ERROR_START +
                                                     args[i] + OPTION_PARSE_ERROR_NOT_SUPPORTED);
                }
                
                if (handler != null) { 
                    int optionArgs = handler.numArgs();
                    String[] handlerArgs = new String[1+optionArgs];
                    if (!concatenationRequired) {
                        optionName = option;
                        // Example: one expected argument at the last position gives args.length -
                        // i = 1, so it throws.
                        if (optionArgs >= args.length-i) 
                            throw new CommandOptionException(OPTION_PARSE_ERROR_START + option +
								OPTION_PARSE_ERROR_EXPECT + optionArgs + 
								(optionArgs != 1 ? OPTION_PARSE_ERROR_MULTIARG : OPTION_PARSE_ERROR_ONEARG));
                        
                        for (int j=1; j <= optionArgs; j++)
                            handlerArgs[j] = args[i+j];
                        
                        // Skips the consumed arguments so they are not read as options or files.
                        i = i + optionArgs;
                    } else {
                        // The argument is everything after the matched name. For
                        // "geometry640x480+0+0" it is "640x480+0+0". Only slot 1 is filled.
                        String optionArgument = option.substring(optionName.length());
                        handlerArgs[1] = optionArgument;
                    }
                    // Slot 0 holds the name without lead characters; in the concatenated case that
                    // is the matched prefix.
                    handlerArgs[0] = optionName;
                    handler.handle(this, handlerArgs);
                }
            } else if (fileFinder != null) {
                String fileName = args[i];
                // When an argument begins with a quote, its first and last characters are removed.
                if (fileName.startsWith("\"") && fileName.length() > 1)
                    fileName = fileName.substring(1,fileName.length()-1);

                if (fileFinder.isValidFile(fileName)) 
                    filesFound.add(fileName);
            }
        }
    }


    /**
     * Returns whether or not there exists OptionHandlers that will
     * permit option arguments to be concatneated with the option name.
     *
     * @return true will permit arguments to be concatenated withh the option.
     */
    public boolean isConcatenationPossible() {
        if (concatenators.size() > 0) 
            return true;
        else
            return false;
    }

    /**
     * This is the FileRecognizer to assist in for
     * file arguments passed in without options.
     * In other parse packages, they'd be treated as 
     * arguments to the Noop option.
     *
     * @param fileRecognizer FileRecognizer to be set
     */
    public void setFileFinder(FileRecognizer fileRecognizer) {
        this.fileFinder = fileRecognizer;
    }

    /**
     * Returns the files found when invoking FileFinder
     *
     * @return the founds files as a list.
     */
    public List getFilesFound() {
        return filesFound;
    }

    /**
     * Utility method to detemrine if the current
     * argument is an option or not. Uses the lead
     * characters for option identification.
     *
     * @return true if this string represents an option
     */
    public boolean isOption(String argument) {
        boolean option = false;
        // An empty string is never an option.
        if (argument.length()>0) {
            char firstChar = argument.charAt(0);
            for (int i=0; i<optionIdCharacters.length; i++) 
                if (firstChar == optionIdCharacters[i]) {
                    option = true;
                    break;
                }
        }
        return option;
    }

    /**
     * Returns a help string useful for command-line documentation.
     *
     * @return help text
     */
    public String getOptionHelp() {
        StringBuffer helpResult = new StringBuffer();
        
        Iterator handlerIt = handlers.iterator();
        while (handlerIt.hasNext()) {
            OptionHandler handler = (OptionHandler)handlerIt.next();
            String[] optionIds = handler.getOptionNames();
            for (int i=0; i<optionIds.length; i++) {
                helpResult.append(optionIdCharacters[0]);
                helpResult.append(optionIds[i]);
                if (i < optionIds.length-1)  helpResult.append(", ");
            }
            helpResult.append("   -   ");
            helpResult.append(handler.getHelpText());
            helpResult.append("\n");
        }
        return helpResult.toString();
    }
    
    public void setOptionLeadCharacters(char[] chars) {
        // The array is stored as given. Its characters are used both to detect and to strip
        // options.
        this.optionIdCharacters = chars;
    }

    public char[] getOptionLeadCharacters() {
        return optionIdCharacters;
    }
        
    /**
     * If IsStrict is true, then any unrecognized option
     * that isn't an argument to a previous option will
     * cause a parse-time error.
     *
     * @param isStrict true for parse-time errors for unrecognized options.
     */
    public void setStrict(boolean isStrict) {
        strict = isStrict;
    }

    /**
     * Returns whether or not unrecognized options are 
     * identified at parse-time
     *
     * @return true for parse-time unknowns errors 
     */
    public boolean isStrict() {
        return strict;
    }

    private String stripLeadCharacters(String arg) {
        for (int i=0; i<optionIdCharacters.length; i++) {
            // Characters are stripped in array order. With {'-','/'}, "-/x" becomes "x", but "/-x"
            // becomes "-x".
            while (arg.length()>0 && arg.charAt(0) == optionIdCharacters[i]) 
                arg = arg.substring(1);
        }
        return arg;
    }


}
