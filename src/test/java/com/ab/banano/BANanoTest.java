/*
 * Builds one two-module project in debug and then in release, and checks both the logged text and
 * the script, page, stylesheet and PHP files written under Objects/Site. Count + Tools.Twice(20)
 * gives 2 + 40 = 42, and the smart string spanning two lines has length 3.
 */
package com.ab.banano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class BANanoTest {
	@Test
	void buildsTheSiteThatLogsWhatReadyComputes() throws Exception {
		Path dir = Projects.project("Sub Process_Globals\nPrivate BANano As BANano 'ignore\nPrivate Count As Int = 2\nEnd Sub\n"
				+ "Sub AppStart (Form1 As Form, Args() As String)\nBANano.Initialize(\"BANano\", \"Site\", 1)\nEnd Sub\n"
				+ "#If CSS\nbody { color: red; }\n#End If\n#If PHP\n<?php echo 1; ?>\n#End If\n"
				+ "Sub BANano_Ready()\nDim s As String = $\"a\nb\"$\nLog(s.Length)\nLog(\"Count: \" & (Count + Tools.Twice(20)))\nEnd Sub\n",
				"Tools", "Sub Process_Globals\nEnd Sub\nSub Twice(n As Int) As Int\nReturn n * 2\nEnd Sub\n");
		assertEquals("3\nCount: 42\n", Projects.build(dir, true));
		Path site = dir.resolve("Objects/Site");
		String js = Files.readString(site.resolve("scripts/app.js"));
		assertTrue(js.contains("// [17] Log(s.Length)") && js.contains("_count"), js);
		assertFalse(js.contains("appstart"), js);
		assertTrue(Files.readString(site.resolve("index.html")).contains("<title>Site</title>"));
		assertTrue(Files.readString(site.resolve("styles/app.css")).contains("color: red"));
		assertTrue(Files.readString(site.resolve("scripts/app.php")).contains("<?php echo 1; ?>"));

		assertEquals("3\nCount: 42\n", Projects.build(dir, false));
		js = Files.readString(site.resolve("scripts/app.js"));
		// The release build of the same folder drops both the line markers and the _count text.
		assertFalse(js.contains("// [") || js.contains("_count"), js);
	}
}
