package app.storage.client;

import java.io.OutputStream;

public interface OutputStreamHandler {
    /**
     * Reports completion of writing the stream through the callback's success flag.
     */
    void write(BooleanCallback callback, OutputStream os);
}
