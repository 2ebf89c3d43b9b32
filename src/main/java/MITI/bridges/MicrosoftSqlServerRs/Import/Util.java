/*
 * Shared helpers of the import. They cover namespace-tolerant XML navigation over direct children,
 * XML file loading with optional removal of invalid characters, and get-or-create access to
 * packages, data sets and features of the model. FeatureMapParser links feature maps to the source
 * fields named in their operations. The navigation helpers accept a null element and return an
 * empty list, null or an empty string, so lookups can be chained through missing elements without
 * checks.
 */
package MITI.bridges.MicrosoftSqlServerRs.Import;

import MITI.bridges.bridgelib.MIRBridgeLib;
import MITI.messages.MIRMicrosoftSqlServerRs.MBC_SSRSRDL;
import MITI.sdk.MIRBaseType;
import MITI.sdk.MIRClassifier;
import MITI.sdk.MIRConnectionPackage;
import MITI.sdk.MIRDesignPackage;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRFeatureMap;
import MITI.sdk.MIRNamespaceElement;
import MITI.sdk.MIRObject;
import MITI.sdk.MIRPackage;
import MITI.sdk.MIRStoreConnection;
import MITI.sdk.MIRStoreModel;
import MITI.util.log.MIRLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

// The XML helpers match elements by local name, among direct children only.
public class Util {

	// Characters that XML 1.0 does not allow.
	private static final String INVALID_XML_CHARS = "[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]";

	public static List<Element> getElements(Element element, String tag) {
		List<Element> elements = new ArrayList<>();
		for (Node child = element == null ? null : element.getFirstChild(); child != null; child = child.getNextSibling()) {
			// The local name is the part after the first colon, or the whole name: rd:DataSet and
			// DataSet both match DataSet.
			if (child instanceof Element && child.getNodeName().substring(child.getNodeName().indexOf(':') + 1).equals(tag)) {
				elements.add((Element) child);
			}
		}
		return elements;
	}

	public static Element getElementsFirst(Element element, String tag) {
		List<Element> elements = getElements(element, tag);
		return elements.isEmpty() ? null : elements.get(0);
	}

	public static String getElementsValue(Element element, String tag) {
		Element first = getElementsFirst(element, tag);
		// getTextContent joins the text of all descendants, not just the element's direct text.
		return first == null ? "" : first.getTextContent();
	}

	public static List<Element> getChildElements(Element element, String parent, String child) {
		return getElements(getElementsFirst(element, parent), child);
	}

	public static Element getChildElementsFirst(Element element, String parent, String child) {
		return getElementsFirst(getElementsFirst(element, parent), child);
	}

	// Null when the file does not parse. Names are read as written, prefixes included.
	public static Element parseXmlFileAsDom(File file, MIRLogger logger, boolean skipInvalidChars) {
		try {
			// The default factory is not namespace-aware, so names keep their prefixes, and the
			// helpers above strip them when matching.
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			if (!skipInvalidChars) {
				return builder.parse(file).getDocumentElement();
			}
			// Decodes the bytes as UTF-8, removes every character outside the XML 1.0 ranges, and
			// parses the re-encoded text.
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replaceAll(INVALID_XML_CHARS, "");
			return builder.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		}
		catch (Exception ex) {
			// Any failure, from reading to parsing, is logged with the file path and gives null.
			MBC_SSRSRDL.XML_PARSE_ERROR.log(file.getPath(), ex.getMessage());
			return null;
		}
	}

	public static void setNamesAndDescriptions(Element element, MIRObject object) {
		object.setName(element.getAttribute("Name"));
		object.setDescription(getElementsValue(element, "Description"));
	}

	public static String getSSRSPropertyValue(Element element, String tag, String propertyName) {
		String value = getElementsValue(element, tag);
		// A direct child wins; otherwise the first CustomProperty with this Name and a non-empty
		// Value is used. Matching properties with Values empty and then x give x, because the
		// value is replaced only while it is still empty.
		for (Element property : getChildElements(element, "CustomProperties", "CustomProperty")) {
			if (value.isEmpty() && getElementsValue(property, "Name").equals(propertyName)) {
				value = getElementsValue(property, "Value");
			}
		}
		return value;
	}

	public static MIRDesignPackage getDesignPackage(MIRPackage parent, String name, String nativeType) {
		return getNamespaceElement(parent, name, nativeType, MIRDesignPackage::new);
	}

	public static MIRConnectionPackage getConnectionPackage(MIRStoreConnection storeConnection, String name) {
		// Get or create; a new package gets native type Schema.
		MIRConnectionPackage connectionPackage = storeConnection.getConnectionPackage(name);
		if (connectionPackage == null) {
			connectionPackage = new MIRConnectionPackage();
			connectionPackage.setName(name);
			connectionPackage.setNativeType("Schema");
			storeConnection.addConnectionPackage(connectionPackage);
		}
		return connectionPackage;
	}

	public static MIRBaseType getUndefinedBaseType(MIRStoreModel storeModel) {
		return getNamespaceElement(storeModel, "Undefined", "Undefined", MIRBaseType::new);
	}

	// Get or create.
	@SuppressWarnings("unchecked")
	static <T extends MIRNamespaceElement> T getNamespaceElement(MIRPackage parent, String name, String nativeType, Supplier<T> factory) {
		// The factory's instance serves to compare classes and, if nothing matches, becomes the
		// new element.
		T element = factory.get();
		MIRNamespaceElement found = parent.getNamespaceElement(name);
		// The class must match exactly. Asking for a data set named Query where a design package
		// Query exists adds a new data set of that name.
		if (found != null && found.getClass() == element.getClass()) {
			return (T) found;
		}
		element.setName(name);
		element.setNativeType(nativeType);
		parent.addNamespaceElement(element);
		return element;
	}

	static MIRFeature getFeature(MIRClassifier classifier, String name, String nativeType, Supplier<? extends MIRFeature> factory) {
		// Features are found by name only, so an existing feature is returned whatever its class
		// or native type.
		MIRFeature feature = classifier.getFeature(name);
		if (feature == null) {
			feature = factory.get();
			feature.setName(name);
			feature.setNativeType(nativeType);
			classifier.addFeature(feature);
		}
		return feature;
	}

	public static String getFileBaseName(String fileName) {
		// Sales.rsd gives Sales, a.b.rsd gives a.b, and a name without a dot is kept whole.
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? fileName : fileName.substring(0, dot);
	}

	/** "[Measures].[Sales Amount]" gives "Sales Amount". */
	public static String getFeatureName(String uniqueName) {
		String name = uniqueName.substring(uniqueName.lastIndexOf('[') + 1);
		// A name without brackets is kept whole, since lastIndexOf gives -1 and the substring
		// starts at 0.
		return name.endsWith("]") ? name.substring(0, name.length() - 1) : name;
	}

	/**
	 * Links each feature map to the features of the source lists whose physical name occurs in its
	 * operation. Fields lists are scoped: the data set named in quotes in the operation, else the
	 * data set that the destination's classifier is described by, else any.
	 */
	public static class FeatureMapParser implements Consumer<MIRObject> {
		private final List<MIRClassifier> sourceDataSets;
		private final List<String> dataSets;

		public FeatureMapParser(List<MIRClassifier> sourceDataSets) {
			this.sourceDataSets = sourceDataSets;
			// These are the descriptions of the Fields classifiers, that is, the data set names
			// that scope them.
			this.dataSets = sourceDataSets.stream().filter(s -> "Fields".equals(s.getNativeType())).map(MIRObject::getDescription).toList();
		}

		@Override
		public void accept(MIRObject object) {
			if (!(object instanceof MIRFeatureMap) || ((MIRFeatureMap) object).getOperation() == null) {
				return;
			}
			MIRFeatureMap map = (MIRFeatureMap) object;
			String operation = map.getOperation();
			// The map's parent's parent, the destination's classifier, supplies the fallback
			// scope.
			String described = map.getParent().getParent().getDescription();
			// A quoted data set name wins: in =Sum(Fields!Amount.Value, "Sales") the scope is
			// Sales, whatever region holds the expression.
			String scope = dataSets.stream().filter(d -> operation.contains("\"" + d + "\"")).findFirst()
					.orElse(dataSets.contains(described) ? described : null);
			for (MIRClassifier source : sourceDataSets) {
				// Sources that are not Fields lists are scanned whatever the scope.
				if (scope != null && "Fields".equals(source.getNativeType()) && !scope.equals(source.getDescription())) {
					continue;
				}
				for (MIRFeature feature : source.getFeatures()) {
					String name = feature.getPhysicalName();
					// A plain substring test on the operation text; features without a physical
					// name are skipped.
					if (name != null && !name.isEmpty() && operation.contains(name)) {
						MIRBridgeLib.addSourceFeature(map, feature);
					}
				}
			}
		}
	}
}
