/*
 * Checked exception outside IOException, so callers must catch or declare it apart from I/O
 * failures; each constructor passes its arguments straight to Exception's.
 */
package jp.gr.java_conf.yamato.utils.webapi;

public class ResultsNotFoundException extends Exception {

	private static final long serialVersionUID = -476119387543447059L;

	public ResultsNotFoundException() {
		super();
	}

	public ResultsNotFoundException(String message) {
		super(message);
	}

	public ResultsNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public ResultsNotFoundException(Throwable cause) {
		super(cause);
	}

}
