// Stand-in for B4J's runtime class BA (the host program's): only the members this library calls.
package anywheresoftware.b4a;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BA {
	/** True in a B4J debug build, false in release; the host sets it. */
	public static boolean debugMode = true;

	@Retention(RetentionPolicy.RUNTIME)
	public @interface Hide {
	}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface Author {
		String value();
	}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface ShortName {
		String value();
	}

	public static void Log(String message) {
		System.out.println(message);
	}

	public static void LogError(String message) {
		System.err.println(message);
	}
}
