/*
 * Builds a store model for one shared data set file. It reads the DataSet with
 * DataSetsManager.readDataSet and creates a DataSource package holding a DataSet package. It also
 * creates a store connection typed from the data source's extension and connect string. The query
 * command text becomes the operation of a Query data set, whose positional query fields back the
 * data set's fields; SqlParser then maps the select list onto those positions and the tables
 * behind them. Data set parameters go into a Parameters data set with their default values.
 */
package MITI.bridges.MicrosoftSqlServerRs.Import;

import MITI.bridges.MicrosoftSqlServerRs.Common.DataSourceType;
import MITI.bridges.MicrosoftSqlServerRs.Import.DataSetsManager.DataSetField;
import MITI.bridges.MicrosoftSqlServerRs.Import.DataSetsManager.ReportDataSet;
import MITI.bridges.MicrosoftSqlServerRs.Import.DataSourcesManager.ReportDataSource;
import MITI.bridges.bridgelib.MIRBridgeLib;
import MITI.bridges.bridgelib.MIRConnectionManager;
import MITI.bridges.datatypelib.MIRDataTypeConverter;
import MITI.bridges.datatypelib.MIRDataTypeLib;
import MITI.bridges.dom.MIRDOMElement;
import MITI.expression.analyzer.MIRExpressionAnalyzer;
import MITI.sdk.MIRBaseType;
import MITI.sdk.MIRClassifierMap;
import MITI.sdk.MIRDataAttribute;
import MITI.sdk.MIRDataSet;
import MITI.sdk.MIRDesignPackage;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRFeatureMap;
import MITI.sdk.MIRStoreConnection;
import MITI.sdk.MIRStoreModel;
import MITI.util.log.MIRLogger;

import org.w3c.dom.Element;

// The model of a shared data set file (.rsd).
public class SharedDataSetImport {

	private final MIRLogger logger;
	private final MIRDataTypeConverter converter;
	private final DataSourcesManager dataSourcesManager;

	public SharedDataSetImport(MIRLogger logger, MIRDataTypeConverter converter, DataSourcesManager dataSourcesManager) {
		this.logger = logger;
		this.converter = converter;
		this.dataSourcesManager = dataSourcesManager;
	}

	public MIRStoreModel importDataSet(MIRDOMElement element, String modelName) {
		Element dataSetElement = Util.getElementsFirst(element.getElement(), "DataSet");
		Element queryElement = Util.getElementsFirst(dataSetElement, "Query");
		// A manager with no shared sources is enough, because readDataSet uses neither the sources
		// nor the logger.
		ReportDataSet dataSet = new DataSetsManager(null, logger, true).readDataSet(dataSetElement, queryElement);
		String reference = Util.getElementsValue(queryElement, "DataSourceReference");
		// /Data Sources/Sales gives Sales; an empty reference gives an empty name.
		String dataSourceName = reference.substring(reference.lastIndexOf('/') + 1);

		MIRStoreModel storeModel = new MIRStoreModel();
		storeModel.setName(modelName);
		storeModel.setNativeType("SharedDataSet");
		MIRDesignPackage dataSetPackage = Util.getDesignPackage(Util.getDesignPackage(storeModel, dataSourceName, "DataSource"), dataSet.getName(), "DataSet");

		ReportDataSource dataSource = dataSourcesManager.getDataSource(reference, dataSourceName);
		// DataSourceType picks the system type from the provider prefix and falls back to SQL
		// Server for unknown providers.
		DataSourceType dataSourceType = DataSourceType.get(dataSource.getExtension(), dataSource.getConnectString());
		MIRStoreConnection storeConnection = new MIRStoreConnection();
		storeConnection.setName(dataSourceName);
		storeConnection.setNativeType("Catalog");
		storeConnection.setConnection(reference);
		MIRDataTypeLib.setDataStore(storeConnection, dataSourceType);
		// The store type is 1 for Analysis Services providers and 0 for every other provider.
		storeConnection.setStoreType(dataSourceType.getStoreType());
		storeConnection.setSystemType(MIRConnectionManager.getInstance().getType(dataSourceName, storeConnection.getSystemType()));
		storeModel.addStoreConnectionUniqueName(storeConnection);

		MIRDataSet query = Util.getNamespaceElement(dataSetPackage, "Query", "Query", MIRDataSet::new);
		MIRClassifierMap classifierMap = MIRBridgeLib.getDestinationOfClassifierMap(query, true);
		classifierMap.setOperation(dataSet.getQueryCommandText());
		MIRDataSet fields = Util.getNamespaceElement(dataSetPackage, "Fields", "Fields", MIRDataSet::new);
		// Fields with an expression take no query field, as in a report.
		short position = 1;
		for (DataSetField field : dataSet.getFields()) {
			MIRFeature mirField = Util.getFeature(fields, field.getName(), "DataSetField", MIRDataAttribute::new);
			// The converted type name serves as both the name and the native type of a base type,
			// which fields of the same type share across the store model.
			String typeName = converter.convert(field.getTypeName());
			mirField.addType(Util.getNamespaceElement(storeModel, typeName, typeName, MIRBaseType::new));
			MIRFeatureMap featureMap = MIRBridgeLib.getDestinationOfFeatureMap(mirField, true);
			if (!field.getValue().isEmpty()) {
				featureMap.setOperation(field.getValue());
			}
			else {
				MIRFeature queryField = Util.getFeature(query, field.getName(), "QueryField", MIRDataAttribute::new);
				queryField.setPosition(position++);
				MIRBridgeLib.addSourceFeature(featureMap, queryField);
			}
		}
		// Runs after the fields, so the positional query fields already exist when select items
		// are mapped. The expression database type decides whether square brackets quote names.
		new SqlParser(logger, storeConnection, query, MIRExpressionAnalyzer.getExpressionDatabaseType(storeConnection.getSystemType())).parse(classifierMap);

		for (Element parameter : Util.getChildElements(queryElement, "DataSetParameters", "DataSetParameter")) {
			// Created on the first parameter only, so a data set without parameters gets no
			// Parameters data set.
			MIRDataSet parametersDataSet = Util.getNamespaceElement(dataSetPackage, "Parameters", "Parameters", MIRDataSet::new);
			MIRFeature feature = Util.getFeature(parametersDataSet, parameter.getAttribute("Name"), "DataSetParameter", MIRDataAttribute::new);
			MIRBridgeLib.getDestinationOfFeatureMap(feature, true).setOperation(Util.getElementsValue(parameter, "DefaultValue"));
		}
		return storeModel;
	}
}
