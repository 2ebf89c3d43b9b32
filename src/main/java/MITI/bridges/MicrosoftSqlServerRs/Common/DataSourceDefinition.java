package MITI.bridges.MicrosoftSqlServerRs.Common;

import MITI.bridges.MicrosoftSqlServerRs.Import.Util;
import MITI.util.log.MIRLogger;

import java.io.File;

import org.w3c.dom.Element;

// The data provider and connect string of a shared data source: an .rds file (RptDataSource)
// or a report server's data source file (DataSourceDefinition).
public class DataSourceDefinition
{
    protected String extension;
    protected String connectString;

    public DataSourceDefinition()
    {
    }

    // Returns null when the file does not load.
    public static DataSourceDefinition loadFile(File file)
    {
        Element root = Util.parseXmlFileAsDom(file, MIRLogger.getLogger(), true);
        if(root == null)
        {
            return null;
        }
        Element properties = root.getTagName().equals("RptDataSource") ? Util.getElementsFirst(root, "ConnectionProperties") : root;
        DataSourceDefinition definition = new DataSourceDefinition();
        definition.extension = Util.getElementsValue(properties, "Extension");
        definition.connectString = Util.getElementsValue(properties, "ConnectString");
        return definition;
    }

    public String getExtension()
    {
        return this.extension;
    }

    public String getConnectString()
    {
        return this.connectString;
    }
}
