package com.ab.banano;

import anywheresoftware.b4a.BA;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@BA.Author("Sam Placeholder")
@BA.ShortName("BANano")
public class BANano {
	public BANanoTranspilerOptions TranspilerOptions = new BANanoTranspilerOptions();

	protected static String Self = "_B";
	protected static String b4jName = "";
	protected static boolean IsBuild = false;
	protected static Map<String, BANanoModule> BANanoModules = new LinkedHashMap<String, BANanoModule>();
	protected static Map<String, BANanoModule> BANanoLibraries = new LinkedHashMap<String, BANanoModule>();
	protected static StringBuilder CSS = new StringBuilder();
	protected static Map<String, Boolean> TrackMethods = new LinkedHashMap<String, Boolean>();
	protected static Map<String, String> JSVars = new LinkedHashMap<String, String>();

	protected static boolean mShowWarningDeadCode = false;
	protected static boolean mRemoveDeadCode = false;
	protected static boolean mMergeAllCSSFiles = false;
	protected static boolean mMergeAllJavascriptFiles = false;
	protected static boolean mGzipWebsite = false;
	protected static double mMinSizeKb = 0;
	protected static boolean mCompressOnline = false;
	protected static boolean mUseServiceWorker = false;
	protected static String mExternalTestConnectServer = "";
	protected static boolean mShowWarningsUnsupportedForOldBrowsers = false;

	private String mEventName = "";
	private String mAppName = "";
	private double mVersion = 0;

	public void Initialize(String EventName, String AppName, double Version) {
		mEventName = EventName;
		mAppName = AppName;
		mVersion = Version;
	}

	/**
	 * The short JS name used in release builds: the same B4X name gets the same name in one build.
	 * The names are "_" and a number, which no B4X name can give.
	 */
	protected static String GetJSVar(String name) {
		String key = name.toLowerCase();
		String js = JSVars.get(key);
		if (js == null) {
			js = "_" + JSVars.size();
			JSVars.put(key, js);
		}
		return js;
	}

	/**
	 * Transpiles the project whose Objects folder is DirApp into the web app DirApp/AppName/.
	 */
	public void Build(String DirApp) throws IOException {
		IsBuild = true;
		try {
			File project = new File(DirApp).getAbsoluteFile().getParentFile();
			File[] b4js = project.listFiles((d, n) -> n.toLowerCase().endsWith(".b4j"));
			if (b4js == null || b4js.length == 0) {
				BA.LogError("No .b4j file in " + project);
				return;
			}
			String lib = mAppName.toLowerCase();
			BANanoModules.clear();
			JSVars.clear();
			CSS.setLength(0);
			b4jName = baseName(b4js[0]);
			BANanoModules.put(b4jName.toLowerCase(), new BANanoModule(b4js[0].getPath(), b4jName, lib));
			File[] bass = project.listFiles((d, n) -> n.toLowerCase().endsWith(".bas"));
			Arrays.sort(bass);
			for (File f : bass) {
				BANanoModules.put(baseName(f).toLowerCase(), new BANanoModule(f.getPath(), baseName(f), lib));
			}
			// Type declarations add modules while the others are prepared, so each pass takes a copy
			for (BANanoModule m : new ArrayList<BANanoModule>(BANanoModules.values())) {
				m.Prepare();
			}
			List<BANanoModule> modules = new ArrayList<BANanoModule>(BANanoModules.values());
			for (BANanoModule m : modules) {
				m.Convert();
			}
			StringBuilder js = new StringBuilder(resource("banano.js"));
			StringBuilder php = new StringBuilder();
			for (BANanoModule m : modules) {
				js.append(m.Build(0));
				for (String block : m.ExtraPHPMap.values()) {
					php.append(m.GetPHPSmartString(block));
				}
			}
			for (BANanoModule m : modules) {
				if (m.TypeModule.equals("CLASS") == false) {
					String fn = m.TypeModule.equals("MAIN") ? "banano_" + m.ModuleName.toLowerCase() : "banano_" + m.LibName() + "_" + m.ModuleName.toLowerCase();
					js.append("var _" + fn + "=new " + fn + "();\n");
				}
			}
			js.append("window.addEventListener(\"load\", function() { _banano_" + b4jName.toLowerCase() + "." + mEventName.toLowerCase() + "_ready(); });\n");

			File site = new File(DirApp, mAppName);
			write(new File(site, "scripts/app.js"), js.toString());
			write(new File(site, "styles/app.css"), CSS.toString());
			if (php.length() > 0) {
				write(new File(site, "scripts/app.php"), php.toString());
			}
			write(new File(site, "index.html"), "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>" + mAppName + "</title>\n"
					+ "<link rel=\"stylesheet\" href=\"styles/app.css\">\n<script src=\"scripts/app.js\"></script>\n</head>\n<body>\n</body>\n</html>\n");
			BA.Log("BANano: " + mAppName + " " + mVersion + " built in " + site);
		} finally {
			IsBuild = false;
		}
	}

	private static String baseName(File f) {
		String n = f.getName();
		return n.substring(0, n.lastIndexOf('.'));
	}

	private static String resource(String name) throws IOException {
		try (InputStream in = BANano.class.getResourceAsStream(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
