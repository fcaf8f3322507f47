/*
 * Checks the two dead-code options: the same three-module project is built with warnings shown,
 * with unused subs removed, or with neither. Every build must still log changed 1lit, 42 and tick
 * in that order. Subs reached only through a timer tick or through a sub name built at run time
 * (C_Changed, Lit) must therefore survive removal. OnlyByOrphan counts as unused because its only
 * caller, Orphan, is unused.
 */
package com.ab.banano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DeadCodeTest {
	static final String MAIN = "Sub Process_Globals\nPrivate Total As Int = Helper.Start\nPrivate T As Timer\nEnd Sub\n"
			+ "Sub BANano_Ready()\nDim c As Counter\nc.Initialize(Me, \"C\")\nT.Initialize(\"T\", 5)\nT.Enabled = True\nLog(Total + Helper.Used)\nEnd Sub\n"
			+ "Sub T_Tick\nT.Enabled = False\nLog(\"tick\")\nEnd Sub\n"
			+ "Sub C_Changed(v As Int)\nLog(\"changed \" & v & CallSub(Me, \"Lit\"))\nEnd Sub\nSub Lit As String\nReturn \"lit\"\nEnd Sub\n"
			+ "Sub Orphan\nHelper.OnlyByOrphan\nEnd Sub\n";
	static final String HELPER = "Sub Process_Globals\nEnd Sub\nSub Start As Int\nReturn 40\nEnd Sub\nSub Used As Int\nReturn Twice(1)\nEnd Sub\n"
			+ "Sub Twice(n As Int) As Int\nReturn n * 2\nEnd Sub\nSub OnlyByOrphan\nLog(\"never\")\nEnd Sub\n";
	static final String COUNTER = "Sub Class_Globals\nEnd Sub\nSub Initialize(cb As Object, ev As String)\nCallSub2(cb, ev & \"_Changed\", 1)\nEnd Sub\nSub Unused\nEnd Sub\n";

	@AfterEach
	void optionsOff() {
		// The flags are static, so they are cleared after each test to keep an option from
		// carrying into the next build.
		BANano.mShowWarningDeadCode = false;
		BANano.mRemoveDeadCode = false;
	}

	/** Builds with the options set; returns the warnings and the JS after what the site logs. */
	String[] build(boolean show, boolean remove) throws Exception {
		BANano banano = new BANano();
		banano.TranspilerOptions.setShowWarningDeadCode(show);
		banano.TranspilerOptions.setRemoveDeadCode(remove);
		Path dir = Projects.project(MAIN, "Helper", HELPER, "Counter", COUNTER);
		// Total is 40 from Helper.Start, and Helper.Used adds Twice(1) = 2, giving 42. changed
		// 1lit comes first because Counter.Initialize calls back into C_Changed, and tick comes
		// last from the timer.
		String log = Projects.errors(() -> assertEquals("changed 1lit\n42\ntick\n", Projects.build(dir, false)));
		return new String[] { log, Files.readString(dir.resolve("Objects/Site/scripts/app.js")) };
	}

	@Test
	void unusedSubsAreNamedAndLeftOutOnlyWhenAsked() throws Exception {
		String[] off = build(false, false);
		assertEquals("", off[0]);
		assertTrue(off[1].contains("orphan=") && off[1].contains("onlybyorphan="));

		String[] shown = build(true, false);
		assertEquals("[WARNING] Dead code: the sub orphan in (MODULE: App) is never used\n"
				+ "[WARNING] Dead code: the sub unused in (MODULE: Counter) is never used\n"
				+ "[WARNING] Dead code: the sub onlybyorphan in (MODULE: Helper) is never used\n", shown[0]);
		// Showing warnings alone leaves the script unchanged.
		assertEquals(off[1], shown[1]);

		String[] removed = build(false, true);
		assertEquals("", removed[0]);
		assertFalse(removed[1].contains("orphan=") || removed[1].contains("onlybyorphan=") || removed[1].contains("unused="));
		// Twice is reached only through Used and Start only from a global initializer, yet both
		// stay, as does the tick sub.
		assertTrue(removed[1].contains("twice=") && removed[1].contains("t_tick=") && removed[1].contains("start="));
	}
}
