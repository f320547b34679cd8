package com.tallezo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

class WmiLauncherTest {
	public static class Launched {
		public static void main(String[] args) {
			System.setProperty("launched.by", Launched.class.getClassLoader().getClass().getName() + " " + String.join(",", args));
		}
	}

	// classes whose main java runs too: one not public, one inheriting its main
	static class NotPublic extends Launched {
		public static void main(String[] args) {
			Launched.main(args);
		}
	}
	public static class Inheriting extends Launched {
	}

	@Test
	void runsTheMainOfAClassOnTheGivenClasspathThroughTheProfilingLoader() throws Exception {
		String classes = new File(Launched.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		WmiLauncher.main(new String[] { classes, Launched.class.getName(), "a", "b" });
		assertEquals(WmiProfilingClassLoader.class.getName() + " a,b", System.getProperty("launched.by"));
		WmiLauncher.main(new String[] { classes, NotPublic.class.getName(), "c" });
		assertEquals(WmiProfilingClassLoader.class.getName() + " c", System.getProperty("launched.by"));
		WmiLauncher.main(new String[] { classes, Inheriting.class.getName(), "d", "e f" });
		assertEquals(WmiProfilingClassLoader.class.getName() + " d,e f", System.getProperty("launched.by"));
	}
}
