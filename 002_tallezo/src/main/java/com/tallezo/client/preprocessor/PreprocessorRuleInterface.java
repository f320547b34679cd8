package com.tallezo.client.preprocessor;

import com.tallezo.client.KernelConnection;

/**
 * A rule that KernelInputPreprocessor applies to the commands before they are
 * sent to the kernel.
 */
public interface PreprocessorRuleInterface {

	/**
	 * Applies the rule to each of the commands.
	 *
	 * @param command the commands.
	 * @param connection the connection the commands are sent on.
	 * @return the commands that result.
	 */
	public String[] preprocess(String[] command, KernelConnection connection);
}
