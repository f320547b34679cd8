package com.tallezo.client.preprocessor;

import com.tallezo.client.KernelConnection;
import com.tallezo.client.KernelInterfaceProperties;

/**
 *
 * <p>Title: PreprocessorSubstitutionRule</p>
 * <p>Description: This rule transforms substitution commands into 
 * commands given by the Kernel.  This is typically used for output commands
 * produced in the output history so that those commands don't have to be reparsed
 * every time they're executed</p>
 *
 */
public class PreprocessorSubstitutionRule
	implements PreprocessorRuleInterface {

	/**
	 * Looks for instances of '%' and inserts the substitute command if the corresponding
	 * id exists in the substitution table.
	 *
	 * @param command String array command to preprocess
	 * @param connection KernelConnection
	 * @return the preprocessed string
	 */
	public String[] preprocess(String[] command, KernelConnection connection) {
		for (int i = 0; i < command.length; i++) {
			command[i] = this.transformString(command[i], connection);
		}

		return command;
	}

	/**
	 * Looks for instances of '%' and inserts the substitute command if the corresponding
	 * id exists in the substitution table.
	 *
	 * @param command command to preprocess
	 * @param connection KernelConnection
	 * @return the preprocessed string
	 */
	public String[] preprocess(String command, KernelConnection connection) {
		String[] transformed = new String[1];
		transformed[0] = this.transformString(command, connection);

		return transformed;
	}

	/**
	 * This method performs the actual string transformation, replacing
	 * %id references with their substituted commands.
	 *
	 * @param command command string to transform
	 * @param connection KernelConnection
	 * @return transformed string
	 */
	protected String transformString(String command,
									 KernelConnection connection) {
		StringBuffer commandBuilder = new StringBuffer();
		StringBuffer subbuf = new StringBuffer();
		String returnstr = command;

		// Commands without % are returned unchanged.
		if (command.indexOf("%") > -1) {
			char[] chars = command.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				// A % followed by at least one digit starts a reference. A lone %, or a % before a
				// non-digit, is copied literally by the else branch.
				if (chars[i] == '%' &&
					chars.length > i + 1 &&
					Character.isDigit(chars[i + 1])) {
					// Collect the % and the digits following it
					int j = 0;
					// Collects the % and every digit after it, leaving i on the last digit so
					// scanning resumes after the id. Example: in %12+1 the id looked up is %12 and
					// scanning resumes at +.
					for (j = i; j < chars.length; j++) {
						subbuf.append(chars[j]);
						if ((j + 1 >= chars.length) ||
							(j + 1 < chars.length &&
							 !Character.isDigit(chars[j + 1]))) {
							i = j;
							break;
						}
					}
					if (connection == null) {
						commandBuilder.append(subbuf.toString());
						subbuf.setLength(0);
					}
					if (subbuf.length() > 0 && connection != null) {
						// Look up the substitution for this id
						try {
							KernelInterfaceProperties props =
								connection.getInterfaceProperties();
							PreprocessorSubstitutionTable subs =
								props.getSubstitutionTable();

							String substr = subs.getCommand(subbuf.toString());

							// The table gives an empty string for unknown ids, so an unmatched
							// reference is kept as written.
							if (substr == null || substr.equals("")) {
								commandBuilder.append(subbuf.toString());
							}
							else {
								commandBuilder.append(substr);
							}
						}
						catch (Exception e) {
							// If the lookup throws, the error is printed to stderr and nothing is
							// appended for this reference.
							e.printStackTrace(System.err);
						}

						// Reset the subbuf and continue
						subbuf.setLength(0);
					}
				}
				else {
					commandBuilder.append(chars[i]);
				}
			}

			// Set the return string to the transformed one
			returnstr = commandBuilder.toString();
		}

		return returnstr;
	}
}
