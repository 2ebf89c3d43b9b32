// Stand-in for the host program.
package MITI.sdk;

public class MIRClassifierMap extends MIRMap {
	public void addDestinationClassifier(MIRClassifier classifier) { values.put("Destination", classifier); }
	public MIRClassifier getDestinationClassifier() { return (MIRClassifier) values.get("Destination"); }
}
