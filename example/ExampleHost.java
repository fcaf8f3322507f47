// Stand-in for the B4J host program: does what B4J does with the example project's AppStart,
// nothing more. The argument "debug" (the default) or "release" sets the build's mode.
import anywheresoftware.b4a.BA;
import com.ab.banano.BANano;

public class ExampleHost {
	public static void main(String[] args) throws Exception {
		// Any first argument other than "release" leaves BA.debugMode on, and so does running with
		// no argument at all.
		BA.debugMode = !(args.length > 0 && args[0].equals("release"));
		// B4J's additional libraries folder, where BuildAsLibrary writes and Build finds libraries
		System.setProperty(BANano.LIBRARIES_FOLDER, "example/AdditionalLibraries");
		BANano banano = new BANano();
		banano.Initialize("BANano", "BANanoHello", 1);
		banano.Build("example/BANanoHello/Objects");
	}
}
