/*
 * String tags for kernel stream message kinds: debug output, diagnostics, evaluation start and
 * end, interrupts, restarts, failures and maplet status. As interface fields they are implicitly
 * public, static and final.
 */
package com.tallezo.client;

public interface WmiKernelStreamConstants {
	public String DEBUG = "DEBUG";
	public String DEBUG_PRINT = "DEBUG_PRINT";
	public String DEBUG_READLINE = "DEBUG_READLINE";
	public String DIAGNOSTIC = "DIAG";
	public String DONE = "DONE";
	public String EVALUATION_END = "EVALEND";
	public String EVALUATION_START = "EVALSTART";
	public String INFO = "INFO";
	public String INTERRUPT = "INTR";
	public String KERNEL_FAILURE = "KERNELFAIL";
	public String RESTART = "RESTART";
	public String SMARTPLOT_2D = "SMARTPLOT2D";
	public String STOP = "STOP";
    public static String MAPLET_STATUS = "MAPLET_STATUS";
}
