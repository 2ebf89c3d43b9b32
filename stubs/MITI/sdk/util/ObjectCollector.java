// Stand-in for the host program.
package MITI.sdk.util;

import MITI.sdk.MIRObject;

import java.util.LinkedHashSet;
import java.util.Set;

public class ObjectCollector {
	private final short[] types;
	private final Set<MIRObject> objects = new LinkedHashSet<>();

	public ObjectCollector(short[] types) { this.types = types; }

	public void collect(MIRObject root) {
		root.depthTraversal(object -> {
			for (short type : types) {
				if (object.isInstanceOf(type)) {
					objects.add(object);
				}
			}
		});
	}

	public Set<MIRObject> getObjects() { return objects; }
}
