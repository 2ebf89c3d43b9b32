package MITI.bridges.MicrosoftSqlServerRs.Common;

import MITI.bridges.datatypelib.MIRDataStoreVersion;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// The system type and store type (1 for multidimensional, else 0) of a data provider.
public class DataSourceType extends MIRDataStoreVersion
{
    private static final String SQL_SERVER = "MICROSOFT SQL SERVER";
    private static final String ANALYSIS_SERVICES = "MICROSOFT SQL SERVER ANALYSIS SERVICES";
    // Prefix of the data provider, or of the OLE DB / ODBC provider, and its system type. SQL
    // covers SQLAZURE, SQLOLEDB and SQLNCLI.
    private static final String[][] TYPES = {{"SQL", SQL_SERVER}, {"MSOLEDBSQL", SQL_SERVER}, {"ORACLE", "ORACLE"},
        {"ORAOLEDB", "ORACLE"}, {"MSDAORA", "ORACLE"}, {"OLEDB-MD", ANALYSIS_SERVICES}, {"MSOLAP", ANALYSIS_SERVICES}, {"TERADATA", "TERADATA"}};
    private static final Pattern PROVIDER = Pattern.compile("Provider\\s*=\\s*([^;]*)", Pattern.CASE_INSENSITIVE);

    private DataSourceType(String systemType)
    {
        super(systemType, 0, 0, 0);
    }

    // OLEDB and ODBC take the type of the connect string's Provider; unknown ones get the default.
    public static DataSourceType get(String extension, String connectString)
    {
        String provider = extension == null ? "" : extension.toUpperCase(Locale.ROOT);
        if((provider.equals("OLEDB") || provider.equals("ODBC")) && connectString != null)
        {
            Matcher matcher = PROVIDER.matcher(connectString);
            provider = matcher.find() ? matcher.group(1).trim().toUpperCase(Locale.ROOT) : "";
        }
        for(String[] type : TYPES)
        {
            if(provider.startsWith(type[0]))
            {
                return new DataSourceType(type[1]);
            }
        }
        return getDefault();
    }

    public static DataSourceType getDefault()
    {
        return new DataSourceType(SQL_SERVER);
    }

    public byte getStoreType()
    {
        return (byte) (getName().equals(ANALYSIS_SERVICES) ? 1 : 0);
    }
}
