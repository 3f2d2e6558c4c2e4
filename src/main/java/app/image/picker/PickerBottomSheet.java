/*
 * Bottom-sheet dialog fragment that forwards its configuration setters and lifecycle callbacks to
 * a PickerDelegate, which builds the view and holds the picker state. Setters can be called on a
 * freshly constructed instance; the delegate is attached in onAttach, builds the view in
 * onCreateView, writes state in onSaveInstanceState, and is torn down by destroy and then detach.
 */
package app.image.picker;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class PickerBottomSheet extends BottomSheetDialogFragment {

    /**
     * Created with the fragment so that setters work before the fragment is attached; left
     * package-private rather than private.
     */
    PickerDelegate delegate = new PickerDelegate();

    public void removeUri(Uri uri) {
        this.delegate.removeUri(uri);
    }

    public void setUris(ArrayList<Uri> uris) {
        this.delegate.setUris(uris);
    }

    public void setMaxCount(int maxCount) {
        this.delegate.setMaxCount(maxCount);
    }

    public void setSize(int width, int height) {
        this.delegate.setSize(width, height);
    }

    public void setColumns(int columns) {
        this.delegate.setColumns(columns);
    }

    public void setMode(int mode) {
        this.delegate.setMode(mode);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The delegate receives the context only after the fragment is attached. Calls to removeUri,
        // setMaxCount and the other setters forward directly and may come before this.
        this.delegate.attach(context, this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The fragment's argument bundle is passed along and may be null if no arguments were set.
        return this.delegate.createView(inflater, container, savedInstanceState, getArguments());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The delegate is destroyed after the fragment's own teardown, and detach follows later in
        // onDetach.
        this.delegate.destroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.delegate.detach();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Framework state is written first, and the delegate then adds its entries to the same
        // bundle.
        this.delegate.saveInstanceState(outState);
    }

}
