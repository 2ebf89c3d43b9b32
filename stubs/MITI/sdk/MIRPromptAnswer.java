// Stand-in for the host program.
package MITI.sdk;

public class MIRPromptAnswer extends MIRFeature {
	public void setOptional(boolean optional) { values.put("Optional", optional); }
	public void setInitialValue(String initialValue) { values.put("InitialValue", initialValue); }
}
