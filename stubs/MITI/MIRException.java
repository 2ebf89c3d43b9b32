// Stand-in for the host program.
package MITI;

public class MIRException extends Exception {
	public MIRException(Throwable cause) { super(cause); }
}
