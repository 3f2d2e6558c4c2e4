/*
 * Carries a single int status level from another process to onStatusChanged. The stub checks the
 * interface token and passes the value on unchanged, without writing a reply.
 */
package app.storage.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * StatusLevel変化を通知するコールバック
 */
public interface IStatusCallback extends IInterface {

    void onStatusChanged(int statusLevel);

    abstract class StatusCallbackStub extends Binder implements IStatusCallback {

        private static final String DESCRIPTOR = "example.devapp.android.storageservice.IStatusCallback";

        /**
         * This must equal the code the caller sends, or the call falls through to Binder's default
         * handling.
         */
        static final int TRANSACTION_onStatusChanged = IBinder.FIRST_CALL_TRANSACTION + 0;

        public StatusCallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override public IBinder asBinder() {
            return this;
        }

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_onStatusChanged: {
                // enforceInterface throws SecurityException when the parcel's token is not this
                // DESCRIPTOR, so a mismatched call never reaches the callback.
                data.enforceInterface(DESCRIPTOR);
                int statusLevel = data.readInt();
                this.onStatusChanged(statusLevel);
                return true;
            }
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
