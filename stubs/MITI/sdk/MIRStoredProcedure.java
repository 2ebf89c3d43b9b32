// Stand-in for the host program.
package MITI.sdk;

public class MIRStoredProcedure extends MIRNamespaceElement {
	public void addResultDataSet(MIRDataSet dataSet) { add(dataSet); }
	public MIRDataSet getResultDataSet() { return list(MIRDataSet.class).stream().findFirst().orElse(null); }
}
