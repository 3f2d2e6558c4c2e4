/*
 * Shows a dialog inside a DialogFragment, either one set directly or one built from a
 * DialogProvider on first demand, and clears any fragment already holding the same tag before
 * showing.
 */
package app.dialog.host;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.filedialog.DialogProvider;

public class CustomDialogFragment extends DialogFragment {

    private DialogProvider builder;
    private Dialog dialog = null;

    public DialogProvider getBuilder() {
        return builder;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public void setBuilder(DialogProvider builder) {
        this.builder = builder;
    }

    @Override
    public Dialog getDialog() {
        return this.dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A set dialog takes priority over the builder, and a built one is cached, so later calls
        // return the same instance. With neither, the fragment turns off dialog display and
        // returns an unused plain Dialog to honour the non-null return.
        if (dialog != null || builder != null) {
            if (dialog == null) {
                dialog = builder.create();
            }
            return dialog;
        }
        setShowsDialog(false);
        return new Dialog(getContext());
    }

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        Fragment lastFragment = manager.findFragmentByTag(tag);
        if (lastFragment != null) {
            Log.d("DialogFragment", "show: remove last");
            manager
                    .beginTransaction()
                    .remove(lastFragment)
                    .commit();
        }
        super.show(manager, tag);
    }
}
