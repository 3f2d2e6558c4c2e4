/*
 * Shows a single text field in an alert dialog. The field is inflated on the first create and
 * kept, so later calls of create reuse the same view. Any text set with setText is written into it
 * on each build. getText reads the field directly and so needs create to have run at least once.
 */
package app.filedialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.share.ResLayout;

public class EditTextDialog extends BaseDialog {

	private EditText
		editText;

	private int
		layoutRes;

	private String
		text;

	///////////////////////////////////////////////////////////////////////////////////////////////////

	public EditTextDialog(Context context, int title, int layoutRes) {
		super(context, title);
		setLayoutRes(layoutRes);
	}

	/**
	 * Clearing editText makes the next build inflate from the new layout.
	 */
	private void setLayoutRes(int layoutRes) {
		editText = null;
		this.layoutRes = layoutRes;
	}

	@Override
	protected AlertDialog.Builder createAppCompatBuilder(int theme) {
		// Adds no content, because the text field is placed in the prepare hook after the dialog
		// is built.
		return new AlertDialog.Builder(getContext(), theme);
	}

	@SuppressLint("ObsoleteSdkInt")
	@Override
	protected android.app.AlertDialog.Builder createFrameworkBuilder(int theme) {
		// The themed Builder constructor exists only from Honeycomb on, so older releases get the
		// default theme.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ?
			new android.app.AlertDialog.Builder(getContext(), theme) :
			new android.app.AlertDialog.Builder(getContext());
	}

	@SuppressLint("InflateParams")
	@Override
	protected void onPrepareAlertDialog(AlertDialog dialog) {
		super.onPrepareAlertDialog(dialog);

		if (editText == null) {
			// The layout's root must itself be an EditText, or the cast fails.
			editText = (layoutRes != 0) ?
				(EditText) dialog.getLayoutInflater().inflate(layoutRes, null) :
				(EditText) dialog.getLayoutInflater().inflate(ResLayout.editTextDialog, null);
		}

		// Null leaves whatever the field already holds, such as text typed in an earlier dialog.
		if (text != null) {
			editText.setText(text);
		}

		// Taken out of the earlier dialog, which still holds it.
		if (editText.getParent() != null) {
			((ViewGroup) editText.getParent()).removeView(editText);
		}
		dialog.setView(editText);
	}

	@SuppressLint("InflateParams")
	@Override
	protected void onPrepareFrameworkDialog(android.app.AlertDialog dialog) {
		super.onPrepareFrameworkDialog(dialog);

		if (editText == null) {
			editText = (layoutRes != 0) ?
				(EditText) dialog.getLayoutInflater().inflate(layoutRes, null) :
				(EditText) dialog.getLayoutInflater().inflate(ResLayout.editTextDialog, null);
		}

		if (text != null) {
			editText.setText(text);
		}

		// Taken out of the earlier dialog, which still holds it.
		if (editText.getParent() != null) {
			((ViewGroup) editText.getParent()).removeView(editText);
		}
		dialog.setView(editText);
	}

	/**
	 * Returns the live contents of the field, not the value given to setText.
	 */
	public CharSequence getText() {
		return editText.getText();
	}

	public void setText(String text) {
		this.text = text;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////

}
