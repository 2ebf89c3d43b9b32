/*
 * Links the fields of a DAX query to the model. Each table-qualified column reference becomes a
 * dimension attribute of a get-or-created dimension in the data source package, and each bare
 * bracketed name becomes a measure of the cube. References are taken in text order with duplicates
 * dropped, and the nth new reference feeds the query field at position n.
 */
package MITI.bridges.MicrosoftSqlServerRs.Import;

import MITI.bridges.bridgelib.MIRBridgeLib;
import MITI.sdk.MIRClassifier;
import MITI.sdk.MIRClassifierMap;
import MITI.sdk.MIRDesignPackage;
import MITI.sdk.MIRDimension;
import MITI.sdk.MIRDimensionAttribute;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRMeasure;
import MITI.util.log.MIRLogger;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 'Table'[Column] and Table[Column] are dimension attributes, a lone [Measure] a measure of the
// cube. Each distinct reference, in order, maps the query field at its position.
public class DaxParser {

	/**
	 * 'Sales Order'[Amount] gives table Sales Order, with doubled quotes undone, and column
	 * Amount. Sales[Amount] gives table Sales. [Total] gives no table.
	 */
	private static final Pattern REFERENCE = Pattern.compile("(?:'((?:[^']|'')+)'|([A-Za-z_]\\w*))?\\[([^\\]]+)\\]");

	private final MIRLogger logger;
	private final MIRDesignPackage dataSourcePackage;
	private final MIRClassifier cube;

	public DaxParser(MIRLogger logger, MIRDesignPackage dataSourcePackage, MIRClassifier cube) {
		this.logger = logger;
		this.dataSourcePackage = dataSourcePackage;
		this.cube = cube;
	}

	public void parse(MIRClassifierMap classifierMap) {
		MIRClassifier query = classifierMap.getDestinationClassifier();
		Set<String> references = new HashSet<>();
		short position = 1;
		Matcher matcher = REFERENCE.matcher(classifierMap.getOperation());
		while (matcher.find()) {
			String table = matcher.group(1) != null ? matcher.group(1).replace("''", "'") : matcher.group(2);
			// A repeated reference consumes no position; a bare [Total] is keyed as null[Total].
			if (!references.add(table + "[" + matcher.group(3))) {
				continue;
			}
			MIRFeature feature = table == null ? Util.getFeature(cube, matcher.group(3), "Measure", MIRMeasure::new)
					: Util.getFeature(Util.getNamespaceElement(dataSourcePackage, table, "Dimension", MIRDimension::new), matcher.group(3), "DimensionAttribute", MIRDimensionAttribute::new);
			MIRFeature queryField = MIRBridgeLib.getFeatureByPosition(query, position++);
			if (queryField != null) {
				MIRBridgeLib.addSourceFeature(MIRBridgeLib.getDestinationOfFeatureMap(queryField, true), feature);
			}
		}
	}
}
