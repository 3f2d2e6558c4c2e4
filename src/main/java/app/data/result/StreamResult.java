/*
 * Wraps an input stream given at construction as a BaseResult; the final field keeps that
 * reference for the getter.
 */
package app.data.result;

import java.io.InputStream;

public class StreamResult extends BaseResult {

    private final InputStream stream;

    public StreamResult(final InputStream stream) {
        super();
        this.stream = stream;
    }

    public InputStream getStream() {
        return this.stream;
    }


}
