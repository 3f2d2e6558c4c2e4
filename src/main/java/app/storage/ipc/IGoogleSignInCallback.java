/*
 * Receives a sign-in result from another process. The stub checks the interface token, reads a
 * request code and an optional GoogleSignInAccount from the parcel, and calls onSignInResult with
 * them.
 */
package app.storage.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Googleサインインの結果を通知するコールバック
 */
public interface IGoogleSignInCallback extends IInterface {

    void onSignInResult(int requestCode, GoogleSignInAccount account);

    abstract class GoogleSignInCallbackStub extends Binder implements IGoogleSignInCallback {

        private static final String DESCRIPTOR = "example.devapp.android.storageservice.IGoogleSignInCallback";

        /**
         * This is the first and only call code, and the sending side must use the same number.
         */
        static final int TRANSACTION_onSignInResult = IBinder.FIRST_CALL_TRANSACTION + 0;

        public GoogleSignInCallbackStub() {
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
            case TRANSACTION_onSignInResult: {
                data.enforceInterface(DESCRIPTOR);
                // Fields are read in the order the sender wrote them: the request code first, then
                // a presence flag, then the account when the flag is nonzero.
                int requestCode = data.readInt();
                GoogleSignInAccount account;
                if ((0 != data.readInt())) {
                    account = GoogleSignInAccount.CREATOR.createFromParcel(data);
                }
                else {
                    account = null;
                }
                // No reply is written, so the caller gets no return value.
                this.onSignInResult(requestCode, account);
                return true;
            }
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
