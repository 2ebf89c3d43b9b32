// Stand-in for the host program.
package MITI.sdk;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class MIRPackage extends MIRNamespaceElement {
	public void addNamespaceElement(MIRNamespaceElement element) { add(element); }
	public void addNamespaceElementUniqueName(MIRNamespaceElement element) { addUniqueName(element, MIRNamespaceElement.class); }
	public MIRNamespaceElement getNamespaceElement(String name) { return find(MIRNamespaceElement.class, name); }

	public SortedSet<MIRNamespaceElement> getNamespaceElements() {
		SortedSet<MIRNamespaceElement> elements = new TreeSet<>(Comparator.comparingLong(e -> e.sequence));
		elements.addAll(list(MIRNamespaceElement.class));
		return elements;
	}

	@SuppressWarnings("unchecked")
	public void addImportedNamespaceElement(MIRNamespaceElement element) {
		((List<MIRNamespaceElement>) values.computeIfAbsent("Imports", k -> new ArrayList<>())).add(element);
		element.importedBy.add(this);
	}
}
