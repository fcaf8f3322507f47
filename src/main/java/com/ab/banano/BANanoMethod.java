/*
 * Holds one parsed B4J Sub and turns it into a JavaScript function assignment. Lines keeps the
 * declaration at index 0 and the body after it. Convert processes the lines in order, and Build
 * then writes the header, the parameters, one var statement for dimmed locals and each body line's
 * JavaScript, filtered by build target. Variables, the return value and the promise, fetch and
 * usage maps carry per-method state between those steps. The two clone methods copy much of that
 * state into a fresh object without the lines, and Build reads static settings from BANano and may
 * change NeedsAsync as it runs.
 */
package com.ab.banano;

import anywheresoftware.b4a.BA;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

@BA.Hide
public class BANanoMethod {
	/**
	 * Index 0 is the Sub declaration and the rest is the body; Build and Convert read index 0
	 * without a check, so an empty list makes them throw.
	 */
	protected List<BANanoLine>Lines = new ArrayList<BANanoLine>();
	protected String B4JName = "";
	protected String InModule = "";
	protected boolean IsPrivate = true;
	protected boolean Ignore = false;
	protected boolean IsGlobalMethod = false;
	/**
	 * Insertion order is kept, and Build uses it for both the parameter list and the var
	 * statement.
	 */
	protected Map<String, BANanoVariable> Variables = new LinkedHashMap<String, BANanoVariable>();
	protected List<Boolean>selects = new ArrayList<Boolean>();
	protected int selectTeller = -1;
	protected int parCounter = 0;
	protected boolean NeedsAsync = false;
	protected boolean HasReturnValue = false;
	protected BANanoVariable ReturnValue = new BANanoVariable();
	protected boolean IsPromise = false;
	protected Map<String, Boolean> PromiseHasThen = new LinkedHashMap<String, Boolean>();
	protected Map<String, Boolean> InPromiseThenElse = new LinkedHashMap<String, Boolean>();
	protected Map<String, Boolean> FetchHasThen = new LinkedHashMap<String, Boolean>();
	protected Map<String, Boolean> InFetchThenElse = new LinkedHashMap<String, Boolean>();
	protected String mTypeModule = "";
	/**
	 * Builds the copy with the no-argument constructor and fills new maps, but the map values,
	 * including the BANanoVariable objects, are the same instances. Lines, UsedBy and mTypeModule
	 * are not copied, so the clone starts with no lines and an empty type module.
	 */
	public BANanoMethod CloneForLib() {
		BANanoMethod c = new BANanoMethod();
		c.B4JName = B4JName;
		for (Entry<String, BANanoVariable> e : Variables.entrySet()) {
			c.Variables.put(e.getKey(), e.getValue());
		}
		c.InModule = InModule;
		c.IsGlobalMethod = IsGlobalMethod;
		c.IsPrivate = IsPrivate;
		c.NeedsAsync = NeedsAsync;
		c.HasReturnValue = HasReturnValue;
		c.ReturnValue = ReturnValue.Clone();
		c.IsPromise = IsPromise;
		for (Entry<String, Boolean> e : InPromiseThenElse.entrySet()) {
			c.InPromiseThenElse.put(e.getKey(), e.getValue());
		}
		for (Entry<String, Boolean> e : PromiseHasThen.entrySet()) {
			c.PromiseHasThen.put(e.getKey(), e.getValue());
		}
		for (Entry<String, Boolean> e : InFetchThenElse.entrySet()) {
			c.InFetchThenElse.put(e.getKey(), e.getValue());
		}
		for (Entry<String, Boolean> e : FetchHasThen.entrySet()) {
			c.FetchHasThen.put(e.getKey(), e.getValue());
		}
		c.NotUsed = NotUsed;
		c.IfLevel = IfLevel;
		c.ES6IfLevel = ES6IfLevel;
		c.LineForBuild = LineForBuild;
		return c;
	}
	/**
	 * Same copy as CloneForLib plus the UsedBy entries; each inner usage map is shared with the
	 * source, not copied.
	 */
	public BANanoMethod CloneForOPT() {
		BANanoMethod c = new BANanoMethod();
		c.B4JName = B4JName;
		for (Entry<String, BANanoVariable> e : Variables.entrySet()) {
			c.Variables.put(e.getKey(), e.getValue());
		}
		c.InModule = InModule;
		c.IsGlobalMethod = IsGlobalMethod;
		c.IsPrivate = IsPrivate;
		c.NeedsAsync = NeedsAsync;
		c.HasReturnValue = HasReturnValue;
		c.ReturnValue = ReturnValue.Clone();
		c.IsPromise = IsPromise;
		for (Entry<String, Boolean> e : InPromiseThenElse.entrySet()) {
			c.InPromiseThenElse.put(e.getKey(), e.getValue());
		}
		for (Entry<String, Boolean> e : PromiseHasThen.entrySet()) {
			c.PromiseHasThen.put(e.getKey(), e.getValue());
		}
		for (Entry<String, Boolean> e : InFetchThenElse.entrySet()) {
			c.InFetchThenElse.put(e.getKey(), e.getValue());
		}
		for (Entry<String, Boolean> e : FetchHasThen.entrySet()) {
			c.FetchHasThen.put(e.getKey(), e.getValue());
		}
		for (Entry<String, Map<String, Boolean>> e : UsedBy.entrySet()) {
			c.UsedBy.put(e.getKey(), e.getValue());
		}
		c.NotUsed = NotUsed;
		c.IfLevel = IfLevel;
		c.ES6IfLevel = ES6IfLevel;
		c.LineForBuild = LineForBuild;
		return c;
	}
	protected Map<String, Map<String, Boolean>>UsedBy = new LinkedHashMap<String, Map<String, Boolean>>();
	protected boolean NotUsed = false;
	protected int IfLevel = 0;
	protected int ES6IfLevel = -9999;
	protected int LineForBuild=0;
	/**
	 * Both constructors type the return value as a string and mark it as a method return variable.
	 */
	public BANanoMethod() {
		ReturnValue.setB4JType("string", false);
		ReturnValue.IsMethodReturnVariable = true;
	}
	public BANanoMethod(String name, String inModule, String TypeModule) {
		ReturnValue.setB4JType("string", false);
		ReturnValue.IsMethodReturnVariable = true;
		// Stored lower-cased, so the endsWith checks on "wait" and "_ready" and the emitted
		// function name all see lower case.
		B4JName = name.toLowerCase();
		InModule = inModule;
		mTypeModule = TypeModule;
	}
	/**
	 * Debug dump of the header, the declaration line if present, each variable and the return
	 * value, each built by its own ToString.
	 */
	public String ToString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("---- METHOD: " + B4JName + " (MODULE: " + InModule + ", ISPRIVATE: " + IsPrivate + ") ----\n");
		if (Lines.size() > 0) {
			sb.append("B4J DECLARE:\n");
			sb.append(Lines.get(0).ToString());
		}
		sb.append("INTERNAL VARS:\n");
		for (Entry<String, BANanoVariable> e : Variables.entrySet()) {
			sb.append(e.getValue().ToString());
		}
		sb.append("RETURNS: " + ReturnValue.ToString());
		
		sb.append("------------------------------\n");
		return sb.toString();
	}
	/**
	 * Each inner key is followed by a comma, so keys a and b under x print as "     x (a,b,)".
	 */
	public String ToStringUsedBy() {
		StringBuilder sb = new StringBuilder();
		sb.append("Method " + B4JName + ":\n");
		for (Entry<String, Map<String, Boolean>> e : UsedBy.entrySet()) {
			Map<String, Boolean> cv = e.getValue();
			sb.append("     " + e.getKey() + " (");
			Iterator<Entry<String, Boolean>> it = cv.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, Boolean> pair = it.next();
				sb.append(pair.getKey() + ",");
			}
			sb.append(")\n");
		}
		return sb.toString();
	}
	/**
	 * Target 0 emits every body line, 1 only lines whose ForBuild is 0 or 1, and 2 only those with
	 * 0 or 2. Any other value emits just the header, locals and closing brace.
	 */
	public String Build(int BuildFor) {
		// A NotUsed method is dropped only when dead-code removal is on during a build; otherwise
		// it is still emitted.
		if (BANano.mRemoveDeadCode && BANano.IsBuild == true && NotUsed == true) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		BANanoLine line = Lines.get(0);
		// Outside debug mode nl stays empty, so the whole function is written on one line.
		String nl = "";
		//In debug mode the original B4J line is written as a comment
		if (BA.debugMode) {
			nl = "\n";
			sb.append("// [" + line.LineNumber+ "] " + line.OriginalLine + nl);
		}
		if (!B4JName.toLowerCase().endsWith("wait") && NeedsAsync == true && !InModule.equalsIgnoreCase(BANano.b4jName)) {
			if (InModule.equalsIgnoreCase(BANano.b4jName)) {
				BA.LogError("WARNING: The method " + B4JName + " in (MODULE: Main) uses Wait functions, but doesn't end itself with wait()");
			}
			else {
				BA.LogError("WARNING: The method " + B4JName + " in (MODULE: " + InModule + ") uses Wait functions, but doesn't end itself with wait()");
			}
			BA.LogError("         This will not work if compiled to a libray. You should call the method:");
			BA.LogError("         " + B4JName + "Wait()");
		}
		// NeedsAsync is changed here and below, so a later Build call sees the value this call
		// left. A name ending in "wait" becomes async for every target except 1.
		if (B4JName.toLowerCase().endsWith("wait")) {
			NeedsAsync = true;
		}
		
		//Build target 1 never generates an async function
		if (BuildFor == 1) {
			NeedsAsync = false;
		}
		
		if (NeedsAsync == true) {
			if (BANano.mShowWarningsUnsupportedForOldBrowsers && B4JName.toLowerCase().endsWith("_ready") == false) {
				BA.LogError("[WARNING]: The method " + B4JName + " will not work in old browsers!");
			}
			// The error is only logged; the async function is still emitted.
			if (HasReturnValue) {
				BA.LogError("[ERROR] " + B4JName + " uses ...Wait() methods and can NOT have a return value!");
			}
			if (mTypeModule.equals("CLASS") == false) {
				sb.append("this." + B4JName.toLowerCase() + "=" + "async function(");
			}
			else {
				sb.append(BANano.Self + "." + B4JName.toLowerCase() + "=" + "async function(");
			}
		}
		else {
			if (mTypeModule.equals("CLASS") == false) {
				sb.append("this." + B4JName.toLowerCase() + "=" + "function(");
			}
			else {
				sb.append(BANano.Self + "." + B4JName.toLowerCase() + "=" + "function(");
			}
		}
		int par = 0;
		// Variables needing no Dim become parameters in map order; par only decides whether a
		// comma goes before the next name.
		for (Entry<String, BANanoVariable> e : Variables.entrySet()) {
			BANanoVariable cv = e.getValue();
			if (cv.NeedsDim == false) { //WE WILL ONLY ADD THE PAR'S THAT DON'T NEED A DIM
				if (par>0) { sb.append(","); }
				par=par+1;
				sb.append(cv.getJSNamePure());
			}
		}
		sb.append(") {" + nl);
		if (IsPromise) {
			sb.append("var _BANp = gBANp(arguments);" + nl);
		}
		// Non-class modules first point Self at this when it is still null, so body code that uses
		// Self works on the first call.
		if (mTypeModule.equals("CLASS") == false) { //FOR CLASSES WE DON'T NEED TO INIT
			sb.append("if (" + BANano.Self + "==null) " + BANano.Self + "=this;" + nl);
		}
		//Variables that need a Dim are declared with a single var statement
		String allLocalVars = "";
			// For two dimmed variables whose getJSNamePure names are x and y, this gives "var
			// x,y;". With none, no statement is written.
			for (Entry<String, BANanoVariable> e : Variables.entrySet()) {
				BANanoVariable cv = e.getValue();
				if (cv.NeedsDim == true) {
					if (allLocalVars.equals("")) {
						allLocalVars = "var " + cv.getJSNamePure();
					}
					else {
						allLocalVars = allLocalVars + "," + cv.getJSNamePure();
					}
				}
			}
			if (!allLocalVars.equals("")) {
				allLocalVars = allLocalVars + ";";
				sb.append(allLocalVars + nl);
			}

		// line.Build() runs even when the cleaned text is blank, but only non-blank lines add
		// output.
		for (int i=1;i<=Lines.size()-1;i++) {
			line = Lines.get(i);
			if (BuildFor == 0) {
				String js = line.Build();
				if (line.CleanedLine.trim().equals("") == false) {
					if(BA.debugMode) {
						sb.append("// [" + line.LineNumber+ "] " + line.OriginalLine + "\n");
					}
					
					// The skip marker is written as a comment in debug mode and dropped otherwise.
					if (js.equals("/* SKIP */")) {
						if(BA.debugMode) {
							sb.append(js + nl);
						}
					}
					else {
						// Lines ending in a control word are written as they are; any other
						// statement gets a semicolon unless it already ends with one.
						if (line.LastProcessedControlWord == true) {
							sb.append(js.trim() + nl);
						}
						else {
							if (js.trim().endsWith(";")) {
								sb.append(js.trim() + nl);
							}
							else {
								sb.append(js.trim() + ";" + nl);
							}
						}
					}
				}
			}
			else {
				if (BuildFor == 1) {
					if (line.ForBuild == 0 || line.ForBuild == 1) {
						String js = line.Build();
						if (line.CleanedLine.trim().equals("") == false) {
							if(BA.debugMode) {
								sb.append("// [" + line.LineNumber+ "] " + line.OriginalLine + "\n");
							}
							if (js.equals("/* SKIP */")) {
								if (BA.debugMode) {
									sb.append(js + nl);
								}
							}
							else {
								if (line.LastProcessedControlWord == true) {
									sb.append(js.trim() + nl);
								}
								else {
									if (js.trim().endsWith(";")) {
										sb.append(js.trim() + nl);
									}
									else {
										sb.append(js.trim() + ";" + nl);
									}
								}
							}
						}
					}
				}
				if (BuildFor == 2) {
					if (line.ForBuild == 0 || line.ForBuild == 2) {
						String js = line.Build();
						if (line.CleanedLine.trim().equals("") == false) {
							if (BA.debugMode) {
								sb.append("// [" + line.LineNumber+ "] " + line.OriginalLine + "\n");
							}
							if (js.equals("/* SKIP */")) {
								if( BA.debugMode) {
									sb.append(js + nl);
								}
							}
							else {
								if (line.LastProcessedControlWord == true) {
									sb.append(js.trim() + nl);
								}
								else {
									if (js.trim().endsWith(";")) {
										sb.append(js.trim() + nl);
									}
									else {
										sb.append(js.trim() + ";" + nl);
									}
								}
							}
						}
					}
				}
			}
		}
		if (BA.debugMode) {
			sb.append("// End Sub\n");
		}
		String trackSuffix = "";
		if (BA.debugMode) {
			//Methods listed in TrackMethods get .deb() appended
			String MOD = InModule.toLowerCase();
			// The main module is looked up as "main", so TrackMethods keys take the lower-case
			// form module:method.
			if (MOD.equalsIgnoreCase(BANano.b4jName)) {
				MOD = "main";
			}
			boolean trackMethod = BANano.TrackMethods.getOrDefault(MOD + ":" + B4JName.toLowerCase(), false);
			
			if (trackMethod == true) {
				BA.Log("Tracking " + MOD + " -> " + B4JName.toLowerCase());
				trackSuffix = ".deb()";
			}
		}
		// A tracked method closes as "}.deb();" instead of "};".
		sb.append("}" + trackSuffix + ";" + nl);
		return sb.toString();
	}
	/**
	 * Processes the declaration first, then each body line in order, passing it the JS of the line
	 * before. Order matters: from the second body line on, that JS is the value set in the
	 * previous iteration.
	 */
	public void Convert() {
		BANanoLine declaration = Lines.get(0);
		declaration.ProcessMethodDeclaration();
		for (int i=1;i<=Lines.size()-1;i++) {
			//process each line, get LineStart (and pass previous lines JS)
			BANanoLine line = Lines.get(i);
			BANanoLine previousLine = Lines.get(i-1);
			line.JS = line.ProcessLineStart("", "", false, previousLine.JS);
		}
	}
}
