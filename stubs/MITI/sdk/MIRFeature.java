// Stand-in for the host program.
package MITI.sdk;

public class MIRFeature extends MIRObject {
	public MIRBaseType getType() { return (MIRBaseType) values.get("Type"); }
	public void addType(MIRBaseType type) { values.put("Type", type); }
	public short getPosition() { return (short) values.getOrDefault("Position", (short) 0); }
	public void setPosition(short position) { values.put("Position", position); }
	public MIRClassifier getClassifier() { return (MIRClassifier) getParent(); }
	public void addFeatureMap(MIRFeatureMap map) { add(map); }
}
