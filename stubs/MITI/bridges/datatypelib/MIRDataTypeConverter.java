// Stand-in for the host program.
package MITI.bridges.datatypelib;

import java.util.Map;

/** Converts .NET type names to generic ones. */
public class MIRDataTypeConverter {
	private static final Map<String, String> TYPES = Map.of("System.String", "STRING", "System.Boolean", "BOOLEAN",
			"System.Int16", "SMALLINT", "System.Int32", "INTEGER", "System.Int64", "BIGINT", "System.Decimal", "DECIMAL",
			"System.Double", "DOUBLE", "System.DateTime", "TIMESTAMP", "System.Byte[]", "BINARY");

	public MIRDataTypeConverter(MIRDataStoreVersion source, String target) {
	}

	public String convert(String nativeType) { return TYPES.getOrDefault(nativeType, "UNDEFINED"); }
}
