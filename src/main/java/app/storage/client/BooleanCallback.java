package app.storage.client;

public interface BooleanCallback {
    /**
     * Receives false when the operation completed, true when it was cut short.
     */
    void onResult(boolean cancelled);
}
