// Stand-in for the host program.
package MITI.sdk;

public class MIRStoreModel extends MIRPackage {
	public void setStoreType(byte storeType) { values.put("StoreType", storeType); }
	public void setSystemType(String systemType) { values.put("SystemType", systemType); }
	public void setAuthor(String author) { values.put("Author", author); }
	public void addMetadataOrigin(MIRMetadataOrigin origin) { add(origin); }
	public MIRStoreConnection getStoreConnection(String name) { return find(MIRStoreConnection.class, name); }
	public void addStoreConnectionUniqueName(MIRStoreConnection connection) { addUniqueName(connection, MIRStoreConnection.class); }
}
