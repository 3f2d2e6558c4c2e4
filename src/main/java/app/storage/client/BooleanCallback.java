package app.storage.client;

public interface BooleanCallback {
    /**
     * Receives true when the operation succeeded, false otherwise.
     */
    void onResult(boolean success);
}
