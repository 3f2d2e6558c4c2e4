package file.walk;

import java.util.List;

/**
 * Interface of filters that recognize files by one of several extensions.
 *
 */
public interface ExtensionFilter {
	/**
	 * @return a {@link List} instance containing Strings representing the extensions.
	 */
	List<String> getExtensions();
	String stripExtension(int index, String path);
	boolean isIgnoreCase();
	int indexOfExtension(String path);
}
