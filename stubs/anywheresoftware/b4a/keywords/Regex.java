// Stand-in for B4J's runtime keywords class Regex (the host program's): only Split.
package anywheresoftware.b4a.keywords;

public class Regex {
	/** Splits Text around the matches of the regular expression Pattern. */
	public static String[] Split(String Pattern, String Text) {
		return Text.split(Pattern);
	}
}
