package file.walk;

import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;
import jp.gr.java_conf.yamato.utils.node.ListNode;
import jp.gr.java_conf.yamato.utils.node.Node;
import jp.gr.java_conf.yamato.utils.node.VisitorException;

/**
 * A {@link Node} subclass to handle files.
 *
 */
public class GeneralFile extends ListNode implements FileNode {
	/** A {@link Comparator} used by {@link #sortChildren()}: directories first, then by name. */
	public static Comparator<Node> DIRECTORIES_FIRST = new Comparator<Node>() {
		@Override
		public int compare(Node o1, Node o2) {
			if(o1 instanceof GeneralFile && o2 instanceof GeneralFile) {
				GeneralFile file1 = (GeneralFile)o1;
				GeneralFile file2 = (GeneralFile)o2;
				if(file1.isDirectory() && !file2.isDirectory()) {
					return -1;
				}
				if(!file1.isDirectory() && file2.isDirectory()) {
					return 1;
				}
				return file1.getName().compareTo(file2.getName());
			}
			return 0;
		}
	};
	private Comparator<Node> comparator = DIRECTORIES_FIRST;

	private String name;
	private String path;
	private boolean directory;

	private boolean showFullPath;
	private boolean included;
	private boolean visited;

	/**
	 * Creates a <code>GeneralFile</code> object for a {@link File} object.
	 *
	 * @param file
	 *            The {@link File} this <code>GeneralFile</code> represents.
	 */
	public GeneralFile(File file) {
		init(file);
	}

	/**
	 * Creates a <code>GeneralFile</code> object for a path.
	 *
	 * @param pathName
	 *            The path for this <code>GeneralFile</code>.
	 */
	public GeneralFile(String pathName) {
		init(new File(pathName));
	}

	/**
	 * Creates a <code>GeneralFile</code> object for a parent path and a child
	 * path.
	 *
	 * @param parentName
	 *            The parent path.
	 * @param childName
	 *            The child path.
	 */
	public GeneralFile(String parentName, String childName) {
		init(new File(parentName, childName));
	}

	/**
	 * Creates a GeneralFile corresponding to a given target if it does not exists, matching the parts and adding the parts as chidlren.
	 */
	private boolean matchAndCreate(FilePath target, boolean lazy, boolean topdown) {
		// Consumes one segment per level, and an exhausted path counts as a match. New nodes are
		// built one segment at a time under this node's path.
		String current = target.removeFirst();
		if(current == null) {
			return true;
		}
		for(Node child: this) {
			if(child instanceof GeneralFile) {
				GeneralFile file = (GeneralFile)child;
				if(current.equals(file.getName())) {
					return file.matchAndCreate(target, lazy, topdown);
				}
			}
		}
		GeneralFile file = new GeneralFile(new File(getPath(), current));
		if(file.matchAndCreate(target, lazy, topdown)) {
			// Nodes added along the path get their included flag from the lazy argument, so they
			// may be skipped by later scans.
			file.setIncluded(lazy);
			addChild(file);
			if(topdown) {
				sortChildren();
			}
			return true;
		}
		return false;
	}

	private void init(File file) {
		showFullPath = false;
		included = true;
		visited = false;
		name = file.getName();
		path = file.getPath();
		// The directory flag is read once, here. It changes afterwards only through mkdir.
		directory = file.isDirectory();
	}

	public boolean resolvePath(String searchPath, boolean topdown, boolean lazy) {
		FilePath target = new FilePath(searchPath);
		// Fails when the search path does not start with this node's path, and also when only one
		// of the two paths is absolute.
		if(!target.consumePrefix(new FilePath(getPath()))) {
			return false;
		} else {
			return matchAndCreate(target, lazy, topdown);
		}
	}

	/**
	 * Obtains the {@link File} object represented by this
	 * <code>GeneralFile</code>.
	 */
	protected File getFile() {
		return new File(path);
	}

	public GeneralFile getParentGeneralFile() {
		Node node = this;
		// Climbs past ancestors that are not GeneralFiles. Gives null at the root.
		do {
			node = node.getParent();
			if(node == null) {
				return null;
			}
		} while(!(node instanceof GeneralFile));
		return (GeneralFile)node;
	}

	public String findParentPath() {
		GeneralFile file = getParentGeneralFile();
		return (file != null) ? file.getPath() : null;
	}

	/**
	 * @return The value of the flag.
	 */
	public boolean isIncluded() {
		return included;
	}

	/**
	 * @return The value of the flag.
	 */
	public boolean isVisited() {
		return visited;
	}

	/**
	 * @param include
	 *            The value of the flag.
	 */
	public void setIncluded(boolean include) {
		included = include;
	}

	/**
	 * @param visited
	 *            The value of the flag.
	 */
	public void setVisited(boolean visited) {
		this.visited = visited;
	}

	/**
	 * @param fullPath
	 *            Whether to use full path for display.
	 */
	public void setShowFullPath(boolean fullPath) {
		showFullPath = fullPath;
	}

	public void sortChildren() {
		sort(comparator);
	}


	/**
	 * This method is a proxy.
	 * @see File#lastModified()
	 */
	@Override
	public long lastModified() {
		return getFile().lastModified();
	}

	/**
	 * This method is a proxy.
	 * @see File#mkdir()
	 */
	@Override
	public boolean mkdir() {
		// A successful mkdir also marks the node as a directory, so later scans will list it.
		if(getFile().mkdir()) {
			directory = true;
			return true;
		}
		return false;
	}

	@Override
	public FileNode findChild(String childPath, boolean create) {
		PathFinder finder = new PathFinder(childPath, create);
		// A failure in the search is printed and swallowed, so the caller sees only a null or
		// partial result.
		try {
			finder.visit(this);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return finder.getResult();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean addChild(FileNode node) {
		return super.addChild(node);
	}


	@Override
	public boolean isDirectory() {
		return directory;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public long length() {
		return getFile().length();
	}

	@Override
	public char getSeparatorChar() {
		return File.separatorChar;
	}

	@Override
	public int getKind() {
		// This class always reports kind 1.
		return 1;
	}

	@Override
	public boolean exists() {
		return getFile().exists();
	}



	/**
	 * Expands this {@link GeneralFile} and its descendants down to a given depth.
	 *
	 * @param depth the maximum depth to expand down to descendants relative to this node.
	 * 0 means no limit; -1 rescans only nodes already visited.
	 */
	@Override
	public void expand(int depth) {
		traverse(depth, null);
	}

	@Override
	public String getParentPathOrEmpty() {
		String dir = findParentPath();
		return (dir != null) ? dir : "";
	}

	@Override
	public boolean delete() {
		return getFile().delete();
	}

	@Override
	public boolean removeChild(FileNode child) {
		return super.removeChild(child);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return showFullPath ? path : name;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public void traverse(int maxDepth, FilterSpec filter) {
		// An excluded node is never scanned. An already visited node is rescanned only with -1.
		if(!included || maxDepth != -1 && visited) {
			return;
		}
		FileScanVisitor visitor = new FileScanVisitor();
		visitor.setMaxDepth(maxDepth);
		// Only the FileFilter part of the spec reaches the visitor. The extension filter is not
		// used in scanning.
		final FileFilter fileFilter = (filter != null) ? filter.getFileFilter() : null;
		if(fileFilter != null) {
			visitor.setFilter(fileFilter);
		}
		try {
			accept(visitor);
		} catch(VisitorException e) {
			e.printStackTrace();
			return;
		}
	}

	@Override
	public FileNode getParentFileNode() {
		return (FileNode)super.getParent();
	}

	@Override
	public String getAlias() {
		return null;
	}
}
