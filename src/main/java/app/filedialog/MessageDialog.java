/*
 * Shows a message, and optionally a view, in an alert dialog. The message goes into the builder. A
 * layout set with setLayout is inflated anew on each build inside the prepare hook, passed to the
 * inflate listener and then placed on the dialog. Subclasses that set their own view call super
 * first so their view is placed last.
 */
package app.filedialog;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public class MessageDialog extends BaseDialog {

	private CharSequence
		message;

	private View
		customView;

	private int
		layoutRes;

	private ViewInflatedListener
		viewListener;

	///////////////////////////////////////////////////////////////////////////////////////////////////

	public MessageDialog(Context context, int title, int message) {
		super(context, title);
		// A message resource of 0 means no message line.
		setMessage(message != 0 ? context.getString(message) : null);
	}

	public MessageDialog(Context context, CharSequence title, CharSequence message) {
		super(context, title);
		setMessage(message);
	}

	private void setMessage(CharSequence message) {
		this.message = message;
	}

	@Override
	protected AlertDialog.Builder createAppCompatBuilder(int theme) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), theme);

		if (message != null) {
			builder.setMessage(message);
		}

		if (customView != null) {
			builder.setView(customView);
		}

		return builder;
	}

	@Override
	protected android.app.AlertDialog.Builder createFrameworkBuilder(int theme) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext(), theme);

		if (message != null) {
			builder.setMessage(message);
		}

		if (customView != null) {
			builder.setView(customView);
		}

		return builder;
	}

	@Override
	protected void onPrepareAlertDialog(AlertDialog dialog) {
		super.onPrepareAlertDialog(dialog);

		// 0 means no layout; each create inflates a fresh view, so the listener sees a new
		// instance every time.
		if (layoutRes != 0) {
			View view = dialog.getLayoutInflater().inflate(layoutRes, null);
			if (viewListener != null) {
				viewListener.onInflated(view);
			}
			dialog.setView(view);
		}
	}

	@Override
	protected void onPrepareFrameworkDialog(android.app.AlertDialog dialog) {
		super.onPrepareFrameworkDialog(dialog);

		if (layoutRes != 0) {
			View view = dialog.getLayoutInflater().inflate(layoutRes, null);
			if (viewListener != null) {
				viewListener.onInflated(view);
			}
			dialog.setView(view);
		}
	}

	/**
	 * Takes effect on the next create, and the listener may be null.
	 */
	public void setLayout(int layoutRes, ViewInflatedListener listener) {
		this.layoutRes = layoutRes;
		viewListener = listener;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////

	public interface ViewInflatedListener {

		void onInflated(View view);

	}

}
