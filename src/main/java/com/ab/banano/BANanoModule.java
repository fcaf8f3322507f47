/*
 * Parses one source module and turns it into a JavaScript wrapper function. It reads the module
 * file, or the TypeDeclaration string when no path is set, and cuts inline JavaScript, CSS and PHP
 * blocks, smart strings and string literals out into keyed maps, leaving markers that keep the
 * line numbering intact. It then joins continued lines and splits each line into a BANanoLine
 * holding lowercased words. ExtractMethodsAndGlobalVariables groups those lines into BANanoMethod
 * objects between sub and end sub and settles whether the module is MAIN, MODULE or CLASS. Build
 * emits the wrapper function with its globals, methods and layout loaders, then the inline
 * JavaScript, and appends inline CSS to the shared BANano.CSS buffer. Methods and Lines stay empty
 * until Prepare or PrepareForLib has run.
 */
package com.ab.banano;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Regex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@BA.Hide
public class BANanoModule {
	protected String ModuleName = "";
	protected String FilePath = "";
	/**
	 * Set to "MAIN" by the constructor for a .b4j path. Otherwise it stays empty until
	 * ExtractMethodsAndGlobalVariables meets a process_globals or class_globals sub, which sets
	 * "MODULE" or "CLASS".
	 */
	protected String TypeModule = "";
	/**
	 * Keys have the form "{n}" and map to literal text with quotes and backslashes already
	 * escaped. Both ExtractSmartStrings and ExtractStrings fill it, sharing the counter field.
	 */
	protected Map<String, String> Strings = new LinkedHashMap<String, String>();
	/**
	 * Keys have the form "{~n}" and map to the lowercased expression that was written inside
	 * ${...}. GetJSSmartString, GetPHPSmartString and GetCSSSmartString read it back.
	 */
	protected Map<String, String> SmartStringVariables = new LinkedHashMap<String, String>();
	protected Map<String, BANanoVariable> GlobalVariables = new LinkedHashMap<String, BANanoVariable>();
	protected Map<String, BANanoMethod> Methods = new LinkedHashMap<String, BANanoMethod>();
	protected List<BANanoLine> Lines = new ArrayList<BANanoLine>();
	/**
	 * Inline blocks keyed by the marker left in the source, "ù{n}ù" for JavaScript. The PHP and
	 * CSS maps use "ùP{n}Pù" and "ùC{n}Cù".
	 */
	protected Map<String, String> ExtraJSMap = new LinkedHashMap<String, String>();
	protected Map<String, String> ExtraPHPMap = new LinkedHashMap<String, String>();
	protected Map<String, String> ExtraCSSMap = new LinkedHashMap<String, String>();
	/**
	 * Build emits no declaration for a global whose B4J name is a key here.
	 */
	protected Map<String, Boolean> ExtraGlobalVars = new LinkedHashMap<String, Boolean>();
	/**
	 * Build appends these values inside the wrapper function, after the methods.
	 */
	protected Map<String, String> LayoutLoaders = new LinkedHashMap<String, String>();
	/**
	 * Shared by ExtractSmartStrings, which resets it to 0, and by ExtractStrings, which runs later
	 * and continues from it. Because of this sharing, string keys from the two passes never
	 * collide.
	 */
	protected int counter = 0;
	/**
	 * Never reset in this class, so every "{~n}" key stays unique across all blocks and strings of
	 * one module instance.
	 */
	protected int varCounter = 0;
	protected int JSCounter = 0;
	protected int PHPCounter = 0;
	protected int CSSCounter = 0;
	private final static Pattern leadingWhitespace = Pattern.compile("^\\s+");
	private final static Pattern trailingWhitespace = Pattern.compile("\\s+$");

	protected Map<String, String> mqttVars = new LinkedHashMap<String, String>();
	protected Map<String, String> mqttVarsSSL = new LinkedHashMap<String, String>();
	protected Map<String, String> dbVars = new LinkedHashMap<String, String>();
	protected Map<String, String> dbVarsDB = new LinkedHashMap<String, String>();
	protected int mqttTeller;
	protected int dbTeller;
	private String libName = "";
	protected String TypeDeclaration = "";
	/**
	 * Outer key is a module name. Each inner map's values are method names, which ToStringUsedBy
	 * prints as "module.method()".
	 */
	protected Map<String, Map<String, String>> UsedByModule = new LinkedHashMap<String, Map<String, String>>();
						
	protected boolean FromB4XLib = false;
	/**
	 * While this keeps its default "BANanoApp", LibName returns the libName passed to the
	 * constructor.
	 */
	protected String FromB4XLibName = "BANanoApp";
	protected String HTML_NAME = "";
	protected String JAVASCRIPT_NAME = "";

	/**
	 * Only a path ending in ".b4j" fixes TypeModule here. Any other module gets its type later,
	 * from the first globals sub found.
	 */
	public BANanoModule(String FilePath, String mModuleName, String mLibName) {
		this.FilePath = FilePath;
		this.ModuleName = mModuleName;
		this.libName = mLibName;
		if (FilePath.endsWith(".b4j")) {
			this.TypeModule = "MAIN";
		}
	}
	
	/**
	 * FilePath stays empty, so BuildLines and BuildLinesForLib parse TypeDeclaration instead of
	 * reading a file.
	 */
	public BANanoModule(String mLibName) {
		this.libName = mLibName;
	}
	
	/**
	 * The copy gets the identity fields and FromB4XLibName. UsedByModule entries point at the same
	 * inner maps, and each method is copied through BANanoMethod.CloneForOPT. Lines, Strings,
	 * globals, the extra maps and the counters stay empty or zero in the copy.
	 */
	public BANanoModule CloneForOPT() {
		BANanoModule altModule = new BANanoModule(this.libName);
		altModule.ModuleName = this.ModuleName;
		altModule.FilePath = this.FilePath;
		altModule.TypeModule = this.TypeModule;
		
		for (Map.Entry<String, Map<String, String>> entry : this.UsedByModule.entrySet())
		{
			altModule.UsedByModule.put(entry.getKey(), entry.getValue());
		}
		
		for (Map.Entry<String, BANanoMethod> entry : this.Methods.entrySet())
		{
			altModule.Methods.put(entry.getKey(), entry.getValue().CloneForOPT());
		}
		
		altModule.FromB4XLibName = this.FromB4XLibName;
		
		return altModule;
	}

	/**
	 * BeknopteVersie true leaves out the Strings and SmartString sections. The globals and methods
	 * are always listed.
	 */
	public String ToString(boolean BeknopteVersie) {
		StringBuilder SB = new StringBuilder();

		SB.append("==== " + ModuleName + " (" + TypeModule + ") ====\n");

		if (!BeknopteVersie) {
			SB.append("---- Strings ----\n");
			for (Map.Entry<String, String> entry : Strings.entrySet()) {
				SB.append(entry.getKey() + ": " + entry.getValue() + "\n");
			}
			SB.append("---- SmartString Variables ----\n");
			for (Map.Entry<String, String> entry : SmartStringVariables.entrySet()) {
				SB.append(entry.getKey() + ": " + entry.getValue() + "\n");
			}
		}

		SB.append("---- Global Variables ----\n");
		for (Map.Entry<String, BANanoVariable> entry : GlobalVariables.entrySet()) {
			SB.append(entry.getKey() + ": " + entry.getValue().ToString() + "\n");
		}
		SB.append("---- Methods ----\n");
		for (Map.Entry<String, BANanoMethod> entry : Methods.entrySet()) {
			SB.append(entry.getKey() + ":\n");
			SB.append(entry.getValue().ToString() + ":\n");
		}
		SB.append("===================\n");

		return SB.toString();
	}
	
	/**
	 * Every inner entry is printed as "module.method(), ", and the trailing separator is kept.
	 */
	public String ToStringUsedBy() {
		StringBuilder SB = new StringBuilder();
		Map<String, String> methods;
		SB.append("Module " + this.ModuleName + ":\n");
		
		for (Map.Entry<String, Map<String, String>> entry : this.UsedByModule.entrySet())
		{
			methods = entry.getValue();
			for (String key : methods.keySet()) {
				SB.append(entry.getKey() + "." + methods.get(key) + "(), ");
			}
		}
		
		return SB.toString();
	}

	/**
	 * With BuildFor 1, each global's PrevBuild text is reused instead of being built again, and
	 * methods whose name ends in "wait" are skipped. Any other value builds the globals fresh.
	 * Globals of type "banano" and names found in ExtraGlobalVars produce no output. In debug mode
	 * a header comment and a newline after each piece are added; otherwise the whole function
	 * comes out on one line.
	 */
	public String Build(int BuildFor) {
		StringBuilder SB = new StringBuilder();
		String eol = "";
		if (BA.debugMode) {
			eol = "\n";
			SB.append("/* =========================== " + ModuleName + "  =========================== */\n");
		}
		// MAIN gives "banano_<module>". Others give "banano_<lib>_<module>", so module "Page" in
		// library "mylib" yields "function banano_mylib_page() {".
		if (TypeModule.equals("MAIN")) {
			SB.append("function banano_" + ModuleName.toLowerCase() + "() {" + eol);
		} else {
			SB.append("function banano_" + this.LibName() + "_" + ModuleName.toLowerCase() + "() {" + eol);
		}
		// In a class, Self is bound to the instance. Other module types only declare it.
		if (TypeModule.equals("CLASS")) {
			SB.append("var " + BANano.Self + "=this;" + eol);
		} else {
			SB.append("var " + BANano.Self + ";" + eol);
		}
		if (BuildFor == 1) {
			for (Map.Entry<String, BANanoVariable> entry : GlobalVariables.entrySet()) {
				String mLine = entry.getValue().GlobalOriginalLine;
				if (entry.getValue().getB4JType().equals("banano")) {
				} else {
					String properLine = mLine;
					String builtLine = entry.getValue().PrevBuild;
					if (ExtraGlobalVars.containsKey(entry.getValue().getB4JName())) {
					} else {
						if (BA.debugMode) {
							if (!properLine.equals(mLine)) {
								SB.append("// " + mLine + eol);
							}
						}
						SB.append(builtLine + eol);
					}
				}
			}
		} else {
			for (Map.Entry<String, BANanoVariable> entry : GlobalVariables.entrySet()) {
				String mLine = entry.getValue().GlobalOriginalLine;
				if (entry.getValue().getB4JType().equals("banano")) {
				} else {
					String properLine = mLine;
					String builtLine = entry.getValue().Build(this.TypeModule.equals("CLASS"));
					if (ExtraGlobalVars.containsKey(entry.getValue().getB4JName())) {
					} else {
						if (BA.debugMode) {
							if (!properLine.equals(mLine)) {
								SB.append("// " + mLine + eol);
							}
						}
						SB.append(builtLine + eol);
					}
				}
			}
		}
		for (Map.Entry<String, BANanoMethod> entry : Methods.entrySet()) {
			if (entry.getValue().B4JName.toLowerCase().endsWith("wait")) {
				// wait methods are not generated for this build target
				if (BuildFor == 1) {
					continue;
				}
			}
			SB.append(entry.getValue().Build(BuildFor) + eol);
		}
		// Layout loaders go inside the function, after the methods, so they share its scope.
		for (Map.Entry<String, String> entry : LayoutLoaders.entrySet()) {
			SB.append(entry.getValue() + eol);
		}

		SB.append("}" + eol);

		// Inline JavaScript is written after the closing brace, outside the module function, with
		// its {~n} keys expanded first.
		for (Map.Entry<String, String> entry : ExtraJSMap.entrySet()) {
			String s = GetJSSmartString(entry.getValue());
			// A block whose expanded text starts with an apostrophe, which Clean treats as the
			// start of a comment, is left out.
			if (s.trim().startsWith("'")) {
				continue;
			}
			SB.append(s + eol);
		}

		for (Map.Entry<String, String> entry : ExtraCSSMap.entrySet()) {
			String s = GetCSSSmartString(entry.getValue());
			if (s.trim().startsWith("'")) {
				continue;
			}
			// CSS is appended to the shared BANano.CSS buffer with no separator, not to the
			// returned string.
			BANano.CSS.append(s);
		}

		return SB.toString();
	}
	
	public String LibName() {
		if (this.FromB4XLibName.equals("BANanoApp"))
			return this.libName;	
		return this.FromB4XLibName.toLowerCase();
	}

	/**
	 * BuildLines must fill Lines first, because extraction only walks Lines.
	 */
	public void Prepare() {
		BuildLines();
		ExtractMethodsAndGlobalVariables();
	}
	
	/**
	 * Returns false when the module carries an uncommented "#ExcludeFromLibrary: True". Lines then
	 * stay empty and no methods are extracted.
	 */
	public boolean PrepareForLib() {
		if (BuildLinesForLib()) {
			ExtractMethodsAndGlobalVariables();
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Each {~n} key found in the text is replaced by its stored expression after that expression
	 * has been tokenised and run through ProcessLine. Then ~BR~ becomes a real newline. For
	 * example, "a{~3}b" with {~3} stored as "x" becomes "a", the processed text of "x", then "b".
	 */
	protected String GetJSSmartString(String ret) {
		for (String v1 : ExtractSmartVariables(ret)) {
			BANanoLine line = BuildLineForSmartStringVariable(SmartStringVariables.get(v1));
			String v2 = line.ProcessLine("", "", true);
			ret = ret.replace(v1, v2);
		}
		
		ret = ret.replace("~BR~", "\n");
		return ret;
	}

	protected String GetPHPSmartString(String ret) {
		for (String v1 : ExtractSmartVariables(ret)) {
			BANanoLine line = BuildLineForSmartStringVariable(SmartStringVariables.get(v1));
			String v2 = line.ProcessLine("", "", true);
			ret = ret.replace(v1, v2);
		}
		
		ret = ret.replace("~BR~", "\n");
		return ret;
	}
	
	/**
	 * Same expansion as the JavaScript form, but ~BR~ is dropped rather than turned into a
	 * newline, so the CSS stays on one line.
	 */
	protected String GetCSSSmartString(String ret) {
		for (String v1 : ExtractSmartVariables(ret)) {
			BANanoLine line = BuildLineForSmartStringVariable(SmartStringVariables.get(v1));
			String v2 = line.ProcessLine("", "", true);
			ret = ret.replace(v1, v2);
		}
		ret = ret.replace("~BR~", "");
		return ret;
	}


	/**
	 * The non-greedy match splits "{~1}{~2}" into two keys. A key that appears twice is listed
	 * twice, but the first replace already removes every copy, so the second pass changes nothing.
	 */
	protected List<String> ExtractSmartVariables(String str) {
		List<String> res = new ArrayList<String>();
		Pattern pt = Pattern.compile(Pattern.quote("{~") + "(.*?)" + Pattern.quote("}"));
		Matcher m = pt.matcher(str);
		while (m.find()) {
			res.add("{~" + m.group(1) + "}");
		}
		return res;
	}

	/**
	 * CleanedLine is lowercased, so "Private Sub" matches here. Lines outside any sub, such as
	 * attributes, are not kept in any method.
	 */
	protected void ExtractMethodsAndGlobalVariables() {
		String currentMethod = "";
		BANanoMethod m = null;
		for (int i = 0; i < Lines.size(); i++) {
			BANanoLine l = Lines.get(i);
			String line = l.CleanedLine;
			if (line.startsWith("sub ") || line.startsWith("private sub ") || line.startsWith("public sub ")) {
				int iSub = line.indexOf("sub ");
				int iBracket = line.indexOf("(");

				// "private sub foo(a as int)" yields "foo" from between "sub " and the bracket.
				if (iBracket >= 0) {
					currentMethod = line.substring(iSub + 4, iBracket).trim();
				} else {
					// no parameters: the name ends at the next blank
					int iBlank = line.indexOf(" ", iSub + 5);
					if (iBlank >= 0) {
						currentMethod = line.substring(iSub + 4, iBlank).trim();
					} else {
						currentMethod = line.substring(iSub + 4).trim();
					}

				}
				m = new BANanoMethod(currentMethod, this.ModuleName, this.TypeModule);
				// Only a "private" prefix sets IsPrivate. Bare and public subs are treated alike.
				if (line.startsWith("private")) {
					m.IsPrivate = true;
				} else {
					m.IsPrivate = false;
				}
				l.methodName = currentMethod;
				l.IsMethodDeclaration = true;
				m.Lines.add(l);
				// These subs never enter Methods. The globals subs still have their lines handed
				// to ExtractGlobalVariables at end sub. TypeModule is only set when still empty,
				// so a MAIN module stays MAIN.
				switch (currentMethod.toLowerCase()) {
				case "application_error":
					m.Ignore = true;
					break;
				case "appstart":
					m.Ignore = true;
					break;
				case "process_globals":
					if (this.TypeModule.equals("")) {
						this.TypeModule = "MODULE";
					}
					m.IsGlobalMethod = true;
					m.Ignore = true;
					break;
				case "class_globals":
					if (this.TypeModule.equals("")) {
						this.TypeModule = "CLASS";
					}
					m.IsGlobalMethod = true;
					m.Ignore = true;
					break;
				}

			} else if (line.startsWith("end sub")) {
				l.methodName = currentMethod;
				if (m.Ignore == false) {
					// Keyed by lowercased name, so a later sub with the same name replaces the
					// earlier one while keeping its first position in the map.
					Methods.put(currentMethod.toLowerCase(), m);
				}
				if (m.IsGlobalMethod) {
					ExtractGlobalVariables(m);
				}
				currentMethod = "";
			} else {
				if (currentMethod.equals("") == false) {
					l.methodName = currentMethod;
					m.Lines.add(l);
				}
			}
		}
	}

	/**
	 * Converts each method in the order it was found.
	 */
	public void Convert() {
		for (Map.Entry<String, BANanoMethod> entry : Methods.entrySet()) {
			entry.getValue().Convert();
		}
	}

	protected void ExtractGlobalVariables(BANanoMethod m) {
		BANanoLine bl;
		// Starts at 1 to skip the sub declaration line that opens the method.
		for (int i = 1; i < m.Lines.size(); i++) {
			bl = m.Lines.get(i);
			bl.ProcessLineGlobalVariables();
		}
	}

	protected void BuildLines() {
		if (FilePath.equals("")) {
			BuildLinesFromString(this.TypeDeclaration);
			return;
		}
		BufferedReader br = null;
		File file = new File(FilePath);
		try {

			br = new BufferedReader(new FileReader(file));
			String line;
			StringBuilder sb = new StringBuilder();

			// Each line gets a trailing blank before its newline. ExtractSmartStrings strips that
			// blank again, and the continuation check depends on the " _" ending it leaves.
			while ((line = br.readLine()) != null) {
				sb.append(line + " " + "\n");
			}
			BuildLinesFromString(sb.toString());

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
		protected boolean BuildLinesForLib() {	
		boolean include = true;
		if (FilePath.equals("")) {
			BuildLinesFromString(this.TypeDeclaration);
			return true;
		}
		BufferedReader br = null;
		File file = new File(FilePath);
		try {

			br = new BufferedReader(new FileReader(file));
			String line;
			StringBuilder sb = new StringBuilder();

			// The whole file is still read and joined. The include flag only decides whether it is
			// parsed.
			while ((line = br.readLine()) != null) {
				if (line.trim().startsWith("'") == false) {
					if (line.toLowerCase().contains("#excludefromlibrary")) {
						// Tabs become blanks and runs of blanks collapse. "#ExcludeFromLibrary:
						// True" then matches, but "#ExcludeFromLibrary:True" with no blank does
						// not.
						String setting = line.toLowerCase().replace("\t", " ");
						while (true) {
							if (setting.indexOf("  ") >= 0) {
								setting = setting.replace("  ", " ");
							} else {
								break;
							}
						}
						if (setting.contains("#excludefromlibrary: true")) {
							// don't read this file, go to next file
							include = false;
						}
					}
				}
				sb.append(line + " " + "\n");
			}
			if (include) {
				BuildLinesFromString(sb.toString());
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return include;
	}

	protected void BuildLinesFromString(String sources) {
		String line = sources;
		String fullLine = "";
		int lineNumber = 0;
		// protect the jQuery "$" string from the smart string parsing
		line = line.replace("\"$\"", "\"SPECIALJQUERYDOLLAR\"");
		// Inline blocks are cut out before strings, so quotes inside JavaScript, CSS or PHP are
		// not taken as literals. Smart strings go before plain strings because their delimiters
		// contain a quote.
		line = ExtractJavascript(line);
		line = ExtractCSS(line);
		line = ExtractPHP(line);
		line = ExtractSmartStrings(line, "$\"", "\"$");
		line = ExtractStrings(line, "\"", "\"");
		String[] _lines = line.split("\n");
		for (int i = 0; i < _lines.length; i++) {
			fullLine = _lines[i];
			int breaks = fullLine.split("~NL~", -1).length - 1;
			fullLine = fullLine.replace("~NL~", "");
			if (fullLine.contains("@EndOfDesignText@")) {
				// Lines after "@EndOfDesignText@" are numbered from 1, and the marker line keeps
				// the running count. Lines before it are all numbered 0. Each line gets a
				// "number;" prefix, which is later read back as LineNumber. A line that holds a
				// cut-out block also counts the line breaks that the block took with it.
				fullLine = lineNumber + ";" + fullLine;
				lineNumber = 1;
			} else if (lineNumber > 0) {
				fullLine = lineNumber + ";" + fullLine;
				lineNumber += 1 + breaks;
			} else {
				fullLine = lineNumber + ";" + fullLine;
			}
			_lines[i] = fullLine;
		
		}
		line = String.join("\n", _lines);
		// Tabs become blanks and runs collapse here, so the " _" continuation checks below see
		// single blanks.
		line = line.replace("\t", " ");
		while (true) {
			if (line.indexOf("  ") >= 0) {
				line = line.replace("  ", " ");
			} else {
				break;
			}
		}
		_lines = line.split("\n");
		List<String> lol = new LinkedList<String>(Arrays.asList(_lines));
		String prevLine = "";
		// Joins each line ending in an underscore with the next one, dropping the next line's "n;"
		// prefix so the joined line keeps the first number. i-- rechecks the result for a further
		// continuation. The last line is never joined. When a dot touches the joint, whitespace on
		// both sides goes, so "a. _" and " Foo" become "a.Foo"; otherwise "x = a + _" and " b"
		// become "x = a + b".
		for (int i = 0; i < lol.size(); i++) {
			String currentLine = Clean(lol.get(i));
			if (currentLine.endsWith(" _") && i < lol.size() - 1) {
				currentLine = currentLine.substring(0, currentLine.length() - 1);

				fullLine = lol.get(i + 1);
				int iSC = fullLine.indexOf(";") + 1;
				String str2 = fullLine.substring(iSC);

				if (currentLine.trim().endsWith(".") || str2.trim().startsWith(".")) {
					prevLine = rtrim(currentLine) + ltrim(str2);
				} else {
					prevLine = rtrim(currentLine) + str2;
				}

				lol.set(i, prevLine);
				lol.remove(i + 1);
				i--;
			} else if (currentLine.endsWith(" _ ") && i < lol.size() - 1) {
				currentLine = currentLine.substring(0, currentLine.length() - 2);
				fullLine = lol.get(i + 1);
				int iSC = fullLine.indexOf(";") + 1;
				String str2 = fullLine.substring(iSC);
				if (currentLine.trim().endsWith(".") || str2.trim().startsWith(".")) {
					prevLine = rtrim(currentLine) + ltrim(str2);
				} else {
					prevLine = rtrim(currentLine) + str2;
				}

				lol.set(i, prevLine);
				lol.remove(i + 1);
				i--;
			}
		}
		line = String.join("\n", lol.toArray(new String[0]));
		_lines = line.split("\n");
		// The "n;" prefix is always the first semicolon on the line, since literals were already
		// replaced by keys.
		for (int i = 0; i < _lines.length; i++) {
			BANanoLine l = new BANanoLine(this, "", false);
			fullLine = _lines[i];
			int iSC = fullLine.indexOf(";");
			l.LineNumber = Integer.valueOf(fullLine.substring(0, iSC));
			fullLine = fullLine.substring(iSC + 1);
			// OriginalLine keeps the original case. CleanedLine and Words are lowercased, with
			// comments cut off.
			l.OriginalLine = fullLine;
			fullLine = fullLine.toLowerCase();
			while (true) {
				if (fullLine.indexOf("  ") >= 0) {
					fullLine = fullLine.replace("  ", " ");
				} else {
					break;
				}
			}
			l.CleanedLine = Clean(fullLine);
			// Operators get blanks around them. "a<>b" first becomes "a <  > b", and that
			// two-blank form is turned into " != "; "<=" and ">=" work the same way. "&" is
			// rewritten as "+".
			fullLine = fullLine.replace("=", " = ").replace("<", " < ").replace(">", " > ")
					.replace("<  >", " != ").replace("<  =", " <= ").replace(">  =", " >= ")
					.replace("+", " + ").replace("&", " + ")
					.replace("*", " * ").replace("/", " / ").replace("^", " ^ ")
					.replace("-", " - ")
					.replace(".", " . ").replace(",", " , ").replace(":", " : ")
					.replaceAll("\\(", " \\( ").replaceAll("\\)", " \\) ");
			while (true) {
				if (fullLine.indexOf("  ") >= 0) {
					fullLine = fullLine.replace("  ", " ");
				} else {
					break;
				}
			}
			fullLine = Clean(fullLine);
			String[] words = fullLine.split("[\\s]");
			for (int k = 0, wordLength = words.length; k < wordLength; k++) {
				String w = words[k];
				if (w.trim().equals("") == false) {
					String word = w;
					// The dot spacing split "1.5" into "1", ".", "5", and this rejoins them into
					// "1.5". "-.5" is rejoined the same way. A dot that ends the line yields "1.".
					if (word.equals(".") && k < wordLength && l.Words.size() > 0) {
						String lastWord = l.Words.get(l.Words.size() - 1);
						char firstChar = lastWord.charAt(0);
						if (Character.isDigit(firstChar) || lastWord.startsWith("-")) {
							if (k + 1 < wordLength) {
								if (Character.isDigit(words[k + 1].charAt(0))) {
									word = lastWord + "." + words[k + 1];
									l.Words.remove(l.Words.size() - 1);
									k++;
								}
							} else {
								word = lastWord + ".";
							}
						}
					}
					l.Words.add(word);
				}
			}
			Lines.add(l);
		}
	}

	/**
	 * Tokenises one ${...} expression the same way BuildLinesFromString tokenises a line, but
	 * without a line number and without spacing ":". The line is tagged with the module's globals
	 * sub. For example, "name.length" gives the words "name", ".", "length".
	 */
	protected BANanoLine BuildLineForSmartStringVariable(String expression) {
		BANanoLine l = new BANanoLine(this, "", false);
		if (TypeModule.equals("CLASS")) {
			l.methodName = "class_globals";
		} else {
			l.methodName = "process_globals";
		}

		String fullLine = expression;
		l.OriginalLine = fullLine;
		fullLine = fullLine.toLowerCase();
		while (true) {
			if (fullLine.indexOf("  ") >= 0) {
				fullLine = fullLine.replace("  ", " ");
			} else {
				break;
			}
		}
		l.CleanedLine = Clean(fullLine);
		fullLine = fullLine.replace("=", " = ").replace("<", " < ").replace(">", " > ").replace("<  >", " != ")
				.replace("<  =", " <= ").replace(">  =", " >= ").replace("+", " + ").replace("&", " + ")
				.replace("*", " * ").replace("/", " / ").replace("^", " ^ ")
				.replace("-", " - ").replace(".", " . ").replace(",", " , ")
				.replaceAll("\\(", " \\( ").replaceAll("\\)", " \\) ");
		while (true) {
			if (fullLine.indexOf("  ") >= 0) {
				fullLine = fullLine.replace("  ", " ");
			} else {
				break;
			}
		}
		fullLine = Clean(fullLine);
		String[] words = fullLine.split("[\\s]");

		for (int k = 0, wordLength = words.length; k < wordLength; k++) {
			String w = words[k];
			if (w.trim().equals("") == false) {
				String word = w;
				if (word.equals(".") && k < wordLength && l.Words.size() > 0) {
					String lastWord = l.Words.get(l.Words.size() - 1);
					char firstChar = lastWord.charAt(0);
					if (Character.isDigit(firstChar) || lastWord.startsWith("-")) {
						char nextChar = words[k + 1].charAt(0);
						if (Character.isDigit(nextChar)) {
							word = lastWord + "." + words[k + 1];
							l.Words.remove(l.Words.size() - 1);
							k++;
						}
					}
				}
				l.Words.add(word);
			}
		}
		return l;
	}

	/**
	 * Markers are searched in a lowercased copy while text is cut from the original. The same
	 * replacement is applied to both so their positions stay aligned. A block's text starts right
	 * after the keyword, so the smart form needs "smart" attached to it, as in "#If
	 * JavascriptSmart".
	 */
	protected String ExtractJavascript(String strP) {
		String start = "#if javascript";
		String ending = "#end if";
		String jsBlock = "";
		int jsStart = -1;
		int jsEnd = -1;
		String lower = strP.toLowerCase();
		String newStr = strP;
		String ToBeReplace = "";
		int Ending = ending.length();
		int Starting = start.length();
		jsStart = lower.indexOf(start);
		while (jsStart >= 0) {
			jsEnd = lower.indexOf(ending, jsStart + 1);
			jsBlock = newStr.substring(jsStart + Starting, jsEnd);
			if (jsBlock.toLowerCase().startsWith("smart")) {
				jsBlock = jsBlock.substring(5);
				// A ${ right after a quote is renamed to ~VV~, so PrepareVars3 passes over it and
				// PrepareVars4 takes it. Both leave a bare {~n} key.
				jsBlock = jsBlock.replace("\"${", "\"~VV~");
				jsBlock = jsBlock.replaceAll("\r\n", "~BR~");
				jsBlock = jsBlock.replaceAll("\n", "~BR~");
				jsBlock = PrepareVars3(jsBlock, "${", "}");
				jsBlock = PrepareVars4(jsBlock, "~VV~", "}");
				ExtraJSMap.put("ù{" + JSCounter + "}ù", jsBlock);
			} else {
				ExtraJSMap.put("ù{" + JSCounter + "}ù", jsBlock);
			}
			// The line breaks inside the cut text are kept beside the marker so that the numbering
			// of later lines holds.
			String breaks = LineBreaks(newStr.substring(jsStart, jsEnd));
			newStr = newStr.substring(0, jsStart) + " ù{" + JSCounter + "}ù " + breaks + newStr.substring(jsEnd + Ending);
			ToBeReplace = lower.substring(0, jsStart);
			ToBeReplace = ToBeReplace + " ù{" + JSCounter + "}ù " + breaks;
			ToBeReplace = ToBeReplace + lower.substring(jsEnd + Ending);
			lower = ToBeReplace;
			ToBeReplace = "";
			// The search restarts from the start of the updated copy. The block just handled is
			// now a marker, so the next match is the next block.
			jsStart = lower.indexOf(start);
			JSCounter++;
		}
		return newStr;
	}

	/**
	 * Works like ExtractJavascript, but with "#if php" and markers of the form "ùP{n}Pù".
	 */
	protected String ExtractPHP(String strP) {
		String start = "#if php";
		String ending = "#end if";
		String jsBlock = "";
		int jsStart = -1;
		int jsEnd = -1;
		String lower = strP.toLowerCase();
		String newStr = strP;
		String ToBeReplace = "";
		int Ending = ending.length();
		int Starting = start.length();
		jsStart = lower.indexOf(start);
		while (jsStart >= 0) {
			jsEnd = lower.indexOf(ending, jsStart + 1);
			jsBlock = newStr.substring(jsStart + Starting, jsEnd);
			if (jsBlock.toLowerCase().startsWith("smart")) {
				jsBlock = jsBlock.substring(5);
				jsBlock = jsBlock.replace("\"${", "\"~VV~");
				jsBlock = jsBlock.replaceAll("\r\n", "~BR~");
				jsBlock = jsBlock.replaceAll("\n", "~BR~");
				jsBlock = PrepareVars3(jsBlock, "${", "}");
				jsBlock = PrepareVars4(jsBlock, "~VV~", "}");
				ExtraPHPMap.put("ùP{" + PHPCounter + "}Pù", jsBlock);
			} else {
				ExtraPHPMap.put("ùP{" + PHPCounter + "}Pù", jsBlock);
			}
			String breaks = LineBreaks(newStr.substring(jsStart, jsEnd));
			newStr = newStr.substring(0, jsStart) + " ùP{" + PHPCounter + "}Pù " + breaks + newStr.substring(jsEnd + Ending);
			ToBeReplace = lower.substring(0, jsStart);
			ToBeReplace = ToBeReplace + " ùP{" + PHPCounter + "}Pù " + breaks;
			ToBeReplace = ToBeReplace + lower.substring(jsEnd + Ending);
			lower = ToBeReplace;
			ToBeReplace = "";
			jsStart = lower.indexOf(start);
			PHPCounter++;
		}
		return newStr;
	}
	
	/**
	 * Works like ExtractJavascript, with markers of the form "ùC{n}Cù".
	 */
	protected String ExtractCSS(String strP) {
		String start = "#if css";
		String ending = "#end if";
		String jsBlock = "";
		int jsStart = -1;
		int jsEnd = -1;
		String lower = strP.toLowerCase();
		String newStr = strP;
		String ToBeReplace = "";
		int Ending = ending.length();
		int Starting = start.length();
		jsStart = lower.indexOf(start);
		while (jsStart >= 0) {
			jsEnd = lower.indexOf(ending, jsStart + 1);
			jsBlock = newStr.substring(jsStart + Starting, jsEnd);
			if (jsBlock.toLowerCase().startsWith("smart")) {
				jsBlock = jsBlock.substring(5);
				jsBlock = jsBlock.replace("\"${", "\"~VV~");
				jsBlock = jsBlock.replaceAll("\r\n", "~BR~");
				jsBlock = jsBlock.replaceAll("\n", "~BR~");
				jsBlock = PrepareVars3(jsBlock, "${", "}");
				jsBlock = PrepareVars4(jsBlock, "~VV~", "}");
				ExtraCSSMap.put("ùC{" + CSSCounter + "}Cù", jsBlock);
			} else {
				// css cannot handle carriage returns
				jsBlock = jsBlock.replaceAll("\r\n", "");
				jsBlock = jsBlock.replaceAll("\n", "");
				jsBlock = jsBlock.replace("\t", " ");
				while (true) {
					if (jsBlock.indexOf("  ") >= 0) {
						jsBlock = jsBlock.replace("  ", " ");
					} else {
						break;
					}
				}
				ExtraCSSMap.put("ùC{" + CSSCounter + "}Cù", jsBlock);
			}
			String breaks = LineBreaks(newStr.substring(jsStart, jsEnd));
			newStr = newStr.substring(0, jsStart) + " ùC{" + CSSCounter + "}Cù " + breaks + newStr.substring(jsEnd + Ending);
			ToBeReplace = lower.substring(0, jsStart);
			ToBeReplace = ToBeReplace + " ùC{" + CSSCounter + "}Cù " + breaks;
			ToBeReplace = ToBeReplace + lower.substring(jsEnd + Ending);
			lower = ToBeReplace;
			ToBeReplace = "";
			jsStart = lower.indexOf(start);
			CSSCounter++;
		}
		return newStr;
	}

	// A block or smart string that is cut out takes its line breaks with it. Each one is kept as a
	// "~NL~" beside the block's marker, which BuildLinesFromString counts and drops while it numbers
	// the lines, so the lines after the block keep their numbers.
	protected String LineBreaks(String cut) {
		// "a\nb\nc" splits into 3 parts, giving two ~NL~. The -1 limit keeps trailing empty parts,
		// so a final newline also counts.
		return "~NL~".repeat(cut.split("\n", -1).length - 1);
	}

	/**
	 * Turns $"..."$ into a quoted JavaScript concatenation stored under "{n}", with counter
	 * restarting at 0. For example, $"Hi ${name}!"$ stores Hi " + {~0} + "! under {0}, stores
	 * "name" under {~0}, and leaves " {0} " in the source.
	 */
	protected String ExtractSmartStrings(String strP, String start, String ending) {
		int found = 0;
		int Starting = 0;
		int Ending = 0;
		String sQuote;
		// Applied to the whole source, so a ${ that follows any quote, including the opening $" of
		// a smart string, is handled later by PrepareVars2.
		strP = strP.replace("\"${", "\"~VV~");
		found = strP.indexOf(start);
		Ending = strP.indexOf(ending, found + 1);
		Starting = ending.length();
		counter = 0;
		while (found >= 0 && Ending >= 0) {
			sQuote = strP.substring(found, Ending + Starting);
			sQuote = sQuote.replace("$\"", "");
			sQuote = sQuote.replace("\"$", "");
			// Its backslashes are doubled first, so each stands for itself in the JavaScript literal.
			sQuote = sQuote.replace("\\", "\\\\");
			// Each double quote becomes \" so it survives inside the literal.
			sQuote = sQuote.replaceAll("\"", "\\\\\"");
			sQuote = sQuote.replaceAll("\r\n", "~BR~");
			// The blank that BuildLines adds at the end of each line is not part of the text.
			sQuote = sQuote.replaceAll(" ?\n", "~BR~");
			sQuote = PrepareVars1(sQuote, "${", "}");
			sQuote = PrepareVars2(sQuote, "~VV~", "}");
			Strings.put("{" + counter + "}", sQuote);
			strP = strP.substring(0, found) + " {" + counter + "} " + LineBreaks(strP.substring(found, Ending)) + strP.substring(Ending + Starting);
			found = strP.indexOf(start);
			Ending = strP.indexOf(ending, found + 1);
			counter++;
		}
		return strP;
	}

	/**
	 * Replaces each ${expr} with `" + {~n} + "`, so the expression splices into the surrounding
	 * quoted literal. With varCounter at 5, "a ${X} b" becomes `a " + {~5} + " b` and {~5} stores
	 * "x".
	 */
	protected String PrepareVars1(String sP, String start, String ending) {
		int found = 0;
		int Ending = 0;
		int Starting = ending.length();
		String sV = "";
		found = sP.indexOf(start);
		Ending = sP.indexOf(ending, found + 1);
		while (found >= 0 && Ending >= 0) {
			sV = sP.substring(found, Ending + Starting);
			sV = sV.replace("${", "");
			sV = sV.replace("}", "");
			sV = sV.toLowerCase();
			SmartStringVariables.put("{~" + varCounter + "}", sV);
			sP = sP.substring(0, found) + "\" + {~" + varCounter + "} + \"" + sP.substring(Ending + Starting);
			found = sP.indexOf(start);
			Ending = sP.indexOf(ending, found + 1);
			varCounter++;
		}
		return sP;
	}

	/**
	 * Same splice as PrepareVars1, for expressions marked ~VV~ instead of ${.
	 */
	protected String PrepareVars2(String sP, String start, String ending) {
		int found = 0;
		int Ending = 0;
		int Starting = ending.length();
		String sV = "";
		found = sP.indexOf(start);
		Ending = sP.indexOf(ending, found + 1);
		while (found >= 0 && Ending >= 0) {
			sV = sP.substring(found, Ending + Starting);
			sV = sV.replace("~VV~", "");
			sV = sV.replace("}", "");
			sV = sV.toLowerCase();
			SmartStringVariables.put("{~" + varCounter + "}", sV);
			sP = sP.substring(0, found) + "\" + {~" + varCounter + "} + \"" + sP.substring(Ending + Starting);
			found = sP.indexOf(start);
			Ending = sP.indexOf(ending, found + 1);
			varCounter++;
		}
		return sP;
	}

	/**
	 * Leaves a bare {~n} with no quote splicing, because inline blocks are not inside a literal.
	 * GetJSSmartString later substitutes the processed expression.
	 */
	protected String PrepareVars3(String sP, String start, String ending) {
		int found = 0;
		int Ending = 0;
		int Starting = ending.length();
		String sV = "";
		found = sP.indexOf(start);
		Ending = sP.indexOf(ending, found + 1);
		while (found >= 0 && Ending >= 0) {
			sV = sP.substring(found, Ending + Starting);
			sV = sV.replace("${", "");
			sV = sV.replace("}", "");
			sV = sV.toLowerCase();
			SmartStringVariables.put("{~" + varCounter + "}", sV);
			sP = sP.substring(0, found) + "{~" + varCounter + "}" + sP.substring(Ending + Starting);
			found = sP.indexOf(start);
			Ending = sP.indexOf(ending, found + 1);
			varCounter++;
		}
		return sP;
	}

	/**
	 * Bare {~n} substitution, as in PrepareVars3, for ~VV~ expressions.
	 */
	protected String PrepareVars4(String sP, String start, String ending) {
		int found = 0;
		int Ending = 0;
		int Starting = ending.length();
		String sV = "";
		found = sP.indexOf(start);
		Ending = sP.indexOf(ending, found + 1);
		while (found >= 0 && Ending >= 0) {
			sV = sP.substring(found, Ending + Starting);
			sV = sV.replace("~VV~", "");
			sV = sV.replace("}", "");
			sV = sV.toLowerCase();
			SmartStringVariables.put("{~" + varCounter + "}", sV);
			sP = sP.substring(0, found) + "{~" + varCounter + "}" + sP.substring(Ending + Starting);
			found = sP.indexOf(start);
			Ending = sP.indexOf(ending, found + 1);
			varCounter++;
		}
		return sP;
	}
	
	protected String ExtractStrings(String strP, String start, String ending) {
		String sFilestrP = strP;
		int found = 0;
		int Ending = 0;
		int Starting = 0;
		String sQuote;
		found = sFilestrP.indexOf(start);
		Ending = sFilestrP.indexOf(ending, found + 1);
		// If a line break lies between a quote and the next quote, that pair is not a literal. The
		// opening moves to the closing quote and the search runs again, so a lone quote never
		// swallows text across lines.
		int nl = sFilestrP.indexOf("\n", found + 1);
		while (nl > found && nl < Ending && nl >= 0 && found >= 0 && Ending >= 0) {
			found = Ending;
			Ending = sFilestrP.indexOf(ending, found + 1);
			nl = sFilestrP.indexOf("\n", found + 1);
		}
		Starting = ending.length();
		while (found >= 0 && Ending >= 0) {
			// The stored text excludes both quotes. Its markers are wrapped in ~¨ so that adjacent
			// literals can be found below.
			sQuote = sFilestrP.substring(found + 1, Ending + Starting - 1);
			// Its backslashes are doubled, so each stands for itself in the JavaScript literal.
			sQuote = sQuote.replace("\\", "\\\\");
			sQuote = sQuote.replaceAll("\r\n", "\\n");
			Strings.put("{" + counter + "}", sQuote);

			sFilestrP = sFilestrP.substring(0, found) + "~¨{" + counter + "}~¨"
					+ sFilestrP.substring(Ending + Starting);
			found = sFilestrP.indexOf(start);
			Ending = sFilestrP.indexOf(ending, found + 1);
			nl = sFilestrP.indexOf("\n", found + 1);
			while (nl > found && nl < Ending && nl >= 0 && found >= 0 && Ending >= 0) {
				found = Ending;
				Ending = sFilestrP.indexOf(ending, found + 1);
				nl = sFilestrP.indexOf("\n", found + 1);
			}
			counter++;
		}
		// merge adjacent strings (an escaped quote inside a string) into one entry
		found = sFilestrP.indexOf("}~¨~¨{");
		// Two literals written back to back, such as "a""b", leave ~¨{0}~¨~¨{1}~¨. They merge into
		// a new key holding a\"b, and the old keys are removed.
		while (found > 0) {
			String sKey1 = "}";
			String sKey2 = "{";
			for (int i = found - 1; i >= 0; i--) {
				if (sFilestrP.charAt(i) != '{') {
					sKey1 = sFilestrP.substring(i, i + 1) + sKey1;
				} else {
					break;
				}
			}
			sKey1 = "{" + sKey1;
			// The "}~¨~¨{" separator is 6 characters, so reading starts at the second key's
			// digits.
			for (int i = found + 6; i < sFilestrP.length(); i++) {
				if (sFilestrP.charAt(i) != '}') {
					sKey2 = sKey2 + sFilestrP.substring(i, i + 1);
				} else {
					break;
				}
			}
			sKey2 = sKey2 + "}";

			String check1 = Strings.get(sKey1);
			String check2 = Strings.get(sKey2);
			Strings.remove(sKey1);
			Strings.remove(sKey2);

			sQuote = check1 + "\\\"" + check2;
			Strings.put("{" + counter + "}", sQuote);
			sFilestrP = sFilestrP.replace("~¨" + sKey1 + "~¨~¨" + sKey2 + "~¨", "~¨{" + counter + "}~¨");
			counter++;

			found = sFilestrP.indexOf("}~¨~¨{");
		}
		// The remaining ~¨ wrappers become blanks, leaving " {n} " in the source.
		sFilestrP = sFilestrP.replace("~¨", " ");
		return sFilestrP;

	}

	/**
	 * Strips only leading whitespace, as matched by the regex \s class.
	 */
	protected String ltrim(String src) {
		return leadingWhitespace.matcher(src).replaceAll("");
	}

	protected String rtrim(String src) {
		return trailingWhitespace.matcher(src).replaceAll("");
	}

	/**
	 * Returns the first index at or after i holding any of the given characters. It returns -1 for
	 * empty text, an empty set or no match.
	 */
	protected int indexOfAny(int i, String IfThis, char[] ArrayOfCharacters) {
		if (IfThis.equals("")) {
			return -1;
		}
		if (ArrayOfCharacters.length == 0) {
			return -1;
		}
		for (int j = i; j < IfThis.length(); j++) {
			char ch = IfThis.charAt(j);
			for (int k = 0; k < ArrayOfCharacters.length; k++) {
				if (ArrayOfCharacters[k] == ch) {
					return j;
				}
			}
		}
		return -1;
	}

	/**
	 * Cuts at the first apostrophe. Literals are already keys by then, so apostrophes inside
	 * strings do not count. The blank kept after a cut, as in "x = 1 'note" becoming "x = 1 ", is
	 * what the " _ " continuation check relies on.
	 */
	protected String Clean(String line) {
		int iPos;
		iPos = line.indexOf("'");
		if (iPos >= 0) {
			line = Left(line, iPos).trim();
			line += " ";
		} else {
			line = line.trim();
		}
		return line;
	}

	/**
	 * Splits on commas outside double quotes and keeps the quotes. The final segment is always
	 * added, so "" gives one empty item and `"a,b",c` gives `"a,b"` and "c".
	 */
	protected List<String> Splitter(String input) {

		List<String> result = new ArrayList<String>();

		boolean quoting = false;
		StringBuilder builder = new StringBuilder();

		for (char c : input.toCharArray()) {

			switch (c) {
			case '"':
				quoting = !quoting; // toggle state, the quote itself is kept
			default:
				builder.append(c);
				break;

			case ',':
				if (!quoting) {
					// not in quote, push current to the results, and advance to next
					result.add(builder.toString());
					builder = new StringBuilder();
					break;
				}
				builder.append(c);
				break;
			}
		}
		result.add(builder.toString());

		return result;

	}

	/**
	 * Returns "" when an apostrophe comes before strBefore. strAfter is searched from the start of
	 * the text. "dim x as int" with "dim" and "as" gives "x". Without strAfter, the trimmed rest
	 * after strBefore is returned.
	 */
	protected String ExtractBetween(String strTekst, String strBefore, String strAfter) {
		String str = "";
		int iBefore = strTekst.indexOf(strBefore);
		int iComment = strTekst.indexOf("'");
		if (iComment >= 0 && iComment < iBefore) {
			// variable referenced in comment !
			return str;
		}
		if (strTekst.indexOf(strAfter) == -1) {
			return strTekst.substring(strTekst.indexOf(strBefore) + strBefore.length()).trim();
		} else {
			return strTekst.substring(strTekst.indexOf(strBefore) + strBefore.length(), strTekst.indexOf(strAfter))
					.trim();
		}

	}

		
		/**
		 * Clamps Length to the text, so asking for more than the text returns the whole string.
		 */
		protected String Left(String Text, int Length) {
			if (Length>Text.length()) Length=Text.length();
			return Text.substring(0,Length);
		}
		
		protected String Right(String Text,int Length) {
			if (Length>Text.length()) Length=Text.length();
			return Text.substring(Text.length()-Length);
		}	
		
		/**
		 * Start is 1-based, so Mid("abcdef", 2, 3) returns "bcd".
		 */
		protected String Mid(String Text,int Start, int Length) {
			return Text.substring(Start-1, Start+Length-1);
		}	
		
		protected String Mid(String Text,int Start) {
			return Text.substring(Start-1);
		}	
		
		/**
		 * The delimiter is passed as the regex pattern, so characters such as "." keep their regex
		 * meaning.
		 */
		protected String[] Split(String Text, String Delimiter) {
			return Regex.Split(Delimiter, Text);
		}
		
		protected int Len(String Text) {
			return Text.length();
		}
		
		protected String Replace(String Text, String sFind, String sReplaceWith) {
			return Text.replace(sFind, sReplaceWith);
		}
		
		protected String Trim(String Text) {
			return Text.trim();
		}
		
		/**
		 * Unlike Mid, the result is a 0-based index, or -1 when not found.
		 */
		protected int Instr(String Text, String sFind) {
			return Text.indexOf(sFind);
		}
		
		protected int Instr(int iStart, String Text, String sFind) {
			return Text.indexOf(sFind, iStart);
		}	
		
		protected int InstrRev(String Text, String sFind) {
			return Text.lastIndexOf(sFind);
		}
		
}
