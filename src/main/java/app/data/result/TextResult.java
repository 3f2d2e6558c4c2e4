/*
 * Holds one final string, given at construction, for the getter.
 */
package app.data.result;

public class TextResult extends BaseResult {

    private final String text;

    public TextResult(final String text) {
        super();
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

}
