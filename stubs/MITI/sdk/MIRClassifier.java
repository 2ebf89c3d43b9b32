// Stand-in for the host program.
package MITI.sdk;

import java.util.List;

public class MIRClassifier extends MIRNamespaceElement {
	public void addFeature(MIRFeature feature) { add(feature); }
	public MIRFeature getFeature(String name) { return find(MIRFeature.class, name); }
	public List<MIRFeature> getFeatures() { return list(MIRFeature.class); }
	public int getFeatureCount() { return getFeatures().size(); }
	public void addClassifierMap(MIRClassifierMap map) { add(map); }
}
