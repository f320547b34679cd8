/*
 * Runs another program's main method under a WmiProfilingClassLoader: the first argument lists
 * class path entries, the second names the class, and the rest become its arguments.
 */
package com.tallezo.util;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;

public class WmiLauncher {

	public static void main(String argv[]) throws Exception
	{
		if (argv.length < 2) {
			System.err.println("usage: java WmiLauncher <classpath> <classname>  [arguments]");
			System.exit(1);
		}
		
		// Entries are split on the platform path separator and turned into file URLs through
		// File.toURI.
		String[] filenames = argv[0].split(File.pathSeparator);
		URL[] urls = new URL[filenames.length];
		for (int i = 0; i < urls.length; i++) {
			File file = new File(filenames[i]);
			URI uri = file.toURI();
			urls[i] = uri.toURL();
		}
		
		String className = argv[1];
		String[] args = new String[argv.length - 2];
		System.arraycopy(argv, 2, args, 0, args.length);

		ClassLoader classLoader = new WmiProfilingClassLoader(urls);
		// Code that loads classes through the thread's context loader then uses the same profiling
		// loader.
		Thread.currentThread().setContextClassLoader(classLoader);
		
		Class mainClass = classLoader.loadClass(className);
		// main must be declared on that class with a String[] parameter; it is static, so the
		// receiver passed to invoke is ignored.
		Method mainMethod = mainClass.getDeclaredMethod("main", new Class[] { args.getClass() });
		mainMethod.invoke(mainClass, new Object[] { args });
	}
}
