/*
 * Checks that the MinifyOnline option sends the built app.js and app.css to the minifier URLs held
 * in two system properties. When nothing answers on that port, the build logs one error per file
 * and leaves the files as a build without the option writes them. When a node server answers, the
 * files are replaced by shorter text. Static BANano fields and system properties outlive each
 * test, so optionOff resets them for the test classes that run later.
 */
package com.ab.banano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** MinifyOnline against the stand-in minifier of stubs/minifier, on loopback. */
class MinifyOnlineTest {
	@AfterEach
	void optionOff() {
		// This is reset in static state because the option was set through an instance that build
		// discards.
		BANano.mCompressOnline = false;
		System.clearProperty(BANano.JS_MINIFIER);
		System.clearProperty(BANano.CSS_MINIFIER);
	}

	static int freePort() throws Exception {
		// Port 0 lets the system pick a free port; the socket closes on return, so a server can
		// bind that port later.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Builds with MinifyOnline set and the minifiers on port; returns the log, app.js and app.css. */
	static String[] build(boolean minify, int port) throws Exception {
		// The instance is thrown away, since Projects.build makes its own BANano; the option must
		// outlive it.
		new BANano().TranspilerOptions.setMinifyOnline(minify);
		System.setProperty(BANano.JS_MINIFIER, "http://127.0.0.1:" + port + "/js");
		System.setProperty(BANano.CSS_MINIFIER, "http://127.0.0.1:" + port + "/css");
		// The padded CSS gives the minifier whitespace to remove, and the loop sums 1+2+3+4, so
		// the page must log "total 10".
		Path dir = Projects.project("Sub Process_Globals\nEnd Sub\n#If CSS\n.app   {\n  color :  red;\n}\n#End If\n"
				+ "Sub BANano_Ready()\nDim total As Int\nFor i = 1 To 4\ntotal = total + i\nNext\nLog(\"total \" & total)\nEnd Sub\n");
		String log = Projects.errors(() -> assertEquals("total 10\n", Projects.build(dir, true)));
		Path site = dir.resolve("Objects/Site");
		return new String[] { log, Files.readString(site.resolve("scripts/app.js")), Files.readString(site.resolve("styles/app.css")) };
	}

	@Test
	void filesAreMinifiedWhileTheServiceAnswersAndKeptWhenNot() throws Exception {
		int port = freePort();
		String[] off = build(false, port);
		assertEquals("", off[0]);

		// The same port is used with nothing listening, so both requests fail; the files must then
		// match the build that had the option off.
		String[] down = build(true, port);
		assertTrue(down[0].contains("could not minify scripts/app.js") && down[0].contains("could not minify styles/app.css"), down[0]);
		assertEquals(off[1], down[1]);
		assertEquals(off[2], down[2]);

		Process server = new ProcessBuilder("node", "stubs/minifier/server.js", String.valueOf(port)).redirectErrorStream(true).start();
		try {
			// Reading the server's first line of output holds the build back until the server has
			// started.
			new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			String[] on = build(true, port);
			assertEquals("", on[0]);
			// The minified script must be shorter and keep no "// [" text.
			assertTrue(on[1].length() < off[1].length() && !on[1].contains("// ["), on[1]);
			// Spaces are gone and the last semicolon is dropped, so the CSS is compared exactly.
			assertEquals(".app{color:red}", on[2]);
		} finally {
			// Runs in finally, so the node server stops even when an assertion fails.
			server.destroy();
		}
	}
}
