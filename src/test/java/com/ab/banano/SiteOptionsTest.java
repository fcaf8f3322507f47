/*
 * Builds a project with two CSS files, two JS files and one text file in its Files folder, and
 * checks what the site options do to the output. Without merging, assets keep their own files and
 * index.html tags. With merging, there is one link tag and one script tag. Gzip writes .gz copies
 * only for some files. The service worker keeps serving the site after its server stops. Each
 * option is set through a throwaway BANano instance before the build, and optionsOff clears the
 * static fields after every test.
 */
package com.ab.banano;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SiteOptionsTest {
	@AfterEach
	void optionsOff() {
		BANano.mMergeAllCSSFiles = false;
		BANano.mMergeAllJavascriptFiles = false;
		BANano.mGzipWebsite = false;
		BANano.mUseServiceWorker = false;
		BANano.mExternalTestConnectServer = "";
	}

	/** A project with two CSS and two JS assets, built with options; returns its site folder. */
	static Path build(boolean merge) throws Exception {
		BANano banano = new BANano();
		banano.TranspilerOptions.setMergeAllCSSFiles(merge);
		banano.TranspilerOptions.setMergeAllJavascriptFiles(merge);
		Path dir = Projects.project("Sub Process_Globals\nEnd Sub\n#If CSS\n.app { color: red; }\n#End If\n"
				+ "Sub BANano_Ready()\nLog(\"ready\")\nEnd Sub\n");
		Path files = Files.createDirectories(dir.resolve("Files"));
		Files.writeString(files.resolve("b.js"), "console.log('asset b');\n");
		Files.writeString(files.resolve("a.js"), "console.log('asset a');\n");
		Files.writeString(files.resolve("a.css"), ".a { margin: 0; }\n");
		Files.writeString(files.resolve("b.css"), ".b { margin: 1px; }\n");
		// A file that is neither JS nor CSS must be copied into assets unchanged.
		Files.writeString(files.resolve("logo.txt"), "logo");
		assertEquals("asset a\nasset b\nready\n", Projects.build(dir, true));
		return dir.resolve("Objects/Site");
	}

	@Test
	void assetsKeepTheirOwnFilesUnlessMerged() throws Exception {
		Path site = build(false);
		String html = Files.readString(site.resolve("index.html"));
		// The asset CSS links come before the app's own styles/app.css, and the asset scripts sit
		// between banano.js and app.js.
		assertTrue(html.contains("href=\"assets/a.css\">\n<link rel=\"stylesheet\" href=\"assets/b.css\">\n<link rel=\"stylesheet\" href=\"styles/app.css\">"), html);
		assertTrue(html.contains("src=\"scripts/banano.js\"></script>\n<script src=\"assets/a.js\"></script>\n<script src=\"assets/b.js\"></script>\n<script src=\"scripts/app.js\"></script>"), html);
		assertEquals("logo", Files.readString(site.resolve("assets/logo.txt")));

		site = build(true);
		html = Files.readString(site.resolve("index.html"));
		// Splitting on "<link " leaves one more piece than there are tags, so 1 means exactly one
		// tag.
		assertEquals(1, html.split("<link ").length - 1, html);
		assertEquals(1, html.split("<script ").length - 1, html);
		// The merged app.css holds a, then b, then the app's own rule.
		assertTrue(Files.readString(site.resolve("styles/app.css")).matches("(?s).a \\{.*.b \\{.*.app \\{.*"));
		// Once merged, banano.js is no longer written as its own file.
		assertFalse(Files.exists(site.resolve("scripts/banano.js")));
	}

	@Test
	void gzipCopiesOnlyAboveTheSize() throws Exception {
		// With this setting, only banano.js is expected to get a .gz copy; app.js, index.html and
		// the asset scripts must not get one.
		new BANano().TranspilerOptions.GZipGeneratedWebsite(0.5);
		Path site = build(false);
		// The .gz copy must decompress to exactly the bytes of banano.js.
		try (GZIPInputStream gz = new GZIPInputStream(new FileInputStream(site.resolve("scripts/banano.js.gz").toFile()))) {
			assertArrayEquals(Files.readAllBytes(site.resolve("scripts/banano.js")), gz.readAllBytes());
		}
		assertFalse(Files.exists(site.resolve("scripts/app.js.gz")));
		assertFalse(Files.exists(site.resolve("index.html.gz")));
		assertFalse(Files.exists(site.resolve("assets/a.js.gz")));
	}

	@Test
	void serviceWorkerServesTheSiteWhenItsServerIsStoppedAndAsksTheTestServer() throws Exception {
		// The site and the test-connection server each need their own free port.
		int sitePort = MinifyOnlineTest.freePort();
		int testPort = MinifyOnlineTest.freePort();
		BANano banano = new BANano();
		banano.TranspilerOptions.setUseServiceWorker(true);
		banano.TranspilerOptions.setExternalTestConnectionServer("http://127.0.0.1:" + testPort + "/up");
		Path site = build(false);
		// The cache name must match the app name "Site" and version 1 that Projects.build passes
		// to Initialize.
		assertTrue(Files.readString(site.resolve("service-worker.js")).contains("var CACHE = \"Site-1.0\";"));
		Process chromium = new ProcessBuilder("node", "src/test/js/worker.js", site.toString(), "" + sitePort, "" + testPort)
				.redirectErrorStream(true).start();
		// All output is read before waitFor, so the child process can't block on a full pipe.
		String out = new String(chromium.getInputStream().readAllBytes());
		assertEquals(0, chromium.waitFor(), out);
		String logs = "[\"asset a\",\"asset b\",\"ready\"]";
		// Under the worker's control, the page must log the same three lines online and after its
		// server stops.
		assertTrue(out.startsWith("{\"controlled\":true,\"online\":" + logs + ",\"offline\":" + logs + ",\"pings\":"), out);
		// A count of zero at the end would mean the page never reached the test server.
		assertFalse(out.contains("\"pings\":0}"), out);
	}
}
