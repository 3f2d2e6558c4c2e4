/*
 * Maps each tag name, lower-cased by English locale rules, to one shared TagName held in a static
 * cache, so equal names give the identical instance.
 */
package markup.tag;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Represents a tag name whose field is interned.
 */
public final class TagName {
	private static Map<String, TagName> cache = new HashMap<String, TagName>();
	private final String name;

	private TagName(String name) {
		this.name = name;
	}

	public static TagName intern(String name) {
		// Lower-casing before the lookup makes "DIV" and "div" share one entry.
		name = name.toLowerCase(Locale.ENGLISH);
		if(!cache.containsKey(name)) {
			cache.put(name, new TagName(name));
		}
		return cache.get(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
