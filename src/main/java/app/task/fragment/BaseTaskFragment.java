/*
 * Runs runTask on a background thread as soon as the retained fragment is created, and shows a
 * progress dialog while the task runs and the fragment is resumed. It then reports the result
 * through an optional result dialog, the host if it implements TaskResultListener, and a held
 * Callback. The worker posts its result to the main thread through a Handler, and flags shared by
 * the lifecycle methods (running, pendingDialog, pendingResult) let onResume replay whatever fell
 * due while paused. The fragment removes itself once the result dialog is dismissed or, without
 * one, once the result has been delivered.
 */
package app.task.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.share.AppResources;
import app.filedialog.BaseDialog;
import app.filedialog.MessageDialog;
import app.data.result.BaseResult;
import app.task.TaskResultListener;

public abstract class BaseTaskFragment extends Fragment {
    /**
     * new Handler() binds to the looper of the thread building the fragment, where results are
     * then handled.
     */
    private Handler handler = new Handler();
    private boolean running = false;
    /**
     * 0 shows no progress dialog; 100, 200 and 201 pick a style in showProgress, and any other
     * value throws there.
     */
    private int progressStyle = 200;
    private int titleRes = AppResources.progressTitle;
    private int messageRes = AppResources.progressMessage;
    private int cancelRes = AppResources.cancelLabel;
    private boolean pendingDialog = false;
    private boolean showResultDialog = true;
    private int resultTitle = AppResources.resultTitle;
    private int successMessage = AppResources.resultSuccessMessage;
    private int failureMessage = AppResources.resultFailureMessage;
    private int okLabel = AppResources.resultOkLabel;
    /**
     * Written on the main thread; abandoned is read by the worker thread, which is why both are
     * volatile.
     */
    private volatile boolean cancelled = false;
    private volatile boolean abandoned = false;
    private boolean succeeded = false;
    private boolean finished = false;
    private boolean removed = false;

    private boolean resumed;
    private ProgressDialog progressDialog;
    private Dialog dialog;

    private Thread worker;

    private TaskResultListener resultListener;
    private int resultId = -1;
    private boolean hasListener = false;
    private boolean pendingResult = false;
    private BaseResult pendingValue = null;

    private Callback listener;
    private boolean preLollipop;

    private void dismissResultDialog() {
        if (dialog != null && dialog.isShowing()) {
            // Not closed by the user, so the fragment stays and onResume shows the dialog again.
            dialog.setOnDismissListener(null);
            pendingDialog = true;
            dialog.dismiss();
        }
        dialog = null;
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    private void startWorker() {
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // runTask runs off the main thread. Once onDestroy has abandoned the task, its
                // result is dropped; otherwise the result goes to the main thread, where a cancel
                // turns it into null, so a cancelled run reports failure.
                final BaseResult result = runTask();
                if (!abandoned) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!cancelled) {
                                onTaskFinished(result);
                            } else {
                                onTaskFinished(null);
                            }
                            worker = null;
                            finishIfDone();
                        }
                    });
                }
            }
        });
        worker.start();
    }

    private FragmentManager obtainFragmentManager() {
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            throw new IllegalStateException("FragmentManager is unavailable.");
        }
        return fm;
    }

    private void removeSelf() {
        // The flag makes repeat calls from the dismiss listener, onResume and finishIfDone
        // harmless. Plain commit is used, so this must run before the activity saves its state.
        if (!removed) {
            obtainFragmentManager()
                    .beginTransaction()
                    .remove(this)
                    .commit();
            removed = true;
        }
    }

    private void finishIfDone() {
        // With no result dialog and no result waiting for onResume, nothing else needs the
        // fragment; a waiting result makes onResume do the removal.
        if (!showResultDialog && !pendingResult) {
            removeSelf();
        }
    }

    private void showDialog() {
        BaseDialog builder;
        // succeeded only means the result was non-null.
        if (succeeded) {
            builder = new MessageDialog(getActivity(), resultTitle, successMessage);
        } else {
            builder = new MessageDialog(getActivity(), resultTitle, failureMessage);
        }
        builder.setUseAppCompat(preLollipop);
        builder.setButtons(okLabel, 0, 0, null);
        dialog = builder.create();
        // Any user dismissal ends the fragment; onPause unhooks this listener first, so its own
        // dismissal keeps the fragment.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                removeSelf();
            }
        });
        dialog.show();
    }

    private void showProgress() {
        if (progressStyle == 0) {
            return;
        }
        // A new dialog is built on every call; onPause dismisses and drops the previous one, so
        // resumes do not stack dialogs.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(titleRes);
        progressDialog.setMessage(getString(messageRes));
        boolean canCancel;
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
        // Back and outside taps never close it; only the negative button, where present, leads out
        // through cancelTask.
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
                    cancelTask();
                }
            });
        }
        progressDialog.show();
    }

    protected abstract BaseResult runTask();

    protected void cancelTask() {
        // Runs on the main thread from the cancel button. The interrupt only flags the worker, so
        // runTask has to poll it; the worker still posts, and its result is then reported as null.
        cancelled = true;
        worker.interrupt();
        running = false;
    }

    protected void onTaskFinished(BaseResult result) {
        // A null result counts as failure for the dialog and is passed on as is to the listener
        // and the callback.
        succeeded = result != null;
        running = false;
        dismissProgress();
        if (showResultDialog) {
            // The result dialog and listener delivery happen only while resumed; otherwise flags
            // hold them for onResume.
            if (resumed) {
                showDialog();
            } else {
                pendingDialog = true;
            }
        }
        if (hasListener) {
            if (resumed) {
                resultListener.deliverResult(resultId, result);
            } else {
                pendingResult = true;
                pendingValue = result;
            }
        }
        if (listener != null) {
            listener.onResult(result);
        }
        finished = true;
    }

    public void setProgressStyle(int progressStyle) {
        this.progressStyle = progressStyle;
    }

    public void setResultId(int resultId) {
        this.resultId = resultId;
    }

    public void setShowResultDialog(boolean showResultDialog) {
        this.showResultDialog = showResultDialog;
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
        if (context instanceof TaskResultListener) {
            resultListener = (TaskResultListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // A retained instance is created once, so this check, the API test and the worker start
        // happen once per task, not on each configuration change.
        hasListener = resultListener != null;
        preLollipop = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
        startWorker();
        running = true;
        pendingDialog = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a task that has not finished is abandoned: it is interrupted and marked so that a
        // later result is not posted.
        if (worker != null && !finished) {
            abandoned = true;
            worker.interrupt();
            worker = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The retained fragment outlives its activity; the old reference is dropped and onAttach
        // sets the new one.
        resultListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        dismissProgress();
        dismissResultDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if (pendingResult) {
            // A result that came while paused goes out first; with no result dialog waiting, the
            // fragment is done.
            resultListener.deliverResult(resultId, pendingValue);
            pendingResult = false;
            pendingValue = null;
            if (!pendingDialog) {
                removeSelf();
            }
        }
        if (running) {
            showProgress();
        } else if (pendingDialog) {
            showDialog();
            pendingDialog = false;
        }
    }

    @Override
    public void setRetainInstance(boolean retain) {
        // The task starts in onCreate, so the instance must be retained or the task would restart
        // with the activity; false is rejected.
        if (!retain) {
            throw new IllegalArgumentException();
        }
        super.setRetainInstance(true);
    }

    public interface Callback {
        void onResult(BaseResult result);
    }
}
