package file.walk;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import jp.gr.java_conf.yamato.utils.node.Node;
import jp.gr.java_conf.yamato.utils.node.Visitor;

/**
 * A visitor class that scans a directory recursively and synchronizes the
 * child {@link GeneralFile} objects with the file system.
 *
 */
public class FileScanVisitor implements Visitor {
	private int depth;
	private int maxDepth;
	private boolean sortEnabled;
	private FileFilter filter;

	public FileScanVisitor() {
		depth = 0;
		maxDepth = 0;
		sortEnabled = true;
		filter = null;
	}

	// Adds nodes for new files and removes nodes whose files are gone.
	private static void syncChildren(FileNode generalFile, FileFilter filter) {
		File dir = new File(generalFile.getPath());
		File[] files;
		if(filter != null) {
			files = dir.listFiles(filter);
		} else {
			files = dir.listFiles();
		}
		Map<String, File> nameMap = new HashMap<String, File>();
		// listFiles gives null for a non-directory or on an I/O error. In that case every
		// GeneralFile child is removed.
		if (files != null) {
			for (int i = 0; i < files.length; ++i) {
				nameMap.put(files[i].getName(), files[i]);
			}
		}
		for(Iterator<Node> iter = generalFile.iterator(); iter.hasNext();) {
			Node node = iter.next();
			if(node instanceof GeneralFile) {
				String name = ((FileNode) node).getName();
				if(!nameMap.containsKey(name)) {
					iter.remove();
				}
				// Leaves only the names that have no node yet.
				nameMap.remove(name);
			}
		}
		for(Object key : nameMap.keySet()) {
			File file = nameMap.get(key);
			generalFile.addChild(new GeneralFile(file));
		}
	}

	@Override
	public void visit(Node node) {
		if(!(node instanceof GeneralFile)) {
			throw new IllegalArgumentException("node not general file");
		}
		GeneralFile generalFile = (GeneralFile) node;
		// Past the depth limit the node is activated but not descended into.
		if(maxDepth != 0 && maxDepth != -1 && depth >= maxDepth) {
			if(generalFile.isDirectory()) {
				generalFile.activate();
			}
			return;
		}
		if(!generalFile.isIncluded()) {
			return;
		}
		// With -1 only nodes already visited are rescanned. Otherwise a node is scanned once,
		// until its visited flag is cleared.
		if(maxDepth == -1) {
			if(!generalFile.isVisited()) {
				return;
			}
		} else {
			if(generalFile.isVisited()) {
				return;
			}
		}
		if(generalFile.isDirectory()) {
			syncChildren(generalFile, filter);
			if(sortEnabled) {
				generalFile.sortChildren();
			}
			// The depth counter lives in the visitor, so one instance must not be shared by
			// concurrent walks.
			++depth;
			for(Iterator<Node> iter = generalFile.iterator(); iter.hasNext(); ) {
				Node child = iter.next();
				child.accept(this);
			}
			--depth;
		}
		generalFile.setVisited(true);
	}

	/**
	 * Sets the maximum depth desired. For current depth >= maxDepth, just
	 * activate the directory, but don't continue recursion down.
	 * 0 means no limit; -1 rescans only nodes already visited.
	 *
	 * @param maxDepth
	 *            Maximum depth to search.
	 */
	public void setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
	}

	public void setFilter(FileFilter filter) {
		this.filter = filter;
	}
}
