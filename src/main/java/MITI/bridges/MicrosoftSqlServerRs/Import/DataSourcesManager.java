/*
 * Resolves the data sources a report names into a provider extension and a connect string.
 * parseAndCacheNeighbors adds a report's sibling files to the shared ReportServerDataSources
 * registry. cacheReportDataSources reads a report element's DataSources/DataSource children into a
 * map keyed by name: embedded sources are marked resolved at once, and referenced ones keep only
 * their reference. getDataSource resolves names lazily against that cache and the registry, then
 * loads the matched file's definition, so both caching steps should run before any lookups.
 */
package MITI.bridges.MicrosoftSqlServerRs.Import;

import MITI.bridges.MicrosoftSqlServerRs.Common.DataSourceDefinition;
import MITI.bridges.MicrosoftSqlServerRs.Common.ReportServerDataSource;
import MITI.bridges.MicrosoftSqlServerRs.Common.ReportServerDataSources;
import MITI.messages.MIRMicrosoftSqlServerRs.MBC_SSRSRDL;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class DataSourcesManager
{
    /**
     * Registry supplied by the caller; neighbor files are added to it and every lookup in
     * getDataSource reads from it.
     */
    private ReportServerDataSources sharedObjectsManager;
    /**
     * Keyed by the DataSource Name attribute, so a repeated name replaces the earlier entry.
     */
    private Map<String, ReportDataSource> cachedDataSources = new HashMap<>();

    public DataSourcesManager(ReportServerDataSources sharedObjectsManager)
    {
        this.sharedObjectsManager = sharedObjectsManager;
    }
    
    // Registers sibling .rds files (or files without extension) as shared data sources
    public void parseAndCacheNeighbors(File file)
    {
        File parent = file.getParentFile();
        if(parent != null && parent.isDirectory())
        {
            for(File neighbor : parent.listFiles())
            {
                // Skips the report file itself; compareTo compares abstract pathnames, not file
                // contents.
                if(neighbor.isFile() && (file.compareTo(neighbor) != 0))
                {
                    // The suffix test ignores case, so "Sales.rds" and "SALES.RDS" both match, and
                    // a name with no dot at all, such as "Sales", matches too.
                    if(neighbor.getName().toUpperCase().endsWith(".RDS") || !neighbor.getName().contains("."))
                    {
                        ReportServerDataSource ds = new ReportServerDataSource();
                        ds.setName(Util.getFileBaseName(neighbor.getName()));
                        ds.setFile(neighbor.getAbsolutePath());
                        sharedObjectsManager.addDataSource(ds);
                    }
                }
            }
        }
    }
    
    public void cacheReportDataSources(Element element)
    {
        for(Element dse : Util.getChildElements(element, "DataSources", "DataSource"))
        {
            ReportDataSource reportDataSource  = new ReportDataSource();
            reportDataSource.name = dse.getAttribute("Name");
            // The entry goes into the map before its properties are read, so later steps fill in
            // the cached object itself.
            cachedDataSources.put(reportDataSource.name, reportDataSource);
            String value = Util.getElementsValue(dse, "DataSourceReference");
            // With no DataSourceReference the source is embedded: its ConnectionProperties supply
            // the values now, and getDataSource returns it without searching.
            if(value == null || value.isEmpty())
            {
                Element properties = Util.getElementsFirst(dse, "ConnectionProperties");
                reportDataSource.setExtension(Util.getElementsValue(properties, "DataProvider"));
                reportDataSource.setConnectString(Util.getElementsValue(properties, "ConnectString"));
                reportDataSource.isResolved = true;
                reportDataSource.isCustom = true;
            }
            else
            {
                // A referenced source stays unresolved until getDataSource looks it up.
                reportDataSource.dataSourceReference = value;
            }
        }
    }
    
    // Looks up by reference (path or name), then by name, then by partial path
    public ReportDataSource getDataSource(String reference, String name)
    {
        ReportDataSource wrapper = cachedDataSources.get(name);
        if(wrapper == null)
        {
            // A name that was never cached gets a fresh wrapper that is not stored, so each call
            // for it searches again.
            wrapper = new ReportDataSource();
        }
        else
        {
            if(wrapper.isResolved)
            {
                MBC_SSRSRDL.DEBUG_MSG.log("Found cached DataSource by name '" + name + "'");
                return wrapper;
            }
            // An explicit reference takes precedence over the one read from the report.
            if(reference == null || reference.isEmpty())
            {
                reference = wrapper.dataSourceReference;
            }
            // Set before the search, so a later call returns this wrapper even when the search
            // below finds nothing and leaves it without a connect string.
            wrapper.isResolved = true;
        }
        MBC_SSRSRDL.DEBUG_MSG.log("Searching DataSource by name '" + name + "' and reference '" + reference + "'");
        
        ReportServerDataSource ds = null;
        if(reference != null)
        {
            // For example, "/Data Sources/Sales" is looked up as a path and "Sales" as a name.
            if(reference.contains("/"))
            {
                ds = sharedObjectsManager.getDataSourceByPath(reference);
            }
            else
            {
                ds = sharedObjectsManager.getDataSourceByName(reference);
            }
        }
        
        if(ds == null)
        {
            ds = sharedObjectsManager.getDataSourceByName(name);
        }
        
        if(ds == null)
        {
            // Last fallback: match the reference against part of a registered path.
            ds = sharedObjectsManager.getDataSourceByPartialPath(reference);
        }

        if(ds == null)
        {
            // The wrapper is still returned, with no extension or connect string set from a shared
            // file.
            MBC_SSRSRDL.MISSING_DATASOURCE_DEFINITION.log(name, reference);
        }
        else
        {
            // If loadFile returns null, the wrapper keeps whatever values it already had.
            DataSourceDefinition def = DataSourceDefinition.loadFile(new File(ds.getFile()));
            if(def != null)
            {
                wrapper.setExtension(def.getExtension());
                wrapper.setConnectString(def.getConnectString());
            }
        }
        
        return wrapper;
    }

    /**
     * A non-static inner class whose private setters only the enclosing manager calls;
     * connectString and extension are fields inherited from DataSourceDefinition.
     */
    public class ReportDataSource extends DataSourceDefinition
    {
        private String name;
        private String dataSourceReference;
        private boolean isResolved;
        private boolean isCustom;

        
        public ReportDataSource()
        {
            
        }
        
        public String getName()
        {
            return this.name;
        }
        
        public boolean getCustom()
        {
            return this.isCustom;
        }
        
        public String getDataSourceReference()
        {
            return this.dataSourceReference;
        }
        
        private void setConnectString(String connection)
        {
            this.connectString = connection;
        }
        private void setExtension(String extension)
        {
            this.extension = extension;
        }
    }

}
