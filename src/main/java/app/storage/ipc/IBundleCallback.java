/*
 * Lets a remote process hand a Bundle, or null, back to the object that implements deliverBundle.
 * The stub answers descriptor queries and unpacks the single transaction into a method call.
 */
package app.storage.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 処理結果のBundleを呼び出し元に返すコールバック
 */
public interface IBundleCallback extends IInterface {

    void deliverBundle(Bundle bundle);

    abstract class BundleCallbackStub extends Binder implements IBundleCallback {

        private static final String DESCRIPTOR = "example.devapp.android.storageservice.IBundleCallback";

        static final int TRANSACTION_deliverBundle = IBinder.FIRST_CALL_TRANSACTION + 0;

        public BundleCallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override public IBinder asBinder() {
            return this;
        }

        /**
         * Any other code goes to Binder's default handling, and deliverBundle writes nothing into
         * reply.
         */
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_deliverBundle: {
                data.enforceInterface(DESCRIPTOR);
                Bundle bundle;
                // A leading int of 0 flags a null Bundle, so the sender must write 1 before a
                // non-null Bundle.
                if ((0 != data.readInt())) {
                    bundle = Bundle.CREATOR.createFromParcel(data);
                }
                else {
                    bundle = null;
                }
                this.deliverBundle(bundle);
                return true;
            }
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
