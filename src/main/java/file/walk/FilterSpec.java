package file.walk;

import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FilterSpec {
	private final FileFilter filter;
	private final ExtensionFilter extensionFilter;

	public FilterSpec(int strategy, String... extensions) {
		switch(strategy) {
		// Only these two strategy codes are accepted. Any other value throws.
		case 65536: // extensions compared as written
			this.filter = null;
			// No FileFilter is kept, so getFileFilter gives null and the extensions are not
			// applied while listing files.
			extensionFilter = new ExtensionFileFilter(false, extensions);
			break;
		case 131072: // extensions compared ignoring case
			this.filter = null;
			extensionFilter = new ExtensionFileFilter(true, extensions);
			break;
		default:
			throw new IllegalArgumentException("no such a type");
		}
	}

	/**
	 * Creates an instance depending on a given {@link FileFilter} instance.
	 * If the {@link FileFilter} instance is a instance of {@link ExtensionFilter}, it is handled with
	 * the {@link ExtensionFilter} interface.
	 *
	 * @param filter {@link FileFilter} instance.
	 */
	public FilterSpec(FileFilter filter) {
		// A filter that also implements ExtensionFilter is exposed through both getters as the
		// same object.
		if(filter instanceof ExtensionFilter) {
			ExtensionFilter extensionFilter = (ExtensionFilter)filter;
			this.filter = filter;
			this.extensionFilter = extensionFilter;
		} else {
			this.filter = filter;
			this.extensionFilter = null;
		}
	}

	public ExtensionFilter getExtensionFilter() {
		return extensionFilter;
	}

	public FileFilter getFileFilter() {
		return filter;
	}

	public static class ExtensionFileFilter implements ExtensionFilter {
		private final String[] extensions;
		private final boolean ignoreCase;

		public ExtensionFileFilter(boolean ignoreCase, String... extensions) {
			// An empty extension list is rejected. A null entry is allowed and is skipped when
			// matching.
			if(extensions.length == 0) {
				throw new IllegalArgumentException("JavaExtensionFilter requires at least one args");
			}
			this.extensions = extensions;
			this.ignoreCase = ignoreCase;
		}

		@Override
		public List<String> getExtensions() {
			List<String> list = new ArrayList<String>();
			for(int i = 0; i < getExtensionCount(); ++i) {
				list.add(getExtension(i));
			}
			return Collections.unmodifiableList(list);
		}

		/**
		 * The removable extension does not contain '.'.
		 */
		@Override
		public String stripExtension(int index, String path) {
			// An out-of-range index leaves the path unchanged.
			if(!(index < 0 || index >= extensions.length)) {
				String ext = getExtension(index);
				int position;
				if(ignoreCase) {
					position = path.toLowerCase(Locale.ENGLISH).lastIndexOf("." + ext.toLowerCase(Locale.ENGLISH));
				} else {
					position = path.lastIndexOf("." + ext);
				}
				// Cuts at the last ".ext", so "a.txt.txt" with "txt" gives "a.txt".
				if(position >= 0) {
					path = path.substring(0, position);
				}
			}
			return path;
		}

		/**
		 * Gives {@code true} if the extensions are compared ignoring case, {@code false} otherwise.
		 */
		@Override
		public boolean isIgnoreCase() {
			return ignoreCase;
		}

		@Override
		public int indexOfExtension(String path) {
			return matchExtension(path);
		}

		/**
		 * Returns the index of the first listed extension that matches, or -1 when none does.
		 */
		protected int matchExtension(String path) {
			for(int i = 0; i < extensions.length; ++i) {
				String ext = extensions[i];
				if(ext == null) {
					continue;
				}
				// Skips this extension when the path is exactly as long as ".ext".
				if(path.length() == ext.length() + 1) {
					continue;
				}
				if(ignoreCase) {
					if(path.toLowerCase(Locale.ENGLISH).endsWith("." + ext.toLowerCase(Locale.ENGLISH))) {
						return i;
					}
				} else {
					if(path.endsWith("." + ext)) {
						return i;
					}
				}
			}
			return -1;
		}
		public String getExtension(int index) {
			if(index < 0 || index >= extensions.length) {
				// An out-of-range index gives an empty string rather than throwing.
				return "";
			}
			return extensions[index];
		}
		public int getExtensionCount() {
			return extensions.length;
		}
	}
}
