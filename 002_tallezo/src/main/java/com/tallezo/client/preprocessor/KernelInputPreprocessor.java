package com.tallezo.client.preprocessor;

import com.tallezo.client.KernelConnection;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * 
 * <p>Title: KernelInputPreprocessor</p>
 * <p>Description: This is a utility class for conversion of maple input commands into other strings thru the
 * application of a collection of PreprocessorRuleInterface compatible objects.
 * <p>Each rule specifies the exact type of transformations it will provide to an input string.
 * 
 */
public abstract class KernelInputPreprocessor {

	/**
	 * Rules run in insertion order, each on the array returned by the previous rule. Substitution
	 * runs first, so expanded %ids pass through every later rule. The help rule sees
	 * backslash-newline continuations before DeslashifierRule joins them. Encoding runs last, on
	 * the final text.
	 */
	protected static LinkedList preprocessorRules = new LinkedList();

	static {
		preprocessorRules.add(new PreprocessorSubstitutionRule());
		preprocessorRules.add(new SystemTransformationRule());
		preprocessorRules.add(new HelpTransformationRule());
		preprocessorRules.add(new DeslashifierRule());
		preprocessorRules.add(new EncoderTransformationRule());
	}

	/**
	 * Applies each preprocessor rule in turn to the input command
	 *
	 * @param inputCommands command to preprocess
	 * @param connection KernelConnection
	 * @return an array of preprocessed commands strings
	 */
	public static String[] preprocess(String inputCommands,
									  KernelConnection connection) {
		String[] preprocessorResults = new String[] {
			inputCommands};

		Iterator preprocessorIt = preprocessorRules.iterator();
		PreprocessorRuleInterface rule;

		while (preprocessorIt.hasNext()) {
			rule = (PreprocessorRuleInterface) preprocessorIt.next();
			preprocessorResults = rule.preprocess(preprocessorResults,
				connection);
		}

		return preprocessorResults;
	}
}
