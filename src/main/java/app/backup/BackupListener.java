package app.backup;

/**
 * The card list's handles for its host: show one category, scroll or select after the next load,
 * and read the preferences again.
 */
public interface BackupListener {
    void showCategory(String category);
    void setPendingScrollPosition(int position);
    /**
     * The card id is a long while the scroll position is an int.
     */
    void setPendingSelectedId(long id);
    void reloadPreferences();
}
