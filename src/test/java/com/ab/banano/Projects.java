package com.ab.banano;

import anywheresoftware.b4a.BA;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Writes small B4J projects, builds them with BANano and runs their site's JS in node. */
class Projects {
	/**
	 * In both the .b4j file and each .bas file, the code follows this line.
	 */
	static final String HEADER = "@EndOfDesignText@\n";

	/** A project folder with the main module (code after its header) and .bas files given as name, code pairs. */
	static Path project(String main, String... modules) throws Exception {
		Path dir = Files.createTempDirectory("banano");
		Files.createDirectories(dir.resolve("Objects"));
		Files.writeString(dir.resolve("App.b4j"), "AppType=StandardJava\nLibrary1=banano\n" + HEADER + main);
		// Modules come as name, code pairs; an odd count throws at modules[i + 1].
		for (int i = 0; i < modules.length; i += 2) {
			Files.writeString(dir.resolve(modules[i] + ".bas"), "B4J=true\nType=StaticCode\n" + HEADER + modules[i + 1]);
		}
		return dir;
	}

	/** Builds the project as the B4J host does and returns what its JS logs in node. */
	static String build(Path dir, boolean debug) throws Exception {
		// Static, and left set after the build, so the next build sees it too.
		BA.debugMode = debug;
		BANano banano = new BANano();
		// Every caller reads the output from Objects/Site.
		banano.Initialize("BANano", "Site", 1);
		banano.Build(dir.resolve("Objects").toString());
		return site(dir.resolve("Objects/Site"));
	}

	/** Runs the scripts that the site's index.html loads, in its order, and returns what they log. */
	static String site(Path site) throws Exception {
		// Only double-quoted src attributes are found, in page order.
		Matcher m = Pattern.compile("<script src=\"([^\"]+)\"").matcher(Files.readString(site.resolve("index.html")));
		List<Path> scripts = new ArrayList<Path>();
		while (m.find()) {
			scripts.add(site.resolve(m.group(1)));
		}
		return node(scripts.toArray(new Path[0]));
	}

	/** Builds a project whose main module holds these globals and this Ready sub body, in debug and release. */
	static String run(String globals, String ready, String... modules) throws Exception {
		Path dir = project("Sub Process_Globals\n" + globals + "\nEnd Sub\nSub BANano_Ready()\n" + ready + "\nEnd Sub\n", modules);
		String debug = build(dir, true);
		// Rebuilds the same folder in release; both logs must match exactly.
		String release = build(dir, false);
		if (!debug.equals(release)) {
			throw new AssertionError("debug logs\n" + debug + "release logs\n" + release);
		}
		return debug;
	}

	interface Step {
		void run() throws Exception;
	}

	/** What step logs as errors (BA.LogError), while it runs. */
	static String errors(Step step) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Replaces System.err for the whole JVM, and the finally restores it even when the step
		// throws. Then the captured text is lost and the exception propagates.
		System.setErr(new PrintStream(log, true));
		try {
			step.run();
		} finally {
			System.setErr(err);
		}
		return log.toString();
	}

	/** Runs JS files in node as a page would, with window's load event. */
	static String node(Path... js) throws Exception {
		// Node has no window, so globalThis stands in for it. Load listeners run on a later timer
		// tick, after every script below has run, as on a page.
		StringBuilder sb = new StringBuilder("globalThis.window = globalThis; window.addEventListener = (e, f) => setTimeout(f);\n");
		for (Path p : js) {
			// runInThisContext lets top-level declarations of one file reach the next, like script
			// tags. Backslashes become slashes because the path sits inside a JS string literal.
			sb.append("require('vm').runInThisContext(require('fs').readFileSync(" + "'" + p.toString().replace("\\", "/") + "', 'utf8'));\n");
		}
		File runner = File.createTempFile("run", ".js");
		Files.writeString(runner.toPath(), sb.toString());
		Process node = new ProcessBuilder("node", runner.getPath()).redirectErrorStream(true).start();
		node.waitFor(30, TimeUnit.SECONDS);
		String out = new String(node.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (node.exitValue() != 0) {
			// The last script is usually the app's own, so it is shown with node's output.
			throw new AssertionError(out + "\n" + Files.readString(js[js.length - 1]));
		}
		return out;
	}
}
