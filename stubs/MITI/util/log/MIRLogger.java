// Stand-in for the host program.
package MITI.util.log;

public class MIRLogger {
	private static final MIRLogger LOGGER = new MIRLogger();

	public static MIRLogger getLogger() { return LOGGER; }
	public void log(String severity, String message) { System.err.println(severity + ": " + message); }
}
