// Stand-in for the host program.
package MITI.expression.analyzer;

public class MIRExpressionAnalyzer {
	public static final int GENERIC = 0;
	public static final int SQL_SERVER = 1;

	public static int getExpressionDatabaseType(String systemType) {
		return "MICROSOFT SQL SERVER".equals(systemType) ? SQL_SERVER : GENERIC;
	}
}
