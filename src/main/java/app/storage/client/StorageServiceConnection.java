/*
 * Manages a binding to an external storage service. connect starts binding, and onServiceConnected
 * wraps the binder and asks the service for an information bundle. The reply goes to
 * onInformationReceived on the handler's thread only if its version reaches minVersion. Every
 * failure or disconnect goes through unbind, which releases the binding, passes a status code to
 * onUnbound and clears remoteService. The bound flag keeps repeated connect or unbind calls from
 * acting twice.
 */
package app.storage.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import app.storage.ipc.IBundleCallback;
import app.storage.ipc.IStorageService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StorageServiceConnection implements ServiceConnection {
    protected final Context context;
    private final int minVersion;
    /**
     * The no-argument Handler uses the constructing thread's Looper, so the object must be built
     * on a thread that has one.
     */
    protected final Handler handler = new Handler();
    protected final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Volatile because binder callbacks and the handler thread both read and write these fields.
     */
    protected volatile IStorageService remoteService;
    private volatile boolean bound;

    public StorageServiceConnection(@NonNull Context context, int minVersion) {
        this.context = context;
        this.minVersion = minVersion;
        bound = false;
    }

    private boolean bindToService() {
        if (bound) {
            return false;
        }

        // Bind to the service
        Intent intent = new Intent("com.example.android.storageservice.ACTION_BIND");
        intent.setPackage("com.example.android.storageservice");
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        // Set as soon as the bind request is sent, so a second connect before onServiceConnected
        // arrives does nothing.
        bound = true;
        return true;
    }

    private void requestInformation() {
        try {
            Intent intent = new Intent("com.example.android.storageservice.ACTION_INFORMATION");
            remoteService.queryBundle(intent, new IBundleCallback.BundleCallbackStub() {
                @Override
                public void deliverBundle(final Bundle bundle) {
                    // The reply can arrive on a binder thread, so the version check and the hook
                    // are moved to the handler's thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // With minVersion 3 and a reported version of 2, this unbinds with
                            // 65536 and onInformationReceived is not called. A bundle without the
                            // key reads as 0.
                            if (bundle.getInt("BUNDLE_SERVICE_VERSION_NO") >= minVersion) {
                                onInformationReceived(bundle);
                            } else {
                                // Version is not compatible
                                unbind(65536);
                            }
                        }
                    });
                }
            });
        } catch(RemoteException e) {
            e.printStackTrace();
            // A failed query is reported with status 2, the same code as a lost connection.
            unbind(2);
        }
    }

    private boolean unbindDefault() {
        return unbind(1);
    }

    // Unbind and call the listener
    private boolean unbind(int status) {
        if (!bound) {
            return false;
        }

        context.unbindService(this);
        // The hook runs before remoteService is cleared, so a subclass can still read it there.
        onUnbound(status);
        remoteService = null;
        bound = false;
        return true;
    }

    public void connect() {
        bindToService();
    }

    public void disconnect() {
        unbindDefault();
        // A shut-down executor takes no new tasks, even if connect is called again later.
        executor.shutdown();
    }

    protected void onInformationReceived(Bundle bundle) {
    }

    // Hook for subclasses, called when the service gets unbound
    protected void onUnbound(int status) {
    }

    @Override
    public void onServiceConnected(ComponentName pName, IBinder pService) {
        if (pService != null) {
            remoteService = IStorageService.StorageServiceStub.asInterface(pService);
            requestInformation();
        } else {
            // A null binder is reported with status 16.
            unbind(16);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName pName) {
        unbind(2);
    }

}
