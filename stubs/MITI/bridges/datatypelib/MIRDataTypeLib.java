// Stand-in for the host program.
package MITI.bridges.datatypelib;

import MITI.sdk.MIRStoreConnection;

public class MIRDataTypeLib {
	public static void setDataStore(MIRStoreConnection connection, MIRDataStoreVersion version) { connection.setSystemType(version.getName()); }
}
