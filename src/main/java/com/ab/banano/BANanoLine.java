/*
 * Turns the lower-case tokens of one B4X line into JavaScript with a small recursive-descent
 * parser: expr, and, compare, add, mul, unary, postfix and primary each handle one level of
 * precedence. The parser's state is shared through w (the words being read), p (the cursor) and t
 * (the B4X type of the last expression); parse and upTo swap w and p and put them back. Other code
 * calls ProcessMethodDeclaration on every sub's first line before any body is converted, so that
 * calls can see parameter and return types. Bodies go through ProcessLineStart, and global lines
 * through ProcessLineGlobalVariables. While parsing, each call is recorded in the callee's UsedBy
 * for dead-code marking, an enclosing sub is flagged NeedsAsync when await is emitted, and Type
 * lines register new class modules.
 */
package com.ab.banano;

import anywheresoftware.b4a.BA;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One line of B4X source and its JavaScript. Words holds the line's lower-case tokens, string
 * literals as the keys of the module's Strings.
 */
@BA.Hide
public class BANanoLine {
	/**
	 * The module whose Strings, Methods and GlobalVariables every name is looked up in; it is
	 * shared, not copied, by Clone.
	 */
	protected BANanoModule Module;
	protected List<String> Words = new ArrayList<String>();
	protected int LineNumber = 0;
	protected String OriginalLine = "";
	protected String CleanedLine = "";
	protected String JS = "";
	protected String methodName = "";
	protected boolean IsMethodDeclaration = false;
	protected int ForBuild = 0;
	/**
	 * Set true by the block words (If, Else, End, Select, Case, For, Next, Loop, Do, Try, Catch)
	 * and by every promise member except CallSub; ProcessLineStart resets it for each line.
	 */
	protected boolean LastProcessedControlWord = false;

	// the words being parsed, the position in them and the B4X type of the last expression
	private List<String> w = Words;
	/**
	 * Index in w of the next unread word; next() moves it, and parse and upTo restore it.
	 */
	private int p = 0;
	/**
	 * An empty string means the type is unknown; array types end in "()", e.g. "int()".
	 */
	private String t = "";
	/**
	 * True while a smart string's ${...} value is parsed; it only changes what self() returns in a
	 * code module's globals.
	 */
	private boolean smart = false;

	/**
	 * Words starts empty, and w already refers to that same list, because the field initializers
	 * run in declaration order.
	 */
	public BANanoLine(BANanoModule module, String methodName, boolean IsMethodDeclaration) {
		this.Module = module;
		this.methodName = methodName;
		this.IsMethodDeclaration = IsMethodDeclaration;
	}

	/**
	 * Copies the words and the results into a new list; the parser state is not copied, so the
	 * copy's w refers to its own Words.
	 */
	public BANanoLine Clone() {
		BANanoLine c = new BANanoLine(Module, methodName, IsMethodDeclaration);
		c.Words.addAll(Words);
		c.LineNumber = LineNumber;
		c.OriginalLine = OriginalLine;
		c.CleanedLine = CleanedLine;
		c.JS = JS;
		c.ForBuild = ForBuild;
		c.LastProcessedControlWord = LastProcessedControlWord;
		return c;
	}

	public String ToString() {
		return "   [" + LineNumber + "] " + OriginalLine.trim() + "\n";
	}

	/** The line's final JS: "/* SKIP *&#47;" when it has nothing to emit. */
	public String Build() {
		// JS that is only whitespace counts as empty.
		if (JS.trim().equals("")) {
			return "/* SKIP */";
		}
		return JS;
	}

	/** The JS of the line's words as one expression, between Before and After. */
	public String ProcessLine(String Before, String After, boolean IsSmartString) {
		// A line with no words gives back the JS already set on it, as with the array lines that
		// declareNames builds; the parentheses keep a smart-string value together as one operand.
		if (Words.isEmpty()) {
			return Before + JS + After;
		}
		smart = IsSmartString;
		String js = parse(Words, () -> expr());
		return Before + (IsSmartString ? "(" + js + ")" : js) + After;
	}

	/** The JS of a statement line of a sub's body; PrevJS is the JS of the line before it. */
	public String ProcessLineStart(String Before, String After, boolean IsSmartString, String PrevJS) {
		smart = IsSmartString;
		LastProcessedControlWord = false;
		try {
			return Before + statement(Words) + After;
		} catch (RuntimeException e) {
			BA.LogError("BANano: can not transpile line " + LineNumber + " of " + Module.ModuleName + ": " + OriginalLine.trim());
			return "/* " + OriginalLine.trim().replace("*/", "* /") + " */";
		}
	}

	/** Line 0 of a sub: its parameters become the method's Variables, "As T" its return type. */
	public void ProcessMethodDeclaration() {
		// The cursor starts two words after "sub", which skips the sub's name. For "sub add ( a as
		// int , b as int ) as int", p starts at "(", two parameters are declared, and "as int"
		// sets the return type. The p < w.size() test stops the loop at the end of the words when
		// no ")" follows.
		BANanoMethod m = method();
		w = Words;
		p = w.indexOf("sub") + 2;
		if (at("(")) {
			p++;
			while (!at(")") && p < w.size()) {
				declareParameter(m);
				accept(",");
			}
			p++;
		}
		if (accept("as")) {
			m.ReturnValue.setB4JType(next(), false);
			m.ReturnValue.IsArray = accept("(") && accept(")");
			m.HasReturnValue = true;
		}
	}

	/** A line of Process_Globals or Class_Globals: global variables and Types of the module. */
	public void ProcessLineGlobalVariables() {
		// The cursor is reset because the same line object may already have been parsed.
		w = Words;
		p = 0;
		// Empty lines, # directives and lines whose first word starts with that character declare
		// nothing.
		if (w.isEmpty() || w.get(0).startsWith("#") || w.get(0).startsWith("ù")) {
			return;
		}
		if (accept("type")) {
			declareType();
			return;
		}
		// Whether the line is private is read before p moves past the access word; Const is
		// skipped and changes nothing else.
		boolean isPrivate = at("private");
		if (at("private") || at("public") || at("dim")) {
			p++;
		}
		accept("const");
		for (BANanoVariable v : declareNames(Module.GlobalVariables)) {
			v.IsGlobal = true;
			v.IsPrivate = isPrivate;
			v.GlobalOriginalLine = OriginalLine;
		}
	}

	// ---- statements ----

	private String statement(List<String> words) {
		// Parses a sub-range of the words as its own statement (the single-line If uses this); the
		// outer w and p are restored afterwards.
		return parse(words, () -> statement());
	}

	private String statement() {
		// A lone word that starts with that character gives an empty statement, as the global
		// lines do.
		if (w.isEmpty() || w.get(0).startsWith("#") || (w.size() == 1 && w.get(0).startsWith("ù"))) {
			return "";
		}
		BANanoMethod m = method();
		String first = next();
		switch (first) {
		case "dim":
		case "private":
		case "public":
			return localDim(m);
		case "if": {
			// upTo parses the condition and leaves p just after "then". A Then that is the last
			// word opens a block If. Otherwise this is a single-line If: "if a > 1 then b = 2 else
			// b = 3" gives "if (a > 1) {b=2;} else {b=3;}", written with the variables' JS names.
			int then = indexOf("then", p);
			String cond = upTo(then);
			LastProcessedControlWord = true;
			if (then == w.size() - 1) {
				return "if (" + cond + ") {";
			}
			int els = indexOf("else", then + 1);
			String js = "if (" + cond + ") {" + statement(w.subList(then + 1, els < 0 ? w.size() : els)) + ";}";
			if (els >= 0) {
				js += " else {" + statement(w.subList(els + 1, w.size())) + ";}";
			}
			return js;
		}
		case "else":
			LastProcessedControlWord = true;
			if (accept("if")) {
				return "} else if (" + upTo(indexOf("then", p)) + ") {";
			}
			return "} else {";
		// End Select takes the innermost Select's entry off the selects list, and emits "}" only
		// when a Case opened a block. Any other End closes with "}".
		case "end":
			LastProcessedControlWord = true;
			if (at("select")) {
				boolean open = m.selects.remove(m.selectTeller);
				m.selectTeller--;
				return open ? "}" : "";
			}
			return "}";
		// Each Select appends false to selects and moves selectTeller onto that entry. The value
		// goes into a variable named after the nesting depth, so a nested Select does not
		// overwrite it.
		case "select": {
			accept("case");
			m.selectTeller++;
			m.selects.add(false);
			LastProcessedControlWord = true;
			return "var " + selectVar(m) + "=" + expr() + ";";
		}
		// set gives back the entry's old value, so the first Case opens with "if (" and later ones
		// with "} else if (". Select Case x / Case 1, 2 / Case Else / End Select gives "var
		// $selN=x;", "if ($selN==1 || $selN==2) {", "} else {", "}".
		case "case": {
			LastProcessedControlWord = true;
			boolean open = m.selects.set(m.selectTeller, true);
			if (accept("else")) {
				return "} else {";
			}
			String cond = "";
			do {
				cond += (cond.equals("") ? "" : " || ") + selectVar(m) + "==" + expr();
			} while (accept(","));
			return (open ? "} else if (" : "if (") + cond + ") {";
		}
		case "for":
			LastProcessedControlWord = true;
			return accept("each") ? forEach() : forTo();
		case "next":
		case "loop":
			LastProcessedControlWord = true;
			return "}";
		case "do":
			LastProcessedControlWord = true;
			if (accept("until")) {
				return "while (!(" + expr() + ")) {";
			}
			accept("while");
			return "while (" + expr() + ") {";
		case "try":
			LastProcessedControlWord = true;
			return "try {";
		case "catch":
			// LastException is the caught error
			LastProcessedControlWord = true;
			return "} catch ($e) {";
		case "exit":
			return "break";
		case "continue":
			return "continue";
		// A value is typed against the sub's return type, so a double result in an Int sub is cut
		// with Math.trunc.
		case "return":
			return p < w.size() ? "return " + value(m.ReturnValue.getB4JType()) : "return";
		}
		// The first word was already consumed by next(), so the cursor goes back to 0. Only an "="
		// at paren depth 0 makes an assignment: in "a = b = c" the first "=" assigns, and "b = c"
		// becomes the comparison b == c.
		p = 0;
		int eq = indexOf("=", 0);
		if (eq < 0) {
			return expr();
		}
		return assignment(eq);
	}

	private String assignment(int eq) {
		String last = w.get(eq - 1);
		// Enabled and Interval on a Timer become calls on its companion object. upTo parses the
		// object so that t shows its type. For any other type p is reset and the line is parsed as
		// a plain assignment.
		if (eq >= 3 && w.get(eq - 2).equals(".") && (last.equals("enabled") || last.equals("interval"))) {
			String obj = upTo(eq - 2);
			if (t.equals("timer")) {
				String c = companion(obj);
				p = eq + 1;
				if (last.equals("enabled")) {
					return "gBANt(" + c + "," + expr() + ")";
				}
				// Interval stores the new value in .i, then calls gBANt with the same h!=null test
				// that reading Enabled compiles to.
				return c + ".i=" + expr() + ";gBANt(" + c + "," + c + ".h!=null)";
			}
			p = 0;
		}
		String target = upTo(eq);
		// The target's type is saved before value() parses the right side and overwrites t.
		String targetType = t;
		p = eq + 1;
		return target + "=" + value(targetType);
	}

	/** The expression from p on, cut to an integer when the target is an integer type. */
	private String value(String targetType) {
		// Only a result typed exactly "double" is cut. For an Int target, "x = a / 2" gives
		// "x=Math.trunc(a / 2)", since "/" always makes a double.
		String js = expr();
		if (t.equals("double") && isInteger(targetType)) {
			return "Math.trunc(" + js + ")";
		}
		return js;
	}

	private String localDim(BANanoMethod m) {
		StringBuilder sb = new StringBuilder();
		// Each declared name becomes "jsname=value", joined by ";". An initializer with words is
		// parsed on its own line object, so its value() cuts to the declared type. Otherwise the
		// variable's own default is used, or the array built by declareNames.
		for (BANanoVariable v : declareNames(m.Variables)) {
			sb.append(sb.length() == 0 ? "" : ";").append(v.getJSNamePure()).append("=");
			if (v.InitValue != null && !v.InitValue.Words.isEmpty()) {
				sb.append(v.InitValue.parse(v.InitValue.Words, () -> v.InitValue.value(v.getB4JType())));
			} else {
				sb.append(v.getInitValue("").trim());
			}
		}
		return sb.toString();
	}

	private String forTo() {
		// The loop variable is an existing variable, or else a new Int local of the sub.
		String name = next();
		String var = variable(name);
		if (var == null) {
			var = local(name, "int");
		}
		p++; // =
		// upTo leaves p after "to"; the limit then runs to "step" or to the end of the words.
		String from = upTo(indexOf("to", p));
		int step = indexOf("step", p);
		String to = upTo(step < 0 ? w.size() : step);
		if (step < 0) {
			return "for (" + var + "=" + from + ";" + var + "<=" + to + ";" + var + "++) {";
		}
		String s = expr();
		// The test is chosen from the step's JS. "For i = 10 To 1 Step -2" gives "for
		// (i=10;i>=1;i+=-2) {". A plain number uses <=, and any other step expression tests its
		// sign when the loop runs.
		String cond = s.startsWith("-") ? var + ">=" + to : s.matches("[0-9.]+") ? var + "<=" + to : "(" + s + ">=0?" + var + "<=" + to + ":" + var + ">=" + to + ")";
		return "for (" + var + "=" + from + ";" + cond + ";" + var + "+=" + s + ") {";
	}

	private String forEach() {
		String name = next();
		String var = variable(name);
		// "As T" makes or retypes a local of that type. Otherwise an existing variable is used, or
		// else a new Object local.
		if (accept("as")) {
			var = local(name, next());
		} else if (var == null) {
			var = local(name, "object");
		}
		p++; // in
		return "for (" + var + " of " + expr() + ") {";
	}

	private String selectVar(BANanoMethod m) {
		// Selects one after another at the same depth reuse the name, which JS var allows.
		return "$sel" + m.selectTeller;
	}

	// ---- declarations ----

	/** name[(sizes)] [, name...] [As type] [= value], each name put in vars; an array with sizes gets its elements as its value. */
	private List<BANanoVariable> declareNames(Map<String, BANanoVariable> vars) {
		List<BANanoVariable> list = new ArrayList<BANanoVariable>();
		List<List<String>> sizes = new ArrayList<List<String>>();
		do {
			String name = next();
			// A name already declared is reused, with its array flag and initializer cleared, so a
			// later Dim redefines it.
			BANanoVariable v = vars.get(name);
			if (v == null) {
				v = new BANanoVariable();
				v.setB4JName(name);
				vars.put(name, v);
			}
			v.IsArray = false;
			v.InitValue = null;
			List<String> dims = new ArrayList<String>();
			if (accept("(")) {
				v.IsArray = true;
				while (!at(")")) {
					dims.add(expr());
					accept(",");
				}
				p++;
			}
			sizes.add(dims);
			list.add(v);
		} while (accept(","));
		// The default type is String; every name in the list gets the one type given after As.
		String type = "string";
		if (accept("as")) {
			type = next();
			if (accept("(") && accept(")")) {
				for (BANanoVariable v : list) {
					v.IsArray = true;
				}
			}
		}
		BANanoLine init = null;
		if (accept("=")) {
			init = new BANanoLine(Module, methodName, false);
			init.Words.addAll(w.subList(p, w.size()));
			init.LineNumber = LineNumber;
			init.OriginalLine = OriginalLine;
			// With no "As" anywhere in the line, the type is read from the initializer: "Dim n =
			// 5" parses 5 on the init line, which sets t to int.
			if (!w.contains("as")) {
				init.expr();
				type = init.t;
			}
		}
		for (int i = 0; i < list.size(); i++) {
			BANanoVariable v = list.get(i);
			v.setB4JType(type, true);
			if (init != null) {
				v.setInitValue(init);
			} else if (!sizes.get(i).isEmpty()) {
				// a line with no words whose JS is the array, each element the type's default
				BANanoVariable e = new BANanoVariable();
				// A throwaway variable of the element type supplies that type's default value as
				// the JS of each element.
				e.setB4JType(type, false);
				BANanoLine array = new BANanoLine(Module, methodName, false);
				array.JS = newArray(sizes.get(i), 0, e.getInitValue("").trim());
				v.setInitValue(array);
			}
		}
		return list;
	}

	/** Arrays of the sizes from i on, nested, each element made by the JS element. */
	private static String newArray(List<String> sizes, int i, String element) {
		// Sizes ["2","3"] with element E give "Array.from({length:2},function() {return
		// Array.from({length:3},function() {return E;});})". Each row is built by its own call, so
		// rows are never the same array.
		if (i == sizes.size()) {
			return element;
		}
		return "Array.from({length:" + sizes.get(i) + "},function() {return " + newArray(sizes, i + 1, element) + ";})";
	}

	/** One parameter of the sub m: name[()] [As type[()]], a variable that needs no Dim. */
	private void declareParameter(BANanoMethod m) {
		BANanoVariable v = new BANanoVariable();
		// NeedsDim false is what call() uses to pick the sub's parameters out of its Variables.
		v.NeedsDim = false;
		v.setB4JName(next());
		// Both "a() As Int" and "a As Int()" mark the parameter as an array; without As it is a
		// String.
		v.IsArray = accept("(") && accept(")");
		String type = accept("as") ? next() : "string";
		if (accept("(") && accept(")")) {
			v.IsArray = true;
		}
		v.setB4JType(type, true);
		m.Variables.put(v.getB4JName(), v);
	}

	/** Type Name(field As T, ...): a class module built from its declaration. */
	private void declareType() {
		// Rebuilds the Type as B4X source: each comma-separated field at depth 0 becomes a Public
		// line. "type point ( x as int , y as int )" gives "Sub Class_Globals\nPublic x as int
		// \nPublic y as int \nEnd Sub\nSub Initialize\nEnd Sub\n". Commas inside a field's own
		// parens stay in that field, and the closing ")" (depth -1) ends the loop.
		String name = next();
		StringBuilder sb = new StringBuilder("Sub Class_Globals\n");
		p++; // (
		int depth = 0;
		StringBuilder field = new StringBuilder();
		while (p < w.size()) {
			String word = next();
			depth += word.equals("(") ? 1 : word.equals(")") ? -1 : 0;
			if (depth < 0 || (depth == 0 && word.equals(","))) {
				sb.append("Public " + field + "\n");
				field.setLength(0);
				if (depth < 0) {
					break;
				}
			} else {
				field.append(word + " ");
			}
		}
		sb.append("End Sub\nSub Initialize\nEnd Sub\n");
		BANanoModule tm = new BANanoModule(Module.LibName());
		tm.ModuleName = name;
		tm.TypeDeclaration = sb.toString();
		(BANano.BANanoLibraries.containsValue(Module) ? BANano.BANanoLibraries : BANano.BANanoModules).put(name, tm);
		tm.Prepare();
	}

	// ---- expressions ----

	private interface Parser {
		String run();
	}

	/**
	 * The outer w and p come back even when the inner parser throws; t is left as the inner parse
	 * set it, so the caller sees that expression's type.
	 */
	private String parse(List<String> words, Parser parser) {
		List<String> oldW = w;
		int oldP = p;
		w = words;
		p = 0;
		try {
			return parser.run();
		} finally {
			w = oldW;
			p = oldP;
		}
	}

	/** The expression from p to the word at end, after which p stands. */
	private String upTo(int end) {
		// The words are cut at end so that expr stops there; afterwards p is set past the word at
		// end, which is the delimiter such as "then" or "to".
		List<String> oldW = w;
		w = w.subList(0, end);
		try {
			return expr();
		} finally {
			w = oldW;
			p = end + 1;
		}
	}

	private String expr() {
		String js = and();
		// Each level's combining operator sets t to boolean.
		while (accept("or")) {
			js += " || " + and();
			t = "boolean";
		}
		return js;
	}

	private String and() {
		String js = compare();
		while (accept("and")) {
			js += " && " + compare();
			t = "boolean";
		}
		return js;
	}

	private String compare() {
		String js = add();
		String op = peek();
		// A single comparison at most, with no chaining. "=" falls through to become "==".
		switch (op) {
		case "=":
			op = "==";
		case "!=":
		case "<":
		case ">":
		case "<=":
		case ">=":
			p++;
			js += " " + op + " " + add();
			t = "boolean";
		}
		return js;
	}

	private String add() {
		String js = mul();
		while (at("+") || at("-")) {
			String op = next();
			String lt = t;
			js += " " + op + " " + mul();
			// A String on either side makes the sum a string concatenation: '"n=" + 5' is typed
			// string, and 1 + 2.5 is typed double.
			t = lt.equals("string") || t.equals("string") ? "string" : numeric(lt, t);
		}
		return js;
	}

	private String mul() {
		String js = unary();
		while (at("*") || at("/") || at("mod")) {
			String op = next();
			String lt = t;
			js += " " + (op.equals("mod") ? "%" : op) + " " + unary();
			// Division is always typed double, so an Int target cuts it; Mod becomes JS %.
			t = op.equals("/") ? "double" : numeric(lt, t);
		}
		return js;
	}

	private String unary() {
		if (accept("-")) {
			return "-" + unary();
		}
		return postfix(primary());
	}

	private String postfix(String js) {
		while (true) {
			// On an array type a "(" indexes the array: a(1, 2) gives a[1][2]. One "()" comes off
			// the type, so "int()" becomes "int".
			if (at("(") && t.endsWith("()")) {
				String elem = t.substring(0, t.length() - 2);
				for (String i : args()) {
					js += "[" + i + "]";
				}
				t = elem;
			} else if (accept(".")) {
				js = member(js, t, next());
			} else {
				return js;
			}
		}
	}

	private String primary() {
		String word = next();
		char c = word.charAt(0);
		if (Character.isDigit(c)) {
			// A number with a "." is typed double; any other number is typed int.
			t = word.contains(".") ? "double" : "int";
			return word;
		}
		// String literals appear in the words as keys of Module.Strings.
		if (word.startsWith("{") && Module.Strings.containsKey(word)) {
			t = "string";
			return string(Module.Strings.get(word));
		}
		if (word.equals("(")) {
			String js = expr();
			// This skips the closing ")".
			p++;
			return "(" + js + ")";
		}
		// Variables come before keywords, subs and modules, so a variable can take any of those
		// names.
		String var = variable(word);
		if (var != null) {
			return var;
		}
		switch (word) {
		case "true":
		case "false":
			t = "boolean";
			return word;
		case "null":
			t = "object";
			return "null";
		case "not":
			String js = "!(" + String.join(",", args()) + ")";
			t = "boolean";
			return js;
		case "me":
			t = Module.ModuleName.toLowerCase();
			return self();
		case "lastexception":
			t = "exception";
			return "$e";
		case "crlf":
			t = "string";
			return "\"\\n\"";
		case "tab":
			t = "string";
			return "\"\\t\"";
		case "quote":
			t = "string";
			return "'\"'";
		case "chr":
			js = "String.fromCharCode(" + args().get(0) + ")";
			t = "string";
			return js;
		case "asc":
			js = "(" + args().get(0) + ").charCodeAt(0)";
			t = "int";
			return js;
		case "rnd": {
			// an integer from min, included, to max, not included
			List<String> a = args();
			t = "int";
			// Rnd(1, 7) gives (1+Math.floor(Math.random()*((7)-(1)))), which is one of 1 to 6.
			return "(" + a.get(0) + "+Math.floor(Math.random()*((" + a.get(1) + ")-(" + a.get(0) + "))))";
		}
		case "isnumber":
			js = "/^\\s*[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?\\s*$/.test(" + args().get(0) + ")";
			t = "boolean";
			return js;
		case "array": {
			// "Array As Int(1, 2)" gives [1,2] typed "int()"; with no As the elements are Object.
			String type = accept("as") ? next() : "object";
			String items = String.join(",", args());
			t = type + "()";
			return "[" + items + "]";
		}
		case "sleep":
			// Emits an await, so the enclosing sub is flagged to be emitted async.
			js = "await new Promise(function(r) {setTimeout(r," + String.join(",", args()) + ");})";
			method().NeedsAsync = true;
			t = "";
			return js;
		case "log":
			js = "console.log(" + String.join(",", args()) + ")";
			t = "";
			return js;
		case "round2": {
			List<String> a = args();
			t = "double";
			// Round2(3.14159, 2) gives Math.round(314.159)/100, which is 3.14.
			return "(Math.round((" + a.get(0) + ")*Math.pow(10," + a.get(1) + "))/Math.pow(10," + a.get(1) + "))";
		}
		case "numberformat":
		case "numberformat2": {
			// NumberFormat(n, minInts, maxFracs) is NumberFormat2 with no fraction digits required and the thousands grouped
			List<String> a = args();
			t = "string";
			// With three arguments, NumberFormat(x, 1, 2) gives "gBANn(x,1,2,0,true)"; other
			// argument counts are passed as they are.
			return "gBANn(" + String.join(",", a) + (a.size() == 3 ? ",0,true)" : ")");
		}
		case "createmap": {
			// CreateMap(k: v, ...) gives {[k]:v,...}. Computed keys let any expression be a key,
			// and the p++ steps past each ":".
			StringBuilder map = new StringBuilder();
			p++; // (
			while (!at(")")) {
				map.append(map.length() == 0 ? "" : ",").append("[" + expr() + "]:");
				p++; // :
				map.append(expr());
				accept(",");
			}
			p++;
			t = "map";
			return "{" + map + "}";
		}
		case "regex":
			// The empty JS and the type "regex" send Regex.X to core, where only the arguments are
			// used: Regex.Split(",", s) gives (s).split(new RegExp(",")).
			t = "regex";
			return "";
		case "subexists":
		case "callsub":
		case "callsub2":
		case "callsub3":
		case "callsubdelayed":
		case "callsubdelayed2":
		case "callsubdelayed3": {
			// the sub is found by its name at run time; the target's subs that the name can give are used
			p++; // (
			String target = expr();
			// The target's type picks the module whose subs may be called; an unknown type gives
			// null, and then every project module is searched.
			BANanoModule mod = module(t);
			p++; // ,
			String name = expr();
			usedByName(mod, name);
			List<String> a = new ArrayList<String>();
			while (accept(",")) {
				a.add(expr());
			}
			p++;
			t = word.equals("subexists") ? "boolean" : "object";
			js = target + "," + name + ",[" + String.join(",", a) + "]";
			// The delayed forms pass gBANs to setTimeout with a delay of 0, so the call runs after
			// the current code.
			return word.equals("subexists") ? "gBANe(" + target + "," + name + ")" : word.startsWith("callsubdelayed") ? "setTimeout(gBANs,0," + js + ")" : "gBANs(" + js + ")";
		}
		case "sin":
		case "cos":
		case "tan":
		case "abs":
		case "max":
		case "min":
		case "round":
		case "floor":
		case "ceil":
		case "sqrt":
		case "power":
			js = "Math." + (word.equals("power") ? "pow" : word) + "(" + String.join(",", args()) + ")";
			// Round is typed long and the others double, so Abs, Max or Min assigned to an Int are
			// cut with Math.trunc.
			t = word.equals("round") ? "long" : "double";
			return js;
		}
		BANanoMethod sub = Module.Methods.get(word);
		// A sub of this module named without an object is called on self().
		if (sub != null) {
			return call(self(), sub);
		}
		BANanoModule mod = module(word);
		if (mod != null) {
			t = mod.ModuleName.toLowerCase();
			return mod == Module ? self() : instance(mod);
		}
		// Any other word is passed through unchanged, with the type unknown.
		t = "";
		return word;
	}

	/** A local or global variable of this module, or null. */
	private String variable(String name) {
		BANanoMethod m = method();
		// Locals hide globals of the same name; globals are reached through self().
		BANanoVariable v = m == null ? null : m.Variables.get(name);
		String prefix = "";
		if (v == null) {
			v = Module.GlobalVariables.get(name);
			prefix = self() + ".";
		}
		if (v == null) {
			return null;
		}
		t = typeOf(v);
		return prefix + v.getJSName();
	}

	/** obj.name on an object of B4X type type. */
	private String member(String obj, String type, String name) {
		switch (type) {
		case "bananopromise":
			return promise(obj, name);
		case "string":
		case "list":
		case "map":
		case "stringbuilder":
		case "timer":
		case "exception":
		case "regex":
			return core(obj, type + "." + name, args());
		}
		// Arrays only know Length.
		if (type.endsWith("()") && name.equals("length")) {
			t = "int";
			return obj + ".length";
		}
		BANanoModule mod = module(type);
		BANanoVariable g = mod == null ? null : mod.GlobalVariables.get(name);
		BANanoMethod sub = mod == null ? null : mod.Methods.get(name);
		if (g == null && sub == null) {
			// an object of unknown type: a sub or a field of any class
			for (BANanoModule m : BANano.BANanoModules.values()) {
				if (sub == null && g == null && m.TypeModule.equals("CLASS")) {
					sub = m.Methods.get(name);
					g = m.GlobalVariables.get(name);
				}
			}
		}
		if (g != null) {
			t = typeOf(g);
			return obj + "." + g.getJSName();
		}
		if (sub != null) {
			return call(obj, sub);
		}
		List<String> a = args();
		t = "";
		// An unknown member keeps the source's form: "x.foo()" stays a call because the word just
		// read is ")", and "x.foo" stays a property.
		return obj + "." + name + (a.isEmpty() && !w.get(p - 1).equals(")") ? "" : "(" + String.join(",", a) + ")");
	}

	/** A member of a core type (type.member) with its arguments a. */
	private String core(String obj, String member, List<String> a) {
		// Every case not set otherwise is typed string; the arguments were parsed before this is
		// called.
		t = "string";
		switch (member) {
		case "string.length":
		case "list.size":
		case "stringbuilder.length":
			t = "int";
			return obj + ".length";
		case "string.touppercase":
			return obj + ".toUpperCase()";
		case "string.tolowercase":
			return obj + ".toLowerCase()";
		case "string.trim":
			return obj + ".trim()";
		case "string.substring":
		case "string.substring2":
			return obj + ".substring(" + String.join(",", a) + ")";
		case "string.charat":
			return obj + ".charAt(" + a.get(0) + ")";
		case "string.replace":
			// JS split/join replaces every occurrence of the text, not only the first.
			return obj + ".split(" + a.get(0) + ").join(" + a.get(1) + ")";
		case "string.indexof":
		case "string.indexof2":
		case "list.indexof":
			t = "int";
			return obj + ".indexOf(" + String.join(",", a) + ")";
		case "string.lastindexof":
			t = "int";
			return obj + ".lastIndexOf(" + a.get(0) + ")";
		case "string.equalsignorecase":
			t = "boolean";
			return "(" + obj + ".toLowerCase()==(" + a.get(0) + ").toLowerCase())";
		case "string.compareto":
			t = "int";
			return "gBANc(" + obj + "," + a.get(0) + ")";
		case "list.sort":
			t = "";
			// The Boolean argument flips gBANc's order: true sorts ascending, false descending.
			return obj + ".sort(function(a,b) {return gBANc(a,b)*(" + a.get(0) + "?1:-1);})";
		case "exception.message":
			return obj + ".message";
		case "string.contains":
			t = "boolean";
			return obj + ".includes(" + a.get(0) + ")";
		case "string.startswith":
			t = "boolean";
			return obj + ".startsWith(" + a.get(0) + ")";
		case "string.endswith":
			t = "boolean";
			return obj + ".endsWith(" + a.get(0) + ")";
		case "list.initialize":
			t = "list";
			return obj + "=[]";
		case "list.add":
			t = "";
			return obj + ".push(" + a.get(0) + ")";
		case "list.addall":
			t = "";
			return obj + ".push(..." + a.get(0) + ")";
		case "list.get":
		case "map.get":
			t = "object";
			return obj + "[" + a.get(0) + "]";
		case "list.set":
		case "map.put":
			t = "";
			return obj + "[" + a.get(0) + "]=" + a.get(1);
		case "list.removeat":
			t = "";
			return obj + ".splice(" + a.get(0) + ",1)";
		case "list.insertat":
			t = "";
			return obj + ".splice(" + a.get(0) + ",0," + a.get(1) + ")";
		case "list.clear":
			t = "";
			return obj + ".length=0";
		case "map.initialize":
			t = "map";
			return obj + "={}";
		case "map.getdefault":
			t = "object";
			return "(Object.prototype.hasOwnProperty.call(" + obj + "," + a.get(0) + ")?" + obj + "[" + a.get(0) + "]:" + a.get(1) + ")";
		case "map.containskey":
			t = "boolean";
			return "Object.prototype.hasOwnProperty.call(" + obj + "," + a.get(0) + ")";
		case "map.remove":
			t = "";
			return "delete " + obj + "[" + a.get(0) + "]";
		case "map.size":
			t = "int";
			return "Object.keys(" + obj + ").length";
		case "map.keys":
			t = "object()";
			return "Object.keys(" + obj + ")";
		case "map.values":
			t = "object()";
			return "Object.values(" + obj + ")";
		case "map.clear":
			t = "";
			return "Object.keys(" + obj + ").forEach(function(k) {delete " + obj + "[k];})";
		case "stringbuilder.initialize":
		case "stringbuilder.append":
			t = "stringbuilder";
			return obj + (a.isEmpty() ? "=new StringBuilder()" : ".append(" + a.get(0) + ")");
		case "stringbuilder.insert":
		case "stringbuilder.remove":
			t = "stringbuilder";
			// "stringbuilder" has 13 letters, so the substring is ".insert" or ".remove".
			return obj + member.substring(13) + "(" + String.join(",", a) + ")";
		case "map.getkeyat":
			t = "object";
			return "Object.keys(" + obj + ")[" + a.get(0) + "]";
		case "map.getvalueat":
			t = "object";
			return "Object.values(" + obj + ")[" + a.get(0) + "]";
		case "regex.split":
			t = "string()";
			return "(" + a.get(1) + ").split(new RegExp(" + a.get(0) + "))";
		case "regex.ismatch":
			// the whole text matches
			t = "boolean";
			// The pattern is anchored at both ends, so only a match of the whole text counts.
			return "new RegExp(\"^(?:\"+" + a.get(0) + "+\")$\").test(" + a.get(1) + ")";
		case "regex.replace":
			return "(" + a.get(1) + ").replace(new RegExp(" + a.get(0) + ",\"g\")," + a.get(2) + ")";
		case "stringbuilder.tostring":
			return obj + ".toString()";
		case "timer.initialize":
			t = "";
			// Timer.Initialize("tmr", 1000) marks this module's sub tmr_tick as used. It then
			// builds the companion object, which holds the owner, the tick event name in lower
			// case, the interval, and h as null.
			used(Module.Methods.get(a.get(0).replace("\"", "").toLowerCase() + "_tick"));
			return companion(obj) + "={o:" + self() + ",e:(" + a.get(0) + "+\"_tick\").toLowerCase(),i:" + a.get(1) + ",h:null}";
		case "timer.enabled":
			t = "boolean";
			return "(" + companion(obj) + ".h!=null)";
		case "timer.interval":
			t = "int";
			return companion(obj) + ".i";
		}
		// Caught by ProcessLineStart, which emits the line as a comment.
		throw new IllegalArgumentException("unknown member " + member);
	}

	private String call(String obj, BANanoMethod sub) {
		used(sub);
		List<String> types = new ArrayList<String>();
		// Only parameters give types, taken in the order Variables holds them; an array parameter
		// gets "", so its argument is never cut.
		for (BANanoVariable v : sub.Variables.values()) {
			if (v.NeedsDim == false) {
				types.add(v.IsArray ? "" : v.getB4JType());
			}
		}
		List<String> a = args(types);
		// The call's type is the sub's return type, with "()" when it returns an array.
		t = sub.HasReturnValue ? sub.ReturnValue.getB4JType() + (sub.ReturnValue.IsArray ? "()" : "") : "";
		String js = obj + "." + sub.B4JName + "(" + String.join(",", a) + ")";
		// a ...Wait sub is awaited, which makes the calling sub async
		if (sub.B4JName.endsWith("wait") && method() != null) {
			method().NeedsAsync = true;
			return "(await " + js + ")";
		}
		return js;
	}

	/**
	 * A member of a BANanoPromise. CallSub makes the promise: the called sub gets the promise's
	 * resolve and reject as its last argument, its return value resolves it and an error rejects
	 * it. Then, Else and Finally open the callbacks that End closes; the ...Wait forms await the
	 * promise in a try block instead.
	 */
	private String promise(String obj, String name) {
		BANanoMethod m = method();
		String waitKey = obj + "~wait";
		LastProcessedControlWord = true;
		String param = "";
		// Every member except CallSub may take "(name)", the callback's parameter; it becomes a
		// local whose type is left as it was.
		if (!name.equals("callsub") && accept("(")) {
			param = local(next(), null);
			p++;
		}
		switch (name) {
		case "callsub": {
			LastProcessedControlWord = false;
			p++;
			String target = expr();
			BANanoModule mod = module(t);
			p++;
			// The sub's name is read from its literal, without quotes and in lower case; the
			// arguments are one list expression, or [] when none are given.
			String sub = expr().replace("\"", "").toLowerCase();
			String a = accept(",") ? expr() : "[]";
			p++;
			BANanoMethod called = mod == null ? null : mod.Methods.get(sub);
			if (called != null) {
				called.IsPromise = true;
				used(called);
			}
			t = "bananopromise";
			return obj + "=new Promise(function(resolve,reject) {resolve(" + target + "." + sub + "(...(" + a
					+ "||[]),{BANp:true,resolve:resolve,reject:reject}));})";
		}
		case "then":
		case "else":
		case "finally": {
			// The first callback of a promise starts its chain on obj; later ones close the open
			// callback and chain on from it: "obj.then(function(r) {", then "}).catch(function(e)
			// {".
			String js = (m.InPromiseThenElse.getOrDefault(obj, false) ? "})." : obj + ".") + (name.equals("else") ? "catch" : name)
					+ "(function(" + param + ") {";
			m.InPromiseThenElse.put(obj, true);
			m.PromiseHasThen.put(obj, m.PromiseHasThen.getOrDefault(obj, false) || name.equals("then"));
			return js;
		}
		case "thenwait":
			m.NeedsAsync = true;
			m.InPromiseThenElse.put(waitKey, true);
			m.PromiseHasThen.put(waitKey, true);
			// "p.ThenWait(r)" ... "p.End" gives "try {r=await p;" ... "} finally {}". The wait
			// forms are tracked under their own key, so they never mix with an open Then chain.
			return "try {" + param + "=await " + obj + ";";
		case "elsewait":
		case "finallywait": {
			m.NeedsAsync = true;
			// ElseWait or FinallyWait with no open try first emits a try that only awaits the
			// promise.
			String js = m.InPromiseThenElse.getOrDefault(waitKey, false) ? "}" : "try {await " + obj + ";}";
			m.InPromiseThenElse.put(waitKey, true);
			m.PromiseHasThen.put(waitKey, false);
			return js + (name.equals("elsewait") ? " catch (" + param + ") {" : " finally {");
		}
		case "end":
			// End closes an open Then chain if there is one, else an open wait try, else emits
			// nothing.
			if (m.InPromiseThenElse.remove(obj) != null) {
				m.PromiseHasThen.remove(obj);
				return "});";
			}
			if (m.InPromiseThenElse.remove(waitKey) != null) {
				// a try with no catch or finally yet
				return m.PromiseHasThen.remove(waitKey) ? "} finally {}" : "}";
			}
			return "";
		}
		throw new IllegalArgumentException("unknown member BANanoPromise." + name);
	}

	/** The JS name of the sub's local variable name, made when there is none; a type given is set. */
	private String local(String name, String type) {
		BANanoVariable v = method().Variables.get(name);
		if (v == null) {
			v = new BANanoVariable();
			v.setB4JName(name);
			method().Variables.put(name, v);
			// A new local with no type given is an Object; an existing one is only retyped when a
			// type is given.
			type = type == null ? "object" : type;
		}
		if (type != null) {
			v.setB4JType(type, true);
		}
		return v.getJSName();
	}

	/** Records that this line's sub calls sub, in sub's UsedBy and in its module's UsedByModule. */
	private void used(BANanoMethod sub) {
		if (sub == null) {
			return;
		}
		String caller = Module.ModuleName.toLowerCase();
		// The caller is this module and this line's sub, or the globals sub. Dead-code marking
		// reads UsedBy, and there a call from process_globals or class_globals always counts as
		// used.
		sub.UsedBy.computeIfAbsent(caller, k -> new LinkedHashMap<String, Boolean>()).put(methodName, true);
		BANanoModule callee = module(sub.InModule.toLowerCase());
		if (callee != null) {
			callee.UsedByModule.computeIfAbsent(caller, k -> new LinkedHashMap<String, String>()).put(methodName, methodName);
		}
	}

	/** Marks used the subs of mod (of any module when it is null) that the JS name can give: that sub, or those that end with its last string. */
	private void usedByName(BANanoModule mod, String name) {
		// end is the text of the name's last string literal, found by the quote before the final
		// one. A whole literal must match a sub exactly. For a built name such as x + "_click",
		// every sub ending in "_click" is marked; a name with no literal has end "", which every
		// sub ends with.
		String end = name.endsWith("\"") ? name.substring(name.lastIndexOf('"', name.length() - 2) + 1, name.length() - 1).toLowerCase() : "";
		boolean literal = name.matches("\"[^\"]*\"");
		for (BANanoModule m : mod != null ? List.of(mod) : BANano.BANanoModules.values()) {
			for (BANanoMethod sub : m.Methods.values()) {
				if (literal ? sub.B4JName.equals(end) : sub.B4JName.endsWith(end)) {
					used(sub);
				}
			}
		}
	}

	/** (a, b, ...) when the next word opens it, else none. */
	private List<String> args() {
		// A name not followed by "(" takes no arguments.
		return args(new ArrayList<String>());
	}

	/** The arguments, each cut to an integer where types (the parameters' types) has an integer type, as an assignment is. */
	private List<String> args(List<String> types) {
		List<String> a = new ArrayList<String>();
		if (!accept("(")) {
			return a;
		}
		while (!at(")")) {
			// Each argument is typed by its parameter's position; arguments beyond the types get
			// "", so they are not cut.
			a.add(value(a.size() < types.size() ? types.get(a.size()) : ""));
			accept(",");
		}
		p++;
		return a;
	}

	/** A B4X string: its key's text, with the smart string's ${...} values spliced in. */
	private String string(String text) {
		// Each ${...} key found in the literal is parsed on its own line under this line's sub, so
		// locals resolve, and its JS replaces the key.
		String js = "\"" + text.replace("SPECIALJQUERYDOLLAR", "$").replace("~BR~", "\\n") + "\"";
		for (String key : Module.ExtractSmartVariables(js)) {
			BANanoLine l = Module.BuildLineForSmartStringVariable(Module.SmartStringVariables.get(key));
			l.methodName = methodName;
			js = js.replace(key, l.ProcessLine("", "", true));
		}
		return js;
	}

	// ---- helpers ----

	private BANanoMethod method() {
		// Null when methodName is not a sub of this module.
		return Module.Methods.get(methodName.toLowerCase());
	}

	private boolean inGlobals() {
		return methodName.equals("process_globals") || methodName.equals("class_globals");
	}

	/** The object that holds the module's globals and subs. */
	private String self() {
		// In a code module's globals this is "this", or the module's instance variable while a
		// smart-string value is parsed; everywhere else it is BANano.Self.
		if (inGlobals() && !Module.TypeModule.equals("CLASS")) {
			return smart ? instance(Module) : "this";
		}
		return BANano.Self;
	}

	/** The JS variable of a module's one instance. */
	protected static String instance(BANanoModule mod) {
		// A module "Utils" of library "myapp" gives "_banano_myapp_utils"; the main module has no
		// library part.
		if (mod.TypeModule.equals("MAIN")) {
			return "_banano_" + mod.ModuleName.toLowerCase();
		}
		return "_banano_" + mod.LibName() + "_" + mod.ModuleName.toLowerCase();
	}

	/** The module (or library module) of that name; "main" is the .b4j main module. */
	private static BANanoModule module(String name) {
		// Project modules are found before library modules of the same name.
		if (name.equals("main")) {
			name = BANano.b4jName.toLowerCase();
		}
		BANanoModule mod = BANano.BANanoModules.get(name);
		return mod != null ? mod : BANano.BANanoLibraries.get(name);
	}

	/** A Timer's companion field, that holds its state: "_" before the variable's own name. */
	private static String companion(String js) {
		// "_B.tmr" gives "_B._tmr", and a name with no "." just gets "_" in front.
		int i = js.lastIndexOf('.') + 1;
		return js.substring(0, i) + "_" + js.substring(i);
	}

	private static String typeOf(BANanoVariable v) {
		return v.getB4JType() + (v.IsArray ? "()" : "");
	}

	private static boolean isInteger(String type) {
		return type.equals("int") || type.equals("long") || type.equals("short") || type.equals("byte");
	}

	private static String numeric(String a, String b) {
		// Int + Object gives "", the unknown type.
		if (a.equals("double") || b.equals("double") || a.equals("float") || b.equals("float")) {
			return "double";
		}
		return isInteger(a) && isInteger(b) ? "int" : "";
	}

	/** The index of word at paren depth 0 from start, or -1. */
	private int indexOf(String word, int start) {
		int depth = 0;
		for (int i = start; i < w.size(); i++) {
			String s = w.get(i);
			depth += s.equals("(") ? 1 : s.equals(")") ? -1 : 0;
			if (depth == 0 && s.equals(word)) {
				return i;
			}
		}
		return -1;
	}

	private String peek() {
		// Past the end this is "", so at and accept give false there.
		return p < w.size() ? w.get(p) : "";
	}

	private boolean at(String word) {
		return peek().equals(word);
	}

	private boolean accept(String word) {
		if (at(word)) {
			p++;
			return true;
		}
		return false;
	}

	private String next() {
		// There is no bounds check: reading past the end throws, and ProcessLineStart catches
		// that.
		return w.get(p++);
	}
}
