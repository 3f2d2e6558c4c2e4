package app.backup;

import java.io.File;

/**
 * The card editor's handles for its host: the card's fields and linked file names, its id, and
 * whether it is an existing card and has changed.
 */
public interface BackupJob {
    void setFileNames(String fileNames);
    void setCategory(String category);
    boolean isCategoryModified();
    void addFile(File file);
    void removeFile(File file);
    boolean isUpdating();
    void setUpdating(boolean updating);
    void setTitle(String title);
    void setInitialCategory(String category);
    long getCardId();
    String getCategory();
    boolean isVisible();
    void setCardId(long id);
    /**
     * focusTitle(), markModified(), markUnmodified() and clear() are separate operations. Their
     * exact effects are up to the implementation.
     */
    void focusTitle();
    String getTitle();
    String getFileNames();
    void setDescription(String description);
    void markModified();
    void markUnmodified();
    boolean clearFieldFocus();
    void clear();
    boolean isInTouchMode();
    String getDescription();
    void reloadPreferences();
    void setColor(int color);
    boolean isEditModified();
    int getColor();
}
