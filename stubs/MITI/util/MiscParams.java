// Stand-in for the host program.
package MITI.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Miscellaneous options: "-name value" pairs and "NAME=value" words; double quotes group. */
public class MiscParams {
	private final Map<String, String> values = new HashMap<>();

	public static MiscParams parse(String text) {
		MiscParams params = new MiscParams();
		List<String> words = new ArrayList<>();
		Matcher matcher = Pattern.compile("(?:[^\\s\"]+|\"[^\"]*\")+").matcher(text);
		while (matcher.find()) {
			words.add(matcher.group().replace("\"", ""));
		}
		for (int i = 0; i < words.size(); i++) {
			String word = words.get(i);
			if (word.startsWith("-")) {
				params.values.put(word, i + 1 < words.size() ? words.get(++i) : "");
			} else if (word.indexOf('=') > 0) {
				params.values.put(word.substring(0, word.indexOf('=')), word.substring(word.indexOf('=') + 1));
			}
		}
		return params;
	}

	public String getValue(String name) { return values.get(name); }
}
