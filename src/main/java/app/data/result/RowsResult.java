/*
 * Carries a list of string-array rows as a BaseResult; the getter returns the list given to the
 * constructor.
 */
package app.data.result;

import java.util.List;

public class RowsResult extends BaseResult {

    private final List<String[]> rows;

    public RowsResult(final List<String[]> rows) {
        super();
        this.rows = rows;
    }

    public List<String[]> getRows() {
        return this.rows;
    }

}
