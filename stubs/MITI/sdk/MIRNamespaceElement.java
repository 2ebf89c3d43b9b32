// Stand-in for the host program.
package MITI.sdk;

import java.util.HashSet;
import java.util.Set;

public class MIRNamespaceElement extends MIRObject {
	final Set<MIRPackage> importedBy = new HashSet<>();

	public Set<MIRPackage> getImportedByPackages() { return importedBy; }
}
