package MITI.bridges.MicrosoftSqlServerRs.Common;

import MITI.bridges.MicrosoftSqlServerRs.Import.Util;
import MITI.util.log.MIRLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

// The shared data sources and data sets known to the import.
public class ReportServerDataSources
{
    private List<ReportServerDataSource> dataSources = new ArrayList<>();

    public void addDataSource(ReportServerDataSource dataSource)
    {
        dataSources.add(dataSource);
    }

    public ReportServerDataSource getDataSourceByPath(String path)
    {
        return dataSources.stream().filter(ds -> path.equalsIgnoreCase(ds.getPath())).findFirst().orElse(null);
    }

    public ReportServerDataSource getDataSourceByName(String name)
    {
        return dataSources.stream().filter(ds -> ds.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    // An entry whose path ends with the partial path, or whose name is its last segment.
    public ReportServerDataSource getDataSourceByPartialPath(String partialPath)
    {
        if(partialPath == null)
        {
            return null;
        }
        String lastSegment = partialPath.substring(partialPath.lastIndexOf('/') + 1);
        return dataSources.stream().filter(ds -> (ds.getPath() != null && ds.getPath().toLowerCase().endsWith(partialPath.toLowerCase()))
                || ds.getName().equalsIgnoreCase(lastSegment)).findFirst().orElse(null);
    }

    // Reads a connections file: <DataSources><DataSource Name="" Path="" File=""/></DataSources>,
    // each File relative to the connections file.
    public void loadFromFile(File file)
    {
        Element root = Util.parseXmlFileAsDom(file, MIRLogger.getLogger(), true);
        for(Element element : Util.getElements(root, "DataSource"))
        {
            ReportServerDataSource dataSource = new ReportServerDataSource();
            dataSource.setName(element.getAttribute("Name"));
            dataSource.setPath(element.getAttribute("Path"));
            dataSource.setFile(new File(file.getAbsoluteFile().getParentFile(), element.getAttribute("File")).getPath());
            addDataSource(dataSource);
        }
    }
}
