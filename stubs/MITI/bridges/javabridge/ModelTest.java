// Stand-in for the host program.
package MITI.bridges.javabridge;

import MITI.MIRException;

public interface ModelTest {
	boolean test(BridgeOptions options) throws MIRException;
}
