// Stand-in for the host program.
package MITI.bridges.javabridge;

import java.util.HashMap;
import java.util.Map;

public class BridgeOptions {
	private final Map<String, String> values = new HashMap<>();

	public void setValue(String id, String value) { values.put(id, value); }
	public String getValue(Enum<?> id) { return values.get(id.name()); }
}
