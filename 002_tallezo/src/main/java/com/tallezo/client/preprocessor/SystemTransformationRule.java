/*
 * Rewrites a command that begins with "!" into a string that calls system("..."), and returns any
 * other command unchanged. Both preprocess overloads pass each command through transformString.
 * The array form overwrites the caller's array elements in place and returns that same array. The
 * single-string form wraps its one result in a new one-element array.
 */
package com.tallezo.client.preprocessor;

import com.tallezo.client.KernelConnection;

public class SystemTransformationRule implements PreprocessorRuleInterface {

    public static final String SYSTEM_START = "system(";
    public static final String QUOTE = "\"";
    public static final String SYSTEM_END = ")";
    /**
     * START_LENGTH is 7, the length of "system(".
     */
    public static final int START_LENGTH = SYSTEM_START.length();
    public static final int STOP_LENGTH = SYSTEM_END.length();

    public String[] preprocess(String[] commands, KernelConnection connection) {
        for(int i=0; i < commands.length; i++) {
            commands[i] = transformString(commands[i]);
        }
        return commands;
    }

    public String[] preprocess(String commands, KernelConnection connection) {
        String[] result = new String[1];
        result[0] = transformString(commands);
        return result;
    }

    protected String transformString(String command) {
        StringBuffer commandBuilder = new StringBuffer(command);
        String returnstr = command;
        // Only a "!" at index 0 starts a rewrite; an empty command yields -1 here and is returned
        // as it came.
        if(command.indexOf("!") == 0) {
            int start = -1;
            int end = -1;
            for(int i = 0; i < commandBuilder.length(); i++) {
                char c = commandBuilder.charAt(i);
                boolean startLock = false;
                if((i-1) >= 0) {
                    for(int k=i-1; k > 0; k--) {
                        char pc = commandBuilder.charAt(k);
                        if(pc != ' ') {
                            if(pc != '\n' && pc != ';' && pc != ':') {
                                startLock = false;
                                break;
                            }
                            startLock = true;
                            break;
                        }
                    }
                } else {
                    // At i 0 there is no earlier character to scan, so startLock is set and a
                    // leading "!" matches on the first pass.
                    startLock = true;
                }
                if (c == '!' && startLock) {
                    // The rewrite spans the whole command, from index 0 to its last character.
                    start = 0;
                    end = commandBuilder.length()-1;
                }
                if(start > -1 && end > -1) {
                    commandBuilder.replace(start, start+1, SYSTEM_START);
                    commandBuilder.insert(start+START_LENGTH, QUOTE);
                    // add ending stuff
                    if(end > start) {
                        char startCommand = commandBuilder.charAt(START_LENGTH+start+1);
                        if(startCommand == '"' || startCommand == '\'' || startCommand == '`') {
                            // A leading ", ' or ` is removed so it does not sit next to the
                            // inserted quote; end drops by one to keep pointing at the same last
                            // character.
                            commandBuilder.deleteCharAt(START_LENGTH+start+1);
                            end--;
                        }
                        // Replacing "!" with "system(" and inserting a quote shifts the text right
                        // by 7, so adding START_LENGTH puts end back on the original last
                        // character.
                        end = end + START_LENGTH;
                        char endChar = commandBuilder.charAt(end);
                        if(endChar == '"' || endChar == '\'' || endChar == '`') {
                            // A trailing quote character is also removed, and endChar is re-read
                            // from the new last character.
                            commandBuilder.deleteCharAt(end);
                            end--;
                            endChar = commandBuilder.charAt(end);
                        }
                        char potentialQuote = commandBuilder.charAt(end-1);
                        if(potentialQuote == '"' || potentialQuote == '\'' || potentialQuote == '`') {
                            commandBuilder.deleteCharAt(end);
                            end--;
                        }
                        // Example "!ls;": end is 10, holding ';'. That character becomes the
                        // closing quote, then ")" and ';' are inserted after it, giving
                        // system("ls");.
                        if(endChar == ';' || endChar == ':') {
                            commandBuilder.replace(end, end+1, QUOTE);
                            commandBuilder.insert(end+1, SYSTEM_END);
                            // terminate system() call
                            end = end+STOP_LENGTH;
                            commandBuilder.insert(end+1, endChar);
                        } else {
                            // Example "!ls": end is 9, holding 's'. A quote and ")" go after it,
                            // and end moves to 12 for the ";", giving system("ls");.
                            commandBuilder.insert(end+1, QUOTE);
                            commandBuilder.insert(end+2, SYSTEM_END);
                            // terminate system() call
                            end = end+STOP_LENGTH+2;
                            commandBuilder.insert(end, ";");
                        }
                    } else {
                        commandBuilder = new StringBuffer();
                        commandBuilder.append(SYSTEM_START);
                        commandBuilder.append(QUOTE);
                        commandBuilder.append(QUOTE);
                        commandBuilder.append(SYSTEM_END);
                        commandBuilder.append(";");
                    }

                    i = 0;
                    start = -1;
                    end = -1;
                    // The scan stops after one rewrite, so only the leading "!" is converted.
                    break;
                }
            }
            returnstr = commandBuilder.toString();
        }
        return returnstr;
    }
}
