/*
 * Builds a library from a project whose Scratch module is marked for exclusion. It checks the
 * lowercased folder under the libraries folder for mylib.js and the copied .bas sources. It then
 * builds an app that lists MyLib as a library and uses its class and module, in debug and in
 * release.
 */
package com.ab.banano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import anywheresoftware.b4a.BA;

class LibraryTest {
	@AfterEach
	void noLibraries() {
		System.clearProperty(BANano.LIBRARIES_FOLDER);
	}

	@Test
	void aLibraryIsBuiltWithoutExcludedModulesAndAnAppUsesIt() throws Exception {
		Path libs = Files.createTempDirectory("libs");
		// The library folder is chosen through a system property, which is cleared again after the
		// test.
		System.setProperty(BANano.LIBRARIES_FOLDER, libs.toString());
		Path lib = Projects.project("Sub Process_Globals\nEnd Sub\n",
				"Shapes", "Sub Process_Globals\nPublic Sides As Int = 4\nEnd Sub\nSub Area(w As Int, h As Int) As Int\nReturn w * h\nEnd Sub\n",
				"Box", "Sub Class_Globals\nPublic Label As String\nType Size(W As Int, H As Int)\nPrivate mSize As Size\nEnd Sub\n"
						+ "Sub Initialize(Name As String)\nLabel = Name\nmSize.Initialize\nmSize.W = 2\nmSize.H = 3\nEnd Sub\n"
						+ "Sub Describe As String\nReturn Label & \" \" & Shapes.Area(mSize.W, mSize.H)\nEnd Sub\n"
						+ "Sub GrowWait\nSleep(1)\nmSize.W = mSize.W * 10\nEnd Sub\n",
				"Scratch", "#ExcludeFromLibrary: True\nSub Process_Globals\nEnd Sub\nSub Hidden\nEnd Sub\n");
		BA.debugMode = false;
		BANano banano = new BANano();
		banano.Initialize("BANano", "MyLib", 1);
		banano.BuildAsLibrary(lib.resolve("Objects").toString());
		Path folder = libs.resolve("mylib");
		String js = Files.readString(folder.resolve("mylib.js"));
		assertTrue(js.contains("function banano_mylib_box()") && js.contains("function banano_mylib_shapes()"), js);
		assertFalse(js.contains("scratch") || js.contains("hidden"), js);
		assertTrue(Files.exists(folder.resolve("Box.bas")) && Files.exists(folder.resolve("Shapes.bas")));
		assertFalse(Files.exists(folder.resolve("Scratch.bas")));

		String app = "Sub Process_Globals\nEnd Sub\nSub BANano_Ready()\nDim b As Box\nb.Initialize(\"box\")\nLog(b.Describe)\n"
				+ "b.GrowWait\nb.Label = \"grown\"\nLog(b.Describe & \" \" & Shapes.Sides)\nEnd Sub\n";
		Path dir = Projects.project(app);
		// The project file is rewritten so its library list names MyLib next to jcore.
		Files.writeString(dir.resolve("App.b4j"), "Library1=jcore\nLibrary2=MyLib\n" + Projects.HEADER + app);
		// Describe first gives box and Area(2, 3) = 6. By the second call, GrowWait has made W 20,
		// so Area(20, 3) = 60, and Sides adds the 4 set in Shapes.
		assertEquals("box 6\ngrown 60 4\n", Projects.build(dir, true));
		assertEquals("box 6\ngrown 60 4\n", Projects.build(dir, false));
		assertTrue(Files.exists(dir.resolve("Objects/Site/scripts/mylib.js")));
	}
}
