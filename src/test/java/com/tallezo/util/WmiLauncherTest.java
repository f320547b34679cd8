/*
 * Runs a class's main through WmiLauncher and checks both the loader that defined the class and
 * the arguments main got.
 */
package com.tallezo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

class WmiLauncherTest {
	public static class Launched {
		public static void main(String[] args) {
			// Records the defining loader and the arguments in a system property, since main
			// returns nothing the test can read.
			System.setProperty("launched.by", Launched.class.getClassLoader().getClass().getName() + " " + String.join(",", args));
		}
	}

	@Test
	void runsTheMainOfAClassOnTheGivenClasspathThroughTheProfilingLoader() throws Exception {
		String classes = new File(Launched.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// The arguments are the classpath, the class name, then those passed on to main.
		WmiLauncher.main(new String[] { classes, Launched.class.getName(), "a", "b" });
		assertEquals(WmiProfilingClassLoader.class.getName() + " a,b", System.getProperty("launched.by"));
	}
}
