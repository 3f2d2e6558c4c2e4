package app.storage.client;

import java.io.InputStream;

public interface InputStreamHandler {
    /**
     * Reports completion of reading the stream through the callback's cancelled flag.
     */
    void read(BooleanCallback callback, InputStream is);
}
