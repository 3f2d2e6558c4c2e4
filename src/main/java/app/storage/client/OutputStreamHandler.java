package app.storage.client;

import java.io.OutputStream;

public interface OutputStreamHandler {
    /**
     * Reports completion of writing the stream through the callback's cancelled flag.
     */
    void write(BooleanCallback callback, OutputStream os);
}
