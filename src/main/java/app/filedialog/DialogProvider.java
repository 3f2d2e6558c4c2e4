/*
 * Contract for objects that build a dialog and expose its context.
 */
package app.filedialog;

import android.app.Dialog;
import android.content.Context;

public interface DialogProvider {

	Dialog create();

	Context getContext();

}
