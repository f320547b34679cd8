package com.tallezo.client.preprocessor;

import com.tallezo.client.KernelConnection;
import com.tallezo.util.RuntimeLocale;
import com.tallezo.util.encoder.AbstractStringEncoder;

/**
 *
 * <p>Title: EncoderTransformationRule</p>
 * <p>Description: This rule transforms utf8  (unicode) character based command
 * input into the kernel's character encoding, using the kernel encoder
 * of the runtime locale if there is one.</p>
 * 
 */
public class EncoderTransformationRule 
	implements PreprocessorRuleInterface {

    /**
     * Wraps the string in a one-element array for the array form.
     */
    public String[] preprocess(String command, KernelConnection connection) {
		String[] transformed = new String[1];
		transformed[0] = command;
		
		return this.preprocess(transformed, connection);
	}

    public String[] preprocess(String[] command, KernelConnection connection) {
		// Only command[0] is converted. If the runtime locale has no kernel encoder, the command
		// passes through unchanged.
		AbstractStringEncoder encoder = RuntimeLocale.getKernelEncoder();
		
		// Check for a null encoder
		if (encoder != null) {
			command[0] = encoder.fromUnicode(command[0]);
		}
		
		return command;
	}
}
