package app.backup;

/**
 * Callbacks for reporting backup progress and completion.
 */
public interface BackupListener {
    void showMessage(String message);
    void setProgress(int progress);
    /**
     * The maximum is a long while progress is an int.
     */
    void setMax(long max);
    void onComplete();
}
