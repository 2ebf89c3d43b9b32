// Stand-in for the host program: the base model object; it keeps its children and its values.
package MITI.sdk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class MIRObject {
	private static final Map<Short, Class<?>> TYPES = Map.of((short) 9, MIRPackage.class, (short) 67, MIRStoredProcedure.class,
			(short) 77, MIRFeature.class, (short) 85, MIRCube.class, (short) 87, MIRDimension.class);
	private static long count;
	final long sequence = count++;
	private String name = "";
	private MIRObject parent;
	private final List<MIRObject> children = new ArrayList<>();
	protected final Map<String, Object> values = new LinkedHashMap<>();

	public boolean isInstanceOf(short type) {
		return TYPES.containsKey(type) && TYPES.get(type).isInstance(this);
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name == null ? "" : name; }
	public String getNativeType() { return (String) values.get("NativeType"); }
	public void setNativeType(String nativeType) { values.put("NativeType", nativeType); }
	public String getDescription() { return (String) values.get("Description"); }
	public void setDescription(String description) { values.put("Description", description); }
	public void setPhysicalName(String physicalName) { values.put("PhysicalName", physicalName); }
	public String getPhysicalName() { return (String) values.get("PhysicalName"); }
	public MIRObject getParent() { return parent; }
	public List<MIRObject> getChildren() { return children; }
	public Map<String, Object> getValues() { return values; }

	public void delete() {
		parent.children.remove(this);
		parent = null;
	}

	public void depthTraversal(Consumer<MIRObject> visitor) {
		for (MIRObject child : new ArrayList<>(children)) {
			visitor.accept(child);
			child.depthTraversal(visitor);
		}
	}

	protected void add(MIRObject child) {
		child.parent = this;
		children.add(child);
	}

	protected void addUniqueName(MIRObject child, Class<?> kind) {
		String base = child.getName();
		for (int i = 1; find(kind, child.getName()) != null; i++) {
			child.setName(base + "_" + i);
		}
		add(child);
	}

	protected <T> T find(Class<T> kind, String name) {
		return list(kind).stream().filter(c -> MIRObjectCollections.sameName(((MIRObject) c).name, name)).findFirst().orElse(null);
	}

	protected <T> List<T> list(Class<T> kind) {
		return children.stream().filter(kind::isInstance).map(kind::cast).toList();
	}
}
