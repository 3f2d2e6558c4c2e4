package jp.gr.java_conf.yamato.utils.node;

/**
 * Checked exception for visitor failures; nothing in the node traversal shown here throws it.
 */
public class VisitorException extends Exception {

	private static final long serialVersionUID = 2520528305495750846L;

	public VisitorException() {
		super();
	}

	public VisitorException(String message) {
		super(message);
	}

	public VisitorException(String message, Throwable cause) {
		super(message, cause);
	}

	public VisitorException(Throwable cause) {
		super(cause);
	}

}
