// Stand-in for the host program.
package MITI.bridges.javabridge;

import MITI.MIRException;
import MITI.sdk.MIRStoreModel;

public interface ModelImport {
	MIRStoreModel run(BridgeOptions options) throws MIRException;
}
