// Stand-in for the host program.
package MITI.sdk;

import java.util.ArrayList;
import java.util.List;

/** A map owned by its destination, with its operation and its sources. */
public abstract class MIRMap extends MIRObject {
	private final List<MIRObject> sources = new ArrayList<>();

	public String getOperation() { return (String) values.get("Operation"); }
	public void setOperation(String operation) { values.put("Operation", operation); }
	public List<MIRObject> getSources() { return sources; }
}
