// Stand-in for the host program.
package MITI.bridges.datatypelib;

public class MIRDataStoreVersion {
	private final String name;

	public MIRDataStoreVersion(String name, int major, int minor, int release) { this.name = name; }
	public String getName() { return name; }
}
