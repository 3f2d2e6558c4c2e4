package app.backup;

import java.io.File;

/**
 * Contract for one backup unit: setup, state queries, progress and lifecycle control.
 */
public interface BackupJob {
    void setTag(String tag);
    void setLabel(String label);
    boolean isReady();
    void setFile(File target);
    void setDestination(File dest);
    boolean isDone();
    void setCancellable(boolean cancellable);
    void setHeading(String value);
    void setSubtitle(String subtitle);
    long getSize();
    String getKind();
    boolean isVisible();
    void setTotal(long value);
    /**
     * reset(), finish(), cancel() and clear() are separate lifecycle operations. Their exact
     * effects are up to the implementation.
     */
    void reset();
    String getTitle();
    String getPath();
    void setMessage(String message);
    void finish();
    void cancel();
    boolean isCancelled();
    void clear();
    boolean isChecked();
    String getDescription();
    void start();
    void setProgress(int progress);
    boolean isEditModified();
    int getProgress();
}
