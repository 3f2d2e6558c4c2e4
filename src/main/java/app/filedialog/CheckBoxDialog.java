/*
 * Adds a check box to a message dialog. The label and change listener are stored at construction,
 * and the box is inflated in whichever prepare hook buildDialog calls, after MessageDialog's own
 * hook has run. The starting state must be set with setChecked before create, and getCheckBox
 * works only after it.
 */
package app.filedialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.share.ResId;
import app.share.ResLayout;

public class CheckBoxDialog extends MessageDialog {

	private CharSequence
		text;

	private CompoundButton.OnCheckedChangeListener
		listener;

	private CheckBox
		checkBox;

	/**
	 * 0 selects the shared check box layout; any other value names a layout to inflate instead.
	 */
	private int
		checkLayoutRes = 0;

	private boolean
		checked = false;

	///////////////////////////////////////////////////////////////////////////////////////////////////

	public CheckBoxDialog(
		Context context,
		int title,
		int message,
		int checkRes,
		CompoundButton.OnCheckedChangeListener listener
	) {
		super(context, title, message);
		setCheckOptions(context.getString(checkRes), listener);
	}

	private void setCheckOptions(CharSequence text, CompoundButton.OnCheckedChangeListener listener) {
		this.text = text;
		this.listener = listener;
	}

	@SuppressLint("InflateParams")
	@Override
	protected void onPrepareAlertDialog(AlertDialog dialog) {
		super.onPrepareAlertDialog(dialog);

		// Runs after the parent hook, so this setView is the last view placed on the dialog.
		View customView = (checkLayoutRes != 0) ?
			dialog.getLayoutInflater().inflate(checkLayoutRes, null) :
			dialog.getLayoutInflater().inflate(ResLayout.checkBoxDialog, null);

		// The layout may be a bare check box or a group holding one with id check; a group without
		// it throws.
		if (customView instanceof CheckBox) {
			checkBox = (CheckBox) customView;
		}
		else {
			checkBox = customView.findViewById(ResId.check);
			if (checkBox == null) {
				throw new IllegalArgumentException("no resource found 'check'");
			}
		}

		// The state is applied before the listener is attached, so setting the initial state does
		// not fire the listener.
		checkBox.setChecked(checked);

		if (text != null) {
			checkBox.setText(text);
		}

		if (listener != null) {
			checkBox.setOnCheckedChangeListener(listener);
		}

		dialog.setView(customView);
	}

	@SuppressLint("InflateParams")
	@Override
	protected void onPrepareFrameworkDialog(android.app.AlertDialog dialog) {
		super.onPrepareFrameworkDialog(dialog);

		View customView = (checkLayoutRes != 0) ?
			dialog.getLayoutInflater().inflate(checkLayoutRes, null) :
			dialog.getLayoutInflater().inflate(ResLayout.checkBoxDialog, null);

		if (customView instanceof CheckBox) {
			checkBox = (CheckBox) customView;
		}
		else {
			checkBox = customView.findViewById(ResId.check);
			if (checkBox == null) {
				throw new IllegalArgumentException("no resource found 'check'");
			}
		}

		checkBox.setChecked(checked);

		if (text != null) {
			checkBox.setText(text);
		}

		if (listener != null) {
			checkBox.setOnCheckedChangeListener(listener);
		}

		dialog.setView(customView);
	}

	@NonNull
	public CheckBox getCheckBox() {
		// created is set only after the prepare hook, so a true value means checkBox has been
		// assigned.
		if (!created) {
			throw new IllegalStateException("CheckBox not ready");
		}

		return checkBox;
	}

	/**
	 * The stored state is read only while building, so a change made afterwards would not reach
	 * the box; hence the exception.
	 */
	public void setChecked(boolean isChecked) {
		if (created) {
			throw new IllegalStateException("CheckBox already exists");
		}

		checked = isChecked;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////

}
