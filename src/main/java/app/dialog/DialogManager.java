/*
 * Tracks shown dialogs in a set so they can all be dismissed together.
 */
package app.dialog;

import android.app.Dialog;

import java.util.HashSet;
import java.util.Set;

public class DialogManager implements DialogHost
{
	/**
	 * Duplicates collapse by equals, so a dialog shown twice is tracked once.
	 */
	private Set<Dialog> dialogs = new HashSet<>();

	private void dismissOpenDialogs()
	{
		for (Dialog dialog : dialogs)
		{
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		}
	}

	private boolean track(Dialog dialog)
	{
		return dialogs.add(dialog);
	}

	private void clear()
	{
		dialogs.clear();
	}

	private boolean untrack(Dialog dialog)
	{
		return dialogs.remove(dialog);
	}

	@Override
	public void showDialog(Dialog dialog)
	{
		track(dialog);
		dialog.show();
	}

	@Override
	public void dismissDialog(Dialog dialog)
	{
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		// Untracks even a dialog that was no longer showing, so the set does not keep growing.
		untrack(dialog);
	}

	@Override
	public void dismissAll()
	{
		dismissOpenDialogs();
		clear();
	}
}
