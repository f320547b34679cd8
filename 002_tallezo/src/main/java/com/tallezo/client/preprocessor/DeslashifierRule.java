package com.tallezo.client.preprocessor;

import com.tallezo.client.KernelConnection;

/**
 *
 * <p>Title: DeslashifierRule
 * <p>Description:This rule transforms command inputs that include a backslash - 
 * followed by a return and possibly a space, i.e.: 
 * "\\\n[space]"
 * The intent here is to remove those sequences, joining the continued lines.</p>
 *
 */
public class DeslashifierRule
	implements PreprocessorRuleInterface {

	/**
	 * Looks for instances of "\\\n" and removes them.
	 *
	 * @param command command to preprocess
	 * @param connection KernelConnection
	 * @return the preprocessed string
	 */
	public String[] preprocess(String command, KernelConnection connection) {
		// Wraps the string in a one-element array so the array form does the work.
		String[] transformed = new String[1];
		transformed[0] = command;

		return this.preprocess(transformed, connection);
	}

	/**
	 * Looks for instances of "\\\n" and removes them.
	 *
	 * @param command String array command to preprocess
	 * @param connection KernelConnection
	 * @return the preprocessed string
	 */
	public String[] preprocess(String[] command, KernelConnection connection) {
		// Only command[0] is rewritten, and any other elements come back as they were. lastchar
		// marks the start of text not yet copied, and mark is where the next backslash search
		// starts.
		int lastchar = 0;
		int mark = 0;
		int delslash = 0;
		StringBuffer newstr = new StringBuffer();
		int i;
		char checkchar;
		while (((i = command[0].indexOf('\\', mark)) >= 0)) {
			// \ was found before the end of the string
			mark = i + 1;
			// If there is at least one more character
			if (i < command[0].length() - 1) {
				// Move what we have before the \ to the 
				// new string first
				if (lastchar < i) {
					newstr.append(command[0].substring(lastchar, i));
					// The backslash is kept for now. The next append copies it unless a newline
					// follows it.
					lastchar = i;
				}
				checkchar = command[0].charAt(i + 1);
				// This loop runs at most once. A backslash followed by \r or \n is dropped along
				// with that character, plus one more \r, \n or space. Example: a, backslash,
				// newline, space, b becomes ab.
				while (checkchar == '\r' || checkchar == '\n') {
					lastchar = i + 2;
					mark = lastchar; // move mark too
					if (i < command[0].length() - 2) {
						// We still have more characters to check
						checkchar = command[0].charAt(i + 2);
						while (checkchar == '\r' || checkchar == '\n' ||
							checkchar == ' ') {
							lastchar = i + 3;
							mark = lastchar; // move mark too
							break;
						}
					}
					break;
				}
			}
		}

		// If there's anything left append it to the buffer
		if (lastchar < command[0].length()) {
			// A backslash that is the last character is kept here.
			newstr.append(command[0].substring(lastchar));
		}

		// set the command to the transformed one
		command[0] = newstr.toString();

		return command;
	}
}
