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
			if (mShowWarningDeadCode || mRemoveDeadCode) {
				MarkDeadCode(modules);
			}
			StringBuilder js = new StringBuilder(resource("banano.js"));
			StringBuilder php = new StringBuilder();
			for (BANanoModule m : modules) {
				js.append(m.Build(0));
				for (String block : m.ExtraPHPMap.values()) {
					php.append(m.GetPHPSmartString(block));
				}
			}
			// the code modules' globals are set before the main module's, that may use them
			for (BANanoModule m : modules) {
				if (m.TypeModule.equals("MODULE")) {
					js.append("var " + BANanoLine.instance(m) + "=new " + BANanoLine.instance(m).substring(1) + "();\n");
				}
			}
			BANanoModule main = BANanoModules.get(b4jName.toLowerCase());
			js.append("var " + BANanoLine.instance(main) + "=new " + BANanoLine.instance(main).substring(1) + "();\n");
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

	/**
	 * Marks NotUsed the subs that nothing reachable from the Ready sub calls, worked out on copies
	 * of the modules; ShowWarningDeadCode logs each of them.
	 */
	private void MarkDeadCode(List<BANanoModule> modules) {
		Map<String, BANanoModule> copies = new LinkedHashMap<String, BANanoModule>();
		for (BANanoModule m : modules) {
			// the globals' values are transpiled here, so the calls in them are recorded
			for (BANanoVariable v : m.GlobalVariables.values()) {
				v.getInitValue("");
			}
			BANanoModule c = m.CloneForOPT();
			copies.put(m.ModuleName.toLowerCase(), c);
			for (BANanoMethod method : c.Methods.values()) {
				method.NotUsed = true;
			}
		}
		copies.get(b4jName.toLowerCase()).Methods.get(mEventName.toLowerCase() + "_ready").NotUsed = false;
		boolean changed = true;
		while (changed) {
			changed = false;
			for (BANanoModule c : copies.values()) {
				for (BANanoMethod method : c.Methods.values()) {
					if (method.NotUsed && IsCalledByUsed(method, copies)) {
						method.NotUsed = false;
						changed = true;
					}
				}
			}
		}
		for (BANanoModule m : modules) {
			for (BANanoMethod method : m.Methods.values()) {
				method.NotUsed = copies.get(m.ModuleName.toLowerCase()).Methods.get(method.B4JName).NotUsed;
				if (method.NotUsed && mShowWarningDeadCode) {
					BA.LogError("[WARNING] Dead code: the sub " + method.B4JName + " in (MODULE: " + m.ModuleName + ") is never used");
				}
			}
		}
	}

	private static boolean IsCalledByUsed(BANanoMethod method, Map<String, BANanoModule> copies) {
		for (Map.Entry<String, Map<String, Boolean>> e : method.UsedBy.entrySet()) {
			BANanoModule caller = copies.get(e.getKey());
			for (String sub : e.getValue().keySet()) {
				// a module's globals run when it is created
				if (sub.equals("process_globals") || sub.equals("class_globals")) {
					return true;
				}
				BANanoMethod callerMethod = caller == null ? null : caller.Methods.get(sub);
				if (callerMethod != null && callerMethod.NotUsed == false) {
					return true;
				}
			}
		}
		return false;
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
