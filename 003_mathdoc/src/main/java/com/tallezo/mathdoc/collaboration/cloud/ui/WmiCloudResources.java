/*
 * Loads the resource package once, when the class initializes, and resolves each label and tip
 * into a public constant at the same time, so later reads do no lookup. getString is also called
 * by other panels for keys not held here. It falls back to the key, so a missing entry shows its
 * key rather than null.
 */
package com.tallezo.mathdoc.collaboration.cloud.ui;

import com.tallezo.mathdoc.util.WmiResourcePackage;

/**
 * The strings the cloud panels show, read once from the panels' resource bundle.
 */
public class WmiCloudResources {

	protected static final String RESOURCES = "com.tallezo.mathdoc.collaboration.cloud.ui.resources.Message";

	/**
	 * This must stay above the constants: static fields initialize in text order, and getString
	 * reads pkg, which would still be null if it were declared later.
	 */
	protected static final WmiResourcePackage pkg = WmiResourcePackage.getResourcePackage(RESOURCES);

	/**
	 * The values are read once, when the class loads, and are never refreshed.
	 */
	public static final String SEARCH_WATERMARK_VALUE = getString("Search_Watermark");
	public static final String SEARCH_TIP_VALUE = getString("Search_Tip");
	public static final String FILTER_TIP_VALUE = getString("Filter_Tip");
	public static final String TOP_BUTTON_TIP_VALUE = getString("Top_Button_Tip");
	public static final String NEXT_BUTTON_TIP_VALUE = getString("Next_Button_Tip");
	public static final String PREVIOUS_BUTTON_TIP_VALUE = getString("Previous_Button_Tip");
	public static final String UPLOADBUTTON_TIP_VALUE = getString("Upload_Button_Tip");
	public static final String MOREBUTTON_TIP_VALUE = getString("More_Button_Tip");
	public static final String APPROVE_PENDING_MEMBER_VALUE = getString("Approve_Pending_Member");
	public static final String DELETE_MENU_LABEL_VALUE = getString("Delete_Menu_Label");
	public static final String FLAG_MENU_LABEL_VALUE = getString("Flag_Menu_Label");
	public static final String VERIFY_MENU_LABEL_VALUE = getString("Verify_Menu_Label");
	public static final String DOWNLOAD_MENU_LABEL_VALUE = getString("Download_Menu_Label");
	public static final String TRANSLATE_MENU_LABEL_VALUE = getString("Translate_Menu_Label");
	public static final String DOWNLOAD_MESSAGE_VALUE = getString("Download_Message");
	public static final String DOWNLOAD_TITLE_VALUE = getString("Download_Title");
	public static final String DOWNLOAD_INTERRUPTED_TITLE_VALUE = getString("Download_Interrupted_Title");
	public static final String DOCUMENT_NOT_OPENED_MESSAGE = getString("Document_Not_Opened");
	public static final String NO_DOCUMENT_TITLE_VALUE = getString("No_Document_Title");
	public static final String NO_DOCUMENT_MESSAGE_VALUE = getString("No_Document_Message");
	public static final String UPLOAD_MESSAGE_VALUE = getString("Upload_Message");
	public static final String UPLOAD_TITLE_VALUE = getString("Upload_Title");

	/**
	 * The value for the key, or the key itself when the bundle lacks it.
	 */
	static String getString(String key) {
		String value = pkg.getStringForKey(key);
		// A null from the bundle yields the key, so a missing "Search_Tip" shows as the text
		// Search_Tip.
		return value != null ? value : key;
	}
}
