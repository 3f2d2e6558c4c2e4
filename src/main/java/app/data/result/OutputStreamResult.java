/*
 * Wraps an output stream given at construction as a BaseResult; the final field keeps that
 * reference for the getter.
 */
package app.data.result;

import java.io.OutputStream;

public class OutputStreamResult extends BaseResult {

    private final OutputStream stream;

    public OutputStreamResult(final OutputStream stream) {
        super();
        this.stream = stream;
    }

    public OutputStream getStream() {
        return this.stream;
    }


}
