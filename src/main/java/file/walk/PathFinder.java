package file.walk;

import java.io.File;
import java.util.Iterator;
import jp.gr.java_conf.yamato.utils.node.Node;
import jp.gr.java_conf.yamato.utils.node.Visitor;

/**
 * A visitor class that searches a specific {@link FileNode}, either along a path
 * or by a {@link Matcher}, expanding the visited nodes on the way.
 */
public class PathFinder implements Visitor {
	/**
	 * One instance holds the state for a single search. Once done is set, every later visit does
	 * nothing.
	 */
	private FileNode result = null;
	private boolean first = true;
	private boolean done = false;
	private FilePath path;
	private Matcher predicate;
	private boolean create;

	public static interface Matcher {
		boolean matches(FileNode folder);
	}

	/**
	 * Creates an instance that searches along a path.
	 *
	 * @param filePath The search role in {@link File} path String.
	 * @param separator The separator character of the path.
	 * @param create If {@code false} and the target is not found, the result is the deepest
	 * node matching the path; if {@code true}, the result stays {@code null}.
	 */
	public PathFinder(String filePath, char separator, boolean create) {
		path = new FilePath(filePath, separator);
		predicate = null;
		this.create = create;
	}

	/**
	 * Creates an instance.
	 * By default the system-dependent separator is used.
	 * @param filePath The search role in {@link File} path String.
	 * @param create If {@code false} and the target is not found, the result is the deepest
	 * node matching the path; if {@code true}, the result stays {@code null}.
	 *
	 * @see #PathFinder(String, char, boolean)
	 */
	public PathFinder(String filePath, boolean create) {
		this(filePath, File.separatorChar, create);
	}

	/**
	 * Creates an instance that searches for the first node accepted by the given matcher.
	 */
	public PathFinder(Matcher matcher) {
		this.result = null;
		this.first = true;
		this.done = false;
		this.path = null;
		this.predicate = matcher;
		this.create = true;
	}

	@Override
	public void visit(Node node) {
		if(!(node instanceof FileNode)) {
			throw new IllegalArgumentException();
		}
		if(done) {
			return;
		}
		FileNode current = (FileNode)node;
		// Without a path, the predicate must be set, or the visit throws.
		if(path == null) {
			if(predicate == null) {
				throw new IllegalArgumentException("no match");
			}
			if(predicate.matches(current)) {
				result = current;
				done = true;
				return;
			}
			/*
			 * Traverse
			 */
			current.expand(1);
			for(Iterator<Node> iter = current.iterator(); iter.hasNext();) {
				Node child = iter.next();
				if(child instanceof FileNode) {
					FileNode fileNode = (FileNode)child;
					fileNode.accept(this);
					if(done) {
						// Only the node where the match ended is deactivated on the way back up.
						fileNode.deactivate();
						return;
					}
				}
			}
			return;
		}
		/*
		 * Search the path
		 */
		if(first) {
			path.consumePrefix(new FilePath(current.getPath()));
		}
		first = false;
		String part = path.removeFirst();
		// When every segment has been consumed, the current node is the target.
		if(part == null) {
			result = current;
			done = true;
			return;
		}
		current.expand(1);
		for(Iterator<Node> iter = current.iterator(); iter.hasNext(); ) {
			Node child = iter.next();
			if(child instanceof FileNode) {
				FileNode childFile = (FileNode)child;
				if(part.equals(childFile.getName())) {
					// Deactivated before recursing, so each step along the found path is
					// deactivated.
					childFile.deactivate();
					childFile.accept(this);
					return;
				}
			}
		}
		// When no child matches, create=true leaves the result null. Otherwise the deepest
		// matching node is kept.
		if(!create) {
			result = current;
		}
		done = true;
	}

	public FileNode getResult() {
		return result;
	}

}
