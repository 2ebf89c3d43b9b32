// Stand-in for the host program.
package MITI.bridges.profiles;

public class ProfileIds {
	public static final String MICROSOFT_SQL_SERVER_ASRS__REPORTING_SERVICES = "Microsoft SQL Server Reporting Services";
	public static final String MICROSOFT_SQL_SERVER_ASRS__DATASET = "Microsoft SQL Server Reporting Services Data Set";
}
