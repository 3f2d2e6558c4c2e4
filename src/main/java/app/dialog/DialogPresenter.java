/*
 * Builds a dialog from a DialogProvider, or from a subclass's createDialog when there is no
 * provider. It applies an optional soft-input mode and shows the dialog through a DialogHost, so
 * the host can dismiss it later.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.Button;

import app.filedialog.DialogProvider;

public class DialogPresenter
{
	private DialogHost dialogHost;
	private DialogProvider builder;
	private Dialog dialog;
	/**
	 * -1 means the window's soft-input mode is left untouched.
	 */
	private int softInputMode;
	private boolean allowReplace;

	private DialogPresenter(Context context, DialogHost dialogHost, Dialog dialog, DialogProvider builder)
	{
		this.allowReplace = false;
		this.softInputMode = -1;

		this.dialogHost = dialogHost;
		this.dialog = dialog;
		this.builder = builder;
	}

	public DialogPresenter(DialogHost dialogHost, DialogProvider builder)
	{
		this(builder.getContext(), dialogHost, null, builder);
	}

	private void refreshDialog()
	{
		Dialog dialog;
		if (this.builder != null)
		{
			if (this.dialog != null)
			{
				// With allowReplace false, an existing dialog is reused; otherwise it is dismissed
				// through the host before a fresh one is built.
				if (!this.allowReplace)
					return;
				this.dialogHost.dismissDialog(this.dialog);
			}
			dialog = this.builder.create();
		}
		else
		{
			if (this.dialog != null)
			{
				if (!this.allowReplace)
					return;
				this.dialogHost.dismissDialog(this.dialog);
			}
			dialog = this.createDialog();
		}
		this.dialog = dialog;
	}

	/**
	 * Subclasses override this for the no-provider path; returning null makes show do nothing.
	 */
	protected Dialog createDialog()
	{
		return null;
	}

	protected void onDialogShown(Dialog dialog)
	{
	}

	public final void setButtonEnabled(int which, boolean enabled)
	{
		Button button;
		// Only framework and AppCompat AlertDialogs expose buttons; any other dialog, or one not
		// yet created, is left unchanged.
		if (this.dialog instanceof AlertDialog)
			button = ((AlertDialog) this.dialog).getButton(which);
		else if (this.dialog instanceof androidx.appcompat.app.AlertDialog)
			button = ((androidx.appcompat.app.AlertDialog) this.dialog).getButton(which);
		else
			return;

		if (button != null)
			button.setEnabled(enabled);
	}

	public void setSoftInputMode(int softInputMode)
	{
		this.softInputMode = softInputMode;
	}

	public final void show()
	{
		this.refreshDialog();
		if (this.dialog != null)
		{
			if (this.softInputMode != -1)
				this.dialog.getWindow().setSoftInputMode(this.softInputMode);

			this.dialogHost.showDialog(this.dialog);
			this.onDialogShown(this.dialog);
		}
	}
}
