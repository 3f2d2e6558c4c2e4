/*
 * Shows progress and results for work driven through its public methods: beginExecution marks it
 * started, updateMessage posts progress text, and finish reports the outcome. The retained
 * fragment shows its dialogs through the attached DialogHost, hides them on pause and rebuilds
 * them on resume. With the timeout on, it stops showing progress once 60 seconds of uptime have
 * passed since the progress first appeared. finishOrDefer asks for removal, which waits while a
 * result dialog is owed or showing.
 */
package app.task.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.share.AppResources;
import app.dialog.DialogHost;
import app.filedialog.BaseDialog;
import app.filedialog.MessageDialog;

public abstract class RetainedExecutionFragment extends Fragment {
    private final Handler handler = new Handler();
    /**
     * startTime is taken only on the first progress display after beginExecution, so showing
     * progress again on resume keeps the same 60-second window.
     */
    private boolean timerStarted = false;
    private boolean executing = false;
    private int progressStyle = 200;
    private int titleRes = AppResources.progressTitle;
    private int messageRes = AppResources.progressMessage;
    private int cancelRes = AppResources.cancelLabel;
    private boolean timeoutEnabled = false;
    /**
     * Set when finish runs while paused or when onPause hides an unconfirmed result dialog;
     * onResume then shows the dialog.
     */
    private boolean showPendingDialog = false;
    private int resultTitle = AppResources.resultTitle;
    private int successMessage = AppResources.resultSuccessMessage;
    private int failureMessage = AppResources.resultFailureMessage;
    private int okLabel = AppResources.resultOkLabel;
    private boolean succeeded = false;
    /**
     * Set by finishOrDefer while a result dialog is owed; the user's confirmation then removes the
     * fragment.
     */
    private boolean pendingFinish = false;
    private boolean removed = false;
    private boolean resumed;
    private ProgressDialog progressDialog;
    private Dialog dialog;
    private long startTime;
    /**
     * The attached activity; it is null after onDetach, so no dialog method may run until onAttach
     * sets it again.
     */
    private DialogHost closer;

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            // Not confirmed by the user, so onResume shows the dialog again.
            dialog.setOnDismissListener(null);
            showPendingDialog = true;
        }
        closer.dismissDialog(dialog);
        dialog = null;
    }

    private FragmentManager obtainFragmentManager() {
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            throw new IllegalStateException("FragmentManager is unavailable.");
        }
        return fm;
    }

    private void showDialog(boolean success) {
        BaseDialog builder;
        if (success) {
            builder = new MessageDialog(getActivity(), resultTitle, successMessage);
        } else {
            builder = new MessageDialog(getActivity(), resultTitle, failureMessage);
        }
        builder.setUseAppCompat(true);
        builder.setButtons(okLabel, 0, 0, null);
        dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Confirming the result removes the fragment only if finishOrDefer already asked
                // for removal.
                RetainedExecutionFragment.this.onCompletionConfirmed();
            }
        });
        closer.showDialog(dialog);
    }

    private void showProgress() {
        if (progressStyle == 0) {
            return;
        }
        // An existing dialog is kept, so repeated calls show one dialog; updateExecuting clears it
        // for the next build.
        if (progressDialog != null) {
            return;
        }
        boolean canCancel;
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(titleRes);
        progressDialog.setMessage(getString(messageRes));
        switch (progressStyle) {
            // spinner with a cancel button
            case 200:
                canCancel = true;
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                break;
            // percent bar with a cancel button
            case 100:
                canCancel = true;
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMax(100);
                break;
            // spinner without a cancel button
            case 201:
                canCancel = false;
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                break;
            default:
                throw new IllegalArgumentException();
        }
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        if (canCancel) {
            String cancelText = "Cancel";
            if (cancelRes != 0) {
                cancelText = getString(this.cancelRes);
            }
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onDialogCancelled();
                }
            });
        }
        closer.showDialog(progressDialog);
        if (!timerStarted) {
            startTime = SystemClock.uptimeMillis();
            timerStarted = true;
        }
    }

    public void updateExecuting(boolean executing) {
        // Hides and drops the progress dialog whatever the flag.
        this.executing = executing;
        closer.dismissDialog(progressDialog);
        progressDialog = null;
    }

    protected DialogHost getCloser() {
        return closer;
    }

    protected void onCompletionConfirmed() {
        Log.d("RetainExecution", "onCompletionConfirmed: ");
        if (pendingFinish) {
            removeSelf();
        }
    }

    protected void onDialogCancelled() {
        Log.d("RetainExecution", "onDialogCancelled");
        // Only hides the progress and clears executing; nothing else is stopped here.
        updateExecuting(false);
    }

    public void updateMessage(final String message) {
        // Callable from a worker thread: the text is set on the handler's thread and dropped if no
        // progress dialog exists then.
        postToUi(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.setMessage(message);
                }
            }
        });
    }

    protected void removeSelf() {
        if (!removed) {
            obtainFragmentManager()
                    .beginTransaction()
                    .remove(this)
                    .commitAllowingStateLoss();
            removed = true;
        }
    }

    /**
     * When a result dialog is still waiting or showing, removal waits for its confirmation.
     */
    public void finishOrDefer() {
        if (showPendingDialog || (dialog != null && dialog.isShowing())) {
            pendingFinish = true;
        } else {
            removeSelf();
        }
    }

    public void finish(boolean succeeded) {
        executing = false;
        this.succeeded = succeeded;
        // While resumed, the progress closes and the result shows at once; otherwise onResume
        // shows it.
        if (resumed) {
            updateExecuting(false);
            showDialog(succeeded);
        } else {
            showPendingDialog = true;
        }
    }

    public void cancel() {
        beginExecution(false);
    }

    public void beginExecution(boolean timeoutEnabled) {
        this.timeoutEnabled = timeoutEnabled;
        executing = true;
        // Resetting timerStarted starts a new 60-second window at this run's first progress
        // display; while paused, the display waits for onResume.
        timerStarted = false;
        if (resumed) {
            showProgress();
        }
    }

    public void postToUi(Runnable task) {
        handler.post(task);
    }

    public void setProgressStyle(int progressStyle) {
        this.progressStyle = progressStyle;
    }

    public void showFragment(FragmentManager fragmentManager, String tag) {
        fragmentManager
                .beginTransaction()
                .add(this, tag)
                .commit();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.d("RetainExecution", "onAttach: ");
        if (context instanceof DialogHost) {
            // Dialogs are shown and dismissed through this host, so any other context fails here.
            this.closer = (DialogHost) context;
        } else {
            throw new IllegalArgumentException("context must be instance of DialogCloser");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("RetainExecution", "onCreate");
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("RetainExecution", "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("RetainExecution", "onDetach: ");
        closer = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("RetainExecution", "onPause");
        resumed = false;
        // executing survives the pause only if a progress dialog was up; with style 0 or a
        // cancelled dialog, the work counts as stopped on resume.
        updateExecuting(progressDialog != null);
        dismissDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("RetainExecution", "onResume");
        resumed = true;
        if (executing) {
            // With the timeout on and startTime 10000, a resume at uptime 75000 gives 65000 ms, at
            // least 60000, so executing is cleared and no progress shows; at 65000 (55000 ms) the
            // dialog returns. Uptime does not count deep sleep.
            if (timeoutEnabled && SystemClock.uptimeMillis() - startTime >= 60 * 1000L) {
                executing = false;
            } else {
                showProgress();
            }
        } else if (showPendingDialog) {
            showDialog(succeeded);
            // Cleared so the dialog is shown once; onPause sets it again if the user has not
            // confirmed.
            showPendingDialog = false;
        }
    }

    @Override
    public void setRetainInstance(boolean retain) {
        // Dialog state lives across configuration changes only in a retained instance, so false is
        // rejected.
        if (!retain) {
            throw new IllegalArgumentException();
        }
        super.setRetainInstance(true);
    }
}
