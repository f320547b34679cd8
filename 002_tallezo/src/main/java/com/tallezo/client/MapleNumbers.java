/*
 * Besides the two byte arrays, whose contents are built when the class loads, every field here is
 * a compile-time constant: codes for kernel callbacks and requests, evaluation flags, DAG tag and
 * case numbers, precedence levels and reply strings. Java copies the values of static final
 * constants with constant initializers into the code that uses them, so changing a value means
 * recompiling every caller. Several groups reuse the same numbers, so a bare int must be read
 * together with the group it came from.
 */
package com.tallezo.client;

/**
 * Numeric codes shared with the Maple kernel: callback codes (MCB), request
 * function codes (MRF), evaluation flags, DAG tags and cases, the .m format
 * translation tables and operator precedences.
 */
public class MapleNumbers {
	/**
	 * Fixed at 32 whatever the JVM's own word size is; a Java int is also 32 bits wide.
	 */
	public static final int WORDSIZE = 32;

	/*
	 * Callback codes reported by the kernel.
	 */
	public static final int MCB_END = 0;

	public static final int MCB_ERROR = 1;

	public static final int MCB_STATUS = 2;

	public static final int MCB_PLOT = 3;

	public static final int MCB_REALMATH = 4;

	public static final int MCB_READLINE = 5;

	public static final int MCB_REDIRECT = 6;

	public static final int MCB_CALLBACK = 7;

	public static final int MCB_QUERYINTERRUPT = 8;

	public static final int MCB_STREAM = 9;

	public static final int MCB_TEXT = 10;

	public static final int MCB_RESULT = 11;

	public static final int MCB_NONE = 12;

	public static final int MCB_PLOT3D = 13;

	public static final int MCB_HELP = 14;

	public static final int MCB_PRINT = 15;

	public static final int MCB_START = 16;

	public static final int MCB_WARN = 17;

	public static final int MCB_LOGO = 18;

	public static final int MCB_DONE = 19;

	public static final int MCB_CHAR = 20;

	public static final int MCB_INTR = 21;

	public static final int MCB_INIERROR = 22;

	/**
	 * MCB_INIWARN is the highest kernel callback code; the codes from MCB_END (0) up to here have
	 * no gaps, 24 values in all, so an array indexed by callback code needs length 24, and the
	 * GUI-internal code -1 falls outside it.
	 */
	public static final int MCB_INIWARN = 23;

	/**
	 * GUI-internal code signalling that the kernel is no longer alive.
	 */
	public static final int MCB_GUI_INTERNAL_KERNEL_DEAD = -1;

	/*
	 * Request function codes sent to the kernel.
	 */
	public static final int MRF_DefaultRealMathOptions = 0;

	public static final int MRF_GetDefaultRealMathOptions = 1;

	public static final int MRF_ProtectExpression = 2;

	public static final int MRF_UnprotectExpression = 3;

	public static final int MRF_RealMathText = 4;

	public static final int MRF_RealMathLaTeX = 5;

	public static final int MRF_RealMathMetaFile = 6;

	public static final int MRF_RealMathPict = 7;

	public static final int MRF_MapleEvaluate = 8;

	public static final int MRF_MapleQuit = 9;

	public static final int MRF_MapleRestart = 10;

	public static final int MRF_MapleError = 11;

	public static final int MRF_MapleParse = 12;

	public static final int MRF_MapleAPIHook = 13;

	public static final int MRF_MapleAPIPopUp = 14;

	public static final int MRF_MapleAPIToFile = 15;

	public static final int MRF_HelpSetPath = 16;

	public static final int MRF_HelpLookUpText = 17;

	public static final int MRF_HelpLookUpHTML = 18;

	public static final int MRF_HelpBrowser = 19;

	public static final int MRF_WizardBrowser = 20;

	public static final int MRF_HelpWizard = 21;

	public static final int MRF_HelpSearch = 22;

	public static final int MRF_PlotRender = 23;

	public static final int MRF_PlotDispose = 24;

	public static final int MRF_PlotSetAttribute = 25;

	public static final int MRF_PlotGetAttribute = 26;

	public static final int MRF_PlotGetAxisRanges = 27;

	public static final int MRF_PlotGetBBox3D = 28;

	public static final int MRF_PlotGetFont = 29;

	public static final int MRF_PlotGetFrameCount = 30;

	public static final int MRF_PlotGetDimensions = 31;

	public static final int MRF_PlotGetPolygonPoint = 32;

	public static final int MRF_MapleEvaluateDAG = 33;

	public static final int MRF_Reply = 34;

	public static final int MRF_Interrupt = 35;

	public static final int MRF_RegisterCallbacks = 36;

	public static final int MRF_GetModuleExports = 37;

	public static final int MRF_GetModuleLocals = 38;

	public static final int MRF_SocketKeepAlive = 39;

	/**
	 * Ask the kernel to clear its interrupts.
	 */
	public static final int MRF_ClearInterrupts = 40;

	public static final int MRF_MapleEvaluateTextToDotm = 41;

	public static final int MRF_MapleParseText2Dotm = 42;

	/**
	 * Request codes skip 43: after MRF_ClearInterrupts (40) come 41 and 42, then 44 and 45, so the
	 * range 0..45 holds 45 named codes rather than 46.
	 */
	public static final int MRF_MapleEvaluateText2DotmTypeset = 44;

	public static final int MRF_MapleParseText2DotmTypeset = 45;

	/**
	 * The MEVAL_ values overlap other groups: MEVAL_MODULE_EXPORTS, MEVAL_MODULE_LOCALS and
	 * MEVAL_INTERRUPT equal MRF_GetModuleExports (37), MRF_GetModuleLocals (38) and MRF_Interrupt
	 * (35), and MEVAL_RUNIT0 equals MEVAL_SENDRESULT (1), so one switch cannot carry case labels
	 * for both members of such a pair.
	 */
	public static final int MEVAL_RESULT = 0;

	public static final int MEVAL_RUNIT0 = 1;

	public static final int MEVAL_MODULE_EXPORTS = 37;

	public static final int MEVAL_MODULE_LOCALS = 38;

	public static final int MEVAL_INTERRUPT = 35;

	/**
	 * MEVAL_SENDRESULT (1) and MEVAL_NODITTO (2) are distinct single bits, so they combine by OR
	 * without collision: 1 | 2 gives 3, and (3 & MEVAL_NODITTO) != 0 tests the second bit.
	 */
	public static final int MEVAL_SENDRESULT = 1;

	public static final int MEVAL_NODITTO = 2;

	/**
	 * SEND_RESULT and DO_NOT_UPDATE_HISTORY hold the same two bit values, 1 and 2, as
	 * MEVAL_SENDRESULT and MEVAL_NODITTO.
	 */
	public static final int SEND_RESULT = 1;

	public static final int DO_NOT_UPDATE_HISTORY = 2;

	/**
	 * MIN_DIGIT_CODE has the same value (33) as MIN_DAG_CASE_TAG and MIN_SHORT_INT_TAG, and
	 * MIN_TWO_DIGIT_CODE has the same value (43) as ATTRIB_INCREMENT.
	 */
	public static final int MIN_DIGIT_CODE = 33;

	public static final int MIN_TWO_DIGIT_CODE = 43;

	public static final int MAX_TWO_DIDGIT_CODE = 79;

	/**
	 * Counting both ends, MIN_DAG_CASE_TAG (33) to MAX_DAG_CASE_TAG (60) spans 28 values;
	 * MAX_DAG_CASE_TAG also equals MAX_TAG_CASE.
	 */
	public static final int MAX_DAG_CASE_TAG = 60;

	public static final int MIN_DAG_CASE_TAG = 33;

	public static final int ATTRIB_INCREMENT = 43;

	/**
	 * NUM_SHORT_INT_TAGS is the inclusive count from MIN_SHORT_INT_TAG to MAX_SHORT_INT_TAG: 90 -
	 * 33 + 1 = 58. Changing either bound without changing it breaks that equality.
	 */
	public static final int MIN_SHORT_INT_TAG = 33;

	public static final int MAX_SHORT_INT_TAG = 90;

	public static final int NUM_SHORT_INT_TAGS = 58;

	/**
	 * SHORT_INT_HEX_LOW starts at 91, right after MAX_SHORT_INT_TAG, and runs to
	 * SHORT_INT_HEX_HIGH at 107, 17 values inclusive, so the two ranges meet without overlapping.
	 */
	public static final int SHORT_INT_HEX_LOW = 91;

	public static final int SHORT_INT_HEX_HIGH = 107;

	/**
	 * A char constant; in an int comparison it widens to 126, which is above SHORT_INT_HEX_HIGH
	 * (107).
	 */
	public static final char NEG_SHORT_INT_TAG = '~';

	public static final int OLD_PROC_TAG = 26;

	/**
	 * OLD_PROC_CASE (104) and the five cases derived from it, 105 through 109, all lie above
	 * MAX_TAG_CASE (60), so they never coincide with the plain case numbers 1..60; offsets +1 to
	 * +5 are taken.
	 */
	public static final int OLD_PROC_CASE = 104;

	public static final int TEMP_LEXICAL_TAG = 51;

	/**
	 * In each tag and case pair below, the case is computed and the tag is a literal, e.g.
	 * TEMP_LEXICAL_CASE = 104 + 1 = 105. Renumbering OLD_PROC_CASE therefore shifts all five
	 * derived cases but none of the tags.
	 */
	public static final int TEMP_LEXICAL_CASE = OLD_PROC_CASE + 1;

	public static final int TEMP_LOCAL_TAG = 53;

	public static final int TEMP_LOCAL_CASE = OLD_PROC_CASE + 2;

	public static final int TEMP_PARAM_TAG = 54;

	public static final int TEMP_PARAM_CASE = OLD_PROC_CASE + 3;

	public static final int OLD_HFARRAY_TAG = 55;

	public static final int OLD_HFARRAY_CASE = OLD_PROC_CASE + 4;

	public static final int NORETURNTYPE_PROC_TAG = 50;

	public static final int NORETURNTYPE_PROC_CASE = OLD_PROC_CASE + 5;

	public static final int NOEOP_PROC_TAG = 70;

	public static final int NRESULTS_TAG = 76;

	public static final int PARAMS_TAG = 78;

	public static final int NPARAMS_TAG = 79;

	public static final int REST_TAG = 80;

	public static final int NREST_TAG = 81;

	public static final int OPTIONS_TAG = 82;

	public static final int NOPTIONS_TAG = 83;

	/**
	 * The *_VALUE constants run from 0 down to -9 without gaps, so none of them equals a positive
	 * tag or case number.
	 */
	public static final int NARGS_VALUE = 0;

	public static final int ARGS_VALUE = -1;

	public static final int PROCNAME_VALUE = -2;

	public static final int NRESULTS_VALUE = -3;

	/**
	 * Numerically, PARAMS_VALUE through NOPTIONS_VALUE equal 74 minus PARAMS_TAG through
	 * NOPTIONS_TAG in order (REST_TAG 80 gives REST_VALUE -6), but NRESULTS_VALUE (-3) does not
	 * follow that rule for NRESULTS_TAG (76).
	 */
	public static final int PARAMS_VALUE = -4;

	public static final int NPARGS_VALUE = -5;

	public static final int REST_VALUE = -6;

	public static final int NREST_VALUE = -7;

	public static final int OPTIONS_VALUE = -8;

	public static final int NOPTIONS_VALUE = -9;

	/**
	 * Plain case numbers start at 1, not 0, and rise by one through GARBAGE_CASE (57) to
	 * DEBUG_CASE (60); a case value of zero names no case here.
	 */
	public static final int INTNEG_CASE = 1;

	public static final int INTPOS_CASE = 2;

	public static final int RATIONAL_CASE = 3;

	public static final int FLOAT_CASE = 4;

	public static final int HFLOAT_CASE = 5;

	public static final int COMPLEX_CASE = 6;

	public static final int STRING_CASE = 7;

	public static final int NAME_CASE = 8;

	public static final int MEMBER_CASE = 9;

	public static final int TABLEREF_CASE = 10;

	public static final int DCOLON_CASE = 11;

	public static final int CATENATE_CASE = 12;

	public static final int POWER_CASE = 13;

	public static final int PROD_CASE = 14;

	public static final int SERIES_CASE = 15;

	public static final int SUM_CASE = 16;

	public static final int ZPPOLY_CASE = 17;

	public static final int FUNCTION_CASE = 18;

	public static final int UNEVAL_CASE = 19;

	public static final int EQUATION_CASE = 20;

	public static final int INEQUAT_CASE = 21;

	public static final int LESSEQ_CASE = 22;

	public static final int LESSTHAN_CASE = 23;

	public static final int AND_CASE = 24;

	public static final int NOT_CASE = 25;

	public static final int OR_CASE = 26;

	public static final int XOR_CASE = 27;

	public static final int IMPLIES_CASE = 28;

	public static final int EXPSEQ_CASE = 29;

	public static final int LIST_CASE = 30;

	public static final int LOCAL_CASE = 31;

	public static final int PARAM_CASE = 32;

	public static final int LEXICAL_CASE = 33;

	public static final int PROC_CASE = 34;

	public static final int RANGE_CASE = 35;

	public static final int SET_CASE = 36;

	public static final int TABLE_CASE = 37;

	public static final int RTABLE_CASE = 38;

	public static final int MODDEF_CASE = 39;

	public static final int MODULE_CASE = 40;

	public static final int ASSIGN_CASE = 41;

	public static final int FOR_CASE = 42;

	public static final int IF_CASE = 43;

	public static final int READ_CASE = 44;

	public static final int SAVE_CASE = 45;

	public static final int STATSEQ_CASE = 46;

	public static final int STOP_CASE = 47;

	public static final int ERROR_CASE = 48;

	public static final int TRY_CASE = 49;

	public static final int RETURN_CASE = 50;

	public static final int BREAK_CASE = 51;

	public static final int NEXT_CASE = 52;

	public static final int USE_CASE = 53;

	public static final int BINARY_CASE = 54;

	public static final int HASHTAB_CASE = 55;

	public static final int BACKREF_CASE = 56;

	public static final int GARBAGE_CASE = 57;

	/**
	 * NOKEY_PROC_TAG (74) and NEW_PROC_CASE_TAG (84) are declared among the case numbers but lie
	 * above MAX_TAG_CASE, so the 1..60 case sequence keeps no gaps.
	 */
	public static final int NOKEY_PROC_TAG = 74;

	public static final int NEW_PROC_CASE_TAG = 84;

	public static final int FOREIGN_CASE = 58;

	public static final int CONTROL_CASE = 59;

	/**
	 * DEBUG_CASE, USE_TAG_CASE and MAX_TAG_CASE all equal 60, so a bound check against
	 * MAX_TAG_CASE includes the debug case, and the three cannot be told apart by value.
	 */
	public static final int DEBUG_CASE = 60;

	public static final int USE_TAG_CASE = 60;

	public static final int MAX_TAG_CASE = 60;

	public static final int ATTRIBUTE_SHIFT = 57;

	/**
	 * Holds 94 entries, indices 0 to 93, and any index outside that range throws
	 * ArrayIndexOutOfBoundsException. Many entries are 0, the same value stored at index 0, so a
	 * zero result alone does not show which index gave it. final fixes only the reference; the
	 * entries stay writable by any code.
	 */
	public static final byte[] dotMOutputTable = new byte[]

	{ 0, 1, 2, 3, 4, 61, 62, 49, 5, 63, 6, 7, 8, 9, 10, 11, 12, 68, 13, 14,
			15, 16, 17, 18, 19, 20, 21, 71, 72, 22, 23, 24, 25, 52, 70, 27, 28,
			29, 56, 66, 64, 30, 31, 32, 33, 34, 35, 36, 57, 58, 47, 59, 60, 65,
			69, 37, 38, 39, 67, 0, 48, 40, 0, 0, 0, 41, 0, 42, 0, 0, 0, 0, 0,
			0, 0, 43, 0, 46, 0, 0, 0, 0, 0, 0, 0, 0, 0, 44, 0, 0, 0, 0, 0,
			45 };

	/**
	 * Sized for indices 0 to 74. The static block below runs once when the class initializes, so
	 * its assignment is in place before any other code can read the array.
	 */
	public static final byte[] dotMInputTable = new byte[75];

	static {
		// only the first entry is set; the rest stay zero
		dotMInputTable[0] = 99;
	}

	/**
	 * Precedence levels run from 1 to DEFAULT_PRECEDENCE (20); atoms such as names, strings, sets
	 * and lists share level 1, so comparisons between them tie.
	 */
	public static final int CATENATE_PRECEDENCE = 1;

	public static final int INTPOS_PRECEDENCE = 1;

	public static final int STRING_PRECEDENCE = 1;

	public static final int NAME_PRECEDENCE = 1;

	public static final int LOCAL_PRECEDENCE = 1;

	public static final int PARAM_PRECEDENCE = 1;

	public static final int LEXICAL_PRECEDENCE = 1;

	public static final int SET_PRECEDENCE = 1;

	public static final int LIST_PRECEDENCE = 1;

	public static final int PROC_PRECEDENCE = 1;

	public static final int MODDEF_PRECEDENCE = 1;

	public static final int MODULE_PRECEDENCE = 1;

	public static final int UNEVAL_PRECEDENCE = 1;

	public static final int DCOLON_PRECEDENCE = 2;

	public static final int FUNCTION_PRECEDENCE = 2;

	public static final int TABLEREF_PRECEDENCE = 2;

	public static final int MEMBER_PRECEDENCE = 2;

	public static final int FLOAT_PRECEDENCE = 2;

	public static final int HFLOAT_PRECEDENCE = 2;

	public static final int POWER_PRECEDENCE = 3;

	public static final int PROD_PRECEDENCE = 4;

	/**
	 * LIMIT_PRECEDENCE and RATIONAL_PRECEDENCE alias PROD_PRECEDENCE and move with it if it is
	 * renumbered; the four aliases of INEQUAT_PRECEDENCE (12) below work the same way.
	 */
	public static final int LIMIT_PRECEDENCE = PROD_PRECEDENCE;

	public static final int RATIONAL_PRECEDENCE = PROD_PRECEDENCE;

	public static final int NEUTRAL_PROD_PRECEDENCE = 5;

	public static final int SUM_PRECEDENCE = 6;

	public static final int MOD_PRECEDENCE = 7;

	public static final int SUBSET_PRECEDENCE = 8;

	/**
	 * INTNEG_PRECEDENCE (9) sits far from INTPOS_PRECEDENCE (1), so negative and positive integers
	 * fall at different levels.
	 */
	public static final int INTNEG_PRECEDENCE = 9;

	public static final int SERIES_PRECEDENCE = 10;

	public static final int RANGE_PRECEDENCE = 11;

	public static final int INEQUAT_PRECEDENCE = 12;

	public static final int LESSTHAN_PRECEDENCE = INEQUAT_PRECEDENCE;

	public static final int LESSEQ_PRECEDENCE = INEQUAT_PRECEDENCE;

	public static final int HASH_PRECEDENCE = INEQUAT_PRECEDENCE;

	public static final int IN_PRECEDENCE = INEQUAT_PRECEDENCE;

	public static final int EQUATION_PRECEDENCE = 13;

	public static final int NOT_PRECEDENCE = 14;

	public static final int AND_PRECEDENCE = 15;

	public static final int OR_PRECEDENCE = 16;

	public static final int XOR_PRECEDENCE = 17;

	public static final int IMPLIES_PRECEDENCE = 18;

	public static final int ARROW_PRECEDENCE = 19;

	/**
	 * The largest level, one above ARROW_PRECEDENCE (19).
	 */
	public static final int DEFAULT_PRECEDENCE = 20;

	/**
	 * KERNEL_REPLY_MAPLE_CONTEXT_MENU_EVAL and KERNEL_REPLY_MAPLE_KERNEL_INIT hold identical
	 * strings, so matching a reply by content cannot tell the two apart.
	 */
	public static final String KERNEL_REPLY_MAPLE_CONTEXT_MENU_EVAL = "print(ContextMenu([], false)):";

	public static final String KERNEL_REPLY_MAPLE_KERNEL_INIT = "print(ContextMenu([], false)):";

	/**
	 * The debug replies from here on are bare words, unlike the two replies above, which end in a
	 * colon.
	 */
	public static final String KERNEL_REPLY_MAPLE_DEBUG_CONT = "cont";

	public static final String KERNEL_REPLY_MAPLE_DEBUG_NEXT = "next";

	public static final String KERNEL_REPLY_MAPLE_DEBUG_INTO = "into";

	public static final String KERNEL_REPLY_MAPLE_DEBUG_STEP = "step";

	/**
	 * The string is outfrom, not the constant name's suffix; likewise DEBUG_RET holds return and
	 * DEBUG_STACK holds showstack, so search by value, not by name.
	 */
	public static final String KERNEL_REPLY_MAPLE_DEBUG_OUT = "outfrom";

	public static final String KERNEL_REPLY_MAPLE_DEBUG_RET = "return";

	public static final String KERNEL_REPLY_MAPLE_DEBUG_QUIT = "quit";

	public static final String KERNEL_REPLY_MAPLE_DEBUG_DONE = "done";

	public static final String KERNEL_REPLY_MAPLE_DEBUG_STOP = "stop";

	public static final String KERNEL_REPLY_MAPLE_DEBUG_WHERE = "where";

	public static final String KERNEL_REPLY_MAPLE_DEBUG_STACK = "showstack";

	public static final String KERNEL_REPLY_MAPLE_DEBUG_SHOWSTOP = "showstop";

	public static final String KERNEL_REPLY_MAPLE_DEBUG_LIST = "list";

	public static final String KERNEL_REPLY_MAPLE_DEBUG_STOPAT = "stopat";

	public static final String KERNEL_REPLY_MAPLE_DEBUG_UNSTOPAT = "unstopat";

	public static final String KERNEL_REPLY_MAPLE_DEBUG_STOPWHEN = "stopwhen";

	public static final String KERNEL_REPLY_MAPLE_DEBUG_UNSTOPWHEN = "unstopwhen";

	public static final String KERNEL_REPLY_MAPLE_DEBUG_STOPWHERE = "stopwhere";

	public static final String KERNEL_REPLY_MAPLE_DEBUG_UNSTOPWHERE = "unstopwhere";

	public static final String KERNEL_REPLY_MAPLE_DEBUG_SHOWERROR = "showerror";

	public static final String KERNEL_REPLY_MAPLE_DEBUG_SHOWEXCEPT = "showexception";

	/**
	 * All these reply strings are compile-time constants and are interned, so == and equals agree
	 * among them, but only equals compares reliably with strings built at run time.
	 */
	public static final String KERNEL_REPLY_MAPLE_DEBUG_STATEMENT = "statement";
}
