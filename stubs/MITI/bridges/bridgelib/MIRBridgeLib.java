// Stand-in for the host program.
package MITI.bridges.bridgelib;

import MITI.sdk.MIRClassifier;
import MITI.sdk.MIRClassifierMap;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRFeatureMap;
import MITI.sdk.MIRMap;
import MITI.sdk.MIRObject;

public class MIRBridgeLib {
	public static MIRFeatureMap getDestinationOfFeatureMap(MIRFeature feature, boolean create) {
		MIRFeatureMap map = first(feature, MIRFeatureMap.class);
		if (map == null && create) {
			feature.addFeatureMap(map = new MIRFeatureMap());
		}
		return map;
	}

	public static MIRClassifierMap getDestinationOfClassifierMap(MIRClassifier classifier, boolean create) {
		MIRClassifierMap map = first(classifier, MIRClassifierMap.class);
		if (map == null && create) {
			classifier.addClassifierMap(map = new MIRClassifierMap());
			map.addDestinationClassifier(classifier);
		}
		return map;
	}

	public static void addSourceFeature(MIRFeatureMap map, MIRFeature feature) { addSource(map, feature); }
	public static void addSourceClassifier(MIRClassifierMap map, MIRClassifier classifier) { addSource(map, classifier); }

	public static MIRFeature getFeatureByPosition(MIRClassifier classifier, short position) {
		return classifier.getFeatures().stream().filter(f -> f.getPosition() == position).findFirst().orElse(null);
	}

	private static void addSource(MIRMap map, MIRObject source) {
		if (!map.getSources().contains(source)) {
			map.getSources().add(source);
		}
	}

	private static <T> T first(MIRObject owner, Class<T> kind) {
		return owner.getChildren().stream().filter(kind::isInstance).map(kind::cast).findFirst().orElse(null);
	}
}
