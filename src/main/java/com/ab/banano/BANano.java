package com.ab.banano;

import anywheresoftware.b4a.BA;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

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
	/** The system property that names B4J's additional libraries folder, given by the host. */
	public static final String LIBRARIES_FOLDER = "banano.AdditionalLibraries";
	/** The system properties that give the online JS and CSS minifiers' addresses. */
	public static final String JS_MINIFIER = "banano.JSMinifier";
	public static final String CSS_MINIFIER = "banano.CSSMinifier";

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
		// B4X names ignore case, so "Count" and "count" share one name. The first new name gets
		// "_0", the next "_1".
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
		// IsBuild must be true before LoadLibraries and Transpile run, so that library modules go
		// into BANanoLibraries. The finally block resets it even when the build fails.
		IsBuild = true;
		try {
			File project = new File(DirApp).getAbsoluteFile().getParentFile();
			File b4j = MainFile(project);
			// MainFile has already logged why, so the build writes nothing.
			if (b4j == null) {
				return;
			}
			File site = new File(DirApp, mAppName);
			// site path to text, in load order: the runtime helpers, the assets, the libraries, the app
			Map<String, String> scripts = new LinkedHashMap<String, String>();
			Map<String, String> styles = new LinkedHashMap<String, String>();
			scripts.put("scripts/banano.js", resource("banano.js"));
			CopyAssets(new File(project, "Files"), new File(site, "assets"), scripts, styles);
			for (Map.Entry<String, String> lib : LoadLibraries(b4j).entrySet()) {
				scripts.put("scripts/" + lib.getKey() + ".js", lib.getValue());
			}
			// The main module is registered under the app's library name, so Transpile prepares
			// and converts it along with the .bas modules. MainFile has cleared the registry
			// before this point.
			BANanoModules.put(b4jName.toLowerCase(), new BANanoModule(b4j.getPath(), b4jName, mAppName.toLowerCase()));
			List<BANanoModule> modules = Transpile(project, mAppName.toLowerCase(), false);
			// UsedBy is filled while the modules convert, so this has to run after Transpile.
			if (mShowWarningDeadCode || mRemoveDeadCode) {
				MarkDeadCode(modules);
			}
			StringBuilder php = new StringBuilder();
			for (BANanoModule m : modules) {
				for (String block : m.ExtraPHPMap.values()) {
					php.append(m.GetPHPSmartString(block));
				}
			}
			BANanoModule main = BANanoModules.get(b4jName.toLowerCase());
			// the main module is created last: its globals may use the code modules
			modules.remove(main);
			modules.add(main);
			// The page's load event calls the main module's lower-cased ready sub. For example,
			// EventName "BANano" calls banano_ready.
			scripts.put("scripts/app.js", ModulesJS(modules) + "window.addEventListener(\"load\", function() { " + BANanoLine.instance(main) + "."
					+ mEventName.toLowerCase() + "_ready(); });\n");
			styles.put("styles/app.css", CSS.toString());
			// Merging comes after app.js and app.css are added, so the merged file holds
			// everything in load order, assets included. Their copies in assets/ stay on disk but
			// get no tag.
			if (mMergeAllJavascriptFiles) {
				scripts = Merge(scripts, "scripts/app.js");
			}
			if (mMergeAllCSSFiles) {
				styles = Merge(styles, "styles/app.css");
			}
			// Minifying after merging sends each merged file once. MinifyOnline skips the files
			// under assets/.
			if (mCompressOnline) {
				MinifyOnline(scripts, System.getProperty(JS_MINIFIER, "https://www.toptal.com/developers/javascript-minifier/api/raw"));
				MinifyOnline(styles, System.getProperty(CSS_MINIFIER, "https://www.toptal.com/developers/cssminifier/api/raw"));
			}

			StringBuilder head = new StringBuilder();
			for (Map.Entry<String, String> style : styles.entrySet()) {
				// Files under assets/ are already copied and are not written again, but every
				// style still gets a link.
				if (style.getKey().startsWith("assets/") == false) {
					write(new File(site, style.getKey()), style.getValue());
				}
				head.append("<link rel=\"stylesheet\" href=\"" + style.getKey() + "\">\n");
			}
			for (Map.Entry<String, String> script : scripts.entrySet()) {
				// the assets are copied already
				if (script.getKey().startsWith("assets/") == false) {
					write(new File(site, script.getKey()), script.getValue());
				}
				head.append("<script src=\"" + script.getKey() + "\"></script>\n");
			}
			if (php.length() > 0) {
				write(new File(site, "scripts/app.php"), php.toString());
			}
			if (mUseServiceWorker) {
				head.append("<script>if (\"serviceWorker\" in navigator) navigator.serviceWorker.register(\"service-worker.js\");</script>\n");
			}
			write(new File(site, "index.html"), "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>" + mAppName + "</title>\n"
					+ head + "</head>\n<body>\n</body>\n</html>\n");
			// This runs last because the service worker lists the files that are on disk at that
			// moment.
			if (mUseServiceWorker) {
				WriteServiceWorker(site);
			}
			BA.Log("BANano: " + mAppName + " " + mVersion + " built in " + site);
		} finally {
			IsBuild = false;
		}
	}

	/**
	 * Builds the project's .bas modules, but those marked #ExcludeFromLibrary, as the library
	 * AppName (lower case): its JS and those .bas files go into a folder of that name in the
	 * additional libraries folder (the system property banano.AdditionalLibraries).
	 */
	public void BuildAsLibrary(String DirApp) throws IOException {
		// With IsBuild false, the library's modules go into BANanoModules, and write makes no .gz
		// files.
		IsBuild = false;
		File project = new File(DirApp).getAbsoluteFile().getParentFile();
		String folder = System.getProperty(LIBRARIES_FOLDER);
		if (MainFile(project) == null || folder == null) {
			BA.LogError("BANano: set the additional libraries folder (" + LIBRARIES_FOLDER + ") to build a library");
			return;
		}
		String lib = mAppName.toLowerCase();
		File out = new File(folder, lib);
		out.mkdirs();
		// Only .bas modules are registered here. Transpile drops each module whose PrepareForLib
		// returns false.
		List<BANanoModule> modules = Transpile(project, lib, true);
		for (BANanoModule m : modules) {
			// A module with an empty FilePath has no source file to copy next to the JS.
			if (m.FilePath.equals("") == false) {
				Files.copy(new File(m.FilePath).toPath(), new File(out, new File(m.FilePath).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		write(new File(out, lib + ".js"), ModulesJS(modules));
		BA.Log("BANano: library " + lib + " built in " + out);
	}

	/**
	 * Copies the project's Files folder (B4J's assets) into the site; its .css and .js files, in
	 * name order, are added to the site's styles and scripts.
	 */
	private static void CopyAssets(File files, File assets, Map<String, String> scripts, Map<String, String> styles) throws IOException {
		File[] list = files.listFiles();
		if (list == null) {
			return;
		}
		// Sorting by name makes the tag order the same on every build.
		Arrays.sort(list);
		for (File f : list) {
			Path target = assets.toPath().resolve(f.getName());
			// This is inside the loop, so an empty Files folder creates no assets folder.
			assets.mkdirs();
			if (f.isDirectory()) {
				// Subfolders are copied recursively, but their .js and .css files go into
				// throwaway maps, so only top-level ones get tags.
				CopyAssets(f, target.toFile(), new LinkedHashMap<String, String>(), new LinkedHashMap<String, String>());
				continue;
			}
			Files.copy(f.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
			String name = f.getName().toLowerCase();
			if (name.endsWith(".js")) {
				scripts.put("assets/" + f.getName(), Files.readString(f.toPath()));
			} else if (name.endsWith(".css")) {
				styles.put("assets/" + f.getName(), Files.readString(f.toPath()));
			}
		}
	}

	/**
	 * Replaces each generated file's text by what the online minifier at url answers to a POST
	 * of it in the form field "input"; on an error the file stays as it was.
	 */
	private static void MinifyOnline(Map<String, String> files, String url) {
		HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
		for (Map.Entry<String, String> f : files.entrySet()) {
			if (f.getKey().startsWith("assets/")) {
				continue;
			}
			try {
				HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
						.header("Content-Type", "application/x-www-form-urlencoded")
						.POST(HttpRequest.BodyPublishers.ofString("input=" + URLEncoder.encode(f.getValue(), StandardCharsets.UTF_8))).build();
				HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
				// Any status other than 200 counts as a failure, and the body is logged.
				if (response.statusCode() != 200) {
					throw new IOException("HTTP " + response.statusCode() + " " + response.body());
				}
				f.setValue(response.body());
			} catch (IOException | InterruptedException | IllegalArgumentException e) {
				BA.LogError("BANano: could not minify " + f.getKey() + " online at " + url + ": " + e + "; it stays as it was");
			}
		}
	}

	/** The files joined, in their order, into one file of that path. */
	private static Map<String, String> Merge(Map<String, String> files, String path) {
		Map<String, String> merged = new LinkedHashMap<String, String>();
		// The newline keeps the last line of one file from running into the next. For example,
		// {a:"x", b:"y"} becomes {path:"x\ny"}.
		merged.put(path, String.join("\n", files.values()));
		return merged;
	}

	/**
	 * The service worker: it caches the site's files under a cache named from AppName and
	 * Version, and answers from the network while it is up (asking the ExternalTestConnectionServer
	 * when one is set), from its cache when not.
	 */
	private void WriteServiceWorker(File site) throws IOException {
		// "./" is listed first so the site's root URL is cached too.
		StringBuilder files = new StringBuilder("\"./\"");
		try (Stream<Path> paths = Files.walk(site.toPath())) {
			for (Path p : (Iterable<Path>) paths.filter(Files::isRegularFile).sorted()::iterator) {
				// Relative paths use "/" on every platform, as URLs need.
				String name = site.toPath().relativize(p).toString().replace(File.separatorChar, '/');
				if (name.endsWith(".gz") == false && name.endsWith(".php") == false) {
					files.append(",\"" + name + "\"");
				}
			}
		}
		// The cache name is AppName, "-" and the double Version. For example, "BANanoHello" and 1
		// give "BANanoHello-1.0", so a new version gets a new cache.
		write(new File(site, "service-worker.js"), resource("service-worker.js").replace("%CACHE%", mAppName + "-" + mVersion)
				.replace("%FILES%", files).replace("%SERVER%", mExternalTestConnectServer));
	}

	/** The project's .b4j file, after the build's state is cleared and b4jName set from it. */
	private static File MainFile(File project) {
		File[] b4js = project.listFiles((d, n) -> n.toLowerCase().endsWith(".b4j"));
		if (b4js == null || b4js.length == 0) {
			BA.LogError("BANano: no .b4j file in " + project);
			return null;
		}
		// The static state is cleared only once a .b4j file is found, so a second build in the
		// same JVM starts fresh.
		BANanoModules.clear();
		BANanoLibraries.clear();
		JSVars.clear();
		CSS.setLength(0);
		// File.listFiles gives no order, so with several .b4j files any one of them may be used.
		b4jName = baseName(b4js[0]);
		return b4js[0];
	}

	/**
	 * Registers the .bas modules of folder (library lib, the registry of BANanoModules or
	 * BANanoLibraries) and prepares them, for a library with PrepareForLib; then converts all
	 * modules of that registry and returns them.
	 */
	private static List<BANanoModule> Transpile(File folder, String lib, boolean forLib) {
		// Libraries read during a Build are kept apart from the app's own modules. BuildAsLibrary
		// uses BANanoModules.
		Map<String, BANanoModule> registry = BANanoModules;
		if (forLib && IsBuild) {
			registry = BANanoLibraries;
		}
		File[] bass = folder.listFiles((d, n) -> n.toLowerCase().endsWith(".bas"));
		Arrays.sort(bass);
		for (File f : bass) {
			// Keys are lower-case base names. A same-named module registered later replaces the
			// earlier entry.
			registry.put(baseName(f).toLowerCase(), new BANanoModule(f.getPath(), baseName(f), lib));
		}
		// Type declarations add modules while the others are prepared, so each pass takes a copy
		for (Map.Entry<String, BANanoModule> e : new ArrayList<Map.Entry<String, BANanoModule>>(registry.entrySet())) {
			// Modules of other libraries that are already registered are left as they are.
			if (e.getValue().LibName().equals(lib) == false) {
				continue;
			}
			if (forLib == false) {
				e.getValue().Prepare();
			} else if (e.getValue().PrepareForLib() == false) {
				registry.remove(e.getKey());
			}
		}
		List<BANanoModule> modules = new ArrayList<BANanoModule>();
		for (BANanoModule m : registry.values()) {
			if (m.LibName().equals(lib)) {
				modules.add(m);
			}
		}
		// every sub's parameters and return type are known before any body calls it
		for (BANanoModule m : modules) {
			for (BANanoMethod sub : m.Methods.values()) {
				sub.Lines.get(0).ProcessMethodDeclaration();
			}
		}
		for (BANanoModule m : modules) {
			m.Convert();
		}
		return modules;
	}

	/**
	 * Reads the libraries that the .b4j header names (LibraryN=name) and that have a folder in the
	 * additional libraries folder: their modules are converted, registered in BANanoLibraries as
	 * copies made with CloneForLib, and built; returns each library's JS.
	 */
	private static Map<String, String> LoadLibraries(File b4j) throws IOException {
		Map<String, String> scripts = new LinkedHashMap<String, String>();
		String folder = System.getProperty(LIBRARIES_FOLDER);
		if (folder == null) {
			return scripts;
		}
		for (String line : Files.readAllLines(b4j.toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("@EndOfDesignText@")) {
				break;
			}
			// The folder name is the text after the first '=', lower-cased. For example,
			// "Library3=BANanoCore" gives the folder "bananocore".
			File dir = new File(folder, line.substring(line.indexOf('=') + 1).trim().toLowerCase());
			// Named libraries that have no folder in the additional libraries folder are skipped.
			if (line.matches("Library[0-9]+=.*") && dir.isDirectory()) {
				List<BANanoModule> modules = Transpile(dir, dir.getName(), true);
				scripts.put(dir.getName(), ModulesJS(modules));
				for (BANanoModule m : modules) {
					// Each copy replaces the entry Transpile registered under the same key.
					// GlobalVariables is the converted module's own map and is shared, not copied.
					BANanoModule copy = new BANanoModule(dir.getName());
					copy.ModuleName = m.ModuleName;
					copy.TypeModule = m.TypeModule;
					copy.GlobalVariables = m.GlobalVariables;
					for (Map.Entry<String, BANanoMethod> e : m.Methods.entrySet()) {
						copy.Methods.put(e.getKey(), e.getValue().CloneForLib());
					}
					BANanoLibraries.put(m.ModuleName.toLowerCase(), copy);
				}
			}
		}
		return scripts;
	}

	/** The JS of the modules: their functions, then one instance of each code module. */
	private static String ModulesJS(List<BANanoModule> modules) {
		StringBuilder js = new StringBuilder();
		for (BANanoModule m : modules) {
			js.append(m.Build(0));
		}
		for (BANanoModule m : modules) {
			if (m.TypeModule.equals("CLASS") == false) {
				// Class modules get no instance. For example, the instance "_banano_bananohello"
				// gives "var _banano_bananohello=new banano_bananohello();".
				js.append("var " + BANanoLine.instance(m) + "=new " + BANanoLine.instance(m).substring(1) + "();\n");
			}
		}
		return js.toString();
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
			// Marking happens on the copies. The modules change only in the last loop.
			BANanoModule c = m.CloneForOPT();
			copies.put(m.ModuleName.toLowerCase(), c);
			for (BANanoMethod method : c.Methods.values()) {
				method.NotUsed = true;
			}
		}
		copies.get(b4jName.toLowerCase()).Methods.get(mEventName.toLowerCase() + "_ready").NotUsed = false;
		boolean changed = true;
		// This repeats until a pass marks nothing new. A chain of n calls needs at most n passes.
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
				// A caller from a module that has no copy never counts as used.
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
		// This is the name before the last dot, so "Main.bas" gives "Main".
		return n.substring(0, n.lastIndexOf('.'));
	}

	private static String resource(String name) throws IOException {
		try (InputStream in = BANano.class.getResourceAsStream(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Writes a generated file; with GZipGeneratedWebsite, an HTML, JS or CSS one of at least MinSizeKB also as .gz. */
	private static void write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		Files.write(f.toPath(), bytes);
		String name = f.getName().toLowerCase();
		boolean web = name.endsWith(".html") || name.endsWith(".js") || name.endsWith(".css");
		// Only Build writes .gz files, beside the original. For example, MinSizeKb 2 needs 2048
		// bytes or more, and 0 gzips every HTML, JS and CSS file.
		if (IsBuild && mGzipWebsite && web && bytes.length >= mMinSizeKb * 1024) {
			try (GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(f.getPath() + ".gz"))) {
				gz.write(bytes);
			}
		}
	}
}
