/*
 * Checked IOException subtype, so callers handle it alongside other I/O failures; each constructor
 * passes its arguments straight to IOException's.
 */
package jp.gr.java_conf.yamato.utils.webapi;

import java.io.IOException;

public class ConnectionException extends IOException {

	private static final long serialVersionUID = -3217110719834871758L;

	public ConnectionException() {
		super();
	}

	public ConnectionException(String message) {
		super(message);
	}

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConnectionException(Throwable cause) {
		super(cause);
	}
}
