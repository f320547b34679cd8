package com.tallezo.client.preprocessor;

import com.tallezo.client.KernelConnection;

import java.util.HashMap;

/**
 *
 * <p>Title: HelpTransformationRule</p>
 * <p>Description: This rule converts Maple Help shortcuts into fully formed commands
 * like help(name);</p>
 */
public class HelpTransformationRule implements PreprocessorRuleInterface {

	/**
	 * These are the command names written in place of ?, ?? and ??? respectively.
	 */
	private String MODE_HELP = "help";
	private String MODE_USAGE = "usage";
	private String MODE_EXAMPLE = "example";

	/**
	 * Maps exact whole commands to their complete replacements, checked before any parsing. It is
	 * static, so every instance shares it.
	 */
	static final public HashMap specialHelp = new HashMap();

	static {
		populateCharacterHelpTable();
	}

	/**
	 * Substitutes ? commands for longer ?* commands.
	 * Note that these command inputs should not have been broken across
	 * multiple lines by this point.
	 *
	 * @param command String array command to preprocess
	 * @param connection KernelConnection
	 * @return the preprocessed string
	 */
	public String[] preprocess(String[] command, KernelConnection connection) {
		// Walk the array checking for ?s
		for (int i = 0; i < command.length; i++) {
			// Each element is transformed first. A result starting with "help" gets a ; appended
			// unless the next element is a lone ; or :. Results starting with usage or example
			// never get one.
			command[i] = this.transformString(command[i]);

			if (command[i].startsWith("help")) {
				if (command.length <= i + 1 ||
					(command.length > i + 1 &&
					 !command[i+1].equals(";") && !command[i+1].equals(":"))) {
					// Assume a termination on the previous array index if
					// no termination is given
					command[i] += ";";
				}
			}
		}

		return command;
	}

	/**
	 * Transforms quick Help commands into their long form
	 *
	 * @param command command to preprocess
	 * @param connection KernelConnection
	 * @return the preprocessed string
	 */
	public String[] preprocess(String command, KernelConnection connection) {
		String[] transformed = new String[1];
		// Unlike the array form, no terminator is appended here.
		transformed[0] = this.transformString(command);

		return transformed;
	}

	/**
	 * Determines the quoting depth of the character at quotePos
	 *
	 * @param str string to check quoting on
	 * @param quotePos character to search depth for
	 * @return quoting depth (number of times the quote "nests" quotes).  Returns
	 * -1 if character at quotePos is not a quote character
	 */
	private int getQuoteDepth(String str, int quotePos) {

		// Return value indicating not a quotation mark
		if (str.charAt(quotePos) != '\"') {
			return -1;
		}

		// Example: a quote with two backslashes directly before it returns 2, and a quote at index
		// 0 returns 0.
		int i = quotePos;

		// Run in reverse order, walking back on each escape character \
		while ((i - 1 >= 0) && (str.charAt(i - 1) == '\\')) {
			i--;
		}

		// Return the number of escape characters directly preceding quotePos
		return (quotePos - i);
	}

	/**
	 * Parses the input string up to exclusively the input offset and determines
	 * if the string is currently "quoted".  Be warned that the strings "\"\"" and "\"\"\"\""
	 * parsed with a randomly selected offset into the series of \ may return the
	 * opposite result (it may return false on the first case and true on the second).
	 *
	 * @param str input string to check for quotation marks
	 * @param offset offset to search up to.
	 * @return is offset within the scope of a quoted section
	 */
	private boolean isQuoted(String str, int offset) {
		boolean isScoped = false;

		// Parse up to the offset, not including the character at offset
		for (int i = 0; i < offset; i++) {
			if (str.charAt(i) == '\"') {
				// Only unescaped quote characters open or close a quoted section
				if (getQuoteDepth(str, i) == 0) {
					isScoped = !isScoped;
				}
			}
		}

		return isScoped;
	}

	/**
	 * This method performs the actual string transformation of ?, ?? and ???
	 * commands into their longer form.
	 *
	 * @param command command string to transform
	 * @return transformed string
	 */
	protected String transformString(String command) {
		String returnstr = command;

		// If the string is in the lookup table, use the transformation
		// provided and don't bother doing anything else
		if (specialHelp.containsKey(command)) {
			// The table holds topics that are themselves terminators or quote characters, which
			// the general path would take as the end or strip. Matching is exact, so any extra
			// text, even a leading space, bypasses the table.
			returnstr = (String) specialHelp.get(command);
		}
		else {
			StringBuffer commandBuilder = new StringBuffer(command);

			// Only transform when the first ? starts the command or follows
			// a newline or a ;, and is not inside quotes
			int questionMarkIndex;
			int helpStart = -1;
			int helpEnd = -1;

			// Only the first ? in the string is gated. It must be at index 0 or directly after a
			// newline or ; (no spaces between), and outside a quoted section. Otherwise the
			// command is returned unchanged.
			if ((questionMarkIndex = command.indexOf('?')) == 0 || questionMarkIndex > 0 && (
					command.charAt(questionMarkIndex - 1) == '\n'
					|| command.charAt(questionMarkIndex - 1) == ';')) {
				if (!isQuoted(command, questionMarkIndex)) {
					for (int j = 0; j < commandBuilder.length(); j++) {
						char checkchar = commandBuilder.charAt(j);

						// Find this ? only if it is either the first
						// character in the string, or it is preceded
						// (ignoring spaces) by a newline, a ; or a label :
						boolean startLocOkay = false;
						// Walk back over spaces from j-1, and the first other character decides. A
						// newline or ; accepts the ?, and so does a label : unless a - follows it.
						if (j - 1 >= 0) {
							// For all of the preceding characters
							// until we hit a non space charcter
							for (int tcharSearch = j - 1; tcharSearch >= 0;
								 tcharSearch--) {
								// Get the previous character
								char previous = commandBuilder.charAt(tcharSearch);

								// If the char is a space, move on
								if (previous == ' ') {
									continue;
								}

								// If this may have been the label of a statement
								if (previous == ':') {
									// If this : is immediately followed by a - , then
									// this is an assignment statement
									if (tcharSearch < commandBuilder.length() - 1) {
										char nextChar = commandBuilder.charAt(tcharSearch + 1);
										if (nextChar == '-') {
											// Is part of an assignment
											startLocOkay = false;
										}
										else {
											startLocOkay = true;
										}
									}

									// Finished checking, move on
									break;
								}

								// If the previous (non space) character is a newline, or the
								// previous (again...non space) character is a statement seperator
								// then this is an acceptable look for a ?
								if (previous == '\n' || previous == ';') {
									startLocOkay = true;
									break;
								}

								// This was neither a space, a label, or a command seperation
								// so this is not a help token
								startLocOkay = false;
								break;
							}
						}
						else {
							startLocOkay = true;
						}

						if (checkchar == '?' && startLocOkay) {
							helpStart = j;
							for (int i = j; i < commandBuilder.length(); i++) {
								char endChar = commandBuilder.charAt(i);
								// The topic ends at the first ; or newline, at a : not followed by
								// -, or at the last character. helpEnd holds the index of that
								// character.
								if (endChar == ':' && i < commandBuilder.length() - 1) {
									// Check for :- vs. :
									char nextChar = commandBuilder.charAt(i + 1);

									if (nextChar != '-') {
										// If the : is not part of a :- it ends the
										// help command
										helpEnd = i;
										j = 0;
										break;

									}
								}
								else if (endChar == ';' || endChar == '\n' || i == commandBuilder.length() - 1) {
									// We're at the end of the command
									helpEnd = i;
									j = 0;
									break;
								}
							}
						}

						// If we've found the start and the end of this command...
						if (helpStart > -1 && helpEnd > -1) {
							// The default value
							String helpcmd = this.MODE_HELP;

							// First deal with the simple case, the '??' case
							int eor = helpStart + 1;

							// The second ? is replaced together with the first, so helpEnd is
							// lowered by one to keep the later offset arithmetic right. The same
							// applies to the third ? below.
							if (helpStart + 1 < commandBuilder.length()
								&& commandBuilder.charAt(helpStart + 1) == '?') {
								helpcmd = this.MODE_USAGE;
								eor++; // trim off the initial ?
								helpEnd--; // trim off the second ?
							}

							// Hairy case, the '???' case
							if (helpStart + 1 < commandBuilder.length() &&
								commandBuilder.charAt(helpStart + 1) == '?' &&
								helpStart + 2 <
								commandBuilder.length() &&
								commandBuilder.charAt(helpStart + 2) == '?') {
								helpcmd = this.MODE_EXAMPLE;
								eor++; // trim off the third ?
								helpEnd--; // trim off the third ?
							}

							// REPLACE ?* with *
							// Note that commandBuilder (not command) is used to check values
							commandBuilder.replace(helpStart, eor, helpcmd);
							helpStart += helpcmd.length();

							// INSERT ( at offset 1
							commandBuilder.insert(helpStart, "(");
							helpStart++;

							// Strip a leading double quote, backtick or apostrophe;
							// the topic is re-quoted with double quotes
							char startChar = helpStart < commandBuilder.length()
								? commandBuilder.charAt(helpStart) : ' ';
							if (startChar == '\"' || startChar == '`' ||
								startChar == '\'') {
								commandBuilder.deleteCharAt(helpStart);
								helpEnd--;
							}

							// INSERT " at point 2
							commandBuilder.insert(helpStart, '\"');

							// REMOVE ;, :, \n at offset end - 1, keeping : as the
							// termination character if it was given
							char termChar = ';';
							// helpEnd now points one past the terminator, because the mode name,
							// the ( and the opening quote shifted it. For ?int; the ; moves from
							// index 4 to 9 and helpEnd becomes 10.
							helpEnd += helpcmd.length() + 2;
							char lastChar = commandBuilder.charAt(helpEnd - 1);
							// A ; or newline terminator is dropped and later replaced by ;. A : is
							// kept as the final character. When the topic ran to the end with no
							// terminator, helpEnd - 1 is its last character and nothing is
							// dropped. Example: ??int: becomes usage("int"):.
							if (lastChar == ';' || lastChar == ':' || lastChar == '\n') {
								if (lastChar == ':') {
									termChar = ':';
								}
								commandBuilder.deleteCharAt(helpEnd - 1);
								helpEnd--;
							}

							// Strip a trailing double quote, backtick or apostrophe
							lastChar = commandBuilder.charAt(helpEnd - 1);
							if (helpEnd - 1 > helpStart && (lastChar == '\"' || lastChar == '`' ||
								lastChar == '\'')) {
								commandBuilder.deleteCharAt(helpEnd - 1);
								helpEnd--;
							}

							// INSERT " at offset end
							commandBuilder.insert(helpEnd, '\"');
							helpEnd++;

							// INSERT ) at offset end + 1
							commandBuilder.insert(helpEnd, ")");

							// INSERT ; or : at offset end + 1
							commandBuilder.insert(helpEnd + 1, termChar);

							// reset search locs and leave the j loop
							helpStart = -1;
							helpEnd = -1;
							// Only the first help token is rewritten. Text before and after it
							// stays in place.
							break;
						}
					}

					// Set the return string to the transformed one
					returnstr = commandBuilder.toString();

					return returnstr;
				}
			}
		}

		return returnstr;
	}

	/**
	 * Performs the static population of this rule's character help command table
	 */
	protected final static void populateCharacterHelpTable() {
		// ; help topic
		String HELP_SEMICOLON = "help(\";\");";
		// Keys are a ?, ?? or ??? prefix plus the topic, bare or in double quotes, with an
		// optional ; or : after it. Every value ends in ;, so a : in the key is not carried over.
		String USAGE_SEMICOLON = "usage(\";\");";
		String EG_SEMICOLON = "example(\";\");";

		// ?
		specialHelp.put("?;", HELP_SEMICOLON);
		specialHelp.put("?;;", HELP_SEMICOLON);
		specialHelp.put("?;:", HELP_SEMICOLON);

		specialHelp.put("?\";\"", HELP_SEMICOLON);
		specialHelp.put("?\";\";", HELP_SEMICOLON);
		specialHelp.put("?\";\":", HELP_SEMICOLON);

		// ??
		specialHelp.put("??;", USAGE_SEMICOLON);
		specialHelp.put("??;;", USAGE_SEMICOLON);
		specialHelp.put("??;:", USAGE_SEMICOLON);

		specialHelp.put("??\";\"", USAGE_SEMICOLON);
		specialHelp.put("??\";\";", USAGE_SEMICOLON);
		specialHelp.put("??\";\":", USAGE_SEMICOLON);

		// ???
		specialHelp.put("???;", EG_SEMICOLON);
		specialHelp.put("???;;", EG_SEMICOLON);
		specialHelp.put("???;:", EG_SEMICOLON);

		specialHelp.put("???\";\"", EG_SEMICOLON);
		specialHelp.put("???\";\";", EG_SEMICOLON);
		specialHelp.put("???\";\":", EG_SEMICOLON);

		// : help topic
		String HELP_COLON = "help(\":\");";
		String USAGE_COLON = "usage(\":\");";
		String EG_COLON = "example(\":\");";

		// ?
		specialHelp.put("?:", HELP_COLON);
		specialHelp.put("?:;", HELP_COLON);
		specialHelp.put("?::", HELP_COLON);

		specialHelp.put("?\":\"", HELP_COLON);
		specialHelp.put("?\":\";", HELP_COLON);
		specialHelp.put("?\":\":", HELP_COLON);

		// ??
		specialHelp.put("??:", USAGE_COLON);
		specialHelp.put("??:;", USAGE_COLON);
		specialHelp.put("??::", USAGE_COLON);

		specialHelp.put("??\":\"", USAGE_COLON);
		specialHelp.put("??\":\";", USAGE_COLON);
		specialHelp.put("??\":\":", USAGE_COLON);

		// ???
		specialHelp.put("???:", EG_COLON);
		specialHelp.put("???:;", EG_COLON);
		specialHelp.put("???::", EG_COLON);

		specialHelp.put("???\":\"", EG_COLON);
		specialHelp.put("???\":\";", EG_COLON);
		specialHelp.put("???\":\":", EG_COLON);

		// ? `
		String HELP_NAME = "help(\"`\");";
		String USAGE_NAME = "usage(\"`\");";
		String EG_NAME = "example(\"`\");";

		specialHelp.put("?`", HELP_NAME);
		specialHelp.put("?``", HELP_NAME);
		specialHelp.put("?`;", HELP_NAME);
		specialHelp.put("?`:", HELP_NAME);

		specialHelp.put("?\"`\"", HELP_NAME);
		specialHelp.put("?\"`\";", HELP_NAME);
		specialHelp.put("?\"`\":", HELP_NAME);

		// ??
		specialHelp.put("??`", USAGE_NAME);
		specialHelp.put("??``", USAGE_NAME);
		specialHelp.put("??`;", USAGE_NAME);
		specialHelp.put("??`:", USAGE_NAME);

		specialHelp.put("??\"`\"", USAGE_NAME);
		specialHelp.put("??\"`\";", USAGE_NAME);
		specialHelp.put("??\"`\":", USAGE_NAME);

		// ???
		specialHelp.put("???`", EG_NAME);
		specialHelp.put("???``", EG_NAME);
		specialHelp.put("???`;", EG_NAME);
		specialHelp.put("???`:", EG_NAME);

		specialHelp.put("???\"`\"", EG_NAME);
		specialHelp.put("???\"`\";", EG_NAME);
		specialHelp.put("???\"`\":", EG_NAME);

		// ? '
		String HELP_UNEVAL = "help(\"'\");";
		String USAGE_UNEVAL = "usage(\"'\");";
		String EG_UNEVAL = "example(\"'\");";

		specialHelp.put("?'", HELP_UNEVAL);
		specialHelp.put("?''", HELP_UNEVAL);
		specialHelp.put("?';", HELP_UNEVAL);
		specialHelp.put("?':", HELP_UNEVAL);

		specialHelp.put("?\"'\"", HELP_UNEVAL);
		specialHelp.put("?\"'\";", HELP_UNEVAL);
		specialHelp.put("?\"'\":", HELP_UNEVAL);

		// ??
		specialHelp.put("??'", USAGE_UNEVAL);
		specialHelp.put("??''", USAGE_UNEVAL);
		specialHelp.put("??';", USAGE_UNEVAL);
		specialHelp.put("??':", USAGE_UNEVAL);

		specialHelp.put("??\"'\"", USAGE_UNEVAL);
		specialHelp.put("??\"'\";", USAGE_UNEVAL);
		specialHelp.put("??\"'\":", USAGE_UNEVAL);

		// ???
		specialHelp.put("???'", EG_UNEVAL);
		specialHelp.put("???''", EG_UNEVAL);
		specialHelp.put("???';", EG_UNEVAL);
		specialHelp.put("???':", EG_UNEVAL);

		specialHelp.put("???\"'\"", EG_UNEVAL);
		specialHelp.put("???\"'\";", EG_UNEVAL);
		specialHelp.put("???\"'\":", EG_UNEVAL);

		// ? "
		String HELP_QUOTE = "help(\"strings\");";
		String USAGE_QUOTE = "usage(\"strings\");";
		String EG_QUOTE = "example(\"strings\");";

		specialHelp.put("?\"", HELP_QUOTE);
		specialHelp.put("?\"\"", HELP_QUOTE);
		specialHelp.put("?\";", HELP_QUOTE);
		specialHelp.put("?\":", HELP_QUOTE);

		specialHelp.put("?\"\"\"", HELP_QUOTE);
		specialHelp.put("?\"\"\";", HELP_QUOTE);
		specialHelp.put("?\"\"\":", HELP_QUOTE);

		// ??
		specialHelp.put("??\"", USAGE_QUOTE);
		specialHelp.put("??\"\"", USAGE_QUOTE);
		specialHelp.put("??\";", USAGE_QUOTE);
		specialHelp.put("??\":", USAGE_QUOTE);

		specialHelp.put("??\"\"\"", USAGE_QUOTE);
		specialHelp.put("??\"\"\";", USAGE_QUOTE);
		specialHelp.put("??\"\"\":", USAGE_QUOTE);

		// ???
		specialHelp.put("???\"", EG_QUOTE);
		specialHelp.put("???\"\"", EG_QUOTE);
		specialHelp.put("???\";", EG_QUOTE);
		specialHelp.put("???\":", EG_QUOTE);

		specialHelp.put("???\"\"\"", EG_QUOTE);
		specialHelp.put("???\"\"\";", EG_QUOTE);
		specialHelp.put("???\"\"\":", EG_QUOTE);

		// ? :-
		String HELP_COLONDASH = "help(\":-\");";
		String USAGE_COLONDASH = "usage(\":-\");";
		String EG_COLONDASH = "example(\":-\");";

		specialHelp.put("?:-", HELP_COLONDASH);
		specialHelp.put("?:-;", HELP_COLONDASH);
		specialHelp.put("?:-:", HELP_COLONDASH);

		specialHelp.put("?\":-\"", HELP_COLONDASH);
		specialHelp.put("?\":-\";", HELP_COLONDASH);
		specialHelp.put("?\":-\":", HELP_COLONDASH);

		// ??
		specialHelp.put("??:-", USAGE_COLONDASH);
		specialHelp.put("??:-;", USAGE_COLONDASH);
		specialHelp.put("??:-:", USAGE_COLONDASH);

		specialHelp.put("??\":-\"", USAGE_COLONDASH);
		specialHelp.put("??\":-\";", USAGE_COLONDASH);
		specialHelp.put("??\":-\":", USAGE_COLONDASH);

		// ???
		specialHelp.put("???:-", EG_COLONDASH);
		specialHelp.put("???:-;", EG_COLONDASH);
		specialHelp.put("???:-:", EG_COLONDASH);

		specialHelp.put("???\":-\"", EG_COLONDASH);
		specialHelp.put("???\":-\";", EG_COLONDASH);
		specialHelp.put("???\":-\":", EG_COLONDASH);

		// ? :=
		String HELP_COLONEQUAL = "help(\":=\");";
		String USAGE_COLONEQUAL = "usage(\":=\");";
		String EG_COLONEQUAL = "example(\":=\");";

		specialHelp.put("?:=", HELP_COLONEQUAL);
		specialHelp.put("?:=;", HELP_COLONEQUAL);
		specialHelp.put("?:=:", HELP_COLONEQUAL);

		specialHelp.put("?\":=\"", HELP_COLONEQUAL);
		specialHelp.put("?\":=\";", HELP_COLONEQUAL);
		specialHelp.put("?\":=\":", HELP_COLONEQUAL);

		// ??
		specialHelp.put("??:=", USAGE_COLONEQUAL);
		specialHelp.put("??:=;", USAGE_COLONEQUAL);
		specialHelp.put("??:=:", USAGE_COLONEQUAL);

		specialHelp.put("??\":=\"", USAGE_COLONEQUAL);
		specialHelp.put("??\":=\";", USAGE_COLONEQUAL);
		specialHelp.put("??\":=\":", USAGE_COLONEQUAL);

		// ???
		specialHelp.put("???:=", EG_COLONEQUAL);
		specialHelp.put("???:=;", EG_COLONEQUAL);
		specialHelp.put("???:=:", EG_COLONEQUAL);

		specialHelp.put("???\":=\"", EG_COLONEQUAL);
		specialHelp.put("???\":=\";", EG_COLONEQUAL);
		specialHelp.put("???\":=\":", EG_COLONEQUAL);

		// ? \
		String HELP_BKSLASH = "help(\"\\\\\");";
		// Keys for this topic hold one backslash. Values hold two backslashes inside the quotes.
		String USAGE_BKSLASH = "usage(\"\\\\\");";
		String EG_BKSLASH = "example(\"\\\\\");";

		specialHelp.put("?\\", HELP_BKSLASH);
		specialHelp.put("?\\;", HELP_BKSLASH);
		specialHelp.put("?\\:", HELP_BKSLASH);

		specialHelp.put("?\"\\\"", HELP_BKSLASH);
		specialHelp.put("?\"\\\";", HELP_BKSLASH);
		specialHelp.put("?\"\\\":", HELP_BKSLASH);

		// ??
		specialHelp.put("??\\", USAGE_BKSLASH);
		specialHelp.put("??\\;", USAGE_BKSLASH);
		specialHelp.put("??\\:", USAGE_BKSLASH);

		specialHelp.put("??\"\\\"", USAGE_BKSLASH);
		specialHelp.put("??\"\\\";", USAGE_BKSLASH);
		specialHelp.put("??\"\\\":", USAGE_BKSLASH);

		// ???
		specialHelp.put("???\\", EG_BKSLASH);
		specialHelp.put("???\\;", EG_BKSLASH);
		specialHelp.put("???\\:", EG_BKSLASH);

		specialHelp.put("???\"\\\"", EG_BKSLASH);
		specialHelp.put("???\"\\\";", EG_BKSLASH);
		specialHelp.put("???\"\\\":", EG_BKSLASH);

		// ? ?
		String HELP_HELP = "help(\"?\");";
		String USAGE_HELP = "usage(\"?\");";
		String EG_HELP = "example(\"?\");";

		// A bare ?, ?? or ??? asks about ? itself.
		specialHelp.put("?", HELP_HELP);
		specialHelp.put("??", USAGE_HELP);
		specialHelp.put("???", EG_HELP);

	}

}
