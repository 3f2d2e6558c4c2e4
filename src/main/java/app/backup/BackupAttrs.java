/*
 * Exposes a one-element int array as a shared public constant.
 */
package app.backup;

public final class BackupAttrs {
	public static final int[] ATTRS = {
		2130969118
	};
}
