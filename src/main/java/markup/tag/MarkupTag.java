package markup.tag;

import app.util.MapFactory;
import java.util.Collections;
import java.util.Map;

/**
 * Represent a tag. <br/>
 * Whitespace around every "=" is removed before the tag is parsed, so
 * "name = value" is read as "name=value". This also applies inside quoted
 * values, e.g. "title="foo = bar"" gives the value "foo=bar".
 */
public class MarkupTag {
	private TagName tagName;
	private Map<String, String> attributes;

	private final String contents;
	private final int length;
	private int position;

	public MarkupTag(String tag, boolean requirePreCheck) {
		if(requirePreCheck) {
			if(!isTag(tag)) {
				throw new IllegalArgumentException("not tag");
			}
		}
		// Drops the enclosing '<' and '>' without checking them, so with requirePreCheck false the
		// caller must pass a string of at least two characters. The "=" whitespace removal runs on
		// the whole text, including quoted values.
		this.contents = tag.substring(1, tag.length() - 1).replaceAll("\\s*=\\s*", "=").trim();
		this.length = contents.length();
		this.position = 0;
	}

	public static boolean isTag(String tag) {
		// Three characters is the shortest form such as "<a>". A space right after '<' is
		// rejected, so "< a>" is not a tag.
		return tag.length() >= 3 && tag.startsWith("<") && tag.endsWith(">") && !Character.isWhitespace(tag.charAt(1));
	}

	/**
	 * Restarts tokenizing from the beginning. The first token is the tag name, and every later
	 * token is read as an attribute.
	 */
	private void parseAttributes(Map<String, String> map) {
		position = 0;
		tagName = TagName.intern(nextToken());
		while(hasMore()) {
			String token = nextToken();
			// The limit of 2 keeps any later '=' inside the value, e.g. "a=b=c" gives key "a" and
			// value "b=c".
			String[] attr = token.split("=", 2);
			switch(attr.length) {
			case 1:
				// An attribute with no "=" is stored with a null value.
				map.put(attr[0], null);
				break;
			case 2:
				// Strips one leading and one trailing quote of either kind, and each side is
				// checked on its own.
				attr[1] = attr[1].replaceFirst("^[\"']", "");
				attr[1] = attr[1].replaceFirst("[\"']$", "");
				map.put(attr[0], attr[1]);
				break;
			}
		}
	}

	/**
	 * @return an unmodifiable map representing the attributes.
	 */
	public Map<String, String> getAttributes() {
		// Attributes are parsed once, on the first call. Later calls wrap the same cached map.
		if (attributes == null) {
			attributes = MapFactory.create();
			parseAttributes(attributes);
		}
		return Collections.unmodifiableMap(attributes);
	}

	/**
	 * @return tag name.
	 */
	public TagName getTagName() {
		// Only the first token is read here, so the attributes stay unparsed until they are asked
		// for.
		if(tagName == null) {
			position = 0;
			tagName = TagName.intern(nextToken());
		}
		return tagName;
	}

	public boolean hasMore() {
		return position < length;
	}

	/**
	 * Returns null once the end is reached. A token ends at the first whitespace outside quotes,
	 * and a quoted run may contain spaces.
	 */
	public String nextToken() {
		int begin = position;
		if(begin >= length) {
			return null;
		}
		// skip whitespace
		for(int i = begin; i < length; i++) {
			char c = contents.charAt(i);
			if(!Character.isWhitespace(c)) {
				begin = i;
				position = begin;
				break;
			}
		}
		char c;
		boolean quoting = false;
		char q = 0;
		int i = position;
		while(i < length) {
			c = contents.charAt(i);
			if(quoting) {
				// Only the same kind of quote that opened the run closes it, so "a='x\"y'" stays
				// one token.
				if( (c == '\'' && q == '\'') || (c == '"' && q == '"') ) {
					quoting = false;
					q = 0;
				}
			} else {
				if(Character.isWhitespace(contents.charAt(i))) {
					String token = contents.substring(position, i);
					// Skips the single whitespace character that ended the token.
					position = i + 1;
					return token;
				} else if(c == '\'' || c == '"') {
					quoting= true;
					q = c;
				}
			}
			++i;
		}
		// No whitespace found, make end at the end of the string
		String token = contents.substring(position, length);
		position = length; // Set position to end of string
		return token;
	}
}
