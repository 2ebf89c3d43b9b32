// Stand-in for the host program: loads a bridge, tests and runs it, and prints the model it returns.
// Usage: BridgeRunner BRIDGE_CLASS NAME=VALUE...
package MITI.bridges.javabridge;

import MITI.sdk.MIRMap;
import MITI.sdk.MIRObject;
import MITI.sdk.MIRStoreModel;

import java.util.List;
import java.util.stream.Collectors;

public class BridgeRunner {
	public static void main(String[] args) throws Exception {
		BridgeOptions options = new BridgeOptions();
		for (int i = 1; i < args.length; i++) {
			int equals = args[i].indexOf('=');
			options.setValue(args[i].substring(0, equals), args[i].substring(equals + 1));
		}
		Object bridge = Class.forName(args[0]).getDeclaredConstructor().newInstance();
		((ModelTest) bridge).test(options);
		MIRStoreModel model = ((ModelImport) bridge).run(options);
		if (model == null) {
			System.out.println("No model");
		} else {
			print(model, 0);
		}
	}

	private static void print(MIRObject object, int depth) {
		StringBuilder line = new StringBuilder("  ".repeat(depth) + object.getClass().getSimpleName() + " '" + object.getName() + "'");
		object.getValues().forEach((key, value) -> {
			if (value != null && !"".equals(value)) {
				line.append(' ').append(key).append('=').append(text(value));
			}
		});
		if (object instanceof MIRMap) {
			line.append(" <- ").append(text(((MIRMap) object).getSources()));
		}
		System.out.println(line);
		for (MIRObject child : object.getChildren()) {
			print(child, depth + 1);
		}
	}

	private static String text(Object value) {
		if (value instanceof List) {
			return ((List<?>) value).stream().map(BridgeRunner::text).collect(Collectors.joining(", ", "[", "]"));
		}
		if (value instanceof MIRObject) {
			MIRObject object = (MIRObject) value;
			return (object.getParent() == null ? "" : object.getParent().getName() + ".") + object.getName();
		}
		return String.valueOf(value).replaceAll("\\s+", " ");
	}
}
