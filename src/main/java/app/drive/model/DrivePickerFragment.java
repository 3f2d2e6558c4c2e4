/*
 * Holds a drive storage client and a DriveNodeLoader, signs in, loads one node tree per selected
 * name and shows them in a FileChooserDialog that gets this fragment as its accessor. Nothing runs
 * until markReady; then onAttach takes the activity as PickerCallbacks and starts the client and
 * loaders, onResume delivers queued events, connects and signs in, onPause records the selection
 * and holds events, onDetach saves trees and drops loaders, and onDestroy disconnects. Client
 * events pass through a CallbackQueue so the activity receives them only while resumed.
 */
package app.drive.model;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import app.share.AppResources;
import app.dialog.host.CustomDialogFragment;
import app.filedialog.BaseDialog;
import app.filedialog.FileChooserDialog;
import app.filedialog.MessageDialog;
import app.dialog.DialogPresenter;
import app.task.fragment.RetainedExecutionFragment;
import app.util.UnitFormatter;
import file.walk.FileNode;
import jp.gr.java_conf.yamato.android.uilib.adapter.IndentedNodeAdapter;
import jp.gr.java_conf.yamato.android.uilib.adapter.TreeNodeAdapter;

public class DrivePickerFragment extends RetainedExecutionFragment implements RemoteOperations {


	/**
	 * canShowDialog keeps a second install prompt from opening while one is up; either button
	 * clears it again. Positive opens the storage service's store listing, negative reports
	 * onDismissed, and both end any pending sign-in wait.
	 */
	private void showInstallDialog()
	{
		if(canShowDialog == false) {
			return;
		}
		canShowDialog = false;
		BaseDialog dialog = new MessageDialog(getContext(), AppResources.dialogTitle, AppResources.installMessage);
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pendingSignIn = false;
				canShowDialog = true;
				if(which == DialogInterface.BUTTON_POSITIVE) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.android.storageservice"));
					i.setPackage("com.android.vending");
					startActivity(i);
				}else {
					listener.onDismissed();
				}
			}
		};
		dialog.setButtons(AppResources.positiveButton, AppResources.negativeButton, 0, ocl);
		dialog.setUseAppCompat(true);
		new DialogPresenter(getCloser(), dialog).show();
	}

	/**
	 * Shown after a repeated sign-in failure. Positive sets firstRun again, so the next failure
	 * opens the storage app once more instead of this dialog; negative reports onDismissed.
	 */
	private void showRetryDialog()
	{
		BaseDialog dialog = new MessageDialog(getContext(), AppResources.dialogTitle, AppResources.retryMessage);
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pendingSignIn = false;
				if(which == DialogInterface.BUTTON_POSITIVE) {
					firstRun = true;
				}else {
					listener.onDismissed();
				}
			}
		};
		dialog.setButtons(AppResources.positiveButton, AppResources.negativeButton, 0, ocl);
		dialog.setUseAppCompat(true);
		new DialogPresenter(getCloser(), dialog).show();
	}

	/**
	 * The attached activity, set in onAttach and cleared in onDetach; dialog callbacks and queued
	 * actions call it.
	 */
	protected PickerCallbacks listener = null;

	/**
	 * The host activity must implement this, which onAttach checks. The int passed first carries
	 * the pick type for dialog results and the client's code for connection events.
	 */
	public interface PickerCallbacks
	{
		public void onFileChosen(int type, String parentId, String newFileId,
								 String newFileName, String mimeType);

		public void onDismissed();

		public void onItemsChosen(int type, Labeled[] items);

		public void onSavedState(Bundle info);

		public void onDownloadResult(int type, Bundle info, int status, byte[] thumbnailData);

		public void onUploadResult(int type, Bundle info, int status);

		public void onSignedIn(int type, GoogleSignInAccount account);

		public void onSignOutFailed(int type);

		public void onDisconnected(int type);

		public void onSignInStep(int type);

		public void onError(int type);
	}

	/**
	 * Holds actions while the fragment is paused and runs them in arrival order on drain. It
	 * starts deferring, so events raised before the first drain are kept; after drain, enqueue
	 * runs actions at once until pause is called again. Queued actions run with the callbacks
	 * passed to drain, not those passed to enqueue.
	 */
	public static class CallbackQueue
	{
		private final Queue<QueuedAction> queue = new LinkedList<>();

		// while paused, actions wait here until drain() runs them
		private boolean deferring = true;

		public boolean enqueue(PickerCallbacks callbacks, QueuedAction action)
		{

			// A null action throws IllegalArgumentException; otherwise the result is true in both
			// branches.
			if(action == null) {
				throw new IllegalArgumentException();
			}
			if(deferring) {
				queue.offer(action);
				return true;
			}else {
				action.run(callbacks);
				return true;
			}
		}

		public void drain(PickerCallbacks callbacks)
		{
			while(true) {
				QueuedAction action = queue.poll();
				if(action == null) {
					break;
				}
				action.run(callbacks);
			}
			deferring = false;
		}

		public void pause()
		{
			deferring = true;
		}

		public interface QueuedAction
		{
			public void run(PickerCallbacks p);
		}
	}

	protected DriveStorageClient driveConnection = null;

	protected DriveNodeLoader loaderManager = null;

	/**
	 * Parent names, one loader each at ID_LOADER_APPS plus its index; a null element means no name
	 * filter. Set once by setLoaderNames or defaulted in loadRootFolders.
	 */
	protected String[] selectedNames;

	/**
	 * These fields and requestId repeat the last showFilePickerWithRoot request so onAttach can
	 * rebuild the same dialog for a restored dialog fragment.
	 */
	protected int pickMode;

	protected int pickFlags;

	protected int pickLimit;

	protected String rootId;

	/**
	 * Tree roots kept by selected name when loaders are released; loadRootFolders seeds new
	 * adapters with them so their inactive marks carry over.
	 */
	private final Map<String, FileNode> savedRoots = new HashMap<>();

	protected int requestId;

	// first loader id; one loader per selected name follows it
	private static final int ID_LOADER_APPS = 426905860;


	/**
	 * File to select when the dialog is next rebuilt in onAttach: the selected alias saved by
	 * onPause, or an operation's file id that arrived with no dialog open.
	 */
	private String pendingFileName = null;
	private boolean canShowDialog = true;
	protected CallbackQueue pendingQueue;
	/**
	 * firstRun makes the first sign-in failure open the storage app; pendingSignIn then marks that
	 * a later failure should show the retry dialog.
	 */
	private boolean firstRun = true;
	private boolean pendingSignIn = false;

	private void releaseConnection()
	{
		if(driveConnection != null) {
			driveConnection.disconnect();
		}
		driveConnection = null;
	}

	/**
	 * Saves each loaded root under its parent name before destroying the loader, then drops the
	 * manager so loadRootFolders makes a new one; selectedNames stays, so the same ids come back.
	 */
	private void releaseLoaders()
	{
		if(loaderManager != null) {
			if(selectedNames != null) {
				for (int i = 0; i < selectedNames.length; i++) {
					int id = ID_LOADER_APPS + i;
					if (loaderManager.hasLoader(id)) {
						TreeNodeAdapter p = loaderManager.getAdapter(id);
						if (p != null) {
							savedRoots.put(loaderManager.getParentId(id), (FileNode) p.getRoot());
						}
						loaderManager.destroyLoader(id);
					}
				}
			}
			loaderManager = null;
		}
	}

	private boolean ready = false;

	public boolean isReady()
	{
		return ready;
	}

	/**
	 * The storage service counts as installed when the package manager offers a launch intent for
	 * it.
	 */
	private boolean isStorageAppInstalled()
	{
		Context context = getContext();
		PackageManager pm = context.getPackageManager();
		Intent i = pm.getLaunchIntentForPackage("com.example.android.storageservice");
		return i != null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		pendingQueue = new CallbackQueue();
	}

	private void connectService()
	{
		if(driveConnection != null) {

			driveConnection.connect();
		}
	}

	/**
	 * Until this is called, onAttach only dismisses a leftover file dialog and onResume does
	 * nothing.
	 */
	public void markReady()
	{
		ready = true;
	}

	private CustomDialogFragment findFileDialog()
	{
		FragmentManager fm = getFragmentManager();
		Fragment f = fm.findFragmentByTag("file_dialog");
		return (CustomDialogFragment)f;
	}

	private void dismissFileDialog()
	{
		CustomDialogFragment f = findFileDialog();
		if(f != null) {
			f.dismissAllowingStateLoss();
		}
	}

	@Override
	public void onResume() {

		super.onResume();
		if (ready == false) {

			return;
		}
		Context context = requireContext();
		// A missing storage app shows the install dialog and returns here, leaving the queue
		// deferring.
		if (!initConnection(context)) {

			return;
		}

		// Events held while paused reach the activity before this resume's connect and sign-in
		// start.
		pendingQueue.drain(listener);

		connectService();
		signIn();
	}

	public void signOut()
	{
		// Starts the progress state that onSignedOut or onSignOutFailed ends; it needs the client,
		// so it is usable only after initConnection has succeeded.
		beginExecution(true);
		driveConnection.signOut();
	}

	@Override
	public void onPause() {

		super.onPause();
		// The queue is drained only after initConnection created the client, and the client is
		// cleared only in onDestroy, so returning here never leaves the queue running events while
		// paused.
		if (driveConnection == null) {

			return;
		}
		CustomDialogFragment f = findFileDialog();
		if(f != null) {

			// The selected node's alias is kept so onAttach can select it again in the rebuilt
			// dialog.
			FileChooserDialog dialog = (FileChooserDialog) f.getBuilder();
			FileNode fn = dialog.getSelectedNode();
			if(fn != null) {

				pendingFileName = fn.getAlias();
			}
		}

		pendingQueue.pause();
	}

	/**
	 * Needs a signed-in account id, so before sign-in it returns and onSignedIn calls it again.
	 * The first loader id stands for the whole set: if it exists, all loaders are taken as
	 * started. Each adapter is seeded with the root saved for its name, so the first finished load
	 * carries that tree's inactive marks over.
	 */
	private void loadRootFolders()
	{
		String id = driveConnection.getAccountId();
		if (id == null || id.length() == 0) {

			return;
		}

		if (loaderManager == null) {

			loaderManager = new DriveNodeLoader(getActivity(), getCloser());
		}
		if (loaderManager.hasLoader(ID_LOADER_APPS)) {

			return;
		}

		if (selectedNames == null) {

			// Without names a single loader runs with no parent filter, listing the whole space.
			selectedNames = new String[]{null};
		}
		for (int i = 0; i < selectedNames.length; i++) {

			String parent = selectedNames[i];
			FileNode root = savedRoots.get(parent);
			IndentedNodeAdapter adapter = FileChooserDialog.createAdapter(getActivity(), root);
			loaderManager.load(ID_LOADER_APPS + i, adapter, id, "drive", parent);
		}
	}

	/**
	 * Starts the progress state as soon as it wraps, before the operation is sent; the wrapper
	 * ends it, hands the returned file to the dialog, toasts on a negative status, then forwards
	 * to callback, which is null for every caller here because unwrapCallback rejects anything
	 * else.
	 */
	private StringIntCallback wrapResultCallback(final StringIntCallback callback)
	{
		StringIntCallback wrapped = new StringIntCallback() {
			@Override
			public void onValue(String fileId, int status) {

				onFileNameChosen(fileId);
				showErrorIfFailed(status);
				if(callback != null) {
					callback.onValue(fileId, status);
				}
			}
		};
		setProgressStyle(201);
		beginExecution(true);
		return wrapped;
	}

	/**
	 * A null file id only ends progress. With the dialog open the id goes to selectPathLater;
	 * otherwise it waits in pendingFileName for onAttach.
	 */
	private void onFileNameChosen(String fileId)
	{
		updateExecuting(false);
		if(fileId == null) {

			return;
		}
		CustomDialogFragment f = findFileDialog();
		if(f != null) {

			FileChooserDialog dialog = (FileChooserDialog) f.getBuilder();
			dialog.selectPathLater(fileId);
		}else {

			pendingFileName = fileId;
		}
	}

	private void showErrorIfFailed(int status)
	{
		if(status < 0) {

			Toast.makeText(getContext(), AppResources.operationFailed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Operations here accept only a null callback and report results through the dialog selection
	 * instead; a non-null callback throws UnsupportedOperationException.
	 */
	private StringIntCallback unwrapCallback(StringIntCallback callback)
	{
		if(callback != null) {
			throw new UnsupportedOperationException("cannot set callback here");
		}
		return null;
	}

	/**
	 * Unlike the other operations, sync is not wrapped, so it shows no progress and selects
	 * nothing.
	 */
	@Override
	public void sync(String fileId, int level, StringIntCallback callback)
	{
		callback = unwrapCallback(callback);
		driveConnection.sync(fileId, level, callback);
	}

	@Override
	public void delete(String id, StringIntCallback callback)
	{
		callback = unwrapCallback(callback);
		callback = wrapResultCallback(callback);
		driveConnection.delete(id, callback);
	}

	@Override
	public void setTrashed(String id, boolean trashed, StringIntCallback callback)
	{
		callback = wrapResultCallback(unwrapCallback(callback));
		driveConnection.setTrashed(id, trashed, callback);
	}

	@Override
	public void moveFile(String fileId, String parentId, String nextParentId, StringIntCallback callback)
	{
		driveConnection.moveFile(fileId, parentId, nextParentId, wrapResultCallback(unwrapCallback(callback)));
	}

	@Override
	public void copyFile(String parentId, String name, String sourceFileId, final StringIntCallback callback)
	{
		driveConnection.copyFile(parentId, name, sourceFileId, wrapResultCallback(unwrapCallback(callback)));
	}

	@Override
	public void createFolder(String parentId, String name, final StringIntCallback callback)
	{
		driveConnection.createFolder(parentId, name, wrapResultCallback(unwrapCallback(callback)));
	}

	@Override
	public void rename(String fileId, String name, final StringIntCallback callback)
	{
		driveConnection.rename(fileId, name, wrapResultCallback(unwrapCallback(callback)));
	}

	@Override
	public void onAttach(@NonNull Context context) {

		super.onAttach(context);
		if(!(context instanceof PickerCallbacks)) {
			throw new IllegalArgumentException("context must be implemented with callbacks");
		}
		listener = (PickerCallbacks)context;
		// Before markReady no loaders exist, so a file dialog restored by the fragment manager is
		// dismissed.
		if(ready == false) {

			dismissFileDialog();
			return;
		}
		if(!initConnection(context)) {

			return;
		}
		// Loaders start before the builder is made, since createEditor takes its adapter from
		// loaderManager.
		loadRootFolders();
		CustomDialogFragment f = findFileDialog();
		if(f != null) {

			// A restored dialog fragment gets a new builder made from the remembered request, with
			// the saved selection applied immediately.
			FileChooserDialog dialog = createEditor(requestId, pickMode, pickFlags, pickLimit, rootId);
			if(pendingFileName != null) {

				dialog.selectPathNow(pendingFileName);
				pendingFileName = null;
			}
			f.setBuilder(dialog);
		}
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		dismissFileDialog();
		releaseConnection();
	}

	@Override
	public void onDetach() {

		// The loaders belong to the departing activity, so they are destroyed here with their
		// trees kept in savedRoots; the client lives on until onDestroy.
		super.onDetach();
		releaseLoaders();
		listener = null;
	}

	/**
	 * Returns false, after offering the install dialog, when the storage app is missing. Otherwise
	 * it creates the client once, on the application context so it is not tied to the current
	 * activity, and returns true. The event overrides update fragment state at once but pass
	 * activity-facing work through pendingQueue.
	 */
	private boolean initConnection(final Context context)
	{
		boolean installed = isStorageAppInstalled();
		if (!installed) {

			showInstallDialog();
			return false;
		}
		if (driveConnection == null) {

			driveConnection = new DriveStorageClient(context.getApplicationContext(), 1) {
				@Override
				protected void onSignedIn(final int errorCode, final GoogleSignInAccount account) {
					super.onSignedIn(errorCode, account);
					// With the account id now known the trees can load; a root sync and a clean-up
					// start before the activity is told.
					loadRootFolders();
					driveConnection.sync("root", 1, null);
					driveConnection.cleanUp(null);
					CallbackQueue.QueuedAction qa = new CallbackQueue.QueuedAction() {
						@Override
						public void run(PickerCallbacks p) {
							p.onSignedIn(errorCode, account);
						}
					};
					pendingQueue.enqueue(listener, qa);
				}

				@Override
				protected void onSignedOut(final int errorCode) {
					super.onSignedOut(errorCode);
					updateExecuting(false);
					// Signing out drops the loaders and saves their trees; loadRootFolders
					// rebuilds them after the next sign-in.
					releaseLoaders();
					CallbackQueue.QueuedAction qa = new CallbackQueue.QueuedAction() {
						@Override
						public void run(PickerCallbacks p) {
							p.onDisconnected(errorCode);
						}
					};
					pendingQueue.enqueue(listener, qa);
				}

				@Override
				protected void onSignInFailed(final int errorCode) {
					super.onSignInFailed(errorCode);
					CallbackQueue.QueuedAction qa = new CallbackQueue.QueuedAction() {
						@Override
						public void run(PickerCallbacks p) {
							p.onSignInStep(errorCode);
							// The first failure opens the storage app for sign-in there. Later
							// failures show the retry dialog only while that wait is pending; once
							// the retry dialog is answered they show nothing until positive resets
							// firstRun.
							if(firstRun) {
								firstRun = false;
								pendingSignIn = true;
								openStorageApp();
							}else if(pendingSignIn) {
								showRetryDialog();
							}
						}
					};
					pendingQueue.enqueue(listener, qa);
				}

				@Override
				protected void onSignOutFailed(final int errorCode) {
					super.onSignOutFailed(errorCode);
					updateExecuting(false);
					CallbackQueue.QueuedAction qa = new CallbackQueue.QueuedAction() {
						@Override
						public void run(PickerCallbacks p) {
							p.onSignOutFailed(errorCode);
						}
					};
					pendingQueue.enqueue(listener, qa);
				}

				@Override
				protected void onInformationReceived(final Bundle info) {
					super.onInformationReceived(info);
					CallbackQueue.QueuedAction qa = new CallbackQueue.QueuedAction() {
						@Override
						public void run(PickerCallbacks p) {
							p.onSavedState(info);
						}
					};
					pendingQueue.enqueue(listener, qa);
				}

				@Override
				protected void onUnbound(final int errorCode) {
					super.onUnbound(errorCode);
					CallbackQueue.QueuedAction qa = new CallbackQueue.QueuedAction() {
						@Override
						public void run(PickerCallbacks p) {
							// the storage service app is missing
							if (errorCode == 65536) {

								showInstallDialog();
							} else {

								p.onError(errorCode);
							}
						}
					};
					pendingQueue.enqueue(listener, qa);
				}
			};
		}
		return true;
	}

	@Override
	protected void onDialogCancelled() {

		super.onDialogCancelled();
		// Cancelling the progress dialog also cancels the client's transfers.
		driveConnection.cancelTransfers();
	}

	/**
	 * Gets the loader's chooser for loaderId and configures it: flags go to the loader as the
	 * dialog mode, limit to setMode, name as the pending name, and the same six operations on both
	 * selection and long press. Chosen items and renames are reported to the listener tagged with
	 * type.
	 */
	protected FileChooserDialog createEditor(int loaderId, final int type, int flags, int limit, String name)
	{
		final FileChooserDialog dialog = loaderManager.createEditor(loaderId, flags);
		dialog.setMode(limit);
		dialog.setPendingName(name);
		dialog.addSelectionOps(FileChooserDialog.SelectionFlags.DELETE_ITEM);
		dialog.addSelectionOps(FileChooserDialog.SelectionFlags.REMOVE_ITEM);
		dialog.addSelectionOps(FileChooserDialog.SelectionFlags.CREATE_FOLDER);
		dialog.addSelectionOps(FileChooserDialog.SelectionFlags.RENAME_ITEM);
		dialog.addSelectionOps(FileChooserDialog.SelectionFlags.PASTE_ITEM);
		dialog.addSelectionOps(FileChooserDialog.SelectionFlags.ITEM_INFO);
		dialog.addLongPressOps(FileChooserDialog.SelectionFlags.DELETE_ITEM);
		dialog.addLongPressOps(FileChooserDialog.SelectionFlags.REMOVE_ITEM);
		dialog.addLongPressOps(FileChooserDialog.SelectionFlags.CREATE_FOLDER);
		dialog.addLongPressOps(FileChooserDialog.SelectionFlags.RENAME_ITEM);
		dialog.addLongPressOps(FileChooserDialog.SelectionFlags.PASTE_ITEM);
		dialog.addLongPressOps(FileChooserDialog.SelectionFlags.ITEM_INFO);
		dialog.setAccessor(this);
		dialog.setScrollMode(FileChooserDialog.ScrollMode.HORIZONTAL);
		dialog.setUseAppCompat(true);
		dialog.setItemsCallback(new FileChooserDialog.ItemsCallback() {
			@Override
			public void onItemsChosen(Labeled[] items) {
				listener.onItemsChosen(type, items);
			}
		});
		dialog.setRenameCallback(new FileChooserDialog.RenameCallback() {
			@Override
			public void onRenameChosen(String id, String originalName, String variableName,
									   String parent) {
				listener.onFileChosen(type, id, originalName, variableName, parent);
			}
		});
		return dialog;
	}

	public void showFilePicker(int type, int mode, int flags, String parentId, String id)
	{
		showFilePickerWithRoot(type, mode, flags, parentId, id, null);
	}

	public void showFilePickerWithRoot(int type, int mode, int flags, String parentId, String id, String root)
	{
		// Before loaders exist a not-ready toast is shown and nothing opens.
		if(loaderManager == null || !loaderManager.hasLoader(ID_LOADER_APPS)) {
			Toast.makeText(getActivity(), AppResources.notReady, Toast.LENGTH_SHORT).show();
			return;
		}
		int pos = ID_LOADER_APPS;
		// Picks the loader whose selected name equals parentId ignoring case, null matching null,
		// else the first. Example: names {null, "txt"} with parentId "TXT" pick ID_LOADER_APPS +
		// 1, while "doc" falls back to ID_LOADER_APPS.
		for(int i = 0; i < selectedNames.length; i++) {
			if((parentId == null && selectedNames[i] == null) ||
			   (parentId != null && parentId.equalsIgnoreCase(selectedNames[i]))) {
				pos = ID_LOADER_APPS + i;
				break;
			}
		}
		requestId = pos;
		pickMode = type;
		// pickFlags stores mode and pickLimit stores flags, the same slots createEditor receives
		// them in below, so onAttach rebuilds an identical dialog.
		pickFlags = mode;
		pickLimit = flags;
		rootId = root;
		FileChooserDialog dialog = createEditor(pos, type, mode, flags, root);
		if(id != null) {
			dialog.selectPathNow(id);
		}
		CustomDialogFragment cdf = new CustomDialogFragment();
		cdf.setBuilder(dialog);
		// The tag is the one findFileDialog looks up after pause and reattach.
		cdf.show(getFragmentManager(), "file_dialog");
	}

	/**
	 * Starts the storage app's welcome screen by explicit class name; used on the first sign-in
	 * failure.
	 */
	private void openStorageApp()
	{
		Intent i = new Intent();
		i.setClassName("com.example.android.storageservice",
					   "com.example.android.storageservice.WelcomeActivity");
		getContext().startActivity(i);
	}

	public void startSignIn()
	{
		loadRoot(1);
	}

	/**
	 * The callSql request is sent first, then a sync of root at the given level; startSignIn uses
	 * level 1.
	 */
	public void loadRoot(int level)
	{
		driveConnection.callSql(1, null, null);
		driveConnection.sync("root", level, null);
	}

	/**
	 * Only the first call counts, and it must come before loadRootFolders, which otherwise fixes
	 * the names to a single null entry.
	 */
	public void setLoaderNames(String... names)
	{
		if(selectedNames != null) {
			return;
		}
		selectedNames = names;
	}

	/**
	 * Starts a progress state in a different style with beginExecution(false) right away. The
	 * wrapper ends it, calls finish(false) on a negative status unless bit 1073741824 is set, and
	 * forwards the result either way.
	 */
	protected BundleCallback wrapBundleCallback(final BundleCallback callback)
	{
		BundleCallback bc = new BundleCallback() {
			@Override
			public void onResponse(Bundle result, int statusCode) {

				updateExecuting(false);

				if (statusCode < 0 && !UnitFormatter.hasFlags(statusCode, 1073741824)) {

					finish(false);
				}

				if (callback != null) {

					callback.onResponse(result, statusCode);
				}
			}
		};
		setProgressStyle(200);
		beginExecution(false);
		return bc;
	}

	/**
	 * Does nothing before initConnection has created the client.
	 */
	public void signIn()
	{
		if(driveConnection != null) {

			driveConnection.signIn();
		}
	}

	/**
	 * Reports false before the client exists.
	 */
	public boolean isSignedIn()
	{
		if(driveConnection != null) {

			return driveConnection.isSignedIn();
		}
		return false;
	}
}
