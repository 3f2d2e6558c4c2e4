/*
 * Supplies the text label of each item passed to onItemsChosen.
 */
package app.drive.model;

public interface Labeled
{
	public String getLabel();
}
