/*
 * Builds an alert dialog with either the AppCompat or the framework AlertDialog builder, chosen by
 * useAppCompat. create runs buildDialog, which asks the subclass for a builder and adds the stored
 * title and up to three buttons that share one click listener. It then builds the dialog and hands
 * it to the subclass's prepare hook. After that it applies the soft input and cancel settings,
 * fires the show listener and finally sets created. Subclasses read created to tell whether the
 * dialog has been built.
 */
package app.filedialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

public abstract class BaseDialog implements DialogProvider {

	/**
	 * Defaults use AppCompat builders, leave input handling alone, and let the back key or an
	 * outside touch dismiss the dialog.
	 */
	private boolean
		useAppCompat = true,
		adjustInput,
		cancelable = true,
		canceledOnTouchOutside = true;

	private Context
		context;

	private int
		theme;

	private CharSequence
		title,
		positiveText,
		neutralText,
		negativeText;

	private DialogInterface.OnClickListener
		clickListener;

	private DialogShowListener
		showListener;

	/**
	 * Set only at the end of a successful build; subclasses check it to tell whether their views
	 * exist yet.
	 */
	protected boolean
		created = false;

	///////////////////////////////////////////////////////////////////////////////////////////////////

	public BaseDialog(Context context, int title) {
		// A title resource of 0 means no title, and the stored null makes buildDialog skip
		// setTitle.
		init(context, 0, title != 0 ? context.getString(title) : null);
	}

	public BaseDialog(Context context, CharSequence title) {
		init(context, 0, title);
	}

	/**
	 * Both constructors pass theme 0, which buildDialog later hands to the subclass builder
	 * methods.
	 */
	private void init(Context context, int theme, CharSequence title) {
		this.context = context;
		this.theme = theme;
		this.title = title;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////

	private Dialog buildDialog() {
		Dialog dialog;
		Window window;

		// The two branches run the same steps with AppCompat or framework classes; only the
		// prepare hook called differs to match the dialog type.
		if (useAppCompat) {
			final AlertDialog.Builder builder = createAppCompatBuilder(theme);
			// A null builder means the subclass has no content to show; the caller of create then
			// gets null and no show listener fires.
			if (builder == null) {
				// data not ready, create fail
				return null;
			}

			if (title != null) {
				builder.setTitle(title);
			}
			if (positiveText != null) {
				builder.setPositiveButton(positiveText, clickListener);
			}
			if (neutralText != null) {
				builder.setNeutralButton(neutralText, clickListener);
			}
			if (negativeText != null) {
				builder.setNegativeButton(negativeText, clickListener);
			}

			// Title and buttons must be set before create, and the prepare hook runs after it so
			// subclasses can call setView on the built dialog.
			final AlertDialog alertDialog = builder.create();
			dialog = alertDialog;

			// last chance
			onPrepareAlertDialog(alertDialog);
		}

		else {
			final android.app.AlertDialog.Builder builder = createFrameworkBuilder(theme);
			if (builder == null) {
				// data not ready, create fail
				return null;
			}

			if (title != null) {
				builder.setTitle(title);
			}
			if (positiveText != null) {
				builder.setPositiveButton(positiveText, clickListener);
			}
			if (neutralText != null) {
				builder.setNeutralButton(neutralText, clickListener);
			}
			if (negativeText != null) {
				builder.setNegativeButton(negativeText, clickListener);
			}

			final android.app.AlertDialog frameworkDialog = builder.create();
			dialog = frameworkDialog;

			// last chance
			onPrepareFrameworkDialog(frameworkDialog);
		}

		// When set, the keyboard stays hidden as the dialog window opens; a dialog without a
		// window is skipped.
		if (adjustInput) {
			window = dialog.getWindow();
			if (window != null) {
				window.setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
				);
			}
		}

		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

		// The listener fires here, once the dialog is built and before any caller shows it.
		notifyShow(dialog);
		created = true;

		return dialog;
	}


	///////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public Dialog create() {
		return buildDialog();
	}

	/**
	 * Lets subclasses such as ListDialog route item taps to the button listener.
	 */
	protected DialogInterface.OnClickListener getClickListener() {
		return clickListener;
	}

	protected abstract AlertDialog.Builder createAppCompatBuilder(int theme);

	protected abstract android.app.AlertDialog.Builder createFrameworkBuilder(int theme);

	/**
	 * Returns an empty string instead of a resource lookup when no context is stored.
	 */
	protected CharSequence getString(int resId) {
		if (context == null) {
			return "";
		}

		return context.getString(resId);
	}

	protected CharSequence getFormattedString(int resId, Object... args) {
		if (context == null) {
			return "";
		}

		return context.getString(resId, args);
	}

	@Override
	public Context getContext() {
		return context;
	}

	public boolean isUseAppCompat() {
		return useAppCompat;
	}

	/**
	 * Hook run right after the AppCompat dialog is built and before the cancel settings apply;
	 * overriding subclasses call super first.
	 */
	protected void onPrepareAlertDialog(AlertDialog dialog) {
		// do nothing
	}

	protected void onPrepareFrameworkDialog(android.app.AlertDialog dialog) {
		// do nothing
	}

	protected void notifyShow(Dialog dialog) {
		if (showListener != null) {
			showListener.onShow(dialog);
		}
	}

	public void setUseAppCompat(boolean useAppCompat) {
		this.useAppCompat = useAppCompat;
	}

	/**
	 * A resource id of 0 leaves that button's earlier text in place, while the listener always
	 * replaces the stored one, even with null.
	 */
	public void setButtons(
		int positiveRes,
		int neutralRes,
		int negativeRes,
		DialogInterface.OnClickListener listener
	) {
		if (positiveRes != 0) {
			positiveText = context.getString(positiveRes);
		}
		if (neutralRes != 0) {
			neutralText = context.getString(neutralRes);
		}
		if (negativeRes != 0) {
			negativeText = context.getString(negativeRes);
		}

		clickListener = listener;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////

	public interface DialogShowListener {

		void onShow(Dialog dialog);

	}

}
