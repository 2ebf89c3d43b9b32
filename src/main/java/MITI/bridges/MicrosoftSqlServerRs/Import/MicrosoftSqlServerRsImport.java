/*
 * Imports a Reporting Services report definition, or a shared dataset file, into a MIRStoreModel.
 * run first calls decodeBridgeOptions, which checks that the input file exists, reads the
 * miscellaneous options and fills the DataSourcesManager and DataSetsManager. These are filled
 * either from a connections file or from files beside the input. A SharedDataSet root is handed to
 * SharedDataSetImport. Any other root goes through processModel, which builds packages for data
 * sets, the layout, parameters, variables and built-in fields. Data sets, parameters, variables
 * and built-in fields each add classifiers to the shared sourceDataSets list, which the layout
 * processor and FeatureMapParser use to resolve expressions.
 */
package MITI.bridges.MicrosoftSqlServerRs.Import;

import static MITI.bridges.MicrosoftSqlServerRs.Import.Util.getChildElements;
import static MITI.bridges.MicrosoftSqlServerRs.Import.Util.getChildElementsFirst;
import static MITI.bridges.MicrosoftSqlServerRs.Import.Util.getConnectionPackage;
import static MITI.bridges.MicrosoftSqlServerRs.Import.Util.getDesignPackage;
import static MITI.bridges.MicrosoftSqlServerRs.Import.Util.getElements;
import static MITI.bridges.MicrosoftSqlServerRs.Import.Util.getElementsValue;
import static MITI.bridges.MicrosoftSqlServerRs.Import.Util.getSSRSPropertyValue;
import static MITI.bridges.MicrosoftSqlServerRs.Import.Util.getUndefinedBaseType;
import static MITI.bridges.MicrosoftSqlServerRs.Import.Util.parseXmlFileAsDom;
import static MITI.bridges.MicrosoftSqlServerRs.Import.Util.setNamesAndDescriptions;

import MITI.MIRException;
import MITI.bridges.MicrosoftSqlServerRs.Common.DataSourceType;
import MITI.bridges.MicrosoftSqlServerRs.Common.ReportServerDataSources;
import MITI.bridges.MicrosoftSqlServerRs.Import.DataSetsManager.DataSetField;
import MITI.bridges.MicrosoftSqlServerRs.Import.DataSetsManager.QueryParameter;
import MITI.bridges.MicrosoftSqlServerRs.Import.DataSetsManager.QuerySpecificationSelectItem;
import MITI.bridges.MicrosoftSqlServerRs.Import.DataSetsManager.ReportDataSet;
import MITI.bridges.MicrosoftSqlServerRs.Import.DataSourcesManager.ReportDataSource;
import MITI.bridges.MicrosoftSqlServerRs.Import.Util.FeatureMapParser;
import MITI.bridges.bridgelib.MIRBridgeLib;
import MITI.bridges.bridgelib.MIRConnectionManager;
import MITI.bridges.datatypelib.MIRDataStoreVersion;
import MITI.bridges.datatypelib.MIRDataTypeConverter;
import MITI.bridges.datatypelib.MIRDataTypeLib;
import MITI.bridges.dom.MIRDOM;
import MITI.bridges.dom.MIRDOMElement;
import MITI.bridges.javabridge.BridgeOptions;
import MITI.bridges.javabridge.JavaBridge;
import MITI.bridges.javabridge.ModelImport;
import MITI.bridges.javabridge.ModelTest;
import MITI.bridges.profiles.ProfileIds;
import MITI.expression.analyzer.MIRExpressionAnalyzer;
import MITI.messages.MIRMicrosoftSqlServerRs.MBC_SSRSRDL;
import MITI.messages.MIRModelBridge.BLIB;
import MITI.sdk.MIRBaseType;
import MITI.sdk.MIRClassifier;
import MITI.sdk.MIRClassifierMap;
import MITI.sdk.MIRConnectionPackage;
import MITI.sdk.MIRCube;
import MITI.sdk.MIRDataAttribute;
import MITI.sdk.MIRDataSet;
import MITI.sdk.MIRDesignPackage;
import MITI.sdk.MIRDimension;
import MITI.sdk.MIRDimensionAttribute;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRFeatureMap;
import MITI.sdk.MIRMeasure;
import MITI.sdk.MIRMetadataOrigin;
import MITI.sdk.MIRNamespaceElement;
import MITI.sdk.MIRObjectCollections;
import MITI.sdk.MIRPrompt;
import MITI.sdk.MIRPromptAnswer;
import MITI.sdk.MIRStoreConnection;
import MITI.sdk.MIRStoreModel;
import MITI.sdk.MIRStoredProcedure;
import MITI.sdk.util.ObjectCollector;
import MITI.util.MiscParams;
import MITI.util.log.MIRLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.w3c.dom.Element;

/**
 * JavaBridge that implements model import into StoreModel object for Microsoft
 * Sql Server Reporting Services.
 */
public class MicrosoftSqlServerRsImport extends JavaBridge implements ModelImport, ModelTest {

	/**
	 * Assigned at the start of run, before decodeBridgeOptions passes it to the DataSetsManager it
	 * creates.
	 */
	private MIRLogger logger;
	/**
	 * Input path set by decodeBridgeOptions, which throws a MIRException wrapping
	 * FileNotFoundException when the path does not exist.
	 */
	private File file;
	/**
	 * Value of the "-model.name" option; when non-empty it replaces the model name in both the
	 * shared dataset and the report paths.
	 */
	private String miscModelName;
	/**
	 * True when XML_SKIP_INVALID_CHARS is absent, empty, TRUE or YES (any case); a value such as
	 * "false" or "no" makes it false.
	 */
	private boolean miscXmlSkipInvalidChars;

	/**
	 * Raw miscellaneous option string, replaced by an empty string when absent so that
	 * MiscParams.parse and MIRConnectionManager.init never receive null.
	 */
	private String miscOptions = null;

	/**
	 * Classifiers that report expressions can refer to: each data set's "Fields" set, each report
	 * parameter prompt, the "Variables" set and the "Build-in Fields" set, appended in that order
	 * by processModel's steps. getDataSet searches this list.
	 */
	private List<MIRClassifier> sourceDataSets = new ArrayList<>();
	/**
	 * Recreated on every decodeBridgeOptions call, sharing one ReportServerDataSources with the
	 * data sets manager.
	 */
	private DataSourcesManager dataSourcesManager;
	private DataSetsManager dataSetsManager;

	@Override
	public MIRStoreModel run(BridgeOptions options) throws MIRException {
		// Sets the SDK's case-sensitivity flag to false before any model object is built, so it is
		// in force for the whole import.
		MIRObjectCollections.__setSdkCaseSensitive(false);
		this.logger = MIRLogger.getLogger();

		// Must come first: it sets file and creates both managers that the shared dataset import
		// and processModel rely on.
		decodeBridgeOptions(options);

		// The file is parsed here only to inspect the root tag; a null root or any other tag falls
		// through to processModel, which parses the file again with the skip-invalid-characters
		// setting.
		MIRDOM mirdom = new MIRDOM(logger);
		MIRDOMElement element =  mirdom.parseFile(file);
		if (element != null && element.getTagName().equals("SharedDataSet")) {
			// Shared datasets use a fixed source version and convert data types to the generic
			// target.
			MIRDataStoreVersion version = new MIRDataStoreVersion("MS DOT NET", 1, 0, 0);
			MIRDataTypeConverter converter = new MIRDataTypeConverter(version, "MIRGENERIC");

			// The model name defaults to the file name, for example "Sales.rsd", unless a
			// non-empty -model.name was given.
			String modelName =  file.getName();
			if (miscModelName != null && !miscModelName.isEmpty()) {
				modelName = miscModelName;
			}
			SharedDataSetImport sharedDataSetImport = new SharedDataSetImport(logger, converter, dataSourcesManager);
			MIRStoreModel storeModel = sharedDataSetImport.importDataSet(element, modelName);
			MIRMetadataOrigin metadataOrigin = this.generateMetadataOrigin();
			storeModel.addMetadataOrigin(metadataOrigin);
			// "RSD" marks shared dataset origins, while processModel records "XML" for reports.
			metadataOrigin.setFormatName("RSD");
			metadataOrigin.setEncoding(BLIB.BP_ENCODING_ENUM_UTF_8.getId());
			metadataOrigin.setSource(file.getPath());
			metadataOrigin.setProfileId(ProfileIds.MICROSOFT_SQL_SERVER_ASRS__DATASET);
			return storeModel;
		}

		return processModel(file);
	}

	@Override
	public boolean test(BridgeOptions options) throws MIRException {
		// Only option decoding is exercised: a missing file surfaces as a MIRException, otherwise
		// the result is true. Connection or neighbour files are still read.
		decodeBridgeOptions(options);
		return true;
	}

	private void decodeBridgeOptions(BridgeOptions options) throws MIRException {
		String fileParameter = options.getValue(MBC_SSRSRDL.RS_FILE_I);
		this.file = new File(fileParameter);

		if (!file.exists()) {
			throw new MIRException(new FileNotFoundException(fileParameter));
		}

		// Miscellaneous options are optional; every lookup below goes through the parsed
		// MiscParams.
		this.miscOptions = options.getValue(MBC_SSRSRDL.BP_MISCELLANEOUS);
		if (this.miscOptions == null) {
			this.miscOptions = "";
		}

		MiscParams miscParams = MiscParams.parse(this.miscOptions);
		// Initialised with the full option string; createSourceConnection later asks this manager
		// to resolve each connection's system type.
		MIRConnectionManager.init(miscOptions);

		this.miscModelName = miscParams.getValue("-model.name");
		String xmlSkipInvalidChars = miscParams.getValue("XML_SKIP_INVALID_CHARS");
		// Example: no option gives true, "Yes" gives true, "0" gives false.
		this.miscXmlSkipInvalidChars = (xmlSkipInvalidChars == null) || xmlSkipInvalidChars.isEmpty() || xmlSkipInvalidChars.equalsIgnoreCase("TRUE") || xmlSkipInvalidChars.equalsIgnoreCase("YES");

		// One instance is shared by both managers, so data sets and data sources are resolved
		// against the same catalogue.
		ReportServerDataSources reportServerDataSources = new ReportServerDataSources();
		dataSourcesManager = new DataSourcesManager(reportServerDataSources);
		dataSetsManager = new DataSetsManager(reportServerDataSources, this.logger, this.miscXmlSkipInvalidChars);

		// Exactly one source is used: an explicit connections file, or otherwise the files next to
		// the input, which both managers parse and cache.
		String connectionsFile = miscParams.getValue("-connections");
		if (connectionsFile != null)
		{
			reportServerDataSources.loadFromFile(new File(connectionsFile));
		}
		else {
			dataSourcesManager.parseAndCacheNeighbors(file);
			dataSetsManager.parseAndCacheNeighbors(file);
		}
	}

	/**
	 * Builds the report model in a required order. Data sets come first so their Fields sets exist
	 * before the layout, parameters, variables and built-ins are processed. Parameters look up
	 * Fields sets through getDataSet. FeatureMapParser runs once every source set is registered,
	 * and typing runs last. Returns null when the XML yields no root element. Any non-MIR
	 * exception is wrapped in a MIRException.
	 */
	private MIRStoreModel processModel(File file) throws MIRException {
		MIRStoreModel storeModel;
		try {
			if (this.miscModelName != null && !this.miscModelName.isEmpty()) {
				// The progress message names the report when -model.name is set.
				MBC_SSRSRDL.MSG_PARSING_FILE.log("Report '" + this.miscModelName + "'", file.getPath());
			}
			else {
				MBC_SSRSRDL.MSG_PARSING_FILE.log("Report", file.getPath());
			}
			Element element = parseXmlFileAsDom(file, logger, miscXmlSkipInvalidChars);
			if (element != null) {
				storeModel = new MIRStoreModel();
				setNamesAndDescriptions(element, storeModel);
				storeModel.setNativeType("Report");
				storeModel.setStoreType((byte) 4);
				storeModel.setSystemType("MICROSOFT SQL SERVER");
				storeModel.setAuthor(getSSRSPropertyValue(element, "Author", "Author"));

				// Name precedence: -model.name, then the name read from the report element, then
				// the file name when that name is empty.
				if (miscModelName != null && !miscModelName.isEmpty()) {
					storeModel.setName(miscModelName);
				}
				else if (storeModel.getName().isEmpty()) {
					storeModel.setName(file.getName());
				}

				MIRMetadataOrigin metadataOrigin = this.generateMetadataOrigin();
				storeModel.addMetadataOrigin(metadataOrigin);
				metadataOrigin.setFormatName("XML");
				metadataOrigin.setEncoding(BLIB.BP_ENCODING_ENUM_UTF_8.getId());
				metadataOrigin.setSource(file.getPath());
				metadataOrigin.setProfileId(ProfileIds.MICROSOFT_SQL_SERVER_ASRS__REPORTING_SERVICES);

				// The report's own data sources and data sets are cached on top of those loaded
				// during option decoding; this must happen before processDataSets iterates
				// getReportDataSets.
				this.dataSourcesManager.cacheReportDataSources(element);
				this.dataSetsManager.cacheReportDataSets(element);

				processDataSets(storeModel);

				// The layout processor receives the sourceDataSets list while it holds only the
				// Fields sets; parameters, variables and built-ins are appended afterwards.
				new ReportLayoutProcessor(this.sourceDataSets).processReportSection(storeModel, element);

				// Each ReportParameter under ReportParameters becomes a prompt in the "Report
				// Data/Parameters" package.
				List<Element> parameters = getChildElements(element, "ReportParameters", "ReportParameter");
				for (Element parameter : parameters) {
					processParameter(storeModel, parameter);
				}

				processVariables(element, storeModel);
				createBuildIns(storeModel);

				// The traversal covers the whole model, after every source set has been added to
				// sourceDataSets.
				FeatureMapParser featureMapParser = new FeatureMapParser(this.sourceDataSets);
				storeModel.depthTraversal(featureMapParser);

				// Every collected feature without a type receives the undefined base type. Every
				// collected feature's physical name is cleared, including the "Fields!",
				// "Parameters!", "Variables!" and "Globals!" names set earlier.
				MIRBaseType unknownBaseType = getUndefinedBaseType(storeModel);
				// collect all features of the model
				ObjectCollector oc = new ObjectCollector(new short[] { 77 });
				oc.collect(storeModel);
				for (MIRFeature feature : (Set<MIRFeature>) (Set) oc.getObjects()) {
					if (feature.getType() == null) {
						feature.addType(unknownBaseType);
					}
					feature.setPhysicalName("");
				}
			}
			else {
				return null;
			}
		}
		catch (Exception ex) {
			// MIRExceptions propagate unchanged; any other exception is wrapped so callers see a
			// single exception type.
			if (ex instanceof MIRException) {
				throw (MIRException) ex;
			}
			throw new MIRException(ex);
		}

		return storeModel;
	}

	/**
	 * For each report data set, creates the package path "Report Data / <data source> / <data
	 * set>" and a lazily created "Parameters" set, added only when the data set has query
	 * parameters. It then builds a "Query" set via processQuery and a "Fields" set whose fields
	 * map either to an expression or to a query field by position.
	 */
	private void processDataSets(MIRStoreModel storeModel) throws MIRException {
		for (ReportDataSet dataSet : this.dataSetsManager.getReportDataSets()) {
			MIRDesignPackage reportData = getDesignPackage(storeModel, "Report Data", "Report Data");
			MIRDesignPackage dataSource = getDesignPackage(reportData, dataSet.getDataSourceName(), "DataSource");
			MIRDesignPackage dataSetDp = getDesignPackage(dataSource, dataSet.getName(), "DataSet");
			MIRDataSet parameters = null;
			for (int i = 0; i < dataSet.getQueryParameters().size(); i++) {
				if (parameters == null) {
					parameters = new MIRDataSet();
					parameters.setName("Parameters");
					parameters.setNativeType("Parameters");
					dataSetDp.addNamespaceElement(parameters);
				}
				QueryParameter queryParameter = dataSet.getQueryParameters().get(i);
				String name = queryParameter.getName();
				// Positional "?" parameters are numbered by their 1-based index, so a third "?"
				// becomes "?_3". A later parameter with a name already present is skipped, so the
				// first one's value is kept.
				if ("?".equals(queryParameter.getName())) {
					name += "_" + (i + 1);
				}
				MIRDataAttribute parameter = (MIRDataAttribute)parameters.getFeature(name);
				if (null == parameter) {
					parameter = new MIRDataAttribute();
					parameter.setName(name);
					parameter.setNativeType("DataSetParameter");
					parameters.addFeature(parameter);
					// The parameter's value expression is stored as the operation of its
					// destination feature map.
					MIRFeatureMap featureMap = MIRBridgeLib.getDestinationOfFeatureMap(parameter, true);
					featureMap.setOperation(queryParameter.getValue());
				}
			}
			// The query is built before the fields so that each field can be linked to the query
			// feature at the matching position.
			MIRDataSet query = processQuery(storeModel, dataSetDp, dataSource, dataSet);
			MIRDataSet fields = new MIRDataSet();
			fields.setName("Fields");
			fields.setNativeType("Fields");
			fields.setDescription(dataSet.getName());
			// Registering Fields here lets getDataSet and later expression resolution find it by
			// its parent package's data set name.
			this.sourceDataSets.add(fields);
			dataSetDp.addNamespaceElement(fields);

			// position advances only when a field without an expression is linked. processQuery
			// creates query features only for such fields, numbered 1..n in field order. Example:
			// fields A (database), B ("=expr"), C (database) give query features A=1 and C=2. A
			// links to 1, position becomes 2, B keeps its expression, and C links to 2.
			short position = 1;
			for (DataSetField field : dataSet.getFields()) {
				MIRDataAttribute mirField = new MIRDataAttribute();
				mirField.setName(field.getName());
				mirField.setPhysicalName(String.format("Fields!%s.", field.getName()));
				mirField.setNativeType("DataSetField");
				fields.addFeature(mirField);
				MIRFeature queryField = MIRBridgeLib.getFeatureByPosition(query, position);
				MIRFeatureMap featureMap = MIRBridgeLib.getDestinationOfFeatureMap(mirField, true);
				if (!field.getValue().isEmpty()) {
					// A field with an expression takes the expression as its operation.
					featureMap.setOperation(field.getValue());
				}
				else if (queryField != null) {
					position++;
					MIRBridgeLib.addSourceFeature(featureMap, queryField);
				}
			}
		}
	}

	/**
	 * Creates the "Query" set in the data set package and finds or creates the store connection.
	 * With empty command text it returns the bare Query. Otherwise it records the command in a
	 * classifier map and resolves sources by command type: stored procedure, DAX or MDX cube, or
	 * SQL. Finally it imports the data source package's cubes and dimensions into cube connection
	 * packages.
	 */
	private MIRDataSet processQuery(MIRStoreModel storeModel, MIRDesignPackage queryPackage, MIRDesignPackage dataSourcePackage, ReportDataSet reportDataSet) throws MIRException {
		MIRDataSet query = new MIRDataSet();
		query.setName("Query");
		query.setNativeType("Query");
		queryPackage.addNamespaceElement(query);
		MIRStoreConnection storeConnection = createSourceConnection(storeModel, reportDataSet);
		if (reportDataSet.getQueryCommandText().isEmpty()) {
			return query;
		}

		// The command type is matched exactly; any other value, including plain text, is handled
		// by the SQL parser branch below.
		boolean isDaxQuery = reportDataSet.getQueryCommandType().equals("DAX");
		boolean isMdxQuery = reportDataSet.getQueryCommandType().equals("MDX");
		boolean isProcedure = reportDataSet.getQueryCommandType().equals("StoredProcedure");

		MIRClassifierMap classifierMap = new MIRClassifierMap();
		// Every occurrence of "EVALUATE " is removed from the stored operation, whatever the
		// command type.
		classifierMap.setOperation(reportDataSet.getQueryCommandText().replace("EVALUATE ", ""));

		classifierMap.addDestinationClassifier(query);
		query.addClassifierMap(classifierMap);


		MIRStoredProcedure sp = null;
		MIRDataSet procedureResultDataSet = null;
		if (isProcedure) {
			// Example: "dbo.GetSales" gives schema "dbo" and procedure "GetSales"; "a.b.c" gives
			// schema "b" and procedure "c"; text without a dot gives an empty schema.
			String [] spParts = reportDataSet.getQueryCommandText().split("\\.");
			String schemaName = "";
			String procedureName = spParts[spParts.length - 1];
			if (spParts.length > 1) {
				schemaName = spParts[spParts.length - 2];
			}
			MIRConnectionPackage connectionPackage = getConnectionPackage(storeConnection, schemaName);
			MIRNamespaceElement storedProcedure = connectionPackage.getNamespaceElement(procedureName);
			// 67: stored procedure
			if (storedProcedure != null && storedProcedure.isInstanceOf((short) 67)) {
				sp = (MIRStoredProcedure) storedProcedure;
				procedureResultDataSet = sp.getResultDataSet();
			}
			if (storedProcedure == null) {
				sp = new MIRStoredProcedure();
				sp.setName(procedureName);
				connectionPackage.addNamespaceElement(sp);
				procedureResultDataSet = new MIRDataSet();
				procedureResultDataSet.setName(procedureName);
				sp.addResultDataSet(procedureResultDataSet);
			}
			if (sp != null) {
				queryPackage.addImportedNamespaceElement(sp);
			}
		}

		// Query features are created only for fields without an expression, positioned 1..n. For a
		// stored procedure, each one also gets a result column named after its DataField, which
		// becomes the query feature's source.
		for (DataSetField field : reportDataSet.getFields()) {
			if (field.getValue().isEmpty()) {
				MIRDataAttribute mirField = new MIRDataAttribute();
				mirField.setName(field.getName());
				mirField.setNativeType("QueryField");
				mirField.setPosition((short)(query.getFeatureCount() + 1));
				query.addFeature(mirField);
				if (isProcedure && procedureResultDataSet != null) {
					MIRDataAttribute column = new MIRDataAttribute();
					column.setName(field.getDataField());
					column.setNativeType("Column");
					column.setPosition((short)(procedureResultDataSet.getFeatureCount() + 1));
					procedureResultDataSet.addFeature(column);
					MIRBridgeLib.addSourceFeature(MIRBridgeLib.getDestinationOfFeatureMap(mirField, true), column);
				}
			}
		}

		// The cube is named by the query specification's From value, or "Model" when none is
		// given, and is reused if the data source package already holds that name.
		if (isDaxQuery || isMdxQuery) {
			String cubeName = "Model";
			if (reportDataSet.getQuerySpecificationFrom() != null) {
				cubeName = reportDataSet.getQuerySpecificationFrom();
			}

			MIRClassifier cube = (MIRClassifier) dataSourcePackage.getNamespaceElement(cubeName);
			if (null == cube) {
				cube = new MIRCube();
				cube.setName(cubeName);
				dataSourcePackage.addNamespaceElement(cube);
				cube.setNativeType("Cube");
			}
			// Select items take precedence. Only a DAX query without select items is parsed by
			// DaxParser, so an MDX query without select items gets just the cube.
			if (!reportDataSet.getQuerySpecificationSelectItems().isEmpty()) {
				createSelectItems(reportDataSet, dataSourcePackage, cube, query);
			}
			else if (isDaxQuery) {
				DaxParser daxParser = new DaxParser(this.logger, dataSourcePackage, cube);
				daxParser.parse(classifierMap);
			}
		}
		else {
			// The SQL parser is given the expression database type derived from the connection's
			// current system type.
			int storeType = MIRExpressionAnalyzer.getExpressionDatabaseType(storeConnection.getSystemType());
			SqlParser sqlParser = new SqlParser(this.logger, storeConnection, query, storeType);
			sqlParser.parse(classifierMap);
		}

		MIRConnectionPackage mircp = null;

		// 85: cube, 87: dimension
		boolean isMultidim = dataSourcePackage.getNamespaceElements().stream().filter(p -> p.isInstanceOf((short) 85)).count() > 0;

		SortedSet<MIRNamespaceElement> elements = dataSourcePackage.getNamespaceElements();
		for (MIRNamespaceElement element : elements) {

			// In the multidimensional case, each cube's connection package imports every dimension
			// in the package and the cube itself. Otherwise, all dimensions go into one "Model"
			// package created on the first dimension. The getImportedByPackages checks keep
			// repeated calls from importing an element twice.
			if (isMultidim) {
				if (element.isInstanceOf((short) 85)) {

					mircp = getCubeConnectionPackage(storeConnection, element.getName());

					for (MIRNamespaceElement e : elements) {
						if (e.isInstanceOf((short) 87) && !e.getImportedByPackages().contains(mircp)) {
							mircp.addImportedNamespaceElement(e);
						}
					}
					if (!element.getImportedByPackages().contains(mircp))
						mircp.addImportedNamespaceElement(element);
				}
			}
			else {
				if (element.isInstanceOf((short) 87)) {

					if (null == mircp) {
						mircp = getCubeConnectionPackage(storeConnection, "Model");
					}

					if (!element.getImportedByPackages().contains(mircp))
						mircp.addImportedNamespaceElement(element);
				}
			}
		}
		return query;
	}

	/**
	 * Gets or creates the named connection package. Only on creation is the connection relabelled
	 * "OLAP Catalog" with store type 1, so a connection becomes OLAP as soon as it gains its first
	 * cube package.
	 */
	private MIRConnectionPackage getCubeConnectionPackage(MIRStoreConnection storeConnection, String connectionName) {

		MIRConnectionPackage connectionPackage = storeConnection.getConnectionPackage(connectionName);
		if (connectionPackage == null) {
			connectionPackage = new MIRConnectionPackage();
			connectionPackage.setName(connectionName);

			connectionPackage.setNativeType("Cube");
			storeConnection.addConnectionPackage(connectionPackage);
			storeConnection.setNativeType("OLAP Catalog");
			storeConnection.setStoreType((byte) 1);
		}

		return connectionPackage;
	}

	/**
	 * The connection is named after the last path segment of the data source reference, for
	 * example "/Shared/Sales" gives "Sales". Without a reference it takes the data set's data
	 * source name. An existing connection with that name is returned as is, so data sets sharing a
	 * data source share one connection, configured by the first of them.
	 */
	private MIRStoreConnection createSourceConnection(MIRStoreModel storeModel, ReportDataSet dataSet) {
		ReportDataSource reportDataSource = dataSourcesManager.getDataSource(dataSet.getDataSourceReference(), dataSet.getDataSourceName());
		String connectionName = reportDataSource.getDataSourceReference();
		String dataSourceName = dataSet.getDataSourceName();
		if (connectionName != null && !connectionName.isEmpty()) {
			dataSourceName = connectionName;
			int lastSlash = dataSourceName.lastIndexOf("/");
			if (lastSlash != -1) {
				dataSourceName = dataSourceName.substring(lastSlash + 1);
			}
		}

		MIRStoreConnection storeConnection = storeModel.getStoreConnection(dataSourceName);
		if (storeConnection != null) {
			return storeConnection;
		}

		storeConnection = new MIRStoreConnection();
		storeConnection.setName(dataSourceName);
		storeConnection.setNativeType("Catalog");
		// A custom data source is marked by the description "Custom"; otherwise the description is
		// empty.
		storeConnection.setDescription(reportDataSource.getCustom() ? "Custom" : "");
		storeModel.addStoreConnectionUniqueName(storeConnection);

		// The connection holds the full reference path when there is one, otherwise the data
		// source's connect string.
		if (connectionName != null && !connectionName.isEmpty()) {
			storeConnection.setConnection(connectionName);
		}
		else {
			storeConnection.setConnection(reportDataSource.getConnectString());
		}

		DataSourceType dataSourceType;
		// The data source type comes from the extension together with the connect string; a
		// missing or empty extension falls back to the default type.
		if (reportDataSource.getExtension() != null && !reportDataSource.getExtension().isEmpty()) {
			dataSourceType = DataSourceType.get(reportDataSource.getExtension(), reportDataSource.getConnectString());
		}
		else {
			dataSourceType = DataSourceType.getDefault();
		}

		MIRDataTypeLib.setDataStore(storeConnection, dataSourceType);
		storeConnection.setStoreType(dataSourceType.getStoreType());
		// The system type is passed through the connection manager, which receives the connection
		// name and its current system type.
		storeConnection.setSystemType(MIRConnectionManager.getInstance().getType(storeConnection.getName(), storeConnection.getSystemType()));
		return storeConnection;
	}

	/**
	 * Maps each select item to a cube-side feature and links it as the source of the query feature
	 * at the same position. position advances for every item, including unrecognised types, so
	 * item n always pairs with query feature n.
	 */
	private void createSelectItems(ReportDataSet dataSet, MIRDesignPackage dataSourcePackage, MIRClassifier cube, MIRClassifier query) {
		short position = 1;
		for(QuerySpecificationSelectItem selectItem : dataSet.getQuerySpecificationSelectItems()) {
			MIRFeature feature = null;
			switch(selectItem.getType()) {
			// Levels become dimension attributes named after the hierarchy, within a dimension
			// named after the select item's dimension.
			case "Level":
				feature = createDimensionAttribute(selectItem.getDimensionName(), selectItem.getHierarchyName(), dataSourcePackage);
				break;
			case "Measure":
				feature = cube.getFeature(selectItem.getMeasureName());
				if(feature == null) {
					feature = new MIRMeasure();
					feature.setName(selectItem.getMeasureName());
					feature.setNativeType("Measure");
					cube.addFeature(feature);
				}
				break;
			// A KPI is looked up by measure name, but a new one is named from the unique name via
			// Util.getFeatureName and carries the KPI component as its description.
			case "KPIMeasure":
				feature = cube.getFeature(selectItem.getMeasureName());
				if(feature == null) {
					feature = new MIRMeasure();
					feature.setName(Util.getFeatureName(selectItem.getUniqueName()));
					feature.setDescription(selectItem.getKpiComponent());
					feature.setNativeType("KPI");
					cube.addFeature(feature);
				}
				break;
			}

			// feature is null for unrecognised item types, or when the dimension name belongs to
			// an element that is not a dimension; such items are skipped but still consume a
			// position.
			if (feature != null) {
				MIRFeature queryField = MIRBridgeLib.getFeatureByPosition(query, position);
				if (queryField != null) {
					MIRBridgeLib.addSourceFeature(MIRBridgeLib.getDestinationOfFeatureMap(queryField, true), feature);
				}
			}
			position++;
		}
	}

	/**
	 * Finds the first element in the package whose name equals dimensionName exactly, or creates a
	 * dimension when there is none. If the element exists but is not a dimension, null is
	 * returned. The attribute is fetched or created by hierarchy name.
	 */
	private MIRDimensionAttribute createDimensionAttribute(String dimensionName, String hierarchyName, MIRDesignPackage dataSourcePackage) {
		MIRNamespaceElement nse = dataSourcePackage.getNamespaceElements().stream().filter(item -> item.getName().equals(dimensionName)).findFirst().orElse(null);
		MIRDimension dimension = null;
		MIRDimensionAttribute dimensionAttribute = null;
		if (nse == null) {
			dimension = new MIRDimension();
			dimension.setName(dimensionName);
			dimension.setNativeType("Dimension");
			dataSourcePackage.addNamespaceElement(dimension);
		}
		else if(nse.isInstanceOf((short) 87)){
			dimension = (MIRDimension) nse;
		}

		if (dimension != null) {
			dimensionAttribute = (MIRDimensionAttribute) dimension.getFeature(hierarchyName);
			if (dimensionAttribute == null) {
				dimensionAttribute = new MIRDimensionAttribute();
				dimensionAttribute.setName(hierarchyName);
				dimensionAttribute.setNativeType("DimensionAttribute");
				dimension.addFeature(dimensionAttribute);
			}
		}
		return dimensionAttribute;
	}

	/**
	 * Each report parameter becomes a prompt with one answer named after the prompt text, whose
	 * physical name is "Parameters!<name>.". Default values and valid values are appended to both
	 * the answer's initial value and the prompt description. Example: default Values "=Today()"
	 * and "5" produce "[=Today()]5" and the description "Default: [=Today()]5\nValue(s): ".
	 */
	private void processParameter(MIRStoreModel storeModel, Element parameter) {
		MIRDesignPackage reportData = getDesignPackage(storeModel, "Report Data", "Report Data");
		MIRDesignPackage parametersPackage = getDesignPackage(reportData, "Parameters", "Parameters");
		String name = parameter.getAttribute("Name");
		String prompt = getElementsValue(parameter, "Prompt");
		String nullable = getElementsValue(parameter, "Nullable");
		String multiValue = getElementsValue(parameter, "MultiValue");

		MIRPrompt mirPrompt = new MIRPrompt();
		mirPrompt.setName(name);
		mirPrompt.setNativeType("ReportParameter");
		mirPrompt.setQuestion(prompt);
		mirPrompt.setMultipleSelection(multiValue.equalsIgnoreCase("true"));
		parametersPackage.addNamespaceElement(mirPrompt);
		// Prompts are registered after every Fields set but before the Variables and built-in
		// sets.
		this.sourceDataSets.add(mirPrompt);

		MIRPromptAnswer result = new MIRPromptAnswer();
		result.setName(prompt);
		result.setPhysicalName(String.format("Parameters!%s.", name));
		result.setOptional(nullable.equalsIgnoreCase("true"));
		mirPrompt.addFeature(result);

		StringBuilder promptDescription = new StringBuilder("Default: ");
		StringBuilder resultInitialValue = new StringBuilder();

		// A default value drawn from a data set also links the answer's classifier to that data
		// set's Fields set, when getDataSet finds it.
		Element defaultValue = getChildElementsFirst(parameter, "DefaultValue", "DataSetReference");
		if (defaultValue != null) {
			String dataSetName = getElementsValue(defaultValue, "DataSetName");
			String valueField = getElementsValue(defaultValue, "ValueField");
			resultInitialValue.append(String.format("[=(Fields!%s.Value,\"%s\")", valueField, dataSetName));
			promptDescription.append(String.format("[=(Fields!%s.Value,\"%s\")", valueField, dataSetName));

			MIRDataSet sourceDataSet = getDataSet(dataSetName);
			if (sourceDataSet != null) {
				MIRClassifierMap map = MIRBridgeLib.getDestinationOfClassifierMap(result.getClassifier(), true);
				MIRBridgeLib.addSourceClassifier(map, sourceDataSet);
			}
		}

		Element values = getChildElementsFirst(parameter, "DefaultValue", "Values");
		if (values != null) {
			for (Element value : getElements(values, "Value")) {
				String valueData = value.getTextContent();
				// Values starting with "=" are expressions and are bracketed, so "=Now()" becomes
				// "[=Now()]".
				if (valueData.startsWith("=")) {
					valueData = String.format("[%s]", valueData);
				}
				resultInitialValue.append(valueData);
				promptDescription.append(valueData);
			}
		}
		promptDescription.append("\nValue(s): ");
		Element parameterValues = getChildElementsFirst(parameter, "ValidValues", "ParameterValues");
		if (parameterValues != null) {
			for (Element parameterValue : getElements(parameterValues, "ParameterValue")) {
				String value = getElementsValue(parameterValue, "Value");
				String label = getElementsValue(parameterValue, "Label");
				if (value.startsWith("=")) {
					value = String.format("[%s]", value);
				}
				if (label.startsWith("=")) {
					label = String.format("[%s]", label);
				}
				// Valid values are appended as label:value with no separator, for example
				// "Low:1High:2".
				resultInitialValue.append(String.format("%s:%s", label, value));
				promptDescription.append(String.format("%s:%s", label, value));
			}
		}

		Element dataSetReference = getChildElementsFirst(parameter, "ValidValues", "DataSetReference");
		if (dataSetReference != null) {
			String dataSetName = getElementsValue(dataSetReference, "DataSetName");
			String valueField = getElementsValue(dataSetReference, "ValueField");
			String labelField = getElementsValue(dataSetReference, "LabelField");
			MIRDataSet sourceDataSet = getDataSet(dataSetName);
			if (sourceDataSet != null) {
				MIRClassifierMap map = MIRBridgeLib.getDestinationOfClassifierMap(result.getClassifier(), true);
				MIRBridgeLib.addSourceClassifier(map, sourceDataSet);
			}
			resultInitialValue.append(String.format("[=(Fields!%s.Value,Fields!.%s.Value,\"%s\")", valueField, labelField, dataSetName));
			promptDescription.append(String.format("[=(Fields!%s.Value,Fields!.%s.Value,\"%s\")", valueField, labelField, dataSetName));

		}
		// With empty prompt text the answer is deleted and no feature map is made, but the prompt
		// still receives the description.
		if (result.getName().isEmpty()) {
			result.delete();
		}
		else {
			MIRFeatureMap featureMap = MIRBridgeLib.getDestinationOfFeatureMap(result, true);
			featureMap.setOperation(resultInitialValue.toString());
			result.setInitialValue(resultInitialValue.toString());
		}
		mirPrompt.setDescription(promptDescription.toString());
	}

	/**
	 * Returns the first registered classifier whose parent is a package named dataSetName with
	 * native type "DataSet". Only the Fields sets from processDataSets sit under such packages,
	 * since prompts, variables and built-ins live under "Parameters" or "Report Data". The name
	 * comparison uses String.equals.
	 */
	private MIRDataSet getDataSet(String dataSetName) {
		for (MIRClassifier item : this.sourceDataSets) {
			// 9: package
			if (item.getParent().isInstanceOf((short) 9)) {
				if (item.getParent().getName().equals(dataSetName) && ((MIRDesignPackage) item.getParent()).getNativeType().equals("DataSet")) {
					return (MIRDataSet)item;
				}
			}
		}
		return null;
	}

	/**
	 * Each Variable's Value texts are concatenated into one expression, stored as its feature map
	 * operation. The "Variables" set is created on the first variable only, added under "Report
	 * Data" with a unique name and registered in sourceDataSets. Physical names take the form
	 * "Variables!<name>.", using the name set by setNamesAndDescriptions.
	 */
	private void processVariables(Element reportSection, MIRStoreModel storeModel) {
		MIRDataSet variables = null;
		List<Element> variablesElements = getChildElements(reportSection, "Variables", "Variable");
		for (Element variableElement : variablesElements) {
			StringBuilder expression = new StringBuilder();
			List<Element> expressions = getElements(variableElement, "Value");
			for (Element e : expressions) {
				expression.append(e.getTextContent());
			}
			if (variables == null) {
				variables = new MIRDataSet();
				variables.setName("Variables");
				this.sourceDataSets.add(variables);
				MIRDesignPackage reportData = getDesignPackage(storeModel, "Report Data", "Report Data");
				reportData.addNamespaceElementUniqueName(variables);
			}
			MIRDataAttribute variableFeature = new MIRDataAttribute();
			setNamesAndDescriptions(variableElement, variableFeature);
			variableFeature.setNativeType("Variable");
			variableFeature.setPhysicalName(String.format("Variables!%s.", variableFeature.getName()));
			variables.addFeature(variableFeature);
			MIRFeatureMap featureMap = MIRBridgeLib.getDestinationOfFeatureMap(variableFeature, true);
			featureMap.setOperation(expression.toString());
		}
	}

	/**
	 * Adds the fixed set of eight global fields, registered last in sourceDataSets.
	 */
	private void createBuildIns(MIRStoreModel storeModel) {
		MIRDesignPackage reportData = getDesignPackage(storeModel, "Report Data", "Report Data");
		MIRDataSet buildIns = new MIRDataSet();
		buildIns.setName("Build-in Fields");
		reportData.addNamespaceElement(buildIns);
		this.sourceDataSets.add(buildIns);

		createBuildInsAttribute(buildIns, "ExecutionTime");
		createBuildInsAttribute(buildIns, "PageNumber");
		createBuildInsAttribute(buildIns, "ReportFolder");
		createBuildInsAttribute(buildIns, "ReportName");
		createBuildInsAttribute(buildIns, "ReportServerUrl");
		createBuildInsAttribute(buildIns, "TotalPages");
		createBuildInsAttribute(buildIns, "UserID");
		createBuildInsAttribute(buildIns, "Language");
	}

	private void createBuildInsAttribute(MIRDataSet buildIns, String name) {
		MIRDataAttribute attribute = new MIRDataAttribute();
		attribute.setName(name);
		attribute.setNativeType("BuildIn");
		// Unlike the "Fields!", "Parameters!" and "Variables!" names, this physical name has no
		// trailing dot.
		attribute.setPhysicalName("Globals!" + name);
		buildIns.addFeature(attribute);
	}

}
