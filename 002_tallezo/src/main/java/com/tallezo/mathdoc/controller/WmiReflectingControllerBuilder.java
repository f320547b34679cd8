package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.util.WmiStartup;

/**
 * The reflection-based controller builder creates a controller from its
 * class name. To use this class, the user passes in either the fully
 * qualified class name, or the package name and the class name.
 *
 * This class has a static test hook to determine if the controller is
 * loaded already when the builder is constructed.
 */
public class WmiReflectingControllerBuilder
	implements WmiControllerBuilder
{
	protected String fullyQualifiedClassname;
	protected Class clazz;
	protected WmiController controller;
	protected static boolean checkAll;
	protected static boolean checkChosen;


	public WmiReflectingControllerBuilder(String pname, String classname){
		// For example ("a.b", "C") becomes "a.b.C".
		this(pname + "." + classname);
	}
	
	/**
	 * Use this constructor with the fully qualified controller class name.
	 */
	public WmiReflectingControllerBuilder(String fullyQualifiedClassname){
		this.fullyQualifiedClassname = fullyQualifiedClassname;

		// checkAll is false unless set, so by default this constructor only stores the name. When
		// set, the controller loads at construction, and the timing note prints only for the first
		// such builder.
		if(checkAll){
			if(! checkAll){
				int v = (int)(System.currentTimeMillis() % 50L);
				checkAll = (v == 1);
			}
			
			if(checkAll){
				if(!	checkChosen){
						WmiStartup.progress("* * * NOTE * * * extra check in  WmiReflectingControllerBuilder; do not use this timing");
				}
				loadController();
			}
			
			checkChosen = true;
		}
	}

	
	/**
	 * Failures are logged, not thrown, and leave controller null.
	 */
	private void loadController(){
		try{
			clazz = Class.forName(fullyQualifiedClassname);
		}catch(ClassNotFoundException e){
			WmiErrorLog.log(e);
		}catch(IllegalArgumentException e){
			WmiErrorLog.log(e);
		}

		try{
			controller = (WmiController) clazz.newInstance();
		}catch(Exception e){
			WmiErrorLog.log(e);
		}
	}
	
	/**
	 * This method implements the WmiControllerBuilder interface.
	 *
	 * Return the controller defined in the fully qualified class name.
	 * Use reflection to resolve the class and create the instance.
	 * Return null if a resolution fails for some reason.
	 */
	public WmiController createController(){
		// Loaded once and cached, so every call returns the same instance. A failed load stays
		// null and is retried on the next call.
		if(controller == null){
			loadController();
		}
		assert controller != null: "got a null pointer trying to create " + fullyQualifiedClassname;
		return controller;
	}
}
