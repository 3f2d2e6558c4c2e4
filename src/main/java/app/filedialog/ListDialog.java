/*
 * Shows a tappable list in an alert dialog. Items come either as plain labels with one listener,
 * or as ListItem objects. For ListItem objects the labels are copied out, and the run method of
 * the item at the tapped index is called. Both builder methods return null for an empty list,
 * which makes create return null.
 */
package app.filedialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

public class ListDialog extends BaseDialog {

	private CharSequence[]
		items;

	private DialogInterface.OnClickListener
		itemListener;

	///////////////////////////////////////////////////////////////////////////////////////////////////

	public ListDialog(
		Context context,
		int title,
		CharSequence[] items,
		DialogInterface.OnClickListener listener
	) {
		super(context, title);
		setItems(items, listener);
	}

	public ListDialog(
		Context context,
		int title,
		final ListItem[] actions
	) {
		super(context, title);
		setActions(actions);
	}

	private void setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
		this.items = items;
		this.itemListener = listener;
	}

	/**
	 * Maps a tapped index to its action: with three actions, tapping the second row gives which 1
	 * and runs actions[1].
	 */
	private void setActions(final ListItem[] actions) {
		items = new CharSequence[actions.length];

		for (int i = 0; i < items.length; i++) {
			items[i] = actions[i].getText();
		}

		itemListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				actions[which].run();
			}
		};
	}

	@Override
	protected AlertDialog.Builder createAppCompatBuilder(int theme) {
		// An empty array yields a null builder, so BaseDialog returns null and no dialog is built.
		if (items.length > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), theme);

			(itemListener != null ?
				builder.setItems(items, itemListener) :
				builder.setItems(items, getClickListener())
			).create();

			return builder;
		}

		return null;
	}

	@Override
	protected android.app.AlertDialog.Builder createFrameworkBuilder(int theme) {
		if (items.length > 0) {
			android.app.AlertDialog.Builder builder;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				builder = new android.app.AlertDialog.Builder(getContext(), theme);
			} else {
				builder = new android.app.AlertDialog.Builder(getContext());
			}

			(itemListener != null ?
				builder.setItems(items, itemListener) :
				builder.setItems(items, getClickListener())
			).create();

			return builder;
		}

		return null;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////

	public static abstract class ListItem {

		private CharSequence
			text;

		public ListItem(CharSequence text) {
			this.text = text;
		}

		/**
		 * Called with no arguments when this item's row is tapped.
		 */
		protected abstract void run();

		public CharSequence getText() {
			return text;
		}

	}

}
