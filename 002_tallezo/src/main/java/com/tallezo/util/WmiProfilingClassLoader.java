package com.tallezo.util;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * <p>This class can be used to do minimal profiling on class loading and creation
 * time.</p> 
 *
 */
public class WmiProfilingClassLoader extends URLClassLoader {

	public final static int WARN_OVERTIME = 50;  // Class loads taking more than 50ms count toward the slow time.

	private long classTime;
	private long slowTime;
	private int classCount;

	public WmiProfilingClassLoader(URL[] urls) {
		// A null parent means only the bootstrap loader is consulted before these URLs.
		super(urls, null);
	}

	protected Class findClass(String name) throws ClassNotFoundException {
		return super.findClass(name);
	}

	/**
	 * Every call is counted, including cached and failed loads. Time spent in nested loads is also
	 * counted again by the outer call.
	 */
	protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
		long before = System.currentTimeMillis();
		try {
			return super.loadClass(name, resolve);
		} finally {
			long after = System.currentTimeMillis();
			long time = after - before;
			classTime += time;
			++classCount;
			if (time > WARN_OVERTIME) {
				slowTime += time;
			}
		}
	}

	/**
	 * WmiStartup finds this reflectively by name, so it must stay public and take no arguments.
	 */
	public int getClassCount() {
	    return classCount;
	}
}
