// Stand-in for the host program.
package MITI.bridges.bridgelib;

import MITI.util.MiscParams;

import java.util.Map;
import java.util.TreeMap;

/** The system type of each connection named in -connection.type "NAME=TYPE;...". */
public class MIRConnectionManager {
	private static MIRConnectionManager instance = new MIRConnectionManager();
	private final Map<String, String> types = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public static void init(String miscOptions) {
		instance = new MIRConnectionManager();
		String value = MiscParams.parse(miscOptions).getValue("-connection.type");
		for (String pair : value == null ? new String[0] : value.split(";")) {
			String[] parts = pair.split("=", 2);
			if (parts.length == 2) {
				instance.types.put(parts[0].trim(), parts[1].trim());
			}
		}
	}

	public static MIRConnectionManager getInstance() { return instance; }
	public String getType(String name, String defaultType) { return types.getOrDefault(name, defaultType); }
}
