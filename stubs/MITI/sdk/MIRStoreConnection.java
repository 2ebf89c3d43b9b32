// Stand-in for the host program.
package MITI.sdk;

public class MIRStoreConnection extends MIRObject {
	public void setStoreType(byte storeType) { values.put("StoreType", storeType); }
	public void setSystemType(String systemType) { values.put("SystemType", systemType); }
	public String getSystemType() { return (String) values.get("SystemType"); }
	public void setConnection(String connection) { values.put("Connection", connection); }
	public MIRConnectionPackage getConnectionPackage(String name) { return find(MIRConnectionPackage.class, name); }
	public void addConnectionPackage(MIRConnectionPackage connectionPackage) { add(connectionPackage); }
}
