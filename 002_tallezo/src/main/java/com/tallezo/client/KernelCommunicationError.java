/*
 * An Error subclass thrown for kernel socket failures, with an optional cause.
 */
package com.tallezo.client;

public class KernelCommunicationError extends Error {
	public KernelCommunicationError(String msg ) {
		super(msg);
	}
	public KernelCommunicationError(String msg, Throwable t) {
		super(msg, t);
	}

}
