package file.walk;

import app.util.FileUtils;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Splits a path String into each delimited item. Thease items are referred like a path of node.
 *
 */
public class FilePath implements Iterable<String> {
	private LinkedList<String> parts;
	private final char separator;
	private boolean absolute;

	/**
	 * Creates a {@link FilePath} instance given a path and the system's path separator.
	 */
	public FilePath(String filePath) {
		this(filePath, File.separatorChar);
	}

	/**
	 * Creates a {@link FilePath} instance.
	 *
	 * @param filePath A {@link String} representing a directory path.
	 * @param separator The separator character. The useful values are '/' and '\'.
	 */
	public FilePath(String filePath, char separator) {
		parts = new LinkedList<String>();
		this.separator = separator;
		// A path is absolute only when it starts with the separator given here. Splitting uses
		// FileUtils.splitPathString, which receives no separator.
		absolute = filePath.startsWith(String.valueOf(separator));
		for(String item : FileUtils.splitPathString(filePath)) {
			parts.offer(item);
		}
	}

	/**
	 * Removes the leading items of this instance that equal the items of the given {@link FilePath}.
	 * @param filePath The prefix to remove.
	 * @return {@code true} if the whole prefix was consumed and it was not empty, {@code false} otherwise or if only one of the paths is absolute.
	 */
	public boolean consumePrefix(FilePath filePath) {
		// Paths that differ in being absolute match nothing. When both are absolute, the root
		// alone counts as a match if the prefix has no other segment.
		if(absolute != filePath.isAbsolute()) {
			return false;
		}
		boolean matched = false;
		if(absolute) {
			absolute = false;
			matched = true;
		}
		for(String item: filePath) {
			// Stops at the first differing segment, which is no match. Matched segments stay
			// removed even if the prefix is longer than this path.
			if(item.equals(parts.peek())) {
				removeFirst();
				matched = true;
			} else {
				return false;
			}
		}
		return matched;
	}

	/**
	 * Keeps only the first identical items of two {@link FilePath} instances and removes others.
	 * If the path item in this instance is different from the given instance, it is removed from this instance.
	 * @param target The path to compare with.
	 */
	public void keepCommonPrefix(FilePath target) {
		if(absolute != target.isAbsolute()) {
			// When only one path is absolute they share nothing, so the result is an empty
			// relative path.
			parts.clear();
			absolute = false;
			return;
		}
		String[] parts1 = getSegments();
		String[] parts2 = target.getSegments();
		parts.clear();
		int i = 0;
		while(i < parts1.length && i < parts2.length && parts1[i].equals(parts2[i])) {
			parts.offer(parts1[i]);
			++i;
		}
	}

	public boolean isAbsolute() {
		return absolute;
	}

	public String removeFirst() {
		// Taking any segment turns the rest into a relative path.
		absolute = false;
		return parts.poll();
	}

	public String removeLast() {
		return parts.pollLast();
	}

	public String[] getSegments() {
		return parts.toArray(new String[parts.size()]);
	}

	public String toPathString() {
		StringBuilder builder = new StringBuilder();
		for(String item : parts) {
			// Empty segments are skipped, so no doubled separator appears in the output.
			if(item.length() > 0) {
				builder.append(item);
				builder.append(separator);
			}
		}
		int length = builder.length();
		if(length > 0) {
			builder.delete(length - 1, length);
		}
		if(absolute) {
			builder.insert(0, separator);
		}
		return builder.toString();
	}

	@Override
	public Iterator<String> iterator() {
		return parts.iterator();
	}
}
