/*
 * Holds fixed build-wide flags and identifiers as compile-time constants; each boolean switch here
 * is false, so code guarded by them is turned off in this build.
 */
package com.tallezo.client;

/**
 * The BuildConstants class contains information about the build.
 */
public class BuildConstants
{

	public static final int CHANGE_NUMBER = 999999;
	public static final String DATE = "August 11 2010";
	public static final boolean DEBUG = false;
	public static final boolean JAPANESE = false;
	public static final boolean TRIAL = false;
	public static final String MAPLE_VERSION = "10";
	public static final String MAPLE_MAJOR_VERSION = "10";
	public static final String MAPLE_MINOR_VERSION = "0";
	public static final boolean ACTIVATION = false;
	public static final boolean DOTMPARSE = false;

}
