// Stand-in for the host program.
package MITI.messages.MIRModelBridge;

public enum BLIB {
	BP_ENCODING_ENUM_UTF_8("UTF-8");

	private final String id;

	BLIB(String id) { this.id = id; }
	public String getId() { return id; }
}
