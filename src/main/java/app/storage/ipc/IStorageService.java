/*
 * Defines five calls into a storage service, plus a client-side proxy that sends them over Binder.
 * asInterface returns the same-process object when one is registered under DESCRIPTOR, and
 * otherwise wraps the binder in StorageServiceProxy. Each proxy method writes the interface token
 * and its arguments into a pooled Parcel, sends it one-way with no reply Parcel, and recycles the
 * Parcel afterwards. Results come back only through the callback binders passed in, such as
 * IBundleCallback and IStreamCallback.
 */
package app.storage.ipc;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * StorageServiceにアクセスするIPCインターフェース
 */
public interface IStorageService extends IInterface {

    void registerSignInCallback(IGoogleSignInCallback callback) throws RemoteException;

    void registerStatusCallback(IStatusCallback callback) throws RemoteException;

    void setStatusLevel(int statusLevel) throws RemoteException;

    void queryBundle(Intent request, IBundleCallback callback) throws RemoteException;

    void readStream(Intent request, IStreamCallback callback) throws RemoteException;

    abstract class StorageServiceStub extends Binder implements IStorageService {
        private static final String DESCRIPTOR = "example.devapp.android.storageservice.IStorageService";
        /**
         * The codes are not in declaration order: setStatusLevel is +6 and queryBundle is +4. Each
         * code must match the receiving side.
         */
        static final int TRANSACTION_registerSignInCallback = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_registerStatusCallback = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setStatusLevel = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_queryBundle = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_readStream = IBinder.FIRST_CALL_TRANSACTION + 5;

        // Cast an IBinder object into an IStorageService interface,
        // generating a proxy if needed.
        public static IStorageService asInterface (IBinder binder)
        {
            // A null binder maps to null rather than to a proxy.
            if (binder == null) {
                return null;
            }
            // queryLocalInterface finds an object attached under DESCRIPTOR in this process, so
            // local callers skip parceling entirely.
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IStorageService) {
                return (IStorageService)iface;
            }
            return new StorageServiceProxy(binder);
        }

        /**
         * Returns the static fallback used when transact reports false. It is null until some code
         * assigns StorageServiceProxy.defaultImpl.
         */
        public static IStorageService getDefaultImpl()
        {
            return StorageServiceProxy.defaultImpl;
        }

        private static class StorageServiceProxy implements IStorageService
        {
            private IBinder remote;
            public static IStorageService defaultImpl;

            StorageServiceProxy(IBinder remote)
            {
                this.remote = remote;
            }

            @Override public IBinder asBinder() {
                return remote;
            }

            public void registerSignInCallback(IGoogleSignInCallback callback) throws RemoteException
            {
                // The Parcel comes from a pool, and the recycle in finally returns it even when
                // transact throws RemoteException.
                Parcel data = Parcel.obtain();
                try {
                    // The token goes first so that the receiver's enforceInterface can check it
                    // before reading anything else.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, and a non-null one as its
                    // asBinder(), which for a local stub is the stub itself.
                    data.writeStrongBinder(((callback != null)? callback.asBinder(): null));
                    // FLAG_ONEWAY makes transact return without waiting for the service, so reply
                    // is null and nothing comes back. If transact returns false and a defaultImpl
                    // is set, the same call is repeated on it.
                    if (!remote.transact(TRANSACTION_registerSignInCallback, data, null, FLAG_ONEWAY)) {
                        if (getDefaultImpl() != null) {
                            getDefaultImpl().registerSignInCallback(callback);
                        }
                    }
                }
                finally {
                    data.recycle();
                }
            }

            public void registerStatusCallback(IStatusCallback callback) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(((callback != null)? callback.asBinder(): null));
                    if (!remote.transact(TRANSACTION_registerStatusCallback, data, null, FLAG_ONEWAY)) {
                        if (getDefaultImpl() != null) {
                            getDefaultImpl().registerStatusCallback(callback);
                        }
                    }
                }
                finally {
                    data.recycle();
                }
            }

            public void setStatusLevel(int statusLevel) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The level is written as a plain int, with no range check here.
                    data.writeInt(statusLevel);
                    if (!remote.transact(TRANSACTION_setStatusLevel, data, null, FLAG_ONEWAY)) {
                        if (getDefaultImpl() != null) {
                            getDefaultImpl().setStatusLevel(statusLevel);
                        }
                    }
                }
                finally {
                    data.recycle();
                }
            }

            public void queryBundle(Intent request, IBundleCallback callback) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A nullable Intent is written as a flag int: 1 followed by the Intent's
                    // contents, or a lone 0. The receiver must read them in that order before it
                    // reads the callback binder.
                    if (request != null) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(((callback != null)? callback.asBinder(): null));

                    if (!remote.transact(TRANSACTION_queryBundle, data, null, FLAG_ONEWAY)) {
                        if (getDefaultImpl() != null) {
                            getDefaultImpl().queryBundle(request, callback);
                        }
                    }
                }
                finally {
                    data.recycle();
                }
            }

            public void readStream(Intent request, IStreamCallback callback) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (request != null) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    // The null handling is the same as in the other methods, written here as an
                    // explicit branch.
                    if (callback != null) {
                        data.writeStrongBinder(callback.asBinder());
                    }
                    else {
                        data.writeStrongBinder(null);
                    }
                    if (!remote.transact(TRANSACTION_readStream, data, null, FLAG_ONEWAY)) {
                        if (getDefaultImpl() != null) {
                            getDefaultImpl().readStream(request, callback);
                        }
                    }
                }
                finally {
                    data.recycle();
                }
            }

        }
    }
}
