// Stand-in for the host program.
package MITI.sdk;

public class MIRPrompt extends MIRClassifier {
	public void setQuestion(String question) { values.put("Question", question); }
	public void setMultipleSelection(boolean multiple) { values.put("MultipleSelection", multiple); }
}
