/*
 * Contract for showing, dismissing and bulk-dismissing the dialogs owned by one host.
 */
package app.dialog;

import android.app.Dialog;

public interface DialogHost
{
	void showDialog(Dialog dialog);

	void dismissDialog(Dialog dialog);

	void dismissAll();
}
