package file.walk;

import jp.gr.java_conf.yamato.utils.node.Node;

/**
 * A {@code FileNode} object represents a file or directory holding paths.
 *
 * @see Node
 *
 */
public interface FileNode extends Node {
	long lastModified();

	boolean mkdir();

	/**
	 * Finds the descendant {@link FileNode} at the given path, expanding the
	 * nodes along the way.
	 *
	 * @param path The path we find with.
	 * @param create If {@code false} and the path is not found, the deepest matching node is given.
	 * @return the found {@link FileNode}, or {@code null} if it is not found and {@code create} is {@code true}.
	 */
	FileNode findChild(String path, boolean create);


	String getName();
	boolean addChild(FileNode node);


	/**
	 * Gives whether this node is a directory.
	 */
	boolean isDirectory();
	boolean isHidden();
	long length();

	char getSeparatorChar();
	int getKind();
	boolean exists();
	/**
	 * The argument is passed through as the depth limit of the scan.
	 */
	void expand(int maxDepth);
	String getParentPathOrEmpty();
	boolean delete();
	boolean removeChild(FileNode child);
	String getPath();
	void traverse(int maxDepth, FilterSpec filter);

	FileNode getParentFileNode();
	String getAlias();
}
