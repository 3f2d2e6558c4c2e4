package jp.gr.java_conf.yamato.utils.node;

/**
 * Unchecked exception for visitor failures, so callers may catch it around accept and visit.
 */
public class VisitorException extends RuntimeException {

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
