/*
 * Reads the data sets of a report into ReportDataSet objects. Each DataSet under the report's
 * DataSets element yields its name, its fields, its query text and type, its designer select items
 * and its query parameters. A data set that points to a shared data set takes its query from the
 * .rsd file it finds through the shared ReportServerDataSources. .rsd files beside the report can
 * be found only if parseAndCacheNeighbors has registered them before cacheReportDataSets runs.
 * Results build up in one list, which getReportDataSets hands out.
 */
package MITI.bridges.MicrosoftSqlServerRs.Import;

import MITI.bridges.MicrosoftSqlServerRs.Common.ReportServerDataSource;
import MITI.bridges.MicrosoftSqlServerRs.Common.ReportServerDataSources;
import MITI.messages.MIRMicrosoftSqlServerRs.MBC_SSRSRDL;
import MITI.util.log.MIRLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class DataSetsManager
{
    /**
     * Shared with the caller: SharedDataSetReference values are resolved against it, and
     * parseAndCacheNeighbors adds entries to it.
     */
    private ReportServerDataSources sharedObjectsManager;
    private MIRLogger logger;
    /**
     * Passed to parseXmlFileAsDom when a shared data set file is read; when true, characters that
     * XML 1.0 does not allow are stripped before parsing.
     */
    private boolean skipInvalidChars;
    /**
     * Grows with each cacheReportDataSets call and is never cleared here.
     */
    private List<ReportDataSet> reportDataSets = new ArrayList<>();

    public DataSetsManager(ReportServerDataSources sharedObjectsManager, MIRLogger logger, boolean skipInvalidChars)
    {
        this.sharedObjectsManager = sharedObjectsManager;
        this.logger = logger;
        this.skipInvalidChars = skipInvalidChars;
    }

    // Registers sibling .rsd files as shared data sets
    public void parseAndCacheNeighbors(File file)
    {
        // The extension is matched case-insensitively, so Sales.RSD and Sales.rsd both qualify.
        // listFiles gives null when the directory cannot be listed, hence the empty-array
        // fallback.
        File[] neighbors = file.getAbsoluteFile().getParentFile().listFiles((dir, name) -> name.toUpperCase().endsWith(".RSD"));
        for(File neighbor : neighbors == null ? new File[0] : neighbors)
        {
            // The report file itself is skipped, compared by absolute path.
            if(!neighbor.equals(file.getAbsoluteFile()))
            {
                ReportServerDataSource ds = new ReportServerDataSource();
                // Registered with a null path, so getDataSourceByPartialPath can find it only by
                // base name: a reference /Datasets/Sales reaches Sales.rsd through its last
                // segment, Sales.
                ds.setName(Util.getFileBaseName(neighbor.getName()));
                ds.setFile(neighbor.getAbsolutePath());
                sharedObjectsManager.addDataSource(ds);
            }
        }
    }

    public void cacheReportDataSets(Element report)
    {
        // Only direct DataSets/DataSet children of the report element are read, in document order.
        for(Element dse : Util.getChildElements(report, "DataSets", "DataSet"))
        {
            Element shared = Util.getElementsFirst(dse, "SharedDataSet");
            Element query = Util.getElementsFirst(dse, "Query");
            // The report's own Query, if any, is read first. For a shared data set, the shared
            // query then overwrites the data source name, command type and command text.
            ReportDataSet dataSet = readDataSet(dse, query);
            reportDataSets.add(dataSet);
            if(shared != null)
            {
                // The query comes from the shared data set file, its parameters from the report.
                String reference = Util.getElementsValue(shared, "SharedDataSetReference");
                ReportServerDataSource ds = sharedObjectsManager.getDataSourceByPartialPath(reference);
                // A missing entry and a file that does not parse both give a null root. The
                // chained lookup below then returns null, which leads to the missing-data-set log
                // rather than an exception.
                Element root = ds == null ? null : Util.parseXmlFileAsDom(new File(ds.getFile()), logger, skipInvalidChars);
                Element sharedQuery = Util.getChildElementsFirst(root, "DataSet", "Query");
                if(sharedQuery == null)
                {
                    MBC_SSRSRDL.MISSING_SHARED_DATASET.log(reference, dataSet.name);
                }
                else
                {
                    readQuery(dataSet, sharedQuery);
                    dataSet.dataSourceReference = Util.getElementsValue(sharedQuery, "DataSourceReference");
                    // The data source name is the reference's last segment: /Data
                    // Sources/AdventureWorks gives AdventureWorks. A reference without a slash is
                    // kept whole, because lastIndexOf gives -1 and the substring starts at 0.
                    dataSet.dataSourceName = dataSet.dataSourceReference.substring(dataSet.dataSourceReference.lastIndexOf('/') + 1);
                }
            }
            // A shared data set's parameters sit under the report's SharedDataSet element;
            // otherwise they sit under its Query.
            readQueryParameters(dataSet, shared == null ? query : shared);
        }
    }

    // Reads a DataSet element of a report or of a shared data set file: its name, its fields and,
    // when given, its query.
    ReportDataSet readDataSet(Element dse, Element query)
    {
        // SharedDataSetImport also calls this directly to read the DataSet of an .rsd file; it
        // needs neither the sources nor the logger.
        ReportDataSet dataSet = new ReportDataSet();
        dataSet.name = dse.getAttribute("Name");
        if(query != null)
        {
            readQuery(dataSet, query);
        }
        for(Element field : Util.getChildElements(dse, "Fields", "Field"))
        {
            // Each field keeps its DataField (a query column) and its Value (an expression),
            // either of which is an empty string when absent, plus its TypeName.
            dataSet.fields.add(new DataSetField(field.getAttribute("Name"), Util.getElementsValue(field, "DataField"),
                    Util.getElementsValue(field, "Value"), Util.getElementsValue(field, "TypeName")));
        }
        return dataSet;
    }

    /**
     * Each call overwrites the scalar query properties but appends select items, so a data set
     * read from both a report query and a shared query carries the items of both.
     */
    private void readQuery(ReportDataSet dataSet, Element query)
    {
        dataSet.dataSourceName = Util.getElementsValue(query, "DataSourceName");
        dataSet.commandType = Util.getElementsValue(query, "CommandType");
        // An empty or missing CommandType falls back to Text, the same as the field's initial
        // value.
        if(dataSet.commandType.isEmpty())
        {
            dataSet.commandType = "Text";
        }
        dataSet.commandText = Util.getElementsValue(query, "CommandText");
        // Designer state is optional: getElementsFirst on a null parent returns null, so a query
        // without DesignerState/QueryDefinition reads no select items.
        Element specification = Util.getElementsFirst(Util.getChildElementsFirst(query, "DesignerState", "QueryDefinition"), "QuerySpecification");
        if(specification != null)
        {
            String from = Util.getElementsValue(specification, "From");
            // An empty From is stored as null, so callers can test whether one exists.
            dataSet.querySpecificationFrom = from.isEmpty() ? null : from;
            for(Element item : Util.getChildElements(Util.getElementsFirst(specification, "Select"), "Items", "Item"))
            {
                Element id = Util.getElementsFirst(item, "ID");
                QuerySpecificationSelectItem selectItem = new QuerySpecificationSelectItem();
                // Read with its prefix as written, since the XML parser keeps qualified names.
                selectItem.type = id.getAttribute("xsi:type");
                selectItem.dimensionName = Util.getElementsValue(id, "DimensionName");
                selectItem.hierarchyName = Util.getElementsValue(id, "HierarchyName");
                selectItem.measureName = Util.getElementsValue(id, "MeasureName");
                selectItem.uniqueName = Util.getElementsValue(id, "UniqueName");
                selectItem.kpiComponent = Util.getElementsValue(id, "KpiComponent");
                dataSet.selectItems.add(selectItem);
            }
        }
    }

    /**
     * parent is null when neither a SharedDataSet nor a Query element exists; getChildElements
     * then yields no parameters.
     */
    private void readQueryParameters(ReportDataSet dataSet, Element parent)
    {
        for(Element parameter : Util.getChildElements(parent, "QueryParameters", "QueryParameter"))
        {
            dataSet.queryParameters.add(new QueryParameter(parameter.getAttribute("Name"), Util.getElementsValue(parameter, "Value")));
        }
    }

    public List<ReportDataSet> getReportDataSets()
    {
        // Returns the list itself rather than a copy, so later cacheReportDataSets calls show up
        // for anyone holding it.
        return this.reportDataSets;
    }

    /**
     * The manager sets these private fields directly; other code can only read them through the
     * getters.
     */
    public class ReportDataSet
    {
        private String name;
        /**
         * An empty string rather than null until a query supplies one.
         */
        private String dataSourceName = "";
        /**
         * Stays null unless the data set uses a shared data set whose query was found.
         */
        private String dataSourceReference;
        private String commandType = "Text";
        private String commandText = "";
        /**
         * Null when the query has no designer From.
         */
        private String querySpecificationFrom;
        private List<QueryParameter> queryParameters = new ArrayList<>();
        private List<QuerySpecificationSelectItem> selectItems = new ArrayList<>();
        private List<DataSetField> fields = new ArrayList<>();

        public String getName()
        {
            return this.name;
        }

        public String getDataSourceName()
        {
            return this.dataSourceName;
        }

        public String getDataSourceReference()
        {
            return this.dataSourceReference;
        }

        public String getQueryCommandType()
        {
            return this.commandType;
        }

        public String getQueryCommandText()
        {
            return this.commandText;
        }

        public String getQuerySpecificationFrom()
        {
            return this.querySpecificationFrom;
        }

        public List<QueryParameter> getQueryParameters()
        {
            return this.queryParameters;
        }

        public List<QuerySpecificationSelectItem> getQuerySpecificationSelectItems()
        {
            return this.selectItems;
        }

        public List<DataSetField> getFields()
        {
            return this.fields;
        }
    }

    public class DataSetField
    {
        private String name;
        private String dataField;
        private String value;
        private String typeName;

        public DataSetField(String name, String dataField, String value, String typeName)
        {
            this.name = name;
            this.dataField = dataField;
            this.value = value;
            this.typeName = typeName;
        }

        public String getName()
        {
            return this.name;
        }

        public String getDataField()
        {
            return this.dataField;
        }

        public String getValue()
        {
            return this.value;
        }

        public String getTypeName()
        {
            return this.typeName;
        }
    }

    /**
     * The value is the raw text of the Value element, empty if absent.
     */
    public class QueryParameter
    {
        private String name;
        private String value;

        public QueryParameter(String name, String value)
        {
            this.name = name;
            this.value = value;
        }

        public String getName()
        {
            return this.name;
        }

        public String getValue()
        {
            return this.value;
        }
    }

    /**
     * One designer select item of an MDX-style query. Each string is empty when its element is
     * absent under ID.
     */
    public class QuerySpecificationSelectItem
    {
        private String type;
        private String dimensionName;
        private String hierarchyName;
        private String measureName;
        private String uniqueName;
        private String kpiComponent;

        public String getType()
        {
            return this.type;
        }

        public String getDimensionName()
        {
            return this.dimensionName;
        }

        public String getHierarchyName()
        {
            return this.hierarchyName;
        }

        public String getMeasureName()
        {
            return this.measureName;
        }

        public String getUniqueName()
        {
            return this.uniqueName;
        }

        public String getKpiComponent()
        {
            return this.kpiComponent;
        }
    }
}
