/*
 * Models a report's layout. Each report section gets a design package holding Body, PageHeader and
 * PageFooter data sets. Walking their child elements adds one feature per textbox, group and chart
 * series, with its expressions as the operation. Elements bound to a data set through DataSetName
 * become data-region data sets linked to the matching Fields classifiers of sourceDataSets. Items
 * inside a region attach to the region rather than to the container.
 */
package MITI.bridges.MicrosoftSqlServerRs.Import;

import static MITI.bridges.MicrosoftSqlServerRs.Import.Util.getChildElements;
import static MITI.bridges.MicrosoftSqlServerRs.Import.Util.getChildElementsFirst;
import static MITI.bridges.MicrosoftSqlServerRs.Import.Util.getElementsFirst;
import static MITI.bridges.MicrosoftSqlServerRs.Import.Util.getElementsValue;

import MITI.bridges.bridgelib.MIRBridgeLib;
import MITI.sdk.MIRClassifier;
import MITI.sdk.MIRDataAttribute;
import MITI.sdk.MIRDataSet;
import MITI.sdk.MIRDesignPackage;
import MITI.sdk.MIRStoreModel;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// One design package per report section: its body, page header, page footer and data regions.
public class ReportLayoutProcessor {

	/**
	 * Searched for classifiers whose native type is Fields and whose description equals a region's
	 * data set name.
	 */
	private final List<MIRClassifier> sourceDataSets;

	public ReportLayoutProcessor(List<MIRClassifier> sourceDataSets) {
		this.sourceDataSets = sourceDataSets;
	}

	public void processReportSection(MIRStoreModel storeModel, Element report) {
		List<Element> sections = getChildElements(report, "ReportSections", "ReportSection");
		// A report without ReportSections is treated as a single section, the report element
		// itself.
		if (sections.isEmpty()) {
			sections = List.of(report);
		}
		for (int i = 0; i < sections.size(); i++) {
			// Sections are named by position from 1, such as Report Section 1 and Report Section
			// 2. Get-or-create returns an existing package of the same name.
			MIRDesignPackage sectionPackage = Util.getDesignPackage(storeModel, "Report Section " + (i + 1), "ReportSection");
			processContainer(sectionPackage, getElementsFirst(sections.get(i), "Body"), "Body");
			processContainer(sectionPackage, getChildElementsFirst(sections.get(i), "Page", "PageHeader"), "PageHeader");
			processContainer(sectionPackage, getChildElementsFirst(sections.get(i), "Page", "PageFooter"), "PageFooter");
		}
	}

	private void processContainer(MIRDesignPackage sectionPackage, Element element, String name) {
		if (element != null) {
			processItems(sectionPackage, Util.getNamespaceElement(sectionPackage, name, name, MIRDataSet::new), element);
		}
	}

	private void processItems(MIRDesignPackage sectionPackage, MIRDataSet owner, Element parent) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element)) {
				continue;
			}
			Element element = (Element) node;
			String dataSetName = getElementsValue(element, "DataSetName");
			// Textbox, Group and ChartSeries are leaves: their inner elements are read only
			// through expressions and are not walked further.
			switch (element.getTagName()) {
			case "Textbox":
				addFeature(owner, element, expressions(element, "TextRun", "Value"));
				break;
			case "Group":
				addFeature(owner, element, expressions(element, "GroupExpressions", "GroupExpression"));
				break;
			case "ChartSeries":
				addFeature(owner, element, expressions(element, "ChartDataPointValues", "*"));
				break;
			default:
				// Elements without a direct DataSetName child are transparent: their children join
				// the current owner.
				if (dataSetName.isEmpty()) {
					processItems(sectionPackage, owner, element);
					break;
				}
				// A data region: its features come from the fields of its data set.
				MIRDataSet region = new MIRDataSet();
				region.setName(element.getAttribute("Name"));
				region.setNativeType(element.getTagName());
				region.setDescription(dataSetName);
				sectionPackage.addNamespaceElement(region);
				for (MIRClassifier fields : sourceDataSets) {
					// The data set name must match exactly, case included.
					if ("Fields".equals(fields.getNativeType()) && dataSetName.equals(fields.getDescription())) {
						MIRBridgeLib.addSourceClassifier(MIRBridgeLib.getDestinationOfClassifierMap(region, true), fields);
					}
				}
				processItems(sectionPackage, region, element);
			}
		}
	}

	/**
	 * The element's expressions are stored as the operation of the feature's destination map. An
	 * element with none gets an empty operation.
	 */
	private static void addFeature(MIRDataSet owner, Element element, String operation) {
		MIRDataAttribute feature = new MIRDataAttribute();
		feature.setName(element.getAttribute("Name"));
		feature.setNativeType(element.getTagName());
		owner.addFeature(feature);
		MIRBridgeLib.getDestinationOfFeatureMap(feature, true).setOperation(operation);
	}

	/** The text of every child element named child of the descendants named tag. */
	private static String expressions(Element element, String tag, String child) {
		StringBuilder text = new StringBuilder();
		// Unlike Util's helpers, this searches all descendants and matches tag names as written,
		// prefix included. The child name * matches any element.
		NodeList parents = element.getElementsByTagName(tag);
		for (int i = 0; i < parents.getLength(); i++) {
			NodeList values = ((Element) parents.item(i)).getElementsByTagName(child);
			for (int j = 0; j < values.getLength(); j++) {
				// Texts are joined with no separator: runs =Fields!A.Value and =Fields!B.Value
				// give =Fields!A.Value=Fields!B.Value.
				text.append(values.item(j).getTextContent());
			}
		}
		return text.toString();
	}
}
